/*
 * Finds when the app was first installed. A positive value already stored in State wins; otherwise
 * the package manager's firstInstallTime field is tried, then the APK file's last-modified time.
 * Each lookup reports failure as -1, and firstValid picks the first source that did not fail. A
 * positive result found this way is written back to State and saved, so later calls reuse it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quabefen.live4dresults.State;

import java.io.File;
import java.lang.reflect.Field;

public class InstallTimes {

    public static long installTime(PackageManager pm, String packageName) {
        return firstValid(
                packageInstallTime(pm, packageName),
                lastModifiedTime(pm, packageName));
    }

    private static long packageInstallTime(PackageManager pm, String packageName) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // The field is read by reflection, so a missing or inaccessible field falls back to -1
            // instead of throwing.
            Field firstInstallTime = PackageInfo.class.getField("firstInstallTime");
            return firstInstallTime.getLong(packageInfo);
        } catch (PackageManager.NameNotFoundException
                | IllegalAccessException
                | NoSuchFieldException
                | IllegalArgumentException
                | SecurityException e) {
            return -1;
        }
    }

    private static long lastModifiedTime(PackageManager pm, String packageName) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            File apkFile = new File(info.sourceDir);
            long lastModified = -1;
            // An absent APK file yields -1 rather than the 0 that File.lastModified reports for
            // it.
            if (apkFile.exists()) {
                 lastModified = apkFile.lastModified();
            }
            return lastModified;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Returns the first value other than -1, or -1 when every value is -1 or none are given.
     */
    private static long firstValid(long... values) {
        for (long value : values) {
            if (value != -1) return value;
        }
        return -1;
    }

    public static long getFirstInstallTime(Context context)
    {
        State state = State.getInstance();
        if (state != null) {
            long storedInstallTime = state.getFirstInstallTime();
            // Zero or negative stored values count as not stored yet.
            if (storedInstallTime > 0) {
                return storedInstallTime;
            }
        }

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        long firstInstallTime = installTime(pm, packageName);
        // A result of -1 or 0 is returned but not saved, so the lookup runs again on the next
        // call.
        if (firstInstallTime > 0 && state != null){
            state.setFirstInstallTime(firstInstallTime);
            state.save();
        }

        return firstInstallTime;
    }
}
