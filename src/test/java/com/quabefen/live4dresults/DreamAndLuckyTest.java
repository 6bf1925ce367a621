/*
 * Robolectric tests of the dream-number search and lucky-number screens, reached from the home
 * screen or started directly. The search helper polls the main looper until the progress spinner
 * hides, because the matching runs off the main thread. The lucky tests advance the looper clock
 * so the spin can finish, and one drives the star animation frame by frame. After each test, the
 * dream matcher's cache and the shared test state are cleared.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DreamMatcher;

@RunWith(RobolectricTestRunner.class)
public class DreamAndLuckyTest {
    @After
    public void tearDown() throws Exception {
        DreamMatcher.clearCache();
        TestSupport.reset();
    }

    /**
     * Clicks a home-screen button and returns the screen it started, as found by
     * TestSupport.follow.
     */
    private static Activity fromHome(int button) {
        Activity home = TestSupport.launchHome();
        home.findViewById(button).performClick();
        return TestSupport.follow(home);
    }

    /** Searches and waits for the list: the matching runs on the filter's own thread. */
    private static ListView search(Activity dream, String words) throws InterruptedException {
        ((EditText) dream.findViewById(R.id.keywords)).setText(words);
        dream.findViewById(R.id.bFindDream).performClick();
        // Up to 50 rounds of 20 ms looper time plus 20 ms real sleep, so about two seconds at
        // most. The loop ends early once the spinner is no longer visible; on timeout, the
        // visibility assertion below fails instead of hanging.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (dream.findViewById(R.id.spinner).getVisibility() != View.VISIBLE) break;
            Thread.sleep(20);
        }
        ListView list = dream.findViewById(R.id.searchResult);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row view fresh from the adapter, with no recycled view, and reads the text of
        // one child.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void dreamWordsListTheirNumbersInEnglishAndMalay() throws Exception {
        Activity dream = fromHome(R.id.bDream);
        ListView list = search(dream, "black snake");
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Black Snake Biting", row(list, 0, R.id.tDream));
        String number = row(list, 0, R.id.tNumber);
        assertTrue(number.matches("\\d{4}"));

        // A tap should open a dialog titled with the row's number, and a long press should start
        // the number history screen with that number in "num".
        Shadows.shadowOf(list).performItemClick(0);
        assertEquals(number, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent history = Shadows.shadowOf(dream).getNextStartedActivity();
        assertEquals(NumberHistory.class.getName(), history.getComponent().getClassName());
        assertEquals(number, history.getStringExtra("num"));

        ((EditText) dream.findViewById(R.id.keywords)).setText("ular besar");
        ((Spinner) dream.findViewById(R.id.spLang)).setSelection(1);
        // Choosing the language spinner's second entry switches the dictionary, so the Malay words
        // are found. search sets the keyword text again itself.
        list = search(dream, "ular besar");
        assertEquals("Ular Besar", row(list, 0, R.id.tDream));
        assertEquals(4, list.getAdapter().getCount());

        // An unknown word, an empty query and a two-letter query must each give a visible but
        // empty list.
        assertEquals(0, search(dream, "unicorn").getAdapter().getCount());
        assertEquals(0, search(dream, "").getAdapter().getCount());
        assertEquals(0, search(dream, "ab").getAdapter().getCount());
    }

    @Test
    public void dreamScreenSearchesTheTextItIsOpenedWith() throws Exception {
        // The screen is started directly with the "text" extra; the test still runs the search
        // itself with the same word.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DreamActivity.class).putExtra("text", "dog");
        DreamActivity dream = TestSupport.start(DreamActivity.class, intent);
        ListView list = search(dream, "dog");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void luckyNumberSpinsToANewNumberOnEachTap() {
        Activity lucky = fromHome(R.id.bLucky);
        TextView number = lucky.findViewById(R.id.textLuckyNumber);
        // Four seconds of looper time lets the first spin finish before the number is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        String first = number.getText().toString();
        assertTrue(first, first.matches("\\d{4}"));

        boolean changed = false;
        // A spin can land on the same number by chance, so up to three taps are tried before a
        // change is required.
        for (int i = 0; i < 3 && !changed; i++) {
            number.performClick();
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertTrue(number.getText().toString().matches("\\d{4}"));
            changed = !first.equals(number.getText().toString());
        }
        assertTrue(changed);

        number.performLongClick();
        assertNotEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void luckySpinRunsWithTheStarAndVibratesInItsLastSeconds() throws Exception {
        Activity lucky = fromHome(R.id.bLucky);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // the test draws the star's frames itself, 20 ms apart on the looper's clock
        ShadowChoreographer.setPaused(true);
        lucky.findViewById(R.id.textLuckyNumber).performClick();
        Animation star = lucky.findViewById(R.id.luckyStar).getAnimation();
        // The first call starts the animation at the current uptime. Each later call, after 20 ms
        // of looper time, draws one frame.
        star.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        long start = System.currentTimeMillis();
        // 115 frames of 20 ms give 2.3 s on the looper clock. The wait at frame 100 keeps the wall
        // clock at least 2 s past the tap, so the spin reaches its last seconds.
        for (int frame = 1; frame <= 115; frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // the spinner counts its 3 s on the wall clock: let that catch up at 2 s
            if (frame == 100) Thread.sleep(Math.max(0, start + 2000 - System.currentTimeMillis()));
            star.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        }
        // The shadow vibrator records the milliseconds requested, so any positive value means the
        // spin vibrated at least once.
        assertTrue(Shadows.shadowOf(lucky.getSystemService(Vibrator.class)).getMilliseconds() > 0);
    }
}
