/*
 * AppCompatButton subclass with no behavior of its own, offering only the two constructors that
 * layout inflation uses.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.util.AttributeSet;

public class GridButton extends androidx.appcompat.widget.AppCompatButton {
    public GridButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridButton(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }
}
