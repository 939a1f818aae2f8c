/*
 * Runs once when the process starts. It records itself for getInstance, installs the crash handler
 * and applies the saved night-mode choice. It then schedules the repeating review alarm unless the
 * open_review preference is off; that preference defaults to on.
 */
package zoz.reciteword.common;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import zoz.reciteword.frame.review.AlarmReceiver;
import zoz.reciteword.util.UserPrefs;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashHandler.getInstance().init(getApplicationContext());
        AppCompatDelegate.setDefaultNightMode(UserPrefs.isNightMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        boolean openReview = getSharedPreferences("USER_DATA", MODE_PRIVATE).getBoolean("open_review", true);
        if (openReview) {
            AlarmReceiver alarm = new AlarmReceiver();
            alarm.setRepeatAlarm(this);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }
}
