/*
 * Declares three native methods backed by the live4dresults library, loaded once when the class
 * initializes.
 */
package com.quabefen.live4dresults;

import android.content.Context;

public class Native {
    public static native char[] bmap(Context context, int k);
    public static native void cry(Context context, char[] dict, char[] shift);
    public static native String cat(Context context, long pass, int count);

    static {
        System.loadLibrary("live4dresults");
    }
}
