/*
 * Walks each settings job the way a user reaches it: openSettings starts at the home screen, and
 * next follows each intent a screen starts. Books, spinners, dialogs and files go through
 * SettingTestBase helpers. Work that finishes on background threads is polled with waitFor until
 * its toast or finishing state shows. Results are checked in shared preferences, in database
 * columns read with column, and in toasts, dialogs and started intents.
 */
package zoz.reciteword.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import zoz.reciteword.R;
import zoz.reciteword.common.UpdateReceiver;
import zoz.reciteword.frame.MainActivity;
import zoz.reciteword.frame.setting.BookManageActivity;
import zoz.reciteword.frame.setting.HelpActivity;
import zoz.reciteword.model.BookManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test per job (J16–J20), each reached from the home screen as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest extends SettingTestBase {

    @Test
    public void settingsChooseBookSizeOrderAndClearHistory() {
        makeBook("cet4", "apple", "pear");
        SharedPreferences prefs = app.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Seeds a saved recall position for cet4, so the test can see that choosing a new order
        // removes it.
        prefs.edit().putString("cet4_RECALL_UNIT", "3").commit();
        Activity settings = openSettings();

        // Each select sets the spinner position and idles, so the selection listeners have run
        // before the preferences are read.
        select(settings, R.id.select_spinner, "cet4");
        select(settings, R.id.select_number, "50");
        select(settings, R.id.select_mode, "字母升序排列");
        assertEquals("cet4", prefs.getString("TABLE_NAME", null));
        assertEquals(50, prefs.getInt("LIST_CAPACITY", 0));
        // The alphabetical-order option picked above is stored as SEQUENCE_MODE 2.
        assertEquals(2, prefs.getInt("SEQUENCE_MODE", 0));
        assertFalse("saved position cleared for the new order", prefs.contains("cet4_RECALL_UNIT"));

        // Puts one row into History, so the clear button has something to delete before its
        // confirmation dialog is accepted.
        zoz.reciteword.model.WordDatabase.getInstance(app).getWritableDb().execSQL(
                "insert into History(keyword, explanation, addTime) values ('apple', 'n.', 1)");
        settings.findViewById(R.id.clear_history).performClick();
        clickDialogOk();
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());

        // The about button shows a dialog, which is read back as the latest one shown.
        settings.findViewById(R.id.about).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void helpShowsPage() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.help).performClick();
        Activity help = next(settings);
        assertTrue(help instanceof HelpActivity);
        WebView web = help.findViewById(R.id.help_web);
        // The page is loaded after the activity starts, so the test polls until the WebView shadow
        // has recorded a load.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The assets base URL lets relative references in the page resolve against the app's
        // bundled assets.
        assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("导入词库"));
    }

    @Test
    public void manageDeletesBookAfterConfirmation() {
        // Two books are made: the first is deleted and closed with Back, the second with the Up
        // arrow.
        makeBook("gre", "abate");
        makeBook("toefl", "abide");
        Activity settings = openSettings();
        BookManageActivity manage = deleteInManage(settings, "gre");
        assertFalse(BookManager.getInstance(app).hasBook("gre"));

        manage.onBackPressed(); // leaves manage mode
        manage.onBackPressed(); // tells settings and closes
        assertTrue(manage.isFinishing());
        // After the manage screen closes, the settings spinner no longer lists the deleted book.
        assertFalse(spinnerHas(settings, "gre"));

        // The toolbar's Up arrow closes the screen and tells settings as Back does.
        manage = deleteInManage(settings, "toefl");
        // android.R.id.home is the id the toolbar's Up arrow delivers to onOptionsItemSelected.
        manage.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(manage.isFinishing());
        assertFalse(spinnerHas(settings, "toefl"));
    }

    private BookManageActivity deleteInManage(Activity settings, String book) {
        // Opens book management from settings and turns on manage mode through its menu item.
        // populateItems lays out the rows, so getChildAt can reach the row whose text holds the
        // book, and the test taps that row's delete and confirms. The manage screen is returned
        // still open, so the caller can choose how to leave it.
        settings.findViewById(R.id.tables).performClick();
        BookManageActivity manage = (BookManageActivity) next(settings);
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.ciku_action_manage));
        ListView list = manage.findViewById(R.id.table_list);
        shadowOf(list).populateItems();
        int row = shadowOf(list).findIndexOfItemContainingText(book);
        list.getChildAt(row).findViewById(R.id.book_manage_delete).performClick();
        clickDialogOk();
        return manage;
    }

    /**
     * Linear scan of the settings spinner. Calling book.equals tolerates null items; an absent
     * book gives false.
     */
    private static boolean spinnerHas(Activity settings, String book) {
        Spinner books = settings.findViewById(R.id.select_spinner);
        for (int i = 0; i < books.getCount(); i++) {
            if (book.equals(books.getItemAtPosition(i))) return true;
        }
        return false;
    }

    @Test
    public void mergeBuildsUnionBook() throws Exception {
        // "one" holds a and b, "two" holds b and c. The merged book is expected to hold b once,
        // read back alphabetically by column.
        makeBook("one", "a", "b");
        makeBook("two", "b", "c");
        Activity settings = openSettings();
        settings.findViewById(R.id.merge_book).performClick();
        Activity merge = next(settings);
        select(merge, R.id.spinner_book1, "one");
        select(merge, R.id.spinner_book2, "two");
        ((EditText) merge.findViewById(R.id.et_dst_book)).setText("both");
        merge.findViewById(R.id.btn_start).performClick();
        waitFor(() -> "合并成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("a", "b", "c"), column("both", "keyword"));
    }

    @Test
    public void explorerBrowsesDeletesAndImportsXml() throws Exception {
        // The return value of mkdir is ignored. The book files are written into this folder, so it
        // must exist before writeFile runs.
        new File(Environment.getExternalStorageDirectory(), "books").mkdir();
        // Two items are imported. The second has an empty phonetic, which is checked later as an
        // empty string, not null.
        writeFile("books/cet6.xml", "<wordbook><item><word>abandon</word><phonetic>/əˈbændən/</phonetic>"
                + "<trans>v. 放弃</trans></item><item><word>ability</word><phonetic></phonetic>"
                + "<trans>n. 能力</trans></item></wordbook>");
        writeFile("books/notes.txt", "not a word list");
        File junk = writeFile("books/junk.txt", "nothing");
        Activity settings = openSettings();
        settings.findViewById(R.id.add_txt).performClick();
        Activity explorer = next(settings);
        ListView files = explorer.findViewById(R.id.itemlist);
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText("books"));
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText("notes.txt"));
        // A file that is not a word list gives a toast, and the explorer stays in the folder.
        assertEquals(app.getString(R.string.toast_not_book_file), ShadowToast.getTextOfLatestToast());
        // Row 1 is the parent-folder entry. After it is tapped, notes.txt is no longer listed, and
        // the test goes back into books.
        shadowOf(files).performItemClick(1); // parent folder
        assertTrue(shadowOf(files).findIndexOfItemContainingText("notes.txt") < 0);
        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText("books"));

        int junkRow = shadowOf(files).findIndexOfItemContainingText("junk.txt");
        final View junkView = files.getChildAt(junkRow);
        // The activity takes the file's position from the item's menu info. The anonymous
        // RoboMenuItem supplies an AdapterContextMenuInfo for the junk.txt row, and item id 1
        // picks the delete action.
        explorer.onContextItemSelected(new RoboMenuItem(1) { // "删除该文件"
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(junkView, junkRow, junkRow);
            }
        });
        clickDialogOk();
        assertFalse(junk.exists());

        shadowOf(files).performItemClick(shadowOf(files).findIndexOfItemContainingText("cet6.xml"));
        // Importing finishes the explorer, so its finishing state is the signal that the
        // background import is done.
        waitFor(explorer::isFinishing);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("abandon", "ability"), column("cet6", "keyword"));
        // The phonetic is stored without its surrounding slashes, so "/əˈbændən/" becomes
        // "əˈbændən".
        assertEquals(Arrays.asList("əˈbændən", ""), column("cet6", "ps"));
        Spinner books = settings.findViewById(R.id.select_spinner);
        // The new book is listed last in the settings spinner.
        assertEquals("cet6", books.getItemAtPosition(books.getCount() - 1));
    }

    @Test
    public void crashRestartsAtMainActivity() {
        // Calls the installed default handler directly, as if a thread had crashed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The restart is started outside any activity, which on Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateBroadcastShowsDialog() {
        // The broadcast names UpdateReceiver explicitly and carries the update as a JSON string.
        // idle() then delivers it and lets the dialog show.
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra("update",
                "{\"code\":21,\"name\":\"背单词 2.1\",\"size\":\"5MB\",\"date\":\"2020-01-01\","
                        + "\"desc\":\"修复问题\",\"url\":\"http://example.com/a.apk\"}"));
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // The message must show the name, the code 21 as the version number and the description.
        assertTrue(message, message.contains("背单词 2.1") && message.contains("版本号:21") && message.contains("修复问题"));

        clickDialogOk();
        // Pressing OK starts an ACTION_VIEW intent whose data is the JSON's url field.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.com/a.apk", link.getDataString());
    }
}
