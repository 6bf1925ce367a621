/*
 * Builds a stack of five Sabah sections (3D, 4D and three lotto games), each a header view
 * followed by a result view, and fills them from a map of results keyed by game. loadTemplate has
 * to run first, because it creates the views that updateViewWithResults writes into, and the
 * update returns early while they are null. Each section keeps the last result it was given, so
 * the next update can tell whether it is a partial refresh of the same draw and should highlight
 * changes. getShare builds text from displayedResults for the 3D, 4D and first lotto sections.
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

public class SabahResultView extends CustomResultView {

    final float spacing = 2.0f;
    final String box = "_";

    private View header3d;
    private View result3d;
    /**
     * Result last drawn in the 3D section, compared by date with the next one to decide
     * highlighting; null until the first 3D result arrives.
     */
    private Result last3d;

    private View header4d;
    private View result4d;
    private Result last4d;

    /**
     * Same role as last3d for the main lotto section; lastLotto6 and lastLotto5 below do the same
     * for the other two games.
     */
    private View headerlotto;
    private View resultlotto;
    private Result lastLotto;

    private View headerlotto6;
    private View resultlotto6;
    private Result lastLotto6;

    private View headerlotto5;
    private View resultlotto5;
    private Result lastLotto5;

    public SabahResultView() {
        super();

        // Fully opaque ARGB background (alpha byte ff) with black text.
        ColorScheme scheme = new ColorScheme();
        scheme.backgroundColor = 0xffBF1517;
        scheme.textColor = Color.BLACK;

        setColorScheme(scheme);
    }

    @Override
    protected void loadTemplate() {

        ViewGroup container = getContainer();

        // The announcement is optional and is added first, so it sits above every section; the
        // order of the addView calls below sets the on-screen order of the sections.
        View announcement = getAnnouncementView("mysb", "my");
        if (announcement != null) {
            container.addView(announcement);
        }

        // The 3D section has its own 3D-only layout, and like every header here it gets null
        // instead of a topic array.
        header3d = newHeader(R.drawable.logo_sab3d, getString(ResultType.SAB3D.nameString), null);
        result3d = newResultView(R.layout.generic3d);
        container.addView(header3d);
        container.addView(result3d);

        header4d = newHeader(R.drawable.logo_sab4d, getString(ResultType.SAB.nameString), null);

        result4d = newResultView(R.layout.generic3d4d);

        // generic3d4d also carries a 3D table, which is hidden because 3D results get their own
        // section above.
        hide(result4d,R.id.table3DLabel);
        hide(result4d,R.id.table3DResult);


        container.addView(header4d);
        container.addView(result4d);

        headerlotto = newHeader(R.drawable.logo_sablotto, getString(ResultType.SABLOTTO.nameString), null);
        resultlotto = newResultView(R.layout.genericlotto);
        container.addView(headerlotto);
        container.addView(resultlotto);

        headerlotto6 = newHeader(R.drawable.logo_sablotto, getString(ResultType.SABLOTTO6.nameString), null);
        resultlotto6 = newResultView(R.layout.sablotto6);
        container.addView(headerlotto6);
        container.addView(resultlotto6);

        headerlotto5 = newHeader(R.drawable.logo_sablotto, getString(ResultType.SABLOTTO5.nameString), null);
        resultlotto5 = newResultView(R.layout.sablotto5);
        container.addView(headerlotto5);
        container.addView(resultlotto5);
    }

    @Override
    protected void updateViewWithResults(Map<String,Result> results) {
        // These views are assigned in loadTemplate; until result3d, result4d and resultlotto all
        // exist, the method returns without touching the last-result fields.
        if (result3d == null || result4d == null || resultlotto == null) {
            return;
        }

        // A missing key skips its section, which keeps whatever it was last filled with.
        Result result = results.get("sab3d");
        if (result != null) {
            boolean highlighted = false;
            // E.g. last3d and result have the same date and result is partial: true. A new date or
            // a complete result: false. The check must run before last3d is overwritten below, or
            // it would compare result with itself and highlight every partial result.
            if (last3d != null && last3d.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            last3d = result;

            fillInfo(header3d, result.getType(), result);
            fill3d(ResultType.SAB3D, result,result3d,highlighted);
        }

        result = results.get("sab");
        if (result != null) {
            boolean highlighted = false;
            if (last4d != null && last4d.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            last4d = result;

            fillInfo(header4d, result.getType(), result);
            fill4d(ResultType.SAB,result,result4d,highlighted);
        }

        result = results.get("sablotto");
        if (result != null) {
            boolean highlighted = false;
            if (lastLotto != null && lastLotto.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            lastLotto = result;

            fillInfo(headerlotto, result.getType(), result);
            // injectPlusIfNeeded runs before the sort, so the sort works on the adjusted list;
            // that list then fills the eight views lotto0 to lotto7.
            List<String> numbers = injectPlusIfNeeded(result.getNumbers("numbers"),6);
            // sort
            NumberUtil.sortLottoNumbersIfComplete(numbers,7,0,5);
            fillLottoWithChangeHighlight(ResultType.SABLOTTO, "n", resultlotto, new int[] {R.id.lotto0, R.id.lotto1, R.id.lotto2, R.id.lotto3, R.id.lotto4, R.id.lotto5, R.id.lotto6, R.id.lotto7}, numbers,highlighted);
        }

        result = results.get("sablotto6");
        if (result != null) {
            boolean highlighted = false;
            if (lastLotto6 != null && lastLotto6.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            lastLotto6 = result;

            fillInfo(headerlotto6, result.getType(), result);
            // Five groups g1 to g5 with six digit views each; each group key names both the list
            // read from the result and the tag passed to the fill call, and all groups share the
            // one highlighted flag.
            List<String> numbers = result.getNumbers("g1");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO6,"g1", resultlotto6, new int[] {R.id.g1d0, R.id.g1d1, R.id.g1d2, R.id.g1d3, R.id.g1d4, R.id.g1d5}, numbers,highlighted);
            numbers = result.getNumbers("g2");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO6,"g2", resultlotto6, new int[] {R.id.g2d0, R.id.g2d1, R.id.g2d2, R.id.g2d3, R.id.g2d4, R.id.g2d5}, numbers,highlighted);
            numbers = result.getNumbers("g3");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO6,"g3", resultlotto6, new int[] {R.id.g3d0, R.id.g3d1, R.id.g3d2, R.id.g3d3, R.id.g3d4, R.id.g3d5}, numbers,highlighted);
            numbers = result.getNumbers("g4");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO6,"g4", resultlotto6, new int[] {R.id.g4d0, R.id.g4d1, R.id.g4d2, R.id.g4d3, R.id.g4d4, R.id.g4d5}, numbers,highlighted);
            numbers = result.getNumbers("g5");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO6,"g5", resultlotto6, new int[] {R.id.g5d0, R.id.g5d1, R.id.g5d2, R.id.g5d3, R.id.g5d4, R.id.g5d5}, numbers,highlighted);
        }

        result = results.get("sablotto5");
        if (result != null) {
            boolean highlighted = false;
            if (lastLotto5 != null && lastLotto5.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            lastLotto5 = result;

            fillInfo(headerlotto5, result.getType(), result);
            // Eight groups g1 to g8 with five digit views each; the ID names match the six-digit
            // game's, but here they are paired with resultlotto5.
            List<String> numbers = result.getNumbers("g1");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g1", resultlotto5, new int[] {R.id.g1d0, R.id.g1d1, R.id.g1d2, R.id.g1d3, R.id.g1d4}, numbers,highlighted);
            numbers = result.getNumbers("g2");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g2", resultlotto5, new int[] {R.id.g2d0, R.id.g2d1, R.id.g2d2, R.id.g2d3, R.id.g2d4}, numbers,highlighted);
            numbers = result.getNumbers("g3");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g3", resultlotto5, new int[] {R.id.g3d0, R.id.g3d1, R.id.g3d2, R.id.g3d3, R.id.g3d4}, numbers,highlighted);
            numbers = result.getNumbers("g4");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g4", resultlotto5, new int[] {R.id.g4d0, R.id.g4d1, R.id.g4d2, R.id.g4d3, R.id.g4d4}, numbers,highlighted);
            numbers = result.getNumbers("g5");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g5", resultlotto5, new int[] {R.id.g5d0, R.id.g5d1, R.id.g5d2, R.id.g5d3, R.id.g5d4}, numbers,highlighted);
            numbers = result.getNumbers("g6");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g6", resultlotto5, new int[] {R.id.g6d0, R.id.g6d1, R.id.g6d2, R.id.g6d3, R.id.g6d4}, numbers,highlighted);
            numbers = result.getNumbers("g7");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g7", resultlotto5, new int[] {R.id.g7d0, R.id.g7d1, R.id.g7d2, R.id.g7d3, R.id.g7d4}, numbers,highlighted);
            numbers = result.getNumbers("g8");
            fillLottoWithChangeHighlight(ResultType.SABLOTTO5,"g8", resultlotto5, new int[] {R.id.g8d0, R.id.g8d1, R.id.g8d2, R.id.g8d3, R.id.g8d4}, numbers,highlighted);
        }

    }

    @Override
    public Share getShare() {

        // Starts empty, and a block is appended for each result present; if none is present,
        // nothing is appended.
        Share share = new Share();
        share.message = "";

        // Reads the inherited displayedResults map, not the last-result fields kept by
        // updateViewWithResults.
        Result result = displayedResults.get("sab3d");
        if (result != null) {
            share.message += create3dShareString(result);
            share.message += "\n";
        }

        result = displayedResults.get("sab");
        if (result != null) {
            share.message += create4dShareString(result);
            share.message += "\n";
        }

        // The lotto block is last, so no newline follows it; the lotto6 and lotto5 games are not
        // part of the shared text.
        result = displayedResults.get("sablotto");
        if (result != null) {
            share.message += createLottoShareString(result);
        }

        return share;
    }
}
