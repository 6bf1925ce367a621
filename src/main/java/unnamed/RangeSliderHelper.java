/*
 * Casts an untyped slider to RangeSlider and forwards the change to the listener; a
 * non-RangeSlider argument throws ClassCastException.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.material.slider.RangeSlider;

public final class RangeSliderHelper {
	public static void dispatchChange(RangeSlider.OnChangeListener listener, @NonNull Object slider, float value, boolean fromUser) {
		listener.onValueChange((RangeSlider)slider, value, fromUser);
	}
}
