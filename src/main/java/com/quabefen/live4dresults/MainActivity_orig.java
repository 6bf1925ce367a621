/*
 * Serves as the launcher screen: it first makes sure Settings and State exist, then schedules
 * polling and token checks, may open SettingsActivity, forwards a launching intent's extras to a
 * web or results screen, and only after all that sets its layout. Game buttons open the activity
 * held in resultsActivityClass with a game code in extra "t", and handleIntent routes to the same
 * class, both at creation and through onNewIntent. The games button opens WebActivity with a built
 * query string, and the more button scrolls to the feature frame.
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

import com.quabefen.live4dresults.service.PollerService;
import com.quabefen.live4dresults.ui.AppActivity;

import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.PerfLogger;
import unnamed.AppLogger;
import unnamed.MainHandlerUtil;
import unnamed.ResultProvider;

/**
 * Acts as its own click listener, so a single onClick switch on the view id handles every button.
 */
public class MainActivity_orig extends AppActivity implements View.OnClickListener {

    /**
     * Target of every results launch in this class; it is static, so changing it redirects both
     * the game buttons and intent routing for all instances.
     */
    private static Class<? extends Activity> resultsActivityClass = ResultsActivity.class;

    public MainActivity_orig() {
        // Logs elapsed time at construction, giving a starting point for the onCreate timing marks
        // that follow.
        PerfLogger.logElapsed("MainActivity construct");
    }

    /**
     * Routes an intent by its extras and copies all of them onto the started activity. The news or
     * notice branch wins even when no usable url is present: extras {op: news, result: x} with no
     * url start nothing, because the results check sits in the else branch. Results open when a
     * result key exists or op equals results; a null intent, missing extras or any other op do
     * nothing.
     */
    private void handleIntent(Intent i) {
        Bundle extras;
        String op;
        if(i == null)
            return;
        extras = i.getExtras();
        if(extras == null)
            return;
        
        op = extras.getString("op");
        if("news".equals(op) || "notice".equals(op)) {
            String url = extras.getString("url");
            if(url != null && !url.isEmpty()) {
                Intent intent = new Intent(MainActivity_orig.this, WebActivity.class);
                intent.putExtras(i);
                startActivity(intent);
            }
        } else if(extras.containsKey("result") || "results".equals(op)) {
            Intent intent = new Intent(MainActivity_orig.this, resultsActivityClass);
            intent.putExtras(i);
            startActivity(intent);
        }
    }

    private int launchCount = 0;

    @Override
	public void onClick(View v) {
        // Vibration runs before the switch, so it fires on every click, including ids that match
        // no case.
        AppUtils.vibrateIfEnabled(this);

		switch(v.getId()) {
		case R.id.bDamacai:
	        // Each lottery button opens the results activity with its game code in extra t;
	        // setFlags replaces any other flags with FLAG_ACTIVITY_SINGLE_TOP, so a results
	        // activity already on top gets onNewIntent instead of a second copy.
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "pmp").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bSarawak:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "cashsweep").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bSabah:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "sab3d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bSandakan:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "san").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bGdLotto:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "gd4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bSingapore:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "sin4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bPerdana:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "khpd4").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bNineLotto:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "nl4d").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bMagnum:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "magnum").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bToto:
	        startActivity(new Intent(MainActivity_orig.this, resultsActivityClass).putExtra("t", "toto").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	        break;

		case R.id.bGames:
            Intent i = new Intent(MainActivity_orig.this, WebActivity.class);
            // The query string carries the app version code, the resolved language, the SDK level
            // and a fixed os_type value.
            i.putExtra("url", "http://games.portal.example/?app_ver="+DeviceInfo.getVersionCode()+"&lang="+ AppUtils.resolveLanguage()+"&os_ver="+ Build.VERSION.SDK_INT+"&os_type=and");
            i.putExtra("fullscreen", true);
            i.putExtra("interstitialAds", true);
            i.putExtra("ads", false);
            // Two patterns: the first is made case-insensitive by (?i), the second is anchored at
            // the start and accepts both http and https.
            i.putExtra("showAdUrls", new String[] {"(?i).*games\\.portal\\.example.*", "^https?://apppartner\\.portals\\.famobi\\.com.*"});
            i.putExtra("title", getString(R.string.games_title));
            startActivity(i);
            break;
		case R.id.bMore:{
            // Scrolls until the feature frame's top reaches the scroll view's top. Both positions
            // are on screen, so if the frame is at y=900 and the view at y=100, the call scrolls
            // 800 further down.
            ScrollView sv = findViewById(R.id.mainScrollView);
            int[] sv_pos = new int[2];
            sv.getLocationOnScreen(sv_pos);
            View featureFrame = findViewById(R.id.featureFrame);
            int[] expand_pos = new int[2];
            featureFrame.getLocationOnScreen(expand_pos);
            sv.smoothScrollTo(0, sv.getScrollY() + expand_pos[1]-sv_pos[1]);
            break;}
        case R.id.bRateUs:
            AppUtils.openStoreListing(this);
        	break;
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        PerfLogger.logElapsed("MainActivity.onCreate start");
        // Runs before Settings and State are checked, so it does not depend on either.
        ResultProvider.getInstance(this).createNotificationChannel();
        PerfLogger.logElapsed("MainActivity.onCreate a1");

        // making sure the app gets initialized.
        Settings settings = Settings.getInstance();
        // When no instance exists, init runs with any failure only logged, and the instance is
        // fetched again whether or not init threw.
        if(settings == null) {
            try {
                Settings.init(this);
            } catch (Throwable t) {
                AppLogger.e("MainActivity", "Settings init failed", t);
            }
            settings = Settings.getInstance();
        }
        PerfLogger.logElapsed("MainActivity.onCreate a2");

        // making sure the app gets initialized.
        State state = State.getInstance();
        if(state == null) {
            try {
                State.init(this);
            } catch (Throwable t) {
                AppLogger.e("MainActivity", "State init failed", t);
            }
            state = State.getInstance();
        }
        PerfLogger.logElapsed("MainActivity.onCreate a3");

        // initialize minimal required things first.
        final State _state = state;
        final Settings _settings = settings;
        // Poll scheduling and the FCM token check wait 200 ms on the main thread, so they run
        // after onCreate returns; a scheduling failure is logged and does not stop the token
        // check.
        MainHandlerUtil.postMainDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    PollerService.scheduleNextPoll(getApplicationContext());
                } catch (Throwable e) {
                    AppLogger.e("MainActivity", "PollerRegFailed", e);
                }
                _settings.checkForFcmTokenChanges();
            }
        }, 200);

        // Versions below RESV2_VERSION_THRESHOLD refresh topic subscriptions right away, not in
        // the delayed task.
        if(_state.getAppVersion() < Constants.RESV2_VERSION_THRESHOLD)
            _settings.updateFcmTopicSubscriptions();
        // Settings opens on top when configurations were never confirmed or the stored version
        // predates REDISPLAY_SETTINGS_IF_APP_VERSION_LESS_THAN; this activity still finishes
        // onCreate beneath it.
        if(!_state.isConfiguredConfigurations() || _state.getAppVersion() < Constants.REDISPLAY_SETTINGS_IF_APP_VERSION_LESS_THAN) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }

        PerfLogger.logElapsed("MainActivity.onCreate a4");
        Intent intent = getIntent();
        // Extras are routed only on a fresh creation; a non-null savedInstanceState means the
        // activity is being recreated, and routing again would reopen the same screen.
        if(intent != null && intent.getExtras() != null && savedInstanceState == null)
            handleIntent(intent);

        PerfLogger.logElapsed("MainActivity.onCreate a5");
	    getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        PerfLogger.logElapsed("MainActivity.onCreate a6");
        // The layout is set last, after any startActivity calls above.
        setContentView(R.layout.activity_main_v2);
        PerfLogger.logElapsed("MainActivity.onCreate a7");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent is routed; unlike onCreate there is no saved state check here.
        handleIntent(intent);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		case R.id.menu_settings:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected int getActionBarTitle() {
        return R.string.app_name;
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity directly instead of using the default handling.
        finish();
    }
}
