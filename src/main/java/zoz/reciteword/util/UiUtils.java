/*
 * UI helpers: slide-in Crouton messages built from a custom toast layout, hiding the soft
 * keyboard, and checking a name against a length limit and a set of forbidden ASCII and full-width
 * symbols. The remaining helpers read whether notifications are allowed, fetch the WebView user
 * agent, and shift a millisecond timestamp back one week.
 */
package zoz.reciteword.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.regex.Pattern;

import zoz.reciteword.R;
import zoz.reciteword.common.MyApplication;

public class UiUtils {
	public static void showToastFromBottom(Activity context, String msg, int durationInMs) {
		LayoutInflater inflater = context.getLayoutInflater();
		View v = inflater.inflate(R.layout.custom_toast_layout, null);
		TextView tvContent = v.findViewById(R.id.custom_toast_content);
		tvContent.setText(msg);
		
    // The two toast methods differ only in slide direction; this one enters from the bottom and
    // leaves downward.
    Configuration config = new Configuration.Builder()
        .setDuration(3000)
        .setInAnimation(R.anim.slide_bottom_up) 
        .setOutAnimation( R.anim.slide_bottom_down)
        .build();
		Crouton.make(context, v, durationInMs).setConfiguration(config).show();
	}

	public static void showToastFromTop(Activity context, String msg, int durationInMs) {
		LayoutInflater inflater = context.getLayoutInflater();
		View v = inflater.inflate(R.layout.custom_toast_layout, null);
		TextView tvContent = v.findViewById(R.id.custom_toast_content);
		tvContent.setText(msg);
    
    // This variant enters from the top and leaves upward; the layout and duration handling match
    // showToastFromBottom.
    Configuration config = new Configuration.Builder()
        .setDuration(3000)
        .setInAnimation(R.anim.slide_top_down) 
        .setOutAnimation(R.anim.slide_top_up)
        .build();
		Crouton.make(context, v, durationInMs).setConfiguration(config).show();
	}

	public static void hideKeyboard(Activity context){
	  if (context != null){
      InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      View view = context.getCurrentFocus();
      // The keyboard is hidden through the focused view's window token, so nothing happens when no
      // view has focus.
      if(inputMethodManager.isActive() && view != null){
          inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
	  }
	}
	/**
	 * Rejects null, names longer than 255 chars, and any name that contains a listed symbol,
	 * including a space, an ideographic space and full-width punctuation. For example, "my book"
	 * fails on the space, "mybook" passes, and an empty name also passes.
	 */
	public static boolean isLegalName(String name) {
		if(name == null || name.length() > 255
        || Pattern.compile("[`~!@#$%^&*+=|{}':;', \u3000\\[\\]<>/?~！@#￥%……&*\\-——+|{}【】‘；：”“’。，、？]").matcher(name).find()){
			return false;
		}
		return true;
	}
  
  public static boolean areNotificationsEnabled(Context context) {
    // Any exception from the check leaves this default, so an error reports notifications as
    // enabled.
    boolean ret = true;
    try{
      ret = NotificationManagerCompat.from(context).areNotificationsEnabled();
    }catch (Exception e){
      e.printStackTrace();
    }
    return ret;
  }
  
  public static String getUserAgent() {
    Context context = MyApplication.getInstance();
    // getDefaultUserAgent exists only from API 17, so older devices get an empty string.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return WebSettings.getDefaultUserAgent(context);
    }
    return "";
  }
  public static long oneWeekBefore(long dueTime) {
    // 1000*24*3600*7 is 604,800,000 ms, which fits in an int, so the product doesn't overflow
    // before being subtracted from the long.
    return (dueTime - 1000*24*3600*7);
  }
}
