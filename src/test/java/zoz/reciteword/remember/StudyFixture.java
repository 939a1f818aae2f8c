package zoz.reciteword.remember;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        Context ctx = RememberFixture.freshApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageHelper.ensureDirectories();
        RememberFixture.homeWithEnglishVoice();
        String table = BookManager.getInstance(ctx).addBook(RememberFixture.BOOK).getTableName();
        List<NewWord> words = new ArrayList<>();
        for (String k : keywords) {
            NewWord w = new NewWord();
            w.setKeyword(k.split(":")[0]);
            w.setExplanation("释义 " + w.getKeyword());
            w.setFamiliar(k.endsWith(":1") ? 1 : 0);
            words.add(w);
        }
        WordDatabase.getInstance(ctx).insertWords(table, words);
        RememberFixture.prefs(ctx).edit().putString("TABLE_NAME", RememberFixture.BOOK).commit();
        return ctx;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
