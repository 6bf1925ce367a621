/*
 * Horizontal, right-aligned row of chips that lets the user pick one session. The constructor
 * inflates a layout whose container setSessions fills with one chip per pair. Each pair's first
 * value is its key and its second value is the chip label. The chips map ties keys to chips, and
 * both a chip click and a direct call to selectSession mark only the matching chip selected and
 * notify the listener.
 */
package com.quabefen.live4dresults.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.quabefen.live4dresults.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionSelectorView extends LinearLayout {
    private String selectedSession;
    /**
     * When a key is repeated, the map keeps only the last chip for it. The earlier chip stays on
     * screen and still reports its key when clicked, but selectSession no longer updates its
     * selected state.
     */
    private Map<String, Chip> chips = new HashMap<>();
    private SelectionListener selectionListener;

    public interface SelectionListener {
        void onSessionSelected(String session);
    }

    public SessionSelectorView(Context ctx) {
        this(ctx, null);
    }

    public SessionSelectorView(Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.RIGHT);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_session_selector, this, true);
    }

    public void setSessions(List<Pair<String, String>> sessions) {

        ColorStateList chipBg = ContextCompat.getColorStateList(getContext(), R.color.chip_bg_state_list);

        // Chips are appended to what the container already holds, so calling setSessions again
        // adds to the existing chips rather than replacing them.
        ViewGroup container = findViewById(R.id.session_chip_selector);
        for (Pair<String, String> session : sessions) {
            Chip chip = new Chip(getContext());
            chip.setText(session.second);
            chip.setHighlightColor(Color.GREEN);
            chip.setChipBackgroundColor(chipBg);
            container.addView(chip);
            String key = session.first;
            chips.put(key, chip);
            // The key is captured per chip, so each click reports the session of the chip that was
            // clicked.
            chip.setOnClickListener((v) -> onChipClicked(key, v));
        }
    }

    private void onChipClicked(String key, View v) {
        selectSession(key);
    }

    /**
     * A key that matches no chip deselects them all, yet the listener is still told about it. The
     * listener also fires for programmatic calls, not only for clicks.
     */
    public void selectSession(String session) {
        selectedSession = session;
        for (Map.Entry<String, Chip> chip : chips.entrySet()) {
            String chipSession = chip.getKey();
            chip.getValue().setSelected(chipSession.equals(session));
        }
        if (selectionListener != null)
            selectionListener.onSessionSelected(session);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }
}
