/*
 * Builds the app's process-wide setup and keeps the application context that other code reads back
 * through getApplicationContext. startup runs once per process until shutdown clears the context.
 * It loads State and Settings, registers the lottery types in display order, starts the fetch
 * executor, device info and HTTP client, and upgrades stored settings when the saved app version
 * is older than the installed one. Last, it wraps the uncaught exception handler and brings up
 * Firebase messaging. getDefaultResultFilterList supplies the default game ids that the upgrade
 * step starts from.
 */
package com.quabefen.live4dresults;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.ApiRequest;
import unnamed.DeviceInfo;
import unnamed.FetchExecutor;
import unnamed.LotteryType;
import unnamed.MagnumGame;

public class Initializer {
  private static Context appContext;
  private static ArrayList<Runnable> pendingInitTasks;
  /**
   * Runs the task at once while pendingInitTasks is null; otherwise it appends the task to that
   * list. Being synchronized, it cannot interleave with startup.
   */
  public synchronized static void executeOnceInitTasksCompleted(final Runnable runnable) {
    if (pendingInitTasks == null) {
      runnable.run();
    } else {
      pendingInitTasks.add(runnable);
    }
  }
  /**
   * Returns a new list each call, so callers may change it. In Singapore the list holds only
   * Singapore 4D; elsewhere it holds every listed game, with the two fake games added only in
   * developer mode.
   */
  public static Collection<String> getDefaultResultFilterList(Context context) {
    ArrayList<String> ids = new ArrayList<>();
    if (AppUtils.isSingapore(context)) {
      ids.add(MagnumGame.SINGAPORE_4D.id);
    } else {
      ids.add(MagnumGame.MAGNUM_4D.id);
      ids.add(MagnumGame.DAMACAI_1P3D.id);
      ids.add(MagnumGame.TOTO_4D.id);
      ids.add(MagnumGame.SABAH_4D.id);
      ids.add(MagnumGame.STC_4D.id);
      ids.add(MagnumGame.SARAWAK_CASH_SWEEP.id);
      ids.add(MagnumGame.SINGAPORE_4D.id);
      ids.add(MagnumGame.GRAND_DRAGON_4D.id);
      ids.add(MagnumGame.NINE_LOTTO_4D.id);
      ids.add(MagnumGame.PERDANA_4D.id);
      ids.add(MagnumGame.PERDANA_4D_1500.id);

      if (Settings.safeIsDevMode()) {
        ids.add(MagnumGame.FAKE_4D.id);
        ids.add(MagnumGame.FAKE_4D_1500.id);
      }
    }
    return ids;
  }
  /**
   * An interrupt while the executor stops is ignored. Clearing appContext lets a later startup
   * call run the whole setup again.
   */
  public static void shutdown(Context context) {
    try {
      FetchExecutor.shutdown();
    } catch (InterruptedException ex) {
    }
    appContext = null;
  }
  /**
   * The null check on appContext makes repeat calls return early, and synchronized keeps two
   * threads from both passing it. A failing State or Settings init is only logged, so the rest of
   * startup still runs.
   */
  public static synchronized void startup(Context context) {
    if (appContext != null) return;
    appContext = context.getApplicationContext();
    try {
      State.init(context);
    } catch (Throwable ex) {
      Log.e("4DAPP:Init", "State init failed", ex);
    }
    try {
      Settings.init(context);
    } catch (Throwable ex) {
      Log.e("4DAPP:Init", "Settings init failed", ex);
    }
    new ArrayList<Runnable>();

    // register lottery types in display order
    if (AppUtils.isSingapore(context)) {
      LotteryType.register(LotteryType.singapore);
      LotteryType.register(LotteryType.magnum);
      LotteryType.register(LotteryType.damacai);
      LotteryType.register(LotteryType.toto);
      LotteryType.register(LotteryType.sabah);
      LotteryType.register(LotteryType.sarawak);
      LotteryType.register(LotteryType.sandakan);
      LotteryType.register(LotteryType.gdLotto);
      LotteryType.register(LotteryType.nineLotto);
      LotteryType.register(LotteryType.perdana);
    } else {
      LotteryType.register(LotteryType.magnum);
      LotteryType.register(LotteryType.damacai);
      LotteryType.register(LotteryType.toto);
      LotteryType.register(LotteryType.sabah);
      LotteryType.register(LotteryType.sarawak);
      LotteryType.register(LotteryType.sandakan);
      LotteryType.register(LotteryType.gdLotto);
      LotteryType.register(LotteryType.nineLotto);
      LotteryType.register(LotteryType.perdana);
      LotteryType.register(LotteryType.singapore);
    }
    // The fake type is registered after all others in either region, and only in developer mode.
    if (Settings.safeIsDevMode()) {
      LotteryType.register(LotteryType.fake);
    }

    FetchExecutor.initExecutor();
    DeviceInfo.init(appContext);
    ApiRequest.initClient(appContext.getCacheDir());

    Settings settings = Settings.getInstance();
    State state = State.getInstance();
    // If State failed to load, all version upgrades are skipped but the server, crash handler and
    // Firebase setup still run.
    if (state != null) {
      if (state.getAppVersion() == -1) {
        try {
          Migration.migrateLegacyPrefs(context);
        } catch (Throwable ex) {
          Log.e("4DAPP:Init", "Failed to migrate legacy prefs", ex);
        }
      }

      // The upgrade blocks key off the version stored before this update. Example: stored 95 with
      // installed 110 runs both the below-98 block and the below-107 block, while stored 106 runs
      // only the second.
      final int currentVer = DeviceInfo.getVersionCode();
      final int lastVer = state.getAppVersion();
      if (lastVer < currentVer) {
        state.setAppVersion(currentVer);
        if (lastVer < 98) {
          // A stored version of -1 leaves this set empty, so the saved filter list becomes empty.
          // Any other older version starts from the defaults minus the old ignore list, which is
          // then deleted.
          HashSet<String> newGameFilterList = new HashSet<>();
          if (lastVer > -1) {
            newGameFilterList.addAll(getDefaultResultFilterList(context));
          }
          Set<String> histIgnoreGames = settings.getHistIgnoreGames();

          // exclude ignored games from default result filter list
          HashSet<String> filteredHistGames = new HashSet<>();
          for (String gameId : newGameFilterList) {
            if (!histIgnoreGames.contains(gameId)) {
              filteredHistGames.add(gameId);
            }
          }
          settings.removeHistIgnoreGames();

          // Users who kept Grand Dragon in their filter also get Nine Lotto added.
          if (lastVer > -1 && filteredHistGames.contains(MagnumGame.GRAND_DRAGON_4D.id)) {
            filteredHistGames.add(MagnumGame.NINE_LOTTO_4D.id);
          }

          settings.setHistFilterGames(filteredHistGames);
        }
        // Perdana 1500 is added wherever Perdana 4D is already chosen, in the history filter and
        // in the FCM topics, and the topic subscriptions are updated to match.
        if (lastVer < 107) {
          Set<String> filteredHistGames = settings.getHistFilterGames();
          boolean changed = false;
          if (filteredHistGames.contains(MagnumGame.PERDANA_4D.id)) {
            filteredHistGames.add(MagnumGame.PERDANA_4D_1500.id);
            settings.setHistFilterGames(filteredHistGames);
            changed = true;
          }
          Set<String> topics = settings.getTopics();
          if (topics.contains(MagnumGame.PERDANA_4D.id)) {
            topics.add(MagnumGame.PERDANA_4D_1500.id);
            settings.setTopics(topics);
            settings.updateFcmTopicSubscriptions();
            changed = true;
          }
          // Settings are sent to the server only when one of the two sets actually changed.
          if (changed) {
            settings.pushSettingsToServer();
          }
        }

        // The new app version set above is saved together with any settings the upgrade changed.
        settings.saveAsync();
        state.save();
      }
    }

    Constants.setServer(settings.getServer());
    // The previous handler is captured before it is replaced so that crashes can still be passed
    // on to it.
    final Thread.UncaughtExceptionHandler defaultEh = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(final Thread t, final Throwable ex) {
        AppLogger.logError("4DAPP:Init", "UncaughtException", ex);
        try {
          final String tName = t.getName();
          // Exceptions on threads named AdWorker are only logged and go no further.
          if (tName.startsWith("AdWorker")) {
            Log.w("4DAPP:Init", "AdWorker thread thrown an exception.", ex);
            return;
          }
          // When there is no earlier handler or no exception, the RuntimeException thrown here is
          // caught by the catch below and logged.
          if (defaultEh != null && ex != null) {
            defaultEh.uncaughtException(t, ex);
            return;
          }
          if (ex == null) {
            throw new RuntimeException("No default uncaught exception handler with null ex?");
          }
          throw new RuntimeException("No default uncaught exception handler.", ex);
        } catch (Throwable ex2) {
          Log.e("4DAPP:Init", "Failed to handle uncaught exception!", ex2);
        }
      }
    });

    // FirebaseApp must be initialized before FirebaseMessaging.getInstance is called, and before
    // the topic refresh that follows.
    FirebaseApp.initializeApp(appContext);
    FirebaseMessaging.getInstance().setAutoInitEnabled(true); // enable fcm auto init

    settings.refreshFcmTopicSubscriptions();
  }
  public static Context getApplicationContext() {
    return appContext;
  }
}
