package unnamed;

import android.view.WindowManager;

/**
 * Extension methods for {@link android.view.WindowManager.LayoutParams}.
 */
public final class WindowParams {

    /**
     * Sets how the window should be laid out relative to the display cutout areas.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams,
            int displayCutoutMode) {
        // The value should be one of the LayoutParams cutout-mode constants; it applies once the
        // params are set on a window.
        layoutParams.layoutInDisplayCutoutMode = displayCutoutMode;
    }
}
