/*
 * Checks the rules behind the review screens under Robolectric. One test covers which words
 * GetReviewService counts and ReviewActivity shows in each round, how the REVIEW_PHASE value in
 * USER_DATA moves on, and which follow-up alarm the end of each round arms. One covers how
 * AlarmReceiver and BootReceiver schedule the daily and one-shot alarms. Two cover how the two
 * word-choice screens write review times. Each test starts from freshApp and builds its own books
 * with times relative to now, so only alarmTimes depends on the current time of day.
 */
package zoz.reciteword.frame.review;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zoz.reciteword.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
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

/** The rules under the review jobs: words due per round, alarm times, check-box writes. */
@RunWith(RobolectricTestRunner.class)
public class ReviewRulesTest {
    private Context ctx;
    /**
     * Read once per test; every add and review time below is placed relative to it.
     */
    private long now;
    private AlarmManager am;
    /**
     * Robolectric's view of am, used to list and peek at what is scheduled.
     */
    private ShadowAlarmManager alarms;

    /**
     * Runs before each test, so every test gets a started app and a new timestamp.
     */
    @Before
    public void setUp() {
        ctx = freshApp();
        now = System.currentTimeMillis();
        am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(am);
    }

    /**
     * Words joined review within the week before the reminder are due, in every round; back ends
     * round 1 with a reminder in 20 min, round 2 in 40 min, round 3 with none and round 1 next.
     */
    @Test
    public void dueWordsAndFollowUpsPerRound() throws Exception {
        // apple joined review a day ago and bean a minute inside the seven-day window. old is a
        // minute outside it, and never has review time 0. So exactly apple and bean are due, and
        // they come from two books.
        book(ctx, "复习A", word("apple", now, now - DAY), word("old", now, now - 7 * DAY - 60000), word("never", now, 0));
        book(ctx, "复习B", word("bean", now, now - 7 * DAY + 60000));
        // Clears the daily alarm armed at start, so the checks below see only the follow-up armed
        // when the review ends.
        new AlarmReceiver().cancelAlarms(ctx);
        String[] titles = {"第一轮复习", "第二轮复习", "第三轮复习"};
        // Follow-up delays in ms for each round: 1,200,000 is 20 min, 2,400,000 is 40 min, and 0
        // means no alarm.
        long[] followUps = {1200000, 2400000, 0};
        for (int round = 1; round <= 3; round++) {
            // The counter reads 1 when unset and must have gone up by one after each earlier pass.
            assertEquals(round, prefs(ctx).getInt("REVIEW_PHASE", 1));
            GetReviewService service = Robolectric.buildService(GetReviewService.class).create().get();
            // Calling onHandleWork directly runs the count on the test thread, not through the job
            // scheduler.
            service.onHandleWork(new Intent());
            Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            assertEquals(titles[round - 1], shadowOf(n).getContentTitle());
            assertEquals("有2个单词需要复习", shadowOf(n).getContentText());

            // Opening from the notification's own saved intent means the review gets exactly the
            // extras the service put there.
            ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            TextView progress = review.findViewById(R.id.review_progress);
            // The words load in the background. Progress text appears once they are in, and idle
            // then runs whatever was posted after that.
            waitFor(() -> progress.getText().length() > 0);
            idle();
            Set<String> shown = new HashSet<>();
            // Each word takes two right taps, one to reveal and one to move on. The words are
            // compared as a set because their order is not fixed.
            for (int i = 0; i < 2; i++) {
                shown.add(((TextView) review.findViewById(R.id.review_keyword)).getText().toString());
                tap(review.findViewById(R.id.review_scroll_view), true);
                tap(review.findViewById(R.id.review_scroll_view), true);
            }
            assertEquals(new HashSet<>(java.util.Arrays.asList("apple", "bean")), shown);

            // Back ends the round, and the alarm list is read straight after it.
            review.onBackPressed();
            List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
            if (followUps[round - 1] == 0) {
                assertTrue(armed.isEmpty());
            } else {
                assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, armed.get(0).getType());
                // The elapsed clock stands still between the back press and this check, so the
                // trigger is exactly now plus the delay.
                assertEquals(SystemClock.elapsedRealtime() + followUps[round - 1], armed.get(0).getTriggerAtMs());
                // Cleared so that the next round's check sees only that round's alarm.
                new AlarmReceiver().cancelAlarms(ctx);
            }
        }
        // After round 3 the counter has wrapped back to 1.
        assertEquals(1, prefs(ctx).getInt("REVIEW_PHASE", 0));
    }

    /** The daily alarm: today if the time is still ahead, else tomorrow; boot re-arms it; cancel clears both kinds. */
    @Test
    public void alarmTimes() {
        Calendar clock = Calendar.getInstance();
        int minuteOfDay = clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
        // Skipped when the current minute is 00:00 or 23:59. At those minutes, whether the set
        // time is still ahead is decided within the same minute.
        assumeTrue(minuteOfDay > 0 && minuteOfDay < 23 * 60 + 59);
        AlarmReceiver receiver = new AlarmReceiver();
        ComponentName boot = new ComponentName(ctx, BootReceiver.class);
        PackageManager pm = ctx.getPackageManager();
        // Each row is hour, minute and expected day offset. 23:59 is still ahead today (0); 00:00
        // has passed, so it goes to tomorrow (1).
        int[][] times = {{23, 59, 0}, {0, 0, 1}};
        for (int[] t : times) {
            // cancelAlarms also disables BootReceiver and setRepeatAlarm enables it, so the boot
            // re-arm is on only while a daily alarm is set.
            receiver.cancelAlarms(ctx);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
            prefs(ctx).edit().putInt("review_time_hour", t[0]).putInt("review_time_minute", t[1]).commit();
            receiver.setRepeatAlarm(ctx);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
            ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(daily.getTriggerAtMs());
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, t[2]);
            assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            assertEquals(t[0], at.get(Calendar.HOUR_OF_DAY));
            assertEquals(t[1], at.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        }
        // A reboot drops the alarms; the boot broadcast arms the daily one again.
        am.cancel(alarms.peekNextScheduledAlarm().operation);
        // Calls the receiver directly with the boot action. The alarm it arms is the RTC wakeup
        // daily one.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        // A one-shot reminder replaces the last one and lives beside the daily alarm; cancel clears both.
        receiver.setOneShotAlarm(ctx, 300000);
        receiver.setOneShotAlarm(ctx, 1200000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        receiver.cancelAlarms(ctx);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** Each row's check box writes its word into the word's own book at once; select/deselect-all write the whole view. */
    @Test
    public void checkBoxWrites() throws Exception {
        // addTime puts the all-words view newest first: avocado (now - 1000), banana (now - 2000),
        // apple (now - 3000). blueberry has review time 0, so it is not in review and the view has
        // 3 rows.
        String a = book(ctx, "复习A", word("apple", now - 3000, now - DAY), word("avocado", now - 1000, now - DAY));
        String b = book(ctx, "复习B", word("banana", now - 2000, now - 2 * DAY), word("blueberry", now - 2000, 0));
        ReviewEditActivity2 edit = Robolectric.buildActivity(ReviewEditActivity2.class,
                new Intent(ctx, ReviewEditActivity2.class)).setup().get();
        ListView rows = edit.findViewById(R.id.review_edit_listview);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // Newest first, books mixed: avocado (A), banana (B), apple (A).
        List<String> order = new ArrayList<>();
        // getView builds a new row for each position. Ticking each row once takes its word out of
        // review, which the zero sum below confirms.
        for (int i = 0; i < 3; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            order.add(((TextView) row.findViewById(R.id.review_edit_item_keyword)).getText().toString());
            ReviewTest.tick(rows, i);
        }
        assertEquals(java.util.Arrays.asList("avocado", "banana", "apple"), order);
        assertEquals(0, reviewTime(ctx, a, "avocado") + reviewTime(ctx, b, "banana") + reviewTime(ctx, a, "apple"));
        // A second tick on banana puts it back with a review time at or after now.
        ReviewTest.tick(rows, 1);
        assertTrue(reviewTime(ctx, b, "banana") >= now);
        // Select all gives every listed word a current review time, and deselect all sets them all
        // to 0.
        shadowOf(edit).clickMenuItem(R.id.action_select_all);
        assertTrue(reviewTime(ctx, a, "apple") >= now && reviewTime(ctx, a, "avocado") >= now);
        shadowOf(edit).clickMenuItem(R.id.action_deselect_all);
        assertEquals(0, reviewTime(ctx, a, "avocado") + reviewTime(ctx, b, "banana") + reviewTime(ctx, a, "apple"));

        // A book's view: select all covers every word of that book only.
        ListView drawer = edit.findViewById(R.id.left_drawer);
        // The last drawer item is 复习B, the book added later. Its view lists banana and blueberry,
        // including the word not in review.
        drawer.performItemClick(null, drawer.getAdapter().getCount() - 1, 0);
        idle();
        ListView bookRows = edit.findViewById(R.id.review_edit_listview);
        // Waits for a new adapter, not just a refill, so the old view's count cannot satisfy the
        // check.
        waitFor(() -> bookRows.getAdapter() != rows.getAdapter() && bookRows.getAdapter().getCount() == 2);
        shadowOf(edit).clickMenuItem(R.id.action_select_all);
        assertTrue(reviewTime(ctx, b, "banana") >= now && reviewTime(ctx, b, "blueberry") >= now);
        // apple is in book A, so select all in B's view leaves it at 0.
        assertEquals(0, reviewTime(ctx, a, "apple"));
        shadowOf(edit).clickMenuItem(R.id.action_deselect_all);
        assertEquals(0, reviewTime(ctx, b, "banana") + reviewTime(ctx, b, "blueberry"));
    }

    /** The one-list screen with a save button writes each row's tick when saved. */
    @Test
    public void oneListScreenSavesRowTicks() {
        // banana was added later, so it is the first row.
        String a = book(ctx, "复习A", word("apple", now - 2000, now - DAY));
        String b = book(ctx, "复习B", word("banana", now - 1000, now - 2 * DAY));
        ReviewEditActivity list = Robolectric.buildActivity(ReviewEditActivity.class,
                new Intent(ctx, ReviewEditActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.review_edit_listview);
        assertEquals("banana", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.review_edit_item_keyword)).getText().toString());
        ReviewTest.tick(rows, 0);
        list.findViewById(R.id.review_edit_save).performClick();
        // After save, banana is out of review (0) while the untouched apple keeps exactly now -
        // DAY, so only the ticked row was written.
        assertEquals(0, reviewTime(ctx, b, "banana"));
        assertEquals(now - DAY, reviewTime(ctx, a, "apple"));
    }
}
