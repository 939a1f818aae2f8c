/*
 * Shared set-up and helpers for the settings tests. Before each test it grants storage
 * permissions, marks external storage as mounted, installs the bundled databases and creates the
 * storage folders. The helpers build books, read one column sorted by keyword, follow the screen a
 * given one started, pick spinner items by their text, press OK on the latest dialog and write
 * files under external storage. idle and waitFor drive the paused main looper; waitFor polls until
 * background work has posted its result.
 */
package zoz.reciteword.setting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import zoz.reciteword.R;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StorageHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Per test: storage granted and mounted, bundled databases installed (TestMyApplication drops the singletons). */
abstract class SettingTestBase {
    /**
     * Set afresh before each test and used by every helper.
     */
    Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions and the mounted state are set before the database and folder set-up that
        // follows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordDatabase.getInstance(app).initDatabases();
        StorageHelper.ensureDirectories();
    }

    /**
     * Each word gets the explanation "expl " plus the word and its index as order, so "apple"
     * exports as "#expl apple". With no words, the book is created empty.
     */
    Book makeBook(String name, String... words) {
        Book book = BookManager.getInstance(app).addBook(name);
        List<NewWord> list = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            NewWord w = new NewWord();
            w.setKeyword(words[i]);
            w.setExplanation("expl " + words[i]);
            w.setOrder(i);
            list.add(w);
        }
        WordDatabase.getInstance(app).insertWords(book.getTableName(), list);
        return book;
    }

    List<String> column(String bookName, String column) {
        String table = BookManager.getInstance(app).getTableNameByBook(bookName);
        // The table and column names are concatenated into the SQL unquoted, so they must be plain
        // identifiers. Rows come back sorted by keyword, and getString returns null for a NULL
        // value, as the phonetic check relies on.
        Cursor c = WordDatabase.getInstance(app).getWritableDb()
                .rawQuery("select " + column + " from " + table + " order by keyword", null);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /** Home → Settings, as a user taps it. */
    Activity openSettings() {
        // A new home screen is built on each call, so every call opens a new settings screen.
        Activity home = Robolectric.buildActivity(ReciteWord.class).setup().get();
        home.findViewById(R.id.home_setting).performClick();
        return next(home);
    }

    /** Opens the screen the given one started. */
    @SuppressWarnings("unchecked")
    Activity next(Activity from) {
        // Takes the next intent queued on that screen's shadow and builds the target with the same
        // intent, so any extras reach it. An unknown class name turns into an AssertionError.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void select(Activity a, int spinnerId, String item) {
        Spinner s = a.findViewById(spinnerId);
        // Matches items by their String.valueOf text. If no item matches, the selection stays
        // unchanged; if several match, the last one is chosen. Idling afterwards lets the
        // selection listeners run.
        for (int i = 0; i < s.getCount(); i++) {
            if (String.valueOf(s.getItemAtPosition(i)).equals(item)) {
                s.setSelection(i);
            }
        }
        idle();
    }

    void clickDialogOk() {
        // Presses the positive button of the latest dialog, whether it is an AppCompat or a
        // platform AlertDialog, then idles so the click's work runs.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    File writeFile(String name, String text) throws Exception {
        // The name is taken relative to the external storage root. Any folder in it must already
        // exist, and an existing file is overwritten.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work runs on real threads; results come back through the paused main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, about five seconds in all, idling each round. The
        // final assert checks the condition once more and fails with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
