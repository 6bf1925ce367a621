/*
 * Stand-in for the AppBrain SDK (not served by any registry this build reaches): it keeps the
 * calls that the app makes and never fills an ad.
 */
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty banner view: it takes its place in the layout and shows no content. */
public class AppBrainBanner extends FrameLayout {
    public AppBrainBanner(Context context) {
        super(context);
    }
}
