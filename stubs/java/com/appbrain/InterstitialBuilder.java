/*
 * Stand-in for the AppBrain SDK (not served by any registry this build reaches): it keeps the
 * calls that the app makes and never fills an ad.
 */
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialBuilder {
    private InterstitialListener listener;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    /** Nothing is loaded: the listener hears a "no fill" failure on the main thread. */
    public void preload(Context context) {
        final InterstitialListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onAdFailedToLoad(InterstitialListener.InterstitialError.NO_FILL));
        }
    }

    /** Shows nothing, since nothing was loaded. */
    public boolean show(Context context) {
        return false;
    }
}
