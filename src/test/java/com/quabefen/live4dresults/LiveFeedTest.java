/*
 * Robolectric tests of the app's background plumbing. They cover a results screen's WebSocket live
 * feed and its online indicator, the local "refresh" broadcast, the PollerService alarm set on
 * launch and on boot, and the delayed save of State into shared preferences. Every test drives the
 * app's real singletons, so tearDown stops any server still running and calls TestSupport.reset
 * before the next test. Where a network fetch is expected, the tests treat ApiRequest's
 * IllegalArgumentException("name is empty") as the sign that the fetch started.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabefen.live4dresults.service.PollerService;

import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveFeedTest {
    /**
     * Set only by the live-feed test, which nulls it after shutting the server down itself, so
     * tearDown skips it then.
     */
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.shutdown();
        TestSupport.reset();
    }

    /**
     * Casts the background to ColorDrawable, so a view with any other kind of background makes
     * this throw ClassCastException.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Idles the main looper until the indicator shows the colour, for up to ten seconds. */
    private static boolean waitForColor(View indicator, int color) {
        // 100 rounds with a 100 ms sleep give the ten seconds. The real sleep gives other threads
        // time to act, because idling the looper only runs work already posted to it.
        for (int i = 0; i < 100; i++) {
            // PushMessagesTest.idle absorbs "name is empty" failures from refresh fetches, so a
            // fetch started meanwhile does not abort the wait.
            PushMessagesTest.idle();
            if (color(indicator) == color) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure and does not retry.
                return false;
            }
        }
        return false;
    }

    @Test
    public void resultsScreenConnectsToTheLiveServerAndShowsItsState() throws Exception {
        server = new MockWebServer();
        // The mock server accepts the WebSocket upgrade and sends one text frame, "p", as soon as
        // the socket opens.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("p");
            }
        }));
        // Port 0 lets the system choose a free port, which getPort reads back for the host-names
        // setting.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // the app's own host-names setting points the live feed at this machine
        State.getInstance().setHostNames("l:127.0.0.1:" + server.getPort());
        // Runs after the host names change and before the screen is opened.
        Constants.setServer(Settings.getInstance().getServer());

        ResultsActivity screen = ResultsScreenTest.open("magnum");
        View indicator = screen.findViewById(R.id.onlineIndicator);
        int online = screen.getResources().getColor(R.color.online_color);
        int offline = screen.getResources().getColor(R.color.offline_color);
        assertTrue("never connected", waitForColor(indicator, online));
        // The first request the server recorded is the upgrade, and its path must begin with
        // "/es?t=".
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS).getPath().startsWith("/es?t="));

        // Stopping the server drops the socket, which must turn the indicator to the offline
        // colour. Nulling the field keeps tearDown from shutting it again.
        server.shutdown();
        server = null;
        assertTrue("never went offline", waitForColor(indicator, offline));
    }

    @Test
    public void refreshBroadcastMakesTheResultsScreenFetch() {
        ResultsScreenTest.open("magnum");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("refresh"));
        // idleMainLooper rethrows the exception raised by the posted fetch, so reaching fail means
        // no fetch ran.
        try {
            ShadowLooper.idleMainLooper();
            fail("the fetch did not start");
        } catch (IllegalArgumentException blankHeaderName) {
            // the fetch runs through ApiRequest, where the blank header names stop it
            assertEquals("name is empty", blankHeaderName.getMessage());
        }
    }

    /**
     * Returns the next alarm Robolectric recorded, after checking that its PendingIntent targets
     * PollerService and fires later than now. Any failed check throws AssertionError.
     */
    private static ShadowAlarmManager.ScheduledAlarm pollerAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        Intent target = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PollerService.class.getName(), target.getComponent().getClassName());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        return alarm;
    }

    @Test
    public void pollerAlarmIsSetAfterStartAndAfterBoot() {
        TestSupport.launchHome();
        // One second of looper time runs startup work posted with up to that delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pollerAlarm();

        Context app = RuntimeEnvironment.getApplication();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the launch alarm first means that an alarm found after the boot broadcast was
        // set by the boot handling.
        manager.cancel(pollerAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        pollerAlarm();
    }

    @Test
    public void milestonesDoneFlagsAndResultsReachDiskWithAScheduledSave() throws Exception {
        State state = State.getInstance();
        // Saves before the changes below, so those changes can only reach preferences through
        // scheduleSave.
        state.save();
        State.OrgState org = new State.OrgState();
        org.milestone = "m7";
        state.setOrgState("mymg", org);
        state.setTaskDoneFlag("notStart:magnum", "2026-12-17", 0);
        state.saveLatestResults(java.util.Collections.singletonMap("magnum", unnamed.DrawResult.parse("magnum",
                new org.json.JSONObject("{\"_d\":\"2026-12-17\",\"_c\":2,\"m\":[\"4242\"]}"))));
        state.scheduleSave();
        // Two seconds of looper time let the scheduled save run. The stored string must then hold
        // the milestone, the done-flag key and the result number.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences(State.PREFS_NAME, 0).getString("state", "");
        assertTrue(stored, stored.contains("m7") && stored.contains("notStart:magnum") && stored.contains("4242"));
    }
}
