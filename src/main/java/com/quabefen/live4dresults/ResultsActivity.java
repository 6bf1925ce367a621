/*
 * Shows lottery results as swipeable tabs, one per visible lottery type, and keeps them in step
 * with the provider from ResultProvider.getInstance: initViews registers this activity for
 * connection, busy/idle, result and new-number callbacks, and onDestroy removes them. tabBundles
 * holds the tab data, and its index order is the page and tab order. The pager adapter, tab
 * selection from intents, the keep-screen-on logic and the sound filter all look topics up by the
 * current page index, so showInitialTabs must run before any of them. Past results take two steps:
 * a date list is requested from the server and shown in a picker, then the chosen date is fetched
 * through the provider. The local broadcasts "refresh" and "pastResult" let other code in the
 * process trigger the same paths, and a single progress dialog covers each request until a
 * callback dismisses it.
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

import java.lang.reflect.Method;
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

import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.ApiRequest;
import unnamed.DrawResult;
import unnamed.FetchReason;
import unnamed.LotteryResultFragment;
import unnamed.LotteryType;
import unnamed.MagnumGame;
import unnamed.MainHandlerUtil;
import unnamed.NumericStrings;
import unnamed.ResultProvider;
import unnamed.ResultsListener;
import unnamed.ServerClock;

public class ResultsActivity extends AppActivity implements LotteryResultFragment.ResultViewListener,
        View.OnClickListener, ResultsListener, ResultProvider.NewNumberListener
{
    private final String TAG = "4DAPP:ResAct";
    /**
     * One Bundle per visible tab, with the keys "id", "title", "image", "topics" and "fragclass".
     * List index equals ViewPager page and TabLayout tab position, and the same Bundle becomes the
     * fragment's arguments.
     */
    private ArrayList<Bundle> tabBundles;
    /**
     * Fragments keyed by their tab's "id". The adapter's getItem fills it, and onDestroyed drops
     * entries so a later getItem builds a fresh fragment.
     */
    private HashMap<String, LotteryResultFragment> fragmentCache;
    private ViewPager viewPager;
    private ResultsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private BroadcastReceiver resultsReceiver;
    private ImageButton refreshButton;
    /**
     * Starts the rotation on the refresh button. onBusy runs it directly, and onIdle removes any
     * pending post of it from the main handler.
     */
    private Runnable refreshTask;
    /**
     * At most one dialog at a time. showLoading creates it only while this is null, and
     * dismissProgressDialog nulls it so the next request gets a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until onCreateOptionsMenu runs; onKeyUp checks for that before using it.
     */
    private Menu optionsMenu = null;
    /**
     * Server-clock time that starts the 30-minute window in updateKeepScreenOn. It is set on
     * resume and whenever an open draw keeps the screen on, and zeroed on pause.
     */
    private long lastRefreshTime;

    @Override
    protected int getActionBarTitle() {
        return R.string.result_title;
    }

    @Override
    protected String getPageConfigKey() {
        return "res";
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
     * Repeated calls do nothing once the field is null. If dismiss throws
     * IllegalArgumentException, the assignment is skipped and the field stays set.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException ex) {
            // Ignored: the dialog may no longer be attached to the window.
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super; it shows the interstitial and finishes, the same as the home action
        // in onOptionsItemSelected.
        showExitInterstitial();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept so that a hardware menu key press can open the overflow later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_results, menu);

        MenuItem item = menu.findItem(R.id.menu_refresh);
        // The button inflated in initViews, with its refreshResults click listener and rotation
        // animation, becomes the item's action view. initViews runs in onCreate, so the button
        // exists before the menu is built.
        MenuItemCompat.setActionView(item, refreshButton);

        // The SMS entry is visible only when AppUtils.isMalaysiaOperator returns true for this
        // context.
        menu.findItem(R.id.menu_sms).setVisible(AppUtils.isMalaysiaOperator(this));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Detaches each listener that initViews registered. Without this, the provider would keep
        // references to this activity and call into it after it is destroyed.
        ResultProvider provider = getResultsManager();

        provider.setActivityListener(null);
        provider.setConnectionListener(null);
        provider.removeResultSubscriber(this);
        provider.removeNumberListener(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // One unregister call removes both IntentFilter registrations made for this receiver in
        // initViews.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultsReceiver);

        super.onDestroy();
    }

    /**
     * The cache entry is removed only when getArgumentKey returns the same string as the tab's
     * "id", which getItem used as the key.
     */
    public void onDestroyed(LotteryResultFragment fragment) {
        fragmentCache.remove(fragment.getArgumentKey());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Open the overflow menu on a hardware menu key press.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (optionsMenu != null) {
                // Runs the action of the menu_more item, which opens its submenu, and returns true
                // to consume the key. Before the menu exists, the key goes to super.
                optionsMenu.performIdentifierAction(optionsMenu.findItem(R.id.menu_more).getItemId(), 0);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Show icons in the overflow menu.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // The reflective call is attempted only when the menu's class simple name is
            // "MenuBuilder". A missing method is ignored, and any other reflective failure is
            // rethrown unchecked.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    // nothing
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras, then picks the
        // tab as onCreate does.
        setIntent(intent);

        selectTabForTopic(intent);
    }

    @Override
    protected void onPause() {
        // Schedule shutting down the live connection when the activity pauses.
        getResultsManager().scheduleLiveShutdown();
        // Any loading dialog is closed before the window goes to the background.
        dismissProgressDialog();

        // With a zero start time, any updateKeepScreenOn run before the next resume is far past
        // the 30-minute window, so the flag stays only while a draw of the current tab is open.
        lastRefreshTime = 0;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the keep-screen-on window, so the user setting holds for up to 30 minutes after
        // each resume.
        lastRefreshTime = ServerClock.getInstance().getCurrentTime();

        updateKeepScreenOn();

        // Pairs with scheduleLiveShutdown in onPause.
        getResultsManager().startLive();
    }

    @Override
    public void onClick(View view) {
        // Handles the four bottom-bar buttons registered in initViews. The past-results button
        // passes null arguments, so the current tab's topics are used.
        switch (view.getId()) {
            case R.id.bLucky: {
                Intent intent = new Intent(this, LuckyActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.pastResultsButton: {
                showPastDates(null, null);
                break;
            }

            case R.id.shareButton: {
                shareResults();
                break;
            }

            case R.id.fbRateUs: {
                AppUtils.openStoreListing(this);
                break;
            }
        }
    }

    /**
     * Requests the past draw dates for the providers behind the given topics, or the current tab's
     * topics when topics is null. The result is shown on the UI thread as a picker, and a chosen
     * date goes to fetchResultsForTopics with those same topics.
     */
    private void showPastDates(final String[] topics, final String pastDrawDateHint) {
        StringBuilder url = new StringBuilder("/api/v1/res/dates?live=1&o=");

        int currentTab = viewPager.getCurrentItem();
        Bundle currentTabBundle = tabBundles.get(currentTab);

        // Always prefer to use arguments rather than the currently selected tab.
        String[] lotteryIds = topics;

        // With no topics but a hint, the current tab's topics are looked up; the hint only goes
        // into the request as the date.
        if (lotteryIds == null && pastDrawDateHint != null) {
            lotteryIds = currentTabBundle.getStringArray("topics");
        }

        if (lotteryIds == null) {
            lotteryIds = currentTabBundle.getStringArray("topics");
        }

        // With no topics, no request is made and no loading dialog appears.
        if (lotteryIds == null || lotteryIds.length == 0) {
            return;
        }

        // The set removes duplicates, so two topics of the same provider add it once. Topics with
        // no MagnumGame match are skipped, and if none match, "o=" is still sent empty. HashSet
        // order is unspecified, so the joined order can vary.
        HashSet<String> orgList = new HashSet<String>();

        for (String topic : lotteryIds) {
            MagnumGame magnum = MagnumGame.findById(topic);

            if (magnum == null) {
                continue;
            }

            orgList.add(magnum.provider);
        }

        url.append(AppUtils.joinWith(",", orgList));

        if (pastDrawDateHint != null) {
            // The hint is appended as given, as the "h" parameter.
            url.append("&h=").append(pastDrawDateHint);
        }

        // Both showDates and showDatesError dismiss this dialog.
        showLoading();

        // A final reference for the anonymous callback; the array itself is not copied.
        final String[] topicsCopy = lotteryIds;

        ApiRequest.get(url.toString()).requestJson(new ApiRequest.JsonCallback() {
            public void onSuccess(final JSONObject result) {
                // Both outcomes move to the UI thread before dialogs are touched.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDates(result, topicsCopy);
                    }
                });
            }

            public void onError(int status, Throwable ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDatesError();
                    }
                });
            }

            // Server entry 0 is skipped; each remaining "data" entry is an array whose first
            // string is a yyyy-MM-dd date.
            private void showDates(JSONObject result, String[] topics) {
                dismissProgressDialog();

                try {
                    final JSONArray dates = result.getJSONArray("data");
                    final int dateCount = dates.length();
                    // Worked example: 4 entries give 3 labels, and i = 1, 2, 3 fill indices 2, 1,
                    // 0, so the last server entry is listed first. With zero or one entry the
                    // picker is empty.
                    String[] labels = new String[(dateCount > 0) ? (dateCount - 1) : 0];

                    // Dates are parsed with a fixed pattern and shown as "dd/MM/yyyy (EEE)" with
                    // weekday names in the language from AppUtils.resolveLanguage.
                    SimpleDateFormat apiFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    String currentLang = AppUtils.resolveLanguage();
                    Locale currentLocale = new Locale(currentLang);
                    SimpleDateFormat displayFormatter = new SimpleDateFormat("dd/MM/yyyy (EEE)", currentLocale);

                    for (int i = 1; i < dateCount; ++i) {
                        JSONArray dateArray = dates.getJSONArray(i);

                        try {
                            Date date = apiFormatter.parse(dateArray.getString(0));

                            // Labels are filled in reverse order of the server's list.
                            int labelIndex = dateCount - i - 1;
                            labels[labelIndex] = displayFormatter.format(date);
                        } catch (ParseException ex) {
                            // An unparsable date gets an empty label so later indices stay
                            // aligned. Other errors are only logged, and that slot stays null.
                            labels[dateCount - i - 1] = "";
                        } catch (Throwable ex) {
                            AppLogger.error(TAG, "Failed to parse dates", ex);
                        }
                    }

                    final String[] topicsCopy = topics;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ResultsActivity.this);
                    builder.setTitle(R.string.past_select);
                    builder.setItems(labels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Inverts the label index: with 4 entries, choosing row 0 gives
                                // entry 3, the same entry whose date was shown there.
                                int dateIndex = dateCount - which - 1;
                                String date = dates.getJSONArray(dateIndex).getString(0);
                                // Uses the topics captured when the request started, not the tab
                                // that is current now.
                                fetchResultsForTopics(Arrays.asList(topicsCopy), date);
                            } catch (JSONException ex) {
                                // Ignore.
                            }
                        }
                    });

                    builder.create().show();
                } catch (Throwable ex) {
                    dismissProgressDialog();
                    AppUtils.showErrorDialog(ResultsActivity.this, getString(R.string.err_temporary_title), getString(R.string.err_temporary_data_access_problem));
                }
            }

            private void showDatesError() {
                dismissProgressDialog();
                AppUtils.showErrorDialog(ResultsActivity.this, getString(R.string.err_fetch_dates_title), getString(R.string.err_fetch_dates_desc));
            }
        });
    }

    /**
     * Rebuilds tabBundles and empties fragmentCache. Tabs follow LotteryType.getAll order, and a
     * type without org settings or with visibility off gets no tab.
     */
    private void showInitialTabs() {
        ArrayList<LotteryType> lotteryTypes = LotteryType.getAll();

        tabBundles = new ArrayList<Bundle>(lotteryTypes.size());
        fragmentCache = new HashMap<String, LotteryResultFragment>();

        // Create tabs based on the settings.
        Settings settings = Settings.getInstance();

        for (LotteryType lotteryType : lotteryTypes) {
            Settings.OrgSettings org = settings.getOrgSettings(lotteryType.code);

            if (org == null || org.isVisible() == false) {
                continue;
            }

            Bundle tab = new Bundle();
            tab.putString("id", lotteryType.code);
            tab.putString("title", getString(lotteryType.nameRes));
            tab.putInt("image", lotteryType.iconRes);
            tab.putStringArray("topics", lotteryType.keys);
            // getItem instantiates this class with newInstance, so it needs an accessible
            // no-argument constructor.
            tab.putSerializable("fragclass", lotteryType.screenClass);

            tabBundles.add(tab);
        }
    }

    /**
     * Links both directions: a selected tab sets the pager page, and a selected page selects its
     * tab. Tabs are added with icons only, in tabBundles order, so positions match page indices.
     */
    private void setupViewPager() {
        viewPager = findViewById(R.id.viewPager);

        pagerAdapter = new ResultsPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.viewPagerTab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        for (int i = 0; i < tabBundles.size(); ++i) {
            Bundle tab = tabBundles.get(i);
            tabLayout.addTab(tabLayout.newTab().setIcon(tab.getInt("image")));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // The screen flag is re-evaluated only once a swipe settles on a page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateKeepScreenOn();
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }
        });
    }

    /**
     * Reads the "t" extra and switches to the first tab whose topics contain it. The pager moves
     * at once, while the tab selection is posted 20 ms later on the main thread. Missing intent,
     * extras or "t" leaves the tab unchanged.
     */
    private void selectTabForTopic(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        String topicId = extras.getString("t");

        if (topicId == null) {
            return;
        }

        int totalTopics = tabBundles.size();

        for (int i = 0; i < totalTopics; ++i) {
            Bundle bundle = tabBundles.get(i);
            String[] topics = bundle.getStringArray("topics");

            if (topics != null) {
                for (String topic : topics) {
                    if (topic.equals(topicId)) {
                        final int tabIndex = i;

                        MainHandlerUtil.postMainDelayed(new Runnable() {
                            public void run() {
                                tabLayout.getTabAt(tabIndex).select();
                            }
                        }, 20);

                        viewPager.setCurrentItem(tabIndex);

                        // Calling the adapter directly returns the cached fragment, or creates and
                        // caches one.
                        Fragment fragment = pagerAdapter.getItem(tabIndex);

                        if (fragment instanceof LotteryResultFragment) {
                            ((LotteryResultFragment) fragment).setDrawDate(topicId);
                        }

                        // Setting i past the end together with break leaves both loops after the
                        // first match.
                        i = totalTopics;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows no loading dialog itself. When fetchLatestResults returns false, the network error
     * appears at once and resultsCallback is not expected to fire.
     */
    private void refreshResults() {
        ResultProvider manager = getResultsManager();

        if (!manager.fetchLatestResults(FetchReason.REFRESH, resultsCallback)) {
            AppUtils.showErrorDialog(this, getString(R.string.err_network_title), getString(R.string.err_network_desc));
            return;
        }
    }

    /**
     * Shared by manual refresh and past-date fetches. Success only closes the loading dialog;
     * failure also shows the network error. Both run on the UI thread.
     */
    private ResultProvider.ResultRequestCallback resultsCallback = new ResultProvider.ResultRequestCallback() {
        public void onSuccess(Collection<DrawResult> results) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissAndReturn();
                }
            });
        }

        public void onFailure(Throwable ex) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showNetworkError();
                }
            });
        }

        private void showNetworkError() {
            dismissProgressDialog();

            AppUtils.showErrorDialog(ResultsActivity.this, getString(R.string.err_network_title), getString(R.string.err_network_desc));
        }

        private void dismissAndReturn() {
            dismissProgressDialog();
        }
    };

    /**
     * The dialog shown here is closed by resultsCallback or by the provider's onIdle.
     */
    private void fetchResultsForTopics(List<String> topics, String date) {
        showLoading();
        getResultsManager().fetchResults(FetchReason.PAST, topics, date, resultsCallback);
    }

    /**
     * Only a LotteryResultFragment can share. A null result, title or body becomes an empty
     * string, and the footer always follows a newline; a null body gives "\n" plus the footer.
     */
    private void shareResults() {
        Fragment frag = getCurrentFragment();

        if (frag instanceof LotteryResultFragment) {
            LotteryResultFragment tab = (LotteryResultFragment) frag;

            LotteryResultFragment.ResultText result = tab.createResultData();

            final String title = (result == null) ? "" : result.title;
            final String text = (result == null) ? "" : result.body;
            final String body = ((text == null) ? "" : text) + "\n" + getString(R.string.share_footer);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, (title == null) ? "" : title);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        }
    }

    /**
     * Goes through the adapter's getItem, so it returns the cached instance or creates one, rather
     * than asking the FragmentManager.
     */
    private Fragment getCurrentFragment() {
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    public void onResultViewInitialized(LotteryResultFragment frag) {
    }

    /**
     * Indeterminate and cancelable by the user. A second call while a dialog is held does nothing.
     */
    private void showLoading() {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
            }
        } catch (IllegalArgumentException ex) {
            // Skip the progress dialog when it cannot be shown.
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for the
     * position yet, while this activity also calls it directly from getCurrentFragment and
     * selectTabForTopic.
     */
    class ResultsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Counts getItem calls made for pages other than the current one. Only the call made when
         * it is 1 gets a 300 ms update time; count 0 and count 2 or more get 0.
         */
        private int animatedCount = 0;

        public ResultsPagerAdapter() {
            // Only the visible fragment reaches the resumed state; the other attached pages stay
            // started.
            super(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabBundles.size();
        }

        @Override
        public Fragment getItem(int position) {
            int currentTab = viewPager.getCurrentItem();
            Bundle tab = tabBundles.get(position);
            String id = tab.getString("id");
            LotteryResultFragment frag = fragmentCache.get(id);

            if (frag != null) {
                if (currentTab != position) {
                    long playAnim = (animatedCount == 0 || animatedCount >= 2) ? 0 : 300;

                    frag.setUpdateTime(playAnim);
                    animatedCount += 1;
                }
                return frag;
            }

            // Unchecked cast of the class stored by showInitialTabs. The new fragment receives the
            // tab Bundle as its arguments.
            Class<? extends Fragment> classObject = (Class<? extends Fragment>) tab.getSerializable("fragclass");

            try {
                Fragment instance = classObject.newInstance();
                instance.setArguments(tab);

                if (instance instanceof LotteryResultFragment) {
                    LotteryResultFragment resultFrag = (LotteryResultFragment) instance;

                    if (currentTab != position) {
                        long playAnim = (animatedCount == 0 || animatedCount >= 2) ? 0 : 300;

                        resultFrag.setUpdateTime(playAnim);
                        animatedCount += 1;
                    }

                    // Only LotteryResultFragment instances are cached; any other fragment class is
                    // created anew on each call.
                    fragmentCache.put(id, resultFrag);
                }

                return instance;
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bottom bar is laid out again after rotation or other configuration changes.
        updateBottomBar();
    }

    private void startBackgroundWork() {
        // Reached only when shouldShowAds returned true in onCreate.
        loadInterstitialAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews does all view and listener setup. The ad work is posted to the main queue, so
        // it runs after onCreate returns.
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setIcon(R.drawable.ic_home);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        initViews();

        // Start the background tasks asynchronously.
        if (shouldShowAds()) {
            MainHandlerUtil.postMain(new Runnable() {
                public void run() {
                    startBackgroundWork();
                }
            });
        }

        // Sounds for new numbers within 500 ms of creation are suppressed.
        lastSoundTime = ServerClock.getInstance().getCurrentTime();
    }

    /**
     * Runs 200 ms after initViews and skips the work if the activity is finishing or destroyed by
     * then. Initializer.startup comes first, then a background poll with no callback, and any
     * Throwable is logged.
     */
    private void startDelayedFetch() {
        try {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            Initializer.startup(this);

            ResultProvider manager = getResultsManager();
            manager.fetchLatestResults(FetchReason.BACKGROUND_POLLER, null);
        } catch (Throwable ex) {
            AppLogger.error(TAG, "Delayed fetch failed", ex);
        }
    }

    /**
     * New results may open or close a draw, so the keep-screen-on flag is checked again after each
     * fetch.
     */
    private void onFetchFinished(FetchReason reason) {
        if (reason == FetchReason.REFRESH) {
            updateKeepScreenOn();
        } else {
            updateKeepScreenOn();
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_results);

        View onlineIndicator = findViewById(R.id.onlineIndicator);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because it becomes the refresh menu item's action view in
        // onCreateOptionsMenu.
        View refreshButtonView = inflater.inflate(R.layout.refresh_icon, null);
        refreshButton = (ImageButton) refreshButtonView;
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshResults();
            }
        });

        // One animation instance is shared by refreshTask, onBusy and onIdle; it is cancelled and
        // reset so it starts from rest.
        final Animation rotationAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotationAnim.cancel();
        rotationAnim.reset();

        refreshTask = new Runnable() {
            public void run() {
                if (refreshButton != null) {
                    refreshButton.startAnimation(rotationAnim);
                }
            }
        };

        // Read once and captured as final for the connection callbacks below.
        final int onlineColor = getResources().getColor(R.color.online_color);
        final int offlineColor = getResources().getColor(R.color.offline_color);
        final ResultProvider provider = getResultsManager();

        // Shows the current state right away; later changes arrive through the connection
        // listener. In dev mode the bottom bar gets the same color.
        onlineIndicator.setBackgroundColor(provider.isLiveConnected() ? onlineColor : offlineColor);

        if (Settings.safeIsDevMode()) {
            findViewById(R.id.bottomBar).setBackgroundColor(provider.isLiveConnected() ? onlineColor : offlineColor);
        }

        // New numbers arrive in onNewNumber.
        provider.addNumberListener(this);

        // Each connection callback moves to the UI thread before it changes view colors.
        provider.setConnectionListener(new ResultProvider.LiveConnectionListener() {
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyColor(onlineColor, onlineIndicator);
                    }
                });
            }

            public void onDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyColorToBar(onlineIndicator, offlineColor);
                    }
                });
            }

            private void applyColor(int colorInt, View onlineIndicator) {
                if (Settings.safeIsDevMode()) {
                    findViewById(R.id.bottomBar).setBackgroundColor(colorInt);
                }
                onlineIndicator.setBackgroundColor(colorInt);
            }

            private void applyColorToBar(View onlineIndicator, int color) {
                onlineIndicator.setBackgroundColor(color);
                if (Settings.safeIsDevMode()) {
                    findViewById(R.id.bottomBar).setBackgroundColor(color);
                }
            }
        });

        // onBusy sets the rotation to repeat without end and starts it. onIdle sets the repeat
        // count to 0, so the running rotation stops at the end of its current turn, and it also
        // removes any pending refreshTask and closes the loading dialog.
        provider.setActivityListener(new ResultProvider.RequestActivityListener() {
            public void onIdle() {
                MainHandlerUtil.removeMainCallbacks(refreshTask);

                rotationAnim.setRepeatCount(0);

                dismissProgressDialog();

                runOnUiThread(new Runnable() {
                    public void run() {
                        hideRefresh();
                    }
                });
            }

            public void onBusy() {
                rotationAnim.setRepeatCount(Animation.INFINITE);
                refreshTask.run();
            }

            private void hideRefresh() {
                updateKeepScreenOn();
            }
        });

        // Fetch completions arrive in onResults.
        provider.addResultSubscriber(this);

        // Create initial tabs.
        showInitialTabs();

        // Must follow showInitialTabs, since the adapter count and tab icons read tabBundles.
        setupViewPager();

        findViewById(R.id.bLucky).setOnClickListener(this);
        findViewById(R.id.pastResultsButton).setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);
        findViewById(R.id.fbRateUs).setOnClickListener(this);

        // "refresh" starts fetchLatestResults with FetchReason.NONE and no callback. "pastResult"
        // passes its "topics" and "hint" extras to showPastDates.
        resultsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("refresh")) {
                    String topic = intent.getStringExtra("t");

                    if (topic != null && !"*".equals(topic)) {
                        Collections.singletonList(topic);
                    }
                    getResultsManager().fetchLatestResults(FetchReason.NONE, null);
                } else if (action.equals("pastResult")) {
                    String[] topics = intent.getStringArrayExtra("topics");
                    String pastDrawDate = intent.getStringExtra("hint");
                    showPastDates(topics, pastDrawDate);
                }
            }
        };

        // The same receiver is registered once per action; onDestroy removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultsReceiver, new IntentFilter("refresh"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultsReceiver, new IntentFilter("pastResult"));

        Intent intent = getIntent();

        if (intent != null) {
            // Intents from cold start pick their tab here; later intents arrive through
            // onNewIntent.
            selectTabForTopic(intent);
        }

        updateBottomBar();

        MainHandlerUtil.postMainDelayed(new Runnable() {
            public void run() {
                startDelayedFetch();
            }
        }, 200);

        // Sets the initial screen flag for the first tab before any fetch returns.
        updateKeepScreenOn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like back: interstitial, then finish.
            case android.R.id.home:
                showExitInterstitial();
                finish();
                return true;

            case R.id.menu_refresh:
                refreshResults();
                return true;

            case R.id.menu_watched:
                Intent watchedIntent = new Intent(this, WatchlistActivity.class);
                startActivity(watchedIntent);
                return true;

            case R.id.menu_share:
                shareResults();
                return true;

            case R.id.menu_pastresult:
                showPastDates(null, null);
                return true;

            case R.id.menu_luckynumber: {
                Intent intent = new Intent(this, LuckyActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.menu_dream: {
                Intent dreamIntent = new Intent(this, DreamActivity.class);
                startActivity(dreamIntent);
                return true;
            }

            case R.id.menu_sms: {
                Intent smsIntent = new Intent(this, SmsResultsActivity.class);
                startActivity(smsIntent);
                return true;
            }

            case R.id.menu_numhistory:
                Intent numIntent = new Intent(this, NumberHistory.class);
                startActivity(numIntent);
                return true;

            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            case R.id.menu_rateus:
                AppUtils.openStoreListing(this);
                return true;
        }

        // Unhandled item ids go to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the screen on while any result of the current tab's topics is open, and an open draw
     * also restarts the window. Otherwise the flag stays only if the user setting is on and at
     * most 1,800,000 ms (30 minutes) have passed since lastRefreshTime. Example: resumed at T with
     * no open draw and the setting on gives kept at T+29 min and cleared at T+31 min.
     */
    private void updateKeepScreenOn() {
        int currentTab = viewPager.getCurrentItem();
        String[] topics = null;
        boolean keepScreenOn = false;

        if (currentTab >= 0) {
            // An out-of-range page or a tab without topics returns early and leaves the flag as it
            // was.
            if (currentTab >= tabBundles.size()) {
                return;
            }

            topics = tabBundles.get(currentTab).getStringArray("topics");

            if (topics == null) {
                return;
            }

            // If any result of the current tab is live, keep the screen on.
            Map<String, DrawResult> results = getResultsManager().getResultsByIds(Arrays.asList(topics));

            for (DrawResult result : results.values()) {
                if (result != null && result.isOpen()) {
                    keepScreenOn = true;
                    break;
                }
            }
        }

        if (keepScreenOn) {
            lastRefreshTime = ServerClock.getInstance().getCurrentTime();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (Settings.getInstance().isKeepScreenOn() && (ServerClock.getInstance().getCurrentTime() - lastRefreshTime) <= 1000 * 60 * 30) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * updateCommonViews runs first, and the bar always ends up visible.
     */
    private void updateBottomBar() {
        updateCommonViews();

        int visibility = View.VISIBLE;

        findViewById(R.id.bottomBar).setVisibility(visibility);
    }

    /**
     * Provider results are handed to the UI thread before views or the window flag are touched.
     */
    @Override
    public void onResults(FetchReason reason, Map<String, DrawResult> results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFetchFinished(reason);
            }
        });
    }

    private final ResultProvider getResultsManager() {
        // Fetched on every call instead of stored in a field.
        return ResultProvider.getInstance(this);
    }

    /**
     * Time of the last played sound; only a played sound updates it.
     */
    private long lastSoundTime = 0;

    /**
     * A sound plays only when every filter passes: the new value is numeric, the live settings do
     * not turn sound off (null settings count as on), more than 500 ms have passed since the last
     * sound, and magnum.id is one of the current tab's topics. Example: numbers at 1000, 1400 and
     * 1600 ms play at 1000 and 1600 only.
     */
    @Override
    public void onNewNumber(MagnumGame magnum, String date, String key, int position, Object newNumber) {
        if (NumericStrings.isNumeric(String.valueOf(newNumber)) == false) {
            return;
        }

        Settings.LiveSettings liveSettings = Settings.getInstance().getLiveSettings();

        if (liveSettings != null && liveSettings.playSound == false) {
            return;
        }

        long timeNow = ServerClock.getInstance().getCurrentTime();

        // Don't play the sound if we just played recently.
        if ((timeNow - lastSoundTime) <= 500) {
            return;
        }

        int currentTab = viewPager.getCurrentItem();
        String[] topics = null;

        if (currentTab < 0 || currentTab >= tabBundles.size()) {
            return;
        }

        topics = tabBundles.get(currentTab).getStringArray("topics");

        if (topics == null) {
            return;
        }

        for (String topic : topics) {
            if (topic.equals(magnum.id)) {
                // The current tab was updated: play a sound.
                runOnUiThread(new Runnable() {
                    public void run() {
                        playBlopSound();
                    }
                });

                // Set on the calling thread right away, so the throttle applies before the posted
                // sound actually plays.
                lastSoundTime = timeNow;
                break;
            }
        }
    }

    private void playBlopSound() {
        // A new player is created for each sound and released when playback completes.
        final MediaPlayer mp = MediaPlayer.create(ResultsActivity.this, R.raw.blop);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer completedPlayer) {
                releasePlayer(mp, completedPlayer);
            }

            private void releasePlayer(MediaPlayer player, MediaPlayer completedPlayer) {
                player.release();
            }
        });
        mp.start();
    }
}
