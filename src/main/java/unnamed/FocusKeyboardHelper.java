/*
 * Gives a group of text fields one shared focus listener that hides the soft keyboard once focus
 * has left all of them. It then focuses the first field and shows the keyboard.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.internal.ViewUtils;

public final class FocusKeyboardHelper<S> {
    public static void bindFocusKeyboard(@NonNull EditText... editTextArr) {
        // Returning here keeps the index-0 access below from failing on an empty array.
        if (editTextArr.length == 0) {
            return;
        }
        // Hides the keyboard once none of the given fields holds the focus
        View.OnFocusChangeListener listener = (v, b) -> {
            for (EditText editText : editTextArr) {
                if (editText.hasFocus()) {
                    return;
                }
            }
            ViewUtils.hideKeyboard(v);
        };
        // Replaces any focus listener these fields already had.
        for (EditText editText : editTextArr) {
            editText.setOnFocusChangeListener(listener);
        }
        ViewUtils.requestFocusAndShowKeyboard(editTextArr[0]);
    }
}
