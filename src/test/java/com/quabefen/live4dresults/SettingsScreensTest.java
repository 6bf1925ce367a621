/*
 * Robolectric tests of the settings, about and startup-settings screens, and of what changes to
 * settings do to the home screen. The main test goes from home, to the settings screen opened on
 * first run, to the settings screen opened by button, and back home. It checks that language,
 * keep-screen-on, lottery visibility and per-game notification choices were saved once the
 * settings screen was destroyed, and that home restarts with them. Other tests cover dev mode
 * turned on by tapping the version label, the hidden clear and the reset-all dialog, the dev
 * panel, and the HTML and URL the two web screens load.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.LotteryType;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Starts at child 1, skipping the table's first row, and matches the game name text exactly.
     * Throws AssertionError when no row matches.
     */
    private static View gameRow(SettingsActivity settings, String name) {
        TableLayout table = settings.findViewById(R.id.gameCheckboxes);
        for (int i = 1; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.gameName)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void settingsChangeTheHomeScreenLanguageAndSubscriptions() {
        State.getInstance().setGcmRegId("registered-device");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // On first run the home screen starts the settings screen on its own, before any tap.
        Intent first = Shadows.shadowOf(home.get()).getNextStartedActivity();
        // the first run opens the settings screen by itself
        assertEquals(SettingsActivity.class.getName(), first.getComponent().getClassName());
        // The settings screen is built from the Intent the button started, and home is paused
        // before setup, as when one screen covers another.
        home.get().findViewById(R.id.bSettings).performClick();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(home.get()).getNextStartedActivity());
        home.pause();
        settings.setup();
        SettingsActivity screen = settings.get();

        screen.findViewById(R.id.showOrgs).performClick();
        ViewGroup orgs = screen.findViewById(R.id.orgsList);
        assertEquals(View.VISIBLE, orgs.getVisibility());
        // The orgs list follows LotteryType.getAll order, so toto's index there picks its row.
        int toto = LotteryType.getAll().indexOf(LotteryType.toto);
        ((CheckBox) orgs.getChildAt(toto).findViewById(R.id.cbWant)).setChecked(false);
        assertEquals(View.GONE, gameRow(screen, "Toto 4D").getVisibility());

        ((CheckBox) gameRow(screen, "Grand Dragon 4D").findViewById(R.id.cbStart)).setChecked(true);
        assertTrue(((CheckBox) gameRow(screen, "Grand Dragon 4D").findViewById(R.id.cbFinish)).isChecked());
        ((Spinner) screen.findViewById(R.id.language_spinner)).setSelection(4);
        ((CheckBox) screen.findViewById(R.id.keepScreenOn)).setChecked(true);
        assertEquals(View.GONE, screen.findViewById(R.id.devPanel).getVisibility());
        settings.pause().stop().destroy();

        Settings saved = Settings.getInstance();
        assertEquals("zh", saved.getLanguage());
        assertTrue(saved.isKeepScreenOn());
        assertFalse(saved.getOrgSettings(LotteryType.toto.code).isVisible());
        assertTrue(saved.getGameSettings("gd4d").isNotifyStart());
        assertTrue(saved.getGameSettings("gd4d").isNotifyEnd());
        // the topic subscriptions were brought up to date with the real FirebaseMessaging
        assertTrue(State.getInstance().getFcmSubscriptionUpdateTime() > 0);

        // back on the home screen: it restarts with the new settings and language
        home.resume();
        // Resuming the paused home finishes it and starts a fresh MainActivity. The new screen
        // hides the toto button and shows the settings label in the new language.
        assertTrue(home.get().isFinishing());
        MainActivity again = (MainActivity) TestSupport.start(MainActivity.class, Shadows.shadowOf(home.get()).getNextStartedActivity());
        assertEquals(View.GONE, again.findViewById(R.id.bToto).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.bMagnum).getVisibility());
        assertEquals("设置", ((Button) again.findViewById(R.id.bSettings)).getText().toString());
    }

    @Test
    public void visibleOrgsSkipAGameOfNoRegisteredLottery() {
        // dev mode turned on while the app runs lists the test games, whose lottery is not registered
        android.app.Activity home = TestSupport.launchHome();
        // Eleven taps on the version label turn dev mode on.
        for (int i = 0; i < 11; i++) home.findViewById(R.id.version).performClick();
        assertTrue(Settings.getInstance().isDevMode());
        // Of fake4d and magnum, only magnum's lottery id mymg comes back, because fake4d has no
        // registered lottery.
        assertEquals(java.util.Collections.singleton("mymg"),
                new java.util.HashSet<>(Settings.getInstance().getVisibleOrgIds(java.util.Arrays.asList("fake4d", "magnum"))));
    }

    @Test
    public void resetAllAndTheHiddenClearWipeWhatTheySay() {
        State state = State.getInstance();
        state.setNewsVersion("5");
        Settings.getInstance().setLanguage("ms");
        SettingsActivity screen = TestSupport.start(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        View clear = screen.findViewById(R.id.clearSettings);
        // After five taps nothing is cleared yet and the check time is still above 0. The sixth
        // tap clears it to 0 and shows the toast.
        for (int i = 0; i < 5; i++) clear.performClick();
        assertTrue(state.getLastVersionCheckTime() > 0);
        clear.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0L, state.getLastVersionCheckTime());
        assertEquals("*Clear local results and state", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.resetAll).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming reset all clears the news version and the language. It then restarts at
        // SplashActivity with FLAG_ACTIVITY_CLEAR_TASK, which removes the old task's screens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(state.getNewsVersion());
        assertTrue(unnamed.StringUtils.isEmpty(Settings.getInstance().getLanguage()));
        Intent restart = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void devModeShowsTheDevPanel() {
        Settings.getInstance().setDevMode(true);
        SettingsActivity screen = TestSupport.start(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.devPanel).getVisibility());
        // Dev mode's server list offers three entries.
        assertEquals(3, ((Spinner) screen.findViewById(R.id.server)).getAdapter().getCount());
    }

    @Test
    public void aboutAndStartupSettingsOpenWhenStarted() {
        AboutActivity about = TestSupport.start(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        // The about page's HTML must carry the version with the ${ver} placeholder replaced.
        String html = Shadows.shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadData().data;
        assertTrue(html.contains("Version 1.2.0"));
        assertFalse(html.contains("${ver}"));

        StartupSettingsActivity startup = TestSupport.start(StartupSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartupSettingsActivity.class));
        String url = Shadows.shadowOf((WebView) startup.findViewById(R.id.webView)).getLastLoadedUrl();
        // The startup screen loads a URL whose query gives the OS type and the app version.
        assertTrue(url, url.contains("intern_startupsettings?os_type=and&app_ver=120"));
        startup.findViewById(R.id.bAutoStartSettings).performClick();
        // no maker's screen exists for this device
        assertNull(Shadows.shadowOf(startup).getNextStartedActivity());
    }
}
