/*
 * Schedules and cancels the review reminder alarms and turns each alarm broadcast into work for
 * GetReviewService. setRepeatAlarm arms a daily alarm under request code 1, setOneShotAlarm arms a
 * delayed one under code 0, and cancelAlarms rebuilds both PendingIntents to cancel them. Arming
 * the daily alarm enables BootReceiver and cancelling disables it.
 */
package zoz.reciteword.frame.review;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;

import zoz.reciteword.common.MyApplication;

/**
 * 重复提醒功能实现
 */

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("alarm", "onReceive--");
        // 启动后台服务
        Intent i = new Intent();
        // The work is enqueued on the application context with job id 1000. The intent carries no
        // extras, so the service works everything out from the database and preferences.
        GetReviewService.enqueueWork(MyApplication.getInstance(), GetReviewService.class, 1000, i);
        Log.d("alarm", "onReceive--end");
    }

    // 设置定时提醒
    public void setRepeatAlarm(Context context) {
        Log.d("alarm", "setRepeatAlarm-----");
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 keeps this PendingIntent distinct from the one-shot alarm's code 0.
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, new Intent(context, AlarmReceiver.class), 0);
        SharedPreferences preferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // 获取当前设定的时间
        int hour = preferences.getInt("review_time_hour", 16);
        int minute = preferences.getInt("review_time_minute", 30);
        // Only hour and minute change, so seconds and milliseconds stay those of now. Example: at
        // 17:00 with the default 16:30 the time has passed, so one day (86,400,000 ms) is added
        // and the alarm first fires tomorrow at 16:30, then daily.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        long triggerAtTime = cal.getTimeInMillis();
        if (triggerAtTime < Calendar.getInstance().getTimeInMillis())
            triggerAtTime += 24 * 60 * 60 * 1000;
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, 24 * 60 * 60 * 1000, pi);

        // 启用开机启动接收器
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // 设置单次提醒
    public void setOneShotAlarm(Context context, long delay) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        long triggerTime = SystemClock.elapsedRealtime() + delay;
        // Elapsed time since boot is used, so a wall-clock change does not move the alarm. A
        // second call with the same intent and request code replaces the pending one-shot.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
    }

    // 取消定时提醒
    public void cancelAlarms(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // These use the same intent and codes as the two set methods, so cancel matches both
        // alarms.
        PendingIntent pi1 = PendingIntent.getBroadcast(context, 0, intent, 0);
        PendingIntent pi2 = PendingIntent.getBroadcast(context, 1, intent, 0);
        mgr.cancel(pi1);
        mgr.cancel(pi2);

        // 禁用开机启动接收器
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void resetReviewPhase(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // commit writes synchronously. Phase 1 selects the first-round notification title and the
        // first follow-up alarm.
        preferences.edit().putInt("REVIEW_PHASE", 1).commit();
    }
}
