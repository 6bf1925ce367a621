/*
 * Shows one Sandakan 4D section, a header over a result view, and fills it from the "san" entry of
 * a results map. Changes are highlighted when the new result is a partial update of the draw
 * already shown. loadTemplate must run before any update, because updates return early while the
 * result view is null.
 */
package com.quabefen.live4dresults.resultview;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;

import java.util.Map;

public class SandakanResultView extends CustomResultView {

    private View header4d;
    private View result4d;
    private Result last4d;


    public SandakanResultView() {
        super();

        ColorScheme scheme = new ColorScheme();
        // Opaque ARGB background with black text.
        scheme.backgroundColor = 0xff027E3A;
        scheme.textColor = Color.BLACK;

        setColorScheme(scheme);
    }

    @Override
    protected void loadTemplate() {

        ViewGroup container = getContainer();

        View announcement = getAnnouncementView("mysn", "my");
        if (announcement != null) {
            container.addView(announcement);
        }



        header4d = newHeader(R.drawable.ic_stc, getString(ResultType.SAN.nameString), null);

        // Reuses the combined 3D/4D layout and hides its 3D table.
        result4d = newResultView(R.layout.generic3d4d);

        hide(result4d,R.id.table3DLabel);
        hide(result4d,R.id.table3DResult);

        container.addView(header4d);
        container.addView(result4d);

    }

    @Override
    protected void updateViewWithResults(Map<String,Result> results) {
        if (result4d == null) {
            return;
        }
        Result result = results.get("san");
        if (result != null) {
            boolean highlighted = false;
            // True only for a partial result with the same date as last4d; the check has to come
            // before last4d is replaced.
            if (last4d != null && last4d.getDate().equals(result.getDate()) && result.isPartial()) {
                highlighted = true;
            }
            last4d = result;

            fillInfo(header4d, result.getType(), result);

            // Three prize rows fill 3 main, 13 special and 12 consolation views. The special
            // numbers first pass through removePicksIfNecessary together with the whole result.
            // Each row's tag is passed twice, once before the view and once after the list.
            fill4dSubviewHighlight(ResultType.SAN, "m", result4d, new int[]{R.id.main4d_0, R.id.main4d_1, R.id.main4d_2}, result.getNumbers("main"), "m",highlighted);
            fill4dSubviewHighlight(ResultType.SAN,"s", result4d, new int[] {R.id.special0, R.id.special1, R.id.special2, R.id.special3, R.id.special4, R.id.special5, R.id.special6, R.id.special7, R.id.special8, R.id.special9, R.id.special10, R.id.special11, R.id.special12}, removePicksIfNecessary(result, result.getNumbers("special")), "s",highlighted);
            fill4dSubviewHighlight(ResultType.SAN,"c",result4d, new int[] {R.id.consolation0, R.id.consolation1, R.id.consolation2, R.id.consolation3, R.id.consolation4, R.id.consolation5, R.id.consolation6, R.id.consolation7, R.id.consolation8, R.id.consolation9, R.id.consolation10, R.id.consolation11}, result.getNumbers("consolation"),"c",highlighted);
        }
    }

    @Override
    public Share getShare() {

        Share share = new Share();
        share.message = "";

        // The message stays empty if no "san" result is displayed.
        Result result = displayedResults.get("san");
        if (result != null) {
            share.message += create4dShareString(result);
            share.message += "\n";
        }

        return share;
    }
}
