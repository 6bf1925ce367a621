/*
 * Tests the screens built on a `WebView`. The home screen's News and Games buttons open
 * `WebActivity` on the announcement URL from State or on a games URL built with the app version.
 * `WebActivity` shows HTML passed in as data, and with only a title it still builds the news URL.
 * The JavaScript bridge of `NewResultsActivity` is driven through `dispatch(id, command, json)`:
 * pushed results reach the provider and the open results screen, data is saved and loaded, state
 * is saved, an unknown command gets an error, and only the app's own screens may be started. The
 * last test checks that the SMS buttons fill in subscribe and stop messages.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ResultProvider;
import unnamed.ServerClock;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Each `getNextStartedActivity` call removes one intent from the queue, so the loop drains
     * whatever the start opened. Later reads then see only what the test's clicks start.
     */
    private static Activity home() {
        Activity home = TestSupport.launchHome();
        while (Shadows.shadowOf(home).getNextStartedActivity() != null) {
            // the first run also opens the settings screen
        }
        return home;
    }

    private static String loadedUrl(Activity web) {
        // Returns the URL last given to the page's `WebView`.
        return Shadows.shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void newsAndGamesButtonsOpenTheWebScreen() throws Exception {
        State state = State.getInstance();
        state.setDialogAnnouncementUrl("http://127.0.0.1/announcement");
        // The games flag is what makes the Games button visible.
        state.setVerCheckData(new JSONObject().put("games", true));
        Activity home = home();

        View news = home.findViewById(R.id.bNews);
        assertEquals(View.VISIBLE, news.getVisibility());
        news.performClick();
        Activity web = TestSupport.follow(home);
        assertTrue(web instanceof WebActivity);
        assertEquals("http://127.0.0.1/announcement", loadedUrl(web));

        View games = home.findViewById(R.id.bGames);
        assertEquals(View.VISIBLE, games.getVisibility());
        games.performClick();
        // Peek leaves the intent queued, so `follow` can still start it.
        Intent gamesIntent = Shadows.shadowOf(home).peekNextStartedActivity();
        assertTrue(gamesIntent.getStringArrayExtra("showAdUrls").length > 0);
        web = TestSupport.follow(home);
        // The games URL carries the app version as its first query parameter.
        assertTrue(loadedUrl(web).startsWith("http://games.numbers-app.example/?app_ver="));
        assertEquals(home.getString(R.string.games_title), ((WebActivity) web).getSupportActionBar().getTitle().toString());

        // html data from a notification is shown as it is
        Intent data = new Intent(home, WebActivity.class).putExtra("data", "<p>Hello</p>");
        web = TestSupport.start(WebActivity.class, data);
        // An HTML `data` extra is loaded as data, not as a URL.
        assertEquals("<p>Hello</p>", Shadows.shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadData().data);

        // extras without a url still give the news page its parameters
        web = TestSupport.start(WebActivity.class, new Intent(home, WebActivity.class).putExtra("title", "News"));
        // The first argument is the failure message, so a failure shows the URL that was actually
        // loaded.
        assertTrue(loadedUrl(web), loadedUrl(web).startsWith(Constants.NEWS_URL + "?app_ver="));
    }

    @Test
    public void bridgeActionsRunToTheirResult() throws Exception {
        // The results screen needs the written results file before it can open.
        new ResultsScreenTest().writeResultsFile();
        ResultsActivity results = ResultsScreenTest.open("magnum");
        // Counted before the page subscribes; the final assert compares against this number.
        int subscribers = resultSubscribers().size();
        // The controller is kept so the page can be paused, stopped and destroyed at the end.
        ActivityController<NewResultsActivity> pageScreen = Robolectric.buildActivity(NewResultsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewResultsActivity.class)).setup();
        NewResultsActivity page = pageScreen.get();
        ShadowLooper.idleMainLooper();

        // Taking the date from the server clock makes the pushed result count as today's.
        String today = ServerClock.getInstance().getCurrentDate();
        JSONObject result = new JSONObject("{\"_g\":\"magnum\",\"_d\":\"" + today + "\",\"_c\":2,\"m\":[\"3141\",\"5926\",\"5358\"]}");
        // The first argument is the request id that the reply carries back, as the `t3` reply
        // below shows.
        page.dispatch("t1", "resAdd", new JSONObject().put("fetchMode", "PUSH")
                .put("results", new org.json.JSONArray().put(result)).toString());
        PushMessagesTest.idle();
        // The map is keyed by game code, and the first main number of magnum is now the pushed
        // one.
        assertEquals("3141", ResultProvider.getInstance(page).getResultsByIds(null).get("magnum").numberAt("main", 0));
        // The results screen opened earlier is a subscriber, so it redraws with the pushed number.
        assertNotNull(ResultsScreenTest.findText(results.getWindow().getDecorView(), "3141"));

        page.dispatch("t2", "saveData", "{\"id\":\"notes\",\"data\":\"hello\"}");
        page.dispatch("t3", "loadData", "{\"id\":\"notes\"}");
        // The reply is evaluated in the `WebView` through posted work, so the looper must run
        // first.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String last = Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        // The reply calls `window.receiveResponse` only if the page defined it, and passes the
        // request id and the stored data.
        assertEquals("window.receiveResponse && window.receiveResponse(\"t3\",{\"data\":\"hello\"})", last);

        page.dispatch("t4", "saveState", "{\"newsVer\":\"9\"}");
        // Checked without idling, so `saveState` takes effect before `dispatch` returns.
        assertEquals("9", State.getInstance().getNewsVersion());
        page.dispatch("t5", "nope", "");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // An unknown command is answered with an error that names it.
        assertTrue(Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastEvaluatedJavascript()
                .contains("UnsupportedCommand:nope"));

        // the page opens the app's own screens only
        while (Shadows.shadowOf(page).getNextStartedActivity() != null) {
            // screens that the start opened
        }
        // A class from another package is refused: nothing starts and the reply contains an error.
        page.dispatch("t6", "startActivity", "{\"pkg\":\"com.example.other\",\"cls\":\"com.example.other.Main\"}");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
        assertTrue(Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastEvaluatedJavascript().contains("\"err\""));
        // The same command with the app's own package and class starts that screen.
        page.dispatch("t7", "startActivity", new JSONObject().put("pkg", page.getPackageName()).put("cls", LuckyActivity.class.getName()).toString());
        assertEquals(LuckyActivity.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // a closed page no longer hears of results
        pageScreen.pause().stop().destroy();
        // Destroying the page removes its subscription, so the count returns to its earlier value.
        assertEquals(subscribers, resultSubscribers().size());
    }

    /** The results provider's subscribers: the open results screen and pages. */
    private static java.util.Collection<?> resultSubscribers() throws Exception {
        // Reads the private subscriber collection of the provider singleton by reflection.
        java.lang.reflect.Field field = ResultProvider.class.getDeclaredField("resultSubscribers");
        field.setAccessible(true);
        return (java.util.Collection<?>) field.get(ResultProvider.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // labels wrap as they do on a device
    public void smsButtonsFillInTheMessage() {
        SmsResultsActivity sms = TestSupport.start(SmsResultsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmsResultsActivity.class));
        sms.findViewById(R.id.bSubMagnum4d).performClick();
        Intent on = Shadows.shadowOf(sms).getNextStartedActivity();
        // The subscribe button opens an `sms:` intent whose body begins with `ON `.
        assertEquals("sms:12345", on.getDataString());
        assertTrue(on.getStringExtra("sms_body").startsWith("ON "));
        View stopButton = sms.findViewById(R.id.bUnsubMagnum4d);
        // the table fits the screen: the STOP column is not cut off at the right edge
        assertTrue(stopButton.getRight() <= ((View) stopButton.getParent()).getWidth());
        stopButton.performClick();
        Intent stop = Shadows.shadowOf(sms).getNextStartedActivity();
        // The stop body reuses the subscribe body after its three-character `ON ` prefix; for
        // example, `ON X` becomes `STOP X`.
        assertEquals("STOP " + on.getStringExtra("sms_body").substring(3), stop.getStringExtra("sms_body"));
        sms.findViewById(R.id.bUnsubscribe).performClick();
        // The general unsubscribe button asks to stop everything.
        assertEquals("STOP ALL", Shadows.shadowOf(sms).getNextStartedActivity().getStringExtra("sms_body"));
    }
}
