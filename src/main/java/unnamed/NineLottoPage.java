/*
 * Renders four 9 Lotto result sections on a ResultView page: 4D, 6D, 7D and Super Jackpot.
 * buildTemplate creates a header view and a content view for each game and adds them in display
 * order. updateViews later reads draws from a map keyed "nl4d", "nl6d", "nl7d" and "nlsj", binds
 * them into those views, and keeps the last draw per game to decide staleness. The Super Jackpot
 * section is derived from the 4D and 7D draws together and is hidden unless both qualify.
 * createResultData turns resultsByKey into shareable text.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.ui.DigitsTextView;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presents the results for the 9 Lotto games.
 */
public class NineLottoPage extends ResultView {

    /**
     * Previous draw per game, whose date is compared with the next incoming draw to compute
     * isStale in updateViews.
     */
    private DrawResult lastNl4dResult;
    private DrawResult lastNl6dResult;
    private DrawResult lastNl7dResult;
    private DrawResult lastSjpResult;


    /**
     * Each game has a header ("Section") and body ("Content") view; all stay null until
     * buildTemplate runs.
     */
    private View nl4dSection;
    private View nl4dContent;
    private View nl7dSection;
    private View nl7dContent;
    private View sjpSection;
    private View sjpContent;
    private View toto6dSection;
    private View toto6dContent;

    /**
     * Fully opaque ARGB text colour on a white background, applied to the whole page.
     */
    public NineLottoPage() {
        super();
        ColorScheme scheme = new ColorScheme();
        scheme.textColor = 0xffe7402f;
        scheme.backgroundColor = Color.WHITE;
        setColorScheme(scheme);
    }

    @Override
    protected void buildTemplate() {
        ViewGroup content = getContentLayout();

        // notice view
        View noticeView = buildNoticeView("khnl", "kh");
        // buildNoticeView can return null, in which case the page starts directly with the result
        // sections.
        if (noticeView != null) {
            content.addView(noticeView);
        }

        // result views
        MagnumGame g1 = MagnumGame.NINE_LOTTO_4D;
        nl4dSection = createResultHeader(R.drawable.ic_ninelotto, getString(g1.nameResId), g1.id);
        nl4dContent = inflateResultLayout(R.layout.generic3d4d);
        // The shared generic3d4d layout also holds a 3D table; hiding its label and result leaves
        // only the 4D part visible.
        hideViewById(nl4dContent, R.id.table3DLabel);
        hideViewById(nl4dContent, R.id.table3DResult);

        MagnumGame g2 = MagnumGame.NINE_LOTTO_6D;
        toto6dSection = createResultHeader(R.drawable.ic_ninelotto, getString(g2.nameResId), g2.id);
        toto6dContent = inflateResultLayout(R.layout.toto6d);

        MagnumGame g3 = MagnumGame.NINE_LOTTO_7D;
        nl7dSection = createResultHeader(R.drawable.ic_ninelotto, getString(g3.nameResId), g3.id);
        nl7dContent = inflateResultLayout(R.layout.ninelotto7d);

        // Super Jackpot combines the 7D number with the 4D prizes.
        MagnumGame g4 = MagnumGame.NINE_LOTTO_SUPER_JACKPOT;
        sjpSection = createResultHeader(R.drawable.ic_ninelotto, getString(g4.nameResId), g4.id);
        sjpContent = inflateResultLayout(R.layout.ninelottosjp);

        // Views are added in pairs, so the on-screen order is 4D, 6D, 7D, then Super Jackpot,
        // which differs from the order they were created in.
        content.addView(nl4dSection);
        content.addView(nl4dContent);
        content.addView(toto6dSection);
        content.addView(toto6dContent);
        content.addView(nl7dSection);
        content.addView(nl7dContent);
        content.addView(sjpSection);
        content.addView(sjpContent);
    }

    @Override
    protected void updateViews(FetchReason method, Map<String, DrawResult> data) {
        boolean isStale;

        // updateViews can run before buildTemplate; a null content view means no views exist yet,
        // so nothing is bound.
        if (nl4dContent == null) {
            return;
        }

        // main
        DrawResult dr = data.get("nl4d");
        if (dr != null) {
            // Stale means same date as the previously seen draw and still open, e.g. previous
            // "2023-01-05" and new "2023-01-05" with isOpen() true gives true; the flag is passed
            // on to bind4D.
            isStale = (lastNl4dResult != null && lastNl4dResult.getDate().equals(dr.getDate()) && dr.isOpen());
            lastNl4dResult = dr;
            bindHeader(nl4dSection, dr.getType(), dr);
            bind4D(MagnumGame.NINE_LOTTO_4D, dr, nl4dContent, isStale);
        }

        // 6D
        dr = data.get("nl6d");
        if (dr != null) {
            isStale = (lastNl6dResult != null && lastNl6dResult.getDate().equals(dr.getDate()) && dr.isOpen());
            lastNl6dResult = dr;
            bindHeader(toto6dSection, dr.getType(), dr);

            // The whole 6D prize table is derived from this single winning number, the first entry
            // of "numbers".
            String monInput = dr.numberAt("numbers", 0);
            MagnumGame g2 = MagnumGame.NINE_LOTTO_6D;

            DigitsTextView d6d1 = toto6dContent.findViewById(R.id.toto6d_1);
            d6d1.setLetterSpacing(2.0f);
            // Only the first prize goes through applyNumberText with the staleness flag; the lower
            // tiers below are set directly.
            applyNumberText(g2, "6", 0, d6d1, monInput, isStale);

            DigitsTextView d6d2a = toto6dContent.findViewById(R.id.toto6d_2a);
            d6d2a.setLetterSpacing(2.0f);
            // Second tier: the a view appends one underscore after padToWidth(monInput, 0, 5) and
            // the b view prepends one before padToWidth(monInput, 1, 6); each later tier adds one
            // more underscore and moves both bounds by one, reaching four underscores in the fifth
            // tier.
            setTextAndShow(d6d2a, padToWidth(monInput, 0, 5) + "_");
            DigitsTextView d6d2b = toto6dContent.findViewById(R.id.toto6d_2b);
            d6d2b.setLetterSpacing(2.0f);
            setTextAndShow(d6d2b, "_" + padToWidth(monInput, 1, 6));

            DigitsTextView d6d3a = toto6dContent.findViewById(R.id.toto6d_3a);
            d6d3a.setLetterSpacing(2.0f);
            setTextAndShow(d6d3a, padToWidth(monInput, 0, 4) + "__");
            DigitsTextView d6d3b = toto6dContent.findViewById(R.id.toto6d_3b);
            d6d3b.setLetterSpacing(2.0f);
            setTextAndShow(d6d3b, "__" + padToWidth(monInput, 2, 6));

            DigitsTextView d6d4a = toto6dContent.findViewById(R.id.toto6d_4a);
            d6d4a.setLetterSpacing(2.0f);
            setTextAndShow(d6d4a, padToWidth(monInput, 0, 3) + "___");
            DigitsTextView d6d4b = toto6dContent.findViewById(R.id.toto6d_4b);
            d6d4b.setLetterSpacing(2.0f);
            setTextAndShow(d6d4b, "___" + padToWidth(monInput, 3, 6));

            DigitsTextView d6d5a = toto6dContent.findViewById(R.id.toto6d_5a);
            d6d5a.setLetterSpacing(2.0f);
            setTextAndShow(d6d5a, padToWidth(monInput, 0, 2) + "____");
            DigitsTextView d6d5b = toto6dContent.findViewById(R.id.toto6d_5b);
            d6d5b.setLetterSpacing(2.0f);
            setTextAndShow(d6d5b, "____" + padToWidth(monInput, 4, 6));
        }

        // 7D
        dr = data.get("nl7d");
        if (dr != null) {
            isStale = (lastNl7dResult != null && lastNl7dResult.getDate().equals(dr.getDate()) && dr.isOpen());
            lastNl7dResult = dr;
            bindHeader(nl7dSection, dr.getType(), dr);

            String numStr = dr.numberAt("numbers", 0);
            // The 7D number is split only when it has exactly 7 characters, e.g. "1234567" gives
            // "123456" and "7"; a null or other-length value leaves both parts null.
            String mainTips = (numStr != null && numStr.length() == 7 ? numStr.substring(0, 6) : null);
            String extra = (numStr != null && numStr.length() == 7 ? numStr.substring(6, 7) : null);

            MagnumGame g4 = MagnumGame.MAGNUM_4D;

            DigitsTextView numTextView = nl7dContent.findViewById(R.id.ninelotto7d_num);
            numTextView.setLetterSpacing(2f);
            setTextAndShow(numTextView, mainTips);

            DigitsTextView anumTextView = nl7dContent.findViewById(R.id.ninelotto7d_anum);
            anumTextView.setLetterSpacing(2f);
            setTextAndShow(anumTextView, extra);

            // The "jz" jackpot text goes through formatAmount and then has its "$" removed, so
            // "$1234567.5" is displayed as "1,234,567.50" under an English default locale.
            String pool7d = formatAmount(dr.numberAt("jz", 0));
            pool7d = StringUtils.replaceAll(pool7d, "$", "");
            TextView jackpot7dTextView = nl7dContent.findViewById(R.id.nl7d_pool);
            setTextAndShow(jackpot7dTextView, pool7d);
        }

        // super jackpot
        DrawResult dr4d = data.get("nl4d");
        DrawResult dr7d = data.get("nl7d");
        // Both draws must be settled and share a date on or after the cutoff; String.compareTo
        // orders these dates chronologically only while they use the zero-padded year-month-day
        // form of the literal.
        if (dr4d != null && dr7d != null && dr4d.isSettled() && dr7d.isSettled() && dr4d.getDate().equals(dr7d.getDate()) && dr4d.getDate().compareTo("2022-12-08") >= 0) {
            DrawResult drSjp = data.get("nlsj");
            // The pool text is only replaced when an "nlsj" draw exists for the same date;
            // otherwise the view keeps whatever it showed before.
            if (drSjp != null && drSjp.getDate().equals(dr4d.getDate())) {
                lastSjpResult = drSjp;
                TextView jackpotSjpTextView = sjpContent.findViewById(R.id.nlsjp_pool);
                setTextAndShow(jackpotSjpTextView, formatAmount(drSjp.numberAt("js", 0)));
            }

            // The header uses the "nlsj" type but takes its other details from the 7D draw.
            bindHeader(sjpSection, "nlsj", dr7d);

            // Each of the three tiers shows the same six 7D digits and seventh digit, then one 4D
            // main prize: index 0 for grand, 1 for super and 2 for minor.
            String input7d = dr7d.numberAt("numbers", 0);
            String sft4 = (input7d != null && input7d.length() == 7 ? input7d.substring(0, 6) : null);
            String sftA = (input7d != null && input7d.length() == 7 ? input7d.substring(6, 7) : null);
            String sft6 = dr4d.numberAt("main", 0);
            String sft7 = dr4d.numberAt("main", 1);
            String sft1 = dr4d.numberAt("main", 2);

            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_grand_1), sft4);
            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_grand_2), sftA);
            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_grand_3), sft6);

            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_super_1), sft4);
            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_super_2), sftA);
            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_super_3), sft7);

            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_minor_1), sft4);
            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_minor_2), sftA);
            setTextAndShow((DigitsTextView) sjpContent.findViewById(R.id.ninelottosjp_minor_3), sft1);

            sjpSection.setVisibility(View.VISIBLE);
            sjpContent.setVisibility(View.VISIBLE);
        } else {
            // If any condition fails, the whole Super Jackpot section is hidden, including a pool
            // value set earlier.
            sjpSection.setVisibility(View.GONE);
            sjpContent.setVisibility(View.GONE);
        }
    }

    @Override
    public LotteryResultFragment.ResultText createResultData() {
        // Reads resultsByKey rather than the map given to updateViews; each present game adds its
        // text plus a blank line, the Super Jackpot is not included, and the body is "" when no
        // game is present.
        LotteryResultFragment.ResultText result = new LotteryResultFragment.ResultText();
        result.body = "";

        DrawResult dd = resultsByKey.get("nl4d");
        if (dd != null) {
            result.body += formatMainResult(dd);
            result.body += "\n\n";
        }

        dd = resultsByKey.get("nl6d");
        if (dd != null) {
            result.body += formatFirstNumber(dd);
            result.body += "\n\n";
        }

        dd = resultsByKey.get("nl7d");
        if (dd != null) {
            result.body += formatSplitNumber(dd);
            result.body += "\n\n";
        }

        return result;
    }

    /**
     * Matches text such as "$2.50/unit", with group 1 capturing the digits and dots of the price.
     */
    private static Pattern unitPricePattern = Pattern.compile("\\$([\\d\\.]+)/unit");

    // Splits an amount into prefix, number and suffix.
    private static Pattern amountPattern = Pattern.compile("([^\\d.]*)([\\d\\.]+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // Returns the original text if it does not match the amount pattern.
    private static String formatAmount(String text) {
        if (text == null) {
            return "";
        }

        Matcher matcher = amountPattern.matcher(text);
        if (!matcher.matches()) {
            return text;
        }

        double amt = Double.parseDouble(matcher.group(2));
        // The separators follow the default Locale, which AppUtils.setLocale changes, so the
        // output can differ from the example above.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        // "$1234.5 est." splits into "$", "1234.5" and " est." and becomes "$1,234.50 est."; the
        // pattern always yields grouping and two decimals, so 1234.567 becomes "1,234.57".
        return matcher.group(1) + df.format(amt) + matcher.group(3);
    }
}
