/*
 * Lays out and fills a result screen of four blocks: a 4D table without its 3D part, a jackpot
 * panel, a 6D table, and a 6+1D number with a pool amount. loadTemplate must run first; it creates
 * every view and keeps it in a field, and updateViewWithResults returns early while result4d is
 * still null. Each update handles the "gd4d", "gd6d" and "gd7d" map entries separately, comparing
 * each with the last result of its kind to get the flag passed to the highlight helpers. Money
 * strings are reformatted by reformatCurrency before they are shown, and getShare joins the
 * displayed results into one message.
 */
package com.quabefen.live4dresults.resultview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;
import com.quabefen.live4dresults.ui.DigitsHighlightTextView;
import com.quabefen.live4dresults.ui.DigitsTextView;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabefen.javascript.json.StringTools;

public class GdlottoResultView extends CustomResultView {

    {
        // Set on every construction before any constructor body runs: an opaque background with
        // white text.
        ColorScheme colorScheme = new ColorScheme();
        colorScheme.backgroundColor = 0xFFE7402F;
        colorScheme.textColor = 0xFFFFFFFF;
        setColorScheme(colorScheme);
    }

    /**
     * Created in loadTemplate and filled on each update; the jackpot panel is filled only when a
     * gd4d entry arrives.
     */
    private View header4d, result4d;
    private View header6d, result6d;
    private View header6p1d, result6p1d;
    private View jackpot;

    /**
     * The last result shown in each block, used to compare dates with the next update.
     */
    private Result last4d, last6d, last6p1d;

    /**
     * Matches the whole string only, after its dollar sign is stripped: an amount of digits and
     * dots, then "/unit". Group 1 is the amount.
     */
    private static Pattern PAT_JACKPOT_UNIT = Pattern.compile("([\\d\\.]+)/unit");
    /**
     * Group 1 is any leading text without digits or dots, group 2 is the first run of digits and
     * dots, and group 3 is the rest. For "Prize: $500 each" they are "Prize: $", "500" and "
     * each", which gives "Prize: $500.00 each".
     */
    private static Pattern PAT_CURRENCY = Pattern.compile("([^\\d.]*)([\\d\\.]+)(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Reformats the amount with thousands separators and two decimals and keeps the surrounding
     * text. For example, "$1234567.5" becomes "$1,234,567.50". Null gives "". Text that does not
     * match, or whose amount is no number, is returned unchanged.
     */
    private static String reformatCurrency(String currency) {
        if (currency == null)
            return "";
        Matcher matcher = PAT_CURRENCY.matcher(currency);
        if (!matcher.matches())
            return currency;

        double amt;
        try {
            amt = Double.parseDouble(matcher.group(2));
        } catch (NumberFormatException e) {
            return currency; // such as "1.234.567", which is no one number
        }
        // The pattern always gives two decimals and groups digits by three, so 0.5 becomes "0.50".
        DecimalFormat format = new DecimalFormat("#,##0.00");
        return matcher.group(1) + format.format(amt) + matcher.group(3);
    }

    @Override
    protected void loadTemplate() {
        ViewGroup container = getContainer();

        // The announcement, when one exists, comes first; the addView calls below set the order on
        // screen: 4D, jackpot, 6D, then 7D.
        View ad = getAnnouncementView("khgd", "kh");
        if (ad != null)
            container.addView(ad);

        ResultType rt;

        rt = ResultType.GD4D;
        header4d = newHeader(R.drawable.ic_gdlotto, getString(rt.nameString), new String[] { rt.topic } );
        result4d = newResultView(R.layout.generic3d4d);

        // This block shows 4D only, so the 3D label and table of the shared layout are hidden.
        hide(result4d, R.id.table3DLabel);
        hide(result4d, R.id.table3DResult);

        container.addView(header4d);
        container.addView(result4d);

        LayoutInflater layoutInflater
                = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to the container directly, between the 4D table
        // and the 6D header.
        jackpot = layoutInflater.inflate(R.layout.gdlotto_jackpot, null);

        container.addView(jackpot);

        rt = ResultType.GD6D;
        header6d = newHeader(R.drawable.ic_gdlotto, getString(rt.nameString), new String[] { rt.topic } );
        result6d = newResultView(R.layout.toto6d);
        container.addView(header6d);
        container.addView(result6d);

        rt = ResultType.GD7D;
        header6p1d = newHeader(R.drawable.ic_gdlotto, getString(rt.nameString), new String[] { rt.topic } );
        result6p1d = newResultView(R.layout.gdlotto7d);
        container.addView(header6p1d);
        container.addView(result6p1d);
    }

    @Override
    protected void updateViewWithResults(Map<String, Result> map) {
        // All views are made together in loadTemplate, so checking result4d is enough to skip any
        // update that comes before it.
        if (result4d == null)
            return;

        {
            Result r = map.get("gd4d");
            if (r != null) {
                // Taken before last4d is replaced: true only when a previous result exists, its
                // date equals the new one's, and the new result is partial.
                boolean homogeneous = (last4d != null) &&
                        (last4d.getDate().equals(r.getDate()) && r.isPartial());
                last4d = r;

                fillInfo(header4d, r.getType(), r);
                fill4d(ResultType.GD4D, r, result4d, homogeneous);

                {
                    // Each jackpot value is read under a short key and a long key at position 0.
                    String amount = r.getNumber("jz", "jackpotPrize", 0);
                    String prize = r.getNumber("jp", "jackpotPayout", 0);
                    String factor = r.getNumber("jc", "jackpotPercent", 0);
                    String perUnit = r.getNumber("ju", "jackpotUnit", 0);
                    String nUnit = r.getNumber("jw", "jackpotWinner", 0);

                    // Amount and prize pass through reformatCurrency before the "$" replacement;
                    // the per-unit value gets only the replacement and no reformatting.
                    amount = StringTools.replace(reformatCurrency(amount), "$", "");
                    prize = StringTools.replace(reformatCurrency(prize), "$", "");
                    perUnit = StringTools.replace(perUnit, "$", "");

                    // The full per-unit text, including any "/unit" suffix, goes to the
                    // jackpotUnit field, while perUnit keeps only the amount for the formula line;
                    // for "12.50/unit" the field shows that text and the third info line starts
                    // with "12.50".
                    String rawPerUnit = perUnit;

                    // no need the unit part
                    Matcher matcher = PAT_JACKPOT_UNIT.matcher(perUnit);
                    if (matcher.matches())
                        perUnit = matcher.group(1);

                    fill(jackpot, R.id.jackpotPrize, amount);
                    fill(jackpot, R.id.jackpotBonus, r.getNumber("jb", "jackpotBonus", 0));
                    fill(jackpot, R.id.jackpotNumber, r.getNumber("jn", "jackpotNumber", 0));
                    fill(jackpot, R.id.jackpotUnit, rawPerUnit);
                    fill(jackpot, R.id.jackpotInfo1, "Number of Units: " + nUnit);
                    // The info lines are plain text built from the values above: prize "500.00",
                    // amount "1,000.00" and factor "50" give "500.00 = 1,000.00 x 50".
                    fill(jackpot, R.id.jackpotInfo2, prize + " = " + amount + " x " +
                        factor);
                    fill(jackpot, R.id.jackpotInfo3, perUnit + " = " + prize + " / " + nUnit);
                }
            }
        }

        {
            Result r = map.get("gd6d");
            if (r != null) {
                boolean homogeneous = (last6d != null) &&
                        (last6d.getDate().equals(r.getDate()) && r.isPartial());
                last6d = r;

                fillInfo(header6d, r.getType(), r);

                // The 6D draw is one string. The first row shows it whole with highlighting, and
                // each later pair of rows shows a shorter prefix and suffix, with underscores
                // standing in for the hidden digits.
                String numbers = r.getNumber("numbers", 0);

                ResultType rt = ResultType.GD6D;

                DigitsTextView view_1 = result6d.findViewById(R.id.toto6d_1);
                view_1.setLetterSpacing(2);
                fillViewHighlight(rt, "6", 0, view_1, numbers, homogeneous);

                DigitsTextView view_2a = result6d.findViewById(R.id.toto6d_2a);
                view_2a.setLetterSpacing(2);
                // Taking the plain substrings of "123456", the rows read "12345_" and "_23456",
                // then "1234__" and "__3456", then "123___" and "___456", then "12____" and
                // "____56".
                fill(view_2a, substringOrSuffixSpace(numbers, 0, 5) + "_");
                DigitsTextView view_2b = result6d.findViewById(R.id.toto6d_2b);
                view_2b.setLetterSpacing(2);
                fill(view_2b, '_' + substringOrSuffixSpace(numbers, 1, 6));

                DigitsTextView view_3a = result6d.findViewById(R.id.toto6d_3a);
                view_3a.setLetterSpacing(2);
                fill(view_3a, substringOrSuffixSpace(numbers, 0, 4) + "__");
                DigitsTextView view_3b = result6d.findViewById(R.id.toto6d_3b);
                view_3b.setLetterSpacing(2);
                fill(view_3b, "__" + substringOrSuffixSpace(numbers, 2, 6));

                DigitsTextView view_4a = result6d.findViewById(R.id.toto6d_4a);
                view_4a.setLetterSpacing(2);
                fill(view_4a, substringOrSuffixSpace(numbers, 0, 3) + "___");
                DigitsTextView view_4b = result6d.findViewById(R.id.toto6d_4b);
                view_4b.setLetterSpacing(2);
                fill(view_4b, "___" + substringOrSuffixSpace(numbers, 3, 6));

                DigitsTextView view_5a = result6d.findViewById(R.id.toto6d_5a);
                view_5a.setLetterSpacing(2);
                fill(view_5a, substringOrSuffixSpace(numbers, 0, 2) + "____");
                DigitsTextView view_5b = result6d.findViewById(R.id.toto6d_5b);
                view_5b.setLetterSpacing(2);
                fill(view_5b, "____" + substringOrSuffixSpace(numbers, 4, 6));
            }
        }

        {
            Result r = map.get("gd7d");
            if (r != null) {
                boolean homogeneous = (last6p1d != null) &&
                        (last6p1d.getDate().equals(r.getDate()) && r.isPartial());
                last6p1d = r;

                fillInfo(header6p1d, r.getType(), r);

                String numbers = r.getNumber("numbers", 0);
                // Only a seven-character string is split, into six main digits and one extra
                // digit, so "1234567" gives "123456" and "7"; any other length leaves both values
                // null.
                String num = (numbers != null && numbers.length() == 7) ? numbers.substring(0, 6) : null;
                String anum = (numbers != null && numbers.length() == 7) ? numbers.substring(6, 7) : null;

                DigitsTextView num_view = result6p1d.findViewById(R.id.gdlotto7d_num);
                num_view.setLetterSpacing(2);
                fill(num_view, num);

                DigitsHighlightTextView anum_view = result6p1d.findViewById(R.id.gdlotto7d_anum);
                anum_view.setLetterSpacing(2);
                fill(anum_view, anum);

                // Of these values only the pool is displayed; like the jackpot amounts above, it
                // is reformatted and then goes through the "$" replacement.
                String jz = r.getNumber("jz", 0);
                String jp1 = r.getNumber("jp1", 0);
                String jp2 = r.getNumber("jp2", 0);

                jz = StringTools.replace(reformatCurrency(jz), "$", "");
                jp1 = StringTools.replace(reformatCurrency(jp1), "$", "");
                jp2 = StringTools.replace(reformatCurrency(jp2), "$", "");


                TextView jz_view = result6p1d.findViewById(R.id.gd7d_pool);
                fill(jz_view, jz);

                View jp1_view = result6p1d.findViewById(R.id.gd7d_p1);
                // The two prize rows and their unit counts are set to GONE on every update, so
                // only the number and the pool stay visible.
                jp1_view.setVisibility(View.GONE);

                View jp2_view = result6p1d.findViewById(R.id.gd7d_p2);
                jp2_view.setVisibility(View.GONE);

                View jp1_units_view = result6p1d.findViewById(R.id.gd7d_w1);
                jp1_units_view.setVisibility(View.GONE);

                View jp2_units_view = result6p1d.findViewById(R.id.gd7d_w2);
                jp2_units_view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Share getShare() {
        Share share = new Share();
        share.message = "";

        Result r;
        if ((r = displayedResults.get("gd4d")) != null) {
            share.message += create4dShareString(r);
            share.message += "\n\n";
        }
        if ((r = displayedResults.get("gd6d")) != null) {
            share.message += createToto6dShareString(r);
            share.message += "\n\n";
        }
        if ((r = displayedResults.get("gd7d")) != null) {
            share.message += createGd7dShareString(r);
            share.message += "\n\n";
        }

        return share;
    }
}
