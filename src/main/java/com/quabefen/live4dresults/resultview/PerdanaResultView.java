/*
 * Shows a single KHPD4 4D draw. loadTemplate adds an optional announcement and one header/result
 * pair, with the header given that type's topic. updateViewWithResults fills the pair from the
 * "khpd4" entry of each batch and keeps the last result to flag partial updates of the same draw
 * date. getShare formats whichever result is displayed.
 */
package com.quabefen.live4dresults.resultview;

import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;

import java.util.Map;
import java.util.regex.Pattern;

public class PerdanaResultView extends CustomResultView {

    private View header4d;
    private View result4d;
    private Result last4d;

    private static Pattern PAT_JACKPOT_UNIT = Pattern.compile("\\$([\\d\\.]+)/unit");
    private static Pattern PAT_CURRENCY = Pattern.compile("([^\\d.]*)([\\d\\.]+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public PerdanaResultView() {
        // Opaque ARGB colours for the background and text.
        ColorScheme scheme = new ColorScheme();
        scheme.backgroundColor = 0xFFE7402F;
        scheme.textColor = 0xFFFFFFFF;
        setColorScheme(scheme);
    }

    @Override
    protected void loadTemplate() {

        ViewGroup container = getContainer();

        View ad = getAnnouncementView("khpd", "kh");
        if (ad != null) {
            container.addView(ad);
        }

        ResultType t4d = ResultType.KHPD4;
        // Unlike the Magnum headers, this header is given the type's topic as a one-element array.
        header4d = newHeader(R.drawable.ic_perdana, getString(t4d.nameString), new String[]{t4d.topic});
        result4d = newResultView(R.layout.generic3d4d);
        hide(result4d, R.id.table3DLabel);
        hide(result4d, R.id.table3DResult);

        container.addView(header4d);
        container.addView(result4d);
    }

    @Override
    protected void updateViewWithResults(Map<String, Result> results) {
        // This is null before loadTemplate, so earlier batches are ignored.
        if (result4d == null) {
            return;
        }

        Result res;
        res = results.get("khpd4");
        if (res != null) {
            // This is true only if the previous result shares the date string and the new one is
            // partial, and it feeds fill4d.
            boolean updatingPartial = last4d != null && last4d.getDate().equals(res.getDate()) && res.isPartial();
            last4d = res;

            fillInfo(header4d, res.getType(), res);
            fill4d(ResultType.KHPD4, res, result4d, updatingPartial);
        }
    }

    @Override
    public Share getShare() {
        Share ret = new Share();
        ret.message = "";
        Result res = displayedResults.get("khpd4");
        if (res != null) {
            ret.message += create4dShareString(res);
            // Adds one extra newline after the 4D block, which already ends in "\n". The message
            // stays "" when no khpd4 result is displayed.
            ret.message += '\n';
        }
        return ret;
    }
}
