/*
 * Shows the past winning draws for a 4D number query. The user types a number, a wildcard mask, a
 * three-digit sub-number or a "!"-prefixed permutation. fetchResults builds a history API path
 * from the query and the game and prize filters, then NumberHistoryAdapter renders the JSON reply.
 * Filter state lives in selectedGames and selectedPrizes; refreshFilterCounts mirrors it into the
 * per-game checkboxes and four region tri-state boxes, and each change is saved through Settings.
 * scheduleSearch debounces checkbox changes into one runSearch call, and onCreate must run first
 * because it builds the game list, binds the view fields and wires every listener.
 */
package com.quabefen.live4dresults;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quabefen.live4dresults.Settings.OrgSettings;
import com.quabefen.live4dresults.ui.AppActivity;
import com.quabefen.live4dresults.ui.CheckBoxTriStates;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.LotteryType;
import unnamed.MagnumGame;
import unnamed.MainHandlerUtil;
import unnamed.Region;
import unnamed.ResultProvider;

public class NumberHistory extends AppActivity {
	/**
	 * Feeds the results list. Row 0 is always the shared search panel and each later row renders
	 * one draw object, so getCount is one more than the draw count and an empty array still shows
	 * the panel.
	 */
	public class NumberHistoryAdapter extends BaseAdapter {
		private JSONArray draws;
		private int limit = 10;
		/**
		 * Query text compared with each row's number: an equal number is drawn in exactColor, any
		 * other in permColor.
		 */
		private String highlightNumber;

		public NumberHistoryAdapter(final String highlightNumber,
				final JSONArray draws) {
			this.highlightNumber = highlightNumber;
			this.draws = draws;
		}

		@Override
		public int getCount() {
			return this.draws.length() + 1;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		/**
		 * Type 0 for the panel row and type 1 for draw rows keeps the list from handing the panel
		 * back as a recycled view for a draw row; getView still checks for that case itself.
		 */
		@Override
		public int getItemViewType(final int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			if (position == 0) {
				// the search panel is shown as the first row
				return NumberHistory.this.searchPanel;
			}

			// List position p maps to draws[p-1]; e.g. position 3 shows the third draw, at index
			// 2.
			final int dataPos = position - 1;
			if ((dataPos) >= this.draws.length())
				return null;

			// A recycled view that is the search panel has none of the draw fields, so a fresh
			// draw row is inflated instead.
			if ((convertView == null)
					|| (convertView == NumberHistory.this.searchPanel)) {
				convertView = NumberHistory.this.inflater.inflate(
						R.layout.number_winning_draw_item, null);
			}

			try {
				// Each draw object uses keys g (game id), n (number), t (prize type code) and d
				// (yyyy-MM-dd date). getString throws JSONException for a missing key, which the
				// catch blocks below handle.
				final JSONObject drawObj = this.draws.getJSONObject(dataPos);
				final String gameId = drawObj.getString("g");
				final String number = drawObj.getString("n");
				final MagnumGame game = MagnumGame.findById(gameId);
				String prizeType = drawObj.getString("t");
				// Codes m1, m2 and m3 map to the first, second and third prize labels in the main
				// colour. A code starting with s gets the special label and colour, and one
				// starting with c gets the consolation label. An unmatched code keeps its raw text
				// with the consolation colour.
				int prizeColor = NumberHistory.this.consolationPrizeColor;
				if ("m1".equals(prizeType)) {
					prizeType = NumberHistory.this.firstPrizeLabel;
					prizeColor = NumberHistory.this.mainPrizeColor;
				} else if ("m2".equals(prizeType)) {
					prizeType = NumberHistory.this.secondPrizeLabel;
					prizeColor = NumberHistory.this.mainPrizeColor;
				} else if ("m3".equals(prizeType)) {
					prizeType = NumberHistory.this.thirdPrizeLabel;
					prizeColor = NumberHistory.this.mainPrizeColor;
				} else if (prizeType.startsWith("s")) {
					prizeType = NumberHistory.this.specialPrizeLabel;
					prizeColor = NumberHistory.this.specialPrizeColor;
				} else if (prizeType.startsWith("c")) {
					prizeType = NumberHistory.this.consolationPrizeLabel;
				}
				((TextView) convertView.findViewById(R.id.tGame))
						.setText(NumberHistory.this.getString(game.nameResId));
				// The date is parsed from yyyy-MM-dd and shown as dd/MM/yy.
				final Date drawDate = NumberHistory.this.isoDateFormat
						.parse(drawObj.getString("d"));
				((TextView) convertView.findViewById(R.id.tDate))
						.setText(NumberHistory.this.displayDateFormat
								.format(drawDate));
				final TextView tNumber = ((TextView) convertView
						.findViewById(R.id.tNumber));
				tNumber.setText(number);
				// highlightNumber is the query as typed, not the "!"-prefixed form, so in a
				// permutation search only the exact number stands out.
				if (this.highlightNumber.equals(number)) {
					tNumber.setTextColor(NumberHistory.this.exactColor);
				} else {
					tNumber.setTextColor(NumberHistory.this.permColor);
				}
				final TextView tPrizeType = convertView
						.findViewById(R.id.tPrizeType);
				tPrizeType.setText(prizeType);
				tPrizeType.setTextColor(prizeColor);
				((ImageView) convertView.findViewById(R.id.imgGame))
						.setImageResource(game.disabledIconResId);
				return convertView;
			} catch (final ParseException exParseDate) {
				return convertView;
			} catch (final JSONException exJson) {
				return convertView;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
	}

	/**
	 * Result of getQueryNumberType. number is four digits, subNumber three digits, and wildcard a
	 * four-character mask with one or two wildcard characters. permutation is "!" followed by four
	 * digits, and invalidNumber and badWildcard cover everything else.
	 */
	public enum QueryNumberType {
		number, invalidNumber, wildcard, badWildcard, subNumber, permutation
	}

	/**
	 * Predicate over games that bindTriState uses to pick which games one region box adds or
	 * removes.
	 */
	interface GameFilter {
		boolean matches(MagnumGame game);
	}

	/**
	 * Accepts exactly the query kinds a search can send. "1234", "123", "12?4" and "!1234" pass,
	 * while "1???" (badWildcard) and "12a4" (invalidNumber) fail.
	 */
	public static boolean isValid4dQuery(final String query) {
		final QueryNumberType expectedType = getQueryNumberType(query, "4",
				null);
		switch (expectedType) {
		case number:
		case subNumber:
		case wildcard:
		case permutation:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Counts wildcard characters (? _ x X # * -) and returns -1 at the first character that is
	 * neither a digit nor a wildcard. "1?3X" gives 2, "12a4" gives -1 and an empty string gives 0.
	 */
	private static int countWildcards(final String query) {
		int count = 0;
		final int length = query.length();
		for (int i = 0; i < length; ++i) {
			final char c = query.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				// this is ok
			} else {
				switch (c) {
				case '?':
				case '_':
				case 'x':
				case 'X':
				case '#':
				case '*':
				case '-':
					count++;
					break;
				default:
					return -1; // invalid character
				}
			}
		}
		return count;
	}

	/**
	 * Classifies query for the given digit count, of which only "4" is handled. When expandResult
	 * is non-null, it passes the matching masks to AppUtils.expandMask together with expandResult.
	 */
	public static QueryNumberType getQueryNumberType(final String query,
			final String digits, final Collection<String> expandResult) {
		final int queryLen = query.length();
		// The "!" permutation form is tested first because countWildcards treats "!" as invalid.
		// "!12?4" fails that test and then becomes invalidNumber.
		if ("4".equals(digits)) {
			// check for permutation
			if ((query.length() == 5) && (query.charAt(0) == '!')
					&& (countWildcards(query.substring(1)) == 0)) {
				return QueryNumberType.permutation;
			}
			// Traced cases: "1234" has no wildcards and length 4, so it is number, and "123" is
			// subNumber. "12345" and "" are invalidNumber, and "1??4" is wildcard. "1?3" has an
			// allowed count but the wrong length, and "1???" has three wildcards, so both are
			// badWildcard.
			final int wildCnt = countWildcards(query);
			if (wildCnt == -1) {
				return QueryNumberType.invalidNumber; // invalid character
			} else if (wildCnt == 0) {
				if (queryLen == 3) {
					if (expandResult != null) {
						// A three-digit query yields two masks, one with a wildcard in front and
						// one behind; e.g. "123" gives "?123" and "123?".
						AppUtils.expandMask("?" + query, expandResult);
						AppUtils.expandMask(query + "?", expandResult);
					}
					return QueryNumberType.subNumber;
				} else {
					return (queryLen == 4) ? QueryNumberType.number
							: QueryNumberType.invalidNumber;
				}
			} else if (wildCnt > 2) {
				return QueryNumberType.badWildcard;
			} else if (queryLen != 4) {
				return QueryNumberType.badWildcard;
			}
			if (expandResult != null) {
				AppUtils.expandMask(query, expandResult);
			}
			return QueryNumberType.wildcard;
		} else {
			// currently we only support 4D
			return QueryNumberType.invalidNumber;
		}
	}

	/**
	 * Game id passed in the "rt" intent extra. It is the game filter fallback when no games are
	 * selected, it is sent as ht, and it drives the not-selected hint row.
	 */
	private String selectedGame;
	/**
	 * Set while a progress dialog is scheduled but not yet shown. dismissProgressDialog clears it,
	 * so a reply that lands within the 100 ms delay stops the dialog from appearing.
	 */
	private boolean progressPending = false;
	/**
	 * Cancel handle from scheduleSearch for the debounced search; runSearch runs it and clears it.
	 */
	private Runnable pendingSearch;
	/**
	 * Games offered in the filter, built in onCreate from games whose organisation is visible. Its
	 * order is the order of the game checkboxes.
	 */
	private ArrayList<MagnumGame> gameList;

	private int mainPrizeColor;

	private int specialPrizeColor;

	private int consolationPrizeColor;

	private int exactColor;

	private int permColor;

	private int filterHighlightColor;

	private int filterNormalColor;

	private LayoutInflater inflater;

	private String firstPrizeLabel;

	private String secondPrizeLabel;

	private String thirdPrizeLabel;

	private String specialPrizeLabel;

	private String consolationPrizeLabel;

	private CheckBox filterToggle;

	private LinearLayout filterCheckboxes;

	/**
	 * Game ids chosen in the filter, loaded from and saved back to Settings. When it is empty,
	 * fetchResults falls back to selectedGame or the default filter list.
	 */
	private Set<String> selectedGames;

	/**
	 * Prize codes m1, m2, m3, s and c kept by the prize checkboxes. fetchResults sends them only
	 * when one to four of them are set.
	 */
	private Set<String> selectedPrizes;

	private CheckBox prizeM1Check;

	private CheckBox prizeM2Check;

	private CheckBox prizeM3Check;

	private CheckBox prizeSpecialCheck;

	private CheckBox prizeConsolationCheck;

	/**
	 * True while refreshFilterCounts sets checkboxes itself, so the game and region listeners
	 * return early instead of editing selectedGames and saving again.
	 */
	boolean suppressListeners;

	private CheckBox permutationsCheck;

	private ListView resultsList;

	/**
	 * Header view inflated once and returned as row 0 by every adapter instance. It holds the
	 * query field, the filters and the permutation list.
	 */
	private View searchPanel;

	private EditText numberInput;

	private TextView foundMatchesView;

	private ProgressDialog progressDialog;

	/**
	 * Once the show-all link is tapped this stays true, so that fetch and every later one in the
	 * activity asks for up to 1000000 rows.
	 */
	private boolean showAllResults = false;
	private TextView showAllView;

	/**
	 * Region boxes for west Malaysia, east Malaysia, Singapore and all other games.
	 * refreshFilterCounts sets their checked state and tri-state.
	 */
	CheckBoxTriStates westTriState;
	CheckBoxTriStates eastTriState;
	CheckBoxTriStates sgTriState;
	CheckBoxTriStates othersTriState;
	/**
	 * Per-game checkboxes keyed by game id, filled when the game rows are built at the end of
	 * onCreate.
	 */
	Map<String, CheckBox> gameCheckBoxes;

	/**
	 * Hint row offering to add selectedGame to the game filter. updateNotSelectedRow shows it only
	 * when a filter is set that leaves that game out.
	 */
	View filterNotSelectedRow;

	@Override
	protected int getActionBarTitle() {
		return R.string.hist_title;
	}

	/**
	 * Matches games whose provider has no LotteryType or whose region is not west Malaysia, east
	 * Malaysia or Singapore. Like the other three region predicates, each call also reschedules
	 * the debounced search 500 ms out, which is how a region box tap leads to a new fetch.
	 */
	private boolean isOtherRegion(final MagnumGame game) {
		scheduleSearch(-1);
		final LotteryType type = LotteryType.findByCode(game.provider);
		if (type == null) {
			return true;
		}
		switch (type.region) {
		case Malaysia_East:
		case Malaysia_West:
		case Singapore:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Matches only games whose LotteryType region is Malaysia_West; an unknown provider never
	 * matches.
	 */
	private boolean isMalaysiaWest(final MagnumGame game) {
		scheduleSearch(-1);
		final LotteryType type = LotteryType.findByCode(game.provider);
		if (type == null) {
			return false;
		}
		return type.region == Region.Malaysia_West;
	}

	/**
	 * Matches only Malaysia_East games; an unknown provider never matches.
	 */
	private boolean isMalaysiaEast(final MagnumGame game) {
		scheduleSearch(-1);
		final LotteryType type = LotteryType.findByCode(game.provider);
		if (type == null) {
			return false;
		}
		return type.region == Region.Malaysia_East;
	}

	/**
	 * Matches only Singapore games; an unknown provider never matches.
	 */
	private boolean isSingapore(final MagnumGame game) {
		scheduleSearch(-1);
		final LotteryType type = LotteryType.findByCode(game.provider);
		if (type == null) {
			return false;
		}
		return type.region == Region.Singapore;
	}

	/**
	 * Parses the draw dates from the reply; only getView uses it, on the UI thread.
	 */
	private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.US);
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat(
			"dd/MM/yy", Locale.US);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// init
		super.onCreate(savedInstanceState);
		Initializer.startup(this);
		final Settings settings = Settings.getInstance();
		final Map<String, OrgSettings> orgSettingsMap = settings
				.getAllOrgSettings();
		// Singapore 4D goes first when AppUtils.isSingapore is true and otherwise after Sarawak.
		// An organisation with no stored settings counts as visible.
		this.gameList = new ArrayList<MagnumGame>();
		OrgSettings orgSettings = orgSettingsMap
				.get(LotteryType.singapore.code);
		if (((orgSettings == null) || (orgSettings.isVisible()))
				&& (AppUtils.isSingapore(NumberHistory.this))) {
			this.gameList.add(MagnumGame.SINGAPORE_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.magnum.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.MAGNUM_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.damacai.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.DAMACAI_1P3D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.toto.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.TOTO_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.sabah.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.SABAH_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.sandakan.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.STC_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.sarawak.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.SARAWAK_CASH_SWEEP);
		}
		orgSettings = orgSettingsMap.get(LotteryType.singapore.code);
		if (((orgSettings == null) || (orgSettings.isVisible()))
				&& (!AppUtils.isSingapore(NumberHistory.this))) {
			this.gameList.add(MagnumGame.SINGAPORE_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.gdLotto.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.GRAND_DRAGON_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.nineLotto.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			this.gameList.add(MagnumGame.NINE_LOTTO_4D);
		}
		orgSettings = orgSettingsMap.get(LotteryType.perdana.code);
		if ((orgSettings == null) || (orgSettings.isVisible())) {
			// The Perdana organisation adds two games to the list.
			this.gameList.add(MagnumGame.PERDANA_4D);
			this.gameList.add(MagnumGame.PERDANA_4D_1500);
		}
		// Fake games are only offered in dev mode.
		if (Settings.safeIsDevMode()) {
			orgSettings = orgSettingsMap.get(LotteryType.fake.code);
			if ((orgSettings == null) || (orgSettings.isVisible())) {
				this.gameList.add(MagnumGame.FAKE_4D);
				this.gameList.add(MagnumGame.FAKE_4D_1500);
			}
		}
		this.inflater = this.getLayoutInflater();

		// The saved filter sets are restored before any checkbox is bound, because the listeners
		// below write straight into them.
		this.selectedGames = settings.getHistFilterGames();
		this.selectedPrizes = settings.getHistFilterPrizes();
		this.firstPrizeLabel = this.getString(R.string.hist_1st);
		this.secondPrizeLabel = this.getString(R.string.hist_2nd);
		this.thirdPrizeLabel = this.getString(R.string.hist_3rd);
		this.specialPrizeLabel = this.getString(R.string.hist_special);
		this.consolationPrizeLabel = this.getString(R.string.hist_consolation);

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setIcon(R.drawable.icmain_numhistory);
			this.getSupportActionBar().setHomeButtonEnabled(true);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// setup UI
		this.setContentView(R.layout.activity_number_history);
		final Resources res = this.getResources();
		// Colours are read once here and used by the adapter and by refreshFilterCounts.
		this.mainPrizeColor = res.getColor(R.color.hist_prize_main);
		this.specialPrizeColor = res.getColor(R.color.hist_prize_special);
		this.consolationPrizeColor = res
				.getColor(R.color.hist_prize_consolation);
		this.exactColor = res.getColor(R.color.hist_exact);
		this.permColor = res.getColor(R.color.hist_perm);
		this.filterHighlightColor = res.getColor(R.color.hist_filter_highlight);
		this.filterNormalColor = res.getColor(R.color.hist_filter_normal);

		final Button findButton = this
				.findViewById(R.id.bFindWinningDraws);

		// set up filter row and search bar in results list
		final LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflated without a parent because the adapter returns it as row 0 of the list.
		this.searchPanel = mInflater.inflate(
				R.layout.number_history_search_panel, null);
		this.numberInput = this.searchPanel
				.findViewById(R.id.etNumber);
		// The keyboard search action runs the same user search as the two buttons.
		this.numberInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView tv,
							final int actionId, final KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							runSearch(true);
							return true;
						}
						return false;
					}
				});
		final Button searchButton = this.searchPanel
				.findViewById(R.id.bSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				NumberHistory.this.runSearch(true);
			}

		});
		// Each edit re-checks the query and enables both search buttons only for a valid 4D query.
		// It also refreshes the permutation chips without fetching.
		this.numberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				final boolean validQuery = isValid4dQuery(s.toString());
				searchButton.setEnabled(validQuery);
				findButton.setEnabled(validQuery);
				final String query = s.toString();
				// show results of permutations
				updatePermutations(query);
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}
		});
		// Both buttons start disabled because the field starts empty, which isValid4dQuery
		// rejects.
		searchButton.setEnabled(false);
		findButton.setEnabled(false);
		findButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				NumberHistory.this.runSearch(true);

			}
		});
		this.findViewById(R.id.bBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				NumberHistory.this.finish();
			}
		});

		this.resultsList = this.findViewById(R.id.lvWinningDraws);
		// A blank adapter shows only the search panel until the first reply.
		this.resultsList.setAdapter(new NumberHistoryAdapter("", new JSONArray()));
		this.foundMatchesView = this.searchPanel
				.findViewById(R.id.tvFoundMatches);
		this.showAllView = this.searchPanel
				.findViewById(R.id.tvShowAll);
		// The link stays hidden until a reply reports more matches than it returned.
		this.showAllView.setVisibility(View.GONE);
		// Tapping show all sets showAllResults and searches after 1 ms, so the next fetch carries
		// the large limit.
		this.showAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				NumberHistory.this.showAllView.setVisibility(View.GONE);
				NumberHistory.this.showAllResults = true;
				NumberHistory.this.scheduleSearch(1);
			}
		});
		// filtering setup
		this.filterToggle = this.searchPanel
				.findViewById(R.id.cbFilter);
		this.filterCheckboxes = this.searchPanel
				.findViewById(R.id.filterCheckboxes);
		this.permutationsCheck = this.searchPanel
				.findViewById(R.id.cbPermutations);

		this.filterNotSelectedRow = this.searchPanel
				.findViewById(R.id.filterNotSelectedRow);

		this.prizeM1Check = this.searchPanel
				.findViewById(R.id.cbPrizeM1);
		this.prizeM2Check = this.searchPanel
				.findViewById(R.id.cbPrizeM2);
		this.prizeM3Check = this.searchPanel
				.findViewById(R.id.cbPrizeM3);
		this.prizeSpecialCheck = this.searchPanel
				.findViewById(R.id.cbPrizeSpecial);
		this.prizeConsolationCheck = this.searchPanel
				.findViewById(R.id.cbPrizeConsolation);
		// Toggling permutations saves the choice and reschedules a search, since it decides
		// whether fetchResults adds the "!" prefix.
		this.permutationsCheck.setChecked(settings.isHistPerms());
		this.permutationsCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton cb,
							final boolean checked) {
						settings.setHistPerms(checked);
						settings.saveAsync();
						NumberHistory.this.scheduleSearch(-1);
					}
				});

		// The filter panel starts collapsed whatever the saved filters are; the toggle only shows
		// or hides it.
		this.filterToggle.setChecked(false);
		this.filterCheckboxes.setVisibility(View.GONE);
		this.filterToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton cb,
							final boolean checked) {
						NumberHistory.this.hideKeyboard();
						final int visibility = checked ? View.VISIBLE
								: View.GONE;
						NumberHistory.this.filterCheckboxes
								.setVisibility(visibility);
					}
				});

		// build game checkboxes
		this.gameCheckBoxes = new HashMap<String, CheckBox>();
		// Each region box is bound with the predicate that picks its games.
		this.westTriState = this.searchPanel
				.findViewById(R.id.cbMyWest);
		this.bindTriState(this.westTriState, new GameFilter() {
			@Override
			public boolean matches(final MagnumGame game) {
				return NumberHistory.this.isMalaysiaWest(game);
			}
		});
		this.eastTriState = this.searchPanel
				.findViewById(R.id.cbMyEast);
		this.bindTriState(this.eastTriState, new GameFilter() {
			@Override
			public boolean matches(final MagnumGame game) {
				return NumberHistory.this.isMalaysiaEast(game);
			}
		});
		this.sgTriState = this.searchPanel
				.findViewById(R.id.cbSg);
		this.bindTriState(this.sgTriState, new GameFilter() {
			@Override
			public boolean matches(final MagnumGame game) {
				return NumberHistory.this.isSingapore(game);
			}
		});
		this.othersTriState = this.searchPanel
				.findViewById(R.id.cbOthers);
		this.bindTriState(this.othersTriState, new GameFilter() {
			@Override
			public boolean matches(final MagnumGame game) {
				return NumberHistory.this.isOtherRegion(game);
			}
		});

		// sort the checkboxes according to singapore then country
		if (AppUtils.isSingapore(this)) {
			// The Singapore box is moved in front of the west Malaysia box by removing it and
			// reinserting it at that box's index.
			final ViewGroup parent = (ViewGroup) this.sgTriState.getParent();
			parent.removeView(this.sgTriState);
			final int index = parent.indexOfChild(this.westTriState);
			parent.addView(this.sgTriState, index);
		}

		// A missing saved prize set becomes empty, which means no prize filter is sent.
		if (this.selectedPrizes == null) {
			this.selectedPrizes = new HashSet<String>();
		}
		this.prizeM1Check.setChecked(this.selectedPrizes.contains("m1"));
		this.prizeM2Check.setChecked(this.selectedPrizes.contains("m2"));
		this.prizeM3Check.setChecked(this.selectedPrizes.contains("m3"));
		this.prizeSpecialCheck.setChecked(this.selectedPrizes.contains("s"));
		this.prizeConsolationCheck
				.setChecked(this.selectedPrizes.contains("c"));
		// Each prize box adds or removes its code, saves the whole set and reschedules the search
		// 500 ms out, so quick toggles lead to one fetch.
		this.prizeM1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				if (isChecked) {
					NumberHistory.this.selectedPrizes.add("m1");
				} else {
					NumberHistory.this.selectedPrizes.remove("m1");
				}
				settings.setHistFilterPrizes(NumberHistory.this.selectedPrizes);
				settings.saveAsync();
				NumberHistory.this.scheduleSearch(-1);
			}
		});
		this.prizeM2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				if (isChecked) {
					NumberHistory.this.selectedPrizes.add("m2");
				} else {
					NumberHistory.this.selectedPrizes.remove("m2");
				}
				settings.setHistFilterPrizes(NumberHistory.this.selectedPrizes);
				settings.saveAsync();
				NumberHistory.this.scheduleSearch(-1);
			}
		});
		this.prizeM3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				if (isChecked) {
					NumberHistory.this.selectedPrizes.add("m3");
				} else {
					NumberHistory.this.selectedPrizes.remove("m3");
				}
				settings.setHistFilterPrizes(NumberHistory.this.selectedPrizes);
				settings.saveAsync();
				NumberHistory.this.scheduleSearch(-1);
			}
		});
		this.prizeSpecialCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						if (isChecked) {
							NumberHistory.this.selectedPrizes.add("s");
						} else {
							NumberHistory.this.selectedPrizes.remove("s");
						}
						settings.setHistFilterPrizes(NumberHistory.this.selectedPrizes);
						settings.saveAsync();
						NumberHistory.this.scheduleSearch(-1);
					}
				});
		this.prizeConsolationCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						if (isChecked) {
							NumberHistory.this.selectedPrizes.add("c");
						} else {
							NumberHistory.this.selectedPrizes.remove("c");
						}
						settings.setHistFilterPrizes(NumberHistory.this.selectedPrizes);
						settings.saveAsync();
						NumberHistory.this.scheduleSearch(-1);
					}
				});

		final Intent startIntent = this.getIntent();
		if (startIntent != null) {
			// If findById knows this game, the hint label gets the game's name in place of {1}.
			this.selectedGame = startIntent.getStringExtra("rt");

			final MagnumGame game = MagnumGame.findById(this.selectedGame);
			if (game != null) {
				final String notSelectedStr = this
						.getString(R.string.hist_filter_not_selected).replace(
								"{1}", this.getString(game.nameResId));
				((TextView) this.searchPanel
						.findViewById(R.id.filterNotSelectedLabel))
						.setText(notSelectedStr);
			}
			// Adding the game updates the filter, the hint row and the region counts, then
			// searches after 1 ms rather than after the usual debounce.
			this.searchPanel
					.findViewById(R.id.btnAddFilter)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							NumberHistory.this.selectedGames
									.add(NumberHistory.this.selectedGame);
							settings.setHistFilterGames(NumberHistory.this.selectedGames);
							settings.saveAsync();
							NumberHistory.this.updateNotSelectedRow();
							NumberHistory.this.refreshFilterCounts();
							NumberHistory.this.scheduleSearch(1);
						}
					});
			this.updateNotSelectedRow();
		}
		// This runs before the game rows exist, so gameCheckBoxes is still empty and only the
		// region boxes and the toggle colour are set. The game rows take their checked state from
		// selectedGames when they are built.
		this.refreshFilterCounts();
		if (startIntent != null) {
			// A "num" extra starts a search at once with the progress dialog, with the filter
			// panel collapsed and the keyboard hidden.
			final String number = startIntent.getStringExtra("num");
			if (number != null) {
				this.numberInput.setText(number);
				this.numberInput.clearFocus();
				this.hideKeyboard();
				this.filterToggle.setChecked(false);
				this.updatePermutations(number);
				this.fetchResults(number, true);
			}
		}
		// Builds one checkbox row per game, in gameList order, and registers each in
		// gameCheckBoxes so refreshFilterCounts can sync it later.
		new Runnable() {
			@Override
			public void run() {
				final LinearLayout container = NumberHistory.this.filterCheckboxes;
				for (final MagnumGame game : NumberHistory.this.gameList) {
					final View optView = mInflater.inflate(
							R.layout.settings_result_cb_row, null);
					((ImageView) optView.findViewById(R.id.imgGame))
							.setImageResource(game.disabledIconResId);
					final CheckBox cb = optView
							.findViewById(R.id.cb);
					cb.setText(NumberHistory.this.getString(game.nameResId));
					cb.setChecked(NumberHistory.this.selectedGames
							.contains(game.id));
					NumberHistory.this.gameCheckBoxes.put(game.id, cb);
					final String id = game.id;
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								final CompoundButton buttonView,
								final boolean isChecked) {
							// Returns early while refreshFilterCounts is syncing this box;
							// otherwise every sync would save and search again.
							if (NumberHistory.this.suppressListeners) {
								return;
							}
							NumberHistory.this.hideKeyboard();
							if (isChecked) {
								NumberHistory.this.selectedGames.add(id);
							} else {
								NumberHistory.this.selectedGames.remove(id);
							}
							settings.setHistFilterGames(NumberHistory.this.selectedGames);
							settings.saveAsync();
							// refreshFilterCounts runs before the search is scheduled, so the
							// region boxes match the new selection.
							NumberHistory.this.refreshFilterCounts();
							NumberHistory.this.scheduleSearch(-1);
						}
					});
					container.addView(optView);
				}
			}
		}.run();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Live updates are scheduled to stop while paused and are restarted in onResume. The
		// dialog is dismissed so none stays up across the pause.
		ResultProvider.getInstance(this).scheduleLiveShutdown();
		this.dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ResultProvider.getInstance(this).startLive();
	}

	/**
	 * Dismisses and drops any shown dialog and clears progressPending, so a dialog still waiting
	 * out scheduleProgressDialog's delay is never shown. A failing dismiss is ignored, and any
	 * other failure is logged.
	 */
	private void dismissProgressDialog() {
		try {
			if (this.progressDialog != null) {
				try {
					this.progressDialog.dismiss();
				} catch (final Exception e) {
				}
				this.progressDialog = null;
			}
			this.progressPending = false;
		} catch (final Throwable t) {
			AppLogger.error("4DAPP:NumHist", "ProgDiag2", t);
		}
	}

	/**
	 * Entry point for debounced searches: it does not hide the keyboard, collapse the filter panel
	 * or show the progress dialog.
	 */
	private void doSearch() {
		this.runSearch(false);
	}

	/**
	 * Builds the history request path, sends it and handles the reply on the UI thread. An invalid
	 * query returns before any request is made.
	 */
	private void fetchResults(final String query, boolean showDialog) {
		if (!isValid4dQuery(query)) {
			return;
		}
		// With permutations on, a plain four-digit query is sent as "!" plus the number, e.g.
		// "1234" becomes "!1234". That string is also the key the reply is read under.
		final String resultQuery = (this.permutationsCheck.isChecked() && (getQueryNumberType(
				query, "4", null) == QueryNumberType.number)) ? "!" + query
				: query;
		final Settings settings = Settings.getInstance();
		final Map<String, OrgSettings> orgSettingsMap = settings == null ? null
				: settings.getAllOrgSettings();
		final StringBuilder urlSb = new StringBuilder();
		// build search url
		urlSb.append("/api/v1/res/hist?n=");
		try {
			urlSb.append(URLEncoder.encode(resultQuery, "UTF-8"));
			urlSb.append("&f=t");
			// games filter
			urlSb.append("&g=");
			final StringBuilder gameSb = new StringBuilder();
			final HashSet<String> filteredGames = new HashSet<String>(
					this.selectedGames);
			// With no games selected, the search uses the game passed in or, failing that, the
			// default filter list from Initializer.
			if (filteredGames.isEmpty()) {
				if (this.selectedGame == null) {
					filteredGames.addAll(Initializer
							.getDefaultResultFilterList(this));
				} else {
					filteredGames.add(this.selectedGame);
				}
			}
			// for each game, if org is visible, add to query
			for (final String gid : filteredGames) {
				final MagnumGame game = MagnumGame.findById(gid);
				if (game == null) {
					continue;
				}
				// Games whose organisation is hidden in settings are left out; a game with no
				// stored settings is kept.
				final OrgSettings org = orgSettingsMap.get(LotteryType.nameForCode(game.provider));
				if ((org == null) || (org.isVisible())) {
					if (gameSb.length() > 0) {
						gameSb.append(',');
					}
					gameSb.append(gid);
				}
			}
			urlSb.append(URLEncoder.encode(gameSb.toString(), "UTF-8"));
			// limit option
			if (this.showAllResults) {
				urlSb.append("&limit=1000000"); // 1 million should be big
												// enough!
			}
			// prize type filter
			final int prizeSelCount = this.selectedPrizes.size();
			// No prize codes or all five means no prize filter, so pt is sent only for a partial
			// selection. For example, {m1, s} gives pt=m1%2Cs, in set iteration order.
			if ((prizeSelCount > 0) && (prizeSelCount != 5)) {
				urlSb.append("&pt=");
				final StringBuilder prizeSb = new StringBuilder();
				for (final String pt : this.selectedPrizes) {
					if (prizeSb.length() > 0) {
						prizeSb.append(',');
					}
					prizeSb.append(pt);
				}
				urlSb.append(URLEncoder.encode(prizeSb.toString(), "UTF-8"));
			}
			// ht carries selectedGame whenever a non-empty one was passed in.
			if ((this.selectedGame != null) && (!this.selectedGame.isEmpty())) {
				urlSb.append("&ht=");
				urlSb.append(URLEncoder.encode(this.selectedGame, "UTF-8"));
			}
		} catch (final UnsupportedEncodingException e1) {
			// do nothing
		}
		// Only user actions get the progress dialog; debounced filter searches refresh without it.
		if (showDialog) {
			this.scheduleProgressDialog();
		}
		final long startTime = System.currentTimeMillis();
		final String urlPath = urlSb.toString();
		final String numberKey = resultQuery;
		final ApiRequest.JsonCallback cb = new ApiRequest.JsonCallback() {
			private void showFetchError() {
				NumberHistory.this.dismissProgressDialog();
				NumberHistory.this
						.showAlert(
								"Problem fetching results",
								"We couldn't fetch the winning draws. Check your signal strength / wireless settings and please try again");
			}

			// Reads results[number] as a column table: cols names the fields, and each row array
			// becomes an object under those names. For example, cols [g, t, d, n] and a four-value
			// row give one draw object. Rows lacking n get the queried key, and rows with an
			// unknown game or no prize type are dropped.
			private void showResults(final JSONObject json,
					final String number, final String query) {
				NumberHistory.this.dismissProgressDialog();
				try {
					final JSONObject jRes = json.getJSONObject("results");
					final JSONObject jObj = jRes.getJSONObject(number);
					// parse results
					final JSONArray jCols = jObj.getJSONArray("cols");
					final JSONArray jRows = jObj.getJSONArray("rows");
					// mt is the server's total match count. It is -1 when missing, so the show-all
					// link then stays hidden.
					final int totalResultCount = jObj.optInt("mt", -1);
					final String[] cols = new String[jCols.length()];
					for (int i = 0; i < jCols.length(); i++) {
						cols[i] = jCols.getString(i);
					}
					final JSONArray resultsArray = new JSONArray();
					// loop through rows and create objects
					final int rowCount = jRows.length();
					for (int i = 0; i < rowCount; i++) {
						final JSONArray jRow = jRows.getJSONArray(i);
						final JSONObject rowObj = new JSONObject();
						final int colCount = jRow.length();
						for (int col = 0; col < colCount; col++) {
							rowObj.put(cols[col], jRow.opt(col));
						}
						if (!rowObj.has("n")) {
							rowObj.put("n", number);
						}
						// rejects rows of invalid game or prize type
						if ((MagnumGame.findById(rowObj.optString("g")) != null)
								&& (rowObj.optString("t", null) != null)) {
							resultsArray.put(rowObj);
						}
					}
					// update results
					final String s = NumberHistory.this
							.getString(R.string.hist_foundmatches);
					// The count is the number of rows received, including any dropped above. When
					// it is below mt, e.g. 10 of 37, the text reads "10/37" and the show-all link
					// appears.
					String countText = Integer.toString(rowCount);
					if (rowCount < totalResultCount) {
						countText += "/"
								+ Integer.toString(totalResultCount);
						NumberHistory.this.showAllView.setVisibility(View.VISIBLE);
					} else {
						NumberHistory.this.showAllView.setVisibility(View.GONE);
					}
					final String msgTv = s.replace("{N}", countText);
					NumberHistory.this.foundMatchesView.setText(msgTv);
					// Each reply gets a new adapter, with the typed query as the highlight number.
					NumberHistory.this.resultsList
							.setAdapter(new NumberHistoryAdapter(query,
									resultsArray));
					NumberHistory.this.resultsList
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(
										final AdapterView<?> parent,
										final View view, final int viewPos,
										final long id) {
									// List positions run one ahead of resultsArray because of the
									// panel row, so position 0, the panel, is ignored.
									int pos = viewPos;
									pos--;
									if (pos < 0) {
										return false;
									}
									final JSONObject obj = resultsArray.opt(pos) instanceof JSONObject ? (JSONObject) resultsArray
											.opt(pos) : null;
									if (obj != null) {
										try {
											final String drawNumber = obj
													.getString("n");
											AppUtils.showOptionsDialog(
													NumberHistory.this,
													drawNumber);
										} catch (final JSONException e) {
										}
									}
									// The long click is consumed whenever a draw row was pressed,
									// even if its number could not be read.
									return true;
								}
							});
					NumberHistory.this.resultsList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										final AdapterView<?> parent,
										final View view, final int viewPos,
										final long id) {
									// Same offset as the long-click handler: the panel row is
									// skipped and the rest index resultsArray.
									int pos = viewPos;
									pos--;
									if (pos < 0) {
										return;
									}
									final JSONObject obj = resultsArray.opt(pos) instanceof JSONObject ? (JSONObject) resultsArray
											.opt(pos) : null;
									if (obj != null) {
										try {
											final String drawNumber = obj
													.getString("n");
											AppUtils.showOptionsDialog(
													NumberHistory.this,
													drawNumber);
										} catch (final JSONException e) {
										}
									}
								}
							});
				} catch (final Throwable e) {
					// Any failure while reading the reply, including a missing results or column
					// key, shows a generic alert.
					NumberHistory.this
							.showAlert(
									"Temporary Error",
									"We're having some temporary problems accessing the data. Please try again later");
				}
			}

			@Override
			public void onError(final int statusCode, final Throwable error) {
				// UI work from the request callback goes through runOnUiThread.
				NumberHistory.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFetchError();
					}
				});
			}

			@Override
			public void onSuccess(final JSONObject json) {
				final long elapsed = System.currentTimeMillis() - startTime;
				// In dev mode the request time in milliseconds is shown as a toast.
				if (Settings.safeIsDevMode()) {
					AppUtils.showToastAsync("ApiCall:" + elapsed, false);
				}
				NumberHistory.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResults(json, numberKey, query);
					}
				});
			}
		};
		ApiRequest.get(urlPath).requestJson(cb);
	}

	/**
	 * Hides the soft keyboard for whichever view has focus, if any; failures are logged.
	 */
	private void hideKeyboard() {
		try {
			final InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			final View v = this.getCurrentFocus();
			if (v != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (final Throwable e) {
			AppLogger.error("4DAPP:NumHist", "hideKbFailed", e);
		}
	}

	/**
	 * Recomputes, per region, how many games of gameList are selected and pushes that into the
	 * per-game boxes and the four region boxes. A region box is checked if any of its games is
	 * selected, takes its state from triStateOf and is hidden when the region has no games. Games
	 * whose provider has no LotteryType are skipped here.
	 */
	private void refreshFilterCounts() {
		// Listeners are muted while boxes are set below and unmuted before updateNotSelectedRow
		// runs.
		this.suppressListeners = true;
		// The toggle text takes the highlight colour when no game is selected.
		this.filterToggle.setTextColor(this.selectedGames.isEmpty() ? this.filterHighlightColor
				: this.filterNormalColor);
		int westCount = 0;
		int westTotal = 0;
		int eastCount = 0;
		int eastTotal = 0;
		int singaporeCount = 0;
		int singaporeTotal = 0;
		int othersCount = 0;
		int othersTotal = 0;
		for (final MagnumGame game : this.gameList) {
			final LotteryType type = LotteryType.findByCode(game.provider);
			if (type == null) {
				continue;
			}
			final boolean checked = this.selectedGames.contains(game.id);
			switch (type.region) {
			case Malaysia_East:
				eastTotal++;
				if (checked) {
					eastCount++;
				}
				break;
			case Malaysia_West:
				westTotal++;
				if (checked) {
					westCount++;
				}
				break;
			case Singapore:
				singaporeTotal++;
				if (checked) {
					singaporeCount++;
				}
				break;
			default:
				othersTotal++;
				if (checked) {
					othersCount++;
				}
				break;
			}
			final CheckBox cb = this.gameCheckBoxes.get(game.id);
			if (cb != null) {
				cb.setChecked(checked);
			}
		}
		this.westTriState.setChecked(westCount > 0);
		this.eastTriState.setChecked(eastCount > 0);
		this.sgTriState.setChecked(singaporeCount > 0);
		this.othersTriState.setChecked(othersCount > 0);
		this.westTriState.setState(NumberHistory.triStateOf(westTotal,
				westCount));
		this.westTriState.setVisibility(westTotal == 0 ? View.GONE
				: View.VISIBLE);
		this.eastTriState.setState(NumberHistory.triStateOf(eastTotal,
				eastCount));
		this.eastTriState.setVisibility(eastTotal == 0 ? View.GONE
				: View.VISIBLE);
		this.sgTriState.setState(NumberHistory.triStateOf(singaporeTotal,
				singaporeCount));
		this.sgTriState.setVisibility(singaporeTotal == 0 ? View.GONE
				: View.VISIBLE);
		this.othersTriState.setState(NumberHistory.triStateOf(othersTotal,
				othersCount));
		this.othersTriState
				.setVisibility(othersTotal == 0 ? View.GONE : View.VISIBLE);
		this.suppressListeners = false;
		this.updateNotSelectedRow();
	}

	/**
	 * Shared by the buttons, the keyboard action and debounced searches. A user action also hides
	 * the keyboard, collapses the filter panel and shows the progress dialog, and an empty field
	 * sends nothing.
	 */
	private void runSearch(final boolean fromUserAction) {
		// cancel pending search if any
		if (this.pendingSearch != null) {
			this.pendingSearch.run();
			this.pendingSearch = null;
		}
		if (fromUserAction) {
			this.hideKeyboard();
			this.filterToggle.setChecked(false);
		}
		final String query = this.numberInput.getText().toString();
		if (query.isEmpty()) {
			return;
		}
		this.updatePermutations(query);
		this.fetchResults(query, fromUserAction);
	}

	/**
	 * Posts the dialog 100 ms ahead rather than showing it at once, so fast replies never flash
	 * it. Nothing is scheduled while a dialog is already showing.
	 */
	private void scheduleProgressDialog() {
		if (this.progressDialog == null) {
			this.progressPending = true;
			MainHandlerUtil.postMainDelayed(new Runnable() {
				@Override
				public void run() {
					NumberHistory.this.showProgressDialog();
				}
			}, 100);
		}
	}

	/**
	 * Any search already scheduled is cancelled and a new doSearch is posted. A negative delay
	 * means 500 ms; otherwise delayMs is used as given, e.g. 1 ms from the show-all link and the
	 * add-filter button.
	 */
	private void scheduleSearch(final long delayMs) {
		if (this.pendingSearch != null) {
			this.pendingSearch.run(); // discard previously scheduled search
		}
		this.pendingSearch = MainHandlerUtil.postDelayedCancelable(
				new Runnable() {
					@Override
					public void run() {
						NumberHistory.this.doSearch();
					}
				}, delayMs < 0 ? 500 : delayMs);
	}

	/**
	 * A user tap on a region box selects or clears every game the filter matches.
	 * refreshFilterCounts then resyncs the per-game boxes and the region states, and the set is
	 * saved if Settings exists. The new search comes from the predicates, each of which calls
	 * scheduleSearch(-1).
	 */
	private void bindTriState(final CheckBoxTriStates triState,
			final GameFilter filter) {
		triState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				if (NumberHistory.this.suppressListeners) {
					return;
				}
				for (final MagnumGame game : NumberHistory.this.gameList) {
					if (filter.matches(game)) {
						if (isChecked) {
							NumberHistory.this.selectedGames.add(game.id);
						} else {
							NumberHistory.this.selectedGames.remove(game.id);
						}
					}
				}
				NumberHistory.this.refreshFilterCounts();
				final Settings settings = Settings.getInstance();
				if (settings != null) {
					settings.setHistFilterGames(NumberHistory.this.selectedGames);
					settings.saveAsync();
				}
			}
		});
	}

	/**
	 * Shows a one-button alert whose OK only closes it; any exception while building or showing it
	 * is ignored.
	 */
	private void showAlert(final String title, final String msg) {
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(
					NumberHistory.this).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
						}
					});
			// Set the Icon for the Dialog
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.show();
		} catch (final Exception e) {
			// ignore
		}
	}

	/**
	 * Runs from the delayed post and shows a cancelable indeterminate dialog only if
	 * progressPending is still set, meaning no reply has dismissed it in the meantime.
	 */
	private void showProgressDialog() {
		try {
			if (this.progressPending) {
				this.progressDialog = ProgressDialog.show(
						NumberHistory.this, "", "Loading...", true, true);
				this.progressPending = false;
			}
		} catch (final Throwable t) {
			AppLogger.error("4DAPP:NumHist", "ProgDiag1", t);
		}
	}

	// 0 = none selected, 1 = all selected, -1 = some selected
	private static int triStateOf(final int x, final int y) {
		// x is the region's game total and y its selected count; e.g. (3,0) gives 0, (3,3) gives 1
		// and (3,1) gives -1. A region with no games gives 0.
		return y == 0 ? 0 : (y == x ? 1 : -1);
	}

	/**
	 * The hint shows only when a game was passed in, the game filter is non-empty and that game is
	 * not in it. With an empty filter, fetchResults already searches that game.
	 */
	private void updateNotSelectedRow() {
		final Settings settings = Settings.getInstance();
		if ((this.selectedGame == null) || this.selectedGames.isEmpty()) {
			this.filterNotSelectedRow.setVisibility(View.GONE);
		} else if (this.selectedGames.contains(this.selectedGame)) {
			this.filterNotSelectedRow.setVisibility(View.GONE);
		} else {
			this.filterNotSelectedRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refills the permutation chips from AppUtils.permutations when the query is a four- or
	 * three-digit number and permutations are on. A three-digit query refills the list but leaves
	 * its visibility unchanged.
	 */
	private void updatePermutations(final String query) {
		this.permutationsCheck = this.searchPanel
				.findViewById(R.id.cbPermutations);
		final ViewGroup permList = this.searchPanel
				.findViewById(R.id.permutationsList);
		final QueryNumberType type = getQueryNumberType(query, "4", null);
		if (((type == QueryNumberType.number) || (type == QueryNumberType.subNumber))
				&& (this.permutationsCheck.isChecked()) && (query.length() <= 4)) {
			permList.removeAllViews();
			for (final String perm : AppUtils.permutations(query)) {
				final TextView tv = (TextView) this.inflater.inflate(
						R.layout.framed_number, null);
				tv.setText(perm);
				permList.addView(tv);
			}
			if (type == QueryNumberType.number) {
				permList.setVisibility(View.VISIBLE);
			}
		} else {
			permList.setVisibility(View.GONE);
		}
		// The permutations box can be toggled only for a full four-digit number.
		this.permutationsCheck.setEnabled(type == QueryNumberType.number);
	}

	@Override
	protected String getPageConfigKey() {
		return "hist";
	}
}
