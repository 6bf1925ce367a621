package com.quabefen.live4dresults.ui;

import com.quabefen.live4dresults.Settings;

import unnamed.AppUtils;

class AdRetryTask implements Runnable {
    final AdLoadListener listener;

    AdRetryTask(AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity.isFinishing() || listener.activity.isDestroyed()) {
            return; // Dont continue with operation
        }

        // Banner loaded since the retry was scheduled
        if (listener.attempts.get()==0) {
            return;
        }

        if (Settings.safeIsDevMode()) {
            AppUtils.showToastAsync("Admob retry loadAd", false);
        }

        listener.activity.loadBannerAd(listener.adView, listener.collapsibleInterval);

        // Waits go 30 s, 60 s, then 120 s, and never exceed 300 s. onAdLoaded resets the wait to
        // 30 s.
        listener.retryDelayMs *= 2; // Double delay

        if (listener.retryDelayMs >= 300000) {
            listener.retryDelayMs = 300000; // Max retry delay at 5 mins
        }
    }
}
