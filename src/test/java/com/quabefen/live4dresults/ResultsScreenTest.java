/*
 * Robolectric tests of ResultsActivity working from the packaged recent results file. They cover
 * tab content, the watched-number colour, the share Intent, the number dialog that leads to
 * NumberHistory, jackpot amounts with dotted thousands, a live delta applied while no lottery is
 * visible, and digit views built from layout attributes. The @Before method copies the results
 * resource into files storage as "recent_resultsv2", and PushMessagesTest calls it too. findText
 * and open are static helpers shared with the other test classes.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.quabefen.live4dresults.ui.DigitsHighlightTextView;
import com.quabefen.live4dresults.ui.DigitsTextView;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import unnamed.DrawResult;
import unnamed.FetchReason;
import unnamed.LotteryType;
import unnamed.ResultProvider;
import unnamed.ServerClock;
import unnamed.WatchEntry;
import unnamed.WatchListMatcher;

@RunWith(RobolectricTestRunner.class)
public class ResultsScreenTest {
    @Before
    public void writeResultsFile() throws Exception {
        // REPLACE_EXISTING lets the copy overwrite a file an earlier call wrote; without it,
        // Files.copy throws FileAlreadyExistsException.
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recent_resultsv2");
        try (InputStream in = getClass().getResourceAsStream("/results/recent_resultsv2")) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    static TextView findText(View v, String text) {
        // Depth-first search for a shown TextView whose whole text equals the string. The first
        // match in child order wins, and views that are not shown are skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ResultsActivity open(String topic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class).putExtra("t", topic);
        ResultsActivity screen = TestSupport.start(ResultsActivity.class, intent);
        // One second of looper time runs work the screen posted with up to that delay, before
        // callers inspect it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen;
    }

    @Test
    public void tabsShowTheResultsFileWithWatchedNumbersSharingAndOptions() {
        WatchEntry watched = new WatchEntry();
        watched.key = "5678";
        watched.values = "m";
        Settings.getInstance().setWatchList(Collections.singletonList(watched));
        WatchListMatcher.getInstance().load(Settings.getInstance().getWatchList());

        ResultsActivity screen = open("magnum");
        View root = screen.getWindow().getDecorView();
        assertNotNull(findText(root, "1234"));
        assertNotNull(findText(root, "0909"));
        // The watched 5678 must take the result_watched colour, and the unwatched 1234 must not.
        int watchedColor = screen.getResources().getColor(R.color.result_watched);
        assertEquals(watchedColor, findText(root, "5678").getCurrentTextColor());
        assertTrue(findText(root, "1234").getCurrentTextColor() != watchedColor);

        screen.findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser whose EXTRA_INTENT is the send Intent carrying the
        // text.
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("1234") && body.contains("Magnum 4D"));

        // Tapping a number opens a list dialog. Its first item starts NumberHistory with that
        // number in "num".
        findText(root, "9012").performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent history = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(NumberHistory.class.getName(), history.getComponent().getClassName());
        assertEquals("9012", history.getStringExtra("num"));

        // A second screen for the "toto" topic shows numbers from the same file.
        ResultsActivity toto = open("toto");
        assertNotNull(findText(toto.getWindow().getDecorView(), "4321"));
    }

    @Test
    public void amountsThatAreNoOneNumberAndLiveNumbersWithoutTabsLeaveTheScreenWhole() throws Exception {
        // Grand Dragon amounts with dotted thousands are shown as they come
        ResultsActivity gd = open("gd4d");
        String today = ServerClock.getInstance().getCurrentDate();
        // The jackpot "$1.234.567" must appear as "1.234.567": the dollar sign is gone and the
        // dots are kept.
        DrawResult draw = DrawResult.parse("gd4d", new JSONObject("{\"_d\":\"" + today
                + "\",\"_c\":2,\"m\":[\"1111\",\"2222\",\"3333\"],\"jz\":[\"$1.234.567\"],\"ju\":[\"$12.50/unit\"]}"));
        // Publishing as a PUSH fetch and then running the looper lets the open screen show the new
        // draw.
        ResultProvider.getInstance(gd).publishResults(FetchReason.PUSH, Collections.singletonList(draw));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(findText(gd.getWindow().getDecorView(), "1.234.567"));
        // a draw can be serialized as its class promises
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(draw);

        // with every lottery hidden there are no tabs, and a live number changes nothing
        for (LotteryType type : LotteryType.getAll()) {
            Settings.OrgSettings hidden = new Settings.OrgSettings();
            hidden.setVisible(false);
            Settings.getInstance().setOrgSettings(type.code, hidden);
        }
        // With no lottery visible, this screen is built without tabs.
        ResultsActivity empty = open("magnum");
        Thread.sleep(600); // a screen plays no number sound in its first half second
        // The delta for mymg puts "4321" at main position 3, and the stored result under "magnum"
        // must show it.
        ResultProvider.getInstance(empty).applyDelta(FetchReason.PUSH,
                new JSONObject("{\"mymg\":{\"d\":\"2026-12-16\",\"m\":\"m2\",\"i\":[[\"4\",[\"_n\",5],[3,\"m\",\"4321\"]]]}}"));
        assertEquals("4321", ResultProvider.getInstance(empty).getResultsByIds(null).get("magnum").numberAt("main", 3));
    }

    @Test
    public void numberViewsKeepTheTextTheirLayoutGives() {
        // The text comes only from the android:text attribute, so each view must still hold "1234"
        // after its own constructor runs.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "1234").build();
        assertEquals("1234", new DigitsTextView(RuntimeEnvironment.getApplication(), attrs).getText().toString());
        assertEquals("1234", new DigitsHighlightTextView(RuntimeEnvironment.getApplication(), attrs).getText().toString());
    }
}
