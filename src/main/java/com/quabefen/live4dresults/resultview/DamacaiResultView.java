/*
 * Lays out and fills a result screen with two sections, a 4D table and a 3+3D table with zodiac
 * bonuses, each under its own header. loadTemplate must run first: it adds the views to the
 * container and stores them in fields, and updateViewWithResults does nothing until they exist.
 * Each update looks up the "pmp" and "pmp3p3d" map entries, compares each with the last result
 * seen for that section, and fills the section through the inherited fill helpers. Six-digit
 * numbers are split with a space, and zodiac codes 1 to 12 are turned into names and pictures.
 */
package com.quabefen.live4dresults.resultview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DamacaiResultView extends CustomResultView {

    {
        // Runs on every construction, before any constructor body, so the scheme is set before the
        // view is built: an opaque background with white text.
        ColorScheme colorScheme = new ColorScheme();
        colorScheme.backgroundColor = 0xFF0000BB;
        colorScheme.textColor = 0xFFFFFFFF;
        setColorScheme(colorScheme);
    }

    /**
     * Kept so updateViewWithResults can fill them; they stay null until loadTemplate runs.
     */
    private View header4d, pmp4d;
    private View header3p3d, pmp3p3d;

    /**
     * The last result applied to each section, kept so the next update can compare its date with
     * the new one.
     */
    private Result last4d, last3p3d;

    @Override
    protected void loadTemplate() {
        ViewGroup container = getContainer();

        // An announcement view is added first, and only when one is returned; the order of the
        // addView calls is the order on screen.
        View ad = getAnnouncementView("mydm", "my");
        if (ad != null)
            container.addView(ad);

        header4d = newHeader(R.drawable.logo_damacai4d, getString(ResultType.PMP.nameString), null);
        pmp4d = newResultView(R.layout.generic3d4d);
        container.addView(header4d);
        container.addView(pmp4d);

        header3p3d = newHeader(R.drawable.ic_damaci3p3d, getString(ResultType.PMP3P3D.nameString), null);
        pmp3p3d = newResultView(R.layout.damacai3p3d);
        container.addView(header3p3d);
        container.addView(pmp3p3d);
    }


    /**
     * Maps a zodiac code to its display name: null gives "-", codes "1" to "12" give string
     * resources, and any other text is shown as it is.
     */
    private String getZodiacName(String zod) {
        if (zod == null)
            return "-";

        switch (zod) {
            case "1": return getString(R.string.pmp_zod1);
            case "2": return getString(R.string.pmp_zod2);
            case "3": return getString(R.string.pmp_zod3);
            case "4": return getString(R.string.pmp_zod4);
            case "5": return getString(R.string.pmp_zod5);
            case "6": return getString(R.string.pmp_zod6);
            case "7": return getString(R.string.pmp_zod7);
            case "8": return getString(R.string.pmp_zod8);
            case "9": return getString(R.string.pmp_zod9);
            case "10": return getString(R.string.pmp_zod10);
            case "11": return getString(R.string.pmp_zod11);
            case "12": return getString(R.string.pmp_zod12);
        }

        return zod;
    }

    /**
     * Picks the picture for the same codes as getZodiacName; null or an unknown code gives
     * zod_none.
     */
    private int getZodiaResource(String zod) {
        if (zod == null)
            return R.drawable.zod_none;

        switch (zod) {
            case "1": return R.drawable.zod_rat;
            case "2": return R.drawable.zod_ox;
            case "3": return R.drawable.zod_tiger;
            case "4": return R.drawable.zod_rabbit;
            case "5": return R.drawable.zod_dragon;
            case "6": return R.drawable.zod_snake;
            case "7": return R.drawable.zod_horse;
            case "8": return R.drawable.zod_goat;
            case "9": return R.drawable.zod_monkey;
            case "10": return R.drawable.zod_rooster;
            case "11": return R.drawable.zod_dog;
            case "12": return R.drawable.zod_pig;
        }

        return R.drawable.zod_none;
    }

    @Override
    protected void updateViewWithResults(Map<String, Result> map) {
        // Both result views come from loadTemplate, so an update that arrives before it is
        // ignored.
        if (pmp4d == null || pmp3p3d == null)
            return;

        {
            // A missing entry leaves this section showing whatever it last had.
            Result r = map.get("pmp");
            if (r != null) {
                // Computed before last4d is overwritten: true only when a previous result exists,
                // its date equals the new one's, and the new result is partial.
                boolean homogeneous = (last4d != null) &&
                        (last4d.getDate().equals(r.getDate()) && r.isPartial());
                last4d = r;

                fillInfo(header4d, r.getType(), r);
                fill3d(ResultType.PMP, r, pmp4d, homogeneous);
                fill4d(ResultType.PMP, r, pmp4d, homogeneous);
            }
        }

        {
            Result r = map.get("pmp3p3d");
            if (r != null) {
                boolean homogeneous = (last3p3d != null) &&
                        (last3p3d.getDate().equals(r.getDate()) && r.isPartial());
                last3p3d = r;

                fillInfo(header3p3d, r.getType(), r);
                // Each number list goes through injectSpace, so "123456" shows as "123 456".
                fillNdSubviewHighlight(ResultType.PMP3P3D, "m", pmp3p3d,
                        new int[]{R.id.main6d_0, R.id.main6d_1, R.id.main6d_2, },
                        injectSpace(r.getNumbers("main")), homogeneous);

                fillNdSubviewHighlight(ResultType.PMP3P3D, "s", pmp3p3d, new int[]{
                                R.id.special0, R.id.special1, R.id.special2,
                                R.id.special3, R.id.special4, R.id.special5, R.id.special6,
                                R.id.special7, R.id.special8, R.id.special9,  R.id.special10,
                                R.id.special11, R.id.special12},
                        injectSpace(r.getNumbers("special")), homogeneous);

                fillNdSubviewHighlight(ResultType.PMP3P3D, "c", pmp3p3d, new int[]{
                                R.id.consolation0, R.id.consolation1, R.id.consolation2,
                                R.id.consolation3, R.id.consolation4, R.id.consolation5, R.id.consolation6,
                                R.id.consolation7, R.id.consolation8, R.id.consolation9, R.id.consolation10,
                                R.id.consolation11 },
                        injectSpace(r.getNumbers("consolation")), homogeneous);

                // The three bonus slots read positions 0 to 2 of the bonus entry; each position
                // fills a name here and a picture below, and a missing value shows "-" with
                // zod_none.
                fillSubviewViewHighlight(ResultType.PMP3P3D, "b", 0, pmp3p3d,
                        R.id.bonus_0, getZodiacName(r.getNumber("b", "bonus", 0)), homogeneous);
                fillSubviewViewHighlight(ResultType.PMP3P3D, "b", 1, pmp3p3d,
                        R.id.bonus_1, getZodiacName(r.getNumber("b", "bonus", 1)), homogeneous);
                fillSubviewViewHighlight(ResultType.PMP3P3D, "b", 2, pmp3p3d,
                        R.id.bonus_2, getZodiacName(r.getNumber("b", "bonus", 2)), homogeneous);

                ((ImageView) pmp3p3d.findViewById(R.id.imgBonus1)).setImageResource(getZodiaResource(r.getNumber("b", "bonus", 0)));
                ((ImageView) pmp3p3d.findViewById(R.id.imgBonus2)).setImageResource(getZodiaResource(r.getNumber("b", "bonus", 1)));
                ((ImageView) pmp3p3d.findViewById(R.id.imgBonus3)).setImageResource(getZodiaResource(r.getNumber("b", "bonus", 2)));
            }
        }
    }

    /**
     * Splits only six-character text into two groups of three; null becomes "" and text of any
     * other length is returned unchanged.
     */
    private static final String injectSpace(String s) {
        if (s == null)
            return "";
        if (s.length() == 6) {
            return s.substring(0, 3) + ' ' + s.substring(3);
        }

        return s;
    }

    /**
     * Returns null for null; otherwise builds a new list and leaves the input list as it was.
     */
    private static final List<String> injectSpace(List<String> l) {
        if (l == null)
            return l;

        ArrayList<String> newList = new ArrayList<>(l.size());
        for (String s : l) {
            newList.add(injectSpace(s));
        }
        return newList;
    }

    @Override
    public Share getShare() {
        Share share = new Share();
        share.message = "";

        Result r;
        if ((r = displayedResults.get("pmp")) != null) {
            share.message += create4dShareString(r);
            share.message += "\n";
        }
        return share;
    }
}
