/*
 * Shows a web page about app startup and offers a button that opens the device maker's own
 * autostart or battery screen. onCreate sets up the action bar, layout and web view. It then loads
 * a page whose query string carries the app version code, SDK level, and device maker, brand and
 * model. A button click goes to launchAutoStartSettings, which picks explicit component names by
 * lower-cased manufacturer and SDK level. Each candidate goes to tryLaunchSettings, which starts
 * an activity only when the package manager resolves it.
 */
package com.quabefen.live4dresults;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.quabefen.live4dresults.ui.AppWebViewActivity;

import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.AppUtils;

public class StartupSettingsActivity extends AppWebViewActivity {
    public static final String TAG = "STARTUPACT";

    /**
     * Reads versionCode of this app's own package; -1 comes back only if the package manager
     * cannot find it, and that value then goes into the page URL as app_ver.
     */
    private int getAppVersionCode() {
        try {
            return getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Asks the package manager whether any activity matches the explicit component before starting
     * it, so a component absent on this device yields false rather than an exception. A launch
     * that throws is logged and also yields false, which lets callers move on to the next
     * candidate.
     */
    private boolean tryLaunchSettings(String packageName, String className) {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            try {
                startActivity(intent);
                return true;
            } catch (Throwable e) {
                AppLogger.error(TAG, "Failed to launch manuf settings activity", e);
                return false;
            }
        }

        return false;
    }

    /**
     * Returns true only when one attempted screen was started. An unlisted or null manufacturer
     * falls through to false with no attempt. Within a case, candidates are tried in order and the
     * first success returns; for example, below API 26 two older component names are tried before
     * the one used on newer releases.
     */
    public boolean launchAutoStartSettings() {
        String manuf = Build.MANUFACTURER;
        // Null becomes the empty string because switching on a null String throws
        // NullPointerException.
        if(manuf==null) manuf="";
        else manuf = manuf.toLowerCase();

        switch(manuf)
        {
            case "realme":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (tryLaunchSettings("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                        return true;

                    if (tryLaunchSettings("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"))
                        return true;
                }

                return tryLaunchSettings("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");

            case "oppo":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (tryLaunchSettings("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                        return true;

                    if (tryLaunchSettings("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"))
                        return true;
                }

                return tryLaunchSettings("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");

            case "vivo":
                // At API 22 and below a different package is used, and its result is returned
                // without trying the newer component.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    return tryLaunchSettings("com.iqoo.secure", "com.iqoo.secure.MainActivity");

                return tryLaunchSettings("com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity");

            case "samsung":
                return tryLaunchSettings("com.samsung.android.lool","com.samsung.android.sm.ui.battery.BatteryActivity");

            case "tcl":
                try
                {
                    // The general settings screen opens first; a failure there is only logged, and
                    // the returned value reflects just the component attempt that follows.
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
                catch (Throwable e)
                {
                    AppLogger.error(TAG, "Failed to query list of activities", e);
                }
                return tryLaunchSettings("com.samsung.android.lool","com.samsung.android.sm.ui.battery.BatteryActivity");

            case "asus":
                return tryLaunchSettings("com.asus.mobilemanager","com.asus.mobilemanager.MainActivity");

            case "xiaomi":
                return tryLaunchSettings("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity");

        }

        return false;
    }

    @Override
    protected JSONObject buildParams() {
        throw new RuntimeException("NOT YET IMPLEMENTED");
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.startset_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.icmain_settings);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The content view must be set before findViewById can return the web view and button from
        // this layout.
        setContentView(R.layout.activity_startup_settings);

        setupWebView(findViewById(R.id.webView));

        AppUtils.resolveLanguage();
        navigateTo("http://app-host.example/app/intern_startupsettings?os_type=and&app_ver="+getAppVersionCode()+"&os_ver="+Build.VERSION.SDK_INT+"&dev_manuf="+Build.MANUFACTURER+"&dev_brand="+Build.BRAND+"&dev_model="+Build.MODEL);

        Button b=findViewById(R.id.bAutoStartSettings);

        // The boolean from launchAutoStartSettings is ignored, so a device with no matching screen
        // gives no feedback on click.
        b.setOnClickListener((v) -> onAutoStartClicked(v));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled: a granted first result tries the startup-list component
        // directly, and an empty grant array counts as denied.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tryLaunchSettings("com.coloros.safecenter","com.coloros.safecenter.startupapp.StartupAppListActivity");
                } else {
                    AppUtils.showToastAsync("Permission denied. Can't launch settings.", false);
                }
                break;
        }
    }

    private void onAutoStartClicked(View v) {
        launchAutoStartSettings();
    }
}
