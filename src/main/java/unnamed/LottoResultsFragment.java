/*
 * Shows five Sabah draw results on one screen (3D, 4D, Lotto, Lotto 6 and Lotto 5), each as a
 * header view followed by an inflated result layout. buildTemplate creates these views in that
 * order and keeps them in fields. updateViews then looks up each result by key in the given map,
 * binds it into its views and remembers it as that game's previous result, so the next update can
 * decide whether to animate. createResultData builds a text body from resultsByKey covering only
 * the first three games.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;

import java.util.List;
import java.util.Map;

public class LottoResultsFragment extends ResultView
{
    private View sab3dLayout;
    private View sabLayout;
    private View sab3dLogo;
    private View sabLogo;
    private DrawResult sab3dPrevious;
    private DrawResult sabPrevious;

    private View lottoLayout;
    private View lottoView;

    private View lotto6Layout;
    private View lotto6View;
    private View lotto5Layout;
    private View lotto5View;

    public LottoResultsFragment() {
        ResultView.ColorScheme sd = new ResultView.ColorScheme();
        // Text color is an opaque ARGB value drawn on a black background.
        sd.textColor = 0xffbf1517;
        sd.backgroundColor = Color.BLACK;
        setColorScheme(sd);
    }

    final float scale = 2f;

    @Override
    protected void buildTemplate() {
        // The order of addView calls sets the order on screen: the optional notice, then a header
        // and a layout for each game.
        ViewGroup layout = getContentLayout();

        final String myMagnumCategory = "mysb";
        final String acmMagnumCategory = "my";

        // The notice is added only when buildNoticeView returns non-null; the two category strings
        // are passed straight to it.
        View noticeView = buildNoticeView(myMagnumCategory, acmMagnumCategory);

        if (noticeView != null) {
            layout.addView(noticeView);
        }

        MagnumGame game;

        game = MagnumGame.SABAH_3D;

        // Each header is built from the game's drawable, its name string and its id.
        sab3dLogo = createResultHeader(R.drawable.logo_sab3d, getString(game.nameResId), game.id);

        sab3dLayout = inflateResultLayout(R.layout.generic3d);

        layout.addView(sab3dLogo);
        layout.addView(sab3dLayout);

        game = MagnumGame.SABAH_4D;

        sabLogo = createResultHeader(R.drawable.logo_sab4d, getString(game.nameResId), game.id);

        sabLayout = inflateResultLayout(R.layout.generic3d4d);

        // The 4D game reuses the combined 3D/4D layout, so its 3D label and table are hidden.
        hideViewById(sabLayout, R.id.table3DLabel);
        hideViewById(sabLayout, R.id.table3DResult);

        layout.addView(sabLogo);
        layout.addView(sabLayout);

        game = MagnumGame.SABAH_LOTTO;
        lottoView = createResultHeader(R.drawable.logo_sablotto, getString(game.nameResId), game.id);
        lottoLayout = inflateResultLayout(R.layout.genericlotto);

        layout.addView(lottoView);
        layout.addView(lottoLayout);

        game = MagnumGame.SABAH_LOTTO_6;
        // Lotto 6 and Lotto 5 share the Lotto logo but use their own layouts and name strings.
        lotto6View = createResultHeader(R.drawable.logo_sablotto, getString(game.nameResId), game.id);
        lotto6Layout = inflateResultLayout(R.layout.sablotto6);

        layout.addView(lotto6View);
        layout.addView(lotto6Layout);

        game = MagnumGame.SABAH_LOTTO_5;
        lotto5View = createResultHeader(R.drawable.logo_sablotto, getString(game.nameResId), game.id);
        lotto5Layout = inflateResultLayout(R.layout.sablotto5);

        layout.addView(lotto5View);
        layout.addView(lotto5Layout);
    }

    final String separator = "_";

    private DrawResult lottoPrevious;
    private DrawResult lotto6Previous;
    private DrawResult lotto5Previous;

    @Override
    protected void updateViews(FetchReason reason, Map<String, DrawResult> results) {
        // Returns without binding when buildTemplate has not yet created the 3D, 4D or Lotto
        // layouts.
        if (sab3dLayout == null || sabLayout == null || lottoLayout == null) {
            return;
        }

        DrawResult sab3dResult = results.get("sab3d");
        boolean animate;

        if (sab3dResult != null) {
            // animate is true only when a previous result exists, it has the same draw date as the
            // new one, and the new one is still open; for example a repeat update of today's open
            // draw animates, while the first result or a new date does not.
            animate = sab3dPrevious != null
                    && sab3dPrevious.getDate().equals(sab3dResult.getDate()) && sab3dResult.isOpen();

            // Stored as the baseline for the date comparison on the next call.
            sab3dPrevious = sab3dResult;

            bindHeader(sab3dLogo, sab3dResult.getType(), sab3dResult);

            MagnumGame game = MagnumGame.SABAH_3D;

            bind3D(game, sab3dResult, sab3dLayout, animate);
        }

        // Each game block below follows the same pattern; a key missing from the map leaves that
        // game's views and previous result unchanged.
        DrawResult sabResult = results.get("sab");
        if (sabResult != null) {
            animate = sabPrevious != null
                    && sabPrevious.getDate().equals(sabResult.getDate()) && sabResult.isOpen();

            sabPrevious = sabResult;

            bindHeader(sabLogo, sabResult.getType(), sabResult);

            MagnumGame game = MagnumGame.SABAH_4D;

            bind4D(game, sabResult, sabLayout, animate);
        }

        DrawResult lottoResult = results.get("sablotto");
        if (lottoResult != null) {
            animate = lottoPrevious != null
                    && lottoPrevious.getDate().equals(lottoResult.getDate()) && lottoResult.isOpen();

            lottoPrevious = lottoResult;

            bindHeader(lottoView, lottoResult.getType(), lottoResult);

            List<String> numbers = lottoResult.getNumbers("numbers");
            final int separatorIndex = 6;
            // The separator goes in before sorting, so the positions passed to sortNumericRange
            // refer to the list that already holds it.
            List<String> lottoNumbers = insertSeparator(numbers, separatorIndex);
            NumericStrings.sortNumericRange(lottoNumbers, 7, 0, 5);

            MagnumGame game = MagnumGame.SABAH_LOTTO;
            // lottoNumbers is bound in order to the eight ids lotto0 to lotto7.
            bindNumbers(game, "n", lottoLayout, new int[]{
                    R.id.lotto0, R.id.lotto1, R.id.lotto2, R.id.lotto3, R.id.lotto4, R.id.lotto5,
                    R.id.lotto6, R.id.lotto7
            }, lottoNumbers, animate);
        }

        DrawResult lotto6Result = results.get("sablotto6");
        if (lotto6Result != null) {
            animate = lotto6Previous != null
                    && lotto6Previous.getDate().equals(lotto6Result.getDate()) && lotto6Result.isOpen();

            lotto6Previous = lotto6Result;

            bindHeader(lotto6View, lotto6Result.getType(), lotto6Result);

            MagnumGame game = MagnumGame.SABAH_LOTTO_6;
            // Lotto 6 binds five groups, g1 to g5, each under its own key into six ids, and all
            // groups share one animate flag.
            bindNumbers(game, "g1", lotto6Layout, new int[]{
                    R.id.g1d0, R.id.g1d1, R.id.g1d2, R.id.g1d3, R.id.g1d4, R.id.g1d5
            }, lotto6Result.getNumbers("g1"), animate);

            bindNumbers(game, "g2", lotto6Layout, new int[]{
                    R.id.g2d0, R.id.g2d1, R.id.g2d2, R.id.g2d3, R.id.g2d4, R.id.g2d5
            }, lotto6Result.getNumbers("g2"), animate);

            bindNumbers(game, "g3", lotto6Layout, new int[]{
                    R.id.g3d0, R.id.g3d1, R.id.g3d2, R.id.g3d3, R.id.g3d4, R.id.g3d5
            }, lotto6Result.getNumbers("g3"), animate);

            bindNumbers(game, "g4", lotto6Layout, new int[]{
                    R.id.g4d0, R.id.g4d1, R.id.g4d2, R.id.g4d3, R.id.g4d4, R.id.g4d5
            }, lotto6Result.getNumbers("g4"), animate);

            bindNumbers(game, "g5", lotto6Layout, new int[]{
                    R.id.g5d0, R.id.g5d1, R.id.g5d2, R.id.g5d3, R.id.g5d4, R.id.g5d5
            }, lotto6Result.getNumbers("g5"), animate);
        }

        DrawResult lotto5Result = results.get("sablotto5");
        if (lotto5Result != null) {
            animate = lotto5Previous != null
                    && lotto5Previous.getDate().equals(lotto5Result.getDate()) && lotto5Result.isOpen();

            lotto5Previous = lotto5Result;

            bindHeader(lotto5View, lotto5Result.getType(), lotto5Result);

            MagnumGame game = MagnumGame.SABAH_LOTTO_5;
            // Lotto 5 binds eight groups, g1 to g8, of five ids each, using the same id names as
            // Lotto 6 but inside its own layout.
            bindNumbers(game, "g1", lotto5Layout, new int[]{
                    R.id.g1d0, R.id.g1d1, R.id.g1d2, R.id.g1d3, R.id.g1d4
            }, lotto5Result.getNumbers("g1"), animate);

            bindNumbers(game, "g2", lotto5Layout, new int[]{
                    R.id.g2d0, R.id.g2d1, R.id.g2d2, R.id.g2d3, R.id.g2d4
            }, lotto5Result.getNumbers("g2"), animate);

            bindNumbers(game, "g3", lotto5Layout, new int[]{
                    R.id.g3d0, R.id.g3d1, R.id.g3d2, R.id.g3d3, R.id.g3d4
            }, lotto5Result.getNumbers("g3"), animate);

            bindNumbers(game, "g4", lotto5Layout, new int[]{
                    R.id.g4d0, R.id.g4d1, R.id.g4d2, R.id.g4d3, R.id.g4d4
            }, lotto5Result.getNumbers("g4"), animate);

            bindNumbers(game, "g5", lotto5Layout, new int[]{
                    R.id.g5d0, R.id.g5d1, R.id.g5d2, R.id.g5d3, R.id.g5d4
            }, lotto5Result.getNumbers("g5"), animate);

            bindNumbers(game, "g6", lotto5Layout, new int[]{
                    R.id.g6d0, R.id.g6d1, R.id.g6d2, R.id.g6d3, R.id.g6d4
            }, lotto5Result.getNumbers("g6"), animate);

            bindNumbers(game, "g7", lotto5Layout, new int[]{
                    R.id.g7d0, R.id.g7d1, R.id.g7d2, R.id.g7d3, R.id.g7d4
            }, lotto5Result.getNumbers("g7"), animate);

            bindNumbers(game, "g8", lotto5Layout, new int[]{
                    R.id.g8d0, R.id.g8d1, R.id.g8d2, R.id.g8d3, R.id.g8d4
            }, lotto5Result.getNumbers("g8"), animate);
        }
    }

    @Override
    public LotteryResultFragment.ResultText createResultData() {
        // The body joins the 3D, 4D and Lotto results that are present, the first two each
        // followed by a newline; Lotto 6 and Lotto 5 are left out, and with no results the body
        // stays empty.
        LotteryResultFragment.ResultText result = new LotteryResultFragment.ResultText();
        result.body = "";
        // Reads the inherited resultsByKey map rather than taking results as a parameter.
        DrawResult sab3dResult = resultsByKey.get("sab3d");
        if (sab3dResult != null) {
            result.body += formatBasicResult(sab3dResult);
            result.body += "\n";
        }

        DrawResult sabResult = resultsByKey.get("sab");
        if (sabResult != null) {
            result.body += formatMainResult(sabResult);
            result.body += "\n";
        }

        DrawResult sablottoResult = resultsByKey.get("sablotto");
        if (sablottoResult != null) {
            // Lotto uses formatNumbersLine and gets no trailing newline, unlike the 3D and 4D
            // parts above.
            result.body += formatNumbersLine(sablottoResult);
        }
        return result;
    }
}
