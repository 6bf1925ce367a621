/*
 * Thin wrappers over android.util.Log. log writes at info level and warn at warning level; error,
 * logError and e all write the same error-level entry with the throwable.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log.
 */
public class AppLogger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
