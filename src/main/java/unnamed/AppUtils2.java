package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.quabefen.live4dresults.DreamActivity;
import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.NumberHistory;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.WatchlistActivity;

import java.util.Locale;

/**
 * Static helpers shared by the screens: language and locale, vibration, toasts, main-thread
 * dispatch, store and URL intents, notifications and dialogs.
 */
public class AppUtils2 {

    /**
     * Always returns one of "en", "zh", "ms" or "in", and "en" on any Throwable, so callers never
     * get null. An empty setting counts as first run only while no version check has been
     * recorded. In that case it takes the system language and stores "auto". After a version check
     * it means English. "auto" follows the system language on every call.
     */
    public static String resolveLanguage() {
        systemLanguage();

        try {
            Settings settings = Settings.getInstance();
            State mainState = State.getInstance();
            String language = settings.getLanguage();
            if ("id".equals(language)) {
                // "id" is stored as "in"
                language = "in";
            }
            if (language == null || "".equals(language)) {

                // A stored "auto" is saved here so later calls take the "auto" branch instead of
                // this one.
                if (mainState.getLastVersionCheckTime() <= 0L) {
                    // no version check yet, use the system language
                    language = systemLanguage();
                    settings.setLanguage("auto");
                    settings.save();
                } else {
                    // use English
                    language = "en";
                }
            } else if ("auto".equals(language)) {
                // auto, use the system language
                language = systemLanguage();
            }

            // ensure valid languages
            if (!("zh".equals(language) || "ms".equals(language) | "in".equals(language))) {
                language = "en";

            }
            // Indonesian leaves here as "in", the code Locale uses for it, never as "id".
            return language;

        } catch (Throwable t) {
            return "en";
        }
    }

    /**
     * Reads Resources.getSystem(), so it reports the device setting rather than the app's
     * resources. It falls back to "en" only when the language is null.
     */
    public static String systemLanguage() {
        Locale systemLocale = Resources.getSystem().getConfiguration().locale;
        String systemCountry = systemLocale.getCountry();
        String systemLanguage = systemLocale.getLanguage();

        return systemLanguage == null ? "en" : systemLanguage;
    }

    /**
     * Any exception from the vibrator service is swallowed, and a missing service does nothing.
     * From API 26 it uses a one-shot effect at amplitude 255, the maximum. Older releases use the
     * duration-only overload.
     */
    public static void vibrate(Context context, int milliseconds) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, 255));
                } else {
                    vibrator.vibrate(milliseconds);
                }
            }
        } catch (Exception e) {
            // nothing to do
        }
    }

    public static void vibrateDefault(Context context) {
        // 35 ms gives a short tap.
        vibrate(context, 35);
    }

    public static void vibrateIfEnabled(Context context) {
        if (AppUtils.isSlowCpu()) {
            vibrateDefault(context);
        }
    }

    /**
     * Uses the application context so no Activity is held. Does nothing if that context is null.
     * Call it through showToastAsync so it runs on the main thread.
     */
    private static void showToast(String message, boolean longToast) {
        try {
            Context context = Initializer.getApplicationContext();
            if (context != null) {
                int length = longToast == false ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
                Toast.makeText(context, message, length).show();
            }

        } catch (Throwable t) {
            AppLogger.error("ERROR", "Error showing toast", t);
        }
    }

    // Ensures the Toast gets shown on the main thread.
    public static void showToastAsync(String text, boolean longToast) {
        runOnMainThread(() -> {
            showToast(text, longToast);
        });
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * The market: scheme is tried first. The web listing is used only when no app handles it.
     */
    public static void openStoreListing(Context context) {
        String appId = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Failures are swallowed.
     * Only the one market URL compared below gets a web retry.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            if ("market://details?id=com.example.live4dresults".equals(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.live4dresults"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * A view with no parent is left alone. Removal errors are logged at debug level and dropped.
     */
    public static void removeFromParent(View view) {
        ViewManager views = (ViewManager) view.getParent();
        if (views != null) {
            try {
                views.removeView(view);
            } catch (Throwable t) {
                Log.d("ERROR", "Failed to remove from parent", t);
            }
        }
    }

    /**
     * Kept as its own method so the API 24 call is reached only behind the SDK check in setLocale.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void setConfigLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    /**
     * Also changes the process-wide default Locale, which affects later String and number
     * formatting. The configuration is applied to the application context's resources, using the
     * display metrics of the given context.
     */
    public static void setLocale(Context activity, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setConfigLocale(config, locale);
        } else {
            setLegacyLocale(config, locale);
        }

        activity.getApplicationContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * Runs synchronously when already on the main thread. Otherwise it only posts, so the work may
     * not have run when this returns.
     */
    public static void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(r);
        }
    }

    /**
     * Replaces the flags on the caller's intent. The notification id is the request code, so each
     * id keeps its own intent and extras. It posts on the "ch_res" channel. FLAG_IMMUTABLE is required from API 31. Lights
     * blink red, 1000 ms on and 1000 ms off. Always returns true.
     */
    public static boolean showNotification(Context context, String contentTitle, String contentText, int id, Intent intent) {
        // Intent that will be triggered when the notification is clicked
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        int intentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, intentFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_res");
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setTicker(contentTitle);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLights(Color.RED, 1000, 1000);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        builder.setVibrate(new long[]{100, 50, 100, 50});  // pause, vibrate, pause, vibrate
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
        return true;
    }

    public static String applyActivityLocale(AppCompatActivity activity) {
        return applyDefaultLanguage(activity);
    }

    /**
     * Returns the code it applied so callers can reuse the same value instead of resolving again.
     */
    public static String applyDefaultLanguage(Context activity) {
        // Resolve language once.
        String resolvedLanguage = resolveLanguage();

        setLocale(activity, resolvedLanguage);

        return resolvedLanguage;
    }


    /**
     * Skips an Activity that is finishing. Any other failure to show the dialog, such as a window
     * that is gone, is logged and dropped. The OK listener is empty because the button dismisses
     * the dialog by itself.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
            }

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();
        } catch (Throwable t) {
            Log.e("ERROR", "Failed to show error dialog", t);
        }
    }

    public static void showOptionsDialog(Context context, String num) {
        // Don't show a dialog on a finishing activity.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        // The switch below relies on this order: 0 history, 1 dream meaning, 2 watchlist, 3
        // cancel. Reordering the items means updating the cases.
        final CharSequence[] items = {
                context.getString(R.string.hist_title),
                context.getString(R.string.dream_meaning),
                context.getString(R.string.watchlist_add),
                context.getString(R.string.cancel)
        };

        // An AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(num);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Number history.
                        Intent history = new Intent(context, NumberHistory.class);
                        history.putExtra("num", num);
                        context.startActivity(history);
                        break;
                    case 1:
                        // Dream meaning.
                        Intent intent = new Intent(context, DreamActivity.class);
                        // DreamActivity takes the number under "text". The other screens use
                        // "num".
                        intent.putExtra("text", num);
                        context.startActivity(intent);
                        break;
                    case 2:
                        // Watchlist add
                        Intent w = new Intent(context, WatchlistActivity.class);
                        w.putExtra("num", num);
                        context.startActivity(w);
                        break;
                    case 3:
                        // Cancel
                        // nothing
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
