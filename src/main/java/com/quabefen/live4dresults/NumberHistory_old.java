/*
 * Lets the user look up past winning draws for a 4D number, filtered by game and prize type, and
 * shows them in one list whose first row is the search panel. Input is classified by
 * getQueryNumberType, which enables the search buttons and drives the permutation preview. A user
 * search (runSearch) or a timed one (scheduleSearch) leads to fetchResults, which builds a query
 * URL from the selected games and prizes, sends it, and on the UI thread turns the column/row
 * reply into a NumberHistoryAdapter. Game and prize picks live in selectedGames and selectedPrizes
 * and are saved back to Settings on every change. Per-game and region checkboxes are kept in step
 * by updateFilterCheckboxes, under the updatingUi flag.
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
import android.util.Log;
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

import unnamed.DialogUtils;
import unnamed.GameType;
import unnamed.HttpRequest;
import unnamed.LiveResultsManager;
import unnamed.NumberUtils;
import unnamed.Operator;
import unnamed.Scheduler;

/**
 * Activity screen. The search panel view is created once in onCreate and returned as row 0 by
 * every adapter, so it survives each new result list.
 */
public class NumberHistory_old extends AppActivity
{
    /**
     * Predicate that bindTriStateFilter uses to pick which available games a region header
     * checkbox adds or removes.
     */
    interface GameFilter { boolean matches(GameType gameType); }
    /**
     * Games offered as filter checkboxes, in display order; fixed once the constructor has run.
     */
    private ArrayList<GameType> availableGames;
    /**
     * Game codes the user picked. An empty set makes fetchResults fall back to filterGame or to
     * the default list.
     */
    private Set<String> selectedGames;
    /**
     * Prize codes among m1, m2, m3, s and c, restored from settings; onCreate replaces a null with
     * an empty set.
     */
    private Set<String> selectedPrizes;
    /**
     * Game code from the rt extra of the launching intent; null when the extra is absent.
     */
    private String filterGame;

    private LayoutInflater inflater;
    /**
     * Parses the d field of each result from year-month-day form; the format below redisplays it
     * as day/month/two-digit year.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
    private ListView listView;
    private View searchPanel;
    private TextView showAllView;
    private TextView foundMatchesView;

    /**
     * Set by the show-all link and never cleared here, so every later fetch asks for up to 1000000
     * rows.
     */
    private boolean showAllMode = false;

    private int mainPrizeColor;
    private int specialPrizeColor;
    private int consolationColor;
    private int exactColor;
    private int permColor;
    private int filterHighlightColor;
    private int filterNormalColor;
    private String firstPrizeLabel;
    private String secondPrizeLabel;
    private String thirdPrizeLabel;
    private String specialPrizeLabel;
    private String consolationLabel;

    private CheckBox filterToggle;
    private LinearLayout filterCheckboxes;
    CheckBoxTriStates myWestBox, myEastBox, singaporeBox, othersBox;
    Map<String, CheckBox> checkBoxByGame;
    /**
     * True while updateFilterCheckboxes sets checkboxes in code, so their listeners return early
     * instead of treating the change as user input.
     */
    boolean updatingUi;

    /**
     * Row offering to add filterGame when the current selection leaves it out; its visibility is
     * set by updateNotSelectedRow.
     */
    View filterNotSelectedRow;
    private EditText numberInput;
    private CheckBox permutationsCheck;
    private CheckBox prizeM1Check;
    private CheckBox prizeM2Check;
    private CheckBox prizeM3Check;
    private CheckBox prizeSpecialCheck;
    private CheckBox prizeConsolationCheck;

    // cancels the currently scheduled search when run
    private Runnable pendingSearch;

    private ProgressDialog progressDialog;
    /**
     * Marks that a dialog is due. dismissProgressDialog clears it, so a delayed show that fires
     * after the reply has arrived does nothing.
     */
    private boolean progressPending = false;

    /**
     * Builds availableGames from the per-operator settings. An operator with no entry, or a
     * visible one, contributes its games. gameV comes first when NumberUtils.usesAltLayout is true
     * and after gameA otherwise. operatorR contributes two games, and operatorT's two games are
     * added only in dev mode.
     */
    public NumberHistory_old()
    {
        Map<String, Settings.OrgSettings> settings = Settings.getInstance().getAllOrgSettings();
        availableGames = new ArrayList<GameType>();

        Settings.OrgSettings specificSetting;

        specificSetting = settings.get(Operator.operatorP.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
        {
            if (NumberUtils.usesAltLayout(this))
                availableGames.add(GameType.gameV);
        }

        specificSetting = settings.get(Operator.operatorJ.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameO);

        specificSetting = settings.get(Operator.operatorK.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameT);

        specificSetting = settings.get(Operator.operatorL.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameP);

        specificSetting = settings.get(Operator.operatorM.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameY);

        specificSetting = settings.get(Operator.operatorO.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameB);

        specificSetting = settings.get(Operator.operatorN.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameA);

        // Second check of the same operator as the first block. Exactly one of the two blocks adds
        // gameV, depending on the layout.
        specificSetting = settings.get(Operator.operatorP.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
        {
            if (!NumberUtils.usesAltLayout(this))
                availableGames.add(GameType.gameV);
        }

        specificSetting = settings.get(Operator.operatorQ.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameG);

        specificSetting = settings.get(Operator.operatorS.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
            availableGames.add(GameType.gameN);

        specificSetting = settings.get(Operator.operatorR.settingsKey);
        if (specificSetting==null || specificSetting.isVisible())
        {
            availableGames.add(GameType.gameI);
            availableGames.add(GameType.gameS);
        }

        if (Settings.safeIsDevMode())
        {
            specificSetting = settings.get(Operator.operatorT.settingsKey);
            if (specificSetting == null || specificSetting.isVisible())
            {
                availableGames.add(GameType.gameQ);
                availableGames.add(GameType.gameR);
            }
        }
    }

    /**
     * Title resource that the base activity shows for this screen.
     */
    @Override protected int getTitleResId() { return R.string.hist_title; }

    /**
     * The action bar's home/up button closes the screen, like the back button does.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses live results and drops any shown or pending progress dialog before the activity
     * leaves the foreground.
     */
    @Override protected void onPause()
    {
        LiveResultsManager.get(this).pause();
        dismissProgressDialog();
        super.onPause();
    }

    /**
     * Live results restart only after the base activity has resumed.
     */
    @Override protected void onResume()
    {
        super.onResume();
        LiveResultsManager.get(this).resume();
    }

    /**
     * Wires up the whole screen. The permutations and prize checkboxes are restored before their
     * listeners are attached, so restoring them neither saves nor starts a search.
     * updateFilterCheckboxes runs before addGameCheckboxes, while checkBoxByGame is still empty,
     * so only the region headers are set at that point. The game rows then take their state
     * straight from selectedGames.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater();
        final Settings settings = Settings.getInstance();

        selectedGames = settings.getHistFilterGames();
        selectedPrizes = settings.getHistFilterPrizes();

        firstPrizeLabel = getString(R.string.hist_1st);
        secondPrizeLabel = getString(R.string.hist_2nd);
        thirdPrizeLabel = getString(R.string.hist_3rd);
        specialPrizeLabel = getString(R.string.hist_special);
        consolationLabel = getString(R.string.hist_consolation);

        if (getSupportActionBar()!=null)
        {
            getSupportActionBar().setIcon(R.drawable.icmain_numhistory);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_number_history);
        Resources resources = getResources();
        mainPrizeColor = resources.getColor(R.color.hist_prize_main);
        specialPrizeColor = resources.getColor(R.color.hist_prize_special);
        consolationColor = resources.getColor(R.color.hist_prize_consolation);
        exactColor = resources.getColor(R.color.hist_exact);
        permColor = resources.getColor(R.color.hist_perm);
        filterHighlightColor = resources.getColor(R.color.hist_filter_highlight);
        filterNormalColor = resources.getColor(R.color.hist_filter_normal);

        final Button btnFindWinningDraws = findViewById(R.id.bFindWinningDraws);

        // This local inflater shadows the field. The panel is inflated without a parent because
        // the adapter hands it back as list row 0.
        LayoutInflater inflater = LayoutInflater.from(this);
        searchPanel = inflater.inflate(R.layout.number_history_search_panel, null);
        numberInput = searchPanel.findViewById(R.id.etNumber);

        // The keyboard's search action runs the same user search as the buttons.
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    runSearch(true);
                    return true;
                }
                return false;
            }
        });

        final Button btnSearch = searchPanel.findViewById(R.id.bSearch);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                runSearch(true);
            }
        });

        // Every edit re-validates the input. Both search buttons are enabled only for inputs that
        // isValid4dQuery accepts, such as 1234 or 12?4 but not 12345, and the permutation preview
        // is redrawn.
        numberInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void afterTextChanged(Editable s)
            {
                boolean enabled = isValid4dQuery(s.toString());
                btnSearch.setEnabled(enabled);
                btnFindWinningDraws.setEnabled(enabled);
                String currentInput = s.toString();
                updatePermutations(currentInput);
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Both buttons start disabled because the box is empty until text arrives.
        btnSearch.setEnabled(false);
        btnFindWinningDraws.setEnabled(false);
        btnFindWinningDraws.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                runSearch(true);
            }
        });

        findViewById(R.id.bBack).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                finish();
            }
        });

        listView = findViewById(R.id.lvWinningDraws);
        // An empty adapter still has one row, the search panel, so the panel shows before any
        // search is made.
        listView.setAdapter(new NumberHistoryAdapter("", new JSONArray()));
        foundMatchesView = searchPanel.findViewById(R.id.tvFoundMatches);
        showAllView = searchPanel.findViewById(R.id.tvShowAll);
        showAllView.setVisibility(View.GONE);
        // Show all turns on showAllMode and re-runs the search after 1 ms. The link comes back
        // only if a later reply is again cut short.
        showAllView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                showAllView.setVisibility(View.GONE);
                showAllMode = true;

                scheduleSearch(1);
            }
        });

        filterToggle = searchPanel.findViewById(R.id.cbFilter);
        filterCheckboxes = searchPanel.findViewById(R.id.filterCheckboxes);
        permutationsCheck = searchPanel.findViewById(R.id.cbPermutations);

        filterNotSelectedRow = searchPanel.findViewById(R.id.filterNotSelectedRow);

        prizeM1Check = searchPanel.findViewById(R.id.cbPrizeM1);
        prizeM2Check = searchPanel.findViewById(R.id.cbPrizeM2);
        prizeM3Check = searchPanel.findViewById(R.id.cbPrizeM3);
        prizeSpecialCheck = searchPanel.findViewById(R.id.cbPrizeSpecial);
        prizeConsolationCheck = searchPanel.findViewById(R.id.cbPrizeConsolation);

        permutationsCheck.setChecked(settings.isHistPerms());
        // Toggling permutations is saved and schedules a delayed search, because it changes
        // whether the request number gets a ! prefix.
        permutationsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                settings.setHistPerms(isChecked);
                settings.saveAsync();
                scheduleSearch(-1);
            }
        });

        filterToggle.setChecked(false);
        filterCheckboxes.setVisibility(View.GONE);
        // Only shows or hides the filter area; no search is made.
        filterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                hideKeyboard();
                filterCheckboxes.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Filled by addGameCheckboxes and keyed by game code, so updateFilterCheckboxes can sync
        // each row.
        checkBoxByGame = new HashMap<String, CheckBox>();

        myWestBox = searchPanel.findViewById(R.id.cbMyWest);
        // Each region header checks or unchecks every available game that its predicate matches.
        bindTriStateFilter(myWestBox, new GameFilter() {
            @Override public boolean matches(GameType g) { return isMyWestGame(g); }
        });
        myEastBox = searchPanel.findViewById(R.id.cbMyEast);
        bindTriStateFilter(myEastBox, new GameFilter() {
            @Override public boolean matches(GameType g) { return isMyEastGame(g); }
        });
        singaporeBox = searchPanel.findViewById(R.id.cbSg);
        bindTriStateFilter(singaporeBox, new GameFilter() {
            @Override public boolean matches(GameType g) { return isSingaporeGame(g); }
        });
        othersBox = searchPanel.findViewById(R.id.cbOthers);
        bindTriStateFilter(othersBox, new GameFilter() {
            @Override public boolean matches(GameType g) { return isOtherGame(g); }
        });

        if (NumberUtils.usesAltLayout(this))
        {
            // place the Singapore filter before the West Malaysia one
            //
            ViewGroup vv = (ViewGroup) singaporeBox.getParent();
            vv.removeView(singaporeBox);

            // The index is read after the removal, so the insert lands directly in front of the
            // West Malaysia header.
            int idx = vv.indexOfChild(myWestBox);

            vv.addView(singaporeBox, idx);
        }

        // Covers the case where settings hold no saved prize set.
        if (selectedPrizes==null)
            selectedPrizes = new HashSet<String>();

        prizeM1Check.setChecked(selectedPrizes.contains("m1"));
        prizeM2Check.setChecked(selectedPrizes.contains("m2"));
        prizeM3Check.setChecked(selectedPrizes.contains("m3"));
        prizeSpecialCheck.setChecked(selectedPrizes.contains("s"));
        prizeConsolationCheck.setChecked(selectedPrizes.contains("c"));

        // Each prize checkbox adds or removes its code, saves the set and schedules a search 500
        // ms later. The next four listeners repeat this with m2, m3, s and c.
        prizeM1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    selectedPrizes.add("m1");
                else
                    selectedPrizes.remove("m1");

                settings.setHistFilterPrizes(selectedPrizes);
                settings.saveAsync();

                scheduleSearch(-1);
            }
        });

        prizeM2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    selectedPrizes.add("m2");
                else
                    selectedPrizes.remove("m2");

                settings.setHistFilterPrizes(selectedPrizes);
                settings.saveAsync();

                scheduleSearch(-1);
            }
        });

        prizeM3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    selectedPrizes.add("m3");
                else
                    selectedPrizes.remove("m3");

                settings.setHistFilterPrizes(selectedPrizes);
                settings.saveAsync();

                scheduleSearch(-1);
            }
        });

        prizeSpecialCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    selectedPrizes.add("s");
                else
                    selectedPrizes.remove("s");

                settings.setHistFilterPrizes(selectedPrizes);
                settings.saveAsync();

                scheduleSearch(-1);
            }
        });

        prizeConsolationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    selectedPrizes.add("c");
                else
                    selectedPrizes.remove("c");

                settings.setHistFilterPrizes(selectedPrizes);
                settings.saveAsync();

                scheduleSearch(-1);
            }
        });

        // rt names the game the screen was opened from. It labels the not-selected row and is sent
        // as ht with each request.
        Intent intent = getIntent();
        if (intent!=null)
        {
            filterGame = intent.getStringExtra("rt");
            GameType gt = GameType.fromCode(filterGame);
            if (gt!=null)
            {
                // The {1} placeholder in the template is replaced by the game's label.
                String filterMsg = getString(R.string.hist_filter_not_selected).replace("{1}", getString(gt.labelRes));
                ((TextView)searchPanel.findViewById(R.id.filterNotSelectedLabel)).setText(filterMsg);
            }

            // Adds the launching game to the selection, then hides the row, resyncs the checkboxes
            // and searches after 1 ms.
            searchPanel.findViewById(R.id.btnAddFilter).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectedGames.add(filterGame);
                    settings.setHistFilterGames(selectedGames);
                    settings.saveAsync();

                    updateNotSelectedRow();
                    updateFilterCheckboxes();
                    scheduleSearch(1);
                }
            });

            updateNotSelectedRow();
        }

        updateFilterCheckboxes();

        if (intent!=null)
        {
            // A num extra fills the box and runs an immediate search with the progress dialog,
            // with the filter area collapsed.
            String numberStr = intent.getStringExtra("num");
            if (numberStr!=null)
            {
                numberInput.setText(numberStr);
                numberInput.clearFocus();
                hideKeyboard();
                filterToggle.setChecked(false);
                updatePermutations(numberStr);
                fetchResults(numberStr, true);
            }
        }

        // Run at once; the Runnable only captures the local inflater and settings.
        Runnable addGameCheckboxes = new Runnable() {
            @Override public void run() {
                addGameCheckboxes(inflater, settings);
            }
        };
        addGameCheckboxes.run();
    }

    /**
     * Adds one icon-and-checkbox row per available game to the filter area, in availableGames
     * order. Each checked state is read from selectedGames before the listener is attached, so
     * building the rows does not fire it. A user toggle updates and saves the selection, resyncs
     * every box and schedules a search. The updatingUi check drops the callbacks that this resync
     * itself causes.
     */
    private void addGameCheckboxes(LayoutInflater inflater, final Settings settings)
    {
        for (final GameType game: availableGames)
        {
            View filterRow = inflater.inflate(R.layout.settings_result_cb_row, null);
            ((ImageView) filterRow.findViewById(R.id.imgGame)).setImageResource(game.iconRes);
            CheckBox checkBox = filterRow.findViewById(R.id.cb);
            checkBox.setText(getString(game.labelRes));
            checkBox.setChecked(selectedGames.contains(game.code));

            checkBoxByGame.put(game.code, checkBox);

            final String code = game.code;
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (updatingUi)
                        return;

                    hideKeyboard();

                    if (isChecked)
                        selectedGames.add(code);
                    else
                        selectedGames.remove(code);

                    settings.setHistFilterGames(selectedGames);
                    settings.saveAsync();

                    updateFilterCheckboxes();
                    scheduleSearch(-1);
                }
            });
            filterCheckboxes.addView(filterRow);
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus. With no focused view nothing happens,
     * and any failure is only logged.
     */
    private void hideKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Throwable t)
        {
            Log.e("4DAPP:NumHist", "hideKbFailed", t);
        }
    }

    /**
     * True only for games whose operator is in West Malaysia; an unknown operator code gives
     * false. Each call also reschedules the pending search, so a header toggle that loops over all
     * games leaves one search due 500 ms after the last call.
     */
    private boolean isMyWestGame(GameType g)
    {
        scheduleSearch(-1);
        Operator operator = Operator.fromCode(g.operatorCode);
        if (operator!=null)
        {
            switch (operator.region)
            {
                case Malaysia_West:
                    return true;
            }
        }
        return false;
    }

    /**
     * The same test for East Malaysia, with the same rescheduling side effect.
     */
    private boolean isMyEastGame(GameType g)
    {
        scheduleSearch(-1);
        Operator operator = Operator.fromCode(g.operatorCode);
        if (operator!=null)
        {
            switch (operator.region)
            {
                case Malaysia_East:
                    return true;
            }
        }
        return false;
    }

    /**
     * The same test for Singapore, with the same rescheduling side effect.
     */
    private boolean isSingaporeGame(GameType g)
    {
        scheduleSearch(-1);
        Operator operator = Operator.fromCode(g.operatorCode);
        if (operator!=null)
        {
            switch (operator.region)
            {
                case Singapore:
                    return true;
            }
        }
        return false;
    }

    /**
     * Matches whatever the three region tests reject: an unknown operator code, or any region
     * outside the three, counts as other.
     */
    private boolean isOtherGame(GameType g)
    {
        scheduleSearch(-1);

        Operator operator = Operator.fromCode(g.operatorCode);
        if (operator==null)
            return true;

        switch (operator.region)
        {
            case Malaysia_West:
            case Malaysia_East:
            case Singapore:
                return false;
            default:
                return true;
        }
    }

    // 0 = none checked, 1 = all checked, -1 = partially checked
    private static int triStateFor(int checkBoxesVisible, int checkBoxesChecked)
    {
        // For example, 3 visible boxes give 1 with 3 checked, -1 with 1 checked and 0 with none
        // checked. A region with no games gives 0.
        return
            checkBoxesChecked==0
                ? 0
                : (checkBoxesChecked==checkBoxesVisible
                    ? 1
                    : -1)
            ;
    }

    /**
     * Rebuilds the checkbox state from selectedGames. For each region it counts how many available
     * games there are and how many are selected, and it syncs each game row. Each header is then
     * set checked if any of its games are selected, and given its tri-state. Games with an unknown
     * operator code are skipped here, though isOtherGame counts them. updatingUi stays set across
     * all setChecked calls, so no listener writes back or starts a search.
     */
    private void updateFilterCheckboxes()
    {
        updatingUi = true;
        // The Filter label is highlighted when no game is selected, which is the case where the
        // request falls back to defaults.
        filterToggle.setTextColor(selectedGames.isEmpty() ? filterHighlightColor : filterNormalColor);

        int myWestCheckBoxesVisible = 0;
        int myEastCheckBoxesVisible = 0;
        int sgCheckBoxesVisible = 0;
        int othersCheckBoxesVisible = 0;

        int myWestCheckBoxesChecked = 0;
        int myEastCheckBoxesChecked = 0;
        int sgCheckBoxesChecked = 0;
        int othersCheckBoxesChecked = 0;

        for (GameType gt: availableGames)
        {
            Operator operator = Operator.fromCode(gt.operatorCode);

            if (operator == null)
                continue;

            switch (operator.region)
            {
                case Malaysia_West:
                    myWestCheckBoxesVisible++;
                    if (selectedGames.contains(gt.code))
                        myWestCheckBoxesChecked++;
                    break;
                case Malaysia_East:
                    myEastCheckBoxesVisible++;
                    if (selectedGames.contains(gt.code))
                        myEastCheckBoxesChecked++;
                    break;
                case Singapore:
                    sgCheckBoxesVisible++;
                    if (selectedGames.contains(gt.code))
                        sgCheckBoxesChecked++;
                    break;
                default:
                    othersCheckBoxesVisible++;
                    if (selectedGames.contains(gt.code))
                        othersCheckBoxesChecked++;
                    break;
            }

            CheckBox cb = checkBoxByGame.get(gt.code);
            // Null until addGameCheckboxes has run.
            if (cb!=null)
                cb.setChecked(selectedGames.contains(gt.code));
        }

        myWestBox.setChecked(myWestCheckBoxesChecked > 0);
        myEastBox.setChecked(myEastCheckBoxesChecked > 0);
        singaporeBox.setChecked(sgCheckBoxesChecked > 0);
        othersBox.setChecked(othersCheckBoxesChecked > 0);

        myWestBox.setState(triStateFor(myWestCheckBoxesVisible, myWestCheckBoxesChecked));
        myEastBox.setState(triStateFor(myEastCheckBoxesVisible, myEastCheckBoxesChecked));
        singaporeBox.setState(triStateFor(sgCheckBoxesVisible, sgCheckBoxesChecked));
        othersBox.setState(triStateFor(othersCheckBoxesVisible, othersCheckBoxesChecked));

        // Cleared before updateNotSelectedRow, which changes no checkboxes.
        updatingUi = false;

        updateNotSelectedRow();
    }

    /**
     * Redraws the permutation chips under the input. The chips are rebuilt for a 4-digit number or
     * a 3-digit sub-number when permutations is checked, but they are made visible only for a full
     * number. Any other input hides the list. The permutations checkbox is enabled only for a full
     * number such as 1234.
     */
    private void updatePermutations(String number)
    {
        permutationsCheck = searchPanel.findViewById(R.id.cbPermutations);
        final ViewGroup permutationsList = searchPanel.findViewById(R.id.permutationsList);
        QueryNumberType queryNumberType = getQueryNumberType(number, "4", null);
        if ((queryNumberType==QueryNumberType.number || queryNumberType==QueryNumberType.subNumber) && permutationsCheck.isChecked() && number.length()<=4)
        {
            permutationsList.removeAllViews();
            for (String perm : NumberUtils.permutations(number))
            {
                TextView numberView = (TextView) inflater.inflate(R.layout.framed_number, null);
                numberView.setText(perm);
                permutationsList.addView(numberView);
            }

            // For a 3-digit input the chips are rebuilt, but the list's visibility is not changed
            // here.
            if (queryNumberType==QueryNumberType.number)
                permutationsList.setVisibility(View.VISIBLE);
        }
        else
            permutationsList.setVisibility(View.GONE);

        permutationsCheck.setEnabled(queryNumberType==QueryNumberType.number);
    }

    /**
     * Shows a spinner after 100 ms unless the reply arrives first. Does nothing while a dialog is
     * already showing.
     */
    private void scheduleProgressDialog()
    {
        if (progressDialog==null)
        {
            progressPending = true;
            Scheduler.runDelayed(new Runnable() {
                @Override public void run() { showProgressDialog(); }
            }, 100);
        }
    }

    /**
     * Runs from the scheduler. The dialog is shown only if no dismiss has happened since it was
     * scheduled; it is indeterminate and cancelable.
     */
    private void showProgressDialog()
    {
        try
        {
            if (progressPending)
            {
                progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
                progressPending = false;
            }
        }
        catch (Throwable t)
        {
            Log.e("4DAPP:NumHist", "ProgDiag1", t);
        }
    }

    /**
     * Closes the dialog if one is shown and cancels a pending show. Errors from the dismissal are
     * swallowed.
     */
    private void dismissProgressDialog()
    {
        try
        {
            if (null != progressDialog) {
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
                progressDialog = null;
            }
            progressPending = false;
        }
        catch (Throwable t)
        {
            Log.e("4DAPP:NumHist", "ProgDiag2", t);
        }
    }

    /**
     * Shows a one-button alert whose button just closes it. Any failure to show the alert is
     * ignored.
     */
    private void showAlert(final String title, final String msg)
    {
        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(NumberHistory_old.this).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Runs a search for the text now in the box. A pending timed search is cancelled first so it
     * cannot fire again. User searches (addToHistory true) also hide the keyboard, collapse the
     * filter area and show the progress dialog; timed searches do none of these. An empty box does
     * nothing.
     */
    private void runSearch(boolean addToHistory)
    {
        if (pendingSearch!=null)
        {
            pendingSearch.run();
            pendingSearch = null;
        }

        if (addToHistory)
        {
            hideKeyboard();
            filterToggle.setChecked(false);
        }

        String number = numberInput.getText().toString();

        if (number.isEmpty())
            return;

        updatePermutations(number);
        fetchResults(number, addToHistory);
    }

    /**
     * Adapter whose row 0 is always the shared search panel; rows 1 to n show the results.
     */
    public class NumberHistoryAdapter extends BaseAdapter
    {
        /**
         * The number as typed. Rows whose n equals it exactly get exactColor; all others get
         * permColor.
         */
        private String searchNumber;
        private JSONArray results;

        public NumberHistoryAdapter(String searchNumber, JSONArray results)
        {
            this.searchNumber = searchNumber;
            this.results = results;
        }

        // the first row is the search panel, followed by one row per result
        @Override public int getCount() { return results.length()+1; }

        /**
         * Two view types keep the panel from being recycled into a result row.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return position==0 ? 0 : 1; }

        @Override public Object getItem(int position) { return null; }

        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (position==0)
                return searchPanel;

            position--;
            if (position >= results.length())
                return null;

            // A recycled view that is the panel is never reused; a fresh result row is inflated
            // instead.
            if (convertView==null || convertView==searchPanel)
                convertView = inflater.inflate(R.layout.number_winning_draw_item, null);

            try
            {
                JSONObject result = results.getJSONObject(position);
                String gameCode = result.getString("g");
                String number = result.getString("n");
                GameType game = GameType.fromCode(gameCode);
                String prizeType = result.getString("t");
                // Maps prize codes to a label and a color. m1, m2 and m3 use the main color; codes
                // starting with s get the special label and color; codes starting with c get the
                // consolation label. Any other code is shown as-is, in the consolation color.
                int prizeColor = consolationColor;
                if ("m1".equals(prizeType))
                {
                    prizeType = firstPrizeLabel;
                    prizeColor = mainPrizeColor;
                }
                else if ("m2".equals(prizeType))
                {
                    prizeType = secondPrizeLabel;
                    prizeColor = mainPrizeColor;
                }
                else if ("m3".equals(prizeType))
                {
                    prizeType = thirdPrizeLabel;
                    prizeColor = mainPrizeColor;
                }
                else if (prizeType.startsWith("s"))
                {
                    prizeType = specialPrizeLabel;
                    prizeColor = specialPrizeColor;
                }
                else if (prizeType.startsWith("c"))
                {
                    prizeType = consolationLabel;
                }

                ((TextView) convertView.findViewById(R.id.tGame)).setText(getString(game.labelRes));
                // d arrives as yyyy-MM-dd and is shown as dd/MM/yy.
                Date date = isoDateFormat.parse(result.getString("d"));
                ((TextView) convertView.findViewById(R.id.tDate)).setText(shortDateFormat.format(date));
                TextView numberTV = ((TextView) convertView.findViewById(R.id.tNumber));
                numberTV.setText(number);
                if (searchNumber.equals(number))
                    numberTV.setTextColor(exactColor);
                else
                    numberTV.setTextColor(permColor);

                TextView prizeTypeTV = convertView.findViewById(R.id.tPrizeType);
                prizeTypeTV.setText(prizeType);
                prizeTypeTV.setTextColor(prizeColor);
                ((ImageView) convertView.findViewById(R.id.imgGame)).setImageResource(game.iconRes);
            }
            catch (ParseException e)  { /* the row keeps what was filled in */ }
            catch (JSONException e)  { /* the row keeps what was filled in */ }
            return convertView;
        }
    }

    /**
     * Builds and sends the history request for a valid query, then shows the reply. The URL
     * carries n (the number), f=t, g (comma-separated game codes) and, when they apply, limit, pt
     * and ht. Invalid queries return at once without any request.
     */
    private void fetchResults(final String number, boolean showProgressDialog)
    {
        if (!isValid4dQuery(number))
            return;

        Map<String, Settings.OrgSettings> allOrgSettings = null;

        QueryNumberType queryNumberType = getQueryNumberType(number, "4", null);

        // Adding the char to the String gives a String. For example, 1234 with permutations
        // checked is sent as !1234, while 123 or 12?4 are sent unchanged.
        String requestNumber = permutationsCheck.isChecked() && queryNumberType==QueryNumberType.number
            ? '!'+number
            : number;

        Settings settings = Settings.getInstance();
        if (settings!=null)
            allOrgSettings = settings.getAllOrgSettings();

        StringBuilder url = new StringBuilder();
        url.append("/api/v1/res/hist?n=");

        try
        {
            url.append(URLEncoder.encode(requestNumber, "UTF-8"));
            url.append("&f=t&g=");
            StringBuilder gameCodes = new StringBuilder();
            // Works on a copy, so the fallback below does not change the saved selection.
            HashSet<String> filteredGames = new HashSet<String>(selectedGames);

            // With nothing selected, the request covers the default game list, or only the
            // launching game when one was given.
            if (filteredGames.isEmpty())
            {
                if (filterGame==null)
                    filteredGames.addAll(Initializer.getDefaultResultFilterList(this));
                else
                    filteredGames.add(filterGame);
            }

            // Unknown codes, and codes whose operator settings mark them hidden, are left out.
            // Because this is a HashSet, the order of codes in g is not fixed.
            for (String gameCode: filteredGames)
            {
                GameType gameType = GameType.fromCode(gameCode);
                if (gameType!=null)
                {
                    Settings.OrgSettings orgSettings = allOrgSettings.get(gameType.operatorCode);
                    if (orgSettings==null || orgSettings.isVisible())
                    {
                        if (gameCodes.length()>0)
                            gameCodes.append(',');

                        gameCodes.append(gameCode);
                    }
                }
            }

            // URL-encoding turns each comma into %2C.
            url.append(URLEncoder.encode(gameCodes.toString(), "UTF-8"));

            if (showAllMode)
                url.append("&limit=1000000");

            // An empty prize set sends no pt either, so it filters the same way as all five.
            if (selectedPrizes.size()>0)
            {
                // all 5 prize types selected means no prize filter
                //
                if (selectedPrizes.size()!=5)
                {
                    url.append("&pt=");
                    StringBuilder prizes = new StringBuilder();
                    for (String prizeType : selectedPrizes)
                    {
                        if (prizes.length() > 0)
                            prizes.append(',');
                        prizes.append(prizeType);
                    }
                    url.append(URLEncoder.encode(prizes.toString(), "UTF-8"));
                }
            }

            // ht carries the launching game whenever the screen was opened with one, independent
            // of the g list.
            String filterHtype = filterGame;
            if (filterHtype!=null && !filterHtype.isEmpty())
            {
                url.append("&ht=");
                url.append(URLEncoder.encode(filterHtype, "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException ignored)
        {
        }

        // The same flag that marks a user search decides whether a spinner is scheduled.
        if (showProgressDialog) scheduleProgressDialog();

        // Only used for the dev-mode timing message on success.
        final long startTime = System.currentTimeMillis();

        HttpRequest.get(url.toString()).send(new HttpRequest.HttpCallback()
        {
            // Both callbacks switch to the UI thread before touching views.
            @Override public void onSuccess(final JSONObject response) {
                long timeTaken = System.currentTimeMillis() - startTime;
                if (Settings.safeIsDevMode())
                {
                    DialogUtils.showDebugMessage(Initializer.getApplicationContext(), "ApiCall:"+timeTaken, false);
                }
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showResults(response, requestNumber, number);
                    }
                });
            }

            // Network failures close the spinner and show a connection alert.
            @Override public void onError(int statusCode, Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showFetchError();
                    }
                });
            }

            // The reply nests results under the exact request string, e.g. results["!1234"]. Each
            // entry holds cols (column names) and rows (arrays of cells in that column order).
            // Each row is zipped into an object by column name. Rows lacking n get the request
            // string, and rows with an unknown game code are dropped. Any parse failure shows a
            // temporary-error alert.
            private void showResults(JSONObject response, String requestNumber, String searchNumber) {
                dismissProgressDialog();
                try
                {
                    JSONObject results = response.getJSONObject("results");
                    JSONObject result = results.getJSONObject(requestNumber);
                    JSONArray cols = result.getJSONArray("cols");
                    JSONArray rows = result.getJSONArray("rows");
                    // mt is the total match count. It is -1 when missing, which never exceeds the
                    // row count.
                    final int matchTotal = result.optInt("mt", -1);

                    String[] colNames = new String[cols.length()];
                    for (int colNum = 0; colNum < cols.length(); colNum++)
                        colNames[colNum] = cols.getString(colNum);

                    JSONArray resolvedRows = new JSONArray();
                    int rowsCount = rows.length();
                    for (int rowNum = 0; rowNum<rowsCount; rowNum++)
                    {
                        JSONArray row = rows.getJSONArray(rowNum);
                        JSONObject resolvedRow = new JSONObject();

                        int cellsCount = row.length();
                        for (int cellNum = 0; cellNum<cellsCount; cellNum++)
                        {
                            Object cell = row.opt(cellNum);
                            resolvedRow.put(colNames[cellNum], cell);
                        }

                        if (!resolvedRow.has("n"))
                            resolvedRow.put("n", requestNumber);

                        String gameCode = resolvedRow.optString("g");
                        GameType gameType = GameType.fromCode(gameCode);

                        if (gameType!=null && resolvedRow.getString("t")!=null)
                            resolvedRows.put(resolvedRow);
                    }

                    String message = getString(R.string.hist_foundmatches);
                    // Counts rows as returned, before unknown-game rows are dropped. For example,
                    // 50 rows with mt 120 shows 50/120 and reveals the show-all link; 50 rows with
                    // mt 50, or no mt, shows 50 and hides the link.
                    String matchCount = Integer.toString(rowsCount);
                    if (rowsCount < matchTotal)
                    {
                        matchCount += "/"+Integer.toString(matchTotal);
                        showAllView.setVisibility(View.VISIBLE);
                    }
                    else
                        showAllView.setVisibility(View.GONE);

                    message = message.replace("{N}", matchCount);
                    foundMatchesView.setText(message);

                    final JSONArray finalResolvedRows = resolvedRows;

                    // A fresh adapter for each reply; it still returns the same panel as row 0, so
                    // the panel stays at the top.
                    listView.setAdapter(new NumberHistoryAdapter(searchNumber, finalResolvedRows));

                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Position 0 is the panel, so subtracting one indexes the result rows.
                            int row = position - 1;
                            if (row < 0)
                                return false;

                            try {

                                String number = finalResolvedRows.getJSONObject(row).getString("n");
                                DialogUtils.copyText(NumberHistory_old.this, number);

                            } catch (JSONException ignored) { }

                            return true;
                        }
                    });

                    // A tap copies the number too, the same as a long press.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            int row = position - 1;
                            if (row < 0)
                                return;

                            try
                            {
                                String number = finalResolvedRows.getJSONObject(row).getString("n");
                                DialogUtils.copyText(NumberHistory_old.this, number);
                            }
                            catch (JSONException ignored) { }
                        }
                    });
                }
                catch (Throwable t)
                {
                    showAlert("Temporary Error", "We're having some temporary problems accessing the data. Please try again later");
                }
            }

            // Runs on the UI thread after a failed request.
            private void showFetchError() {
                dismissProgressDialog();
                showAlert("Problem fetching results", "We couldn't fetch the winning draws. Check your signal strength / wireless settings and please try again");
            }
        });
    }

    /**
     * Debounces searches: any earlier timed search is cancelled, then a new one is set. A negative
     * delay means 500 ms, which filter edits use; show-all and adding the launching game use 1 ms.
     * The returned Runnable is kept so the next call, or runSearch, can cancel it.
     */
    private void scheduleSearch(long delayMillis)
    {
        if (pendingSearch!=null)
            pendingSearch.run();

        if (delayMillis < 0)
            delayMillis = 500;

        pendingSearch = Scheduler.runDelayedCancellable(new Runnable() { @Override public void run() { runPendingSearch(); } }, delayMillis);
    }

    private void runPendingSearch()
    {
        // Timer entry point. It searches without hiding the keyboard, collapsing the filter area
        // or showing a progress dialog.
        runSearch(false);
    }

    /**
     * Results of getQueryNumberType. isValid4dQuery accepts number, permutation, subNumber and
     * wildcard.
     */
    public enum QueryNumberType
    {
        number, invalidNumber, wildcard, badWildcard, subNumber, permutation
        ;
    }

    /**
     * Shows the add-filter row only when there is a launching game, the selection is non-empty and
     * the selection leaves that game out. An empty selection already falls back to that game in
     * fetchResults.
     */
    private void updateNotSelectedRow()
    {
        Settings.getInstance();
        if (filterGame==null || selectedGames.isEmpty() || selectedGames.contains(filterGame))
            filterNotSelectedRow.setVisibility(View.GONE);
        else
            filterNotSelectedRow.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches the header listener. A user toggle adds or removes every matching available game,
     * then resyncs the boxes and saves. No search is scheduled here directly; the match predicates
     * schedule one as they run.
     */
    private void bindTriStateFilter(final CheckBoxTriStates header,
                                     final GameFilter shouldCheck) {
        header.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton btn, boolean checked) {
                if (updatingUi)
                    return;

                for (GameType gt : availableGames)
                    if (shouldCheck.matches(gt)) {
                        if (checked)
                            selectedGames.add(gt.code);
                        else
                            selectedGames.remove(gt.code);
                    }

                updateFilterCheckboxes();

                Settings settings = Settings.getInstance();
                if (settings!=null)
                {
                    settings.setHistFilterGames(selectedGames);
                    settings.saveAsync();
                }
            }
        });
    }


    /**
     * Accepts inputs such as 1234, !1234, 123 and 12?4. Rejects 12345, 1??, 1a34 and the empty
     * string.
     */
    public static boolean isValid4dQuery(String currentInput)
    {
        QueryNumberType queryNumberType = getQueryNumberType(currentInput, "4", null);
        switch (queryNumberType) {
            case number:
            case permutation:
            case subNumber:
            case wildcard:
                return true;
            default:
                return false;
        }
    }


    /**
     * Counts the wildcard characters ? _ x X # * and -, skipping digits. Any other character, such
     * as !, a letter or a space, makes it return -1. For example, 1x?4 gives 2.
     */
    private static int countWildcards(String input)
    {
        int countWildcards = 0;
        int count = input.length();
        for (int i=0; i<count; i++)
        {
            char c = input.charAt(i);
            if (c<'0' || c>'9')
            {
                if (c=='?' || c=='_' || c=='x' || c=='X' || c=='#' || c=='*' || c=='-')
                    countWildcards++;
                else
                    return -1;
            }
        }
        return countWildcards;
    }

    /**
     * Classifies a query only for operator code 4; any other code gives invalidNumber. When
     * expandedWildcards is given, a 3-digit sub-number adds its two padded patterns and a wildcard
     * adds itself, through NumberUtils.addVariant.
     */
    public static QueryNumberType getQueryNumberType(String input, String operatorCode, Collection<String> expandedWildcards) {
        int len = input.length();

        if ("4".equals(operatorCode)) {
            // A ! followed by four digits requests permutations. A ! anywhere else makes
            // countWildcards return -1.
            if (input.length()==5 && input.charAt(0)=='!' && countWildcards(input.substring(1))==0)
                return QueryNumberType.permutation;

            int countWildcards = countWildcards(input);

            if (countWildcards==-1)
                return QueryNumberType.invalidNumber;
            else if (countWildcards == 0)
            {
                // For example, 123 becomes subNumber and adds ?123 and 123?.
                if (len==3)
                {
                    if (expandedWildcards!=null)
                    {
                        NumberUtils.addVariant("?"+input, expandedWildcards);
                        NumberUtils.addVariant(input+"?", expandedWildcards);
                    }
                    return QueryNumberType.subNumber;
                }
                else if (len==4)
                    return QueryNumberType.number;
                else
                    return QueryNumberType.invalidNumber;
            }

            else if (countWildcards>2)
                return QueryNumberType.badWildcard;

            else if (len!=4)
                return QueryNumberType.badWildcard;

            else
            {
                // Reached only with one or two wildcards in a 4-character input, e.g. 1?3? or
                // -234. Three or more wildcards, or a length other than four, gives badWildcard.
                if (expandedWildcards!=null)
                    NumberUtils.addVariant(input, expandedWildcards);
                return QueryNumberType.wildcard;
            }
        }

        // Operator codes other than 4 are not classified.
        return QueryNumberType.invalidNumber;
    }
}
