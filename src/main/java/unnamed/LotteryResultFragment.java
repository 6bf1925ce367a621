/*
 * Base for fragments that show and share draw results for the keys in watchedKeys. Result batches
 * arrive through onResults and are filtered to watched keys. They are then applied on the main
 * thread by merging stored results from ResultProvider with the new ones before subclasses redraw
 * through updateViews and resetViews. The format helpers turn a DrawResult into a title line and
 * number lines, using "?" for missing numbers, which subclasses use to build createResultData. The
 * hosting activity must implement ResultViewListener, because lifecycle notifications cast
 * getActivity to it.
 */
package unnamed;

import android.graphics.Color;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base fragment that shows the draw results for a set of watched keys.
 */
public abstract class LotteryResultFragment extends Fragment implements ResultsListener {

    /**
     * The initialized call is made when a subclass calls notifyResultViewInitialized, and the
     * destroyed call comes from onDestroy.
     */
    public interface ResultViewListener {
        void onResultViewInitialized(LotteryResultFragment resultView);
        void onDestroyed(LotteryResultFragment resultView);
    }

    /**
     * Must be assigned before results arrive, because onResults and handleMatchingResult call
     * contains on it.
     */
    protected Set<String> watchedKeys;
    protected int resultCount = 0;
    protected int firstColor = Color.WHITE;
    protected int secondColor = Color.BLACK;
    protected int thirdColor = Color.BLACK;
    protected long updateTime = 0;
    /**
     * Holds the latest result for each key, recorded in handleMatchingResult and read by
     * subclasses when building share text.
     */
    protected Map<String, DrawResult> resultsByKey = new HashMap<String, DrawResult>();

    /**
     * Parses dates in year-month-day form; it is shared by formatDrawDate and
     * formatDateOrPlaceholder.
     */
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat displayDateFormat = new SimpleDateFormat("", Locale.US);

    /**
     * True when any entry starts with a digit, and an empty entry counts as non-numeric: ["-", ""]
     * gives false, while ["-", "12"] gives true.
     */
    private static boolean containsNumber(List<String> entries) {
        for (String entry : entries) {
            char c = entry.length() > 0 ? entry.charAt(0) : ' ';
            if(c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when the date does not parse, so callers still build the title line.
     */
    public static String formatDrawDate(DrawResult result) {
        String dateString = result.getDate();
        try {
            Date date = isoDateFormat.parse(dateString);
            return displayDateFormat.format(date);
        } catch(ParseException inner) {
            return "";
        }
    }

    public static class ResultText {
        public String title;
        public String body;
    }

    public abstract ResultText createResultData();

    /**
     * Stored results are added first and the new batch second, so for a key present in both, the
     * new result wins.
     */
    private void reloadWithResults(Map<String, DrawResult> results, FetchReason context) {
        HashMap<String, DrawResult> merged = new HashMap<String, DrawResult>();
        merged.putAll(getDataStore().getResultsByIds(watchedKeys));
        merged.putAll(results);
        handleMatchingResult(context, merged);
    }

    /**
     * Returns null for null input; otherwise it drops "-" and "----", so ["1234", "-", "----"]
     * gives ["1234"].
     */
    protected static List<String> filterDashes(List<String> source) {
        if(source == null) {
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();
        for(String number : source) {
            if(!("-".equals(number) || "----".equals(number))) {
                result.add(number);
            }
        }
        return result;
    }

    /**
     * Produces a title line and three number lines, taking indices 0 to 2 of one group and showing
     * "?" for each missing number.
     */
    protected String formatBasicResult(DrawResult result) {
        if(result == null) {
            return "";
        }
        final String name = MagnumGame.findById(result.getType()).displayName;
        final String date = formatDrawDate(result);
        String text = name + " " + date + "\n";
        text += nullToQuestion(result.numberAt("", 0)) + "\n";
        text += nullToQuestion(result.numberAt("", 1)) + "\n";
        text += nullToQuestion(result.numberAt("", 2)) + "\n";
        return text;
    }

    /**
     * Adds three main numbers, then a Special line without placeholder dashes, then a Consolation
     * line.
     */
    protected String formatMainResult(DrawResult result) {
        if(result == null) {
            return "";
        }
        final String name = MagnumGame.findById(result.getType()).displayName;
        final String date = formatDrawDate(result);
        String content = name + " " + date + "\n";
        content += nullToQuestion(result.numberAt("main", 0)) + "\n";
        content += nullToQuestion(result.numberAt("main", 1)) + "\n";
        content += nullToQuestion(result.numberAt("main", 2)) + "\n";
        content += "Special: " + AppUtils.joinWith(" ", filterDashes(result.getNumbers("special"))) + "\n";
        content += "Consolation: " + AppUtils.joinWith(" ", result.getNumbers("consolation")) + "\n";
        return content;
    }

	protected String formatFirstNumberLine(DrawResult result) {
		if(result == null) {
			return "";
		}
        final String name = MagnumGame.findById(result.getType()).displayName;
        String content = name + " " + formatDrawDate(result) + "\n";
        content += nullToQuestion(result.numberAt("numbers", 0)) + "\n";		
		return content;
	}

    protected String formatNumbersLine(DrawResult result) {
        if(result == null) {
            return "";
        }
        final String name = MagnumGame.findById(result.getType()).displayName;
        String content = name + " " + formatDrawDate(result) + "\n";
        content += AppUtils.joinWith(" ", result.getNumbers("numbers")) + "\n";
        return content;
    }

    /**
     * A seven-character number is split before its last digit, so "1234567" gives "123456+7"; any
     * other length, including "?", stays unchanged.
     */
    protected String formatSplitNumber(DrawResult result) {
        if(result == null) {
            return "";
        }
        final String name = MagnumGame.findById(result.getType()).displayName;
        String content = name + " " + formatDrawDate(result) + '\n';
        String number = nullToQuestion(result.numberAt("numbers", 0));
        if(number.length() == 7) {
            number = number.substring(0, 6) + "+" + number.substring(6);
        }
        return content + number + '\n';
    }

	protected String formatNumbersList(DrawResult result) {
		if(result == null) {
			return "";
		}
        final String name = MagnumGame.findById(result.getType()).displayName;
        String content = name + " " + formatDrawDate(result) + "\n";
        content += nullToQuestion(result.numberAt("numbers", 0)) + "\n";
        content += nullToQuestion(result.numberAt("numbers", 1)) + "\n";
        content += nullToQuestion(result.numberAt("numbers", 2)) + "\n";
        return content;
	}

    protected String formatFirstNumber(DrawResult result) {
        if(result == null) {
            return "";
        }
        final String name = MagnumGame.findById(result.getType()).displayName;
        String content = name + " " + formatDrawDate(result) + "\n";
        content += nullToQuestion(result.numberAt("numbers", 0)) + "\n";
        return content;
    }

	/**
	 * Each game section appears only when its group exists; Mega also needs at least one entry
	 * that starts with a digit.
	 */
	protected String formatGrandResults(DrawResult result) {
		if(result == null) {
			return "";
		}
		StringBuilder content = new StringBuilder();
        final String name = MagnumGame.findById(result.getType()).displayName;
        content.append(name);
        content.append(" ");
        content.append(formatDrawDate(result));
        content.append('\n');
		List<String> grand,supreme,power,mega,star;
		if ((grand = result.getNumbers("grand")) != null) {
			content.append("Grand 6/63: ");
			content.append(AppUtils.joinWith(" ", grand));
			content.append('\n');
		}
		if ((supreme = result.getNumbers("supreme")) != null) {
			content.append("Supreme 6/58: ");
			content.append(AppUtils.joinWith(" ", supreme));
			content.append('\n');
		}
		if ((power = result.getNumbers("power")) != null) {
			content.append("Power 6/55: ");
			content.append(AppUtils.joinWith(" ", power));
			content.append('\n');
		}
		if ((mega = result.getNumbers("mega")) != null && containsNumber(mega)) {
			content.append("Mega 6/52: ");
			content.append(AppUtils.joinWith(" ", mega));
			content.append('\n');
		}
		if ((star = result.getNumbers("star")) != null) {
			content.append("Star 6/50: ");
			// Requires at least six entries, or add throws; the "+" becomes a separate item
			// between the sixth and seventh entries.
			star.add(6, "+");
			content.append(AppUtils.joinWith(" ", star));
			content.append('\n');
		}
		return content.toString();
	}

	protected String formatDateOrPlaceholder(DrawResult result) {
		DateFormat format = new SimpleDateFormat("");
		String dateString = result.getDate();
		try {
			return format.format(isoDateFormat.parse(dateString));
		} catch (ParseException outer) {
			// Fallback text keeps the date's layout when the date cannot be parsed.
			return "--/--/-- (---)";
		}
	}
    
    @Override
    public void onDestroy() {
        // The listener is told before the fragment's own teardown runs.
        getListener().onDestroyed(this);
        super.onDestroy();
    }
    
    @Override
    public void onResults(FetchReason context, Map<String, DrawResult> results) {
        boolean matches = false;
        // Returns early when no key in the batch is watched, so unrelated batches cause no
        // main-thread work.
        for(String groupId : results.keySet()) {
            if(watchedKeys.contains(groupId)) {
                matches = true;
                break;
            }
        }

        if(!matches) {
            return; //no updates for this object
        }

        //We need to reupdate on the UI thread
        AppUtils.runOnMainThread(() -> reloadWithResults(results, context));
    }
    
    /**
     * At the first watched key found, this redraws once with the whole merged map, records that
     * key's result, and stops.
     */
    protected void handleMatchingResult(FetchReason context, Map<String, DrawResult> matches) {
        for(final String groupId : matches.keySet()) {
            if(!watchedKeys.contains(groupId)) {
                continue;
            }

            updateViews(context, matches);
            resetViews();
            resultsByKey.put(groupId, matches.get(groupId));
            break;
        }
    }

    private ResultViewListener getListener() {
        // Throws ClassCastException when the activity does not implement ResultViewListener.
        return (ResultViewListener)getActivity();
    }
    
    protected static String nullToQuestion(String value) {
    	return (value == null) ? "?" : value;
    }

    protected ResultProvider getDataStore() {
        return ResultProvider.getInstance(getActivity());
    }

    public String getArgumentKey() {
        // Requires arguments to have been set on the fragment, or this call throws
        // NullPointerException.
        return getArguments().getString("");
    }

    protected abstract void resetViews();
    protected abstract void updateViews(FetchReason context, Map<String, DrawResult> matches);

    public void setUpdateTime(long newTime) {
        updateTime = newTime;
    }

    protected void notifyResultViewInitialized() {
        getListener().onResultViewInitialized(this);
    }

    public abstract void setDrawDate(String newDate);
}
