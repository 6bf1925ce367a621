/*
 * Listens for one AdMob banner's load results and drives a bounded retry loop for it. On failure
 * it reports the slot to the activity and, while the shared attempt counter stays below four,
 * posts an AdRetryTask on the main handler. On success it resets the delay and counter, cancels
 * any pending retry and reports the slot as loaded.
 */
package com.quabefen.live4dresults.ui;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.quabefen.live4dresults.Settings;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AppUtils;
import unnamed.MainHandlerUtil;

class AdLoadListener extends AdListener {
    final AppActivity activity;
    final AtomicInteger attempts;
    final AdView adView;
    final long collapsibleInterval;
    final AtomicReference<AppActivity.BannerSlot> bannerRef;
    private Runnable retryTask;
    /**
     * Starts at 30 s; each retry run doubles it, capped at 5 minutes, so waits go 30, 60, 120 s.
     */
    long retryDelayMs = 30000;

    AdLoadListener(AppActivity activity, AtomicInteger attempts, AdView adView, long collapsibleInterval, AtomicReference<AppActivity.BannerSlot> bannerRef) {
        this.retryTask=new AdRetryTask(this);
        this.activity = activity;
        this.attempts = attempts;
        this.adView = adView;
        this.collapsibleInterval = collapsibleInterval;
        this.bannerRef = bannerRef;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);

        if (Settings.safeIsDevMode()) {
            AppUtils.showToastAsync("Admob FAILED!!", false);
        }
        Log.e("AppActivity", "Admod failed to load " + adError.getCode());

        activity.onBannerFailed(bannerRef.get());

        // The counter is bumped before the check, so the fourth consecutive failure posts nothing:
        // at most three retries per streak.
        if (attempts.incrementAndGet()<4) {
            // Limit retries
            MainHandlerUtil.postMainDelayed(retryTask, retryDelayMs);
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        retryDelayMs = 30000; // Reset retry delay
        attempts.set(0);

        if (Settings.safeIsDevMode()) {
            AppUtils.showToastAsync("Admob LOADED!", false);
        }

        MainHandlerUtil.removeMainCallbacks(retryTask);

        activity.onBannerLoaded(bannerRef.get());
    }
}
