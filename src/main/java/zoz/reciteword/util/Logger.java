/*
 * Wraps Android logging so that verbose, debug, info and error messages go out under one fixed
 * tag, with the caller's tag in brackets before the message. These messages are written only while
 * debugEnabled is set; logFormatted instead checks the caller's own tag for info level.
 */
package zoz.reciteword.util;

import android.util.Log;

public class Logger {
	private static boolean debugEnabled;
  private static final String TAG = "zoz";
	
	public static void logVerbose(String tag, String msg) {
		if (debugEnabled) {
			Log.v(TAG, formatTag(tag, msg));
		}
	}
	
	public static void logDebug(String tag, String msg) {
		if (debugEnabled) {
			Log.d(TAG, formatTag(tag, msg));
		}
	}
	
	public static void logInfo(String tag, String msg) {
		if (debugEnabled) {
			Log.i(TAG, formatTag(tag, msg));
		}
	}

  /**
   * The format string is applied only after the level check, so String.format costs nothing when
   * info logging is off; 0 is returned then.
   */
  public static int logFormatted(String tag, String format, Object... args){
    int ret = 0;
    
    if (Log.isLoggable(tag, Log.INFO)) {
      String message = String.format(format, args);
      ret = Log.i(tag, message);
    }
    
    return ret;
  }

	public static void logErrorMessage(String tag, String msg) {
		if (debugEnabled) {
			Log.e(TAG, formatTag(tag, msg));
		}
	}
	
	private static String formatTag(String tag, String msg) {
		return "[" + tag + "]:" + msg;
	}
}
