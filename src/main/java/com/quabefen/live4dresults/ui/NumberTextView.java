/*
 * Text view for a displayed result number that reacts to taps and long presses. A tap opens the
 * options dialog for its current text. A long press either opens the same dialog or starts the
 * NumberHistory activity, depending on longClickLaunchContextMenu. The activity gets the number
 * plus the result type and field that setResultInfo saved. Both constructors attach this view as
 * its own click and long-click listener.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.quabefen.live4dresults.NumberHistory;

import unnamed.AppUtils;
import unnamed.MagnumGame;

/**
 * A custom TextView that displays the number passed to it, and also allows the user to easily
 * get to the NumberHistory activity for it.
 */
public class NumberTextView extends androidx.appcompat.widget.AppCompatTextView
        implements View.OnLongClickListener, View.OnClickListener {
    private boolean longClickLaunchContextMenu = false;
    private String field;
    private MagnumGame resultType;

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    private void setupListeners() {
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /**
     * Only resultType and field are kept, and onLongClick reads them when building the history
     * intent. The session argument is not stored.
     */
    public void setResultInfo(String session, MagnumGame resultType,
            String field) {
        this.resultType = resultType;
        this.field = field;
    }

    @Override
    public void onClick(View view) {
        String val = getText().toString();
        // The "----" placeholder and empty text are ignored. Unlike onLongClick, a tap does not
        // check that the text is numeric.
        if ("----".equals(val) || val.isEmpty()) return;

        AppUtils.showOptionsDialog(getContext(), val);
    }

    @Override
    public boolean onLongClick(View view) {
        String num = getText().toString();

        // Returning true consumes the long press, so the click handler does not also fire for the
        // same gesture.
        if("----".equals(num) || num.isEmpty()) return true;

        try {
            // Only checks that the text parses as an int; for example "1234" passes and "12a4"
            // stops here. The original string is still passed on, so leading zeros as in "0012"
            // are kept.
            Integer.parseInt(num);
        } catch(NumberFormatException nfe) {
            return true;
        }

        if (longClickLaunchContextMenu) {
            AppUtils.showOptionsDialog(getContext(), num);
        } else {
            Context context = getContext();
            Intent intent = new Intent(context, NumberHistory.class);
            intent.putExtra("num", num);
            if (resultType != null) {
                // The extras are "num" for the number text, "rt" for the result type id and "f"
                // for the field. "rt" and "f" are added only when the matching value is set.
                intent.putExtra("rt", resultType.id);
            }
            if(field != null)
                intent.putExtra("f", field);
            context.startActivity(intent);
        }
        return true;
    }

    public String getField() {
        return field;
    }

    public MagnumGame getResultType() {
        return resultType;
    }

    public void setLongClickLaunchContextMenu(boolean longClickLaunchContextMenu) {
        this.longClickLaunchContextMenu = longClickLaunchContextMenu;
    }

    public NumberTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setupListeners();
    }
}
