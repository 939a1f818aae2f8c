/*
 * Installs itself as the default uncaught-exception handler for every thread and keeps whichever
 * handler was set before. When a thread dies with an uncaught throwable, it logs the error.
 * Because handleException returns true, the earlier handler is skipped, the main activity is
 * relaunched in a new task, and the process kills itself. init must run with a context before any
 * crash, since the relaunch starts the activity through that context.
 */
package zoz.reciteword.common;

import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import zoz.reciteword.frame.MainActivity;
import zoz.reciteword.util.ErrorLog;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly. The constructor is private, so getInstance is the only way to reach this
     * object.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Map<String, String> deviceInfo = new HashMap<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public void uncaughtException(Thread t, Throwable e) {
        ErrorLog.logError("CrashHandler", "uncaughtException", e);
        if (!handleException(e) && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(t, e);
            return;
        }
        e.printStackTrace();
        // Restart the app from the splash screen and end the crashed process
        Intent intent = new Intent();
        intent.setClass(this.context, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private boolean handleException(Throwable ex) {
        return true;
    }
}
