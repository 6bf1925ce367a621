/*
 * Shows the Cash Sweep draw as a header over a combined 3D/4D result panel, with a green-and-white
 * color scheme set on construction. loadTemplate builds the views inside the container.
 * updateViewWithResults then fills them from the "cashsweep" entry of each result map, remembering
 * the last result to judge partial updates. getShare reads the same key from displayedResults.
 */
package com.quabefen.live4dresults.resultview;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;

import java.util.Map;

public class CashSweepResultView extends CustomResultView {

    private View header4d;
    private View result4d;
    private Result last4d;

    public CashSweepResultView() {
        ColorScheme colorScheme = new ColorScheme();
        colorScheme.backgroundColor = 0xFF1A851B;
        colorScheme.textColor = Color.WHITE;
        setColorScheme(colorScheme);
    }

    @Override
    protected void loadTemplate() {
        ViewGroup content = getContainer();
        
        View announcement = getAnnouncementView("mysr", "my");
        
        // The announcement is optional and is added above the header only when one is returned.
        if (announcement != null)
            content.addView(announcement);

        header4d = newHeader(R.drawable.ic_cashsweep,
                getContext().getString(ResultType.CASHSWEEP.nameString),
                null);
        result4d = newResultView(R.layout.generic3d4d);
        
        content.addView(header4d);
        content.addView(result4d);
    }
    
    @Override
    protected void updateViewWithResults(Map<String, Result> newResults) {
        // Results that arrive before loadTemplate has created the views are ignored.
        if (result4d == null)
            return;
        Result new4dResults = newResults.get("cashsweep");
        
        if (new4dResults != null) {
            // A fill counts as partial only for a repeat of the previous draw's date that is
            // itself marked partial. The first result, or a new date, fills in full.
            boolean partial = last4d != null && last4d.getDate().equals(new4dResults.getDate()) && new4dResults.isPartial();
            // Stored only after partial is computed, so the date check compares against the
            // previous result.
            last4d = new4dResults;
            
            fillInfo(header4d, new4dResults.getType(), new4dResults);
            fill3d(ResultType.CASHSWEEP, new4dResults, result4d, partial);
            fill4d(ResultType.CASHSWEEP, new4dResults, result4d, partial);
        }
    }

    @Override
    public Share getShare() {
        Share share = new ResultView.Share();

        // Starts empty so the append below works; with no cashsweep result the shared message
        // stays empty.
        share.message = "";

        Result loterry = displayedResults.get("cashsweep");

        if (loterry != null) {
            share.message += create4dShareString(loterry);
        }

        return share;
    }
}
