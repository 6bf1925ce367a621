package unnamed;

import androidx.constraintlayout.core.motion.utils.TypedValues;

public final class MotionDurationTypes {
    static {
        String name = TypedValues.MotionScene.NAME;
    }

    public static int keyToConstant(String name) {
        name.hashCode();
        // A null name throws NullPointerException, and unknown names give -1.
        if (name.equals("defaultDuration")) {
            return TypedValues.MotionScene.TYPE_DEFAULT_DURATION;
        }
        if (name.equals("layoutDuringTransition")) {
            return TypedValues.MotionScene.TYPE_LAYOUT_DURING_TRANSITION;
        }
        return -1;
    }

    /**
     * Values other than 600 and 601 give -1.
     */
    public static int constantToIndex(int value) {
        if (value != 600) {
            if (value != 601) {
                return -1;
            }
            return 1;
        }
        return 2;
    }
}
