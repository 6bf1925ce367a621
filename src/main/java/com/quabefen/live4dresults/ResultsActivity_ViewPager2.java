/*
 * Shows live results as swipeable pages, one per visible operator, with a tab strip of operator
 * icons, and keeps those pages in step with a shared results service. onCreate calls initViews,
 * which registers connection, poll, number and results listeners on the service, builds one
 * argument bundle per page, attaches the pager and tabs, and registers a local broadcast receiver;
 * onDestroy removes the same listeners and the receiver. The pageBundles list is shared state: the
 * pager adapter, tab icons, topic intents, keep-screen logic and sound alerts all index it by page
 * position. Past results are fetched as a list of dates over HTTP and shown as a picker, and the
 * chosen date is handed back to the service.
 */
package com.quabefen.live4dresults;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.quabefen.live4dresults.ui.AppActivity;
import com.quabefen.live4dresults.ui.CustomTabLayout;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TimeSource;
import unnamed.LiveResultsManager;
import unnamed.GameType;
import unnamed.HttpRequest;
import unnamed.ResultFragment;
import unnamed.ResultsEventListener;
import unnamed.RefreshType;
import unnamed.NumberUtils;
import unnamed.DialogUtils;
import unnamed.Operator;
import unnamed.ResultData;
import unnamed.Scheduler;

public class ResultsActivity_ViewPager2 extends AppActivity implements ResultFragment.ResultFragmentListener,
  View.OnClickListener, ResultsEventListener, LiveResultsManager.NumberListener {
  private CustomTabLayout tabLayout;
  private ImageButton refreshButton;
  /**
   * Stays null until onCreateOptionsMenu runs; onKeyUp checks for that before using it.
   */
  private Menu optionsMenu = null;
  /**
   * Starts the shared rotation on the refresh button. The poll listener runs it directly when a
   * poll starts and cancels it through Scheduler when the poll finishes.
   */
  private Runnable refreshAnimationRunner;
  private ViewPager2 viewPager;
  private ResultsPagerAdapter pagerAdapter;
  /**
   * One bundle per visible operator, in Operator.getAll order. A bundle's index is its pager
   * position and its tab position.
   */
  private ArrayList<Bundle> pageBundles;
  /**
   * Result fragments keyed by operator id. createFragment fills it and onDestroyed removes
   * entries, so createFragment can hand back an instance that is still alive instead of building a
   * new one.
   */
  private HashMap<String, ResultFragment> fragmentsById;
  /**
   * Time of the last live result seen or of the last resume, and zero after a pause;
   * updateKeepScreen measures its 30-minute window from it.
   */
  private long lastKeepAwakeTime;

  private BroadcastReceiver refreshReceiver;
  /**
   * Passed to manual refreshes and past-result fetches. Only a failure has a visible effect: the
   * alert is posted through runOnUiThread, so the dialog is built on the UI thread whichever
   * thread reports the failure.
   */
  private LiveResultsManager.ResultsCallback resultsCallback = new LiveResultsManager.ResultsCallback() {
    
    @Override
    public void onSuccess(Collection<ResultData> results) {
    }

    @Override
    public void onFailure(Throwable t) {
      runOnUiThread(this::showNetworkError);
    }
    
    private void showNetworkError() {
      DialogUtils.showAlert(
        ResultsActivity_ViewPager2.this,
        getString(R.string.err_network_title),
        getString(R.string.err_network_desc)
      );
    }
    
  };
  
  /**
   * At most one dialog exists at a time; null means none is showing.
   */
  private ProgressDialog progressDialog;
  /**
   * onCreate sets this to the current time, so no sound plays in the first 500 ms after creation.
   */
  private long lastSoundTime = 0;
  
  @Override
  protected int getTitleResId() {
    return R.string.result_title;
  }
  
  /**
   * Clears the field so that the next showProgress call builds a new dialog; an
   * IllegalArgumentException from dismiss is swallowed.
   */
  private void dismissProgress() {
    try {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } catch (IllegalArgumentException ex) {
      // Failed to remove progress dialog, just ignore.
    }
  }
  
  /**
   * Each sound gets its own player, which is released when playback completes. Its only caller,
   * onNewNumber, allows at most one sound per 500 ms.
   */
  private void playBlopSound() {
    MediaPlayer mp = MediaPlayer.create(this, R.raw.blop);
    mp.setOnCompletionListener(m -> releasePlayer(mp, m));
    mp.start();
  }
  
  private static void releasePlayer(MediaPlayer mp, MediaPlayer m) {
    mp.release();
  }
  
  @Override
  public void onResultViewInitialized(ResultFragment v) {
  }

  @Override
  public void onResults(RefreshType type, Map<String, ResultData> result) {
    // The result map is not used here; each delivery only re-evaluates the keep-screen flag on the
    // UI thread.
    runOnUiThread(() -> onRefreshResult(type));
  }

  private void onRefreshResult(RefreshType type) {
    if (type == RefreshType.REFRESH)
      updateKeepScreen();
    else
      updateKeepScreen();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Called once from onCreate. loadPageBundles must run before setupViewPager, and both must run
   * before handleTopicIntent and updateKeepScreen, because those read pageBundles, viewPager and
   * tabLayout.
   */
  private void initViews() {
    setContentView(R.layout.activity_results_viewpager2);
    View onlineIndicator = findViewById(R.id.onlineIndicator);

    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent because onCreateOptionsMenu later makes it the action view of the
    // refresh menu item; clicking it asks for a manual refresh.
    refreshButton = (ImageButton) inflater.inflate(R.layout.refresh_icon, null);
    refreshButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          requestRefresh();
        }
      }
    );

    // A single Animation instance is shared by the runner and the poll listener, which switch its
    // repeat count between infinite and zero.
    final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
    rotation.cancel();
    rotation.reset();
    refreshAnimationRunner = new Runnable() {
      @Override
      public void run() {
        if (refreshButton != null) {
          refreshButton.startAnimation(rotation);
        }
      }
    };
    final int onlineColor = getResources().getColor(R.color.online_color);
    int offlineColor = getResources().getColor(R.color.offline_color);
    final LiveResultsManager service = getResultsService();
    // The starting color comes from the current connection state; the connection listener below
    // keeps it up to date after that.
    onlineIndicator.setBackgroundColor(
      service.isConnected() ? onlineColor : offlineColor
    );
    // In dev mode the bottom bar takes the same online or offline color as the indicator.
    if (Settings.safeIsDevMode()) {
      findViewById(R.id.bottomBar).setBackgroundColor(
        service.isConnected() ? onlineColor : offlineColor
      );
    }
    service.addNumberListener(this);
    service.setConnectionListener(new LiveResultsManager.ConnectionListener() {
      @Override
      public void onDisconnected() {
        runOnUiThread(() -> applyColorToView(onlineIndicator, offlineColor));
      }

      @Override
      public void onConnected() {
        runOnUiThread(() -> applyColor(onlineColor, onlineIndicator));
      }
      
      private void applyColor(int color, final View onlineIndicator) {
        if (Settings.safeIsDevMode()) {
          findViewById(R.id.bottomBar).setBackgroundColor(color);
        }
        onlineIndicator.setBackgroundColor(color);
      }

      private void applyColorToView(final View onlineIndicator, int offlineColor) {
        onlineIndicator.setBackgroundColor(offlineColor);
        if (Settings.safeIsDevMode()) {
          findViewById(R.id.bottomBar).setBackgroundColor(offlineColor);
        }
      }
    });
    service.setPollListener(new LiveResultsManager.PollListener() {
      @Override
      public void onPollStarted() {
        // An infinite repeat keeps the button spinning for the whole poll, however long it takes.
        rotation.setRepeatCount(Animation.INFINITE);
        refreshAnimationRunner.run();
      }

      @Override
      public void onPollFinished() {
        // Cancels any pending start. A repeat count of zero lets the current turn finish and then
        // stop. The progress dialog from a past-result selection is dismissed here, and the
        // keep-screen flag is re-evaluated on the UI thread.
        Scheduler.cancel(refreshAnimationRunner);
        rotation.setRepeatCount(0);
        dismissProgress();
        runOnUiThread(this::updateKeepScreen);
      }

      // Forwards to the activity's method so that the method reference above can name it from
      // inside this listener.
      private void updateKeepScreen() {
        ResultsActivity_ViewPager2.this.updateKeepScreen();
      }
    });
    service.addResultsListener(this);
    
    loadPageBundles();
    setupViewPager();
  
    findViewById(R.id.bLucky).setOnClickListener(this);
    findViewById(R.id.pastResultsButton).setOnClickListener(this);
    findViewById(R.id.shareButton).setOnClickListener(this);
    findViewById(R.id.fbRateUs).setOnClickListener(this);

    // The "refresh" action triggers an INITIAL_LOAD refresh of the service with no callback. The
    // "pastResult" action opens the date picker for the "topics" extra; when that extra is absent,
    // showPastResultsDialog uses the current page's topics.
    refreshReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("refresh")) {
          String topic = intent.getStringExtra("t");
          List<String> topics;
          if (topic == null || "*".equals(topic))
            topics = null;
          else
            topics = Collections.singletonList(topic);
          getResultsService().refresh(RefreshType.INITIAL_LOAD, null);
        } else if (action.equals("pastResult")) {
          String[] topics = intent.getStringArrayExtra("topics");
          showPastResultsDialog(topics);
        }
      }
    };
    // The same receiver is registered for both actions, so the single unregisterReceiver call in
    // onDestroy removes both.
    LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refresh"));
    LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("pastResult"));

    // A launch intent may carry a topic in the "t" extra; if it does, the page that shows that
    // topic is opened.
    Intent intent = getIntent();
    if (intent != null) {
      handleTopicIntent(intent);
    }
    // Deferred work: the version check runs 500 ms after setup and the first background poll runs
    // 200 ms after setup.
    Scheduler.postDelayed(new Runnable() {
      @Override
      public void run() {
        new VersionChecker(ResultsActivity_ViewPager2.this).check();
      }
    }, 500);
    updateLayoutForOrientation();
    Scheduler.postDelayed(ResultsActivity_ViewPager2.this::pollInBackground, 200);
    updateKeepScreen();
  }

  private void showPastResultsDialog(String[] topics) {
    final StringBuilder sb = new StringBuilder(
      "/api/v1/res/dates?live=1&o="
    );
    // With null topics, the current page's topics are used. A topic with no GameType mapping is
    // skipped.
    int position = viewPager.getCurrentItem();
    final Bundle bund = pageBundles.get(position);
    if (topics == null)
      topics = bund.getStringArray("topics");
    // The set removes duplicate org codes. For example, two topics whose GameTypes share org code
    // X produce "o=X" once, not "o=X,X". The order of codes follows set iteration order.
    HashSet<String> ids = new HashSet<String>();
    for (String topic : topics) {
      GameType mapped = GameType.fromTopic(topic);
      if (mapped != null) ids.add(mapped.orgCode);
    }
    sb.append(NumberUtils.join(",", ids));
    
    // The progress dialog stays up until one of the callbacks below dismisses it.
    showProgress();
    // A final copy is needed for the lambda, because topics may have been reassigned above.
    final String[] topicsCopy = topics;
    HttpRequest.get(sb.toString()).enqueue(new HttpRequest.ResponseCallback() {
      @Override
      public void onFailure(int code, Throwable t) {
        runOnUiThread(this::showFetchError);
      }

      @Override
      public void onSuccess(JSONObject response) {
        runOnUiThread(() -> showDates(response, topicsCopy));
      }

      private void showFetchError() {
        dismissProgress();
        DialogUtils.showAlert(
          ResultsActivity_ViewPager2.this,
          getString(R.string.err_fetch_dates_title),
          getString(R.string.err_fetch_dates_desc)
        );
      }

      private void showDates(JSONObject response, String[] pageTopics) {
        dismissProgress();
        try {
          final JSONArray dates = response.getJSONArray("data");
          final int count = dates.length();
          // Each entry of "data" is an array whose element 0 is a yyyy-MM-dd date, rewritten as
          // day/month/year with the weekday in the app's language. With count 4, entries 1, 2 and
          // 3 fill labels 2, 1 and 0; with count 0 the list is empty.
          String[] labels = new String[count <= 0 ? 0 : count - 1];
          DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd");
          Locale locale = new Locale(DialogUtils.getLanguage());
          DateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy (EEE)", locale);
          // The first entry is skipped; the remaining dates are listed in reverse order.
          for (int i = 1; i < count; i++) {
            JSONArray entry = dates.getJSONArray(i);
            try {
              labels[count - i - 1] = outFormat.format(inFormat.parse(entry.getString(0)));
            } catch (ParseException ex) {
              // An unparsable date leaves a blank label. Any other error is only logged and leaves
              // that label null.
              labels[count - i - 1] = "";
            } catch (Throwable t) {
              Log.e("4DAPP:ResAct", "Failed to parse dates", t);
            }
          }
          AlertDialog.Builder builder = new AlertDialog.Builder(ResultsActivity_ViewPager2.this);
          builder.setTitle(R.string.past_select);
          builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                // Maps the tapped row back to its entry. With count 4, tapping row 0 reads entry
                // 3, the same entry that produced label 0.
                JSONArray entry = dates.getJSONArray(count - which - 1);
                // The dialog stays up until dismissProgress runs, which the poll-finished listener
                // and onPause both call.
                showProgress();
                String date = entry.getString(0);
                requestPastResults(Arrays.asList(pageTopics), date);
              } catch (JSONException ex) {
                // Invalid entry, ignore the selection.
              }
            }
          });
          builder.create().show();
        } catch (Exception ex) {
          DialogUtils.showAlert(
            ResultsActivity_ViewPager2.this,
            getString(R.string.err_temporary_title),
            getString(R.string.err_temporary_data_access_problem)
          );
        }
      }
    });
  }

  /**
   * Rebuilds pageBundles from scratch and empties the fragment cache. An operator with null
   * settings or with visibility off gets no page.
   */
  private void loadPageBundles() {
    final ArrayList<Operator> orgs = Operator.getAll();
    pageBundles = new ArrayList<>(orgs.size());
    fragmentsById = new HashMap<>();
    final Settings settings = Settings.getInstance();
    for (Operator org : orgs) {
      Settings.OrgSettings orgSet = settings.getOrgSettings(org.id);
      if (orgSet != null && orgSet.isVisible()) {
        Bundle bundle = new Bundle();
        bundle.putString("id", org.id);
        bundle.putString("title", getString(org.titleRes));
        bundle.putInt("image", org.imageRes);
        bundle.putStringArray("topics", org.topics);
        bundle.putSerializable("fragclass", org.fragmentClass);
        pageBundles.add(bundle);
      }
    }
  }
  
  private void setupViewPager() {
    viewPager = findViewById(R.id.viewPager);
    pagerAdapter = new ResultsPagerAdapter(this);
    viewPager.setAdapter(pagerAdapter);
    tabLayout = findViewById(R.id.viewPagerTab);
    // Selecting a tab moves the pager to the same position.
    tabLayout.addOnTabSelectedListener(
      new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
      }
  
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }
  
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    }
    );
    // The mediator creates one tab per adapter item and gives it the icon stored in that page's
    // bundle. attach must come after setAdapter so that it can read the item count.
    TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
      tabLayout,
      viewPager,
      new TabLayoutMediator.TabConfigurationStrategy() {
        @Override
        public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
          tab.setIcon(pageBundles.get(position).getInt("image"));
        }
      }
    );
    tabLayoutMediator.attach();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    // Replaces the stored intent so that later getIntent calls see this one.
    super.onNewIntent(intent);
    setIntent(intent);
    handleTopicIntent(intent);
  }
  
  private void handleTopicIntent(Intent intent) {
    if (intent == null)
      return;
    final Bundle bundle = intent.getExtras();
    if (bundle == null)
      return;
    final String topic = bundle.getString("t");
    if (topic == null)
      return;
    // Only the first page that lists the topic is used. Setting index to pageCount together with
    // the break exits both loops.
    final int pageCount = pageBundles.size();
    for (int index = 0; index < pageCount; ++index) {
      final String[] topics = pageBundles.get(index).getStringArray("topics");
      for (String str : topics) {
        if (str.equals(topic)) {
          final int tabIndex = index;
          // The matching tab is selected 20 ms later through Scheduler, while the pager moves at
          // once.
          Scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
              tabLayout.getTabAt(tabIndex).select();
            }
          }, 20);
          viewPager.setCurrentItem(index);
          // The page's fragment may not exist yet; in that case selectTopic is skipped.
          Fragment fragment = pagerAdapter.findFragment(index);
          if (fragment instanceof ResultFragment) {
            final ResultFragment resFrag = (ResultFragment) fragment;
            resFrag.selectTopic(topic);
          }
          index = pageCount;
          
          break;
        }
      }
    }
  }
  
  /**
   * If refresh returns false, the network alert is shown at once. Failures reported later arrive
   * through resultsCallback.
   */
  private void requestRefresh() {
    final LiveResultsManager service = getResultsService();
    boolean success = service.refresh(RefreshType.REFRESH, resultsCallback);
    if (!success) {
      DialogUtils.showAlert(
        this,
        getString(R.string.err_network_title),
        getString(R.string.err_network_desc)
      );
    }
  }

  private void requestPastResults(List<String> topics, String dates) {
    final LiveResultsManager service = getResultsService();
    service.fetchPast(RefreshType.PAST, topics, dates, resultsCallback);
  }
  
  /**
   * Returns null when the visible page's fragment has not been created.
   */
  private Fragment getCurrentFragment() {
    final int currentIndex = viewPager.getCurrentItem();
    return pagerAdapter.findFragment(currentIndex);
  }
  
  /**
   * Does nothing unless the visible page is a ResultFragment. A missing summary, title or text
   * becomes an empty string. The shared text is the body, a newline and then the share footer.
   */
  private void shareResults() {
    final Fragment frag = getCurrentFragment();
    if (frag instanceof ResultFragment) {
      final ResultFragment resFrag = (ResultFragment)frag;
      final ResultFragment.ResultSummary summary = resFrag.getSummary();
      final String
        subject = summary == null ? "" : summary.title,
        body = summary == null ? "" : summary.text,
        text = (body == null ? "" : body) + '\n';
      String message = text + getString(R.string.share_footer);

      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : "");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }
  }
  
  /**
   * Shows an indeterminate dialog that the user can cancel. It does nothing while a dialog is
   * already showing, so repeated calls never stack dialogs.
   */
  private void showProgress() {
    try {
      if (progressDialog == null) {
        progressDialog = ProgressDialog.show(
          this,
          "",
          "Loading...",
          true,
          true
        );
      }
    } catch (IllegalArgumentException ex) {
      // Failed to show progress dialog, just ignore.
    }
  }

  /**
   * Any live result among the current page's topics keeps the screen on and restarts the window.
   * Otherwise, with the setting enabled, the screen stays on for 30 × 60 × 1000 = 1,800,000 ms
   * after the last live result or resume. For example, it is still on 20 minutes after a resume
   * but cleared after 31 minutes.
   */
  private void updateKeepScreen() {
    final int page = viewPager.getCurrentItem();
    if (page >= 0) {
      final Bundle bundle = pageBundles.get(page);
      final String[] topics = bundle.getStringArray("topics");
      final LiveResultsManager service = getResultsService();
      final Map<String, ResultData> results =
            service.getResults(Arrays.asList(topics));
      for (final ResultData res : results.values()) {
        if (res != null && res.isLive()) {
          lastKeepAwakeTime = TimeSource.getInstance().now();
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          return;
        }
      }
    }
    if (Settings.getInstance().isKeepScreenOn()) {
      final long msecSinceLastKeepAwake = TimeSource.getInstance().now() - lastKeepAwakeTime;
      if (msecSinceLastKeepAwake <= 30 * 60 * 1000) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return;
      }
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Refreshes the action bar and makes the bottom bar visible; it runs from initViews and after
   * each configuration change.
   */
  private void updateLayoutForOrientation() {
    updateActionBar();
    int orientation = getResources().getConfiguration().orientation;
    final View bottomBar = findViewById(R.id.bottomBar);
    bottomBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateLayoutForOrientation();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Enables the home/up button, which onOptionsItemSelected handles as android.R.id.home.
    ActionBar s = getSupportActionBar();
    if (s != null) {
      s.setIcon(R.drawable.ic_home);
      s.setHomeButtonEnabled(true);
      s.setDisplayHomeAsUpEnabled(true);
    }
    initViews();
    if (shouldReload())
      Scheduler.post(ResultsActivity_ViewPager2.this::reloadData);
    lastSoundTime = TimeSource.getInstance().now();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is kept so that onKeyUp can open the "more" item. The refresh item shows the
    // spinning button built in initViews, and the SMS item is visible only when the device can
    // send SMS.
    optionsMenu = menu;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.activity_results, menu);
    MenuItem refresh = menu.findItem(R.id.menu_refresh);
    MenuItemCompat.setActionView(refresh, refreshButton);
    menu.findItem(R.id.menu_sms).setVisible(NumberUtils.canSendSms(this));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Undoes what initViews registered: poll, connection, number and results listeners, the
    // keep-screen flag and the broadcast receiver.
    final LiveResultsManager service = getResultsService();
    service.setPollListener(null);
    service.setConnectionListener(null);
    service.removeNumberListener(this);
    service.removeResultsListener(this);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    super.onDestroy();
  }
  
  @Override
  public void onDestroyed(ResultFragment fragment) {
    final String id = fragment.getOrgId();
    fragmentsById.remove(id);
  }

  @Override
  public void onNewNumber(GameType game, String field, String number, int position, Object tag) {
    if (!GameType.isValidNumber(number))
      return;
    Settings.LiveSettings liveSettings = Settings.getInstance().getLiveSettings();
    if (liveSettings != null && !liveSettings.playSound)
      return;
    final long now = TimeSource.getInstance().now();
    // Avoid playing the sound too often.
    if (now - lastSoundTime <= 500)
      return;
    final int page = viewPager.getCurrentItem();
    if (page < 0)
      return;
    final String[] topics = pageBundles.get(page).getStringArray("topics");
    for (String topic : topics) {
      if (topic.equals(game.topic)) {
        runOnUiThread(this::playBlopSound);
        lastSoundTime = now;
        break;
      }
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The hardware menu key opens the "more" item instead of the default menu.
    if (keyCode == KeyEvent.KEYCODE_MENU && optionsMenu != null) {
      optionsMenu.performIdentifierAction(optionsMenu.findItem(R.id.menu_more).getItemId(), 0);
      return true;
    } else {
      return super.onKeyUp(keyCode, event);
    }
  }

  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {
    // Calls the hidden setOptionalIconsVisible method through reflection so that menu items show
    // their icons. A missing method is ignored; any other reflection failure is rethrown as a
    // RuntimeException.
    if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
      if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
        try {
          Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
          m.setAccessible(true);
          m.invoke(menu, true);
        } catch (final NoSuchMethodException ex) {
          // No method.
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    return super.onMenuOpened(featureId, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
    case R.id.menu_watched: {
      Intent i = new Intent(ResultsActivity_ViewPager2.this, WatchlistActivity.class);
      startActivity(i);
      return true;
    }
    case R.id.menu_sms: {
      Intent i = new Intent(ResultsActivity_ViewPager2.this, SmsResultsActivity.class);
      startActivity(i);
      return true;
    }
    case R.id.menu_refresh: {
      requestRefresh();
      return true;
    }
    case R.id.menu_settings: {
      Intent i = new Intent(ResultsActivity_ViewPager2.this, SettingsActivity.class);
      startActivity(i);
      return true;
    }
    case R.id.menu_rateus: {
      DialogUtils.openUrl(
        this,
        "market://details?id=com.quabefen.live4dresults"
      );
      return true;
    }
    case R.id.menu_pastresult: {
      showPastResultsDialog(null);
      return true;
    }
    case R.id.menu_dream: {
      Intent i = new Intent(ResultsActivity_ViewPager2.this, DreamActivity.class);
      startActivity(i);
      return true;
    }
    case R.id.menu_luckynumber: {
      Intent i = new Intent(ResultsActivity_ViewPager2.this, LuckyActivity.class);
      startActivity(i);
      return true;
    }
    case R.id.menu_numhistory: {
      Intent i = new Intent(ResultsActivity_ViewPager2.this, NumberHistory.class);
      startActivity(i);
      return true;
    }
    case R.id.menu_share:
      shareResults();
      return true;
    // The home button behaves like back: beforeExit runs, then the activity finishes.
    case android.R.id.home:
      beforeExit();
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.bLucky:
      startActivity(new Intent(this, LuckyActivity.class));
      break;
    case R.id.fbRateUs:
      DialogUtils.openUrl(this, "market://details?id=com.quabefen.live4dresults");
      break;
    case R.id.pastResultsButton:
      showPastResultsDialog(null);
      break;
    case R.id.shareButton:
      shareResults();
      break;
    default:
      break;
    }
  }

  @Override
  protected void onPause() {
    // Pauses the service and removes any progress dialog. Zeroing lastKeepAwakeTime means that
    // only a new live result or a resume can restart the keep-screen window.
    getResultsService().pause();
    dismissProgress();
    lastKeepAwakeTime = 0;
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The time is set before updateKeepScreen runs, so with the setting on, the screen stays on
    // for 30 minutes after each resume.
    lastKeepAwakeTime = TimeSource.getInstance().now();
    updateKeepScreen();
    getResultsService().resume();
  }

  @Override
  public void onBackPressed() {
    beforeExit();
    finish();
  }

  private final LiveResultsManager getResultsService() {
    return LiveResultsManager.getInstance(this);
  }

  private void reloadData() {
    reload();
  }

  /**
   * Runs once, 200 ms after initViews, as a BACKGROUND_POLLER refresh with no callback.
   */
  private void pollInBackground() {
    getResultsService().refresh(RefreshType.BACKGROUND_POLLER, null);
  }

  class ResultsPagerAdapter extends FragmentStateAdapter {
    /**
     * Counts fragments built or reused for pages other than the visible one. Only the second such
     * page gets a 300 ms animation delay: the first gets 0 (the count becomes 1), the second 300
     * (the count becomes 2), and every later one 0.
     */
    private int animatedCount = 0;
    public ResultsPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
      super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      // Read first so that the page being shown gets no animation delay.
      final int currentItem = viewPager.getCurrentItem();
      final Bundle bundle = pageBundles.get(position);
      final String id = bundle.getString("id");
      ResultFragment resFrag = fragmentsById.get(id);
      if (resFrag == null) {
          // The fragment class is stored in the bundle by loadPageBundles and created with its
          // no-argument constructor; the whole bundle becomes its arguments. If creation throws,
          // null is returned.
          final Class<?> cls = (Class<?>) bundle.getSerializable("fragclass");
          try {
            Fragment fragment = (Fragment) cls.newInstance();
            fragment.setArguments(bundle);
            if (fragment instanceof ResultFragment) {
              resFrag = (ResultFragment) fragment;
              if (currentItem != position) {
                resFrag.setAnimationDelay(animatedCount == 0 || animatedCount >= 2 ? 0 : 300);
                ++animatedCount;
              }
              fragmentsById.put(id, resFrag);
            }
            return fragment;
          } catch (Exception e) {
            return null;
          }
      } else if (currentItem != position) {
        resFrag.setAnimationDelay(animatedCount == 0 || animatedCount >= 2 ? 0 : 300);
        ++animatedCount;
      }
      return resFrag;
    }
    
    /**
     * Looks the fragment up by the tag "f" plus the position. FragmentStateAdapter tags each
     * fragment with "f" and its item id, and the item id equals the position here because
     * getItemId is not overridden.
     */
    public Fragment findFragment(int position) {
      return getSupportFragmentManager().findFragmentByTag("f"+ position);
    }

    @Override
    public int getItemCount() {
      return pageBundles.size();
    }
  }
}
