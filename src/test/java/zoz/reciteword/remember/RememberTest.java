/*
 * Checks the Remember screen's buttons as opened from home. opened() taps a button and returns the
 * class name of the activity it started, or null when it started none. With the default empty
 * book, only review and reading open and the practice buttons show a toast; after a 45-word book
 * is made the studied one and the screen is paused and resumed, all five practice modes open.
 */
package zoz.reciteword.remember;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import zoz.reciteword.R;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.quiz.QuizActivity;
import zoz.reciteword.frame.remember.CardActivity;
import zoz.reciteword.frame.remember.GlanceActivity;
import zoz.reciteword.frame.remember.ReadSourceActivity;
import zoz.reciteword.frame.remember.RememberActivity;
import zoz.reciteword.frame.remember.SoundActivity;
import zoz.reciteword.frame.remember.WriteActivity;
import zoz.reciteword.frame.review.ReviewSettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: home → Remember. The five practice modes need words in the studied book; review and
 * reading open for any book.
 */
@RunWith(RobolectricTestRunner.class)
public class RememberTest {

    /**
     * getNextStartedActivity consumes the intent, so each call sees only what this tap started.
     */
    private static String opened(Activity from, int button) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void studyButtonsOpenTheirScreensOnlyForABookWithWords() {
        // No studied book is set up here, so the screen falls back to its default book.
        Context ctx = RememberFixture.freshApp();
        ReciteWord home = Robolectric.buildActivity(ReciteWord.class).setup().get();
        home.findViewById(R.id.home_remember).performClick();
        // The home button starts RememberActivity, and its intent is reused to build that screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RememberActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RememberActivity> controller = Robolectric.buildActivity(RememberActivity.class, intent).setup();
        RememberActivity remember = controller.get();

        // 我的生词本, the studied book by default, is empty
        assertNull(opened(remember, R.id.remember_card));
        assertEquals(ctx.getString(R.string.empty_book_alert), ShadowToast.getTextOfLatestToast());
        // Review and reading open whether or not the book has words.
        assertEquals(ReviewSettingActivity.class.getName(), opened(remember, R.id.remember_review));
        assertEquals(ReadSourceActivity.class.getName(), opened(remember, R.id.remember_read));

        // another book with words is chosen in the settings, and the user comes back
        RememberFixture.studyBook(ctx, 45);
        // Pause then resume plays out the user's return from settings; the buttons below open only
        // if the screen re-reads the studied book on resume.
        controller.pause().resume();
        assertEquals(GlanceActivity.class.getName(), opened(remember, R.id.remember_quick_view));
        assertEquals(CardActivity.class.getName(), opened(remember, R.id.remember_card));
        assertEquals(SoundActivity.class.getName(), opened(remember, R.id.remember_sound));
        assertEquals(WriteActivity.class.getName(), opened(remember, R.id.remember_write));
        assertEquals(QuizActivity.class.getName(), opened(remember, R.id.remember_quiz));
    }
}
