/*
 * Robolectric tests of the launcher path and the home screen. The splash screen forwards to the
 * home screen, whose buttons and menu start the other screens, and notification extras passed
 * through the splash screen are routed to the web or results screen. One test checks that the home
 * screen still comes up when Settings has no instance. Another lays the buttons out with native
 * graphics in Chinese to check that none overflows its line limit or overlaps another. Shared test
 * state is reset after each test.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import unnamed.LotteryType;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * An ACTION_MAIN intent aimed at the splash screen, like the one the launcher sends; tests add
     * notification extras to it.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    @Test
    public void launcherStartsTheHomeScreenWithAButtonPerVisibleLottery() {
        SplashActivity splash = TestSupport.start(SplashActivity.class, launcher());
        // The splash screen finishes in onCreate, so it is already finishing when start returns.
        assertTrue(splash.isFinishing());
        Activity home = TestSupport.follow(splash);
        assertTrue(home instanceof MainActivity);

        // the application ran the startup: state, settings and the lotteries in region order
        assertNotNull(State.getInstance());
        assertNotNull(Settings.getInstance());
        // Index 0 and index 9 pin the first and tenth lotteries of the region order.
        assertEquals(LotteryType.magnum, LotteryType.getAll().get(0));
        assertEquals(LotteryType.singapore, LotteryType.getAll().get(9));

        for (LotteryType type : LotteryType.getAll()) {
            Settings.OrgSettings org = Settings.getInstance().getOrgSettings(type.code);
            // A lottery without its own settings counts as visible; only one whose settings say
            // hidden must be GONE.
            int expected = org != null && !org.isVisible() ? View.GONE : View.VISIBLE;
            assertEquals(type.code, expected, home.findViewById(type.buttonId).getVisibility());
        }
        assertEquals(View.GONE, home.findViewById(R.id.bFake).getVisibility());

        home.findViewById(R.id.bToto).performClick();
        Intent results = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        // The "t" extra tells the results screen which lottery to show, "toto" here.
        assertEquals("toto", results.getStringExtra("t"));

        // The two arrays are paired by index: button i must start screens[i]. Each click is
        // checked at once, so getNextStartedActivity returns the intent from that click.
        int[] buttons = {R.id.bNumHistory, R.id.bWatchList, R.id.bDream, R.id.bLucky, R.id.bSettings};
        Class<?>[] screens = {NumberHistory.class, WatchlistActivity.class, DreamActivity.class, LuckyActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        Shadows.shadowOf(home).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.bRateUs).performClick();
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(home).getNextStartedActivity().getAction());

        // the features panel's rate button opens the store too
        FeaturesFragment features = new FeaturesFragment();
        ((MainActivity) home).getSupportFragmentManager().beginTransaction().add(android.R.id.content, features).commitNow();
        // The fragment is added over the home screen's content, so its view exists after
        // commitNow. Its rate button must start a view of the marketplace URL.
        features.getView().findViewById(R.id.bRateUs).performClick();
        assertEquals(Constants.MARKETPLACE_URL, Shadows.shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeScreenStartsBeforeTheSettingsAreLoaded() throws Exception {
        TestSupport.launchHome();
        // Clearing the private static Settings instance by reflection mimics a start in which the
        // settings are not loaded yet. The home screen must then bring them up itself and still
        // show its lottery buttons.
        java.lang.reflect.Field instance = Settings.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity home = TestSupport.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertNotNull(Settings.getInstance());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bMagnum).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // labels wrap as they do on a device
    public void homeButtonsShowWholeWithoutOverlapInChineseWithALotteryHidden() {
        // The settings are changed before the home screen launches, so it lays out in Chinese with
        // Sabah hidden.
        Settings settings = Settings.getInstance();
        settings.setLanguage("zh");
        Settings.OrgSettings sabah = settings.getOrgSettings(LotteryType.sabah.code);
        sabah.setVisible(false);
        settings.setOrgSettings(LotteryType.sabah.code, sabah);
        Activity home = TestSupport.launchHome();

        List<TextView> buttons = new ArrayList<>();
        // The lottery buttons, the rate button and every child of the feature grid are all checked
        // the same way.
        for (LotteryType type : LotteryType.getAll()) buttons.add(home.findViewById(type.buttonId));
        buttons.add(home.findViewById(R.id.bRateUs));
        ViewGroup features = home.findViewById(R.id.featGrid);
        for (int i = 0; i < features.getChildCount(); i++) buttons.add((TextView) features.getChildAt(i));
        List<Rect> shown = new ArrayList<>();
        for (TextView button : buttons) {
            if (button.getVisibility() != View.VISIBLE) continue;
            // A label that needs more lines than its maxLines would be cut off; the label text is
            // the failure message.
            assertTrue(button.getText().toString(), button.getLayout().getLineCount() <= button.getMaxLines());
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Each visible button's area in the window is compared with every earlier one, and any
            // intersection fails the test.
            Rect area = new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight());
            for (Rect other : shown) assertFalse(button.getText() + " overlaps", Rect.intersects(area, other));
            shown.add(area);
        }
        assertEquals(View.GONE, home.findViewById(R.id.bSabah).getVisibility());
    }

    @Test
    public void notificationExtrasAreRoutedThroughTheLauncher() {
        // A "news" op with a url should end at the web screen with that same url.
        Intent news = launcher().putExtra("op", "news").putExtra("url", "http://127.0.0.1/news");
        Activity home = TestSupport.follow(TestSupport.start(SplashActivity.class, news));
        Intent web = Shadows.shadowOf(home).getNextStartedActivity();
        // the first run opens the settings screen before routing
        if (SettingsActivity.class.getName().equals(web.getComponent().getClassName())) {
            web = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news", web.getStringExtra("url"));

        Intent result = launcher().putExtra("op", "results").putExtra("t", "magnum");
        home = TestSupport.follow(TestSupport.start(SplashActivity.class, result));
        Intent next;
        // Other screens may be started before the results screen, so started intents are drained
        // until a results screen turns up or none is left.
        do {
            next = Shadows.shadowOf(home).getNextStartedActivity();
        } while (next != null && !ResultsActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull(next);
        assertEquals("magnum", next.getStringExtra("t"));

        // turned around, the home screen does not route the same intent again
        routesToResults(home);
        // A fresh controller runs the full lifecycle with the routing extras, and the first pass
        // must start a results screen. After recreate the same intent arrives again, but it must
        // not start a results screen a second time.
        ActivityController<MainActivity> routed = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("op", "results").putExtra("t", "magnum")).setup();
        assertTrue(routesToResults(routed.get()));
        routed.recreate();
        assertFalse(routesToResults(routed.get()));
    }

    /** Whether a results screen is among the screens started since the last call. */
    private static boolean routesToResults(Activity from) {
        boolean found = false;
        Intent next;
        // getNextStartedActivity removes each intent it returns. The |= keeps the loop going after
        // a match, so the queue is always emptied.
        while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
            found |= ResultsActivity.class.getName().equals(next.getComponent().getClassName());
        }
        return found;
    }
}
