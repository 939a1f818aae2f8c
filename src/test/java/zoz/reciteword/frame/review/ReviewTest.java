/*
 * Drives the review screens as a user meets them, under Robolectric. The first test follows the
 * daily alarm armed at start through AlarmReceiver and the JobScheduler job to GetReviewService's
 * notification and its tap and dismiss. Others cover the review card's taps, speech, removal and
 * round change; the settings screen's switches, time picker and buttons; and the word-choice
 * screen's drawer, ticks and restore after recreate. setUp gives each test a new app and
 * timestamp, and tearDown clears the static TTS fields. ReviewRulesTest also uses tick.
 */
package zoz.reciteword.frame.review;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.ReciteWord;
import zoz.reciteword.util.UserPrefs;
import zoz.reciteword.widget.wheel.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zoz.reciteword.frame.review.ReviewFixture.DAY;
import static zoz.reciteword.frame.review.ReviewFixture.book;
import static zoz.reciteword.frame.review.ReviewFixture.freshApp;
import static zoz.reciteword.frame.review.ReviewFixture.idle;
import static zoz.reciteword.frame.review.ReviewFixture.prefs;
import static zoz.reciteword.frame.review.ReviewFixture.reviewTime;
import static zoz.reciteword.frame.review.ReviewFixture.tap;
import static zoz.reciteword.frame.review.ReviewFixture.waitFor;
import static zoz.reciteword.frame.review.ReviewFixture.word;

/** The review jobs as a user meets them: reminders (J8), the review (J9), settings (J10). */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private Context ctx;
    private long now;
    private ShadowAlarmManager alarms;

    /**
     * Runs before each test, so each test has its own app, clock reading and alarm shadow.
     */
    @Before
    public void setUp() {
        ctx = freshApp();
        now = System.currentTimeMillis();
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // The TTS fields are static: the next test starts without the engine this one set.
        ReciteWord.tts = null;
        ReciteWord.ttsReady = false;
    }

    @Test
    public void alarmFromStartPostsNotificationThatOpensTheReview() throws Exception {
        // apple's review time is a day back, inside the week; pear's is eight days back, outside
        // it. So the notification counts 1.
        String table = book(ctx, "复习A", word("apple", now, now - DAY), word("pear", now, now - 8 * DAY));
        // The app's start armed the daily alarm at the default 16:30.
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        // With no time stored, the daily alarm fires at 16:30, the same time the settings screen
        // shows.
        assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // The alarm goes off: AlarmReceiver queues the count work for GetReviewService ...
        new AlarmReceiver().onReceive(ctx, shadowOf(daily.operation).getSavedIntent());
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1000 is the pending count work, and it must target GetReviewService.
        assertEquals(GetReviewService.class.getName(), jobs.getPendingJob(1000).getService().getClassName());
        // ... which the system then runs.
        GetReviewService service = Robolectric.buildService(GetReviewService.class).create().get();
        service.onHandleWork(new Intent());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("第一轮复习", shadowOf(n).getContentTitle());
        assertEquals("有1个单词需要复习", shadowOf(n).getContentText());

        // Tapping it opens the review of the words due.
        n.contentIntent.send();
        Intent open = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("reviewPhase", 0));
        assertTrue(open.getLongExtra("reviewCurrentTime", 0) >= now);
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, open).setup().get();
        TextView progress = review.findViewById(R.id.review_progress);
        waitFor(() -> progress.getText().length() > 0);
        // Only apple is due, so progress reads 1/1.
        assertEquals("1/1", progress.getText().toString());
        assertEquals("apple", ((TextView) review.findViewById(R.id.review_keyword)).getText().toString());

        // Dismissing it reminds again in 5 minutes.
        n.deleteIntent.send();
        idle();
        ShadowAlarmManager.ScheduledAlarm again = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, again.getType());
        assertEquals(SystemClock.elapsedRealtime() + 300000, again.getTriggerAtMs());
    }

    @Test
    public void reviewRevealsMovesPlaysAndRemoves() throws Exception {
        // cherry has review time 0 and stays out, so two words from two books are due. Their order
        // is not fixed, so the test tracks first and second by text.
        String a = book(ctx, "复习A", word("apple", now, now - DAY), word("cherry", now, 0));
        String b = book(ctx, "复习B", word("banana", now, now - 2 * DAY));
        // Sets a Robolectric TextToSpeech, marked ready, into the static fields, so the play
        // buttons speak and the shadow records the text.
        ReciteWord.tts = new TextToSpeech(ctx, null);
        ReciteWord.ttsReady = true;
        // The extras match what the notification tap sends: round 1 and now as the reference time.
        Intent intent = new Intent(ctx, ReviewActivity.class).putExtra("reviewPhase", 1).putExtra("reviewCurrentTime", now);
        ActivityController<ReviewActivity> controller = Robolectric.buildActivity(ReviewActivity.class, intent).setup();
        ReviewActivity review = controller.get();
        TextView progress = review.findViewById(R.id.review_progress);
        TextView keyword = review.findViewById(R.id.review_keyword);
        TextView explain = review.findViewById(R.id.review_explain);
        View card = review.findViewById(R.id.review_scroll_view);
        waitFor(() -> progress.getText().length() > 0);
        idle();

        assertEquals("1/2", progress.getText().toString());
        String first = keyword.getText().toString();
        // The explanation stays empty until the first right tap.
        assertEquals("", explain.getText().toString());
        tap(card, true);
        assertEquals(first + "的解释", explain.getText().toString());
        tap(card, true);
        assertEquals("2/2", progress.getText().toString());
        String second = keyword.getText().toString();
        assertNotEquals(first, second);
        // Past the last word the done note shows and the last word stays playable and removable.
        tap(card, true);
        tap(card, true);
        assertEquals(View.VISIBLE, review.findViewById(R.id.review_word_done_layout).getVisibility());
        review.findViewById(R.id.review_play_one).performClick();
        assertEquals(second, shadowOf(ReciteWord.tts).getLastSpokenText());
        // Remove sets the word's review time to 0 in its own book and strikes the keyword through,
        // while the word stays on the card.
        review.findViewById(R.id.review_remove).performClick();
        assertEquals(0, reviewTime(ctx, second.equals("apple") ? a : b, second));
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, keyword.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // Back to the first word, and the left end says so.
        tap(card, false);
        assertEquals("1/2", progress.getText().toString());
        tap(card, false);
        tap(card, false);
        assertEquals("已经是第一个单词了", ShadowToast.getTextOfLatestToast());
        review.findViewById(R.id.review_play_one).performClick();
        assertEquals(first, shadowOf(ReciteWord.tts).getLastSpokenText());

        // The auto-sound item is kept for the next review.
        shadowOf(review).clickMenuItem(R.id.card_action_auto_sound);
        // The choice is checked after pause, the point by which it must be stored.
        controller.pause();
        assertTrue(prefs(ctx).getBoolean("REVIEW_AUTO_SOUND", false));
        // Back ends the first round.
        review.onBackPressed();
        // Back moves the round counter from 1 to 2.
        assertEquals(2, prefs(ctx).getInt("REVIEW_PHASE", 0));
    }

    @Test
    public void settingsSwitchAlarmTimeAndNewWords() throws Exception {
        book(ctx, "复习A", word("apple", now, now - DAY));
        // Started as the study menu's Review button starts it.
        ReviewSettingActivity settings = Robolectric.buildActivity(ReviewSettingActivity.class,
                new Intent(ctx, ReviewSettingActivity.class)).setup().get();
        // With nothing stored, review starts switched on, and the time shows 16:30.
        CheckBox open = settings.findViewById(R.id.review_setting_open);
        CheckBox addToo = settings.findViewById(R.id.review_setting_add_same_time);
        TextView time = settings.findViewById(R.id.review_setting_time);
        assertTrue(open.isChecked());
        assertEquals("16:30", time.getText().toString());

        // Unticking cancels all alarms; ticking again arms exactly one, the daily alarm.
        open.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        open.performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());

        settings.findViewById(R.id.review_setting_time_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.group_pick_unit)).setCurrentItem(7);
        ((WheelView) dialog.findViewById(R.id.group_pick_list)).setCurrentItem(5);
        // group_pick_unit item 7 and group_pick_list item 5 become hour 7 and minute 5. The label
        // pads both to 07:05.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:05", time.getText().toString());
        Calendar at = Calendar.getInstance();
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Still one alarm: the new time replaces the old one instead of adding a second.
        assertEquals(1, armed.size());
        at.setTimeInMillis(armed.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        // The switch shows what happens: on from the start, a new word joins review; off, it does not.
        assertTrue(addToo.isChecked());
        // With the switch on, fig joins review and the count goes from 1 to 2. After the switch is
        // turned off, kiwi is added but the count stays 2.
        WordUtil.addWord(ctx, word("fig", 0, 0));
        assertEquals(2, WordUtil.queryReviewCount(ctx));
        addToo.performClick();
        WordUtil.addWord(ctx, word("kiwi", 0, 0));
        assertEquals(2, WordUtil.queryReviewCount(ctx));

        // Review now opens the review at round 1.
        settings.findViewById(R.id.review_setting_review_now).performClick();
        Intent now = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), now.getComponent().getClassName());
        assertEquals(1, now.getIntExtra("reviewPhase", 0));
        settings.findViewById(R.id.review_setting_edit).performClick();
        assertEquals(ReviewEditActivity2.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.review_setting_introduce).performClick();
        Intent intro = shadowOf(settings).getNextStartedActivity();
        // The intro screen is built from the started intent so that its title can be checked.
        ReviewIntroduceActivity introduce = Robolectric.buildActivity(ReviewIntroduceActivity.class, intro).setup().get();
        assertEquals("复习说明", ((TextView) introduce.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void wordChoiceListsBooksAndWritesCheckBoxes() throws Exception {
        String a = book(ctx, "复习A", word("apple", now, now - DAY));
        String b = book(ctx, "复习B", word("blueberry", now, 0));
        ActivityController<ReviewEditActivity2> controller = Robolectric.buildActivity(ReviewEditActivity2.class,
                new Intent(ctx, ReviewEditActivity2.class)).setup();
        ReviewEditActivity2 edit = controller.get();
        ListView drawer = edit.findViewById(R.id.left_drawer);
        // Drawer item 0 is the all-review-words entry, and the books come after it.
        assertEquals("全部复习单词", drawer.getAdapter().getItem(0));

        // All review words: unticking one takes it out of review at once.
        ListView rows = edit.findViewById(R.id.review_edit_listview);
        // Only apple is in review, so the all-words view has one row. Unticking it writes 0 at
        // once, with no save.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        androidx.appcompat.widget.Toolbar toolbar = edit.findViewById(R.id.toolbar);
        assertEquals("复习表", toolbar.getTitle().toString());
        tick(rows, 0);
        assertEquals(0, reviewTime(ctx, a, "apple"));

        // One book's words: ticking one puts it in review at once.
        drawer.performItemClick(null, indexOf(drawer, "复习B"), 0);
        idle();
        ListView bookRows = edit.findViewById(R.id.review_edit_listview);
        // Waits for a new adapter holding blueberry, the only word in 复习B. Ticking it writes a
        // current review time at once.
        waitFor(() -> bookRows.getAdapter() != rows.getAdapter() && bookRows.getAdapter().getCount() == 1);
        assertEquals("复习B", toolbar.getTitle().toString());
        tick(bookRows, 0);
        assertTrue(reviewTime(ctx, b, "blueberry") >= now);

        // Made again (e.g. after the process was dropped in the background): the book stays chosen.
        controller.recreate();
        idle();
        ListView drawerAgain = controller.get().findViewById(R.id.left_drawer);
        int chosen = indexOf(drawerAgain, "复习B");
        assertTrue(drawerAgain.getAdapter().getView(chosen, null, drawerAgain).findViewById(R.id.book_item_title).isSelected());
        controller.pause();
        assertEquals(chosen, UserPrefs.getReviewSelectedBook(ctx));
    }

    /**
     * Builds a detached row for the position with getView and clicks its check box, so the row
     * need not be laid out on screen.
     */
    static void tick(ListView rows, int position) {
        ((CheckBox) rows.getAdapter().getView(position, null, rows).findViewById(R.id.review_edit_item_checkbox)).performClick();
    }

    /**
     * Compares each item with equals on the given text and returns -1 when none matches.
     */
    private static int indexOf(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }
}
