/*
 * Runs when the review notification is dismissed and re-arms a reminder.
 */
package zoz.reciteword.frame.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 通知清除.广播接收器
 */

public class DeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		AlarmReceiver alarmReceiver = new AlarmReceiver();
		// 300000 ms is five minutes, and this call replaces any pending one-shot alarm.
		alarmReceiver.setOneShotAlarm(context, 300000);
    }
    
}
