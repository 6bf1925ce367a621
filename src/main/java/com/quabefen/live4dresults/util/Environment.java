/*
 * Probes the device: it parses /proc/cpuinfo for a clock speed and counts cores to set isSlowCpu,
 * then reads the app's version code. init must run before either value is read; until then
 * isSlowCpu is false and getAppVersion returns 0.
 */
package com.quabefen.live4dresults.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Environment {

    public static boolean isSlowCpu;
    private static int appVersion;

    public static void init(Context context) {
        // Fallback values when /proc/cpuinfo cannot be read
        long megaHertz = 1000;
        int numCores = 1;
        try {
            FileReader reader = new FileReader("/proc/cpuinfo");
            long cpuMegaHertz;
            try {
                String cpuInfo = IOTools.readAll(reader);
                cpuMegaHertz = -1;
                Matcher matcher = Pattern.compile("cpu\\s+MHz\\s*:\\s*([\\d\\.]+)", Pattern.DOTALL).matcher(cpuInfo);
                // The last "cpu MHz" line wins. If there is none, the speed stays -1 and the
                // device counts as slow.
                while (matcher.find()) {
                    String str = matcher.group(1);
                    cpuMegaHertz = (long) Double.parseDouble(str);
                }
                numCores = Runtime.getRuntime().availableProcessors();
            } catch (Throwable t) {
                try {
                    reader.close();
                } catch (Throwable closeError) {
                    t.addSuppressed(closeError);
                }
                // The reader is closed before rethrowing. The outer catch then keeps the defaults,
                // and the single default core alone marks the CPU slow.
                throw t;
            }
            reader.close();
            megaHertz = cpuMegaHertz;
        } catch (Throwable ignore) {
        }
        // For example, 1800 MHz on 4 cores is not slow, while 1800 MHz on 1 core is.
        isSlowCpu = megaHertz < 1000 || numCores<=1;
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to -1 when the package lookup fails.
            appVersion = -1;
        }
    }

    public static int getAppVersion() {
        return appVersion;
    }
}
