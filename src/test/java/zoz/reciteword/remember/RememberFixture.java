package zoz.reciteword.remember;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user has before studying: the bundled databases, a book of words chosen as the studied
 * book in the settings (pref TABLE_NAME), and storage permission.
 */
final class RememberFixture {
    static final String BOOK = "四级词汇";

    private RememberFixture() {
    }

    /** The app as MainActivity leaves it: storage granted, bundled databases in place. */
    static Context freshApp() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WordDatabase.getInstance(ctx).initDatabases();
        return ctx;
    }

    /** A new book w01..wNN (explanation "解释NN"), chosen as the studied book; returns its table. */
    static String studyBook(Context ctx, int count) {
        String table = BookManager.getInstance(ctx).addBook(BOOK).getTableName();
        List<NewWord> words = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            NewWord w = new NewWord();
            w.setKeyword(String.format("w%02d", i));
            w.setExplanation(String.format("解释%02d", i));
            w.setPs("ps" + i);
            w.setFamiliar(0);
            words.add(w);
        }
        WordDatabase.getInstance(ctx).insertWords(table, words);
        prefs(ctx).edit().putString("TABLE_NAME", BOOK).commit();
        return table;
    }

    /** Home has started its speech engines and the device's English voice reported ready. */
    static void homeWithEnglishVoice() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Robolectric.buildActivity(ReciteWord.class).setup();
        shadowOf(ReciteWord.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
    }

    /** The book's words in table order, as the screens read them (SEQUENCE_MODE 0). */
    static List<NewWord> words(Context ctx, String book) {
        return zoz.reciteword.data.WordUtil.specifyQuery(ctx, book, 0, 999);
    }
}
