/*
 * Builds and fills the Magnum results screen. loadTemplate stacks an optional announcement and
 * then header/result pairs for 4D, Jackpot Gold, a 4DPB section and Life into the container.
 * updateViewWithResults reads the "magnum", "magnum4djpg" and "magnumlife" entries of each result
 * batch and keeps the last 4D and Life results, so a partial update of the same draw date can be
 * flagged. Jackpot Gold digits come from the 4D result's "jg4" number or from a separate
 * "magnum4djpg" result; if both are present, the later one overwrites the views. loadTemplate must
 * run before updates take effect, and getShare joins text for each displayed result.
 */
package com.quabefen.live4dresults.resultview;

import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;
import com.quabefen.live4dresults.ui.DigitsTextView;
import com.quabefen.live4dresults.util.NumberUtil;

import java.util.List;
import java.util.Map;

public class MagnumResultView extends CustomResultView {

    private View header4d;

    private View result4d;
    private View header4djpg;
    private View result4djpg_mgold;
    private View header4dpb;
    private View result4dpb;
    private View headerlife;
    private View resultlife;

    /**
     * Previous 4D and Life results, kept only to compare draw dates with the next result of the
     * same kind.
     */
    private Result last4d;
    private Result lastLife;

    public MagnumResultView() {
        // Colours are opaque ARGB values with alpha FF.
        ColorScheme scheme = new ColorScheme();
        scheme.backgroundColor = 0xFFFAE934;
        scheme.textColor = 0xFF000000;
        setColorScheme(scheme);
    }

    @Override
    protected void loadTemplate() {

        ViewGroup container = getContainer();

        View ad = getAnnouncementView("mymg", "my");
        if (ad != null) {
            container.addView(ad);
        }

        header4d = newHeader(R.drawable.ic_magnum4d, getString(ResultType.MAGNUM.nameString), null);
        result4d = newResultView(R.layout.generic3d4d);
        // The shared generic3d4d layout also holds 3D rows; hiding them leaves only the 4D table.
        hide(result4d, R.id.table3DLabel);
        hide(result4d, R.id.table3DResult);

        container.addView(header4d);
        container.addView(result4d);

        header4djpg = newHeader(R.drawable.ic_magnumjpg, getString(ResultType.MAGNUM4DJPG.nameString), null);
        result4djpg_mgold = newResultView(R.layout.magnum4djpg_mgold);
        container.addView(header4djpg);
        container.addView(result4djpg_mgold);

        header4dpb = newHeader(R.drawable.ic_magnum4d, getString(ResultType.MAGNUM4DPB.nameString), null);
        result4dpb = newResultView(R.layout.magnum4dpb);
        container.addView(header4dpb);
        container.addView(result4dpb);
        // The 4DPB pair is added but set GONE, and nothing in this class shows it again, so it
        // takes no space.
        header4dpb.setVisibility(View.GONE);
        result4dpb.setVisibility(View.GONE);

        headerlife = newHeader(R.drawable.ic_magnumlife, getString(ResultType.MAGNUMLIFE.nameString), null);
        resultlife = newResultView(R.layout.magnumlife);

        container.addView(headerlife);
        container.addView(resultlife);
    }

    /**
     * Each argument must be at least two characters, or substring throws
     * StringIndexOutOfBoundsException. Underscores fill positions outside each partial match. With
     * n1="12", n2="34", n3="56", g="78": m4djpg_3 shows "123456", 4a "12345_", 4b "_23456", 5a
     * "1234__", 6b "___456", 7a "12____", 7c "__34__", and golden "78".
     */
    private void populateJackpotGold(String n1, String n2, String n3, String g) {
        String A = n1.substring(0, 1);
        String B = n1.substring(1, 2);
        String C = n2.substring(0, 1);
        String D = n2.substring(1, 2);
        String E = n3.substring(0, 1);
        String F = n3.substring(1, 2);
        String G = g.substring(0, 1);
        String H = g.substring(1, 2);

        DigitsTextView v1 = result4djpg_mgold.findViewById(R.id.m4djpg_3);
        // Letter spacing is in ems, so 0.5 adds half the text size between characters.
        v1.setLetterSpacing(0.5f);
        v1.setText(n1 + n2 + n3);
        DigitsTextView v2 = result4djpg_mgold.findViewById(R.id.m4djpg_4a);
        v2.setLetterSpacing(0.5f);
        v2.setText(n1 + n2 + E + "_");
        DigitsTextView v3 = result4djpg_mgold.findViewById(R.id.m4djpg_4b);
        v3.setLetterSpacing(0.5f);
        v3.setText("_" + B + n2 + n3);
        DigitsTextView v4 = result4djpg_mgold.findViewById(R.id.m4djpg_5a);
        v4.setLetterSpacing(0.5f);
        v4.setText(n1 + n2 + "__");
        DigitsTextView v5 = result4djpg_mgold.findViewById(R.id.m4djpg_5b);
        v5.setLetterSpacing(0.5f);
        v5.setText("__" + n2 + n3);
        DigitsTextView v6 = result4djpg_mgold.findViewById(R.id.m4djpg_6a);
        v6.setLetterSpacing(0.5f);
        v6.setText(n1 + C + "___");
        DigitsTextView v7 = result4djpg_mgold.findViewById(R.id.m4djpg_6b);
        v7.setLetterSpacing(0.5f);
        v7.setText("___" + D + n3);
        DigitsTextView v8 = result4djpg_mgold.findViewById(R.id.m4djpg_7a);
        v8.setLetterSpacing(0.5f);
        v8.setText(n1 + "____");
        DigitsTextView v9 = result4djpg_mgold.findViewById(R.id.m4djpg_7b);
        v9.setLetterSpacing(0.5f);
        v9.setText("____" + n3);
        DigitsTextView v10 = result4djpg_mgold.findViewById(R.id.m4djpg_7c);
        v10.setLetterSpacing(0.5f);
        v10.setText("__" + n2 + "__");
        DigitsTextView v11 = result4djpg_mgold.findViewById(R.id.m4djpg_golden);
        v11.setLetterSpacing(0.5f);
        v11.setText(g);
    }

    @Override
    protected void updateViewWithResults(Map<String, Result> results) {
        // result4d is null until loadTemplate has run, so any batch that arrives earlier is
        // dropped.
        if (result4d == null) {
            return;
        }

        Result res;
        res = results.get("magnum");
        if (res != null) {
            // This is true only when the previous 4D result has the same date string and the new
            // one is partial. last4d is replaced right after, so the next comparison uses this
            // result.
            boolean updatingPartial = last4d != null && last4d.getDate().equals(res.getDate()) && res.isPartial();
            last4d = res;

            fillInfo(header4d, res.getType(), res);
            fill4d(ResultType.MAGNUM, res, result4d, updatingPartial);

            // "jg4" must be exactly eight characters and is split into four pairs, e.g. "12345678"
            // becomes "12","34","56","78". The header takes the MAGNUM4DJPG topic instead of the
            // result's own type.
            String jg = res.getNumber("jg4", 0);
            if (jg != null && jg.length() == 8) {
                fillInfo(header4djpg, ResultType.MAGNUM4DJPG.topic, res);
                populateJackpotGold(
                        jg.substring(0, 2),
                        jg.substring(2, 4),
                        jg.substring(4, 6),
                        jg.substring(6, 8));
            }
        }
        // This runs after the "jg4" path and writes to the same views, so it wins when both exist.
        // Entries 0, 2, 4 and 6 of "numbers" must each be at least two characters.
        res = results.get("magnum4djpg");
        if (res != null) {
            fillInfo(header4djpg, res.getType(), res);
            populateJackpotGold(
                    res.getNumber("numbers", 0),
                    res.getNumber("numbers", 2),
                    res.getNumber("numbers", 4),
                    res.getNumber("numbers", 6));
        }

        res = results.get("magnumlife");
        if (res != null) {
            // This uses the same same-date partial test as the 4D result, based on lastLife.
            boolean updatingPartial = lastLife != null && lastLife.getDate().equals(res.getDate()) && res.isPartial();

            lastLife = res;
            headerlife.setVisibility(View.VISIBLE);
            resultlife.setVisibility(View.VISIBLE);
            fillInfo(headerlife, res.getType(), res);
            String n1 = res.getNumber("main",0);
            String n2 = res.getNumber("main",1);
            String n3 = res.getNumber("main",2);
            // The ids follow list order: positions 0–7 are the eight winning numbers and 8–9 are
            // the two bonus numbers.
            int lifeNums[] = {
                    R.id.lifeNum1,
                    R.id.lifeNum2,
                    R.id.lifeNum3,
                    R.id.lifeNum4,
                    R.id.lifeNum5,
                    R.id.lifeNum6,
                    R.id.lifeNum7,
                    R.id.lifeNum8,
                    R.id.lifeBonusNum1,
                    R.id.lifeBonusNum2
            };
            List<String> lottoLife = res.getNumbers("numbers");
            // Sort the 8 winning numbers and the 2 bonus numbers separately.
            NumberUtil.sortLottoNumbersIfComplete(lottoLife, 10, 0, 7);
            NumberUtil.sortLottoNumbersIfComplete(lottoLife, 10, 8, 9);
            // The updatingPartial flag is forwarded so the fill can tell a partial update of the
            // same draw from a new draw.
            fillLottoWithChangeHighlight(ResultType.MAGNUMLIFE, "n", resultlife, lifeNums, lottoLife, updatingPartial);
        }
    }

    /**
     * Returns "" for null. Otherwise it builds CRLF-separated text: name and date, then "Winning
     * Numbers" with entries 0–7 joined by commas, a blank line, then "Bonus Numbers" with entries
     * 8–9.
     */
    private String createLifeShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = ResultView.getShareInfoString(res);
        String main1stString = "Winning Numbers\r\n" + res.getNumber("numbers", 0)+","+res.getNumber("numbers", 1)+","+res.getNumber("numbers", 2)+","+res.getNumber("numbers", 3)+","+res.getNumber("numbers", 4)+","+res.getNumber("numbers", 5)+","+res.getNumber("numbers", 6)+","+res.getNumber("numbers", 7);
        String main2ndString = "Bonus Numbers\r\n"+res.getNumber("numbers", 8)+","+res.getNumber("numbers", 9);

        return name + " " + shareInfoString + "\r\n"
                + main1stString + "\r\n\r\n" + main2ndString + "\r\n";
    }

    /**
     * Appends text in a fixed order: 4D, then Jackpot Gold (formatted as lotto, space-joined),
     * then Life. The title is left unset, and the message is "" when nothing is displayed.
     */
    @Override
    public Share getShare() {
        Share ret = new Share();
        ret.message = "";
        Result res = displayedResults.get("magnum");
        if (res != null) {
            ret.message += create4dShareString(res);
        }
        res = displayedResults.get("magnum4djpg");
        if (res != null) {
            ret.message += createLottoShareString(res);
        }
        res = displayedResults.get("magnumlife");
        if (res != null) {
            ret.message += createLifeShareString(res);
        }
        return ret;
    }
}
