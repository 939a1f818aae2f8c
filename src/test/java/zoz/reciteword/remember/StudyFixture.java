package zoz.reciteword.remember;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StorageHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user has when opening a study screen: granted permissions, mounted storage with the
 * app's folders, the bundled databases, the home screen's English voice, and a studied book
 * (pref TABLE_NAME) holding the given words; "word:1" marks a familiar word.
 */
final class StudyFixture {
    private StudyFixture() {
    }

    static Context study(String... keywords) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageHelper.ensureDirectories();
        WordDatabase.getInstance(ctx).initDatabases();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Robolectric.buildActivity(ReciteWord.class).setup();
        // The engine reports it is ready.
        shadowOf(ReciteWord.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String table = BookManager.getInstance(ctx).addBook("四级词汇").getTableName();
        List<NewWord> words = new ArrayList<>();
        for (String k : keywords) {
            NewWord w = new NewWord();
            w.setKeyword(k.split(":")[0]);
            w.setExplanation("释义 " + w.getKeyword());
            w.setFamiliar(k.endsWith(":1") ? 1 : 0);
            words.add(w);
        }
        WordDatabase.getInstance(ctx).insertWords(table, words);
        ctx.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().putString("TABLE_NAME", "四级词汇").commit();
        return ctx;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
