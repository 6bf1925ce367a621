/*
 * Casts an untyped slider to Slider and forwards the change to the listener; other types throw
 * ClassCastException.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;

public final class SliderHelper {
	public static void dispatchChange(Slider.OnChangeListener listener, @NonNull Object slider, float value, boolean fromUser) {
		listener.onValueChange((Slider)slider, value, fromUser);
	}
}
