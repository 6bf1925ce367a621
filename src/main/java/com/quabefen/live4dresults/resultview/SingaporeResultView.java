/*
 * Shows a Singapore 4D section and a lotto section, each a header over a result view, filled from
 * the "sin4d" and "sintoto" entries of a results map. The view keeps the last result for each
 * section, so a partial update for the same date is drawn with change highlighting. loadTemplate
 * has to build the views before updates do anything, and getShare joins the 4D and lotto texts.
 */
package com.quabefen.live4dresults.resultview;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;
import com.quabefen.live4dresults.util.NumberUtil;

import java.util.List;
import java.util.Map;

public class SingaporeResultView extends CustomResultView {

    private View header4d;
    private View result4d;
    private Result last4d;

    private View headerlotto;
    private View resultlotto;
    private Result lastLotto;

    public SingaporeResultView() {
        super();

        ColorScheme scheme = new ColorScheme();
        // Opaque ARGB background; text is white here, not black.
        scheme.backgroundColor = 0xff006498;
        scheme.textColor = Color.WHITE;

        setColorScheme(scheme);
    }

    @Override
    protected void loadTemplate() {

        ViewGroup container = getContainer();

        View announcement = getAnnouncementView("sgsp", "sg");
        if (announcement != null) {
            container.addView(announcement);
        }

        // The header gets a one-element array holding ResultType.SIN4D.topic, where the Sabah and
        // Sandakan headers pass null.
        header4d = newHeader(R.drawable.ic_singapore, getString(ResultType.SIN4D.nameString), new String[] {ResultType.SIN4D.topic});
        result4d = newResultView(R.layout.generic3d4d);
        // Hides the 3D table of the shared layout, since this view has no 3D game.
        hide(result4d,R.id.table3DLabel);
        hide(result4d,R.id.table3DResult);
        container.addView(header4d);
        container.addView(result4d);

        headerlotto = newHeader(R.drawable.ic_singapore, getString(ResultType.SINTOTO.nameString), new String[] {ResultType.SINTOTO.topic});
        resultlotto = newResultView(R.layout.genericlotto);
        container.addView(headerlotto);
        container.addView(resultlotto);
    }

    @Override
    protected void updateViewWithResults(Map<String,Result> results) {
        // Both bodies exist only after loadTemplate; until then nothing is filled or remembered.
        if (result4d == null || resultlotto == null) {
            return;
        }
        Result result = results.get("sin4d");
        if (result != null) {
            boolean highlighted = false;
            // E.g. a partial result dated like last4d is highlighted; a complete result, or one
            // for a new date, is drawn plainly. This has to precede the assignment to last4d.
            if (last4d != null && last4d.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            last4d = result;

            fillInfo(header4d, result.getType(), result);

            fill4dSubviewHighlight(ResultType.SIN4D, "m", result4d, new int[]{R.id.main4d_0, R.id.main4d_1, R.id.main4d_2}, result.getNumbers("main"), "m",highlighted);
            // The special list goes through removePicksIfNecessary before filling its 13 views;
            // main has 3 views and consolation 12.
            fill4dSubviewHighlight(ResultType.SIN4D,"s", result4d, new int[] {R.id.special0, R.id.special1, R.id.special2, R.id.special3, R.id.special4, R.id.special5, R.id.special6, R.id.special7, R.id.special8, R.id.special9, R.id.special10, R.id.special11, R.id.special12}, removePicksIfNecessary(result, result.getNumbers("special")), "s",highlighted);
            fill4dSubviewHighlight(ResultType.SIN4D,"c",result4d, new int[] {R.id.consolation0, R.id.consolation1, R.id.consolation2, R.id.consolation3, R.id.consolation4, R.id.consolation5, R.id.consolation6, R.id.consolation7, R.id.consolation8, R.id.consolation9, R.id.consolation10, R.id.consolation11}, result.getNumbers("consolation"),"c",highlighted);
        }
        result = results.get("sintoto");
        if (result != null) {
            boolean highlighted = false;
            if (lastLotto != null && lastLotto.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            lastLotto = result;

            fillInfo(headerlotto, result.getType(), result);

            // Same steps as the Sabah lotto: injectPlusIfNeeded, then the sort, then the eight
            // views lotto0 to lotto7.
            List<String> numbers = injectPlusIfNeeded(result.getNumbers("numbers"),6);
            // sort
            NumberUtil.sortLottoNumbersIfComplete(numbers,7,0,5);
            fillLottoWithChangeHighlight(ResultType.SINTOTO, "n", resultlotto, new int[] {R.id.lotto0, R.id.lotto1, R.id.lotto2, R.id.lotto3, R.id.lotto4, R.id.lotto5, R.id.lotto6, R.id.lotto7}, numbers,highlighted);
        }
    }

    @Override
    public Share getShare() {

        Share share = new Share();
        share.message = "";

        Result result = displayedResults.get("sin4d");
        if (result != null) {
            share.message += create4dShareString(result);
            share.message += "\n";
        }

        result = displayedResults.get("sintoto");
        if (result != null) {
            // Last block, so no newline follows it.
            share.message += createLottoShareString(result);
        }

        return share;
    }
}
