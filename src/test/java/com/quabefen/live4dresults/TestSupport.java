package com.quabefen.live4dresults;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import unnamed.LotteryType;
import unnamed.ResultProvider;
import unnamed.WatchListMatcher;

/** Helpers shared by the tests: start screens as the app does and reset its process-wide state. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the activity for the intent, runs its posted work, and returns it. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the screen that the activity last asked for, as Android would. */
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher, as a user does, and returns the home screen it hands over to. */
    public static Activity launchHome() {
        return follow(start(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)));
    }

    /** Undoes what one process start leaves behind, so the next test's application starts anew. */
    public static void reset() throws Exception {
        Field provider = ResultProvider.class.getDeclaredField("instance");
        provider.setAccessible(true);
        Object live = provider.get(null);
        if (live != null) {
            // the live feed's thread would otherwise outlive the test
            for (String stop : new String[] {"stopLiveReconnect", "disconnectLive"}) {
                java.lang.reflect.Method m = ResultProvider.class.getDeclaredMethod(stop);
                m.setAccessible(true);
                m.invoke(live);
            }
        }
        Initializer.shutdown(RuntimeEnvironment.getApplication());
        LotteryType.getAll().clear();
        for (String map : new String[] {"codeToName", "codeToType", "numberToName"}) {
            Field f = LotteryType.class.getDeclaredField(map);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        }
        clearStatic(ResultProvider.class, "instance");
        clearStatic(WatchListMatcher.class, "instance");
        FirebaseApp.clearInstancesForTest();
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
