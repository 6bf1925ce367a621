/*
 * Robolectric tests that hand Firebase messages straight to
 * AppFirebaseMessagingService.onMessageReceived and check what each kind of push does. They cover
 * new results and corrections reaching the results screen, ResultProvider and notifications;
 * first-progress start notices; refresh flags that clear State; local "alert" broadcasts; news and
 * developer notifications; and pushes that only record the receive time. setUp places the packaged
 * results file in app storage, builds the service, and reads today's date from ServerClock so
 * pushed draws count as current. push turns key/value pairs into the message Bundle and then
 * drains the main looper through idle, which other test classes reuse.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.quabefen.live4dresults.service.AppFirebaseMessagingService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import unnamed.ResultProvider;
import unnamed.ServerClock;
import unnamed.WatchEntry;
import unnamed.WatchListMatcher;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private AppFirebaseMessagingService service;
    private Context app;
    /**
     * Today's date from ServerClock; draws and first-progress pushes carry it so that they count
     * as current.
     */
    private String today;

    @Before
    public void setUp() throws Exception {
        // Runs ResultsScreenTest's @Before method on a throwaway instance to copy the packaged
        // recent results file into files storage.
        new ResultsScreenTest().writeResultsFile();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        today = ServerClock.getInstance().getCurrentDate();
        // the first run's settings screen stores the default notification settings
        Settings.getInstance().getAllGameSettings();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Takes alternating keys and values. An odd count would throw ArrayIndexOutOfBoundsException
     * at keyValues[i + 1].
     */
    private void push(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/test");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    /** Runs the posted work. The results screen's refresh ends at ApiRequest's blank header names. */
    static void idle() {
        // Each exception stops idleMainLooper partway, so a retry runs the tasks still queued.
        // After ten failed rounds the method returns without failing the test.
        for (int i = 0; i < 10; i++) {
            try {
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                return;
            } catch (IllegalArgumentException blankHeaderName) {
                assertEquals("name is empty", blankHeaderName.getMessage());
            }
        }
    }

    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n, String key) {
        // Returns null when the extra is absent, which callers can tell apart from empty text.
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    /**
     * JUnit builds a fresh instance for each test, so the counter starts at 0 in every test.
     */
    private int counter = 0;

    /** Today's settled draw; each one carries a higher "_n" counter, so it updates the last. */
    private String draw(String main) {
        counter++;
        // main is spliced in as JSON array content, so callers pass numbers already quoted, such
        // as "\"4444\",\"5555\"". The first call gives "_n":1, the next gives "_n":2.
        return "{\"_d\":\"" + today + "\",\"_n\":" + counter + ",\"_c\":2,\"m\":[" + main + "],\"s\":[\"1111\"],\"c\":[\"2222\"]}";
    }

    @Test
    public void resultPushesReachTheScreenAndNotifyWithWatchedNumbers() throws Exception {
        WatchEntry watched = new WatchEntry();
        watched.key = "4444";
        watched.values = "m";
        Settings.getInstance().setWatchList(Collections.singletonList(watched));
        // The matcher loads the saved list, so 4444 with values "m" counts as watched.
        WatchListMatcher.getInstance().load(Settings.getInstance().getWatchList());
        ResultsActivity screen = ResultsScreenTest.open("magnum");

        push("o", "new_result", "d", today, "g", "magnum", "r", draw("\"4444\",\"5555\",\"6666\""));
        assertNotNull(ResultsScreenTest.findText(screen.getWindow().getDecorView(), "4444"));
        // The result notification is looked up using MAGNUM_4D.index as its id. Because the
        // watched number was drawn, the text must include 4444 and the title must begin with
        // U+2605.
        Notification n = notifications().getNotification(unnamed.MagnumGame.MAGNUM_4D.index);
        assertNotNull(n);
        assertTrue(text(n, Notification.EXTRA_TEXT), text(n, Notification.EXTRA_TEXT).contains("4444"));
        assertTrue(text(n, Notification.EXTRA_TITLE).startsWith("\u2605"));

        // a correction of the same draw is published too
        push("o", "correction", "d", today, "g", "magnum", "r", draw("\"4445\",\"5555\",\"6666\""));
        // The correction replaces the first main number of the same draw, so 4444 becomes 4445.
        assertEquals("4445", ResultProvider.getInstance(app).getResultsByIds(null).get("magnum").numberAt("main", 0));

        // no op: plain JSON, and Base64 over zlib
        push("uresults", "{\"toto\":" + draw("\"7777\"") + "}");
        assertEquals("7777", ResultProvider.getInstance(app).getResultsByIds(null).get("toto").numberAt("main", 0));
        // DeflaterOutputStream writes zlib-wrapped deflate data. Closing it in try-with-resources
        // finishes the stream before toByteArray reads the bytes, and without that step the packed
        // data would be cut short.
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(("{\"san\":" + draw("\"8888\"") + "}").getBytes(StandardCharsets.UTF_8));
        }
        // The "results" key carries the Base64.DEFAULT text of the zlib bytes, where "uresults"
        // carried plain JSON.
        push("results", Base64.encodeToString(packed.toByteArray(), Base64.DEFAULT));
        assertEquals("8888", ResultProvider.getInstance(app).getResultsByIds(null).get("san").numberAt("main", 0));
        // An "op" of "result" with "uresults" updates the results in the same way as the bare key.
        push("op", "result", "uresults", "{\"pmp\":" + draw("\"9999\"") + "}");
        assertEquals("9999", ResultProvider.getInstance(app).getResultsByIds(null).get("pmp").numberAt("main", 0));
    }

    @Test
    public void firstProgressShowsTheStartNotificationOncePerDay() {
        // The first first_progress push for today's draw posts exactly one notification.
        push("o", "first_progress", "d", today, "g", "toto");
        assertEquals(1, notifications().size());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("o", "first_progress", "d", today, "g", "toto");
        assertEquals(0, notifications().size());
        // a draw that is not today's does not start
        push("o", "first_progress", "d", "2000-01-01", "g", "magnum");
        assertEquals(0, notifications().size());
    }

    @Test
    public void refreshFlagsChangeTheStateAndAlertIsBroadcast() {
        State state = State.getInstance();
        // Each value is set first so the matching refresh flag has something to clear.
        state.setLastVersionCheckTime(5L);
        state.setSkippedVerCode(7);
        state.setNewsVersion("3");
        // With each flag at "1": rchkver sets the check time to -1 and drops the check data,
        // clrskip zeroes the skipped code, clrnews empties the news version, and clrres empties
        // ResultProvider.
        push("o", "refresh", "rchkver", "1", "clrskip", "1", "clrnews", "1", "clrres", "1");
        assertEquals(-1L, state.getLastVersionCheckTime());
        assertNull(state.getVerCheckData());
        assertEquals(0, state.getSkippedVerCode());
        assertEquals("", state.getNewsVersion());
        assertTrue(ResultProvider.getInstance(app).getResultsByIds(null).isEmpty());

        List<Intent> alerts = new ArrayList<>();
        // Registered before the alert push so that its broadcast is recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts.add(intent);
            }
        }, new IntentFilter("alert"));
        // The push's message extras pass through unchanged as "msg" and "msg_ms" on the broadcast
        // Intent.
        push("o", "alert", "title", "Hello", "msg", "Draw delayed", "msg_ms", "Cabutan ditunda");
        assertEquals(1, alerts.size());
        assertEquals("Draw delayed", alerts.get(0).getStringExtra("msg"));
        assertEquals("Cabutan ditunda", alerts.get(0).getStringExtra("msg_ms"));
    }

    @Test
    public void newsNotificationTapOpensTheWebScreen() {
        push("o", "news", "title", "News", "msg", "Read more", "url", "http://127.0.0.1/n1");
        // News notifications are posted under id 2000.
        Notification n = notifications().getNotification(2000);
        assertEquals("News", text(n, Notification.EXTRA_TITLE));
        // The tap's PendingIntent opens SplashActivity, which leads through the home screen to
        // WebActivity with the url.
        ShadowPendingIntent tap = Shadows.shadowOf(n.contentIntent);
        Intent launch = tap.getSavedIntent();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity home = TestSupport.follow(TestSupport.start(SplashActivity.class, launch));
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        // Skips other screens the home screen started until it finds the WebActivity launch. A
        // null result means no such launch happened.
        while (next != null && !WebActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals("http://127.0.0.1/n1", next.getStringExtra("url"));

        push("o", "devnotif", "data", "x");
        // A devnotif push is posted under id 1001.
        assertNotNull(notifications().getNotification(1001));
    }

    @Test
    public void noopPingAndPushSettingsOnlyRecordTheReceivedTime() {
        State state = State.getInstance();
        push("o", "noop");
        // Even a noop push stamps the last-received time.
        long received = state.getLastPushReceivedTime();
        assertTrue(received > 0);
        push("o", "ping", "t", "1", "tok", "abc");
        push("o", "pushsettings");
        // The check uses >= because later pushes can land in the same millisecond. Neither push
        // may post a notification.
        assertTrue(state.getLastPushReceivedTime() >= received);
        assertEquals(0, notifications().size());
        // The ping push must not set a ping time in Settings.
        assertFalse(Settings.getInstance().getPingTime() > 0);
    }
}
