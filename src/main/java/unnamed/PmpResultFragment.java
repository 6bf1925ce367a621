/*
 * Displays two result blocks inside a ResultView: a 3D/4D block and a 3+3D block whose bonus slots
 * show zodiac names and images. buildTemplate must run first to create the header and layout
 * views. updateViews then reads the "pmp" and "pmp3p3d" entries of the results map and binds each
 * into its block. It remembers each block's last result to decide whether main numbers are
 * refreshed. createResultData builds text from the "pmp" entry only. The constructor sets blue
 * text on white.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quabefen.live4dresults.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PmpResultFragment extends ResultView {
    private View pmpLayoutView;
    private View pmpView;

    // PMP 3+3D
    private View pmp3p3dLayoutView;
    private View pmp3p3dView;

    /**
     * One per block, so each block compares its new result's date with its own previous result.
     */
    private DrawResult lastPmpResult;
    private DrawResult lastPmp3p3dResult;

    public PmpResultFragment() {
        ColorScheme cs = new ColorScheme();
        cs.textColor = 0xFF0000BB;
        cs.backgroundColor = 0xFFFFFFFF;
        setColorScheme(cs);
    }

    /**
     * Maps bonus codes "1" through "12" to their zodiac name strings. Null shows "-", and any
     * other code is shown as given, so "13" stays "13".
     */
    private String zodiacName(String i) {
        if (i == null) return "-";

        switch (i) {
            case "1":
                return getString(R.string.pmp_zod1);
            case "2":
                return getString(R.string.pmp_zod2);
            case "3":
                return getString(R.string.pmp_zod3);
            case "4":
                return getString(R.string.pmp_zod4);
            case "5":
                return getString(R.string.pmp_zod5);
            case "6":
                return getString(R.string.pmp_zod6);
            case "7":
                return getString(R.string.pmp_zod7);
            case "8":
                return getString(R.string.pmp_zod8);
            case "9":
                return getString(R.string.pmp_zod9);
            case "10":
                return getString(R.string.pmp_zod10);
            case "11":
                return getString(R.string.pmp_zod11);
            case "12":
                return getString(R.string.pmp_zod12);
            default:
                return i;
        }
    }

    @Override
    protected void buildTemplate() {
        View v;
        ViewGroup contentLayoutView = getContentLayout();

        // A null notice view means no notice is added.
        v = buildNoticeView("mydm", "my");
        if (v != null) contentLayoutView.addView(v);

        MagnumGame game = MagnumGame.DAMACAI_1P3D;
        pmpView = createResultHeader(R.drawable.logo_damacai4d, getString(game.nameResId), game.id);
        pmpLayoutView = inflateResultLayout(R.layout.generic3d4d);
        contentLayoutView.addView(pmpView);
        contentLayoutView.addView(pmpLayoutView);

        // The 3+3D block uses its own damacai3p3d layout. updateViews looks up its main6d,
        // special, consolation, bonus and bonus image ids inside that view.
        game = MagnumGame.DAMACAI_3P3D;
        pmp3p3dView = createResultHeader(R.drawable.ic_damaci3p3d, getString(game.nameResId), game.id);
        pmp3p3dLayoutView = inflateResultLayout(R.layout.damacai3p3d);
        contentLayoutView.addView(pmp3p3dView);
        contentLayoutView.addView(pmp3p3dLayoutView);
    }

    @Override
    public ResultText createResultData() {
        ResultText res = new ResultText();
        res.body = "";

        DrawResult pmpResult;
        // Only the 1+3D result contributes text, followed by a newline. Without it the body stays
        // empty.
        pmpResult = resultsByKey.get("pmp");
        if (pmpResult != null) {
            res.body += formatMainResult(pmpResult);
            res.body += "\n";
        }

        return res;
    }


    /**
     * Uses the same codes as zodiacName but returns drawables. Null and unknown codes both get
     * zod_none, whereas zodiacName echoes unknown codes back.
     */
    private int zodiacImage(String i) {
        if (i == null) return R.drawable.zod_none;

        switch (i) {
            case "1":
                return R.drawable.zod_rat;
            case "2":
                return R.drawable.zod_ox;
            case "3":
                return R.drawable.zod_tiger;
            case "4":
                return R.drawable.zod_rabbit;
            case "5":
                return R.drawable.zod_dragon;
            case "6":
                return R.drawable.zod_snake;
            case "7":
                return R.drawable.zod_horse;
            case "8":
                return R.drawable.zod_goat;
            case "9":
                return R.drawable.zod_monkey;
            case "10":
                return R.drawable.zod_rooster;
            case "11":
                return R.drawable.zod_dog;
            case "12":
                return R.drawable.zod_pig;

            default:
                return R.drawable.zod_none;
        }
    }

    // A bit nasty as it is going to call all updates all the time regardless of what was last updated
    @Override
    protected void updateViews(FetchReason reason, Map<String, DrawResult> _resultsByKey) {
        // Both blocks must have been built; if either layout is missing, nothing is bound.
        if (pmpLayoutView == null) return;
        if (pmp3p3dLayoutView == null) return;

        DrawResult pmpResult;
        boolean updateMainNumbers;

        // Each block is bound only when its key is present, so a missing entry leaves that block
        // and its remembered result unchanged.
        pmpResult = _resultsByKey.get("pmp");
        if (pmpResult != null) {
            // The same rule is used for both blocks: true only when a previous result exists, its
            // date equals the new one, and the new result is open.
            updateMainNumbers = (lastPmpResult != null) && lastPmpResult.getDate().equals(pmpResult.getDate()) && pmpResult.isOpen();
            lastPmpResult = pmpResult;

            bindHeader(pmpView, pmpResult.getType(), pmpResult);
            bind3D(MagnumGame.DAMACAI_1P3D, pmpResult, pmpLayoutView, updateMainNumbers);
            bind4D(MagnumGame.DAMACAI_1P3D, pmpResult, pmpLayoutView, updateMainNumbers);
        }

        pmpResult = _resultsByKey.get("pmp3p3d");
        if (pmpResult != null) {
            updateMainNumbers = (lastPmp3p3dResult != null) && lastPmp3p3dResult.getDate().equals(pmpResult.getDate()) && pmpResult.isOpen();
            lastPmp3p3dResult = pmpResult;

            bindHeader(pmp3p3dView, pmpResult.getType(), pmpResult);
            // The id arrays fix the slot count per row: 3 main, 13 special and 12 consolation.
            // Numbers pass through formatNumbers first, so six-digit values show with a space.
            bindNumbersWithRows(MagnumGame.DAMACAI_3P3D, "m", pmp3p3dLayoutView, new int[]{R.id.main6d_0, R.id.main6d_1, R.id.main6d_2}, formatNumbers(pmpResult.getNumbers("main")), updateMainNumbers);
            bindNumbersWithRows(MagnumGame.DAMACAI_3P3D, "s", pmp3p3dLayoutView, new int[]{R.id.special0, R.id.special1, R.id.special2, R.id.special3, R.id.special4, R.id.special5, R.id.special6, R.id.special7, R.id.special8, R.id.special9, R.id.special10, R.id.special11, R.id.special12}, formatNumbers(pmpResult.getNumbers("special")), updateMainNumbers);
            bindNumbersWithRows(MagnumGame.DAMACAI_3P3D, "c", pmp3p3dLayoutView, new int[]{R.id.consolation0, R.id.consolation1, R.id.consolation2, R.id.consolation3, R.id.consolation4, R.id.consolation5, R.id.consolation6, R.id.consolation7, R.id.consolation8, R.id.consolation9, R.id.consolation10, R.id.consolation11}, formatNumbers(pmpResult.getNumbers("consolation")), updateMainNumbers);

            // Bonus codes are read with numberAtOrFallback using keys "b" and "bonus" at indices
            // 0–2. They are turned into zodiac names for the text slots; the same codes then pick
            // the three bonus images.
            bindSingleNumber(MagnumGame.DAMACAI_3P3D, "b", 0, pmp3p3dLayoutView, R.id.bonus_0, zodiacName(pmpResult.numberAtOrFallback("b", "bonus", 0)), updateMainNumbers);
            bindSingleNumber(MagnumGame.DAMACAI_3P3D, "b", 1, pmp3p3dLayoutView, R.id.bonus_1, zodiacName(pmpResult.numberAtOrFallback("b", "bonus", 1)), updateMainNumbers);
            bindSingleNumber(MagnumGame.DAMACAI_3P3D, "b", 2, pmp3p3dLayoutView, R.id.bonus_2, zodiacName(pmpResult.numberAtOrFallback("b", "bonus", 2)), updateMainNumbers);

            ((ImageView) (pmp3p3dLayoutView.findViewById(R.id.imgBonus1))).setImageResource(zodiacImage(pmpResult.numberAtOrFallback("b", "bonus", 0)));
            ((ImageView) (pmp3p3dLayoutView.findViewById(R.id.imgBonus2))).setImageResource(zodiacImage(pmpResult.numberAtOrFallback("b", "bonus", 1)));
            ((ImageView) (pmp3p3dLayoutView.findViewById(R.id.imgBonus3))).setImageResource(zodiacImage(pmpResult.numberAtOrFallback("b", "bonus", 2)));
        }
    }

    /**
     * Splits only six-character values into two groups of three, so "123456" becomes "123 456".
     * Null becomes "", and other lengths are returned unchanged.
     */
    private static final String formatNumber(String n) {
        if (n == null) return "";
        if (n.length() == 6) return n.substring(0, 3) + " " + n.substring(3);
        return n;
    }

    /**
     * A null list is returned as null. Otherwise it returns a new list of the same size and order,
     * with each entry passed through formatNumber.
     */
    private static final List<String> formatNumbers(List<String> numbers) {
        if (numbers == null) return numbers;

        ArrayList<String> list = new ArrayList<>(numbers.size());
        for (String i : numbers) {
            list.add(formatNumber(i));
        }
        return list;
    }
}
