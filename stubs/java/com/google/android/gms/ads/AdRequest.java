/*
 * Stand-in for the AdMob SDK (not served by any registry this build reaches): it keeps the calls
 * that the app makes and never fills an ad. Every load ends in a "no fill" failure.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
