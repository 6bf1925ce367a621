/*
 * Checks two home-screen behaviours. The first is the version check: a stored timestamp throttles
 * it, a local broadcast forces it, and applying a server answer stores its data, announcement URL
 * and ads config and may post an update notice. The second is that ad banners that never fill
 * leave the screen usable. The State singleton is shared by the test and every activity it starts,
 * so values written or read here carry from one `home()` to the next. `tearDown` resets
 * process-wide singletons so each test gets a fresh application.
 */
package com.quabefen.live4dresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appbrain.AppBrainBanner;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VersionAndAdsTest {
    @After
    public void tearDown() throws Exception {
        // Without this reset, the next test would inherit this test's provider, matcher and
        // Firebase instances.
        TestSupport.reset();
    }

    /**
     * Starts the home screen directly, skipping the splash, and idles the looper, so checks begun
     * during creation have already run.
     */
    private static MainActivity home() {
        return TestSupport.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void versionCheckRunsOncePerIntervalAndOnRequest() throws Exception {
        State state = State.getInstance();
        home();
        long checked = state.getLastVersionCheckTime();
        assertTrue(checked > 0);
        // Moving the stored time back by 1000 ms keeps it inside the interval. If the second
        // `home()` checked again, it would store a new time and the next assert would fail.
        state.setLastVersionCheckTime(checked - 1000);
        home();
        assertEquals(checked - 1000, state.getLastVersionCheckTime());

        // a push's "check now" broadcast checks at once
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("verchk"));
        // The receiver runs only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        // The stored value was `checked - 1000`, so any value at or above `checked` proves that a
        // new check ran.
        assertTrue(state.getLastVersionCheckTime() >= checked);

        // the server's answer: its data, settings and a newer version
        JSONObject answer = new JSONObject().put("games", true).put("ver", 999).put("vername", "9.9")
                .put("url", "http://127.0.0.1/store").put("nannurl", "http://127.0.0.1/ann")
                .put("ads", new JSONArray().put(new JSONObject().put("type", "appbrain")));
        // Applies the answer directly, so no network call is involved.
        new VersionChecker(RuntimeEnvironment.getApplication()).apply(answer, false);
        assertTrue(state.getVerCheckData().optBoolean("games"));
        assertEquals("http://127.0.0.1/ann", state.getDialogAnnouncementUrl());
        assertEquals(1, state.getAdsConfig().length());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = Shadows.shadowOf(nm).getNotification(Constants.NOTIF_ID_OTHER_NOTIFS);
        assertNotNull(notice);
        assertEquals("ch_res", notice.getChannelId());
        assertEquals("http://127.0.0.1/store", Shadows.shadowOf(notice.contentIntent).getSavedIntent().getDataString());
        // the notice is given once for a version that is not mandatory
        assertEquals(999, state.getSkippedVerCode());
        // Cancelling empties the manager, so the later `size()` calls count only notices posted
        // after this point.
        nm.cancel(Constants.NOTIF_ID_OTHER_NOTIFS);
        new VersionChecker(RuntimeEnvironment.getApplication()).apply(answer, false);
        // Version 999 is now recorded as skipped, so applying the same answer posts nothing.
        assertEquals(0, Shadows.shadowOf(nm).size());
        // `put` changes the same `JSONObject`. A mandatory 1000 posts a notice and leaves the
        // skipped code at 999.
        new VersionChecker(RuntimeEnvironment.getApplication()).apply(answer.put("ver", 1000).put("mandatory", true), false);
        assertEquals(999, state.getSkippedVerCode());
        assertEquals(1, Shadows.shadowOf(nm).size());

        // A fresh home screen reads the stored games flag and announcement URL and shows both
        // buttons.
        MainActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.bGames).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bNews).getVisibility());
    }

    @Test
    public void bannersThatNeverFillLeaveTheScreenWorking() throws Exception {
        // The AdMob slot is listed first and the AppBrain slot second.
        State.getInstance().setAdsConfig(new JSONArray()
                .put(new JSONObject().put("type", "admob").put("banId", "banner-1"))
                .put(new JSONObject().put("type", "appbrain")));
        Activity home = home();
        // Runs one second of main-looper time so that delayed ad-loading work has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup adFrame = home.findViewById(R.id.adFrame);
        // no Play services here: the AdMob slot is skipped and the AppBrain banner takes the frame
        assertEquals(1, adFrame.getChildCount());
        assertTrue(adFrame.getChildAt(0) instanceof AppBrainBanner);
        // No children means the banner shows no ad.
        assertEquals(0, ((ViewGroup) adFrame.getChildAt(0)).getChildCount());
        // The screen must still respond: this click starts the Lucky screen.
        home.findViewById(R.id.bLucky).performClick();
        assertEquals(LuckyActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
