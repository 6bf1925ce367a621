/*
 * Stand-in for the AdMob SDK (not served by any registry this build reaches): it keeps the calls
 * that the app makes and never fills an ad. Every load ends in a "no fill" failure.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    /** The SDK's code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;

    LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL);
    }
}
