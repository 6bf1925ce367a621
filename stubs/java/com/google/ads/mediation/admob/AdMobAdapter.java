/*
 * Stand-in for the AdMob SDK (not served by any registry this build reaches): it keeps the calls
 * that the app makes and never fills an ad. Every load ends in a "no fill" failure.
 */
package com.google.ads.mediation.admob;

/** Only named as the key of a request's network extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
