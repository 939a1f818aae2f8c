/*
 * Exercises CardActivity's flashcards by dispatching raw touch events to the card's scroll view: a
 * tap on the right or left half moves forward or back, a vertical swipe marks the word familiar or
 * unfamiliar, and a horizontal swipe moves between cards. The toolbar menu is driven through
 * onMenuItemSelected and its dialogs through their list rows and positive buttons. RememberFixture
 * supplies a fresh app and a study book of 45 words, w01.. with explanations 解释01.., read back
 * from the database to check marks, edits and notes. The activity is reopened in tests to check
 * that the list position, filter and display mode are restored.
 */
package zoz.reciteword.remember;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.frame.remember.CardActivity;
import zoz.reciteword.model.WordDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.remember.RememberFixture.BOOK;

/**
 * J4: Remember → Card, started as RememberActivity starts it. 45 words, 20 per list.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
    private Context ctx;
    /**
     * Replaced by each open(), so text() and the gesture helpers always act on the latest
     * activity.
     */
    private CardActivity activity;

    @Before
    public void setUp() {
        ctx = RememberFixture.freshApp();
        RememberFixture.studyBook(ctx, 45);
    }

    private ActivityController<CardActivity> open() {
        ActivityController<CardActivity> controller =
                Robolectric.buildActivity(CardActivity.class, new Intent(ctx, CardActivity.class)).setup();
        activity = controller.get();
        idle(100);
        return controller;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(boolean right) {
        View card = activity.findViewById(R.id.card_content_scroll_view);
        // A quarter or three quarters of the card's width puts the tap on the left or right half.
        float x = right ? card.getWidth() * 0.75f : card.getWidth() * 0.25f;
        // Start and end at the same point make a tap rather than a swipe.
        gesture(x, 100, x, 100);
    }

    private void swipe(float dx, float dy) {
        gesture(200, 200, 200 + dx, 200 + dy);
    }

    private void gesture(float x1, float y1, float x2, float y2) {
        View card = activity.findViewById(R.id.card_content_scroll_view);
        // All three events share one down time, with move and up 40 ms and 80 ms later, so the
        // card sees them as a single gesture.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x2, y2, 0));
        // 600 ms lets the card finish any delayed reaction to the gesture before the test reads
        // the screen.
        idle(600);
    }

    private int familiar(int index) {
        // Index 0 is w01, the book's first word.
        return WordUtil.getAllSelectedStatus(ctx, BOOK).get(index);
    }

    @Test
    public void tapsRevealAndMoveSwipesMarkInTheDbAndButtonsWork() {
        // Sets up the home screen with an English voice so ReciteWord.tts can be read back below.
        RememberFixture.homeWithEnglishVoice();
        open();
        assertEquals("w01", text(R.id.card_keyword));
        // The explanation stays empty until the first right-half tap reveals it.
        assertEquals("", text(R.id.card_explain));
        // Progress reads position/list size, then position/book size: 1 of 20 in the list, 1 of 45
        // in the book.
        assertEquals("1/20    1/45", text(R.id.card_progress));
        tap(true);
        assertEquals("解释01", text(R.id.card_explain));
        tap(true);
        assertEquals("w02", text(R.id.card_keyword));
        assertEquals("2/20    2/45", text(R.id.card_progress));
        tap(false);
        // Two left-half taps are needed to get back to w01.
        tap(false);
        assertEquals("w01", text(R.id.card_keyword));

        swipe(0, -300); // up: familiar, then the next card
        assertEquals(1, familiar(0));
        assertEquals("w02", text(R.id.card_keyword));
        swipe(-300, 0); // left: back
        // Back on w01, swiping down clears the mark set above.
        swipe(0, 300); // down: unfamiliar
        assertEquals(0, familiar(0));

        activity.findViewById(R.id.card_play_one).performClick();
        // After the down swipe the card shows w02, so the play button speaks w02.
        assertEquals("w02", shadowOf(ReciteWord.tts).getLastSpokenText());
        activity.findViewById(R.id.card_add).performClick();
        assertTrue(WordDatabase.getInstance(ctx).containsKeyword("NewBook", "w02"));
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Calls the menu handler directly with the toolbar's item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(id));
        idle(100);
    }

    private static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle(100);
    }

    private static void ok(Dialog dialog) {
        // Handles both androidx and platform AlertDialog, since the card's dialogs may be of
        // either kind.
        View ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        idle(100);
    }

    @Test
    public void menuPicksGroupShufflesFiltersEditsNotesSwitchesModeAndPositionIsRestored() {
        ActivityController<CardActivity> controller = open();
        menu(R.id.card_action_choose_group);
        Dialog picker = ShadowDialog.getLatestDialog();
        View listWheel = picker.findViewById(R.id.group_pick_list);
        // The wheel shows five rows, so step is one row's height.
        float step = listWheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // Dragging from the third row to just above the first moves the wheel by about two rows.
        listWheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3 * step, 0));
        listWheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, step - 1, 0));
        listWheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10, step - 1, 0));
        ok(picker);
        assertEquals("w41", text(R.id.card_keyword));
        // The picked list is the last one, w41..w45, which holds 5 words.
        assertEquals("1/5    41/45", text(R.id.card_progress));

        tap(true);
        tap(true);
        assertEquals("2/5    42/45", text(R.id.card_progress));
        menu(R.id.card_action_random);
        // Shuffling restarts the list at its first card.
        assertTrue(text(R.id.card_progress).startsWith("1/5    41/45"));

        String word = text(R.id.card_keyword);
        // Marking the shown word familiar makes it the only card the familiar filter keeps.
        activity.findViewById(R.id.card_word_familiar).performClick();
        menu(R.id.card_action_filter);
        choose(1); // familiar words only
        assertEquals(word, text(R.id.card_keyword));
        assertEquals("1/1    41/45", text(R.id.card_progress));

        menu(R.id.card_action_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_word_content)).setText("新解释");
        ok(edit);
        menu(R.id.card_action_add_note);
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.edit_word_content)).setText("记");
        ok(note);
        zoz.reciteword.model.NewWord saved = null;
        for (zoz.reciteword.model.NewWord w : RememberFixture.words(ctx, BOOK)) {
            if (w.getKeyword().equals(word)) {
                saved = w;
            }
        }
        // Explanation, note and familiar mark must all be saved on the same word.
        assertEquals("新解释 记 1", saved.getExplanation() + " " + saved.getNote() + " " + saved.getFamiliar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_note).getVisibility());

        menu(R.id.card_action_en_cn);
        choose(1); // Chinese first
        // Chinese-first mode hides the keyword and shows the edited explanation.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.card_keyword_layout).getVisibility());
        assertEquals("新解释", text(R.id.card_explain));

        controller.pause().stop().destroy();
        open();
        // Reopening restores the list position and filter, and the display mode checked next.
        assertEquals("1/1    41/45", text(R.id.card_progress));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.card_keyword_layout).getVisibility());

        // a saved place that no longer exists falls back to the first card
        RememberFixture.prefs(ctx).edit().putInt(BOOK + "_RECALL_WORD_POSITION_1", 7)
                .putInt("FLAG_FILTER_JIYI", 0).putBoolean("RECALL_IS_MODE_EN", true).commit();
        // The saved position, the cleared filter and English-first mode are read when the activity
        // opens again.
        open();
        assertEquals("w01", text(R.id.card_keyword));
    }

    @Test
    public void aCardThatLeavesTheFilterIsSkippedGoingEitherWay() {
        open();
        menu(R.id.card_action_filter);
        // Every word starts unfamiliar, so the unfamiliar filter keeps the whole list of 20.
        choose(2); // unfamiliar words only
        tap(true);
        tap(true);
        assertEquals("w02", text(R.id.card_keyword));
        // Marking w02 familiar takes it out of the unfamiliar filter while it is on screen.
        activity.findViewById(R.id.card_word_familiar).performClick();
        swipe(-300, 0); // back: w02 leaves the deck
        assertEquals("w01", text(R.id.card_keyword));
        // Going forward skips w02 just as going back did.
        swipe(300, 0);
        assertEquals("w03", text(R.id.card_keyword));
        // The list now has 19 cards, with w03 second after w01.
        assertEquals("2/19    2/45", text(R.id.card_progress));
    }
}
