/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.quabefen.live4dresults;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.quabefen.live4dresults.permission.C2D_MESSAGE";
    }
}
