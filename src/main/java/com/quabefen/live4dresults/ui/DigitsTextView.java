package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

public class DigitsTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Draws its stored text as a row of single-character cells on a light-gray background, set
     * apart by narrowed no-break spaces. An underscore becomes a blank LTGRAY cell, a plus sign is
     * left unshaded, and any other character gets the class background color. Both setText and
     * setLetterSpacing store their input and then rebuild the displayed spans. getText hands back
     * the unspanned input.
     */
    private final static int backgroundColor = Color.rgb(236,236,236);
    private float letterSpacing = 0f;
    private CharSequence text;

    public DigitsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitsTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Places input character i at builder index 2*i, with a no-break separator at each odd index
     * in between. No separator follows the last character. For example, "9+" gives "9", space,
     * "+", where only "9" is shaded. Null text is replaced by "" here.
     */
    private void applySpans() {
        if(text == null)
            text = "";
        int len = text.length();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            if(ch == '_') {
                builder.append(' ');
                builder.setSpan(new BackgroundColorSpan(Color.LTGRAY), builder.length() - 1, builder.length(), 0);
            } else if(ch == '+') {
                builder.append(ch);
            } else {
                builder.append(ch);
                builder.setSpan(new BackgroundColorSpan(backgroundColor), builder.length() - 1, builder.length(), 0);
            }
            if(i+1 < len)
                builder.append("\u00A0"); //nbsp
        }

        if (builder.toString().length()>1){
            // The step of 2 from 1 touches only separators. A width factor of (letterSpacing+1)/10
            // means letterSpacing 9 restores the separator to full width.
            for(int i = 1; i < builder.toString().length(); i+= 2) {
                builder.setSpan(new ScaleXSpan((letterSpacing+1)/10), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(builder, BufferType.SPANNABLE);
    }

    @Override
    public void setLetterSpacing(float v) {
        letterSpacing = v;
        applySpans();
    }

    @Override
    public float getLetterSpacing() {
        return letterSpacing;
    }

    @Override
    public void setText(CharSequence s, BufferType type) {
        text = s;
        applySpans();
    }

    @Override
    public CharSequence getText() {
        return text;
    }

}
