/*
 * Reads and writes user settings in the private "USER_DATA" preferences file: the default and
 * selected word book names, the review page's book id, night mode and quiz single mode flags, and
 * per-book saved positions. Every write uses commit, which blocks the caller until the data is on
 * disk. Some methods take a Context and others use the application instance, but all of them share
 * this one file.
 */
package zoz.reciteword.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import zoz.reciteword.common.MyApplication;

public class UserPrefs {
  // 默认生词本 
  public static String getDefaultBook(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE);
    // The default and selected book getters fall back to the same built-in book name when nothing
    // has been stored.
    return preferences.getString("Default_book", "我的生词本");
  }
  public static void setDefaultBook(Context context, String value) {
    context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE).edit().putString("Default_book", value).commit();
  }
  //当前选中的生词本
  public static String getSelectedBook(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE);
    return preferences.getString("selected_book", "我的生词本");
  }
  public static void setSelectedBook(Context context, String value) {
    context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE).edit().putString("selected_book",value).commit();
  }
  //复习页面中选定的book id
  public static void setReviewSelectedBook(Context context, int bookId) {
    context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE).edit().putInt("review_selected_book",bookId).commit();
  }
  public static int getReviewSelectedBook(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE);
    // Returns 0 when no review book has been chosen yet.
    return preferences.getInt("review_selected_book", 0);
  }
  //夜间模式
  public static boolean isNightMode() {
    SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE);
    return preferences.getBoolean("SETTING_NIGHT_MODE", false);
  }
  public static void setNightMode(boolean value) {
    MyApplication.getInstance().getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE).edit().putBoolean("SETTING_NIGHT_MODE",value).commit();
  }  
  //单词辨析设置
  public static boolean isQuizSingleMode() {
    SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE);
    return preferences.getBoolean("setting_quiz_single_mode", false);
  }
  public static void setQuizSingleMode(boolean value) {
    MyApplication.getInstance().getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE).edit().putBoolean("setting_quiz_single_mode",value).commit();
  }  
  //清除恢复阅读浏览位置
  public static void clearBookPositions(Context context, String book) {
    // Each key is the book name plus a fixed suffix, so for a book "X" the key "X_RECALL_UNIT" is
    // removed. This list must match the suffixes used when positions are stored, and all removals
    // are applied in a single commit.
    context.getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE)
       .edit()
       .remove(book + "_BROWSE_PARENT_POSITION")
       .remove(book + "_BROWSE_CHILD_POSITION")
       .remove(book + "_browse_first_position")
        .remove(book + "_RECALL_UNIT")
        .remove(book + "_RECALL_LIST")
        .remove(book + "_RECALL_WORD_POSITION_1")
        .remove(book + "_prefer_sound_unit")
        .remove(book + "_prefer_sound_list")
        .remove(book + "_prefer_sound_index")
        .remove(book + "_prefer_write_unit")
        .remove(book + "_prefer_write_list")
        .remove(book + "_prefer_write_index")
        .remove(book + "_TEST_Unit_SP_POSI")
        .remove(book + "_TEST_LIST_SP_POSI")
       .commit();
  }  
}
