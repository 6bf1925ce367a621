/*
 * Stand-in for the AdMob SDK (not served by any registry this build reaches): it keeps the calls
 * that the app makes and never fills an ad. Every load ends in a "no fill" failure.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
