/*
 * Shows two Perdana 4D draws, an afternoon session (key "khpd4.1500") and an evening one (key
 * "khpd4"), one at a time on a ResultView page. buildTemplate creates a header and content pair
 * for each session plus a SessionSelectorView whose listener calls selectSession. updateViews
 * binds whichever draws arrive, shows the selector only when both are present, and picks the
 * session to display from the draw dates. selectSession makes exactly one pair visible by
 * comparing session keys.
 */
package unnamed;

import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.ui.SessionSelectorView;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Presents the results for the PERDANA_4D game.
 */
public class SessionPage extends ResultView {
    /**
     * Session keys passed to the selector and compared in selectSession; the times the user sees
     * come from the labels in buildTemplate, not from these values.
     */
    private static String session1930 = "1800";
    private static String session1530 = "1500";

    /**
     * Last bound draw per session, used for the staleness check and for choosing the newer session
     * by date.
     */
    private DrawResult khpd1500Result;
    private DrawResult khpd4Result;

    private String selectedSession;
    private SessionSelectorView sessionSelector;

    private View khpd1500Section;
    private View khpd1500Content;

    private View khpd4Section;
    private View khpd4Content;

    public SessionPage() {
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
        View noticeView = buildNoticeView("khpd", "kh");
        if (noticeView != null) {
            content.addView(noticeView);
        }

        // result views
        MagnumGame g1 = MagnumGame.PERDANA_4D_1500;
        khpd1500Section = createResultHeader(R.drawable.ic_perdana, getString(g1.nameResId), g1.id);
        khpd1500Content = inflateResultLayout(R.layout.generic3d4d);
        hideViewById(khpd1500Content, R.id.table3DLabel);
        hideViewById(khpd1500Content, R.id.table3DResult);

        MagnumGame g2 = MagnumGame.PERDANA_4D;
        khpd4Section = createResultHeader(R.drawable.ic_perdana, getString(g2.nameResId), g2.id);
        khpd4Content = inflateResultLayout(R.layout.generic3d4d);
        hideViewById(khpd4Content, R.id.table3DLabel);
        hideViewById(khpd4Content, R.id.table3DResult);

        // Add sessions to the selectors.
        java.util.List<Pair<String, String>> sessions = new ArrayList<>();
        // Each Pair holds a session key and its display label, listed with the 15:30 session
        // first.
        sessions.add(new Pair<String, String>(session1530, "15:30"));
        sessions.add(new Pair<String, String>(session1930, "19:30"));
        sessionSelector = new SessionSelectorView(getContext());
        sessionSelector.setSessions(sessions);
        sessionSelector.setSelectionListener(new SessionSelectorView.SelectionListener() {
            @Override
            public void onSessionSelected(String session) {
                selectSession(session);
            }
        });
        // Hidden until updateViews has received draws for both sessions.
        sessionSelector.setVisibility(View.GONE);

        // Insert KHPD 4D result sections.
        content.addView(khpd1500Section);
        content.addView(khpd4Section);
        content.addView(sessionSelector);
        content.addView(khpd1500Content);
        content.addView(khpd4Content);

        // No draws exist yet, so both dates fall back to "1970-01-01", the tie keeps session1930,
        // and the evening views start visible.
        selectSession(null);
    }

    @Override
    protected void updateViews(FetchReason method, Map<String, DrawResult> dataMap) {
        boolean khpd1500Set = false;
        boolean khpd4Set = false;
        boolean khpd1500Bound = false;
        boolean khpd4Bound = false;

        DrawResult dr = dataMap.get("khpd4.1500");
        if (dr != null) {
            String date = dr.getDate();
            khpd1500Set = true;
        }

        // "Set" only records that a draw arrived, while "Bound" also requires the content view to
        // exist, so only Bound flags drive the session choice below.
        if (khpd1500Content != null && dr != null) {
            // Stale when the new draw has the same date as the previous one and is still open; the
            // flag is passed on to bind4D.
            boolean isStale = (khpd1500Result != null && khpd1500Result.getDate().equals(dr.getDate()) && dr.isOpen());
            khpd1500Result = dr;
            bindHeader(khpd1500Section, dr.getType(), dr);
            bind4D(MagnumGame.PERDANA_4D_1500, dr, khpd1500Content, isStale);
            khpd1500Bound = true;
        }

        dr = dataMap.get("khpd4");
        if (dr != null) {
            String date = dr.getDate();
            khpd4Set = true;
        }

        if (khpd4Content != null && dr != null) {
            boolean isStale = (khpd4Result != null && khpd4Result.getDate().equals(dr.getDate()) && dr.isOpen());
            khpd4Result = dr;
            bindHeader(khpd4Section, dr.getType(), dr);
            bind4D(MagnumGame.PERDANA_4D, dr, khpd4Content, isStale);
            khpd4Bound = true;
        }

        // The selector is shown only when both sessions have a draw, since with one draw there is
        // nothing to switch to.
        int visibility = (khpd1500Set && khpd4Set) ? View.VISIBLE : View.GONE;
        sessionSelector.setVisibility(visibility);

        if (khpd1500Bound && khpd4Bound) {
            // For FetchReason.PAST the selector is left unchanged when both sessions are bound.
            if (method != FetchReason.PAST) {
                // Prefer the newer draw, or the 19:30 session when both have the same date.
                int sign = khpd4Result.getDate().compareTo(khpd1500Result.getDate());
                if (sign >= 0) {
                    sessionSelector.selectSession(session1930);
                } else if (sign < 0) {
                    sessionSelector.selectSession(session1530);
                }
            }
        } else if (khpd1500Bound) {
            sessionSelector.selectSession(session1530);
        } else if (khpd4Bound) {
            sessionSelector.selectSession(session1930);
        }
    }

    /**
     * A non-null value is an explicit choice and is stored in selectedSession; null asks for the
     * session with the newest draw.
     */
    private void selectSession(String value) {
        if (value != null) {
            selectedSession = value;
        }

        if (value == null) {
            // When nothing is selected by the user, show the newest available result.
            value = session1930;

            String session1930Date = (khpd4Result == null ? "1970-01-01" : khpd4Result.getDate());
            String session1530Date = (khpd4Result == null ? "1970-01-01" : khpd1500Result.getDate());
            // The 15:30 session wins only when its date is strictly later, so a tie keeps 19:30.
            if (session1530Date.compareTo(session1930Date) > 0) {
                value = session1530;
            }
        }

        // Only the pair whose key equals value becomes visible; a key matching neither constant
        // hides all four views.
        int session1930Visible = (session1930.equals(value) ? View.VISIBLE : View.GONE);
        int session1530Visible = (session1530.equals(value) ? View.VISIBLE : View.GONE);

        khpd4Section.setVisibility(session1930Visible);
        khpd4Content.setVisibility(session1930Visible);
        khpd1500Section.setVisibility(session1530Visible);
        khpd1500Content.setVisibility(session1530Visible);
    }

    @Override
    public LotteryResultFragment.ResultText createResultData() {
        // The afternoon draw is written before the evening one, each followed by a single newline;
        // the body stays "" when neither is present.
        LotteryResultFragment.ResultText result = new LotteryResultFragment.ResultText();
        result.body = "";

        DrawResult dd = resultsByKey.get("khpd4.1500");
        if (dd != null) {
            result.body += formatMainResult(dd);
            result.body += "\n";
        }

        dd = resultsByKey.get("khpd4");
        if (dd != null) {
            result.body += formatMainResult(dd);
            result.body += "\n";
        }

        return result;
    }

    /**
     * Same patterns as in NineLottoPage: a "$price/unit" matcher and a prefix, number and suffix
     * splitter.
     */
    private static Pattern unitPricePattern = Pattern.compile("\\$([\\d\\.]+)/unit");
    private static Pattern amountPattern = Pattern.compile("([^\\d.]*)([\\d\\.]+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
