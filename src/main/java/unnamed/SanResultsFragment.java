/*
 * Shows one STC 4D result. buildTemplate adds an optional notice, a header and the combined 3D/4D
 * layout with its 3D part hidden, and updateViews binds the "san" entry of the result map into it.
 * The last bound result is kept so the next update animates only when the draw date is unchanged
 * and the draw is still open. createResultData turns the same result, read from resultsByKey, into
 * a text body.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;

import java.util.Map;

public class SanResultsFragment extends ResultView
{
    private View sanLayout;
    private View sanLogo;
    private DrawResult sanPrevious;

    public SanResultsFragment() {
        ResultView.ColorScheme sd = new ResultView.ColorScheme();
        // Text color is an opaque ARGB value drawn on a black background.
        sd.textColor = 0xff027e3a;
        sd.backgroundColor = Color.BLACK;
        setColorScheme(sd);
    }

    @Override
    protected void buildTemplate() {
        ViewGroup layout = getContentLayout();

        final String myMagnumCategory = "mysn";
        final String acmMagnumCategory = "my";

        View noticeView = buildNoticeView(myMagnumCategory, acmMagnumCategory);

        if (noticeView != null) {
            layout.addView(noticeView);
        }

        MagnumGame game = MagnumGame.STC_4D;

        sanLogo = createResultHeader(R.drawable.ic_stc, getString(game.nameResId), game.id);

        sanLayout = inflateResultLayout(R.layout.generic3d4d);

        hideViewById(sanLayout, R.id.table3DLabel);
        hideViewById(sanLayout, R.id.table3DResult);

        layout.addView(sanLogo);
        layout.addView(sanLayout);
    }

    @Override
    protected void updateViews(FetchReason reason, Map<String, DrawResult> results) {
        // Skipped until buildTemplate has created the layout.
        if (sanLayout == null) {
            return;
        }

        DrawResult sanResult = results.get("san");
        // Starts false and stays false for the first result seen, since there is no previous date
        // to compare.
        boolean animate = false;

        if (sanResult != null) {
            if (sanPrevious != null)
                animate = sanPrevious.getDate().equals(sanResult.getDate()) && sanResult.isOpen();

            sanPrevious = sanResult;

            bindHeader(sanLogo, sanResult.getType(), sanResult);

            MagnumGame game = MagnumGame.STC_4D;

            // Main, special and consolation rows get 3, 13 and 12 ids; only the special list goes
            // through filterSeparators before binding.
            bindRowNumbers(game, "m", sanLayout, new int[]{
                    R.id.main4d_0, R.id.main4d_1, R.id.main4d_2
            }, sanResult.getNumbers("main"), "m", animate);

            bindRowNumbers(game, "s", sanLayout, new int[]{
                    R.id.special0, R.id.special1, R.id.special2, R.id.special3, R.id.special4, R.id.special5,
                    R.id.special6, R.id.special7, R.id.special8, R.id.special9, R.id.special10, R.id.special11,
                    R.id.special12
            }, filterSeparators(sanResult, sanResult.getNumbers("special")), "s", animate);

            bindRowNumbers(game, "c", sanLayout, new int[]{
                    R.id.consolation0, R.id.consolation1, R.id.consolation2,
                    R.id.consolation3, R.id.consolation4, R.id.consolation5,
                    R.id.consolation6, R.id.consolation7, R.id.consolation8,
                    R.id.consolation9, R.id.consolation10, R.id.consolation11
            }, sanResult.getNumbers("consolation"), "c", animate);
        }
    }

    @Override
    public LotteryResultFragment.ResultText createResultData() {
        LotteryResultFragment.ResultText result = new LotteryResultFragment.ResultText();
        result.body = "";
        DrawResult sanResult = resultsByKey.get("san");
        // With no "san" result the body is the empty string.
        if (sanResult != null) {
            result.body += formatMainResult(sanResult);
            result.body += "\n";
        }
        return result;
    }
}
