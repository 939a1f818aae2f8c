/*
 * Drives the Write study screen under Robolectric, typing words with hardware key events in
 * portrait and with the on-screen keyboard list in landscape. Each test seeds a three-word study
 * through StudyFixture, switches the cross-word setting off, builds WriteActivity and then idles
 * the main looper so its delayed work runs. Checks read two things: the pad's text and colour
 * spans, taken by reflection from SignatureView's private textLayout, and the keyword TextView,
 * which tells which word is current. After a right answer the tests idle longer, with 2000 rather
 * than 1000, before they expect the keyword to have moved on.
 */
package zoz.reciteword.remember;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import androidx.fragment.app.Fragment;
import zoz.reciteword.R;
import zoz.reciteword.frame.remember.WriteActivity;
import zoz.reciteword.frame.remember.WriteFragment;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.widget.signatureview.SignatureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zoz.reciteword.remember.StudyFixture.idle;

/** J6: Remember → Write, typing the whole word (fill mode) in portrait and in landscape. */
@RunWith(RobolectricTestRunner.class)
public class WriteTest {
    /**
     * ARGB colour the pad gives a mistyped letter. colourAt returns 0 for a letter with no colour
     * span, and the tests read 0 as a correct letter.
     */
    private static final int WRONG = 0xFFFF3300;

    private Context study() {
        // "egg:1" is the entry that the filter-flag test further down expects to be the only word
        // left after filtering.
        Context ctx = StudyFixture.study("cat", "dog", "egg:1");
        // commit() writes synchronously, so the flag is stored before the activity is built and
        // reads it. With the flag false, the screen takes the typed letters these tests send.
        ctx.getSharedPreferences("USER_DATA", 0).edit().putBoolean("SETTING_WRITE_CROSS_WORD", false).commit();
        return ctx;
    }

    /** The word the pad shows, with its colour spans. */
    private static Spanned shown(Activity activity) throws Exception {
        // Reads the private field by reflection. If the field is renamed, getDeclaredField throws
        // NoSuchFieldException and every colour check fails.
        Field f = SignatureView.class.getDeclaredField("textLayout");
        f.setAccessible(true);
        return (Spanned) ((Layout) f.get(activity.findViewById(R.id.signature_view))).getText();
    }

    private static int colourAt(Spanned text, int i) {
        // getSpans(i, i + 1) returns the spans over the single letter at i. When several overlap,
        // the last one in the array decides. For "cax" with the x wrong, colourAt(text, 2) yields
        // WRONG; for "cat" it yields 0.
        ForegroundColorSpan[] spans = text.getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    private static String keyword(Activity activity) {
        return ((TextView) activity.findViewById(R.id.write_keyword)).getText().toString();
    }

    /**
     * Sends a full press, down then up, so the screen sees the key whether it reacts on press or
     * on release.
     */
    private static void type(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void portraitChecksKeysAdvancesAddsAndSurvivesRotation() throws Exception {
        Context ctx = study();
        ActivityController<WriteActivity> controller = Robolectric.buildActivity(WriteActivity.class,
                new Intent(ctx, WriteActivity.class)).setup();
        WriteActivity activity = controller.get();
        idle(1000);
        assertEquals("cat", keyword(activity));
        type(activity, KeyEvent.KEYCODE_C);
        type(activity, KeyEvent.KEYCODE_A);
        type(activity, KeyEvent.KEYCODE_X);
        // The pad keeps a wrong letter on show, so its text is "cax" and not "ca".
        assertEquals("cax", shown(activity).toString());
        assertEquals(WRONG, colourAt(shown(activity), 2));
        // DEL removes only the last letter. Typing T then turns the pad text into the right word,
        // with no span left at index 2.
        type(activity, KeyEvent.KEYCODE_DEL);
        type(activity, KeyEvent.KEYCODE_T);
        assertEquals("cat", shown(activity).toString());
        assertEquals(0, colourAt(shown(activity), 2));
        // Completing the word only schedules the move to the next word; the keyword stays "cat"
        // until the looper runs on.
        idle(2000);
        assertEquals("dog", keyword(activity));

        // The add button puts the current word, now "dog", into the user's current book, found
        // here by its table name.
        activity.findViewById(R.id.write_add_word).performClick();
        String myBook = BookManager.getInstance(ctx).getCurrentBook().getTableName();
        assertTrue(WordDatabase.getInstance(ctx).containsKeyword(myBook, "dog"));
        // Going back by hand right after a right answer: the pending advance is dropped.
        type(activity, KeyEvent.KEYCODE_D);
        type(activity, KeyEvent.KEYCODE_O);
        type(activity, KeyEvent.KEYCODE_G);
        activity.findViewById(R.id.write_pre_word).performClick();
        idle(2000);
        // If the advance scheduled by the right answer still fired, the keyword would be off "cat"
        // after this wait.
        assertEquals("cat", keyword(activity));

        // Turning the phone shows only the landscape fragment, at the same word.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        // Exactly one fragment means the portrait fragment is not restored next to the landscape
        // one.
        assertEquals(1, fragments.size());
        assertTrue(fragments.get(0) instanceof WriteFragment);
        idle(1000);
        assertEquals("cat", keyword(controller.get()));
        controller.pause();
    }

    private static void key(Activity activity, char c) {
        RecyclerView keyboard = activity.findViewById(R.id.keyboard_view);
        // Keys map 'a' to 'z' onto adapter positions 0 to 25; for example, 't' is 19. RecyclerView
        // only binds holders for laid-out rows, so the list scrolls and idles first. Without that,
        // findViewHolderForAdapterPosition can return null.
        keyboard.scrollToPosition(c - 'a');
        idle(100);
        keyboard.findViewHolderForAdapterPosition(c - 'a').itemView.performClick();
    }

    @Test
    public void landscapeNextRightAfterARightAnswerSkipsNoWord() throws Exception {
        Context ctx = study();
        RuntimeEnvironment.setQualifiers("+land");
        Activity activity = Robolectric.buildActivity(WriteActivity.class, new Intent(ctx, WriteActivity.class)).setup().get();
        idle(1000);
        key(activity, 'c');
        key(activity, 'a');
        key(activity, 't');
        // Next is pressed while the right answer's own advance is still pending. The expected
        // keyword "dog", not "egg", shows that only one step is taken.
        activity.findViewById(R.id.write_next_word).performClick();
        idle(2000);
        assertEquals("dog", keyword(activity));
    }

    @Test
    public void landscapeTakesOnScreenKeysAndStartsAtFirstWordForAStaleIndex() throws Exception {
        Context ctx = study();
        // Saved at the third word, then filtered to the one familiar word.
        ctx.getSharedPreferences("USER_DATA", 0).edit().putInt("四级词汇_prefer_write_index", 2)
                .putInt("SETTING_WRITE_FILTER_FLAG", 1).commit();
        RuntimeEnvironment.setQualifiers("+land");
        Activity activity = Robolectric.buildActivity(WriteActivity.class, new Intent(ctx, WriteActivity.class)).setup().get();
        idle(1000);
        assertEquals("egg", keyword(activity));
        key(activity, 'e');
        key(activity, 'g');
        key(activity, 'x');
        assertEquals(WRONG, colourAt(shown(activity), 2));
        // The on-screen delete key removes the last letter, like DEL in portrait.
        activity.findViewById(R.id.keyboard_delete).performClick();
        key(activity, 'g');
        assertEquals("egg", shown(activity).toString());
        assertEquals(0, colourAt(shown(activity), 2));
    }
}
