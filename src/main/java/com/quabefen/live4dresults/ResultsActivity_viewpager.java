/*
 * Hosts the live results screen: one swipeable page and tab per visible operator, each page a
 * fragment built from a Bundle of that operator's id, title, icon and topics. It wires itself to
 * the shared LiveResultsManager as results, connection, poll and number listener, which drives the
 * online indicator, the spinning refresh icon, a throttled sound for new numbers on the current
 * page, and whether the screen is kept on. setupViews must run before anything reads topicBundles,
 * viewPager or tabLayout: loadTopicBundles fills the list, then setupViewPager builds tabs and
 * pages from it in the same order, so a list index, tab index and page position all name the same
 * operator. Past results come from a dates request, a reversed date picker and then a past-results
 * request through the manager.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GameType;
import unnamed.HttpRequest;
import unnamed.LiveResultsManager;
import unnamed.NumberUtils;
import unnamed.DialogUtils;
import unnamed.Operator;
import unnamed.RefreshType;
import unnamed.ResultData;
import unnamed.ResultFragment;
import unnamed.ResultsEventListener;
import unnamed.Scheduler;
import unnamed.TimeSource;
import unnamed.TopicResultsFragment;

public class ResultsActivity_viewpager extends AppActivity implements
        ResultFragment.ResultFragmentListener, View.OnClickListener, ResultsEventListener,
        LiveResultsManager.NumberListener {
    /**
     * Created in setupViews with no parent, then installed as the refresh menu item's action view
     * in onCreateOptionsMenu, so the poll listener can spin it.
     */
    private ImageButton refreshButton;

    private ViewPager viewPager;
    private CustomTabLayout tabLayout;
    /**
     * One Bundle per visible operator, in Operator.all() order; each is also passed as the
     * arguments of that operator's fragment.
     */
    private ArrayList<Bundle> topicBundles;
    private ResultsPagerAdapter pagerAdapter;

    private Runnable refreshRunnable;
    private BroadcastReceiver topicReceiver;

    private ProgressDialog loadingDialog;
    /**
     * Fragments keyed by operator id, so getItem can return the same instance to the pager and to
     * direct callers; entries leave through onDestroyed.
     */
    private HashMap<String, ResultFragment> fragmentCache;

    /**
     * Time of the last live result on the current page, or of onResume; updateKeepScreenOn keeps
     * the screen on for 30 minutes after it.
     */
    private long lastActiveTime;
    /**
     * Time of the last sound played for a new number; onNewNumber uses it to skip sounds less than
     * 500 ms apart.
     */
    private long lastSoundTime = 0L;
    /**
     * Null until onCreateOptionsMenu runs; onKeyUp then checks it before opening the overflow
     * item.
     */
    private Menu optionsMenu = null;

    @Override
    protected int getTitleRes() {
        return R.string.result_title;
    }

    @Override
    public void onDestroyed(final ResultFragment fragment) {
        // Drops the cache entry so the next getItem for this operator builds a new fragment
        // instead of handing back a destroyed one.
        final String id = fragment.getOperatorId();
        fragmentCache.remove(id);
    }

    @Override
    public void onResultViewInitialized(final ResultFragment fragment) {

    }

    @SuppressWarnings("deprecation")
    private void setupViews() {
        // Everything after this looks up views in this layout, so it has to come first.
        setContentView(R.layout.activity_results);

        /* Setup result update indicator. */
        final View onlineIndicator = findViewById(R.id.onlineIndicator);

        // Inflate the refresh action view manually so its icon can be
        // animated from here.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The null parent means no layout params are applied here; the action bar assigns them
        // when the view becomes the item's action view.
        refreshButton = (ImageButton) layoutInflater.inflate(
                R.layout.refresh_icon, null);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                requestRefresh();
            }
        });

        // One rotation animation is shared by every poll: onPollStart makes it repeat forever and
        // onPollComplete drops the repeat count back to 0.
        final Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.rotate);
        anim.cancel();
        anim.reset();

        // Wrapped in a Runnable so that onPollComplete can cancel it through Scheduler by the same
        // reference.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (refreshButton != null) {
                    refreshButton.startAnimation(anim);
                }
            }
        };

        final int onlineColor = getResources().getColor(R.color.online_color);
        final int offlineColor = getResources().getColor(R.color.offline_color);

        final LiveResultsManager resultManager = getResultsManager();

        // Sets the starting colour from the current connection state; after this only the
        // connection listener below changes it.
        onlineIndicator.setBackgroundColor(resultManager.isConnected() ? onlineColor : offlineColor);

        // In dev mode the bottom bar mirrors the indicator colour, here and in both connection
        // callbacks.
        if (Settings.safeIsDevMode()) {
            findViewById(R.id.bottomBar).setBackgroundColor(
                    resultManager.isConnected() ? onlineColor : offlineColor);
        }

        resultManager.addResultsEventListener(this);
        // Connection callbacks hop onto the UI thread with runOnUiThread before touching views.
        resultManager.setConnectionListener(new LiveResultsManager.ConnectionListener() {
            @Override
            public void onDisconnected() {
                runOnUiThread(() -> applyColorsReversed(onlineIndicator, offlineColor));
            }

            @Override
            public void onConnected() {
                runOnUiThread(() -> applyColors(onlineColor, onlineIndicator));
            }

            @SuppressWarnings("deprecation")
            private void applyColors(final int onlineColor,
                                     final View onlineIndicator) {
                if (Settings.safeIsDevMode()) {
                    findViewById(R.id.bottomBar)
                            .setBackgroundColor(onlineColor);
                }
                onlineIndicator.setBackgroundColor(onlineColor);
            }

            @SuppressWarnings("deprecation")
            private void applyColorsReversed(final View onlineIndicator,
                                             final int offlineColor) {
                onlineIndicator.setBackgroundColor(offlineColor);
                if (Settings.safeIsDevMode()) {
                    findViewById(R.id.bottomBar).setBackgroundColor(
                            offlineColor);
                }
            }
        });

        // Starts the icon spinning when a poll begins and stops it when the poll ends, then
        // rechecks the keep-screen-on flag on the UI thread, because newly polled results may have
        // changed whether the current page is live.
        resultManager.setPollListener(new LiveResultsManager.PollListener() {

            @Override
            public void onPollStart() {
                anim.setRepeatCount(Animation.INFINITE);
                refreshRunnable.run();
            }

            @Override
            public void onPollComplete() {
                Scheduler.cancel(refreshRunnable);
                // With a repeat count of 0 the running rotation finishes its current turn and
                // stops, instead of being cut off partway.
                anim.setRepeatCount(0);
                dismissLoadingDialog();
                runOnUiThread(() -> updateKeepScreen());

            }

            private void updateKeepScreen() {
                updateKeepScreenOn();
            }
        });

        // Feeds onNewNumber, which decides whether to play the new-number sound.
        resultManager.addNumberListener(this);

        // Must come before setupViewPager, whose adapter count and tab icons are both read from
        // topicBundles.
        loadTopicBundles();
        setupViewPager();

        // All four buttons go to onClick, which dispatches on the view id.
        findViewById(R.id.bLucky).setOnClickListener(this);
        findViewById(R.id.pastResultsButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        findViewById(R.id.fbRateUs).setOnClickListener(this);

        // Receives refresh and past result requests.
        topicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Only the two actions registered below reach this receiver, so one of the two
                // branches always runs.
                final String action = intent.getAction();
                // A refresh broadcast asks the manager for a refresh with no callback, so failures
                // from this path show no dialog.
                if (action.equals("refresh")) {
                    final String topic = intent
                            .getStringExtra("t");
                    final List<String> topics = topic == null
                            || "*".equals(topic) ? null
                            : Collections.singletonList(topic);
                    getResultsManager().requestRefresh(RefreshType.NONE, null);
                } else if (action.equals("pastResult")) {
                    final String[] topics = intent
                            .getStringArrayExtra("topics");
                    showPastResultDialog(topics);
                }
            }
        };

        // The receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(topicReceiver,
                new IntentFilter("refresh"));
        LocalBroadcastManager.getInstance(this).registerReceiver(topicReceiver,
                new IntentFilter("pastResult"));

        // Jumps to the page of a topic named in the launching intent; this needs the pager and
        // tabs built just above.
        final Intent startIntent = getIntent();
        if (startIntent != null) {
            handleTopicIntent(startIntent);
        }

        // The version check runs 500 ms after setup and the background poll below after 200 ms, so
        // neither holds up the first layout pass.
        Scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new VersionChecker(ResultsActivity_viewpager.this).check();
            }
        }, 500L);

        updateBottomBar();

        // Request a background poll shortly after start.
        Scheduler.postDelayed(() -> pollResultsInBackground(), 200L);

        // Sets the keep-screen-on flag from whatever results the manager already holds, before the
        // first poll returns.
        updateKeepScreenOn();
    }

    /**
     * Keeps the tabs and the pager in step both ways. Selecting a tab moves the pager, and a page
     * change selects its tab. This does not loop: setCurrentItem on the item already shown fires
     * no new page selection, and selecting the tab already selected counts as a reselect, which is
     * ignored here.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.viewPager);

        pagerAdapter = new ResultsPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.viewPagerTab);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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
        });

        // Tabs are added in list order, so tab i matches page i.
        final int size = topicBundles.size();
        for (int i = 0; i < size; i++) {
            final Bundle bundle = topicBundles.get(i);
            tabLayout.addTab(tabLayout.newTab().setIcon(bundle.getInt("image")));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    // Rechecks keep-screen-on once a swipe settles, since the new page may or may
                    // not have live results.
                    case ViewPager.SCROLL_STATE_IDLE:
                        updateKeepScreenOn();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                tabLayout.getTabAt(position).select();
            }
        });
    }

    private void loadTopicBundles() {
        final ArrayList<Operator> operators = Operator.all();
        topicBundles = new ArrayList<>(operators.size());
        fragmentCache = new HashMap<>();

        Bundle bundle;
        Settings.OrgSettings orgSettings;
        final Settings settings = Settings.getInstance();
        for (final Operator operator : operators) {
            orgSettings = settings.getOrgSettings(operator.id);
            // Operators with no OrgSettings or with visibility turned off get no page and no tab.
            if (orgSettings != null && orgSettings.isVisible()) {
                bundle = new Bundle();
                bundle.putString("id", operator.id);
                bundle.putString("title", getString(operator.titleRes));
                bundle.putInt("image", operator.imageRes);
                bundle.putStringArray("topics", operator.topics);
                // getItem creates each fragment by reflection from this class, so that class needs
                // a public no-argument constructor.
                bundle.putSerializable("fragclass", TopicResultsFragment.class);
                topicBundles.add(bundle);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_home);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Builds the views before the options menu is created, so refreshButton already exists
        // when onCreateOptionsMenu attaches it.
        setupViews();

        if (shouldRunOnStart()) {
            Scheduler.post(() -> refreshOnStart());
        }

        // Starting the sound clock now means no new-number sound plays during the first 500 ms
        // after creation.
        lastSoundTime = TimeSource.get().now();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_results, menu);
        final MenuItem item = menu.findItem(R.id.menu_refresh);
        // Replaces the refresh item's default view with the button inflated in setupViews; clicks
        // on it call requestRefresh.
        MenuItemCompat.setActionView(item, refreshButton);

        final MenuItem smsItem = menu.findItem(R.id.menu_sms);
        // The SMS entry is shown only when NumberUtils reports that SMS is enabled for this
        // context.
        smsItem.setVisible(NumberUtils.isSmsEnabled(this));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        final LiveResultsManager resultManager = getResultsManager();
        // Detaches every listener this activity installed on the shared manager, so its callbacks
        // stop reaching the destroyed activity.
        resultManager.setPollListener(null);
        resultManager.setConnectionListener(null);
        resultManager.removeResultsEventListener(this);
        resultManager.removeNumberListener(this);

        // Clears the keep-screen-on flag so the window does not keep it after this screen goes
        // away.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(topicReceiver);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The hardware menu key opens the overflow item's submenu. Until the menu exists it falls
        // through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {
                    final MenuItem item = optionsMenu.findItem(R.id.menu_more);
                    optionsMenu.performIdentifierAction(item.getItemId(), 0);
                    return true;
                }
                return super.onKeyUp(keyCode, event);
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    // Makes the overflow menu show its item icons.
    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        // Only the action bar's MenuBuilder is handled. A missing setOptionalIconsVisible is
        // ignored, but any other reflection failure is rethrown unchecked.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    // setOptionalIconsVisible(true)
                    final Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, Boolean.TRUE);
                } catch (final NoSuchMethodException e) {
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one, then jumps to its
        // topic as on first launch.
        setIntent(intent);
        handleTopicIntent(intent);
    }

    /**
     * Plays a short sound for a new number only when every check passes: the number is valid,
     * sound is enabled (a null LiveSettings counts as enabled), at least 500 ms have passed since
     * the last sound, and the current page's topics include the game's name. For example, a sound
     * at 700 ms and a number at 1000 ms gives 300 ≤ 500, so it stays silent.
     */
    @Override
    public void onNewNumber(final GameType gameType,
                            final String resultSource, final String number, final int pos,
                            final Object payload) {
        if (!GameType.isValid(number)) {
            return;
        }

        final Settings.LiveSettings liveSettings = Settings.getInstance()
                .getLiveSettings();
        if (liveSettings != null && !liveSettings.playSound) {
            return;
        }

        final long now = TimeSource.get().now();
        // lastSoundTime moves only when a sound actually plays, so numbers that are skipped do not
        // push the quiet window forward.
        if (now - lastSoundTime <= 500L) {
            return;
        }

        // A negative index means no page is current, so there are no topics to match against.
        final int pageIndex = viewPager.getCurrentItem();
        if (pageIndex < 0) {
            return;
        }

        final Bundle data = topicBundles.get(pageIndex);
        final String[] topics = data.getStringArray("topics");
        final String gameName = gameType.name;
        boolean topicMatch = false;
        for (final String topic : topics) {
            if (topic.equals(gameName)) {
                topicMatch = true;
                break;
            }
        }

        if (topicMatch) {
            // Playback is posted to the UI thread, while the timestamp is updated right away in
            // the calling thread.
            runOnUiThread(() -> playBlopSound());
            lastSoundTime = now;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up button leaves the same way as Back: prepareFinish, then finish.
            case android.R.id.home:
                prepareFinish();
                finish();
                return true;
            case R.id.menu_numhistory:
                startActivity(new Intent(this, NumberHistory.class));
                return true;
            case R.id.menu_luckynumber:
                startActivity(new Intent(this, LuckyActivity.class));
                return true;
            case R.id.menu_watched:
                startActivity(new Intent(this, WatchlistActivity.class));
                return true;
            case R.id.menu_pastresult:
                showPastResultDialog(null);
                return true;
            case R.id.menu_dream:
                startActivity(new Intent(this, DreamActivity.class));
                return true;
            case R.id.menu_sms:
                startActivity(new Intent(this, SmsResultsActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_refresh:
                requestRefresh();
                return true;
            case R.id.menu_share:
                shareResult();
                return true;
            case R.id.menu_rateus:
                DialogUtils.openUrl(this,
                        "market://details?id=com.quabefen.live4dresults");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        getResultsManager().stopPolling();
        dismissLoadingDialog();
        // Zeroing lastActiveTime stops any keep-screen-on window from carrying over; onResume sets
        // it to the current time again.
        lastActiveTime = 0L;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming counts as activity, so with the keep-screen-on setting enabled the screen stays
        // on for 30 minutes even with no live results.
        lastActiveTime = TimeSource.get().now();
        updateKeepScreenOn();
        getResultsManager().startPolling();
    }

    /**
     * A false return from the manager is treated as a network failure and shown at once. Failures
     * reported later arrive through resultsCallback.onError.
     */
    private void requestRefresh() {
        if (!getResultsManager().requestRefresh(RefreshType.REFRESH, resultsCallback)) {
            DialogUtils.showDialog(this, getString(R.string.err_network_title),
                    getString(R.string.err_network_desc));
        }
    }

    /**
     * The manager sends the outcome to resultsCallback; the loading dialog shown before this call
     * is dismissed in onPollComplete or onPause.
     */
    private void requestPastResults(final List<String> topics, final String date) {
        getResultsManager().requestPastResults(RefreshType.PAST, topics, date,
                resultsCallback);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.bLucky:
                startActivity(new Intent(this, LuckyActivity.class));
                break;
            case R.id.pastResultsButton:
                showPastResultDialog(null);
                break;
            case R.id.shareButton:
                shareResult();
                break;
            case R.id.fbRateUs:
                DialogUtils.openUrl(this,
                        "market://details?id=com.quabefen.live4dresults");
                break;
        }
    }

    /**
     * Shared by user refreshes and past-result requests. Results delivered here are ignored,
     * because result updates reach this activity through onResults; only errors are acted on, by
     * showing the network dialog on the UI thread.
     */
    private final LiveResultsManager.ResultsCallback resultsCallback = new LiveResultsManager.ResultsCallback() {
        @Override
        public void onResultsReceived(final Collection<ResultData> data) {

        }

        @Override
        public void onError(final Throwable ex) {
            runOnUiThread(() -> showNetworkError());
        }

        private void showNetworkError() {
            DialogUtils.showDialog(ResultsActivity_viewpager.this,
                    getString(R.string.err_network_title),
                    getString(R.string.err_network_desc));
        }
    };

    /**
     * Looks for the first operator whose topics include the intent's "t" extra. The pager moves
     * there at once, the tab is selected 20 ms later, and the fragment is told to select that
     * topic. A missing extra, or a topic that matches no operator, leaves the current page as it
     * is.
     */
    private void handleTopicIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        final String topic = extras.getString("t");
        if (topic == null) {
            return;
        }

        final int size = topicBundles.size();
        for (int i = 0; i < size; i++) {
            final Bundle bundle = topicBundles.get(i);
            final String[] topics = bundle.getStringArray("topics");

            for (final String s : topics) {
                if (s.equals(topic)) {
                    final int tabIndex = i;
                    // The delayed tab selection checks first that the activity is still alive,
                    // because it may run after the activity has finished.
                    Scheduler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !isDestroyed()) {
                                tabLayout.getTabAt(tabIndex).select();
                            }
                        }
                    }, 20L);
                    viewPager.setCurrentItem(i);

                    // Since the pager was moved to i first, this getItem call counts as the
                    // current page and does not advance the entrance-delay counter.
                    final Fragment frag = pagerAdapter.getItem(i);
                    if (frag instanceof ResultFragment) {
                        final ResultFragment resultFrag = (ResultFragment) frag;
                        resultFrag.selectTopic(topic);
                    }

                    return;
                }
            }
        }
    }

    /**
     * Goes through getItem, so it returns the cached fragment, or a new one if the cache has no
     * entry for this operator.
     */
    private Fragment getCurrentFragment() {
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        prepareFinish();
        finish();
    }

    /**
     * Shares only from a ResultFragment. A null summary, title or text becomes an empty string,
     * and the body always ends with a newline and the share footer.
     */
    private void shareResult() {
        final Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof ResultFragment) {
            final ResultFragment resultFragment = (ResultFragment) currentFragment;
            final ResultFragment.ResultSummary summary = resultFragment.getSummary();
            String subject = summary == null ? "" : summary.title;
            String body = summary == null ? "" : summary.text;
            if (body == null) {
                body = "";
            }

            body += "\n";
            body += getString(R.string.share_footer);

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    subject != null ? subject : "");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(intent,
                    getString(R.string.share_via)));
        }
    }

    /**
     * Only one dialog exists at a time; while the field is non-null, further calls do nothing. An
     * IllegalArgumentException from show is swallowed and leaves the field null.
     */
    private void showLoadingDialog() {
        try {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(this, "", "Loading...",
                        true, true);
            }
        } catch (final IllegalArgumentException ignore) {

        }
    }

    /**
     * Clearing the field lets the next showLoadingDialog create a new dialog.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (final IllegalArgumentException ignore) {

        }
    }

    /**
     * The screen stays on whenever any result for the current page's topics is live; that also
     * refreshes lastActiveTime. Otherwise it stays on only if the keep-screen-on setting is
     * enabled and the last activity was at most 30 minutes (1,800,000 ms) ago. Anything else
     * clears the flag. For example, 31 minutes gives 1,860,000 ms, which is over the limit, so the
     * flag is cleared.
     */
    private void updateKeepScreenOn() {
        final int pageIndex = viewPager.getCurrentItem();
        if (pageIndex >= 0) {
            final Bundle data = topicBundles.get(pageIndex);
            final String[] topics = data.getStringArray("topics");

            boolean isLive = false;
            final LiveResultsManager resultsManager = getResultsManager();
            final Map<String, ResultData> results = resultsManager
                    .getResults(Arrays.asList(topics));
            // Null entries in the returned map are skipped; one live result is enough.
            for (final ResultData result : results.values()) {
                if (result != null && result.isLive()) {
                    isLive = true;
                    break;
                }
            }

            if (isLive) {
                lastActiveTime = TimeSource.get().now();
                getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
        }

        // Keep the screen on for up to 30 minutes after the last activity.
        if (Settings.getInstance().isKeepScreenOn()) {
            final long diffTime = TimeSource.get().now() - lastActiveTime;
            if (diffTime <= 1000L * 60L * 30L) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
        }

        getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private final LiveResultsManager getResultsManager() {
        return LiveResultsManager.getInstance(this);
    }

    private void handleRefreshResult(final RefreshType refreshType) {
        switch (refreshType) {
            case REFRESH:
                updateKeepScreenOn();
                break;
            default:
                updateKeepScreenOn();
                break;
        }
    }

    @Override
    public void onResults(final RefreshType refreshType,
                          final Map<String, ResultData> results) {
        // The manager may call from another thread, so the keep-screen-on check is posted to the
        // UI thread; it runs the same way for every refresh type.
        runOnUiThread(() -> handleRefreshResult(refreshType));
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        updateBottomBar();
    }

    /**
     * Runs at setup and on each configuration change: it applies the layout through applyLayout,
     * then makes the bottom bar visible.
     */
    private void updateBottomBar() {
        applyLayout();

        final int orientation = getResources().getConfiguration().orientation;

        findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);

    }

    private void refreshOnStart() {
        runOnStart();
    }

    /**
     * A refresh of type BACKGROUND_POLLER with no callback, so a failure here shows no dialog.
     */
    private void pollResultsInBackground() {
        getResultsManager().requestRefresh(RefreshType.BACKGROUND_POLLER, null);
    }

    /**
     * A non-static inner class: it reads the activity's topicBundles, fragmentCache and viewPager
     * directly. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed;
     * the other fragments are held at STARTED.
     */
    class ResultsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Counts getItem calls for off-screen positions, and so decides which of them gets an
         * entrance delay.
         */
        private int shownCount = 0;

        public ResultsPagerAdapter() {
            super(getSupportFragmentManager(),
                    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Returns the cached fragment for the position's operator id, or builds one from the
         * bundle's fragment class with the bundle as its arguments. Only ResultFragment instances
         * are cached. If construction throws, it returns null.
         */
        @Override
        public Fragment getItem(final int position) {
            final int currentPage = viewPager.getCurrentItem();
            final Bundle data = topicBundles.get(position);
            final String id = data.getString("id");

            Fragment frag = fragmentCache.get(id);

            if (frag == null) {
                final Class<?> fragClass = (Class<?>) data
                        .getSerializable("fragclass");
                try {
                    frag = (Fragment) fragClass.newInstance();
                    frag.setArguments(data);
                    if (frag instanceof ResultFragment) {
                        final ResultFragment resultFrag = (ResultFragment) frag;
                        // Counter trace: the first off-screen request (count 0) gets 0 ms, the
                        // second (count 1) gets 300 ms, and the third and later (count 2 or more)
                        // get 0 ms. Requests for the current page leave the counter alone.
                        if (currentPage != position) {
                            // Only the second off-screen request gets an entrance delay.
                            resultFrag
                                    .setEntranceDelay(shownCount == 0 || shownCount >= 2 ? 0L
                                            : 300L);
                            shownCount++;
                        }
                        fragmentCache.put(id, resultFrag);
                    }
                } catch (final Exception ex) {
                    frag = null;
                }
            } else if (currentPage != position) {
                ((ResultFragment) frag).setEntranceDelay(shownCount == 0 || shownCount >= 2 ? 0L
                        : 300L);
                // Cached fragments advance the same counter, so a repeat request can take the 300
                // ms slot.
                shownCount++;
            }

            return frag;

        }

        @Override
        public Object instantiateItem(final ViewGroup container,
                                      final int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                                final Object pageObj) {
            super.destroyItem(container, position, pageObj);
        }

        /**
         * Always matches the number of visible operators chosen in loadTopicBundles.
         */
        @Override
        public int getCount() {
            return topicBundles.size();
        }

    }

    /**
     * Called when playback completes, to release that player's resources.
     */
    private static void releasePlayer(final MediaPlayer player,
                                      final MediaPlayer mediaPlayer) {
        player.release();
    }

    /**
     * Each sound gets a fresh player, which releases itself once playback finishes.
     */
    private void playBlopSound() {
        final MediaPlayer player = MediaPlayer.create(this, R.raw.blop);
        player.setOnCompletionListener(mediaPlayer -> releasePlayer(player, mediaPlayer));
        player.start();
    }

    /**
     * Fetches the dates available for past results, then lists them newest first. The topics shown
     * are the given ones, or the current page's when null; codes are taken from GameType.fromCode,
     * with unknown topics dropped. Choosing a date starts a past-results request for those same
     * topics.
     */
    private void showPastResultDialog(final String[] topics) {
        final StringBuilder urlBuilder = new StringBuilder(
                "/api/v1/res/dates?live=1&o=");
        final int currentItem = viewPager.getCurrentItem();
        final Bundle data = topicBundles.get(currentItem);

        String[] actualTopics;
        if (topics != null) {
            actualTopics = topics;
        } else {
            actualTopics = data.getStringArray("topics");
        }

        // The HashSet removes duplicate codes, so the order of codes in the joined query is not
        // fixed.
        final HashSet<String> topicsSet = new HashSet<>();
        for (final String s : actualTopics) {
            final GameType gameType = GameType.fromCode(s);
            if (gameType != null) {
                topicsSet.add(gameType.code);
            }
        }
        urlBuilder.append(NumberUtils.join(",", topicsSet));

        // Shown before the request starts; both the success and the error path dismiss it on the
        // UI thread.
        showLoadingDialog();
        HttpRequest.get(urlBuilder.toString()).execute(
                new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(final JSONObject resp) {
                        // The final alias makes the resolved topics available inside the lambda
                        // and, later, inside the click listener.
                        final String[] topicsFinal = actualTopics;
                        runOnUiThread(() -> showDates(resp, topicsFinal));
                    }

                    @Override
                    public void onError(final int status, final Throwable ex) {
                        runOnUiThread(() -> showDatesError());
                    }

                    private void showDatesError() {
                        dismissLoadingDialog();
                        DialogUtils
                                .showDialog(
                                        ResultsActivity_viewpager.this,
                                        getString(R.string.err_fetch_dates_title),
                                        getString(R.string.err_fetch_dates_desc));
                    }

                    private void showDates(final JSONObject resp,
                                           final String[] topics) {
                        dismissLoadingDialog();
                        try {
                            // Entry 0 of "data" is skipped, and each later entry is a JSON array
                            // whose first element is a yyyy-MM-dd date string. Reading it the
                            // other way round puts the newest dates first: with 4 entries,
                            // items[2], items[1] and items[0] come from entries 1, 2 and 3.
                            final JSONArray data = resp.getJSONArray("data");
                            final int numDates = data.length();
                            // Zero entries gives an empty list. One entry also gives an empty
                            // list, because entry 0 is never shown.
                            final String[] items = new String[numDates <= 0 ? 0
                                    : numDates - 1];
                            final DateFormat parser = new SimpleDateFormat(
                                    "yyyy-MM-dd");
                            final String defaultLanguage = DialogUtils
                                    .getLanguage();
                            final Locale locale = new Locale(defaultLanguage);
                            // Labels use the language from DialogUtils.getLanguage, so the weekday
                            // name follows that language.
                            final DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy (EEE)", locale);

                            for (int i = 1; i < numDates; i++) {
                                final JSONArray dateInfo = data.getJSONArray(i);
                                try {
                                    final Date date = parser.parse(dateInfo.getString(0));
                                    // Writes from the end of the array backwards, so that later
                                    // entries appear first in the list.
                                    items[numDates - i - 1] = formatter.format(date);
                                } catch (final ParseException ex) {
                                    // An unparseable date becomes a blank row, which keeps every
                                    // row aligned with its entry.
                                    items[numDates - i - 1] = "";
                                } catch (final Throwable ex) {
                                    // Other failures are logged and leave that row null.
                                    Log.e("4DAPP:ResAct", "Failed to parse dates", ex);
                                }
                            }

                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ResultsActivity_viewpager.this);
                            builder.setTitle(R.string.past_select);
                            builder.setItems(items,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int which) {
                                            // Undoes the reversal: row "which" maps to entry
                                            // numDates − which − 1. With 4 entries, row 0 maps
                                            // back to entry 3.
                                            try {
                                                // Decreasing order.
                                                final JSONArray dateInfo = data
                                                        .getJSONArray(numDates
                                                                - which - 1);
                                                showLoadingDialog();

                                                final String dateStr = dateInfo.getString(0);
                                                // The raw date string from the response, not the
                                                // formatted label, is what goes into the request.
                                                requestPastResults(Arrays.asList(topics), dateStr);
                                            } catch (final JSONException ex) {
                                            }
                                        }
                                    });
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        } catch (final Exception ex) {
                            // A missing or malformed "data" array, or a failure while building the
                            // dialog, ends here with a temporary-error dialog; the loading dialog
                            // was already dismissed.
                            DialogUtils
                                    .showDialog(
                                            ResultsActivity_viewpager.this,
                                            getString(R.string.err_temporary_title),
                                            getString(R.string.err_temporary_data_access_problem));
                        }
                    }

                });
    }
}
