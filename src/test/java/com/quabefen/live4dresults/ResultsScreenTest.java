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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import unnamed.WatchEntry;
import unnamed.WatchListMatcher;

@RunWith(RobolectricTestRunner.class)
public class ResultsScreenTest {
    @Before
    public void writeResultsFile() throws Exception {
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
        int watchedColor = screen.getResources().getColor(R.color.result_watched);
        assertEquals(watchedColor, findText(root, "5678").getCurrentTextColor());
        assertTrue(findText(root, "1234").getCurrentTextColor() != watchedColor);

        screen.findViewById(R.id.shareButton).performClick();
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("1234") && body.contains("Magnum 4D"));

        findText(root, "9012").performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent history = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(NumberHistory.class.getName(), history.getComponent().getClassName());
        assertEquals("9012", history.getStringExtra("num"));

        ResultsActivity toto = open("toto");
        assertNotNull(findText(toto.getWindow().getDecorView(), "4321"));
    }
}
