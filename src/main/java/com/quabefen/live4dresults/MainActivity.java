/*
 * Runs the home screen: it makes sure State and Settings exist, then defers the full Initializer
 * startup and poll scheduling by 200 ms. It may open the settings screen first, and it routes
 * notification or launch intents to the web or results screens. It builds the game button grid
 * from the registered lottery types, with each button's visibility taken from that organization's
 * settings and developer mode. One click handler serves every button, opening the results screen
 * with a game code or another screen.
 */
package com.quabefen.live4dresults;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;

import com.quabefen.live4dresults.service.PollerService;
import com.quabefen.live4dresults.ui.AppActivity;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.LotteryType;
import unnamed.MainHandlerUtil;
import unnamed.ResultProvider;
import unnamed.StringUtils;

public class MainActivity extends AppActivity implements View.OnClickListener {
  /**
   * Target of every results-launching intent, both from the buttons and from routed launch
   * intents.
   */
  private static Class<? extends Activity> resultsActivityClass = ResultsActivity.class;
  /**
   * Counts taps on the version label; it resets to 0 each time developer mode is toggled.
   */
  private int clickCount;
  /**
   * Only intents with extras are routed. News or notice ops need a non-empty url and open
   * WebActivity; a "result" extra or op "results" opens the results screen. All extras are copied
   * to the new intent in both cases, and anything else is ignored.
   */
  private void handleLaunchIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    final String op = extras.getString("op");
    if ("news".equals(op) || "notice".equals(op)) {
      String url = extras.getString("url");
      if (url == null || url.isEmpty()) return;
      Intent launchIntent = new Intent(this, WebActivity.class);
      launchIntent.putExtras(intent);
      startActivity(launchIntent);
    } else if (extras.containsKey("result") || "results".equals(op)) {
      final Intent launchIntent = new Intent(this, resultsActivityClass);
      launchIntent.putExtras(intent);
      startActivity(launchIntent);
    }
  }
  @Override
  public void onClick(View v) {
    // Vibrates before acting on any button.
    AppUtils.vibrateIfEnabled(this);
    int id = v.getId();
    switch (id) {
      case R.id.bNumHistory:
        startActivity(new Intent(this, NumberHistory.class));
        break;
      case R.id.bWatchList:
        startActivity(new Intent(this, WatchlistActivity.class));
        break;
      case R.id.bNews:
        VersionChecker.notifyAnnouncement(this);
        break;
      case R.id.bLucky:
        startActivity(new Intent(this, LuckyActivity.class));
        break;
      case R.id.bDream:
        startActivity(new Intent(this, DreamActivity.class));
        break;
      case R.id.bRateUs:
        AppUtils.openStoreListing(this);
        break;
      case R.id.bSettings:
        startActivity(new Intent(this, SettingsActivity.class));
        break;
      // Each results button passes its game code as extra "t". SINGLE_TOP reuses a results screen
      // that is already on top instead of stacking another.
      case R.id.bMagnum:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "magnum").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bDamacai:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "pmp").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bGdLotto:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "gd4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bSandakan:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "san").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bFake:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "fake4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bGames: {
        Intent intent = new Intent(this, WebActivity.class);
        // The query string sends app version code, language, Android SDK level and OS type to the
        // games page.
        String url = "http://games.numbers-app.example/?app_ver=" + DeviceInfo.getVersionCode() + "&lang=" + AppUtils.resolveLanguage() + "&os_ver=" + Build.VERSION.SDK_INT + "&os_type=and";
        intent.putExtra("url", url);
        intent.putExtra("fullscreen", true);
        intent.putExtra("interstitialAds", true);
        intent.putExtra("ads", false);
        // Regular expressions for the pages on which WebActivity may show ads; the first ignores
        // case.
        String[] adUrls = {
          "(?i).*games\\.numbers-app\\.example.*",
          "^https?://sampleportal\\.portals\\.famobi\\.com.*",
        };
        intent.putExtra("showAdUrls", adUrls);
        intent.putExtra("title", getString(R.string.games_title));
        startActivity(intent);
      } break;
      case R.id.bSabah:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "sab3d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bSarawak:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "cashsweep").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bNineLotto:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "nl4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bSingapore:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "sin4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bToto:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "toto").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bPerdana:
        startActivity(new Intent(this, resultsActivityClass).putExtra("t", "khpd4").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        break;
      case R.id.bMore: {
        // Scrolls by the on-screen gap between the feature grid and the scroll view's top.
        // Example: scroll view at y=200, grid at y=900, scrollY 0 gives a target of 700, which
        // brings the grid to the top.
        ScrollView scrollView = findViewById(R.id.mainScrollView);
        int[] scrollPos = new int[2];
        scrollView.getLocationOnScreen(scrollPos);
        final View featGrid = findViewById(R.id.featGrid);
        int[] viewPos = new int[2];
        featGrid.getLocationOnScreen(viewPos);
        scrollView.smoothScrollTo(0, scrollView.getScrollY() + viewPos[1] - scrollPos[1]);
      } break;
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ResultProvider provider = ResultProvider.getInstance(this);
    provider.createNotificationChannel();

    // A cold start into this screen may reach here before Initializer.startup, so Settings and
    // State are created now. Failures are only logged.
    if (Settings.getInstance() == null) {
      try {
        Settings.init(this);
      } catch (Throwable ex) {
        AppLogger.logError("MainActivity", "Settings init failed", ex);
      }
    }
    Settings settings = Settings.getInstance();

    State state = State.getInstance();
    if (state == null) {
      try {
        State.init(this);
      } catch (Throwable ex) {
        AppLogger.logError("MainActivity", "State init failed", ex);
      }
      state = State.getInstance();
    }

    // The full startup waits 200 ms, and it is skipped if the screen is already closing.
    // Initializer.startup returns early when it has already run.
    MainHandlerUtil.postMainDelayed(new Runnable() {
      @Override
      public void run() {
        if (isFinishing() || isDestroyed()) return;
        Initializer.startup(getApplicationContext());
        try {
          PollerService.scheduleNextPoll(getApplicationContext());
        } catch (Throwable ex) {
          AppLogger.logError("MainActivity", "PollerRegFailed", ex);
        }
        settings.checkForFcmTokenChanges();
      }
    }, 200L);

    // Runs before the delayed startup, and therefore before this launch's version upgrade.
    if (state.getAppVersion() < Constants.RESV2_VERSION_THRESHOLD) {
      settings.updateFcmTopicSubscriptions();
    }

    // Opens settings on top when they have never been set up, or when the stored version is below
    // the redisplay threshold.
    if (!state.isConfiguredConfigurations() || state.getAppVersion() < Constants.REDISPLAY_SETTINGS_IF_APP_VERSION_LESS_THAN) {
      startActivity(new Intent(this, SettingsActivity.class));
    }

    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null && savedInstanceState == null) {
      // Runs before the layout is set, so the target screen opens on top of this one. A
      // recreated screen has routed its intent already.
      handleLaunchIntent(intent);
    }

    getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    setContentView(R.layout.activity_main_v2);
    try {
      // If the version label cannot be set up, the error is ignored and the screen still loads.
      String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      TextView versionText = findViewById(R.id.version);
      versionText.setText("v" + ver);
      versionText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          clickCount += 1;
          // The eleventh tap flips developer mode, saves it and shows a toast with the new state.
          if (clickCount > 10) {
            clickCount = 0;
            Settings settings = Settings.getInstance();
            settings.setDevMode(!settings.isDevMode());
            settings.saveAsync();
            AppUtils.showToastAsync(settings.isDevMode() ? "*Developer mode enabled" : "*Developer mode disabled", false);
          }
        }
      });
    } catch (Throwable ex) {
    }

    settings.getAllOrgSettings();

    Flow gameGrid = findViewById(R.id.gameGrid);

    // The grid lists buttons in registration order, so the Singapore button comes first in
    // Singapore and last elsewhere. The two extra slots hold Rate Us and More at the end.
    ArrayList<LotteryType> lotteryTypes = LotteryType.getAll();
    int lotteryTypeCount = lotteryTypes.size();
    int[] refs = new int[lotteryTypeCount + 2];
    boolean isDevMode = settings.isDevMode();

    for (int i = 0; i < lotteryTypeCount; i++) {
      LotteryType type = lotteryTypes.get(i);
      int buttonId = type.buttonId;
      View button = findViewById(buttonId);
      Settings.OrgSettings orgSettings = settings.getOrgSettings(type.code);
      // A button is hidden only when its organization has settings that mark it not visible; with
      // no settings it stays shown.
      if (orgSettings != null && !orgSettings.isVisible()) {
        button.setVisibility(View.GONE);
      } else {
        button.setVisibility(View.VISIBLE);
      }
      refs[i] = buttonId;
      button.setOnClickListener(this);
    }
    int i = lotteryTypeCount;
    refs[i++] = R.id.bRateUs;
    refs[i++] = R.id.bMore;
    gameGrid.setReferencedIds(refs);
    // The fake button is hidden after the loop whenever developer mode is off.
    if (!isDevMode) {
      findViewById(LotteryType.fake.buttonId).setVisibility(View.GONE);
    }

    JSONObject verCheckData = state.getVerCheckData();
    // With no version-check data the Games button keeps its layout visibility and gets no click
    // listener; otherwise the "games" flag decides.
    if (verCheckData != null) {
      View gamesButton = findViewById(R.id.bGames);
      if (verCheckData.optBoolean("games", false)) {
        gamesButton.setVisibility(View.VISIBLE);
        gamesButton.setOnClickListener(this);
      } else {
        gamesButton.setVisibility(View.GONE);
      }
    }

    findViewById(R.id.bNumHistory).setOnClickListener(this);
    findViewById(R.id.bDream).setOnClickListener(this);
    findViewById(R.id.bLucky).setOnClickListener(this);
    findViewById(R.id.bWatchList).setOnClickListener(this);
    findViewById(R.id.bSettings).setOnClickListener(this);
    findViewById(R.id.bNews).setOnClickListener(this);
    findViewById(R.id.bRateUs).setOnClickListener(this);

    findViewById(R.id.bMore).setOnClickListener(this);
    // The More button is wired up but hidden, so its scroll action cannot be reached from this
    // layout.
    findViewById(R.id.bMore).setVisibility(View.GONE);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return super.onCreateOptionsMenu(menu);
  }
  @Override 
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    handleLaunchIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.menu_settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Checked on every resume, so the news button appears or disappears as soon as State gains or
    // loses an announcement URL.
    View view = findViewById(R.id.bNews);
    if (view != null) {
      view.setVisibility(View.GONE);
      State instance = State.getInstance();
      if (instance != null && !StringUtils.isEmpty(instance.getDialogAnnouncementUrl())) {
        view.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected String getPageConfigKey() {
    return "main";
  }
  @Override
  protected int getActionBarTitle() {
    return R.string.app_name;
  }
  @Override
  public void onBackPressed() {
    // Back closes this screen directly instead of running the default back handling.
    finish();
  }
}
