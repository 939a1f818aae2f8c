package zoz.reciteword.frame.review;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user has before reviewing: the bundled databases, storage permission, books of words. */
final class ReviewFixture {
    static final long DAY = 24 * 3600 * 1000L;

    private ReviewFixture() {
    }

    /** The app as started (TestMyApplication drops the last test's singletons), with storage allowed. */
    static Context freshApp() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WordDatabase.getInstance(ctx).initDatabases();
        return ctx;
    }

    /** A new book holding the words; returns its table. */
    static String book(Context ctx, String name, NewWord... words) {
        String table = BookManager.getInstance(ctx).addBook(name).getTableName();
        for (NewWord w : words) {
            WordDatabase.getInstance(ctx).insertWord(table, w);
        }
        return table;
    }

    static NewWord word(String keyword, long addTime, long addReviewTime) {
        NewWord w = new NewWord();
        w.setKeyword(keyword);
        w.setExplanation(keyword + "的解释");
        w.setPs(keyword);
        w.setAddTime(addTime);
        w.setAddReviewTime(addReviewTime);
        return w;
    }

    /** The stored add-review time of a word in a table. */
    static long reviewTime(Context ctx, String table, String keyword) {
        for (NewWord w : WordDatabase.getInstance(ctx).getWordsWithSentence(table)) {
            if (w.getKeyword().equals(keyword)) {
                return w.getAddReviewTime();
            }
        }
        throw new AssertionError(keyword + " not in " + table);
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (background threads run for real). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the right or left half of the view. */
    static void tap(View view, boolean right) {
        float x = view.getWidth() * (right ? 0.75f : 0.25f);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
