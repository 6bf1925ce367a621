/*
 * Maps the two motion-scene duration keys to their TypedValues constants, and maps those constants
 * to indexes, returning -1 for anything else.
 */
package unnamed;

import androidx.constraintlayout.core.motion.utils.TypedValues;

public final class MotionDurationTypes {

    public static int keyToConstant(String name) {
        // A null name throws NullPointerException, and matching is exact and case-sensitive.
        if (name.equals("defaultDuration")) {
            return TypedValues.MotionScene.TYPE_DEFAULT_DURATION;
        }
        if (name.equals("layoutDuringTransition")) {
            return TypedValues.MotionScene.TYPE_LAYOUT_DURING_TRANSITION;
        }
        return -1;
    }

    /**
     * Values other than the two duration constants give -1.
     */
    public static int constantToIndex(int value) {
        // The order is reversed from keyToConstant: the default duration maps to 2 and
        // layout-during-transition maps to 1.
        if (value != TypedValues.MotionScene.TYPE_DEFAULT_DURATION) {
            if (value != TypedValues.MotionScene.TYPE_LAYOUT_DURING_TRANSITION) {
                return -1;
            }
            return 1;
        }
        return 2;
    }
}
