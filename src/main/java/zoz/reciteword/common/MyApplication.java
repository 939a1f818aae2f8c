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
        // Installed first so a crash later in this method already goes through it.
        CrashHandler ch = CrashHandler.getInstance();
        ch.init(getApplicationContext());
        // 2 and 1 are AppCompatDelegate's MODE_NIGHT_YES and MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(UserPrefs.isNightMode() ? 2 : 1);
        // Review alarm defaults to on when no value is stored.
        boolean openReview = getSharedPreferences("USER_DATA", 0).getBoolean("open_review", true);
        if (openReview) {
            AlarmReceiver alarm = new AlarmReceiver();
            alarm.setRepeatAlarm(this);
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
