package zoz.reciteword.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the outside analytics service, which can't be had here: it records nothing.
 */
public class EventLogger {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void logEvent(Context context, String event) {
    }
}
