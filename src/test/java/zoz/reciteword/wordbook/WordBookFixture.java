package zoz.reciteword.wordbook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import zoz.reciteword.R;
import zoz.reciteword.data.DataManager;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps: a fresh install, words added the app's way, the home screen, waits and clicks. */
final class WordBookFixture {
    private WordBookFixture() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app as installed: permissions granted, bundled databases. */
    static void install() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        WordDatabase.getInstance(app()).initDatabases();
    }

    /** A new process: the app's singletons are built again from the stored data. */
    static void restart() throws Exception {
        for (Class<?> c : new Class<?>[] {WordDatabase.class, BookManager.class, DataManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Adds words to the given book as a user adding them elsewhere in the app would. */
    static void addWords(String bookName, String... keywordsAndExplanations) {
        BookManager bm = BookManager.getInstance(app());
        String old = bm.getCurrentBook().getBookName();
        bm.setCurrentBook(bookName);
        for (int i = 0; i < keywordsAndExplanations.length; i += 2) {
            NewWord w = new NewWord();
            w.setKeyword(keywordsAndExplanations[i]);
            w.setExplanation(keywordsAndExplanations[i + 1]);
            WordUtil.addWord(app(), w);
        }
        bm.setCurrentBook(old);
    }

    /** Example sentences live in the bundled dict database, which the app only reads. */
    static void addSentence(String keyword, String sentences) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("dict").getPath(), null, 0);
        db.execSQL("insert into sentence(keyword, sentences) values(?, ?)", new Object[] {keyword, sentences});
        db.close();
    }

    /** Home screen, then its Word book button: returns the screen that button starts. */
    static Activity openFromHome(int buttonId) {
        Activity home = Robolectric.buildActivity(ReciteWord.class).setup().get();
        // The speech engine comes up.
        shadowOf(ReciteWord.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        home.findViewById(buttonId).performClick();
        return startNext(home);
    }

    @SuppressWarnings("unchecked")
    static Activity startNext(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background work runs on real threads; the main looper runs what they post back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row `which` of the latest list dialog (AppCompat or framework, e.g. a context menu). */
    static void chooseInDialog(int which) {
        Dialog d = latestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((AlertDialog) d).getListView();
        list.performItemClick(null, which, which);
        idle();
    }

    /** Types into the first text field of the latest dialog and taps its OK button. */
    static void typeAndConfirm(String... texts) {
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) latestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(d.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a menu item of the latest popup menu. */
    static void choosePopupItem(int itemId) {
        View content = shadowOf(app()).getLatestPopupWindow().getContentView();
        List<ListView> lists = new ArrayList<>();
        collect(content, ListView.class, lists);
        ListView list = lists.get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Visible texts with the given id under a view, in layout order. */
    static List<String> texts(View root, int id) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (TextView t : views) {
            if (t.getId() == id && t.isShown()) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    static String lastSpoken() {
        TextToSpeech tts = ReciteWord.tts;
        return shadowOf(tts).getLastSpokenText();
    }

    static final String DEFAULT_BOOK = "我的生词本";
    static final int HOME_WORDBOOK = R.id.home_wordbook;
}
