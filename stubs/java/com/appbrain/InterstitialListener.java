/*
 * Stand-in for the AppBrain SDK (not served by any registry this build reaches): it keeps the
 * calls that the app makes and never fills an ad.
 */
package com.appbrain;

public interface InterstitialListener {
    enum InterstitialError {
        NO_FILL
    }

    void onAdLoaded();

    void onAdFailedToLoad(InterstitialError error);

    void onPresented();

    void onDismissed(boolean wasInterrupted);

    void onClick();
}
