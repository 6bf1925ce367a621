/*
 * Reads /proc/cpuinfo to mark the device as low-end or not, and looks up the app's own version
 * code, keeping both in static fields. init must run before lowEndDevice or getVersionCode are
 * read; until then they hold false and 0.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo
{
    private static int versionCode;

    public static boolean lowEndDevice;

    public static void init(Context context)
    {
        long maxMhz;
        int cores = 1;

        try (FileReader reader = new FileReader("/proc/cpuinfo")) {
            String str = IoUtils.readAll(reader);
            // The last matching line wins, so maxMhz is the last listed core's speed, not the
            // highest.
            Pattern pattern = Pattern.compile("cpu\\s+MHz\\s*:\\s*([\\d\\.]+)", Pattern.DOTALL);

            Matcher matcher = pattern.matcher(str);
            // Stays -1 when no line matches, which makes the device count as low-end.
            maxMhz = -1L;

            while (matcher.find()) {
                maxMhz = (long) Double.parseDouble(matcher.group(1));
            }

            cores = Runtime.getRuntime().availableProcessors();
        } catch (Throwable e) {
            // A failure while reading or parsing assumes 1000 MHz; if it happens before cores is
            // set, cores stays 1 and the device still counts as low-end.
            maxMhz = 1000L;
        }

        // Low-end unless the CPU runs at 1000 MHz or more and has several cores.
        lowEndDevice = !(maxMhz >= 1000
                && cores > 1);

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found leaves -1 as the version code.
            versionCode = -1;
        }
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
