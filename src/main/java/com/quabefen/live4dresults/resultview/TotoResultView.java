/*
 * Builds and refreshes a red-background panel of draw results: a 4D table, a zodiac box tied to
 * that 4D draw, 5D and 6D tables, and a jackpot section with up to five number rows. loadTemplate
 * creates every header and body view once and appends them to the container in display order.
 * updateViewWithResults needs those views, so it does nothing until loadTemplate has run. Each
 * section looks up its result by key, keeps the previous one in a last* field to work out an
 * isSame flag, and writes digits through the inherited fill helpers. getShare joins the 4D, 5D, 6D
 * and jackpot share strings from the inherited displayedResults map.
 */
package com.quabefen.live4dresults.resultview;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultType;
import com.quabefen.live4dresults.ui.DigitsTextView;
import com.quabefen.live4dresults.util.NumberUtil;

import java.util.List;
import java.util.Map;

public class TotoResultView extends CustomResultView {
    private View result4d;
    private View header4d;
    private Result last4d;
    /**
     * Date of the last 4D result shown; the zodiac box is visible only while this matches
     * res4dZodiacDate.
     */
    private String res4dDate;

    private View result4dZodiac;
    private Result lastZod;
    /**
     * Set only when a non-zero zodiac value is shown, so it can lag behind lastZod.
     */
    private String res4dZodiacDate;

    private View result5d;
    private View header5d;
    private Result last5d;

    private View result6d;
    private View header6d;
    private Result last6d;

    private View resultjp;
    private View headerjp;
    private Result lastjp;

    /**
     * Maps the codes "1" to "12" to localized zodiac names. Null gives "-", and any other string,
     * such as "0" or "13", is returned unchanged.
     */
    private String getZodiacName(String zod) {
        if(zod == null) return "-";
        switch(zod) {
            case "1": zod = getString(R.string.pmp_zod1); break;
            case "2": zod = getString(R.string.pmp_zod2); break;
            case "3": zod = getString(R.string.pmp_zod3); break;
            case "4": zod = getString(R.string.pmp_zod4); break;
            case "5": zod = getString(R.string.pmp_zod5); break;
            case "6": zod = getString(R.string.pmp_zod6); break;
            case "7": zod = getString(R.string.pmp_zod7); break;
            case "8": zod = getString(R.string.pmp_zod8); break;
            case "9": zod = getString(R.string.pmp_zod9); break;
            case "10": zod = getString(R.string.pmp_zod10); break;
            case "11": zod = getString(R.string.pmp_zod11); break;
            case "12": zod = getString(R.string.pmp_zod12); break;
        }
        return zod;
    }

    /**
     * Same codes as getZodiacName, mapped to drawables; null or any unlisted code falls back to
     * zod_none.
     */
    private int getZodiaResource(String zod) {
        if(zod == null) return R.drawable.zod_none;
        switch(zod) {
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

    /**
     * True as soon as one entry starts with an ASCII digit. An empty string is read as a space and
     * skipped, so ["-", "", "12"] gives true while ["-", ""] gives false.
     */
    private static boolean containsNumbers(List<String> texts) {
        for(String text : texts) {
            char ch = text.length() > 0 ? text.charAt(0) : ' ';
            if (ch < '0' || ch > '9') continue;
            return true;
        }
        return false;
    }

    /**
     * The colour scheme is set in the constructor, so it is in place before any template or result
     * is drawn.
     */
    public TotoResultView() {
        ColorScheme scheme = new ColorScheme();
        scheme.backgroundColor = Color.RED;
        scheme.textColor = Color.WHITE;
        setColorScheme(scheme);
    }

    @Override
    protected void loadTemplate() {
        ViewGroup rootView = getContainer();

        // An announcement, when one exists, is added first and sits above all result sections.
        View announcement = getAnnouncementView("myst", "my");
        if(announcement != null) {
            rootView.addView(announcement);
        }

        // 4D
        header4d = newHeader(R.drawable.logo_toto4d, getString(ResultType.TOTO.nameString), null);
        // The 4D body reuses the shared 3D/4D layout, with its 3D label and result hidden.
        result4d = newResultView(R.layout.generic3d4d);
        CustomResultView.hide(result4d, R.id.table3DLabel);
        CustomResultView.hide(result4d, R.id.table3DResult);
        rootView.addView(header4d);
        rootView.addView(result4d);

        // 4D Zodiac
        result4dZodiac = newResultView(R.layout.toto4dzod);
        rootView.addView(result4dZodiac);

        // 5D
        header5d = newHeader(R.drawable.logo_toto5d, getString(ResultType.TOTO5D.nameString), null);
        result5d = newResultView(R.layout.toto5d);
        rootView.addView(header5d);
        rootView.addView(result5d);

        // 6D
        header6d = newHeader(R.drawable.logo_toto6d, getString(ResultType.TOTO6D.nameString), null);
        result6d = newResultView(R.layout.toto6d);
        rootView.addView(header6d);
        rootView.addView(result6d);

        // JP
        headerjp = newHeader(0, getString(ResultType.TOTOJP.nameString), null);
        resultjp = newResultView(R.layout.totojp);
        rootView.addView(headerjp);
        rootView.addView(resultjp);
    }

    @Override
    protected void updateViewWithResults(Map<String, Result> displayedResults) {
        // Returns early until loadTemplate has created the body views.
        if(result4d == null || result5d == null || result6d == null || resultjp == null) {
            return;
        }

        { // 4D
            // The same pattern repeats in every section below: isSame is true only when the
            // previous result has the same date and the new one is still partial. A complete
            // result, or a new date, always gives false. The flag goes to the highlight helpers.
            Result result = displayedResults.get("toto");
            if (result != null) {
                boolean isSame = false;
                if(last4d != null && last4d.getDate().equals(result.getDate())) {
                    if (result.isPartial()) {
                        isSame = true;
                    }
                }
                last4d = result;
                fillInfo(header4d, result.getType(), result);

                fill4d(ResultType.TOTO, result, result4d, isSame);
                // Recorded after the fill so that the zodiac block below compares against this
                // draw's date.
                res4dDate = result.getDate();
            }
        }

        { // 4D Zodiac
            Result result = displayedResults.get("toto4dzod");
            if (result != null) {
                boolean isSame = false;
                if(lastZod != null && lastZod.getDate().equals(result.getDate())) {
                    if (result.isPartial()) {
                        isSame = true;
                    }
                }
                lastZod = result;
                String zodiac = result.getNumber("zod", 0);
                // A null or "0" zodiac leaves the earlier label, image and res4dZodiacDate in
                // place.
                if(zodiac != null && !"0".equals(zodiac)) {
                    res4dZodiacDate = result.getDate();
                    fillSubviewViewHighlight(ResultType.TOTO4DZODIAC, "z", -1, result4dZodiac, R.id.lblZod, getZodiacName(zodiac), isSame);

                    ImageView imgView = result4dZodiac.findViewById(R.id.imgZod);
                    imgView.setImageResource(getZodiaResource(zodiac));
                }
            }

            // Runs on every update, even when the map has no zodiac result. The box shows only
            // when the zodiac date equals the current 4D date, ignoring case, so a zodiac from an
            // older draw is never paired with a newer 4D result. While res4dZodiacDate is still
            // null, equalsIgnoreCase returns false and the box stays hidden.
            result4dZodiac.setVisibility(
                    res4dDate != null && res4dDate.equalsIgnoreCase(res4dZodiacDate) ? View.VISIBLE : View.GONE);
        }

        { // 5D
            Result result = displayedResults.get("toto5d");
            if (result != null) {
                boolean isSame = false;
                if(last5d != null && last5d.getDate().equals(result.getDate())) {
                    if (result.isPartial()) {
                        isSame = true;
                    }
                }
                last5d = result;
                fillInfo(header5d, result.getType(), result);

                // d1 to d3 show the first three numbers with change highlighting. d4 to d6 are
                // built from the first number only and are filled without highlighting.
                ResultType type = ResultType.TOTO5D;
                DigitsTextView d1 = result5d.findViewById(R.id.toto5d_1); d1.setLetterSpacing(2.0f);
                fillViewHighlight(type, "5", 0, d1, result.getNumber("numbers", 0), isSame);
                DigitsTextView d2 = result5d.findViewById(R.id.toto5d_2); d2.setLetterSpacing(2.0f);
                fillViewHighlight(type, "5", 1, d2, result.getNumber("numbers", 1), isSame);
                DigitsTextView d3 = result5d.findViewById(R.id.toto5d_3); d3.setLetterSpacing(2.0f);
                fillViewHighlight(type, "5", 2, d3, result.getNumber("numbers", 2), isSame);
                DigitsTextView d4 = result5d.findViewById(R.id.toto5d_4); d4.setLetterSpacing(2.0f);
                // The number of underscores equals the start index, so each row keeps five places
                // while dropping one more leading digit. For 12345 the rows read _2345, __345 and
                // ___45.
                fill(d4, "_"+ substringOrSuffixSpace(result.getNumber("numbers", 0), 1, 5));
                DigitsTextView d5 = result5d.findViewById(R.id.toto5d_5); d5.setLetterSpacing(2.0f);
                fill(d5, "__"+ substringOrSuffixSpace(result.getNumber("numbers", 0), 2, 5));
                DigitsTextView d6 = result5d.findViewById(R.id.toto5d_6); d6.setLetterSpacing(2.0f);
                fill(d6, "___"+ substringOrSuffixSpace(result.getNumber("numbers", 0), 3, 5));
            }
        }

        { // 6D
            Result result = displayedResults.get("toto6d");
            if (result != null) {
                boolean isSame = false;
                if(last6d != null && last6d.getDate().equals(result.getDate())) {
                    if (result.isPartial()) {
                        isSame = true;
                    }
                }
                last6d = result;

                fillInfo(header6d, result.getType(), result);

                // Only the first number is used; every 6D row below is cut from it.
                String num = result.getNumber("numbers", 0);
                ResultType type = ResultType.TOTO6D;

                DigitsTextView d1 = result6d.findViewById(R.id.toto6d_1); d1.setLetterSpacing(2.0f);
                fillViewHighlight(type, "6", 0, d1, num, isSame);

                // Each a/b pair keeps six places. The a cell keeps leading digits and pads with
                // trailing underscores, and the b cell keeps the same count of trailing digits
                // after leading underscores. For 123456 the pairs are 12345_/_23456,
                // 1234__/__3456, 123___/___456 and 12____/____56.
                DigitsTextView d2a = result6d.findViewById(R.id.toto6d_2a); d2a.setLetterSpacing(2.0f);
                fill(d2a, substringOrSuffixSpace(num, 0, 5) +"_");
                DigitsTextView d2b = result6d.findViewById(R.id.toto6d_2b); d2b.setLetterSpacing(2.0f);
                fill(d2b, "_"+ substringOrSuffixSpace(num, 1, 6));

                DigitsTextView d3a = result6d.findViewById(R.id.toto6d_3a); d3a.setLetterSpacing(2.0f);
                fill(d3a, substringOrSuffixSpace(num, 0, 4)+"__");
                DigitsTextView d3b = result6d.findViewById(R.id.toto6d_3b); d3b.setLetterSpacing(2.0f);
                fill(d3b, "__"+ substringOrSuffixSpace(num, 2, 6));

                DigitsTextView d4a = result6d.findViewById(R.id.toto6d_4a); d4a.setLetterSpacing(2.0f);
                fill(d4a, substringOrSuffixSpace(num, 0, 3)+"___");
                DigitsTextView d4b = result6d.findViewById(R.id.toto6d_4b); d4b.setLetterSpacing(2.0f);
                fill(d4b, "___"+ substringOrSuffixSpace(num, 3, 6));

                DigitsTextView d5a = result6d.findViewById(R.id.toto6d_5a); d5a.setLetterSpacing(2.0f);
                fill(d5a, substringOrSuffixSpace(num, 0, 2)+"____");
                DigitsTextView d5b = result6d.findViewById(R.id.toto6d_5b); d5b.setLetterSpacing(2.0f);
                fill(d5b, "____"+ substringOrSuffixSpace(num, 4, 6));
            }
        }

        { // JP
            Result result = displayedResults.get("totojp");
            if (result != null) {
                boolean isSame = false;
                if(lastjp != null && lastjp.getDate().equals(result.getDate())) {
                    if (result.isPartial()) {
                        isSame = true;
                    }
                }
                lastjp = result;
                fillInfo(headerjp, result.getType(), result);

                ResultType type = ResultType.TOTOJP;
                // Every jackpot row follows one rule: a null list hides the row, and otherwise the
                // row is shown, sorted through NumberUtil and filled into its fixed set of cell
                // ids. Visibility is set on both branches because the same row views are reused on
                // every update.
                List<String> grand = result.getNumbers("grand", "j663");
                if(grand == null) {
                    resultjp.findViewById(R.id.rowGrand).setVisibility(View.GONE);
                } else {
                    resultjp.findViewById(R.id.rowGrand).setVisibility(View.VISIBLE);
                    NumberUtil.sortLottoNumbersIfComplete(grand, 6, 0, 5);
                    fillLottoWithChangeHighlight(type, "j663", resultjp, new int[]{R.id.grand_0_0, R.id.grand_0_1, R.id.grand_0_2, R.id.grand_0_3, R.id.grand_0_4, R.id.grand_0_5}, grand, isSame);
                }

                List<String> supreme = result.getNumbers("supreme", "j658");
                if(supreme == null) {
                    resultjp.findViewById(R.id.rowSupreme).setVisibility(View.GONE);
                } else {
                    resultjp.findViewById(R.id.rowSupreme).setVisibility(View.VISIBLE);
                    NumberUtil.sortLottoNumbersIfComplete(supreme, 6, 0, 5);
                    fillLottoWithChangeHighlight(type, "j658", resultjp, new int[]{R.id.supreme_0_0, R.id.supreme_0_1, R.id.supreme_0_2, R.id.supreme_0_3, R.id.supreme_0_4, R.id.supreme_0_5}, supreme, isSame);
                }

                List<String> power = result.getNumbers("power", "j655");
                if(power == null) {
                    resultjp.findViewById(R.id.rowPower).setVisibility(View.GONE);
                } else {
                    resultjp.findViewById(R.id.rowPower).setVisibility(View.VISIBLE);
                    NumberUtil.sortLottoNumbersIfComplete(power, 6, 0, 5);
                    fillLottoWithChangeHighlight(type, "j655", resultjp, new int[]{R.id.power_0_0, R.id.power_0_1, R.id.power_0_2, R.id.power_0_3, R.id.power_0_4, R.id.power_0_5}, power, isSame);
                }

                List<String> mega = result.getNumbers("mega", "j652");
                // Mega is the only row that is also hidden when the list is non-null but no entry
                // starts with a digit.
                if(mega == null || !containsNumbers(mega)) {
                    resultjp.findViewById(R.id.rowMega).setVisibility(View.GONE);
                } else {
                    resultjp.findViewById(R.id.rowMega).setVisibility(View.VISIBLE);
                    // Mega is sorted twice, with 6 and then 7 as the first argument, and fills
                    // eight cells, while grand, supreme and power fill six.
                    NumberUtil.sortLottoNumbersIfComplete(mega, 6, 0, 5);
                    NumberUtil.sortLottoNumbersIfComplete(mega, 7, 0, 5);
                    fillLottoWithChangeHighlight(type, "j652", resultjp, new int[]{R.id.mega_0_0, R.id.mega_0_1, R.id.mega_0_2, R.id.mega_0_3, R.id.mega_0_4, R.id.mega_0_5, R.id.mega_0_6, R.id.mega_0_7}, mega, isSame);
                }

                List<String> star = result.getNumbers("star", "j650");
                if(star == null) {
                    resultjp.findViewById(R.id.rowStar).setVisibility(View.GONE);
                } else {
                    resultjp.findViewById(R.id.rowStar).setVisibility(View.VISIBLE);
                    // Star uses only the 7 variant and fills seven cells.
                    NumberUtil.sortLottoNumbersIfComplete(star, 7, 0, 5);
                    fillLottoWithChangeHighlight(type, "j650", resultjp, new int[]{R.id.star_0_0, R.id.star_0_1, R.id.star_0_2, R.id.star_0_3, R.id.star_0_4, R.id.star_0_5, R.id.star_0_6}, star, isSame);
                }
            }
        }
    }

    @Override
    public ResultView.Share getShare() {
        ResultView.Share share = new ResultView.Share();
        // Starts empty so that the += appends below build on a non-null string; with no results
        // the message stays empty.
        share.message = "";

        // Reads the inherited displayedResults field, not a parameter, so it reflects whatever the
        // base class last stored. The zodiac result is not part of the message.
        Result d4Result = displayedResults.get("toto");
        if (d4Result != null) {
            share.message += create4dShareString(d4Result);
            share.message += "\n";
        }

        Result d5Result = displayedResults.get("toto5d");
        if (d5Result != null) {
            share.message += createToto5dShareString(d5Result);
            share.message += "\n";
        }

        Result d6Result = displayedResults.get("toto6d");
        if (d6Result != null) {
            share.message += createToto6dShareString(d6Result);
            share.message += "\n";
        }

        Result jpResult = displayedResults.get("totojp");
        if (jpResult != null) {
            // No newline follows the jackpot part, so the message ends with a newline only when
            // the jackpot result is absent.
            share.message += createTotoJpShareString(jpResult);
        }

        return share;
    }
}
