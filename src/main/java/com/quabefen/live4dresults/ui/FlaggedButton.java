/*
 * Button that can overlay a star bitmap near its top-right area. setFlagged loads the bitmap the
 * first time the button is flagged, keeps it for later use, and requests a redraw.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.quabefen.live4dresults.R;

public class FlaggedButton extends androidx.appcompat.widget.AppCompatButton {
    protected boolean flagged = false;
    private Bitmap flagBitmap;


    public FlaggedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlaggedButton(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        if (flagged) {
            // The bitmap's left edge is placed at 65% of the view width and its top edge at the
            // top of the view, so it is drawn over the text that super.onDraw has already painted.
            canvas.drawBitmap(flagBitmap, 0.65f*getWidth(), 0, null);
        }
    }


    public void setFlagged(boolean flagged) {
        // The bitmap is decoded only once, and unflagging keeps it, so onDraw never sees a null
        // bitmap while flagged is true.
        if(flagged && flagBitmap==null) {
            flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.overlay_star);
        }

        this.flagged = flagged;
        invalidate();
    }
}
