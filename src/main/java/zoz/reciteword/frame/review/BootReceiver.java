package zoz.reciteword.frame.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the daily review alarm again after the device boots. AlarmReceiver enables this receiver
 * while reminders are on and disables it when they are cancelled.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmReceiver().setRepeatAlarm(context);
        }
    }
}
