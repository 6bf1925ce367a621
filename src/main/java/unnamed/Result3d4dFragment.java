/*
 * Shows two 4D result panels, each made of a header and a generic3d4d table with its 3D rows
 * hidden. buildTemplate creates the panels, and updateViews fills them as results arrive. Each
 * panel keeps its last DrawResult so bind4D can be told when a new result belongs to the same draw
 * that is still open. createResultData combines the main-result text of the stored results for
 * sharing.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shows 3D and 4D results.
 */
public class Result3d4dFragment extends ResultView {

    private static Pattern numberPattern = Pattern.compile("");
    private static Pattern numberPatternFlagged = Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private DrawResult lastFirstResult;
    private DrawResult lastSecondResult;
    private View iconView1;
    private View iconView2;
    private View resultsView1;
    private View resultsView2;

    /**
     * The color scheme is set here so it is in place before the template views are built.
     */
    public Result3d4dFragment() {
        ResultView.ColorScheme cs = new ColorScheme();
        cs.textColor = 0xffe7402f;
        cs.backgroundColor = Color.WHITE;
        setColorScheme(cs);
    }

    @Override
    protected void buildTemplate() {
        ViewGroup contentLayout = getContentLayout();

        View validityNotice = buildNoticeView("xxxx","");
        // The notice is added only when buildNoticeView returns a view.
        if (validityNotice != null) {
            contentLayout.addView(validityNotice);
        }

        MagnumGame game = MagnumGame.FAKE_4D_1500;
        iconView1 = createResultHeader(R.drawable.ic_launcher, getString(game.nameResId), game.id);
        resultsView1 = inflateResultLayout(R.layout.generic3d4d);
        // Both panels reuse the combined 3D/4D layout, so the 3D label and result rows are hidden
        // to leave only the 4D table.
        hideViewById(resultsView1, R.id.table3DLabel);
        hideViewById(resultsView1, R.id.table3DResult);
        contentLayout.addView(iconView1);
        contentLayout.addView(resultsView1);

        game = MagnumGame.FAKE_4D;
        iconView2 = createResultHeader(R.drawable.ic_launcher, getString(game.nameResId), game.id);
        resultsView2 = inflateResultLayout(R.layout.generic3d4d);
        hideViewById(resultsView2, R.id.table3DLabel);
        hideViewById(resultsView2, R.id.table3DResult);
        contentLayout.addView(iconView2);
        contentLayout.addView(resultsView2);
    }

    @Override
    public ResultText createResultData() {
        ResultText text = new ResultText();
        text.body = "";

        DrawResult result = resultsByKey.get("");
        if(result != null) {
            text.body += formatMainResult(result);
            text.body += "\n\n";
        }
        
        result = resultsByKey.get("");
        if(result != null) {
            text.body += formatMainResult(result);
            text.body += "\n\n";
        }

        return text;
    }

    @Override
    protected void updateViews(FetchReason context, Map<String, DrawResult> matches) {
        // resultsView2 is assigned last in buildTemplate, so a non-null value means both panels
        // exist; results that arrive earlier are skipped.
        if(resultsView2 == null) {
            return;
        }

        DrawResult result = matches.get("");
        if(result != null) {
            // True only when an earlier result exists, its date equals the new one's, and the new
            // draw is still open; a new date or a closed draw gives false.
            boolean sameOpenDraw = (lastFirstResult != null) &&
                lastFirstResult.getDate().equals(result.getDate()) &&
                result.isOpen();
            lastFirstResult = result;

            bindHeader(iconView1, result.getType(), result);
            bind4D(MagnumGame.FAKE_4D_1500, result, resultsView1, sameOpenDraw);
        }

        result = matches.get("");
        if(result != null) {
            boolean sameOpenDraw = (lastSecondResult != null) &&
                lastSecondResult.getDate().equals(result.getDate()) &&
                result.isOpen();
            lastSecondResult = result;

            bindHeader(iconView2, result.getType(), result);
            bind4D(MagnumGame.FAKE_4D, result, resultsView2, sameOpenDraw);
        }
    }
}
