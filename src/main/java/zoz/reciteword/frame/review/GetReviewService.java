/*
 * Runs on the JobIntentService worker thread each time an alarm fires: it counts the words due for
 * review and posts a notification when any are due. The notification title follows the
 * REVIEW_PHASE stored in USER_DATA. Tapping the notification opens ReviewActivity with that phase
 * and the query time, and dismissing it sends DeleteReceiver, which re-arms a short alarm.
 */
package zoz.reciteword.frame.review;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import zoz.reciteword.R;
import zoz.reciteword.data.WordUtil;

/**
 * 后台线程，定时从数据库获取复习单词数量
 */

public class GetReviewService extends JobIntentService {
	
	@Override
	protected void onHandleWork(Intent intent) {
		Log.d("alarm", "onHandleIntent--");
		// Taken before the query and passed on to ReviewActivity, so the screen loads words
		// against the same reference time as this count.
		long currentTime = System.currentTimeMillis();
		int result = WordUtil.queryReviewCount(this);
		Log.d("alarm", "result--"+result);
		if (result != 0) {	// 0-当前没有要复习的单词
			showReviewNotification(String.format(getString(R.string.review_alert_word_count), result), currentTime);
		}
		Log.d("alarm", "onHandleIntent--end");

		AlarmReceiver.completeWakefulIntent(intent);
	}

	private void showReviewNotification(String content, long currentTime) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The same id names the channel and is given to the builder. On Android 8.0 and later the
		// channel is created only when it does not exist yet.
		final String id = "1";

		//如果 Build.VERSION.SDK_INT >= 26 ，就需要设置 channel;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel(id, "ReviewChannel", NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.GREEN);
				notificationChannel.setShowBadge(true);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		Intent cancelIntent = new Intent(this, DeleteReceiver.class);
		PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Intent intent = new Intent(this, ReviewActivity.class);
		int reviewPhase = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
				.getInt("REVIEW_PHASE", 1);
		intent.putExtra("reviewPhase", reviewPhase);
		intent.putExtra("reviewCurrentTime", currentTime);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the phase
		// and time extras are the fresh ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		String title;
		// Phases 1 and 2 have their own titles, and any other value, including 3, gets the
		// third-round title.
		if (reviewPhase == 1) {
			title = getString(R.string.review_first_round);
		} else if (reviewPhase == 2) {
			title = getString(R.string.review_second_round);
		} else {
			title = getString(R.string.review_third_round);
		}

		Notification notification = new NotificationCompat.Builder(this, id)
				.setSmallIcon(R.drawable.logo_small)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
				.setDeleteIntent(pendingCancelIntent)
				.setLights(0xff00, 1000, 2000)
				.setContentText(content)
				.setContentIntent(pendingIntent)
				.build();
		// The fixed notification id 1 makes each new reminder replace the previous one instead of
		// stacking.
		notificationManager.notify(1, notification);
		Log.d("alarm", "notify--end");
	}
}
