/*
 * Writes an error message and its throwable to the Android log under one fixed tag, but only when
 * that tag is loggable at error level; it returns the log call's result, or 0 when skipped.
 */
package zoz.reciteword.util;

import android.util.Log;

public class ErrorLog {
  public static int logError(String tag, String msg, Throwable error){
    int ret = 0;
    
    if (Log.isLoggable("reciteword", Log.ERROR)) {
      ret = Log.e("reciteword", tag + ":" + msg, error);
    }
    
    return ret;
  }
}
