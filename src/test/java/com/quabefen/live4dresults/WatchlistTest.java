/*
 * Drives the watch list through its screens. It refuses invalid input, adds one number on the
 * watch screen and one through the results screen's options dialog, then edits one and removes
 * another. At each step it checks the list stored in Settings and the lookups in the
 * WatchListMatcher singleton. At the end it checks the highlight colour that the results screen
 * gives a watched number. `setUp` writes the results file so the results screen has draws to tap.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.WatchEntry;
import unnamed.WatchListMatcher;

@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {
    @Before
    public void setUp() throws Exception {
        // The written results include 5678, which this test taps later.
        new ResultsScreenTest().writeResultsFile();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void addEditRefuseAndRemoveWatchedNumbersThenSeeThemOnTheResults() {
        // Goes through the splash screen as a user would, so the app starts as it does on a
        // device.
        Activity home = TestSupport.launchHome();
        home.findViewById(R.id.bWatchList).performClick();
        Activity watch = TestSupport.follow(home);
        EditText number = watch.findViewById(R.id.etNumber);
        CheckBox main = watch.findViewById(R.id.cbWatchMain);

        // a typed number with no prize category, and a short number, are refused
        number.setText("1234");
        // Nothing is checked yet, so this save is refused. Its toast is overwritten by the next
        // refusal, so only the still-empty list shows that nothing was saved.
        watch.findViewById(R.id.bWatchSave).performClick();
        number.setText("12");
        main.setChecked(true);
        watch.findViewById(R.id.bWatchSave).performClick();
        // The latest toast comes from the two-digit number.
        assertEquals(watch.getString(R.string.watch_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(Settings.getInstance().getWatchList().isEmpty());

        number.setText("1111");
        ((CheckBox) watch.findViewById(R.id.cbPermutations)).setChecked(true);
        // The main box is still checked from before; together with permutations this is stored as
        // `"m"` with `sortKeys` set.
        watch.findViewById(R.id.bWatchSave).performClick();

        // the second number comes through the results screen's options dialog
        ResultsActivity results = ResultsScreenTest.open("magnum");
        ResultsScreenTest.findText(results.getWindow().getDecorView(), "5678").performClick();
        // The dialog item at index 2 starts the watch screen with the tapped number in the `num`
        // extra.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent add = Shadows.shadowOf(results).getNextStartedActivity();
        assertEquals("5678", add.getStringExtra("num"));
        WatchlistActivity fromDialog = TestSupport.start(WatchlistActivity.class, add);
        // Saved without changes, the number keeps the categories the screen pre-checks for a
        // number passed in: `"m,s,c"`.
        fromDialog.findViewById(R.id.bWatchSave).performClick();

        List<WatchEntry> stored = Settings.getInstance().getWatchList();
        assertEquals(2, stored.size());
        // Entries keep the order in which they were saved.
        assertEquals("1111", stored.get(0).key);
        assertEquals("m", stored.get(0).values);
        assertTrue(stored.get(0).sortKeys);
        assertEquals("m,s,c", stored.get(1).values);
        // Saving updates the matcher at once; `"c"` is the code of the unchecked consolation
        // category.
        assertTrue(WatchListMatcher.getInstance().contains("c", "5678"));

        // edit: a tap on the row loads it, saving replaces its categories
        ListView list = fromDialog.findViewById(R.id.lvWatchList);
        // Tapping row 1 loads that entry into the form, so the next save edits it.
        Shadows.shadowOf(list).performItemClick(1);
        ((CheckBox) fromDialog.findViewById(R.id.cbWatchConsolation)).setChecked(false);
        fromDialog.findViewById(R.id.bWatchSave).performClick();
        // The edit replaces the entry at index 1 instead of adding a third one.
        assertEquals("m,s", Settings.getInstance().getWatchList().get(1).values);
        assertTrue(!WatchListMatcher.getInstance().contains("c", "5678"));

        // remove the first number; the remaining one is highlighted on the results screen
        Shadows.shadowOf(list).performItemClick(0);
        // Remove deletes the entry loaded by the last tap, which is row 0.
        fromDialog.findViewById(R.id.bWatchRemove).performClick();
        assertEquals(1, Settings.getInstance().getWatchList().size());
        assertTrue(!WatchListMatcher.getInstance().contains("m", "1111"));

        // A newly opened results screen picks up the remaining watched number.
        ResultsActivity again = ResultsScreenTest.open("magnum");
        int watched = again.getResources().getColor(R.color.result_watched);
        assertEquals(watched, ResultsScreenTest.findText(again.getWindow().getDecorView(), "5678").getCurrentTextColor());
    }
}
