/*
 * Posts work to the main thread through a single Handler bound to the main Looper, created when
 * the class loads. postDelayedCancelable returns a Runnable that removes the pending action when
 * run. removeCallbacks drops every pending post of that same Runnable instance, not only the one
 * just made.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class MainHandlerUtil {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Runnable postDelayedCancelable(Runnable action, long delayMillis) {
        mainHandler.postDelayed(action, delayMillis);
        return () -> removeMainCallbacks(action);
    }

    public static void removeMainCallbacks(Runnable action) {
        mainHandler.removeCallbacks(action);
    }

    public static void postMain(Runnable action) {
        mainHandler.post(action);
    }

    public static void postMainDelayed(Runnable action, long delayMillis) {
        mainHandler.postDelayed(action, delayMillis);
    }
}
