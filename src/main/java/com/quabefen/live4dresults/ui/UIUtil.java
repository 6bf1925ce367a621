/*
 * Shared Android UI helpers for vibration, opening links, choosing the display language, toasts,
 * dialogs and notifications. toast and runInMainThread move work onto the main looper. The toast
 * and dialog helpers return early when given an Activity that is finishing. The language helpers
 * read the Settings and State singletons, may write the language setting on a first run, and fall
 * back to "en" on any error. showNumberOptions turns a number into an Intent for the history,
 * dream or watchlist screen.
 */
package com.quabefen.live4dresults.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.quabefen.live4dresults.DreamActivity;
import com.quabefen.live4dresults.NumberHistory;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.WatchlistActivity;
import com.quabefen.live4dresults.util.Util;

import java.util.Locale;

public class UIUtil {

    public static void hapticVibrate(Context context) {
        hapticVibrate(context, 35);
    }

    public static void hapticVibrate(Context context, int milli) {
        try {
            // On Android 8 and later, the one-shot effect runs at amplitude 255, the strongest
            // level; older versions use the duration-only call. A missing vibrator service does
            // nothing, and any exception, such as a missing vibrate permission, is swallowed.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milli, 255));
                } else {
                    vibrator.vibrate(milli);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void hapticVibrateIfSlowCpu(Context context) {
        if (Util.isSlowCpu()) {
            hapticVibrate(context);
        }
    }

    public static boolean isUiThread() {
        // True only on the thread that owns the main looper, which is the Android UI thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    public static void openUrl(Context context, String url) {
        try {
            // NEW_TASK lets a context that is not an Activity start the viewer. If starting fails,
            // the exception is swallowed, and only the one store link checked in the catch block
            // is retried with its web address.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // No market app available: fall back to the web store page
            if ("market://details?id=com.quabefen.live4dresults".equals(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.quabefen.live4dresults"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * @return the display language code
     */
    public static String setActivityLanguage(AppCompatActivity activity) {
        // Only returns the language code; nothing is changed on the activity.
        return setContextLanguage(activity);
    }

    /**
     * @return the display language code
     */
    @SuppressWarnings("static-method")
    public static String setContextLanguage(Context context) {
        return getDisplayLanguageString();
    }

    public static String getSystemLanguageString() {
        // Reads the device-wide configuration rather than the app's own resources, so an in-app
        // override does not affect it. A missing locale or language yields "en".
        Locale locale = Resources.getSystem().getConfiguration().locale;
        String lang = locale == null ? "en" : locale.getLanguage();
        if (lang == null) {
            lang = "en";
        }
        return lang;
    }

    public static String getDisplayLanguageString() {
        // Any Throwable, including one from the Settings or State singletons, yields "en".
        try {
            Settings settings = Settings.getInstance();
            State state = State.getInstance();
            String lang = settings.getLanguage();
            if (lang == null || "".equals(lang)) {
               /* No language specified, is it the first time it is run??
                * When first time, adaptively select the appropriate language */
                if (state.getLastVersionCheckTime() <= 0) {
                    // A last version check time of zero or less marks a first run. The system
                    // language is used and "auto" is saved, so later runs keep following the
                    // system locale instead of dropping to "en".
                    lang = getSystemLanguageString();
                    settings.setLanguage("auto");
                    settings.save();
                } else {
                    lang = "en";
                }
            } else if ("auto".equals(lang)) {
                lang = getSystemLanguageString();
            }
            // Only the Chinese, Malay and Indonesian codes pass through, and everything else
            // becomes "en". For example, "auto" on a French system gives "fr" here and then
            // returns "en".
            if ("zh".equals(lang) || "ms".equals(lang) || "in".equals(lang)) {
                return lang;
            } else {
                return "en";
            }
        } catch (Throwable ignore) {
            return "en";
        }
    }

    public static void toast(Context context, String msg, boolean isLong) {
        // When called from another thread, the toast is posted and this call returns before the
        // toast appears.
        runInMainThread(() -> {
            try {
                // A finishing Activity gets no toast, and any failure is logged rather than
                // thrown.
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                }
                Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Log.e("ERROR", "Error showing toast", t);
            }
        });
    }

    public static void runInMainThread(Runnable r) {
        // On the UI thread the runnable runs before this returns; otherwise it is queued on the
        // main looper and runs later.
        if (isUiThread()) {
            r.run();
        } else {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(r);
        }
    }

    public static void showNumberOptions( final Context context, final String number) {

        if (context instanceof Activity ) {
            Activity callingAct = (Activity) context;
            if (callingAct.isFinishing()) {
                return;
            }
        }
        final CharSequence[] options = {context.getString(R.string.hist_title), context.getString(R.string.dream_meaning),
                context.getString(R.string.watchlist_add), context.getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(number);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Indexes follow the options array. 0 opens the history with "num", 1 opens the
                // dream screen with the number as "text", and 2 opens the watchlist with "num". 3,
                // the cancel item, falls to default, so the dialog closes without starting
                // anything.
                switch (item) {
                    case 0:
                        {
                            Intent i = new Intent(context, NumberHistory.class);
                            i.putExtra("num", number);
                            context.startActivity(i);
                        }
                        break;
                    case 1:
                        {
                            Intent i = new Intent(context, DreamActivity.class);
                            i.putExtra("text", number);
                            context.startActivity(i);
                        }
                        break;
                    case 2:
                        {
                            Intent i = new Intent(context, WatchlistActivity.class);
                            i.putExtra("num", number);
                            context.startActivity(i);
                        }
                        break;
                    default: break;
                }

            }
        }).create().show();
    }

    public static void showErrorDialog(Context context, String title, String msg) {
        // A failure while building or showing the dialog, for example because the window is no
        // longer valid, is logged instead of thrown.
        try {
            if (context instanceof Activity ) {
                Activity callingAct = (Activity) context;
                if (callingAct.isFinishing()) {
                    return;
                }
            }
            AlertDialog dialog = new AlertDialog.Builder( context).create();
            dialog.setTitle(title);
            dialog.setMessage(msg);
            // The listener does nothing, so OK only dismisses the dialog.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.show();
        } catch (Throwable t) {
            Log.e("ERROR", "Failed to show error dialog", t);
        }
    }

    public static boolean sendNotification( Context context, String title, String msg,  int id, Intent intent) {
        // Replaces any flags already set on the caller's intent. SINGLE_TOP reuses the target
        // activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id doubles as the request code, so different ids get separate
        // PendingIntents. ONE_SHOT lets each one be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                id, intent, PendingIntent.FLAG_ONE_SHOT
                | PendingIntent.FLAG_IMMUTABLE);
        // On Android 8 and later, the "ch_res" channel must already be registered for this
        // notification to be shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_res");
        builder.setContentTitle(title).setContentText(msg);
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLights(Color.RED, 1000, 1000);

        builder.setSound(RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        // The pattern starts with a 100 ms wait, then buzzes 50 ms, pauses 100 ms and buzzes 50
        // ms.
        builder.setVibrate(new long[]{100,50,100,50});

        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same id replaces the earlier notification. The method returns
        // true whenever it reaches this point.
        notificationManager.notify(id, notification);
        return true;
    }
}
