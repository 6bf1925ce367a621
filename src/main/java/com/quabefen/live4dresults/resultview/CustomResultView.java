/*
 * Shows the latest lottery results for a fixed set of topics in a scrolling vertical list,
 * colouring numbers that are on the watch list or were just drawn. onCreateView builds the scroll
 * view and list once, then subscribes to the result provider. onActivityCreated has the subclass
 * build its views through loadTemplate one time, then passes the provider's latest results to
 * internUpdateViewWithResults. onNewNumber records the last drawn number for each topic in
 * resultViewStates. fillInfo selects that record for the header being filled, and the highlight
 * fill methods check their field, index and value against it, so fillInfo must run before a game's
 * numbers are filled.
 */
package com.quabefen.live4dresults.resultview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.WebActivity;
import com.quabefen.live4dresults.result.Result;
import com.quabefen.live4dresults.result.ResultProvider;
import com.quabefen.live4dresults.result.ResultType;
import com.quabefen.live4dresults.ui.NumberTextView;
import com.quabefen.live4dresults.ui.UIUtil;
import unnamed.MainHandlerUtil;
import com.quabefen.live4dresults.util.Util;
import com.quabefen.live4dresults.util.WatchList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A subclass supplies loadTemplate, adds its rows to getContainer(), and fills them with the
 * protected fill helpers.
 */
abstract public class CustomResultView extends ResultView implements ResultProvider.NewNumberListener {
	public static class ColorScheme {
		public int backgroundColor;
		public int textColor;
	}
	
	/**
	 * Per-topic record of the most recent drawn number and the draw date it belongs to. It is
	 * created by fillInfo or onNewNumber when a later date arrives.
	 */
	private static class ResultViewState {
		/**
		 * Stays -1 until onNewNumber records an index, so no real index matches it before then.
		 */
		public int latestDrawnIndex=-1;
		public String game;
		public String latestDrawnDate;
		public String date;  // for actual displayed result
		public String latestDrawnField;
		public Object latestDrawnValue;
		public long latestDrawnTime;
		public Result latestRes;
	}

	private ScrollView scrollView;
	private LinearLayout linearLayout;
	
	private ColorScheme colorScheme;
	
	protected void setColorScheme(ColorScheme cs) {
		colorScheme = cs;
	}
	
	private int colorNum, colorWatch, colorChange;
	private Drawable drawNumberBackground;
	
	/**
	 * The yyyy-MM-dd form lets dates be compared as plain strings, and String.compareTo orders
	 * them by date.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	public CustomResultView() {
		colorScheme = new ColorScheme();
		colorScheme.backgroundColor = Color.WHITE;
		colorScheme.textColor = Color.BLACK;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources resources = getResources();
		colorNum = resources.getColor(R.color.result_num);
		colorWatch = resources.getColor(R.color.result_watched);
		colorChange = resources.getColor(R.color.result_changed);
		resultTypes = new HashSet<>();
		// The fragment arguments must carry a "topics" string array; a result or new number is
		// used only when its topic is in this set.
		for(String resultType : getArguments().getStringArray("topics")) {
			resultTypes.add(resultType);
		}

		drawNumberBackground = resources.getDrawable(R.drawable.actionbar_item_selector);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}
	
	/**
	 * A null value becomes empty text, and the view is always made visible.
	 */
	protected static void fill(TextView tv, String value) {
		tv.setText(value == null ? "" : value);
		tv.setVisibility(View.VISIBLE);
	}

	protected static void hide(View view, int id) {
		view.findViewById(id).setVisibility(View.GONE);
	}

	/**
	 * Measured in seconds, because shouldShowLive compares it against Unix seconds.
	 */
	private static long SHOWLIVE_DURATION = 3600;

	/**
	 * A result counts as live on its own date while it has no end time (endTime <= 0) and for one
	 * hour after it ends. For example, an end time of 1000 s with the clock at 4000 s gives diff
	 * 3000, which is within 3600, so it returns true.
	 */
	protected static boolean shouldShowLive(Result res) {
		// return false if result not live
		if(!getToday().equals(res.getDate())) return false;
		// return true if it has not ended
		long now = System.currentTimeMillis()/1000;
		long endTime = res.getEndTime();
		if(endTime <= 0) return true;
		// if it has already ended
		// return true if within duration 
		long diff = now - endTime;
		if(diff <= SHOWLIVE_DURATION) return true;
		return false;
	}
	
	/**
	 * While the result is live the placeholders are kept so pending slots still show. Afterwards
	 * "-", "****" and "----" are dropped, so ["1234","-","5678"] becomes ["1234","5678"]. A null
	 * list stays null.
	 */
	protected static List<String> removePicksIfNecessary(Result res, List<String> specialNumbers) {
		if(specialNumbers == null) return null;
		if(shouldShowLive(res)) return specialNumbers;
		List<String> processed = new ArrayList<>(specialNumbers.size());
		for(String s : specialNumbers) {
			if("-".equals(s)) continue;
			if("****".equals(s)) continue;
			if("----".equals(s)) continue;
			processed.add(s);
		}
		return processed;
	}
	
	protected static String getToday() {
		return df.format(new Date());
	}
	
	protected abstract void loadTemplate();
	
	/**
	 * Works on a copy and inserts "+" at idx unless "+" is already there. Examples: ["1","2"] with
	 * idx 2 gives ["1","2","+"], and with idx 1 gives ["1","+","2"]. An idx past the end returns
	 * the copy unchanged.
	 */
	protected static List<String> injectPlusIfNeeded(List<String> numbers, int idx) {
		int numberSize = numbers.size();
		List<String> result = new ArrayList<String>(numbers);
		if(idx == numberSize) {
			result.add(idx, "+");
		} else if(idx < numberSize && !"+".equals(result.get(idx))) {
			result.add(idx, "+");
		}
		return result;
	}
	/**
	 * Clamps begin and end to the string length, with null treated as empty. "12" with 0..4
	 * therefore yields "12" instead of throwing.
	 */
	private static String safeSubstring(String s, int begin, int end) {
		if(s==null) s = "";
		if(begin>s.length()) begin = s.length();
		if(end>s.length()) end = s.length();
		return s.substring(begin, end);
	}

	/**
	 * Pads the result to the requested width end - begin. "12" with 0..4 gives "12" followed by
	 * two spaces.
	 */
	protected static String substringOrSuffixSpace(String s, int begin, int end) {
		int len = end - begin;
		String sub = safeSubstring(s, begin, end);
		if(sub.length() == len) return sub;
		StringBuilder sb = new StringBuilder(len);
		sb.append(sub);
		while(sb.length() < len) sb.append(' ');
		return sb.toString();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
		// The scroll view is built only once. setRetainInstance keeps this instance across
		// configuration changes, so later onCreateView calls reuse the same view tree.
		if(scrollView == null) {
			Context c = getContext();
			scrollView = new ScrollView(c);
			scrollView.setBackgroundColor(Color.WHITE);
			
			linearLayout = new LinearLayout(c);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(linearLayout);
			setRetainInstance(true);
		}
		
		ResultProvider resultProvider = getResultProvider();
		// These subscriptions happen on every view creation, and onDestroyView removes them.
		resultProvider.subscribe(this);
		resultProvider.subscribeNewNumber(this);
		return scrollView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no delay everything runs now, and a template failure is logged rather than thrown.
		// Otherwise the same steps run after loadViewDelay on the main thread.
		if(loadViewDelay == 0) {
			// templateLoaded makes loadTemplate run once per instance, even when the view is
			// recreated.
			if(!templateLoaded) {
				try {
					loadTemplate();
					notifyTemplateLoaded();
					templateLoaded = true;
				} catch (Exception e) {
					Log.e("CustomResultView", "Failed to load template", e);
				}
			}
			
			displayedResults = getResultProvider().getLatestResults(resultTypes);
			if(isAdded() && !isDetached() && !isRemoving()) {
				try {
					internUpdateViewWithResults(displayedResults);
				} catch(Throwable e) {
					Log.e("CustomResultView", "Failed to update", e);
				}
			}
		} else {
			MainHandlerUtil.postMainDelayed(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been detached while the delay was pending, so
					// attachment is checked again before building views.
					if(isAdded() && !isDetached() && !isRemoving()) {
						if(!templateLoaded) {
							loadTemplate();
							notifyTemplateLoaded();
							templateLoaded = true;
						}
					}
					displayedResults = getResultProvider().getLatestResults(resultTypes);
					if(isAdded() && !isDetached() && !isRemoving()) {
						try {
							internUpdateViewWithResults(displayedResults);
						} catch(Throwable e) {
							Log.e("CustomResultView", "Failed to update", e);
						}	
					}
				}
			}, loadViewDelay);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Replays a scroll request that arrived before the view or its header existed.
		if(pendingScrollToResultType != null) {
			scrollNowToResultType(pendingScrollToResultType);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		ResultProvider resultProvider = getResultProvider();
		resultProvider.unsubscribe(this);
		resultProvider.unsubscribeNewNumberListener(this);
		// Detaches the retained scroll view from its old parent so onCreateView can return it
		// again. A view can belong to only one parent.
		ViewGroup vg = (ViewGroup) scrollView.getParent();
		vg.removeView(scrollView);
		super.onDestroyView();
	}
	
	/**
	 * Unlike the static fill, this leaves visibility alone and sets null as given.
	 */
	protected void fill(View view, int tvid, String value) {
		TextView tv = view.findViewById(tvid);
		String oldText = tv.getText().toString();
		tv.setText(value);
	}
	
	/**
	 * Compares by string form, treating null and JSONObject.NULL as "". So an Integer 7 matches
	 * "7", and null matches "".
	 */
	private static boolean isEqualsString(Object a, Object b) {
		if(a == null || a == JSONObject.NULL) a = "";
		if(b == null || b == JSONObject.NULL) b = "";
		return a.toString().equals(b.toString());
	}
	
	/**
	 * True only when the topic's last drawn number has the same draw date as the header being
	 * filled, the same field, index and value, and was recorded less than HIGHLIGHT_DURATION ago.
	 * For example, "s" at index 3 with value "1234" recorded at time T highlights a matching cell
	 * until T+120000 ms. After that the cell reverts to the normal number colour.
	 */
	private synchronized boolean shouldHighlight(ResultType rt, String field, int idx, String value) {
		ResultViewState rvs = resultViewStates.get(rt.topic);
		if(rvs == null) return false;
		if(!currentResultViewState.date.equals(rvs.latestDrawnDate)) return false;
		if(!field.equals(rvs.latestDrawnField)) return false;
		if(idx != rvs.latestDrawnIndex) return false;
		if(System.currentTimeMillis() - rvs.latestDrawnTime > HIGHLIGHT_DURATION) return false;
		if(!isEqualsString(rvs.latestDrawnValue, value)) return false;
		return true;
	}

	protected void fillViewHighlight(ResultType rt, String field, int idx, TextView tv, 
			String value, boolean highlightChange) {
		if(value == null) value = "";
		String oldText = tv.getText().toString();
		tv.setText(value);
		int customColor = colorNum;
		// The change colour is used only for the freshly drawn number; every other cell gets
		// colorNum.
		if(highlightChange && shouldHighlight(rt, field, idx, value)) {
			customColor = colorChange;
		}
		tv.setTextColor(customColor);
	}
	
	protected void fillSubviewViewHighlight(ResultType rt, String field, int idx, View view, int tvid, 
			String value, boolean highlightChange) {
		TextView tv = view.findViewById(tvid);
		if(value == null) value = "";
		String oldText = tv.getText().toString();
		tv.setText(value);
		int customColor = colorNum;
		// Here a cell is also coloured as changed when its text differs from what it showed
		// before. For example, "123" replaced by "124" is coloured this way.
		if(highlightChange && !oldText.equals(value)) {
			customColor = colorChange;
			if(highlightChange && shouldHighlight(rt, field, idx, value)) {
				customColor = colorChange;
			}
		}
		tv.setTextColor(customColor);
	}
	
	private void fill4dViewHighlight(ResultType rt, String field, int idx, TextView tv, String value,
			String numberType, boolean highlightChange) {
		String oldText = tv.getText().toString();
		if(value == null) value = "";
		tv.setText(value);
		// Only a NumberTextView gets colours and backgrounds; other TextViews just receive the
		// text. LinkMovementMethod lets clickable spans in the text respond to taps.
		if(tv instanceof NumberTextView) {
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			NumberTextView myTV = (NumberTextView) tv;
			int customColor = colorNum;
			// A watched number gets the watched background and text colour, unless it is also the
			// fresh draw, in which case its text takes the change colour. The text colour set on
			// the next lines ends as customColor.
			if(WatchList.getInstance().isWatchedNumber(numberType, value)) {
				customColor = colorWatch;
				if(highlightChange && shouldHighlight(rt, field, idx, value)) {
					customColor = colorChange;
				}
				myTV.setTextColor(colorWatch);
				myTV.setBackgroundResource(R.drawable.num_selector_watched);
			} else {
				if(highlightChange && shouldHighlight(rt, field, idx, value)) {
					customColor = colorChange;
				}
				myTV.setBackgroundResource(R.drawable.num_selector);
			}
			myTV.setTextColor(customColor);
		}
	}

	/**
	 * Values map to viewIds by position. Missing positions are made INVISIBLE, which keeps their
	 * space, and "-" is shown as "----". numberType is the key passed to the watch-list check.
	 */
	protected void fill4dSubviewHighlight(ResultType rt, String field, View view, int[] viewIds, List<String> values, String numberType,
			boolean highlightChange) {
		int numValues = values == null ? 0 : values.size();
		for(int j = 0; j < viewIds.length; j++) {
			TextView tv = view.findViewById(viewIds[j]);
			if(tv == null) {
				Log.e("CustomResultView", "Missing view " + j);
				continue;
			}
			String value = j < numValues ? values.get(j) : null;
			if("-".equals(value)) value = "----";
			boolean visible = false;
			if(value == null) {
				tv.setText("");
				tv.setVisibility(View.INVISIBLE);
			} else {
				visible = true;
				tv.setVisibility(View.VISIBLE);
				fill4dViewHighlight(rt, field, j, tv, value, numberType, highlightChange);
			}
			
			// hide row if all cols are disabled
			ViewParent vgView = tv.getParent();
			// Each time a cell is filled, its TableRow is rechecked and set GONE if none of its
			// children is visible. A row whose every cell lies beyond the values list therefore
			// collapses.
			if(vgView instanceof TableRow) {
				TableRow tr = (TableRow) vgView;
				int childCount = tr.getChildCount();
				visible = false;
				for (int i = 0; i < childCount; i++) {
					View child = tr.getChildAt(i);
					if(child.getVisibility() == View.VISIBLE) {
						visible = true;
						break;
					}
				}
				tr.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Same layout as fill4dSubviewHighlight, but without watch-list styling: cells go through
	 * fillViewHighlight.
	 */
	protected void fillNdSubviewHighlight(ResultType rt, String field, View view, int[] viewIds, List<String> values, 
			boolean highlightChange) {
		int numValues = values == null ? 0 : values.size();
		for(int j = 0; j < viewIds.length; j++) {
			TextView tv = view.findViewById(viewIds[j]);
			if(tv == null) {
				Log.e("CustomResultView", "Missing view " + j);
				continue;
			}
			String value = j < numValues ? values.get(j) : null;
			if("-".equals(value)) value = "----";
			boolean visible = false;
			if(value == null) {
				tv.setText("");
				tv.setVisibility(View.INVISIBLE);
			} else {
				visible = true;
				tv.setVisibility(View.VISIBLE);
				fillViewHighlight(rt, field, j, tv, value, highlightChange);
			}
			
			// hide row if all cols are disabled
			ViewParent vgView = tv.getParent();
			if(vgView instanceof TableRow) {
				TableRow tr = (TableRow) vgView;
				int childCount = tr.getChildCount();
				visible = false;
				for (int i = 0; i < childCount; i++) {
					View child = tr.getChildAt(i);
					if(child.getVisibility() == View.VISIBLE) {
						visible = true;
						break;
					}
				}
				tr.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Missing values only clear the text; visibility, colour and the parent row stay as they were.
	 */
	protected void fillLottoWithChangeHighlight(ResultType rt, String field, View view, int[] viewIds, List<String> values,
			boolean highlightChange) {
		int numValues = values == null ? 0 : values.size();
		for(int j = 0; j < viewIds.length; j++) {
			TextView tv = view.findViewById(viewIds[j]);
			if(tv == null) {
				Log.e("CustomResultView", "Missing view " + j);
				continue;
			}
			String value = j < numValues ? values.get(j) : null;
			if(value == null) {
				tv.setText("");
			} else {
				fillViewHighlight(rt, field, j, tv, value, highlightChange);
			}
		}
	}
	
	/**
	 * Two minutes in milliseconds, compared against System.currentTimeMillis().
	 */
	private static long HIGHLIGHT_DURATION = 2 * 60 * 1000;
	
	/**
	 * State of the game whose header fillInfo handled last. shouldHighlight reads its date.
	 */
	private ResultViewState currentResultViewState;
	
	protected void fillInfo(View view, String game, Result res) {
		// Records the header under its game key so scrollToResultType can find its position later.
		resultTypeToHeaderView.put(game, view);
		
		fill(view, R.id.resinfo, getInfoString(res));
		String drawno = res.getDrawId();
		fill(view, R.id.resdrawno, drawno == null ? "" : "#" + drawno);
		
		int dateCmp = 0;
		
		// update highlight date if needed
		String date = res.getDate();
		ResultViewState rvs = resultViewStates.get(game);
		// A later date replaces the state and discards the previous drawn-number record. The same
		// date keeps that record. An older date, such as a past result, leaves the state alone but
		// gives it an older displayed date, so shouldHighlight then fails on the date check.
		if(rvs == null) {
			dateCmp = 1;
		} else {
			dateCmp = date.compareTo(rvs.latestDrawnDate);
		}
		if(dateCmp > 0) {
			rvs = new ResultViewState();
			rvs.game = game;
			rvs.latestDrawnDate = date;
			rvs.latestRes = res;
			resultViewStates.put(game, rvs);
		} else if(dateCmp == 0) {
			rvs.date = res.getDate();
			rvs.latestRes = res;
		}
		rvs.date = res.getDate();
		currentResultViewState = rvs;
		
		// For today's result, a partial result gets the live label and background and a complete
		// one gets the fresh label and background. Each of those returns before the plain header
		// styling below.
		if(getToday().equals(res.getDate())) {
			if(res.isPartial()) {
				view.findViewById(R.id.liveLabel).setVisibility(View.VISIBLE);
				view.findViewById(R.id.freshlabel).setVisibility(View.GONE);
				view.setBackgroundColor(getResources().getColor(R.color.header_background_live));
				return;
			} else if(res.isComplete()) {
				view.findViewById(R.id.liveLabel).setVisibility(View.GONE);
				view.findViewById(R.id.freshlabel).setVisibility(View.VISIBLE);
				view.setBackgroundColor(getResources().getColor(R.color.header_background_fresh));
				return;
			}
		}
		view.findViewById(R.id.liveLabel).setVisibility(View.GONE);
		view.findViewById(R.id.freshlabel).setVisibility(View.GONE);
		view.setBackgroundColor(getResources().getColor(R.color.header_background));
	}
	
	protected void fill3d(ResultType rt, Result result, View view, boolean highlightChange) {
		// The three 3D main numbers share the field "3m" and are told apart by index 0 to 2.
		fillSubviewViewHighlight(rt, "3m", 0, view, R.id.main3d_0, result.getNumber("main3d", 0), highlightChange);
		fillSubviewViewHighlight(rt, "3m", 1, view, R.id.main3d_1, result.getNumber("main3d", 1), highlightChange);
		fillSubviewViewHighlight(rt, "3m", 2, view, R.id.main3d_2, result.getNumber("main3d", 2), highlightChange);
	}

	/**
	 * The field codes "m", "s" and "c" serve both as highlight field names and as watch-list
	 * number types. Special numbers lose their placeholders once the result is no longer live.
	 */
	protected void fill4d(ResultType rt, Result result, View view, boolean highlightChange) {
		// non-special
		fill4dSubviewHighlight(rt, "m", view, new int[] { R.id.main4d_0, R.id.main4d_1, R.id.main4d_2 },
				result.getNumbers("main"), "m", highlightChange);
		// special
		fill4dSubviewHighlight(rt, "s", view, new int[] { R.id.special0, R.id.special1, R.id.special2, R.id.special3,
				R.id.special4,	R.id.special5, R.id.special6, R.id.special7, R.id.special8, R.id.special9, R.id.special10,
				R.id.special11, R.id.special12 },
				removePicksIfNecessary(result, result.getNumbers("special")), "s", highlightChange);
		// consolation
		fill4dSubviewHighlight(rt, "c", view, 
				new int[] { R.id.consolation0, R.id.consolation1, R.id.consolation2, R.id.consolation3, R.id.consolation4,
				R.id.consolation5, R.id.consolation6, R.id.consolation7, R.id.consolation8, R.id.consolation9,
				R.id.consolation10, R.id.consolation11 },
				result.getNumbers("consolation"), "c",
				highlightChange);
	}
	
	protected View newResultView(int layout) {
		// Requests for the original 3D/4D layout are always given the v2 layout.
		if(layout == R.layout.generic3d4d) {
			layout = R.layout.generic3d4d_v2;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the caller must add the view to a container such as
		// getContainer().
		return inflater.inflate(layout, null);
	}
	
	protected ViewGroup getContainer() {
		return linearLayout;
	}
	
	protected View newHeader(int iconResId, String tournamentName, final String[] pastResultTopics) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.result_header, null);
		setHeaderColor(view);
		TextView title = view.findViewById(R.id.title);
		title.setText(tournamentName);
		ImageView logo = view.findViewById(R.id.logo);
		// An icon id of 0 hides the logo.
		if(iconResId == 0) {
			logo.setVisibility(View.GONE);
		} else {
			logo.setImageDrawable(getResources().getDrawable(iconResId));
		}
		TextView resInfo = view.findViewById(R.id.resinfo);
		// Tapping the info text sends a local "pastResult" broadcast carrying pastResultTopics,
		// for whichever receiver listens for that action.
		resInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent broadcastIntent = new Intent("pastResult");
				broadcastIntent.putExtra("topics", pastResultTopics);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
			}
		});
		return view;
	}
	
	protected void setHeaderColor(View header) {
		// optional
	}
	
	/**
	 * Maps a game key to its header view, filled by fillInfo.
	 */
	private Map<String, View> resultTypeToHeaderView = new HashMap<>();
	
	private boolean templateLoaded = false;

	/**
	 * The 50 ms post lets layout give the header its position first. If the header or scroll view
	 * is still missing, the request goes back into pendingScrollToResultType so the next onStart
	 * retries it.
	 */
	private void scrollNowToResultType(final String resultType) {
		pendingScrollToResultType = null;
		// quick and dirty implementation
		MainHandlerUtil.postMainDelayed(()->{
				View header = resultTypeToHeaderView.get(resultType);
				if(header != null && scrollView != null) {
					try {
						scrollView.scrollTo(0, header.getTop());
					} catch(Exception e) {
						Log.e("CustomResultView", "Failed to scroll to result", e);
					}
				} else {
					pendingScrollToResultType = resultType;
				}
		}, 50);
	}
	
	@Override
	public void scrollToResultType(final String resultType) {
		// Before onCreateView has run there is nothing to scroll, so the request is stored for
		// onStart.
		if(scrollView == null) {
			pendingScrollToResultType = resultType;
		} else {
			scrollNowToResultType(resultType);
		}
	}
	
	@Override
	protected void highlightDrawnNumbers() {
		// highlighting is done per view by the fill methods
	}
	
	/**
	 * One ResultViewState per topic. onNewNumber updates it, and fillInfo and shouldHighlight read
	 * it.
	 */
	private Map<String, ResultViewState> resultViewStates = new HashMap<String, ResultViewState>();
	
	protected String pendingScrollToResultType = null;
	
	@Override
	public void onNewNumber(ResultType rt, String date, String field, int idx, Object value) {
		// Ignores topics this view does not show and fields that are not number fields.
		if(!resultTypes.contains(rt.topic)) return;
		if(!ResultType.isNumberField(field)) return;
		synchronized (this) {
			int dateCmp = 0;
			ResultViewState rvs = resultViewStates.get(rt.topic);
			if(rvs == null) {
				dateCmp = 1;
			} else {
				dateCmp = date.compareTo(rvs.latestDrawnDate);
			}
			// A later draw date starts a fresh record. The same date overwrites the previous drawn
			// number and restarts the highlight timer. An older date is ignored.
			if(dateCmp > 0) {
				rvs = new ResultViewState();
				rvs.game = rt.topic;
				resultViewStates.put(rvs.game, rvs);
				rvs.latestDrawnDate = date;
				rvs.latestDrawnField = field;
				rvs.latestDrawnIndex = idx;
				rvs.latestDrawnValue = value;
				rvs.latestDrawnTime = System.currentTimeMillis();
			} else if(dateCmp == 0) {
				rvs.latestDrawnDate = date;
				rvs.latestDrawnField = field;
				rvs.latestDrawnIndex = idx;
				rvs.latestDrawnValue = value;
				rvs.latestDrawnTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Looks up announcements in the "ann" object of the version-check data. The keys are tried in
	 * order: organization_lang, organization, country_lang, then country, and the first object
	 * found wins. Returns null when the data or every key is absent.
	 */
	protected JSONObject getAnnouncements(String organization, String country) {
		String lang = UIUtil.getDisplayLanguageString();
		JSONObject verData = State.getInstance().getVerCheckData();
		if(verData==null) return null;
		JSONObject anns = verData.optJSONObject("ann");
		if(anns==null) return null;
		JSONObject ann = anns.optJSONObject(organization + "_" + lang);
		if(ann == null) ann = anns.optJSONObject(organization);
		if(ann == null) ann = anns.optJSONObject(country + "_" + lang);
		if(ann == null) ann = anns.optJSONObject(country);
		return ann;
	}
	
	protected View getAnnouncementView(String organization, String country) {
		JSONObject ann = getAnnouncements(organization, country);
		if(ann == null) return null;
		// Without a "msg" string no notice view is built.
		String text = ann.optString("msg",null);
		if(text == null) return null;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View noticeView = inflater.inflate(R.layout.notice_view, null);
		TextView tv = noticeView.findViewById(R.id.notice_text);
		tv.setText(text);
		
		String lang = UIUtil.getDisplayLanguageString();
		String url = ann.optString("url",null);
		// The {org}, {country} and {lang} placeholders are replaced with URL-encoded values, and
		// {lang} stays as it is when no language is known. Tapping the notice then opens that URL
		// in WebActivity.
		if(url != null) {
			
			url = url.replace("{org}", Util.urlEncode(organization));
			url = url.replace("{country}", Util.urlEncode(country));
			if(lang != null) {
				url = url.replace("{lang}", Util.urlEncode(lang));
			}
			
			final String finalUrl = url;
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), WebActivity.class);
					intent.putExtra("url", finalUrl);
					startActivity(intent);
				}
			});
		}
		
		return noticeView;
	}


}
