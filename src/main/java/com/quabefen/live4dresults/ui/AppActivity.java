/*
 * Base activity that runs banner and interstitial ads, keeps the screen in the chosen language,
 * shows a notification permission bar and installs a process-wide crash handler. Ad configurations
 * read from State become a slot array on the first resume. loadNextBanner creates at most one
 * banner per call, and updateBannerVisibility shows the first loading or loaded slot, hides the
 * rest and asks for another banner when none qualifies. The lifecycle callbacks drive pauseAds and
 * resumeAds, and a change in screen height tears the banners down and rebuilds them. The
 * interstitial lives in four runnables (show, destroy, pause, resume) that the provider-specific
 * loader sets together.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appbrain.AppBrainBanner;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.PageConfig;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.VersionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.CustomViewInflater;
import unnamed.InstallTimes;
import unnamed.LocaleHelper;
import unnamed.MainHandlerUtil;
import unnamed.NotificationPermissions;
import unnamed.ServerClock;
import unnamed.StringUtils;

/**
 * Base activity class for all of our activities that might show ads
 *
 * In general, all Ad functions must be executed on Ui thread.
 * Entry points that may be called from other threads hop to the Ui thread themselves.
 **/

public abstract class AppActivity extends AppCompatActivity {
    /**
     * Parallel to bannerHeightValues: index i pairs a minimum screen height in dp with a banner
     * height. Both are guarded by the class lock and cleared by invalidateBannerHeights.
     */
    static ArrayList<Float> heightThresholds;
    static ArrayList<Integer> bannerHeightValues;
    /**
     * One generator shared by every activity; it is only used to roll the exit-interstitial
     * probability.
     */
    private static Random randomSource = new Random(System.currentTimeMillis());
    /**
     * Set by the first onCreate in the process; the null check keeps later activities from
     * wrapping the handler chain again.
     */
    private static Thread.UncaughtExceptionHandler crashHandler = null;
    /**
     * Provider-neutral handle for one banner view. state drives the choice in
     * updateBannerVisibility, slotIndex is its position in bannerSlots, and failureCount is raised
     * by onBannerLoaded, so it is nonzero once the slot has loaded at least once.
     */
    abstract static class BannerSlot {
        public BannerState state;
        public int slotIndex;
        public int failureCount = 0;

        public abstract void resume();
        public abstract void pause();
        public abstract void destroy();
        public abstract void hide();
        public abstract void show();
    }
    /**
     * True between onResume and onPause; a newly chosen banner is only shown while this holds.
     */
    private boolean isResumed;
    /**
     * Forward-only cursor into adConfigs used by loadNextBanner; ensureBannerSlots resets it to 0.
     */
    int nextBannerIndex;
    List<JSONObject> adConfigs;
    ActivityResultLauncher<String> permissionLauncher;
    /**
     * Same length and order as adConfigs; a null entry means that config has not been tried yet.
     * destroyBanners sets the array to null.
     */
    BannerSlot[] bannerSlots;
    BannerSlot visibleBanner;
    /**
     * Queue of interstitial configs, loaded on first use and consumed from the front by
     * loadInterstitialAds.
     */
    List<JSONObject> interstitialConfigs;
    /**
     * The four interstitial runnables are assigned together by the loader that primed an
     * interstitial, and destroyInterstitial clears them together.
     */
    Runnable showInterstitial;
    Runnable destroyInterstitial;
    Runnable pauseInterstitial;
    Runnable resumeInterstitial;
    private String appLanguage;
    private int updateCount;
    /**
     * One id per activity instance, sent with every collapsible banner request.
     */
    private String requestId = UUID.randomUUID().toString();
    boolean interstitialPending = false;
    /**
     * Makes ensureBannerSlots run once per setup; resetAds clears it so the next setup re-reads
     * the config.
     */
    private boolean adsInitialized = false;
    private boolean hasPendingBanner=false;
	private boolean hasPendingInterstitial = false;
	private int loadedBannerIndex=-1;
    /**
     * True after resumeAds and false after pauseAds; setAdsVisible reads it to skip redundant
     * calls.
     */
    private volatile boolean adsActive=false;
    /**
     * Screen height in dp at the last check, compared in onConfigurationChanged.
     */
    private int lastScreenHeight=0;
    private static Map<Class<AppActivity>, Object> instanceCache = new HashMap<Class<AppActivity>, Object>();
    /**
     * Tri-state: TRUE once an "a," banner-height string is seen, and null after
     * invalidateBannerHeights. Callers compare it with Boolean.TRUE, so false and null both mean
     * adaptive is not yet known.
     */
    private static Boolean adaptiveBannersEnabled=false;

    /**
     * String resource id that onCreate sets as the action bar title.
     */
    protected abstract int getActionBarTitle() ;
    /**
     * Key for PageConfig.getPageConfig; the default passes null.
     */
    protected String getPageConfigKey() { return null; }

    /**
     * Builds an AdMob request and loads it into adView. Both createAdMobBanner and the retry task
     * call it, so every retry also re-checks whether a collapsible banner is due.
     */
    void loadBannerAd(AdView adView, long collapsibleInterval) {
        Bundle extras = new Bundle();

        // A negative interval, such as the -1 default for a missing cbanInt, turns collapsible
        // banners off for this slot.
        if (collapsibleInterval >= 0 && shouldUseCollapsibleBanner()) {
            State state=State.getInstance();
            if (state!=null) {
                long lastShown=state.getLastCollapsibleBannerTime();
                if (lastShown==-1) { // First time ever, init to install time
                    lastShown= InstallTimes.getFirstInstallTime(this);
                }

                long now= System.currentTimeMillis();

                // The interval is in seconds. Example: interval 3600 and last shown 30 minutes ago
                // gives 1800000 ms < 3600000 ms, so a plain banner is requested.
                if (collapsibleInterval >= 0 && now - lastShown >= collapsibleInterval * 1000L) {
                    // The time is saved before the request is sent, so a collapsible request that
                    // then fails still starts a new full interval.
                    state.setLastCollapsibleBannerTime(now); // REMEMBER WE SHOWED
                    state.save();

                    extras.putString("collapsible", "bottom"); // BANNER should stick to the bottom
                    extras.putString("collapsible_request_id", requestId);
                }
            }
        }

        // The extras bundle is attached even when it is empty, which gives a plain banner request.
        AdRequest adRequest =
                new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
        adView.loadAd(adRequest);
    }

    private boolean shouldUseCollapsibleBanner() {
        PageConfig pageConfig = PageConfig.getPageConfig(getPageConfigKey());

        return pageConfig.isCollapsibleBannerSupported();
    }

    /**
     * After this, the next ensureBannerSlots rebuilds the slot array from the current config.
     * Callers must be on the UI thread.
     */
    private void resetAds() {
        // MUST BE CALLED ON Ui THREAD
        destroyBanners();
        if (destroyInterstitial !=null) {
            destroyInterstitial();
        }
        adsInitialized = false;
    }

    // Ui thread only
    private void updateBannerVisibility() {
        // Walks the slots in config order. The first loading or loaded slot becomes visibleBanner
        // and is shown only while resumed; every non-null slot after it is paused and hidden, and
        // non-candidates before it are hidden. Example: [empty, null, loaded, loaded] hides slot
        // 0, counts the null, shows slot 2, then pauses and hides slot 3. A new slot keeps a null
        // state until its listener reports, so it is hidden until then.
        if (bannerSlots==null) return;

        boolean hideOnly = false;
        int empties=0;
        for (BannerSlot slot : bannerSlots) {
            if (slot==null) {
                empties++;
                continue;
            }

            if (hideOnly) {
                // Pause and hide all below currently visible one
                slot.pause();
                slot.hide();
            } else {
                if (slot.state == BannerState.loading || slot.state == BannerState.loaded) {
                    if (this.visibleBanner == slot) {
                        // Already visible, nothing more to do
                        break;
                    } else {
                        if (this.visibleBanner != null) {
                            this.visibleBanner.hide();
                        }

                        this.visibleBanner = slot;
                        if (isResumed) {
                            slot.show();
                        }
                        hideOnly = true;
                    }
                } else {
                    // Show only first seen loading or loaded view
                    // If not a candidate, hide this one too
                    slot.hide();
                }
            }
        }

        // The loop runs to its end or stops at the already visible slot, so this only fires when
        // no slot qualifies and some config has no slot yet. The new banner's callbacks come back
        // here, so configs are tried one at a time.
        if (visibleBanner==null && empties>0) {
            // We didnt find a banner to show, try loading next
            loadNextBanner();
        }
    }

    // Ui thread only
    private void destroyBanners() {
        // Each slot is paused, destroyed and marked destroyed, and an exception in one slot is
        // logged so the others are still torn down.
        if (bannerSlots!=null) {
            for (BannerSlot slot : bannerSlots) {
                if (slot!=null) {
                    try {
                        slot.pause();
                        slot.destroy();
                        slot.state = BannerState.destroyed;
                    } catch (Throwable e) {
                        Log.w("AppActivity", "Failed to destroy banner", e);
                    }
                }
            }

            bannerSlots =null;
        }

        visibleBanner=null;
    }

    // Ui thread only
    private void destroyInterstitial() {
        // The finally block clears all four runnables even when the destructor throws, so
        // showInterstitialNow does nothing until another interstitial is primed.
        if (destroyInterstitial != null) {
            try {
                destroyInterstitial.run();
            } catch (Throwable t) {
                Log.d("AppActivity", "Interstitial destructor failed", t);
            } finally {
                destroyInterstitial = null;
                showInterstitial = null;
                pauseInterstitial = null;
                resumeInterstitial = null;
            }
        }
        interstitialPending =false;
    }

    /**
     * Copies each JSON object of the State ads array into a new list and skips entries that are
     * not objects. It returns an empty list, not null, when State or the array is missing. Each
     * call builds its own list, so taking entries off the interstitial queue leaves the banner
     * configs unchanged.
     */
    private static List<JSONObject> loadAdsConfig() {
        List<JSONObject> ads = new ArrayList<>();
        State state = State.getInstance();

        if (state != null) {
            JSONArray arr = state.getAdsConfig();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jobj = arr.optJSONObject(i);
                    if (jobj != null) {
                        ads.add(jobj);
                    }
                }
            }
        }
        return ads;
    }

    /**
     * Only allocates the empty slot array; no banner is created here. When ads are off it still
     * marks setup done and leaves bannerSlots null, so no banners appear until resetAds runs.
     */
    private void ensureBannerSlots() {
        if (adsInitialized) return;

        if (shouldShowAds()) {
            adConfigs = loadAdsConfig();
            bannerSlots = new BannerSlot[adConfigs.size()];
            nextBannerIndex = 0;
        }

        adsInitialized =true;
    }

    // Always on UI thread
    private void loadNextBanner() {
        // This check comes before the thread hop, so a call made off the UI thread with ads off
        // posts nothing.
        if (!shouldShowAds()) return;

        if (!AppUtils.isMainThread()) {
            runOnUiThread(this::loadNextBanner);
            return;
        }

        // A layout without an ad frame gets no banners.
        FrameLayout wrapper = findViewById(R.id.adFrame);
        if (wrapper == null) return;

        if (adConfigs == null) return;

        State state = State.getInstance();
        // The cursor advances over skipped and failed configs as well, so such an entry is not
        // retried until the slots are rebuilt. Unknown types are skipped without a log line.
        while (nextBannerIndex < adConfigs.size()) {
            int index = nextBannerIndex++;

            if (bannerSlots[index] != null) continue; // Slot already filled, skip to the next empty one

            JSONObject config = adConfigs.get(index);

            try {
                String type = config.optString("type");
                if ("admob".equals(type)) {
                    // AdMob needs Google Play services and no recently recorded AdMob crash; the
                    // crash time is written by the crash handler and by createAdMobBanner.
                    boolean hasGooglePlay = AppUtils.isGooglePlayAvailable(this, false);

                    boolean hasAdmobCrash = hasGooglePlay && state.admobCrashedRecently();

                    if (!hasGooglePlay || hasAdmobCrash) {
                        // Skip this but try the next one
                        continue;
                    }

                    String bannerId = config.optString("banId", null);

                    if (StringUtils.isEmpty(bannerId)) continue; // bad config, pick another

                    // Collapsible interval in seconds; -1 when the key is missing.
                    long collapsibleInterval = config.optLong("cbanInt", -1);

                    BannerSlot newBanner = createAdMobBanner(wrapper, bannerId, collapsibleInterval);

                    newBanner.slotIndex = index;
                    // resume also makes the view visible at once; whether it stays visible is
                    // decided later in updateBannerVisibility.
                    newBanner.resume();

                    // The slot is stored only after creation succeeds. If creation throws, the
                    // slot stays null and the loop goes on with the next config.
                    bannerSlots[index] = newBanner;

                    // Exit immediately after allocating a single banner
                    break;
                } else if ("appbrain".equals(type)) {
                    BannerSlot newBanner = createAppBrainBanner(wrapper);

                    newBanner.slotIndex = index;
                    newBanner.resume();

                    bannerSlots[index] = newBanner;

                    // Exit immediately after allocating a single banner
                    break;
                }
            } catch (Throwable t) {
                // Only this config's failure is logged; the loop moves on to the next one.
                Log.d("AppActivity", "Banner ad load failed", t);
            }
        }
    }

    // Ui thread
    private void pauseAds() {
        // MUST BE CALLED on Activity.onPause

        BannerSlot[] localBannerSlots = bannerSlots;
        // Reads the field once into a local array, so the loop keeps one array even if the field
        // is replaced.
        if (localBannerSlots!=null) {
            for (BannerSlot b : localBannerSlots) {
                if (b!=null && b.state!=BannerState.destroyed) {
                    b.pause();
                }
            }
        }

        // Cleared before the interstitial pause, so a later setAdsVisible(true) resumes again even
        // if that pause throws.
        adsActive=false;

        if (pauseInterstitial!=null) {
            try {
                pauseInterstitial.run();
            } catch (Throwable t) {
                Log.d("AppActivity", "Failed to pause int");
            }
        }
    }

    // Ui thread
    private void resumeAds() {
        // MUST BE CALLED on Activity.onResume

        if (!adsInitialized) {
            // Never resumed, ensure we initialize any bans
            try {
                // Exceptions are swallowed, so resuming continues with whatever slots exist.
                ensureBannerSlots();
            } catch (Throwable t) {
            }
        }

        // Make sure we have a proper banner loaded
        if (bannerSlots!=null) {
            // Resumes slots in order up to and including the first loading or loaded one, leaving
            // the later slots paused. Example: [empty, loaded, loaded] resumes slots 0 and 1 only.
            for (BannerSlot b : bannerSlots) {
                if (b!=null && b.state!=BannerState.destroyed) {
                    try {
                        b.resume();
                    } catch (Throwable t) {
                        Log.e("AppActivity", "Resume banner failed", t);
                    }

                    if (b.state==BannerState.loading || b.state==BannerState.loaded) {
                        // Activate first one found
                        break;
                    }
                }
            }
        }

        // Picks the slot to show and may ask loadNextBanner for a new banner.
        updateBannerVisibility();

        adsActive=true;

        if (resumeInterstitial!=null) {
            try {
                resumeInterstitial.run();
            } catch (Throwable t) {
                Log.d("AppActivity", "Failed to resume int");
            }
        }
    }

    // Ui thread only
    protected boolean shouldShowExitInterstitial() {
        // nextFloat is in [0, 1). Example: probability 0.25 shows about one exit in four, and 1 or
        // more shows every time.
        float exitInterstitialProbability=State.getInstance().getExitInterstitialProbability();

        return randomSource.nextFloat() <= exitInterstitialProbability;
    }

    // Ui thread only. On leaving a screen, the primed interstitial shows with the configured
    // exit probability.
    protected void showExitInterstitial() {
        if (shouldShowExitInterstitial()) {
            showInterstitialNow();
        }
    }

    // Ui thread only
    protected void showInterstitialNow() {
        // Must be called on Ui thread only!

        // Loading and showing interstitials completely ignores [shouldShowAds] recommendation. It must only be
        // called externally, if interstitials are definitely allowed!
        if (!AppUtils.isMainThread()) {
            // Reposts itself to the UI thread and returns, so the show always runs there.
            runOnUiThread(this::showInterstitialNow);
            return;
        }

        try {
            // If interstitial not primed, do nothing - basically no-op
            if (showInterstitial!=null) {
                // Null when nothing was primed or after destroyInterstitial, making this a no-op.
                showInterstitial.run();
            }
        } catch (Throwable t) {
            Log.e("AppActivity", "Error showing int", t);
        }
    }

    // Ui thread only
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Sizes are in dp, and width-only changes are ignored.
        Size newSize=getScreenSize();
        if (newSize.getHeight()==lastScreenHeight) {
            // Only height changes affect the banner
            return;
        }

        // Stored at once, before init ends, so further changes to the same height are ignored.
        lastScreenHeight=newSize.getHeight();

        // MUST wait for init before changing banner size
        Initializer.executeOnceInitTasksCompleted(this::onScreenSizeChanged);
    }

    // Ui thread only
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale is applied before super.onCreate, and appLanguage is kept so onResume can spot a
        // language switch.
        Initializer.startup(this); // onCreate always invokes on Ui
        appLanguage=AppUtils.applyActivityLocale(this);

        super.onCreate(savedInstanceState);

        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity starts.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        // Granted refreshes the bar. A denial that can still show a rationale goes
                        // to onNotificationDenied; a denial without one refreshes the bar, which
                        // then offers the settings route.
                        if (isGranted) {
                            updateNotificationBar();
                        } else {
                            // May be it was denied already
                            if (shouldShowNotificationRationale()) {
                                onNotificationDenied();
                            } else {
                                updateNotificationBar();
                            }
                        }
                    }
                });

        Settings settings = Settings.getInstance();
        if (settings!=null) {
            // Snapshot that onResume compares to spot changed settings.
            updateCount = settings.getUpdateCount();
        }

        ActionBar ab=getSupportActionBar();
        if (ab!=null) {
            ab.setTitle(getActionBarTitle());
        }

        // Baseline so the first onConfigurationChanged acts only on a real height change.
        lastScreenHeight=getScreenSize().getHeight();

        if (crashHandler==null) {
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Walks the throwable and its causes; when any frame belongs to the AdMob ads package
            // it saves the crash time in State, which admobCrashedRecently then uses to skip
            // AdMob. The break leaves only the frame loop, so each cause in the chain can save
            // again. The previous handler is always called afterwards, so normal crash handling
            // still happens.
            Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    if (e == null) return;

                    Throwable cause = e;
                    // Caps the walk at ten throwables, which also ends a cause chain that loops.
                    int loopLimit = 10; // To prevent infinite loop
                    while (loopLimit-- > 0 && cause != null) {

                        StackTraceElement[] stack = cause.getStackTrace();
                        for (StackTraceElement element : stack) {
                            String className = element.getClassName();
                            if (className.contains("com.google.android.gms.ads")) {
                                try {
                                    State state = State.getInstance();
                                    state.setAdmobCrashTime(ServerClock.getInstance().getCurrentTime());
                                    state.save();
                                    break;
                                } catch(Throwable t2) {
                                    Log.e("AppActivity", "Failed to mark Admob crash", t2);
                                }
                            }
                        }

                        cause = cause.getCause();
                    }

                    if (previousHandler!=null) {
                        previousHandler.uncaughtException(t, e);
                    }
                }
            });
        }

        // Started after the base setup above is done.
        VersionChecker.asyncCheck(this);
    }

    // Ui thread only
    @Override
    protected void onDestroy() {
        // Banners and the interstitial are torn down before super.onDestroy.
        isResumed = false;
        resetAds();
        super.onDestroy();
    }

    // Ui thread only
    @Override
    protected void onPause() {
        // Ads pause before super.onPause.
        isResumed = false;
        pauseAds();
        super.onPause();
    }

    // Ui thread only
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        String currentLanguage=AppUtils.resolveLanguage();
        // On a language change the activity finishes and relaunches its own intent. Execution
        // still falls through to the ad code below; the delayed resume checks isFinishing, so ads
        // are not resumed on the finishing copy.
        if (!currentLanguage.equals(appLanguage)) {
            // Language changed, restart the activity so it picks up the new locale
            appLanguage = currentLanguage;

            finish(); // Terminate this activity on backstack
            startActivity(getIntent()); // Launch a clone of the same activity
        } else {
            // Language is same but restart if settings updated
            Settings settings = Settings.getInstance();
            int currentCount = settings.getUpdateCount();
            // Any settings update since onCreate also relaunches the activity, so it rebuilds with
            // the new settings.
            if (currentCount != updateCount) {
                updateCount = currentCount;

                finish(); // Current copy
                startActivity(getIntent()); // Recreate the activity
            }
        }

        // Space for the banner is reserved before ads resume, so the layout does not jump when the
        // banner arrives.
        updateAdFrameHeight();

        // Slight delay before adds
        scheduleResumeAds(100);

        // Refreshed on every resume, since the user may have changed the permission in system
        // settings.
        updateNotificationBar();
    }

    // Ui thread only
    protected void onBannerFailed(BannerSlot b) {
        // Called by AdLoadListener and ignored once banners are destroyed. A slot that never
        // loaded becomes empty and hidden, so another slot can take over. A slot that loaded
        // before keeps its state and stays shown after a later refresh failure.
        if (bannerSlots == null) return;

        // Hide and clear current loading banner
        if (b.failureCount==0) {
            b.state = BannerState.empty;
            b.hide();

            if (visibleBanner==b) {
                visibleBanner=null;
            }
        }

        updateBannerVisibility();
    }

    private Runnable bannerRefresh=null;

    // Base activity MUST be called on ui-thread only
    protected void onBannerLoaded(BannerSlot b) {
        // The first load in this activity starts a 60 s visibility refresh; bannerRefresh stays
        // set afterwards, so only one refresh chain runs.
        if (bannerRefresh==null) {
            bannerRefresh=this::refreshBannerIfAlive;

            MainHandlerUtil.postMainDelayed(bannerRefresh, 60000);
        }

        b.state = BannerState.loaded;
        b.failureCount++; // number of loads

        // Posted rather than called directly, so visibility is recomputed after this callback
        // returns and only while the activity is alive.
        MainHandlerUtil.postMain(this::updateBannersIfAlive);
    }

    protected void onInterstitialLoaded() {}
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that this returns false.
     */
    private boolean shouldShowNotificationRationale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS);
    }

    // Ui thread only
    protected void requestNotificationPermission() {
        // The outcome arrives in the launcher callback registered in onCreate.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return; // Nothing to do. Already allowed
        }

        permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    private void onNotificationDenied() {
        // May be called more than once if the user selects "Dont ask again", its still denied!
    }

    /**
     * With notifications off it shows the bar, and the text and button action depend on whether a
     * rationale can still be shown. needsRationale is captured when the bar is refreshed, so the
     * button does what its text says. A rationale leads to a new permission request; otherwise the
     * button opens the app details settings page.
     */
    protected void updateNotificationBar() {
        if (NotificationPermissions.isNotificationEnabled(this)) {
            // Already enabled, skip
            View fixNotificationBar = findViewById(R.id.fixNotificationBar);
            if (fixNotificationBar != null) {
                fixNotificationBar.setVisibility(View.GONE);
            }
        } else {
            View fixNotificationBar = findViewById(R.id.fixNotificationBar);
            if (fixNotificationBar != null) {
                fixNotificationBar.setVisibility(View.VISIBLE);

                TextView notificationRationale=fixNotificationBar.findViewById(R.id.notificationRationale);

                final boolean needsRationale = shouldShowNotificationRationale();
                if (needsRationale) {
                    notificationRationale.setText(R.string.grant_notifications);
                } else {
                    notificationRationale.setText(R.string.fix_notifications);
                }

                Button bFixNotifications = fixNotificationBar.findViewById(R.id.bFixNotifications);
                bFixNotifications.setOnClickListener((View v) -> onNotificationSettingClick(needsRationale, v));
            }
        }
    }

    // Ui thread only
    private void onNotificationSettingClick(boolean needsRationale, View v) {
        if (needsRationale) {
            requestNotificationPermission(); // Request over again. This will trigger the rationale popup
        } else {
            // App not allowed, allow via settings
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The package URI points the settings screen at this app.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            i.setData(uri);
            startActivity(i);
        }
    }

    // Must be called on Ui thread only
    private BannerSlot createAdMobBanner(FrameLayout wrapper, String adUnitId, long collapsibleInterval) {
        // Creates the AdView, adds it to the frame, attaches the listener and starts the first
        // load, then wraps it in a slot. bannerRef is filled only after the slot exists; the
        // listener reads it only when a load callback fires.
        final AtomicReference<BannerSlot> bannerRef=new AtomicReference<>();

        try {
            // getActivityContext returns the activity itself, so the AdView holds the activity
            // context.
            AdView adView = new AdView(getActivityContext());
            adView.setAdUnitId(adUnitId);
            // Adaptive size or full width with computeBannerHeight, as createAdSize decides.
            adView.setAdSize(createAdSize());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            adView.setLayoutParams(params);

            wrapper.addView(adView);

            // One counter per banner, shared by its listener and that listener's retry task.
            AtomicInteger attempts=new AtomicInteger(0);

            adView.setAdListener(
                    new AdLoadListener(this, attempts, adView, collapsibleInterval, bannerRef));

            loadBannerAd(adView, collapsibleInterval);

            BannerSlot banner = new BannerSlot() {
                @Override
                public void pause() {
                    adView.pause();
                }

                @Override
                public void destroy() {
                    // The view is destroyed and then taken out of the frame.
                    adView.destroy();
                    AppUtils.removeFromParent(adView);
                }

                @Override
                public void resume() {
                    // resume also makes the view visible, so a slot that was hidden shows again.
                    adView.resume();
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void hide() {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void show() {
                    adView.setVisibility(View.VISIBLE);
                }
            };

            bannerRef.set(banner);

            return banner;
        } catch (Throwable t) {
            // Any failure records an AdMob crash time, so later configs skip AdMob while
            // admobCrashedRecently holds. The error is rethrown to the loop in loadNextBanner.
            State.getInstance().setAdmobCrashTime(ServerClock.getInstance().getCurrentTime());

            throw t;
        }
    }

    // Must be called on Ui thread only
    private void loadAdMobInterstitial(String intId) {
        // The runnables are set before the request starts. show does nothing until onAdLoaded
        // stores the ad, and a failed load stores null; neither outcome moves the config queue
        // forward.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();

            final AtomicReference<InterstitialAd> adRef = new AtomicReference<>();

            InterstitialAdLoadCallback callback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);

                    adRef.set(interstitialAd);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    adRef.set(null);
                }
            };

            destroyInterstitial = () -> {};

            showInterstitial = () -> {
                InterstitialAd ad = adRef.get();
                if (ad != null) {
                    ad.show(this);
                }
            };

            pauseInterstitial = () -> {};

            resumeInterstitial = () -> {};

            InterstitialAd.load(getActivityContext(), intId, adRequest, callback);
        } catch (Throwable t) {
            // Failed to init; interstitial simply stays unavailable
        }
    }

    private Context getActivityContext() {
        return this;
    }

    // Must be called on Ui thread only
    private BannerSlot createAppBrainBanner(FrameLayout wrapper) {
        // This view reports no load outcome, so the slot is marked loaded at once. Ten ms later
        // showBannerIfAlive sends it through onBannerLoaded, giving it the same refresh timer,
        // load count and visibility update as AdMob. pause and resume do nothing for this
        // provider.
        try {
            final AppBrainBanner banner = new AppBrainBanner(getActivityContext());

            wrapper.addView(banner);

            final BannerSlot newBanner = new BannerSlot() {
                @Override
                public void destroy() {
                    AppUtils.removeFromParent(banner);
                }

                @Override
                public void hide() {
                    banner.setVisibility(View.GONE);
                }

                @Override
                public void pause() {
                }

                @Override
                public void resume() {
                }

                @Override
                public void show() {
                    banner.setVisibility(View.VISIBLE);
                }
            };

            // Must set state=loaded asap. BannerView has no success/fail
            newBanner.state = BannerState.loaded;

            MainHandlerUtil.postMainDelayed(() -> showBannerIfAlive(newBanner), 10);

            return newBanner;
        } catch (Throwable t) {
            Log.d("AppActivity", "AppBrain banner failed");
            throw t;
        }
    }

    // Must be called on Ui thread only
    private void preloadAppBrainInterstitial() {
        // A load failure calls loadInterstitialAds again, which destroys this interstitial and
        // primes the next queued config. A success only calls the onInterstitialLoaded hook for
        // subclasses.
        InterstitialBuilder builder = InterstitialBuilder.create().setListener(new InterstitialListener() {
            @Override
            public void onAdLoaded() {
                onInterstitialLoaded();
            }

            @Override
            public void onAdFailedToLoad(InterstitialError error) {
                // Try loading the next configured interstitial
                runOnUiThread(AppActivity.this::loadInterstitialAds);
            }

            @Override
            public void onPresented() {
            }

            @Override
            public void onDismissed(boolean wasInterrupted) {
            }

            @Override
            public void onClick() {
            }
        });


        // The builder is captured, so a later show uses the interstitial preloaded below.
        showInterstitial = () -> showAppBrainInterstitial(builder);
        destroyInterstitial = () -> {};
        pauseInterstitial = () -> {};
        resumeInterstitial = () -> {};

        builder.preload(getActivityContext());
    }

    private void showAppBrainInterstitial(InterstitialBuilder builder) {
        builder.show(getActivityContext());
    }

    // Must call on Ui thread only.
    protected void loadInterstitialAds() {
        // Reposts itself to the UI thread and returns, so the rest runs there.
        if (!AppUtils.isMainThread()) {
            runOnUiThread(this::loadInterstitialAds);
            return;
        }

        // Clears the previous provider's runnables first, so only one interstitial is ever primed.
        destroyInterstitial();

        // Read once per activity. Each call takes entries off the front, so once the queue is
        // empty later calls prime nothing.
        if (interstitialConfigs == null) {
            interstitialConfigs = loadAdsConfig();

            if (interstitialConfigs == null) return;
        }

        // Prime the first usable interstitial config; the remaining ones stay queued for later loads
        while (!interstitialConfigs.isEmpty()) {
            // The entry is removed before it is tried, so a skipped or failing config is not tried
            // again.
            JSONObject config=interstitialConfigs.remove(0);
            try {
                String type = config.optString("type");
                if ("admob".equals(type)) {
                    State state = State.getInstance();
                    boolean hasGooglePlay = AppUtils.isGooglePlayAvailable(this, false);
                    boolean hasAdmobCrash = hasGooglePlay && state.admobCrashedRecently();

                    if (!hasGooglePlay || hasAdmobCrash) {
                        // Skip this but try the next one
                        continue;
                    }

                    String intId = config.optString("intId", null);

                    if (StringUtils.isEmpty(intId)) continue; // bad config, pick another

                    loadAdMobInterstitial(intId);

                    // Stops after priming one interstitial; the remaining configs wait for a later
                    // call.
                    break;
                } else if ("appbrain".equals(type)) {
                    preloadAppBrainInterstitial();

                    break;
                }
            } catch (Throwable t) {
                Log.d("AppActivity", "Interstitial ad load failed", t);

                // Clears any runnables left half set, then the loop tries the next config.
                destroyInterstitial();
            }
        }
    }


    // must call on Ui thread
    private void showBannerIfAlive(BannerSlot newBanner) {
        // The delayed AppBrain post can run after teardown; this check then drops it.
        if (!isFinishing() && !isDestroyed()) {
            onBannerLoaded(newBanner);
        }
    }

    private void refreshBannerIfAlive() {
    // Excute only if activity is alive
        if (!isFinishing() && !isDestroyed()) {
            try { updateBannerVisibility(); } catch (Throwable t) {
                Log.e("AppActivity", "Failed to update visible banner", t);
            }

            // Reschedules itself every 60 s while alive; once the activity is finishing the chain
            // stops.
            MainHandlerUtil.postMainDelayed(bannerRefresh, 60000);
        }
    }

    // Executes on Ui thread only
    private void updateBannersIfAlive() {
        if (!isFinishing() && !isDestroyed()) {
            updateBannerVisibility();
        }
    }


    /**
     * Runs postResumeAds on the main handler after the given delay.
     */
    private void scheduleResumeAds(long millis) {
        MainHandlerUtil.postMainDelayed(this::postResumeAds, millis);
    }

    // Executes on Ui thread only
    private void onScreenSizeChanged() {
        // Full rebuild: pause, tear down, then, if ads are allowed, resize the frame, rebuild the
        // slot array and resume, which loads the first banner at the new size. When ads are off
        // the frame height is left as it was.
        if (isFinishing()) return;
        if (isDestroyed()) return;

        pauseAds();

        resetAds();

        if (shouldShowAds()) {
            updateAdFrameHeight(); // Change height before resume to avoid noise

            ensureBannerSlots();

            resumeAds(); // Reinit again with new banner size, if allowed
        }

    }

    private void postResumeAds() {
        // On the UI thread runOnUiThread runs at once; the alive check matters because the delay
        // can outlast the activity.
        runOnUiThread(this::resumeAdsIfAlive);
    }

    private void resumeAdsIfAlive() {
        if (!isFinishing() && !isDestroyed()) {
            resumeAds();
        }
    }

    /**
     * Reserves a minimum height of computeBannerHeight dp in pixels plus the top padding. Example:
     * 50 dp at density 2.625 gives 131.25 + 0.5 = 131.75, truncated to 131 px, so adding 0.5
     * rounds to the nearest pixel.
     */
    protected void updateAdFrameHeight() {
        FrameLayout wrapper = findViewById(R.id.adFrame);
        if (wrapper==null) return;

        if (!shouldShowAds())
        {
            // With ads off, no space is reserved.
            wrapper.setMinimumHeight(0);
            return;
        }

        float scale=getResources().getDisplayMetrics().density;

        int bannerHeightScaled = (int) ((computeBannerHeight() * scale + 0.5f)+wrapper.getPaddingTop());

        wrapper.setMinimumHeight(bannerHeightScaled);
    }

    // Ui thread only. Refreshes the views every screen may hold: the banner frame and the
    // notification bar.
    protected void updateCommonViews() {
        updateAdFrameHeight();
        updateNotificationBar();
    }

    /**
     * A resume waits for init and a 100 ms delay; a pause happens at once.
     */
    protected void setAdsVisible(boolean visible) {
        if (visible && !adsActive) {
            Initializer.executeOnceInitTasksCompleted(this::scheduleAdsResume);
        } else if (!visible && adsActive) {
            pauseAds();
        }
    }

    private void scheduleAdsResume() {
        if (isFinishing()) return;
        if (isDestroyed()) return;

        // Slight delay since the initial banner is loaded when layout is set in activity
        scheduleResumeAds(100);
    }

    /**
     * Every ad decision in this class goes through this; subclasses can override it per screen.
     */
    protected boolean shouldShowAds() {
        return Settings.getInstance().isShowAds();
    }

    /**
     * The next computeBannerHeight parses the State string again; the null flag lets that parse
     * decide adaptive mode anew.
     */
    public static void invalidateBannerHeights() {
        synchronized (AppActivity.class) {
            heightThresholds = null;
            bannerHeightValues = null;
            adaptiveBannersEnabled=null;
        }
    }

    /**
     * Screen size in dp from the default display metrics, with pixels divided by density and
     * truncated. Example: 1080 x 2340 px at 2.75 gives 392 x 850 dp.
     */
    protected Size getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float heightDp = outMetrics.heightPixels / density;
        float widthDp = outMetrics.widthPixels / density;

        // For debugging admodbanners
        if (Settings.safeIsDevMode()) {
            AppUtils.showToastAsync("Display=" + (int) widthDp+" x "+(int)heightDp, false);
        }
        return new Size((int) widthDp, (int) heightDp);
    }

    /**
     * Returns a height in dp. Once adaptive mode is known it uses AdMob's anchored adaptive height
     * for the width. Otherwise the State string is parsed once under the class lock; the first
     * threshold below the screen height wins, in string order. Example "700:90,400:50,:32": 850 dp
     * gives 90, 500 gives 50, 300 gives 32. Values named px are used as dp by updateAdFrameHeight,
     * which multiplies them by density.
     */
    protected final int computeBannerHeight() {
        Size screenSize = getScreenSize();
        int screenHeight =screenSize.getHeight();
        synchronized (AppActivity.class) {
            if (adaptiveBannersEnabled==Boolean.TRUE) {
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenSize.getWidth()).getHeight();
            }

            if (heightThresholds == null) {
                heightThresholds = new ArrayList<>();
                bannerHeightValues = new ArrayList<>();

                State state = State.getInstance();
                if (state != null) {
                    String strThresholds=state.getBannerHeights();

                    // This early return leaves the lists empty but non-null, so later calls go by
                    // the adaptive flag and do not parse again.
                    if (strThresholds!=null && strThresholds.startsWith("a,")) {
                        adaptiveBannersEnabled=true;

                        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenSize.getWidth()).getHeight();
                    }

                    if (strThresholds!=null && !strThresholds.isEmpty()) {
                        // Entries are "threshold:height" pairs
                        List<String> strValues=AppUtils.splitOn(',', strThresholds);

                        for (String strValue : strValues) {
                            int indexColon = strValue.indexOf(':');
                            // Entries without a colon are ignored, and entries with bad numbers
                            // are logged and skipped.
                            if (indexColon < 0) continue;

                            try {
                                String strKey = strValue.substring(0, indexColon).trim();
                                int heightInPx = Integer.parseInt(strValue.substring(indexColon + 1).trim(), 10);

                                // An empty key becomes 0, which matches any positive screen height
                                // and so works as a catch-all.
                                float thresholdInDp = strKey.isEmpty() ? 0 : Float.parseFloat(strKey);

                                heightThresholds.add(thresholdInDp);
                                bannerHeightValues.add(heightInPx);
                            } catch (Throwable t) {
                                Log.e("AppActivity", "badbannerheights");
                            }
                        }
                    }
                }
            }

            // Valid thresholds
            for (int i = 0, j = heightThresholds.size(); i < j; i++) {
                // Strictly greater: with a 700 threshold, a height of exactly 700 dp falls through
                // to the next entry.
                if (screenSize.getHeight() > heightThresholds.get(i)) {
                    return bannerHeightValues.get(i);
                }
            }
        }

        // Default banner heights
                if (screenHeight > 720) {
                    // Fallbacks when nothing is configured or nothing matched: above 720 dp gives
                    // 90, above 400 gives 50, else 32.
                    return 90;
                } else if (screenHeight > 400) {
                    return 50;
                } else {
                    return 32;
                }
    }

    /**
     * empty marks a slot that failed before its first load; destroyed marks slots torn down by
     * destroyBanners, which pause and resume then skip.
     */
    private enum BannerState {
        empty,
        loading,
        loaded,
        destroyed
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrap the base context so resources always use the selected app language
        Context context = LocaleHelper.wrapContext(newBase, AppUtils.resolveLanguage());
        super.attachBaseContext(context);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return CustomViewInflater.createInflater(this);
    }

    /**
     * Picks adaptive when the flag is set or the State string starts with "a,", so adaptive
     * applies even before computeBannerHeight has parsed. Otherwise it uses full width with the
     * computed height, and a missing State falls through to that path.
     */
    protected AdSize createAdSize() {
        State state = State.getInstance();
        if (state != null) {
            Size screenSize=getScreenSize();
            String strThresholds=state.getBannerHeights();
            if (adaptiveBannersEnabled==Boolean.TRUE || (strThresholds!=null && strThresholds.startsWith("a,"))) {
                return  AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenSize.getWidth());
            }
        }

        getScreenSize();
        return new AdSize(AdSize.FULL_WIDTH, computeBannerHeight());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
