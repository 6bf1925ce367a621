package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quabefen.live4dresults.Initializer;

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
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * misc. app-specific utils.
 */
public class AppUtils {
    /**
     * One shared Random for the process, seeded from the clock.
     */
    static public Random random = new Random(System.currentTimeMillis());

    /**
     * Keeps the error dialog to at most once per process.
     */
    private static boolean playServicesErrorShown = false;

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
            if (status == ConnectionResult.SUCCESS) return true;

            if (showWarning)
                if (api.isUserResolvableError(status) && !playServicesErrorShown) {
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
     * Each of ? x X # * - is a wildcard digit, so n wildcards add 10^n strings. For example "1?"
     * adds "10" through "19". A mask without wildcards is added once.
     */
    public static void expandMask(String mask, Collection<String> out) {
        char[] c = mask.toCharArray();
        int[] i = new int[c.length];
        int[] indices = new int[c.length];
        int n = 0;
        double count = 1;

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
            out.add(new String(c));

            if (n == 0) return;

            int j = 0;
            int p;
            int k;
            while (true) {
                p = indices[j];
                k = i[j] + 1;
                if (k != 10) break;
                c[p] = '0';
                i[j] = 0;
                // The leftmost wildcard has wrapped past 9, so every combination has been added.
                if (j + 1 >= n) return;
                j++;
            }
            c[p] = (char) (k + '0');
            i[j] = k;
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 means the package was not found.
            return -1;
        }
    }

    /**
     * Read once and cached. If the file is unreadable or unparsable, 1000000 is used, which
     * isSlowCpu treats as not slow.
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
     * Returns distinct orderings in sorted order, so repeats collapse: "112" gives 3 strings. An
     * empty string gives an empty set.
     */
    public static Collection<String> permutations(String str) {
        TreeSet<String> set = new TreeSet<>();
        permuteInto(str.toCharArray(), 0, str.length() - 1, set);
        return set;
    }

    private static String operatorCache = null;

    /**
     * Falls back to the network operator when the SIM operator is empty. Returns null if the
     * service lookup itself throws.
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
     * Cached after the first non-null result. An empty network ISO falls back to the time zone:
     * "sg" if its description contains "singapore", else "my".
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
     * The tag is the version code plus the first eight hex characters of the MD5 of a fixed prefix
     * followed by that code.
     */
    public static String buildAgentTag() {
        int agentId = getAppVersionCode(Initializer.getApplicationContext());
        String agentToken = "SALT_PLACEHOLDER" + Long.toString(agentId);

        return "a/" + agentId + "," + md5(agentToken).substring(0, 8);
    }

    public static String urlEncode(final String s) {
        try {
            // Null passes through. UTF-8 is always supported, so the checked exception is only
            // rethrown unchecked.
            return (s == null) ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Trims first, then requires exactly four characters that Character.isDigit accepts.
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

    static int singaporeCache = -1;
    /**
     * The answer is cached for the process. It checks the SIM country, then the network country,
     * then getCountryCode.
     */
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
     * True only for the operator codes listed here. A null operator gives false.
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

    public static boolean isSlowCpu() {
        return getCpuMaxFreq() < 1000000;
    }

    /**
     * A delimiter goes in only after non-empty output. So [null, "a"] gives "a", while ["a", "",
     * "b"] gives "a,,b".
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
     * Returns "" when MD5 is unavailable.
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
     * Each swap is undone after recursing, so chars is unchanged on return.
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
     * Empty fields are kept: "a,,b" gives [a, "", b] and "a," gives [a, ""]. Input without a
     * separator gives [data].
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
        if (r.isEmpty()) {
            r.add(data);
        } else {
            r.add(data.substring(i));
        }

        return r;
    }

    /**
     * Null gives null. Tokens are trimmed and empty ones dropped, so " a, ,b " gives {a, b}.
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

    public static void restartApp(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent mStartActivity = pm.getLaunchIntentForPackage(ctx.getPackageName());
        // Relaunches the launcher activity as a fresh task, clearing the current one.
        ctx.startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
    }

    public static String getAgentString() {
        return "4dapp/" + buildAgentTag();
    }
}
