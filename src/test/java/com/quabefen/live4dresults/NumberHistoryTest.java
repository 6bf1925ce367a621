/*
 * Robolectric tests of the number-history search. They check the static rules that classify a
 * typed query and expand partial numbers. They also check the screen opened from home, with its
 * input checks, permutation list, region and prize filters and tri-state boxes, and the screen
 * opened with a game or a number in its Intent. In these tests a started search ends inside
 * ApiRequest with IllegalArgumentException("name is empty"), and expectSearchStopsAtApiRequest
 * uses that exception as proof that a search was sent. tearDown resets the shared Settings and
 * State through TestSupport.reset.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quabefen.live4dresults.NumberHistory.QueryNumberType;
import com.quabefen.live4dresults.ui.CheckBoxTriStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NumberHistoryTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * The search may run at once or be posted, so the exception can come from the action or from
     * the looper. Reaching fail means neither of them started a search.
     */
    private static void expectSearchStopsAtApiRequest(Runnable action) {
        try {
            action.run();
            ShadowLooper.idleMainLooper();
            fail("the search did not reach ApiRequest");
        } catch (IllegalArgumentException blankHeaderName) {
            assertEquals("name is empty", blankHeaderName.getMessage());
        }
    }

    @Test
    public void queryRulesClassifyAndExpandNumbers() {
        // A plain four-digit query is a number, a leading "!" asks for permutations, and "?" marks
        // an unknown digit. Each of the following is rejected: "!" mixed with "?", three
        // wildcards, a short query with a wildcard, an empty or five-digit query, a letter among
        // digits, and a digit count other than the game's "4".
        assertEquals(QueryNumberType.number, NumberHistory.getQueryNumberType("1234", "4", null));
        assertEquals(QueryNumberType.permutation, NumberHistory.getQueryNumberType("!1234", "4", null));
        assertEquals(QueryNumberType.invalidNumber, NumberHistory.getQueryNumberType("!12?4", "4", null));
        assertEquals(QueryNumberType.wildcard, NumberHistory.getQueryNumberType("12?4", "4", null));
        assertEquals(QueryNumberType.badWildcard, NumberHistory.getQueryNumberType("1???", "4", null));
        assertEquals(QueryNumberType.badWildcard, NumberHistory.getQueryNumberType("1?3", "4", null));
        assertEquals(QueryNumberType.invalidNumber, NumberHistory.getQueryNumberType("", "4", null));
        assertEquals(QueryNumberType.invalidNumber, NumberHistory.getQueryNumberType("12345", "4", null));
        assertEquals(QueryNumberType.invalidNumber, NumberHistory.getQueryNumberType("12a4", "4", null));
        assertEquals(QueryNumberType.invalidNumber, NumberHistory.getQueryNumberType("1234", "6", null));

        List<String> expanded = new ArrayList<>();
        // A three-digit query becomes the four-digit numbers that hold it at either end. That
        // gives 10 with a digit added in front (0123 to 9123) and 10 with one added behind (1230
        // to 1239), 20 in all.
        assertEquals(QueryNumberType.subNumber, NumberHistory.getQueryNumberType("123", "4", expanded));
        assertTrue(expanded.contains("0123") && expanded.contains("9123") && expanded.contains("1230") && expanded.contains("1239"));
        assertEquals(20, expanded.size());
        expanded.clear();
        // "x" and "*" each take any digit here, giving 10 × 10 = 100 numbers, among them 1039 (x =
        // 0, * = 9).
        NumberHistory.getQueryNumberType("1x3*", "4", expanded);
        assertEquals(100, expanded.size());
        assertTrue(expanded.contains("1039"));
        // isValid4dQuery rejects a two-digit query and accepts a permutation query.
        assertFalse(NumberHistory.isValid4dQuery("12"));
        assertTrue(NumberHistory.isValid4dQuery("!4321"));
    }

    @Test
    public void screenFromHomeChecksInputFollowsFiltersAndSearches() throws Exception {
        Activity home = TestSupport.launchHome();
        home.findViewById(R.id.bNumHistory).performClick();
        Activity history = TestSupport.follow(home);
        assertTrue(history instanceof NumberHistory);

        EditText number = history.findViewById(R.id.etNumber);
        View search = history.findViewById(R.id.bSearch);
        // The search button stays disabled for a query that is too short and for one with three
        // wildcards. It becomes enabled for a full number.
        number.setText("12");
        assertFalse(search.isEnabled());
        number.setText("1???");
        assertFalse(search.isEnabled());

        CheckBox permutations = history.findViewById(R.id.cbPermutations);
        number.setText("1234");
        assertTrue(search.isEnabled());
        // The text is set again after the box is checked, and the list then shows 24 rows, the 4!
        // = 24 orderings of the four distinct digits 1, 2, 3 and 4.
        permutations.setChecked(true);
        number.setText("1234");
        ViewGroup permList = history.findViewById(R.id.permutationsList);
        assertEquals(View.VISIBLE, permList.getVisibility());
        assertEquals(24, permList.getChildCount());
        // A wildcard query can still be searched, but it disables the permutations box and hides
        // its list.
        number.setText("12?4");
        assertTrue(search.isEnabled());
        assertFalse(permutations.isEnabled());
        assertEquals(View.GONE, permList.getVisibility());

        // a region box selects its games for the search and saves the filter
        CheckBox west = history.findViewById(R.id.cbMyWest);
        west.performClick();
        assertTrue(Settings.getInstance().getHistFilterGames().contains("magnum"));
        assertTrue(Settings.getInstance().getHistFilterGames().contains("toto"));
        // a box whose state was set keeps it through a restore, and a tap turns it over
        CheckBoxTriStates east = history.findViewById(R.id.cbMyEast);
        // With numbers: state 1 survives the save and restore although the box was set to 0
        // between them, and a single tap then moves it from 1 to 0.
        east.setState(1);
        android.os.Parcelable saved = east.onSaveInstanceState();
        east.setState(0);
        east.onRestoreInstanceState(saved);
        assertEquals(1, east.getState());
        east.performClick();
        assertEquals(0, east.getState());
        CheckBox prize = history.findViewById(R.id.cbPrizeSpecial);
        // After the click, "s" is the only prize code in the saved prize filter.
        prize.performClick();
        assertEquals(Collections.singleton("s"), new HashSet<>(Settings.getInstance().getHistFilterPrizes()));

        // A full number makes the click start a real search.
        number.setText("1234");
        expectSearchStopsAtApiRequest(search::performClick);

        // a found row without its date still gives the list a row
        NumberHistory screen = (NumberHistory) history;
        org.json.JSONArray rows = new org.json.JSONArray().put(new org.json.JSONObject(
                Collections.singletonMap("g", "magnum")).put("n", "1234").put("t", "m1"));
        // Position 1 is requested from an array holding one entry that has no "d" key, and a
        // non-null view must come back.
        assertNotNull(screen.new NumberHistoryAdapter("1234", rows).getView(1, null, new android.widget.ListView(screen)));
    }

    @Test
    public void openedForAGameAndNumberOffersTheFilterAndSearchesAtOnce() {
        // The saved filter holds only magnum, so the game sin4d named by "rt" is missing from it,
        // and the screen shows the not-selected row.
        Settings.getInstance().setHistFilterGames(new HashSet<>(Collections.singleton("magnum")));
        Intent forGame = new Intent(RuntimeEnvironment.getApplication(), NumberHistory.class).putExtra("rt", "sin4d");
        NumberHistory history = TestSupport.start(NumberHistory.class, forGame);
        View row = history.findViewById(R.id.filterNotSelectedRow);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(((TextView) history.findViewById(R.id.filterNotSelectedLabel)).getText().toString().contains("Singapore 4D"));
        // The add-filter click schedules a search, so running the looper may end in the ApiRequest
        // exception. In either case the row must then be hidden and sin4d saved in the filter.
        try {
            history.findViewById(R.id.btnAddFilter).performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        } catch (IllegalArgumentException blankHeaderName) {
            // the scheduled search ends at ApiRequest's blank header names
        }
        assertEquals(View.GONE, row.getVisibility());
        assertTrue(Settings.getInstance().getHistFilterGames().contains("sin4d"));

        // the number from the options dialog is searched while the screen is created
        ActivityController<NumberHistory> withNumber = Robolectric.buildActivity(NumberHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), NumberHistory.class).putExtra("num", "4321"));
        // Only create is run, so the search has to start during onCreate.
        expectSearchStopsAtApiRequest(withNumber::create);
    }
}
