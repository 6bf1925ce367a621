/*
 * Shows three draw results in one result view: the 4D game with its jackpot panel, the 6D game and
 * the 7D game. It also builds a plain-text copy of them. buildTemplate must run first, because it
 * creates the headers, the tables and the jackpot panel and adds them to the content layout; until
 * then updateViews returns at once. updateViews reads each result from the passed map by the keys
 * "gd4d", "gd6d" and "gd7d" and skips absent ones. It also remembers the last result per game, so
 * it can tell whether a new result belongs to the same open draw.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.ui.DigitsHighlightTextView;
import com.quabefen.live4dresults.ui.DigitsTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GdLottoGame extends ResultView {
    /**
     * These views are created by buildTemplate and stay null until it runs, which is why
     * updateViews tests gd4dTable before touching any of them.
     */
    private View gd4dTable;
    private View gd4dHeader;
    private View jackpotView;
    private View toto6dHeader;
    private View toto6dTable;
    private View gd7dHeader;
    private View gd7dTable;

    /**
     * The last result bound for each game, compared by date with the next one to compute is_new.
     */
    private DrawResult lastGd4d;
    private DrawResult lastGd6d;
    private DrawResult lastGd7d;

    public GdLottoGame() {
        // A fixed text color on a white background, applied through setColorScheme before any view
        // is built.
        ColorScheme cs = new ColorScheme();
        cs.textColor = 0xffe7402f;
        cs.backgroundColor = Color.WHITE;
        setColorScheme(cs);
    }

    /**
     * Matches the whole string only: a run of digits and dots followed by "/unit", with the run in
     * group 1. For example, "1.50/unit" gives "1.50". It is used after "$" has been removed.
     */
    private static Pattern UNIT_PRICE_PATTERN = Pattern.compile("([\\d\\.]+)/unit");

    /**
     * Splits text into three groups: everything before the first digit or dot, the digit-and-dot
     * run that follows, and the rest. DOTALL lets the rest include line breaks. For example,
     * "$12.5 est" gives "$", "12.5" and " est". Text with no digit or dot does not match.
     */
    private static Pattern NUMBER_PATTERN = Pattern.compile("([^\\d.]*)([\\d\\.]+)(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Example: "$1234567.5 est" becomes "$1,234,567.50 est". Null gives "", and text with no digit
     * or dot, or whose digits and dots are no number, is returned unchanged.
     */
    private static String formatMoney(String numberStr) {
        if (numberStr==null)
            return "";

        Matcher m = NUMBER_PATTERN.matcher(numberStr);
        if (!m.matches())
            return numberStr;

        double number;
        try {
            number = Double.parseDouble(m.group(2));
        } catch (NumberFormatException e) {
            return numberStr; // such as "1.234.567", which is no one number
        }
        // The grouping and decimal symbols come from the default locale, because the pattern is
        // built without explicit symbols.
        NumberFormat df = new DecimalFormat("#,##0.00");
        return m.group(1) + df.format(number) + m.group(3);
    }

    @Override
    protected void buildTemplate() {
        ViewGroup content = getContentLayout();
        // A notice view comes first when buildNoticeView returns one. The order of the addView
        // calls below fixes the order of the children in the content layout.
        View ksr = buildNoticeView("khgd", "kh");
        if (ksr != null) {
            content.addView(ksr);
        }

        MagnumGame magnum = MagnumGame.GRAND_DRAGON_4D;
        gd4dHeader = createResultHeader(R.drawable.ic_gdlotto, getString(magnum.nameResId), magnum.id);
        gd4dTable = inflateResultLayout(R.layout.generic3d4d);
        // The shared 4D/3D layout is reused here, with its 3D label and result hidden.
        hideViewById(gd4dTable, R.id.table3DLabel);
        hideViewById(gd4dTable, R.id.table3DResult);
        content.addView(gd4dHeader);
        content.addView(gd4dTable);

        // The jackpot panel is inflated without a parent and then added, so it sits between the 4D
        // table and the 6D header.
        jackpotView = CustomViewInflater.createInflater(this.getContext()).inflate(R.layout.gdlotto_jackpot, null);
        content.addView(jackpotView);

        magnum = MagnumGame.GRAND_DRAGON_6D;
        toto6dHeader = createResultHeader(R.drawable.ic_gdlotto, getString(magnum.nameResId), magnum.id);
        toto6dTable = inflateResultLayout(R.layout.toto6d);
        content.addView(toto6dHeader);
        content.addView(toto6dTable);

        magnum = MagnumGame.GRAND_DRAGON_7D;
        gd7dHeader = createResultHeader(R.drawable.ic_gdlotto, getString(magnum.nameResId), magnum.id);
        gd7dTable = inflateResultLayout(R.layout.gdlotto7d);
        content.addView(gd7dHeader);
        content.addView(gd7dTable);
    }

    @Override
    public ResultText createResultData() {
        ResultText td = new ResultText();
        // The body is built by appending each present game's text followed by a blank line. Absent
        // games are skipped, and with none present the body stays empty. This method reads the
        // inherited resultsByKey map, not a passed-in map.
        td.body = "";

        DrawResult gd = resultsByKey.get("gd4d");
        if (gd!=null) {
            td.body += formatMainResult(gd);
            td.body += "\n\n";
        }

        gd = resultsByKey.get("gd6d");
        if (gd!=null) {
            td.body += formatFirstNumber(gd);
            td.body += "\n\n";
        }

        gd = resultsByKey.get("gd7d");
        if (gd!=null) {
            td.body += formatSplitNumber(gd);
            td.body += "\n\n";
        }

        return td;
    }

    @Override
    protected void updateViews(FetchReason reason, Map<String, DrawResult> results) {
        if (gd4dTable==null)
            return;

        DrawResult gd = results.get("gd4d");
        if (gd!=null) {
            // is_new is true only when an earlier result for this game exists, has the same date,
            // and the new one reports isOpen. The first update always gives false. The value is
            // passed on to bind4D.
            boolean is_new = lastGd4d!=null && lastGd4d.getDate().equals(gd.getDate()) && gd.isOpen();
            lastGd4d = gd;

            bindHeader(gd4dHeader, gd.getType(), gd);

            MagnumGame magnum = MagnumGame.GRAND_DRAGON_4D;
            bind4D(magnum, gd, gd4dTable, is_new);


            // Each jackpot value is looked up by a short key and a long key. The prize and payout
            // go through formatMoney while the "$" prefix still sits outside the number group, and
            // the "$" is stripped afterwards.
            String jp = formatMoney(gd.numberAtOrFallback("jz", "jackpotPrize", 0));
            String jw = formatMoney(gd.numberAtOrFallback("jp", "jackpotPayout", 0));
            String pct = gd.numberAtOrFallback("jc", "jackpotPercent", 0);
            String unitPrice = gd.numberAtOrFallback("ju", "jackpotUnit", 0);
            String winCount = gd.numberAtOrFallback("jw", "jackpotWinner", 0);

            jp = StringUtils.replaceAll(jp, "$", "");
            jw = StringUtils.replaceAll(jw, "$", "");
            unitPrice = StringUtils.replaceAll(unitPrice, "$", "");

            // For example, "$1.50/unit" becomes "1.50/unit" above, and this match leaves unitValue
            // "1.50". Text that does not match is used whole.
            Matcher m = UNIT_PRICE_PATTERN.matcher(unitPrice);
            String unitValue = m.matches() ? m.group(1) : unitPrice;

            setTextById(jackpotView, R.id.jackpotPrize, jp);
            setTextById(jackpotView, R.id.jackpotBonus, gd.numberAtOrFallback("jb", "jackpotBonus", 0));

            String drawNo = gd.numberAt("dnj", 0);
            String jackpotNumber = gd.numberAtOrFallback("jn", "jackpotNumber", 0);
            // Only a bare four-character number gets a draw prefix; one already holding ':' is
            // left as it is. For example, drawNo "B" with "1234" gives "B : 1234".
            if (jackpotNumber.indexOf(':')==-1 && jackpotNumber.length()==4) {
                // draws before 2024-08-01 without a draw letter default to "A"
                if (drawNo == null && gd.getDate().compareTo("2024-08-01")<0) {
                    drawNo = "A";
                }
                if (!StringUtils.isEmpty(drawNo)) {
                    jackpotNumber = drawNo + " : " + jackpotNumber;
                }
            }
            setTextById(jackpotView, R.id.jackpotNumber, jackpotNumber);

            // The unit label shows the price with its "/unit" suffix. The info lines spell out the
            // payout as prize times percent and the unit value as payout divided by the number of
            // units.
            setTextById(jackpotView, R.id.jackpotUnit, unitPrice);
            setTextById(jackpotView, R.id.jackpotInfo1, "Number of Units: " + winCount);
            setTextById(jackpotView, R.id.jackpotInfo2, jw + " = " + jp + " x " + pct);
            setTextById(jackpotView, R.id.jackpotInfo3, unitValue + " = " + jw + " / " + winCount);
        }

        gd = results.get("gd6d");
        if (gd!=null) {
            boolean is_new = lastGd6d!=null && lastGd6d.getDate().equals(gd.getDate()) && gd.isOpen();
            lastGd6d = gd;

            bindHeader(toto6dHeader, gd.getType(), gd);

            String numbers = gd.numberAt("numbers", 0);
            MagnumGame magnum = MagnumGame.GRAND_DRAGON_6D;

            DigitsTextView w3d = toto6dTable.findViewById(R.id.toto6d_1);
            // 0.2f*10 gives a letter spacing of 2.0. Every digit view in the 6D and 7D tables uses
            // this same value.
            w3d.setLetterSpacing(0.2f*10);
            // The full number is bound as the top prize, and applyNumberText also receives is_new.
            applyNumberText(magnum, "6", 0, w3d, numbers, is_new);

            w3d = toto6dTable.findViewById(R.id.toto6d_2a);
            w3d.setLetterSpacing(0.2f*10);
            // Each lower prize shows two partial copies of the number. The a view keeps a leading
            // digit range and fills the dropped tail with underscores; the b view fills the
            // dropped head with underscores and keeps a trailing range. The ranges shrink from
            // five digits to two, adding one underscore per step, so both strings stay six
            // characters wide when padToWidth returns to minus from characters.
            setTextAndShow(w3d, padToWidth(numbers, 0,5) + "_");
            w3d = toto6dTable.findViewById(R.id.toto6d_2b);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, "_" + padToWidth(numbers, 1,6));

            w3d = toto6dTable.findViewById(R.id.toto6d_3a);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, padToWidth(numbers, 0,4) + "__");
            w3d = toto6dTable.findViewById(R.id.toto6d_3b);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, "__" + padToWidth(numbers, 2,6));

            w3d = toto6dTable.findViewById(R.id.toto6d_4a);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, padToWidth(numbers, 0, 3) + "___");
            w3d = toto6dTable.findViewById(R.id.toto6d_4b);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, "___" + padToWidth(numbers, 3,6));

            w3d = toto6dTable.findViewById(R.id.toto6d_5a);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, padToWidth(numbers, 0,2) + "____");
            w3d = toto6dTable.findViewById(R.id.toto6d_5b);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, "____" + padToWidth(numbers, 4,6));
        }


        gd = results.get("gd7d");
        if (gd!=null) {
            boolean is_new = lastGd7d!=null && lastGd7d.getDate().equals(gd.getDate()) && gd.isOpen();
            lastGd7d = gd;

            bindHeader(gd7dHeader, gd.getType(), gd);

            String numbers = gd.numberAt("numbers", 0);
            // Only a seven-character number is split: the first six digits go to the plain view
            // and the seventh to the highlighted view. Any other length, or null, leaves both
            // parts null.
            String left = numbers!=null&&numbers.length()==7 ? numbers.substring(0,6) : null;
            String right = numbers!=null&&numbers.length()==7 ? numbers.substring(6,7) : null;

            MagnumGame magnum = MagnumGame.MAGNUM_4D;

            DigitsTextView w3d = gd7dTable.findViewById(R.id.gdlotto7d_num);
            w3d.setLetterSpacing(0.2f*10);
            setTextAndShow(w3d, left);

            DigitsHighlightTextView highlight = gd7dTable.findViewById(R.id.gdlotto7d_anum);
            highlight.setLetterSpacing(0.2f*10);
            setTextAndShow(highlight, right);

            // The pool is formatted like the jackpot prize, with formatMoney first and the "$"
            // removed afterwards.
            String pool = formatMoney(gd.numberAt("jz", 0));
            String prize1 = formatMoney(gd.numberAt("jp1", 0));
            String prize2 = formatMoney(gd.numberAt("jp2", 0));

            pool = StringUtils.replaceAll(pool, "$", "");
            prize1 = StringUtils.replaceAll(prize1, "$", "");
            prize2 = StringUtils.replaceAll(prize2, "$", "");

            TextView tv = gd7dTable.findViewById(R.id.gd7d_pool);
            setTextAndShow(tv, pool);

            // The two prize views and the two winner views are set to GONE on every update.
            View hidden = gd7dTable.findViewById(R.id.gd7d_p1);
            hidden.setVisibility(View.GONE);

            hidden = gd7dTable.findViewById(R.id.gd7d_p2);
            hidden.setVisibility(View.GONE);

            hidden = gd7dTable.findViewById(R.id.gd7d_w1);
            hidden.setVisibility(View.GONE);

            hidden = gd7dTable.findViewById(R.id.gd7d_w2);
            hidden.setVisibility(View.GONE);
        }
    }
}
