/*
 * Shows its stored text as a spaced row of single-character cells, each shaded by a per-character
 * background span. Underscores become light-gray blank cells, plus signs stay unshaded, and every
 * other character gets the highlight color. setText and setLetterSpacing each save their value and
 * then rebuild the whole spanned string through applySpans. getText returns the raw stored text,
 * not the spanned string that is displayed.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

public class DigitsHighlightTextView extends androidx.appcompat.widget.AppCompatTextView {
    private static final int highlightColor = Color.rgb(0xec,0xc0,0xc0);
    private float letterSpacing = 0f;
    private CharSequence text;

    public DigitsHighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitsHighlightTextView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Builds the display string so that character i of the text sits at index 2*i and a no-break
     * space sits at each odd index. For example, "1_2" becomes "1", space, blank, space, "2",
     * which has length 5, with separators at indexes 1 and 3. A null text is first turned into ""
     * and stored, so the view then shows nothing.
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
                builder.setSpan(new BackgroundColorSpan(highlightColor), builder.length() - 1, builder.length(), 0);
            }
            if(i+1 < len)
                builder.append("\u00A0"); //nbsp
        }

        // Only odd indexes are visited, so only the separators are narrowed. The scale is
        // (letterSpacing+1)/10, so the default 0 gives 0.1 of normal width and 4 gives 0.5.
        if (builder.toString().length()>1){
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
        // The type argument is ignored; applySpans always passes SPANNABLE to the superclass.
        text = s;
        applySpans();
    }

    @Override
    public CharSequence getText() {
        return text;
    }
}
