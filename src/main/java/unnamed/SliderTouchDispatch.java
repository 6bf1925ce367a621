/*
 * Passes a start or stop tracking-touch event to a Slider listener, casting the slider argument.
 * Anything that is not a Slider throws ClassCastException.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;

public final class SliderTouchDispatch {
    public static void dispatchStartTrackingTouch(Slider.OnSliderTouchListener listener, @NonNull Object slider) {
        listener.onStartTrackingTouch((Slider) slider);
    }

    public static void dispatchStopTrackingTouch(Slider.OnSliderTouchListener listener, @NonNull Object slider) {
        listener.onStopTrackingTouch((Slider) slider);
    }
}
