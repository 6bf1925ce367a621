/*
 * Shows a single cash sweep result block inside a ResultView. The constructor sets green text on
 * white. buildTemplate adds an optional notice, a header and a 3D/4D layout. updateViews later
 * binds the "cashsweep" entry of the results map into those views, and createResultData gives the
 * text form of the same entry, or an empty body when it is absent.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;

import java.util.Map;

public class CashSweepResultFragment extends ResultView {
    private View cashsweepLayoutView;
    private View cashsweepView;

    private DrawResult lastCashsweepResult;

    public CashSweepResultFragment() {
        ColorScheme cs = new ColorScheme();
        cs.textColor = 0xFF1A851B;
        cs.backgroundColor = 0xFFFFFFFF;
        setColorScheme(cs);
    }

    @Override
    protected void buildTemplate() {
        ViewGroup contentLayoutView = getContentLayout();

        View v;

        // buildNoticeView can return null, in which case no notice is added.
        v = buildNoticeView("mysr", "my");
        if (v != null) contentLayoutView.addView(v);

        MagnumGame game = MagnumGame.SARAWAK_CASH_SWEEP;
        cashsweepView = createResultHeader(R.drawable.ic_cashsweep, getContext().getString(game.nameResId), game.id);
        cashsweepLayoutView = inflateResultLayout(R.layout.generic3d4d);
        contentLayoutView.addView(cashsweepView);
        contentLayoutView.addView(cashsweepLayoutView);
    }

    @Override
    public ResultText createResultData() {
        ResultText res = new ResultText();
        res.body = "";

        DrawResult cashsweepResult;
        cashsweepResult = resultsByKey.get("cashsweep");
        if (cashsweepResult != null) {
            res.body += formatMainResult(cashsweepResult);
        }

        return res;
    }

    @Override
    protected void updateViews(FetchReason reason, Map<String, DrawResult> _resultsByKey) {
        // The views exist only after buildTemplate has run; any update before that is ignored.
        if (cashsweepLayoutView == null) return;

        DrawResult cashsweepResult;
        boolean updateMainNumbers;

        // When the map has no "cashsweep" entry, the views and the remembered result are left as
        // they were.
        cashsweepResult = _resultsByKey.get("cashsweep");
        if (cashsweepResult != null) {
            // True only when a previous result exists, it has the same date, and the new result is
            // still open. The first result, or one with a new date, gives false. The last result
            // is then replaced for the next comparison.
            updateMainNumbers = (lastCashsweepResult != null) && lastCashsweepResult.getDate().equals(cashsweepResult.getDate()) && cashsweepResult.isOpen();
            lastCashsweepResult = cashsweepResult;

            bindHeader(cashsweepView, cashsweepResult.getType(), cashsweepResult);
            bind3D(MagnumGame.SARAWAK_CASH_SWEEP, cashsweepResult, cashsweepLayoutView, updateMainNumbers);
            bind4D(MagnumGame.SARAWAK_CASH_SWEEP, cashsweepResult, cashsweepLayoutView, updateMainNumbers);
        }
    }
}
