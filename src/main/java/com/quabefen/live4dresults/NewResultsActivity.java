/*
 * Shows lottery results in a web view with a refresh action, share and rate buttons, and links to
 * other tools. onCreate sets the layout and web view, then initRefreshButton runs 10 ms later on
 * the main thread to build the refresh button, tie the ResultProvider busy and idle callbacks to
 * its spinning animation, wire the bottom-bar buttons and register a local receiver for refresh
 * and pastResult broadcasts. The options menu takes that button as the refresh item's action view,
 * and fullscreen mode follows the screen height at startup and on every configuration change.
 */
package com.quabefen.live4dresults;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabefen.live4dresults.ui.AppWebViewActivity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.FetchReason;
import unnamed.LotteryResultFragment;
import unnamed.MainHandlerUtil;
import unnamed.ResultProvider;

public class NewResultsActivity extends AppWebViewActivity
        implements LotteryResultFragment.ResultViewListener, View.OnClickListener {

    private Menu optionsMenu = null;
    /**
     * Fragments keyed by their argument key; onDestroyed removes a fragment's entry.
     */
    private HashMap<String, LotteryResultFragment> resultsByKey = new HashMap<>();
    private BroadcastReceiver refreshReceiver;

    private ProgressDialog progressDialog;
    private Runnable refreshRunnable;
    private ImageButton refreshButton;

    /**
     * Dismisses and clears the dialog, so a second call does nothing; an IllegalArgumentException
     * from dismiss, as when the dialog's window is no longer attached, is swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
        }
    }

    private void checkVersion() {
        VersionChecker versionChecker = new VersionChecker(this);
        versionChecker.check();
    }

    /**
     * Runs 10 ms after initLayout, so the views of the content view set there can be found.
     */
    private void initRefreshButton() {
        LayoutInflater inflater = getLayoutInflater();
        refreshButton = (ImageButton)inflater.inflate(R.layout.refresh_icon, null);
        // A menu built before this point gets the button on its next build.
        invalidateOptionsMenu();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });

        // One Animation instance is shared: onBusy makes it repeat forever and starts it, while
        // onIdle sets the repeat count to 0 so the running turn ends rather than being cut off.
        final Animation an = AnimationUtils.loadAnimation(this, R.anim.rotate);
        an.cancel();
        an.reset();

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if(refreshButton != null)
                    refreshButton.startAnimation(an);
            }
        };
        obtainResultsManager().setActivityListener(
                new ResultProvider.RequestActivityListener() {
            @Override
            public void onIdle() {
                // Removing posted runs of refreshRunnable stops a queued restart of the animation.
                MainHandlerUtil.removeMainCallbacks(refreshRunnable);
                an.setRepeatCount(0);
                dismissProgressDialog();
            }

            @Override
            public void onBusy() {
                an.setRepeatCount(Animation.INFINITE);
                refreshRunnable.run();
            }
        });
        findViewById(R.id.bLucky).setOnClickListener(this);
        findViewById(R.id.pastResultsButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        findViewById(R.id.fbRateUs).setOnClickListener(this);

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A refresh broadcast with a t extra fetches that one game, so t=magnum gives the
                // list [magnum]; a missing t or * passes null instead of a list.
                if(action.equals("refresh")) {
                    String t = intent.getStringExtra("t");
                    List<String> gameIds;
                    if(t != null && !"*".equals(t))
                        gameIds = Collections.singletonList(t);
                    else
                        gameIds = null;
                    obtainResultsManager().fetchResults(FetchReason.NONE, gameIds, null, null);
                } else if(action.equals("pastResult")) {
                    String[] gameIds = intent.getStringArrayExtra("topics");
                    showPastResults(gameIds);
                }
            }
        };
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refresh"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("pastResult"));

        Intent intent = getIntent();
        if(intent != null)
            handleIntentExtras(intent);
        // The version check waits a further 500 ms after button setup.
        MainHandlerUtil.postMainDelayed(this::checkVersion, 500);

        updateLayoutForScreen();
    }

    private void initLayout() {
        // The content view must be set before setupWebView looks up the web view.
        setContentView(R.layout.activity_newresults);
        setupWebView(findViewById(R.id.webView));

        MainHandlerUtil.postMainDelayed(this::initRefreshButton, 10);
    }

    private void handleIntentExtras(Intent intent) {
        if(intent == null)
            return;
        Bundle extras = intent.getExtras();
        if(extras == null)
            return;
        extras.getString("t");
    }

    private void refresh() {
        // A false return shows the network error dialog; progress of an accepted fetch reaches the
        // button through the busy and idle listener.
        boolean success =
            obtainResultsManager()
                .fetchLatestResults(FetchReason.REFRESH, null);
        if(!success)
            AppUtils.showErrorDialog(
                this,
                getString(R.string.err_network_title),
                getString(R.string.err_network_desc));
    }

    private void setFullScreen(boolean enabled) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Only the FLAG_FULLSCREEN bit changes, other window flags are kept, and setAttributes
        // applies the result.
        if(enabled)
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    private void updateLayoutForScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int heightPixels = metrics.heightPixels;
        // Screens shorter than 1024 px go fullscreen. A 600 by 1024 display is not fullscreen in
        // portrait, where height is 1024 and the test is strict, but is in landscape, where height
        // is 600.
        boolean fullscreen = heightPixels < 1024;

        setFullScreen(fullscreen);

        // The bottom bar is shown in both cases.
        findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back and the home item both show an interstitial before finishing.
        showInterstitialNow();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.shareButton:
                share();
                break;
            case R.id.fbRateUs:
                AppUtils.openStoreListing(this);
                break;
            case R.id.bLucky:
                startActivity(new Intent(this, LuckyActivity.class));
                break;
            case R.id.pastResultsButton:
                showPastResults(null);
                break;
        }

    }

    @Override
    protected JSONObject buildParams() {
        throw new RuntimeException("NOT YET IMPLEMENTED");
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-evaluates fullscreen after rotation or resize, since the height can cross 1024.
        updateLayoutForScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        getSupportActionBar().setIcon(R.drawable.ic_home);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadInterstitialAds();

        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so onKeyUp can open the more item from the hardware menu key.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_results, menu);
        // refreshButton is null until initRefreshButton runs; that method invalidates the menu, so
        // this runs again and attaches the button.
        MenuItemCompat.setActionView(menu.findItem(R.id.menu_refresh), refreshButton);

        // The SMS item shows only when AppUtils.isMalaysiaOperator returns true.
        menu.findItem(R.id.menu_sms).setVisible(AppUtils.isMalaysiaOperator(this));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.result_title;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyed(LotteryResultFragment d) {
        String argumentKey = d.getArgumentKey();
        resultsByKey.remove(argumentKey);
    }

    @Override
    public void onResultViewInitialized(LotteryResultFragment d) {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the more item instead of the default menu; before the menu
        // exists, the key falls through to super.
        if(keyCode == KeyEvent.KEYCODE_MENU && optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.menu_more);
            optionsMenu.performIdentifierAction(item.getItemId(), 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Uses reflection to turn on icons in the action bar overflow when the menu class is named
        // MenuBuilder. A missing setOptionalIconsVisible method is ignored; any other reflection
        // failure is rethrown as RuntimeException.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (NoSuchMethodException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);
        handleIntentExtras(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item returns true; unknown ids go to super.
        switch(item.getItemId()) {
            case R.id.menu_pastresult:
                showPastResults(null);
                return true;
            case R.id.menu_refresh:
                refresh();
                return true;
            case R.id.menu_rateus:
                AppUtils.openStoreListing(this);
                return true;
            case R.id.menu_watched:
                intent = new Intent(this, WatchlistActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_luckynumber:
                intent = new Intent(this, LuckyActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_numhistory:
                intent = new Intent(this, NumberHistory.class);
                startActivity(intent);
                return true;
            case R.id.menu_dream:
                intent = new Intent(this, DreamActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_share:
                share();
                return true;
            case R.id.menu_sms:
                intent = new Intent(this, SmsResultsActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                showInterstitialNow();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before super.onPause runs.
        dismissProgressDialog();
        super.onPause();
    }

    private void share() {
    }

    private final ResultProvider obtainResultsManager() {
        // Each call fetches ResultProvider.getInstance with this activity; no reference is held in
        // a field.
        return ResultProvider.getInstance(this);
    }

    private void showPastResults(String[] gameIds) {
    }
}
