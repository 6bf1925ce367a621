/*
 * Static helpers shared by the app's screens. Several methods keep per-process caches in static
 * fields: CPU frequency, country code, the Singapore check, and whether the Play Services dialog
 * was shown. Each cache is filled on first call and never reset. Language handling runs
 * resolveLanguage, which reads Settings and State, then setLocale, which sets the default Locale
 * and the application resources. UI helpers either skip finishing activities or catch and log
 * their own failures. showToastAsync goes through runOnMainThread, so toasts can be requested from
 * any thread.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quabefen.live4dresults.DreamActivity;
import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.NumberHistory;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.WatchlistActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * misc. app-specific utils, and the helpers shared by the screens: language and locale, vibration,
 * toasts, main-thread dispatch, store and URL intents, notifications and dialogs.
 */
public class AppUtils {
    /**
     * Seeded once from the clock when the class loads and shared by every caller.
     */
    static public Random random = new Random(System.currentTimeMillis());

    /**
     * Set after the first resolvable-error dialog, so later checks in the same process never show
     * it again.
     */
    private static boolean playServicesErrorShown = false;

    /**
     * -1 means not read yet; getCpuMaxFreq replaces it with the file value or with the fallback
     * 1000000.
     */
    private static long cachedCpuFreq = -1;

    /**
     * Checks for availability of Google Play Services. If the services are available,
     * returns true. If they aren't, returns false, optionally displaying an error dialog.
     *
     * @return if play services are available
     */
    public static boolean isGooglePlayAvailable(final Activity ctx, boolean showWarning) {
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int status = api.isGooglePlayServicesAvailable(ctx);
            // SUCCESS is the only status that returns true; every other path, including an
            // exception, reaches the final return false.
            if (status == ConnectionResult.SUCCESS) return true;

            // The dialog appears only when the caller asks for it, the user can resolve the error,
            // and no dialog has been shown earlier in this process.
            if (showWarning)
                if (api.isUserResolvableError(status) && !playServicesErrorShown) {
                    // 9000 is the request code reported back to the activity's result callback.
                    Dialog d = api.getErrorDialog(ctx, status, 9000);
                    d.show();
                    playServicesErrorShown = true;
                }
        } catch (Exception e) {
            Log.e("Util", "Google Play Services check failed", e);
        }
        return false;
    }

    /**
     * Replaces each wildcard character (?, x, X, #, * and -) with every digit 0–9 and adds each
     * resulting string to out. For "1?2x" there are two wildcards, giving 100 strings from "1020"
     * to "1929". A mask with no wildcards adds only itself.
     */
    public static void expandMask(String mask, Collection<String> out) {
        char[] c = mask.toCharArray();
        int[] i = new int[c.length];
        int[] indices = new int[c.length];
        int n = 0;
        double count = 1;

        // Scans right to left, so indices[0] is the rightmost wildcard and becomes the
        // fastest-changing digit. Every wildcard starts as '0'.
        for (int j = c.length - 1; j >= 0; --j) {
            char k = c[j];
            if (k == '?' || k == 'x' || k == 'X' || k == '#' || k == '*' || k == '-') {
                i[n] = 0;
                indices[n] = j;
                count *= 10.0;
                c[j] = '0';
                n++;
            }
        }

        // Counts through all digit combinations of the wildcard positions, lowest position first
        for (; ; ) {
            // The current string is added before advancing, so the all-zero form is the first
            // entry.
            out.add(new String(c));

            // Without wildcards, the single copy just added is the whole output.
            if (n == 0) return;

            int j = 0;
            int p;
            int k;
            // Odometer step. The digit in slot j is bumped; a carry past 9 resets it to '0' and
            // moves to the next wildcard to the left. A carry out of the leftmost wildcard means
            // all 10^n combinations are done.
            while (true) {
                p = indices[j];
                k = i[j] + 1;
                if (k != 10) break;
                c[p] = '0';
                i[j] = 0;
                if (j + 1 >= n) return;
                j++;
            }
            c[p] = (char) (k + '0');
            i[j] = k;
        }
    }

    /**
     * Returns -1 if the package manager cannot find this app's own package.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Reads cpu0's maximum frequency from sysfs once and caches it. Any failure, such as a missing
     * file or a non-numeric line, caches 1000000 instead. isSlowCpu uses a strict less-than, so
     * that fallback counts as not slow.
     */
    public static long getCpuMaxFreq() {
        if (cachedCpuFreq == -1) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));

                String s = reader.readLine();
                reader.close();
                cachedCpuFreq = Long.parseLong(s);
            } catch (Exception e) {
                cachedCpuFreq = 1000000L;
            }
        }
        return cachedCpuFreq;
    }

    /**
     * Returns every distinct rearrangement in sorted order. Duplicates collapse in the TreeSet, so
     * "112" gives 3 strings, not 6. An empty input gives an empty set: the range end becomes -1
     * and the loop body never runs.
     */
    public static Collection<String> permutations(String str) {
        TreeSet<String> set = new TreeSet<>();
        permuteInto(str.toCharArray(), 0, str.length() - 1, set);
        return set;
    }

    private static String operatorCache = null;

    /**
     * Returns the SIM operator code, or the network operator when that is null or empty. It can
     * return null or empty when neither is known, and returns null if the service lookup itself
     * throws.
     */
    public static String getSimOperator(Context ctx) {
        String operator = null;

        // Each telephony call may throw on some devices, so each one is guarded separately.
        try {
            TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                operator = tel.getSimOperator();
            } catch (Throwable e) {
            }

            if ((operator == null) || (operator.length() == 0)) {
                try {
                    operator = tel.getNetworkOperator();
                } catch (Throwable e) {
                }
            }
            return operator;
        } catch (Throwable e) {
            return null;
        }
    }

    private static String countryCache = null;

    /**
     * Synchronized so that only one thread fills the lazy cache at a time. It uses the network
     * country ISO; when that is empty, it checks the default time zone's string form. Text
     * containing "singapore" in any case gives "sg", anything else "my". A Throwable returns null
     * and leaves the cache unset, so the next call retries.
     */
    public static synchronized String getCountryCode(Context ctx) {
        if (countryCache == null) {
            try {
                TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                countryCache = tel.getNetworkCountryIso();

                if ((countryCache == null) || countryCache.isEmpty()) {
                    TimeZone tz = TimeZone.getDefault();

                    if (tz != null) {
                        if (tz.toString().toLowerCase().contains("singapore")) {
                            countryCache = "sg";
                        } else {
                            countryCache = "my";
                        }
                    }
                }
            } catch (Throwable e) {
                return null;
            }
        }
        return countryCache;
    }

    /**
     * Builds "a/<versionCode>,<first 8 hex chars of md5 of a fixed prefix plus the version>". For
     * example, a missing package gives version -1 and so the prefix "a/-1,".
     */
    public static String buildAgentTag() {
        int agentId = getAppVersionCode(Initializer.getApplicationContext());
        String agentToken = "SALT_PLACEHOLDER" + Long.toString(agentId);

        return "a/" + agentId + "," + md5(agentToken).substring(0, 8);
    }

    /**
     * Null in gives null out. UTF-8 support is required of every Java platform, so the
     * RuntimeException path does not run in practice.
     */
    public static String urlEncode(final String s) {
        try {
            return (s == null) ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True only when the trimmed text is exactly four characters that Character.isDigit accepts.
     * For example, " 0123 " passes, while "123" and "12a4" fail.
     */
    public static boolean isFourDigits(final String period) {
        if (period == null) return false;
        String s = period.trim();

        if (s.length() != 4) return false;
        for (int i = 0; i < 4; i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Three-state cache: -1 unchecked, 1 Singapore, 0 not. Once set, it is never recomputed in
     * this process.
     */
    static int singaporeCache = -1;
    public static boolean isSingapore(final Context ctx) {
        if (singaporeCache != -1) return (singaporeCache == 1);
        String country = null;
        try {
            TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Try SIM-based country first
            country = telMgr.getSimCountryIso();
            if (country == null || country.length() == 0) {
                // Fallback to network country if SIM not available
                country = telMgr.getNetworkCountryIso();
            }
        } catch (Throwable e) {
        }

        // Matches the two- and three-letter forms in any case; otherwise getCountryCode (network
        // ISO, then time zone) decides.
        if ("SG".equalsIgnoreCase(country) || "SGP".equalsIgnoreCase(country)) {
            singaporeCache = 1;
            return true;
        }

        if ("sg".equals(getCountryCode(ctx))) {
            singaporeCache = 1;
            return true;
        }

        singaporeCache = 0;
        return false;
    }

    /**
     * Compares the code from getSimOperator with a fixed set of five operator codes; null or any
     * other value gives false.
     */
    public static boolean isMalaysiaOperator(final Context ctx) {
        String op = getSimOperator(ctx);

        if (op == null) return false;

        if ("50212".equals(op) || "50217".equals(op) || "50210".equals(op) || "50216".equals(op))
            return true;

        if ("50218".equals(op))
            return true;

        return false;
    }

    /**
     * Strictly below 1000000, so the sysfs failure fallback counts as not slow.
     */
    public static boolean isSlowCpu() {
        return getCpuMaxFreq() < 1000000;
    }

    /**
     * A null list gives "". Null or empty elements append nothing, and a delimiter is only added
     * once output exists. So [null,"a","b"] gives "a,b", but ["a",null,"b"] gives "a,,b".
     */
    public static String joinWith(final String delim, final Iterable<String> list) {
        if (list == null) return "";

        StringBuilder sb = new StringBuilder();

        for (String s : list) {
            if (sb.length() > 0) sb.append(delim);

            if (s != null) sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Hashes the bytes of s in the platform default charset and appends each digest byte through
     * Integer.toHexString. Bytes below 0x10 give one hex character, so the result is 16 to 32
     * characters long. Returns "" if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

        }
        return "";
    }

    /**
     * Fixes position i by swapping in each j from i to length, recursing on i+1, then swapping
     * back, so chars is unchanged on return. At i == length (the last index), the current
     * arrangement is recorded.
     */
    private static void permuteInto(char[] chars, int i, int length, Set<String> set) {
        if (i == length) {
            set.add(new String(chars));
        } else {
            char tmp, tmp2;
            for (int j = i; j <= length; j++) {
                tmp = chars[i];
                tmp2 = chars[j];
                chars[i] = tmp2;
                chars[j] = tmp;
                permuteInto(chars, i + 1, length, set);
                chars[i] = tmp;
                chars[j] = tmp2;
            }
        }
    }

    /**
     * Splits on every occurrence of sep and keeps empty pieces, including a trailing one. For
     * example, "a,,b," gives ["a","","b",""]. Text without sep gives a one-element list.
     */
    public static List<String> splitOn(final char sep, final String data) {
        ArrayList<String> r = new ArrayList<String>();
        int i = 0;

        for (; ; ) {
            int x = data.indexOf(sep, i);

            if (x == -1) break;

            r.add(data.substring(i, x));
            i = x + 1;
        }
        // An empty r here means no separator was found, so the whole string is the only item.
        // Otherwise the text after the last separator is added as the final item.
        if (r.isEmpty()) {
            r.add(data);
        } else {
            r.add(data.substring(i));
        }

        return r;
    }

    /**
     * Null input gives null, not an empty set. Pieces are trimmed and blanks dropped, so " a,
     * ,b,a" gives {"a","b"}.
     */
    public static Set<String> parseCommaSet(String s) {
        if (s == null) return null;

        String[] tokens = s.split(",");
        HashSet<String> set = new HashSet<String>();

        for (String t : tokens) {
            t = t.trim();
            if (t.length() > 0) set.add(t);
        }

        return set;
    }

    /**
     * Relaunches the launcher activity with makeRestartActivityTask, which clears the existing
     * task.
     */
    public static void restartApp(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent mStartActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());
        ctx.startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
    }

    public static String getAgentString() {
        return "4dapp/" + buildAgentTag();
    }

    /**
     * Decision order: the stored language, with "id" rewritten. Empty means the system language
     * only if no version check has happened yet, and then "auto" is saved; otherwise empty means
     * "en". "auto" follows the system language. Any result other than zh, ms and in becomes en, so
     * "auto" on a French device gives "en". Any Throwable also gives "en".
     */
    public static String resolveLanguage() {
        try {
            Settings settings = Settings.getInstance();
            State mainState = State.getInstance();
            String language = settings.getLanguage();
            if ("id".equals(language)) {
                // "id" is stored as "in"
                language = "in";
            }
            if (language == null || "".equals(language)) {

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
            return language;

        } catch (Throwable t) {
            return "en";
        }
    }

    /**
     * Takes the language of the system Resources' configuration locale; "en" is used only if that
     * language is null.
     */
    public static String systemLanguage() {
        Locale systemLocale = Resources.getSystem().getConfiguration().locale;
        String systemLanguage = systemLocale.getLanguage();

        return systemLanguage == null ? "en" : systemLanguage;
    }

    /**
     * From API 26 it uses a one-shot VibrationEffect at amplitude 255; earlier versions use the
     * plain duration call. A missing vibrator or any exception means no vibration.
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
        vibrate(context, 35);
    }

    /**
     * Vibrates for 35 ms only when isSlowCpu reports true; no setting is read here.
     */
    public static void vibrateIfEnabled(Context context) {
        if (isSlowCpu()) {
            vibrateDefault(context);
        }
    }

    /**
     * Uses the application context from Initializer, so no activity is needed. A null context
     * shows nothing, and a Throwable is logged through AppLogger.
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

    /**
     * True when the calling thread's looper is the main looper; a thread with no looper gets null
     * and so returns false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Tries the market: scheme first and falls back to the https store page when no activity
     * handles it. The fallback call itself is not guarded.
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
     * Opens url with NEW_TASK so it can start from a non-activity context. Any failure is
     * swallowed, except for one specific market URL, which is retried as its https store page.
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
     * A view with no parent is left alone; removal errors are only logged.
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

    @TargetApi(Build.VERSION_CODES.N)
    public static void setConfigLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }

    /**
     * Sets the JVM default locale, then pushes a new Configuration carrying only that locale into
     * the application context's resources, using the activity's display metrics.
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
     * On the main thread it runs inline, so r finishes before this returns. On any other thread it
     * posts r to a new main-looper Handler and returns at once.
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

        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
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
        // Posting again with the same id replaces the notification already shown under it.
        manager.notify(id, notification);
        return true;
    }

    /**
     * Same behaviour as applyDefaultLanguage; only the parameter type is narrower.
     */
    public static String applyActivityLocale(AppCompatActivity activity) {
        return applyDefaultLanguage(activity);
    }

    /**
     * Returns the code that was applied, for example "en" when resolution fails.
     */
    public static String applyDefaultLanguage(Context activity) {
        // Resolve language once.
        String resolvedLanguage = resolveLanguage();

        setLocale(activity, resolvedLanguage);

        return resolvedLanguage;
    }


    /**
     * Returns silently for a finishing activity. The OK button's listener is empty, so tapping it
     * only dismisses. Any Throwable while building or showing the dialog is logged, not thrown.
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

    /**
     * The dialog is titled with the number. Item positions 0–3 map to history, dream meaning,
     * watchlist add and cancel, so the items array and the switch cases must stay in the same
     * order. History and watchlist receive the number as extra "num"; dream meaning receives it as
     * "text".
     */
    public static void showOptionsDialog(Context context, String num) {
        // Don't show a dialog on a finishing activity.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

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
