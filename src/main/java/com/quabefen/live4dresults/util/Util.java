/*
 * Static helpers for device probing (CPU speed, Play Services, SIM or network operator, country)
 * and for text work (splitting, URL encoding, MD5, four-digit checks, digit permutations). The CPU
 * speed, the Play Services dialog flag and the country code live in static fields, so the first
 * call decides what later calls see. getUserAgent calls getVersionCodeAndHash, which combines
 * getAppVersion with a truncated md5 of the version code, so all three run on every user-agent
 * request.
 */
package com.quabefen.live4dresults.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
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

public class Util {
	/**
	 * Seeded from the clock at class load and shared by every caller in the process.
	 */
	public static Random rand = new Random(System.currentTimeMillis());
	 
    /**
     * -1 means the file has not been read yet; after the first call it holds either the parsed
     * value or the fallback.
     */
    private static long maxCpu0SpeedInKhz = -1;

    /**
     * Reads the sysfs limit once and caches it. Any failure (missing file, null line, non-numeric
     * text) stores 1,000,000 kHz instead, which isSlowCpu treats as not slow.
     */
    public static long getMaxCpu0SpeedInKhz() {
        if (maxCpu0SpeedInKhz == -1) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
                String line = reader.readLine();
                reader.close();

                maxCpu0SpeedInKhz = Long.parseLong(line);
            } catch (Exception e) {
                maxCpu0SpeedInKhz = 1000*1000;
            }
        }

        return maxCpu0SpeedInKhz;
    }

    public static boolean isSlowCpu() {
        // Example: a file value of 800000 gives true; the 1,000,000 fallback gives false because
        // the comparison is strict.
        return getMaxCpu0SpeedInKhz() < 1000 * 1000;
    }

	public static int getAppVersion(Context ctx) {
	    try {
	        PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	        return pInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // -1 also reaches getVersionCodeAndHash, which hashes it like any other version code.
	        return -1;
	    }
	}
	
	public static String getVersionCodeAndHash() {
	    int versionCode = getAppVersion(Initializer.getApplicationContext());
	    
	    // Produces "a/<code>,<first 8 hex chars of md5(salt + code)>".
	    return "a/" + versionCode + "," + md5("PLACEHOLDER_SALT" + Long.toString(versionCode)).substring(0, 8);
	}

	public static String getUserAgent() {
	    return "4dapp/" + getVersionCodeAndHash();
	}
	
	public static String urlEncode(String s) {
	    try {
	        return s == null ? null : URLEncoder.encode(s, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException(e);
	    }
	}

	/**
	 * Keeps empty tokens: "a,,b" gives [a, "", b], "a," gives [a, ""], and input with no delimiter
	 * gives a one-element list. A null input throws from indexOf.
	 */
	public static List<String> split(char delim, String input) {
	    List<String> result = new ArrayList<String>();

	    int prevIndex = 0;
	    while (true) {
	        int index = input.indexOf(delim, prevIndex);
	        if (index == -1) {
	            if (result.isEmpty()) {
	                result.add(input);
	            } else {
	                result.add(input.substring(prevIndex));
	            }

	            return result;
	        } else {
	            result.add(input.substring(prevIndex, index));
	            prevIndex = index + 1;
	        }
	    }
	}

	/**
	 * Static, so the error dialog appears at most once per process even across activities.
	 */
	private static boolean shownGooglePlayError = false;
    /**
     * Returns true only when the status is SUCCESS. Otherwise it may show a resolvable-error
     * dialog once, and returns false whether or not the dialog was shown, including when the check
     * itself throws.
     */
    public static boolean checkPlayServices(final Activity ctx, final boolean allowQuery) {
        try {
            final GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            final int status = gaa.isGooglePlayServicesAvailable(ctx);
            if (status == ConnectionResult.SUCCESS) {
                return true;
            } else if (allowQuery && gaa.isUserResolvableError(status) && !shownGooglePlayError) {
                Dialog errorDialog = gaa.getErrorDialog(ctx, status, 9000);
                errorDialog.show();
                shownGooglePlayError = true;
            }
        } catch (final Exception e) {
            Log.e("Util", "Google Play Services check failed", e);
        }
        return false;
    }

    public static String getTelcoCode(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String result = null;
            try {
                result = manager.getSimOperator();
            } catch (Throwable t) {
                // ignore
            }

            // The network operator is only consulted when the SIM gives nothing. The result can
            // still be null or empty.
            if (result == null || result.length() == 0) {
                try {
                    result = manager.getNetworkOperator();
                } catch (Throwable t) {
                    // ignore
                }
            }

            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isSupportedSmsCarrier(Context context) {
        final String code = getTelcoCode(context);
        if (code == null) {
            return false;
        } else if ("50212".equals(code) || "50217".equals(code) ||"50210".equals(code) || "50216".equals(code)) {
            return true;
        } else if ("50218".equals(code)) {
            return true;
        }

        return false;
    }

    public static boolean is4DNumber(String str) {
        if (str == null) {
            return false;
        }

        // Surrounding whitespace is dropped before the length check, so " 0123 " passes.
        str = str.trim();
        if (str.length() != 4) {
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stays null until a lookup succeeds; a thrown error leaves it unset so the next call retries.
     */
    private static String countryCode = null;
    /**
     * Synchronized so concurrent first calls do not race on the cache. When the network ISO is
     * empty, it guesses from the default time zone: a zone whose text contains "singapore" gives
     * "sg", any other zone gives "my".
     */
    public synchronized static String getTelephonyCountryCode(Context context) {
        if (countryCode == null) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = manager.getNetworkCountryIso();
                if (countryCode == null || countryCode.isEmpty()) {
                    final TimeZone tz = TimeZone.getDefault();
                    if (tz != null) {
                        if (tz.toString().toLowerCase().contains("singapore")) {
                            countryCode = "sg";
                        } else {
                            countryCode = "my";
                        }
                    }
                }
            } catch (Throwable t) {
                return null;
            }
        }

        return countryCode;
    }

    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across devices.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // The 0xFF mask turns each signed byte into 0..255 before conversion, so negative
            // bytes do not come out as ffffff-prefixed text.
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // An empty string here would make the substring(0, 8) in getVersionCodeAndHash throw.
            return "";
        }
    }
    
    /**
     * Null in gives null out. Otherwise it trims tokens and drops empty ones and duplicates: "
     * 1st, 2nd,,1st" gives {1st, 2nd}.
     */
    public static Set<String> splitIntoSet(final String prizes) {
        if (prizes == null) {
            return null;
        }

        String[] tok = prizes.split(",");
        Set<String> result = new HashSet<String>();
        for (String p : tok) {
            p = p.trim();
            if (p.length() > 0) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Fixes position l to each candidate in turn and recurses. The second swap restores the array
     * so every loop iteration starts from the same arrangement.
     */
    private static void permute(char arr[], int l, int r, Set<String> collection) {
        if (l == r) {
            collection.add(new String(arr));
        } else {
            for (int i = l; i <= r; i++) {
                char swap;
                swap = arr[l]; arr[l] = arr[i]; arr[i] = swap;
                permute(arr, l + 1, r, collection);
                swap = arr[l]; arr[l] = arr[i]; arr[i] = swap;
            }
        }
    }

    /**
     * The TreeSet removes repeats and sorts: "1123" yields 12 strings, not 24. An empty input
     * yields an empty set, because r is -1 and the loop never runs.
     */
    public static Collection<String> getPermutations(String input) {
        Set<String> result = new TreeSet<String>();
        char[] str = input.toCharArray();
        permute(str, 0, input.length() - 1, result);
        return result;
    }
}
