/*
 * Abstract Fragment base for draw result screens. onResults may arrive on any thread and is posted
 * to the main thread. There internUpdateViewWithResults calls the subclass's updateViewWithResults
 * and then highlightDrawnNumbers once, but only if some incoming key is in resultTypes. The host
 * activity must implement ResultViewListener; it is told when a template has loaded and when the
 * fragment is destroyed. Static date helpers and the create*ShareString builders format text for
 * subclasses' getShare.
 */
package com.quabefen.live4dresults.resultview;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.quabefen.live4dresults.result.FetchMode;
import com.quabefen.live4dresults.result.IResultSubscriber;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultProvider;
import com.quabefen.live4dresults.result.ResultType;
import com.quabefen.live4dresults.ui.UIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class ResultView extends Fragment implements IResultSubscriber {
    protected int mode = 0;
    protected int backgroundColor = 0xFFFFFFFF;
    protected int titleColor = 0xFF000000;
    protected int infoColor = 0xFF000000;
    protected long loadViewDelay = 0;
    /**
     * This must be non-null before any results arrive, because internUpdateViewWithResults calls
     * contains on it.
     */
    protected Set<String> resultTypes;
    /**
     * Subclasses' getShare read this map, keyed by result type strings such as "magnum" or
     * "khpd4".
     */
    protected Map<String, Result> displayedResults = new HashMap<>();

    public interface ResultViewListener {
        void onResultViewInitialized(ResultView resultView);

        void onDestroyed(ResultView fragment);
    }

    /**
     * df parses stored dates in "yyyy-MM-dd" form. dfshare writes the weekday and a dd/MM/yy date
     * in parentheses, always with US day names.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat dfshare = new SimpleDateFormat("(EEE dd/MM/yy)", Locale.US);

    public static class Share {
        public String title;
        public String message;
    }

    public abstract Share getShare();

    /**
     * Requires an arguments bundle; getArguments returns null if none was set, and that would
     * throw here.
     */
    public String getResultViewId() {
        return getArguments().getString("id");
    }

    protected ResultProvider getResultProvider() {
        return ResultProvider.getInstance(getActivity());
    }

    public void setLoadViewDelay(long delay) {
        loadViewDelay = delay;
    }

    protected abstract void updateViewWithResults(Map<String, Result> results);

    protected abstract void highlightDrawnNumbers();

    /**
     * The loop stops at the first matching key, so one batch triggers at most one update. The
     * whole map is passed on, including types this view does not handle.
     */
    protected void internUpdateViewWithResults(Map<String, Result> results) {
        for (String t : results.keySet()) {
            if (resultTypes.contains(t)) {
                updateViewWithResults(results);
                highlightDrawnNumbers();
                break;
            }
        }
    }

    @Override
    public void onResults(FetchMode fetchTag, final Map<String, Result> results) {
        UIUtil.runInMainThread(new Runnable() {
            @Override
            public void run() {
                internUpdateViewWithResults(results);
            }
        });
    }

    public abstract void scrollToResultType(String type);

    private ResultViewListener getTemplateReadyListener() {
        // The cast throws ClassCastException if the host activity does not implement
        // ResultViewListener.
        return (ResultViewListener) getActivity();
    }

    @Override
    public void onDestroy() {
        // The listener is notified before the Fragment's own teardown runs.
        getTemplateReadyListener().onDestroyed(this);
        super.onDestroy();
    }

    protected void notifyTemplateLoaded() {
        getTemplateReadyListener().onResultViewInitialized(this);
    }

    protected String getInfoString(Result res) {
        // No Locale is given, so weekday names follow the device default, unlike the US-fixed
        // share format. Any ParseException yields the placeholder "--/--/-- (---)".
        SimpleDateFormat dfo = new SimpleDateFormat("dd/MM/yy (EEE)");
        String date = res.getDate();
        try {
            Date d = df.parse(date);
            return dfo.format(d);
        } catch (ParseException e) {
            return "--/--/-- (---)";
        }
    }

    public static String getShareInfoString(Result res) {
        String date = res.getDate();
        try {
            Date d = df.parse(date);
            return dfshare.format(d);
        } catch (ParseException e) {
            // On failure the share header becomes just the name followed by a space.
            return "";
        }
    }

    protected String create3dShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = getShareInfoString(res);
        // Uses the first three "main3d" entries as the 1st to 3rd prizes.
        String main1stString = "1st: " + res.getNumber("main3d", 0);
        String main2ndString= "2nd: " + res.getNumber("main3d", 1);
        String main3rdString= "3rd: " + res.getNumber("main3d", 2);

        return name + " " + shareInfoString + "\n"
                + main1stString + "\n"
                + main2ndString + "\n"
                + main3rdString + "\n";
    }

    /**
     * Returns "" for null. Prize lines use "main" entries 0–2, and the special and consolation
     * lists are each space-joined on one line.
     */
    protected String create4dShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = getShareInfoString(res);
        String main1stString = "1st: " + res.getNumber("main", 0);
        String main2ndString= "2nd: " + res.getNumber("main", 1);
        String main3rdString= "3rd: " + res.getNumber("main", 2);
        String specialString= "Special: " + TextUtils.join(" ", res.getNumbers("special"));
        String consolationString= "Consolation: " + TextUtils.join(" ", res.getNumbers("consolation"));

        return name + " " + shareInfoString + "\n"
                + main1stString + "\n"
                + main2ndString + "\n"
                + main3rdString + "\n"
                + specialString + "\n"
                + consolationString + "\n";
    }

    protected String createLottoShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = getShareInfoString(res);
        // Every "numbers" entry is joined with spaces on a single line.
        String main1stString = TextUtils.join(" ", res.getNumbers("numbers"));

        return name + " " + shareInfoString + "\n"
                + main1stString + "\n";
    }

    protected String createToto5dShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = getShareInfoString(res);
        // Only the first three "numbers" entries are shared, labelled 1st to 3rd.
        String main1stString = "1st: " + res.getNumber("numbers", 0);
        String main2ndString= "2nd: " + res.getNumber("numbers", 1);
        String main3rdString= "3rd: " + res.getNumber("numbers", 2);

        return name + " " + shareInfoString + "\n"
                + main1stString + "\n"
                + main2ndString + "\n"
                + main3rdString + "\n";
    }

    protected String createToto6dShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = getShareInfoString(res);
        // Only entry 0 of "numbers" is shared.
        String main1stString = res.getNumber("numbers", 0);

        return name + " " + shareInfoString + "\n"
                + main1stString + "\n";
    }

    protected String createGd7dShareString(Result res) {
        if (res == null) {
            return "";
        }
        String name = ResultType.getResultInfo(res.getType()).name;
        String shareInfoString = getShareInfoString(res);
        // Only entry 0 of "numbers" is shared, the same as the Toto 6D form.
        String main1stString = res.getNumber("numbers", 0);

        return name + " " + shareInfoString + "\n"
                + main1stString + "\n";
    }

    /**
     * Returns true if any entry starts with a digit. Empty strings count as non-digits, so ["-",
     * ""] gives false and ["--", "07"] gives true.
     */
    private static boolean containsNumbers(List<String> list) {
        for (String s : list) {
            char c = s.length() > 0 ? s.charAt(0) : ' ';
            if (c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * Each game line appears only when its list is non-null. The mega line also needs at least one
     * entry starting with a digit.
     */
    protected String createTotoJpShareString(Result res) {
        if (res == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ResultType.getResultInfo(res.getType()).name);
        sb.append(' ');
        sb.append(getShareInfoString(res));
        sb.append('\n');
        List<String> nums = res.getNumbers("grand");
        if (nums != null) {
            sb.append("Grand 6/63: ");
            sb.append(TextUtils.join(" ", nums));
            sb.append('\n');
        }
        nums = res.getNumbers("supreme");
        if (nums != null) {
            sb.append("Supreme 6/58: ");
            sb.append(TextUtils.join(" ", nums));
            sb.append('\n');
        }
        nums = res.getNumbers("power");
        if (nums != null) {
            sb.append("Power 6/55: ");
            sb.append(TextUtils.join(" ", nums));
            sb.append('\n');
        }
        nums = res.getNumbers("mega");
        if (nums != null && containsNumbers(nums)) {
            sb.append("Mega 6/52: ");
            sb.append(TextUtils.join(" ", nums));
            sb.append('\n');
        }
        nums = res.getNumbers("star");
        if (nums != null) {
            sb.append("Star 6/50: ");
            // The list needs at least six entries, or add throws IndexOutOfBoundsException. With
            // seven entries the line reads six numbers, then "+", then the seventh.
            nums.add(6, "+");
            sb.append(TextUtils.join(" ", nums));
            sb.append('\n');
        }
        return sb.toString();
    }
}
