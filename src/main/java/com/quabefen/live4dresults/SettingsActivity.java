/*
 * Builds the settings screen from the Settings and State singletons and turns its controls back
 * into saved settings. Org and game checkboxes write into Settings as soon as they change.
 * Language, topics, sound, screen-on, server and ads are read back from the widgets in onPause,
 * which saves both stores and then updates topic subscriptions, pushes settings to the server and
 * reconnects live results. onCreate must call populateGameRows before the topic checkboxes are set
 * up, because that call assigns topics. gameRowsByTopic ties each provider code to its inflated
 * game rows so that refreshGameVisibility can show or hide them when an org is toggled.
 */
package com.quabefen.live4dresults;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabefen.live4dresults.ui.AppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.DrawResult;
import unnamed.FetchReason;
import unnamed.LotteryType;
import unnamed.MagnumGame;
import unnamed.ResultProvider;
import unnamed.ServerClock;

public class SettingsActivity extends AppActivity
{
	public static final String TAG = "SETTINGS";

	private Spinner languageSpinner;
	/**
	 * Released and nulled in onPause; playNewNumberSfx uses its own local player rather than this
	 * field.
	 */
	private MediaPlayer player;
	/**
	 * Created only in dev mode, so onDestroy shuts it down only when it is non-null.
	 */
	private TextToSpeech speech;
	/**
	 * Assigned from settings.getTopics() in populateGameRows; the notification and dev checkboxes
	 * change only this in-memory set, and onPause writes it back with setTopics.
	 */
	private Set<String> topics;

	/**
	 * Counts taps on the clearSettings view for the life of this activity and is never reset, so
	 * every tap from the sixth onward clears again.
	 */
	private int clickCount = 0;

	/**
	 * Maps a provider code (MagnumGame.provider) to every game row inflated for it;
	 * populateGameRows fills it and refreshGameVisibility reads it.
	 */
	private HashMap<String, List<View>> gameRowsByTopic = new HashMap<>();

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.icmain_settings);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_settings);

		final State state = State.getInstance();
		final Settings settings = Settings.getInstance();

		// Records that the settings screen has been opened and persists it immediately, not
		// waiting for onPause.
		state.setConfiguredConfigurations(true);
		state.save();

		languageSpinner = findViewById(R.id.language_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.languages, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(adapter);
		String language = settings.getLanguage();
		// With no stored language, "auto" is chosen only while no version check time has been
		// recorded (time <= 0); otherwise the screen falls back to "en".
		if (language == null)
		{
			if (state.getLastVersionCheckTime() <= 0L)
				language = "auto";
			else
				language = "en";
		}
		// Spinner indices assume the R.array.languages order 0 auto, 1 en, 2 ms, 3 in/id, 4 zh,
		// and any unknown code lands on 1; onPause maps back the other way and saves position 3 as
		// "in", so a stored "id" comes back as "in".
		if ("auto".equals(language))
		{
			languageSpinner.setSelection(0);
		}
		else if ("ms".equals(language))
		{
			languageSpinner.setSelection(2);
		}
		else if ("in".equals(language) || "id".equals(language))
		{
			languageSpinner.setSelection(3);
		}
		else if ("zh".equals(language))
		{
			languageSpinner.setSelection(4);
		}
		else
		{
			languageSpinner.setSelection(1);
		}

		LayoutInflater layoutInflater = getLayoutInflater();

		final ViewGroup orgsList = findViewById(R.id.orgsList);
		// The org list stays hidden until showOrgs is tapped; showOrgs then hides itself, so the
		// list cannot be collapsed again on this screen.
		orgsList.setVisibility(View.GONE);
		final View showOrgs = findViewById(R.id.showOrgs);
		showOrgs.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				showOrgs.setVisibility(View.GONE);
				orgsList.setVisibility(View.VISIBLE);
			}
		});
		Map<String, Settings.OrgSettings> allOrgSettings = settings.getAllOrgSettings();
		// One row per lottery type; when no OrgSettings exists for the code, the checkbox keeps
		// the layout's default state.
		for (LotteryType lotteryType : LotteryType.getAll())
		{
			View view = layoutInflater.inflate(R.layout.settings_org_row, null);
			((ImageView) view.findViewById(R.id.orgImg)).setImageResource(lotteryType.iconRes);
			TextView orgNameTextView = view.findViewById(R.id.orgName);
			orgNameTextView.setText(getString(lotteryType.nameRes));
			final CheckBox cbOrg = view.findViewById(R.id.cbWant);
			final Settings.OrgSettings orgConfig = allOrgSettings.get(lotteryType.code);
			if (orgConfig != null)
				cbOrg.setChecked(orgConfig.isVisible());
			final String code = lotteryType.code;
			cbOrg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// Fetches the current OrgSettings, or a new one, sets its visibility and stores
				// it, bumps the update count, then re-applies the game row visibility.
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Settings.OrgSettings orgConfig = settings.getOrgSettings(code);
					if (orgConfig == null)
						orgConfig = new Settings.OrgSettings();
					orgConfig.setVisible(isChecked);
					settings.setOrgSettings(code, orgConfig);
					settings.incrementUpdateCount();
					refreshGameVisibility(settings);
				}
			});
			orgNameTextView.setOnClickListener(new View.OnClickListener()
			{
				// Flipping the checkbox fires the listener above, which stores the change and
				// refreshes the game rows; this handler then stores again using the OrgSettings
				// captured when the row was built, or a new one.
				@Override public void onClick(View v)
				{
					boolean checked = !cbOrg.isChecked();
					cbOrg.setChecked(checked);
					Settings.OrgSettings current = orgConfig != null ? orgConfig : new Settings.OrgSettings();
					current.setVisible(checked);
					settings.setOrgSettings(code, current);
					settings.incrementUpdateCount();
					refreshGameVisibility(settings);
				}
			});
			orgsList.addView(view);
		}

		// add game toggles
		populateGameRows(settings, layoutInflater);

		// topics was assigned by populateGameRows just above; moving this code before that call
		// would leave topics null here.
		CheckBox cbOtherNotifications = findViewById(R.id.cbOtherNotifications);
		cbOtherNotifications.setChecked(topics.contains("other_notifs"));
		cbOtherNotifications.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
							topics.add("other_notifs");
						else
							topics.remove("other_notifs");
					}
				});

		findViewById(R.id.resetAll).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				// The negative button does nothing. The positive button clears cached results,
				// State and Settings and then restarts the app.
				AlertDialog alertDialog = new AlertDialog.Builder(
						SettingsActivity.this).create();
				alertDialog.setTitle(getString(R.string.set_reset_all));
				alertDialog.setMessage(getString(R.string.set_reset_all_warning));
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.set_reset),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								ResultProvider.getInstance(SettingsActivity.this).clearResults();
								// Read before state.clear() so a positive first-install time
								// survives the reset; zero or negative values are not restored.
								long firstInstallTime = state.getFirstInstallTime();
								state.clear();
								if (firstInstallTime > 0L)
									state.setFirstInstallTime(firstInstallTime);
								state.save();
								settings.clear();
								settings.save();
								AppUtils.restartApp(getApplicationContext());
							}
						});

				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.show();
			}
		});

		// The dev topic checkboxes are shown only in dev mode, but their listeners are attached in
		// every mode.
		CheckBox cbDevTest = findViewById(R.id.cbDevTest);
		cbDevTest.setVisibility(Settings.safeIsDevMode() ? View.VISIBLE : View.GONE);
		cbDevTest.setChecked(topics.contains("dev"));
		cbDevTest.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
							topics.add("dev");
						else
							topics.remove("dev");
					}
				});
		CheckBox cbDevTest2 = findViewById(R.id.cbDevTest2);
		cbDevTest2.setVisibility(Settings.safeIsDevMode() ? View.VISIBLE : View.GONE);
		cbDevTest2.setChecked(topics.contains("dev2"));
		cbDevTest2.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
							topics.add("dev2");
						else
							topics.remove("dev2");
					}
				});

		// No listener; onPause reads this checkbox, and only in dev mode.
		CheckBox cbShowAds = findViewById(R.id.cbShowAds);
		cbShowAds.setVisibility(Settings.safeIsDevMode() ? View.VISIBLE : View.GONE);
		cbShowAds.setChecked(settings.isShowAds());

		// Initial states only; onPause reads both checkboxes back into LiveSettings and Settings.
		Settings.LiveSettings liveSettings = settings.getLiveSettings();
		((CheckBox) findViewById(R.id.livePlaySound)).setChecked(liveSettings.playSound);
		((CheckBox) findViewById(R.id.keepScreenOn)).setChecked(settings.isKeepScreenOn());

		findViewById(R.id.bSettingsBack).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				SettingsActivity.this.finish();
			}
		});
		findViewById(R.id.clearSettings).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Taps one to five do nothing. Tap six and each later tap clear cached results,
				// org states and version-check data, reset the check time to 0 and save State.
				clickCount++;
				if (clickCount > 5)
				{
					ResultProvider.getInstance(SettingsActivity.this).clearResults();
					state.clearOrgStates();
					state.setVerCheckData(null);
					state.setLastVersionCheckTime(0L);
					state.save();
					AppUtils.showToastAsync("*Clear local results and state", false);
				}
			}
		});

		final View devPanel = findViewById(R.id.devPanel);
		devPanel.setVisibility(Settings.safeIsDevMode() ? View.VISIBLE : View.GONE);
		if (Settings.safeIsDevMode())
		{
			// These fields only show values; onPause never reads them back.
			EditText deviceId = findViewById(R.id.deviceId);
			deviceId.setText(state.getDeviceId());
			EditText secret = findViewById(R.id.secret);
			secret.setText(state.getSecret());
			EditText gcmId = findViewById(R.id.gcmId);
			gcmId.setText(settings.getSavedRegistrationId());

			((Button) findViewById(R.id.bTestNotification)).setOnClickListener(this::sendTestNotification);
			((Button) findViewById(R.id.bTestNotifyNewVersion)).setOnClickListener(this::sendTestNewVersionNotification);
			((Button) findViewById(R.id.bVerCheck)).setOnClickListener(this::checkForNewVersion);

			// Binds a text-to-speech engine by its package name with an empty init listener; bTest
			// speaks a fixed phrase in the yue-HK locale, flushing anything queued.
			speech = new TextToSpeech(this,
					new TextToSpeech.OnInitListener()
					{
						@Override public void onInit(int status)
						{
						}
					},
					"com.google.android.tts");

			Button bTest = findViewById(R.id.bTest);
			bTest.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					speech.setLanguage(new Locale("yue", "HK"));
					speech.speak("你好吗？", TextToSpeech.QUEUE_FLUSH, null);
				}
			});
		}
		else
		{
			devPanel.setVisibility(View.GONE);
		}

		// Server index 0 prod, 1 dev, 2 local; the position itself is stored as an int through
		// setServer in onPause.
		String serversList[] = new String[] {"prod", "dev", "local"};
		adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, serversList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = findViewById(R.id.server);
		spinner.setAdapter(adapter);
		spinner.setSelection(settings.getServer());

		settings.checkForFcmTokenChanges();

		requestNotificationPermission();
	}

	/**
	 * Rebuilds the game notification table: it first sets up the group-notifications checkbox,
	 * which is hidden before Android N, and assigns topics. It then inflates one row per game from
	 * MagnumGame.listGames(false), each with start and finish checkboxes.
	 */
	private void populateGameRows(final Settings settings, LayoutInflater layoutInflater)
	{
		Map<String, Settings.OrgSettings> allOrgSettings = settings.getAllOrgSettings();

		CheckBox cbGroupNotifications = findViewById(R.id.cbGroupNotifications);
		cbGroupNotifications.setChecked(settings.isGroupNotifications());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			cbGroupNotifications.setVisibility(View.GONE);
		}

		topics = settings.getTopics();
		final TableLayout gameCheckboxes = findViewById(R.id.gameCheckboxes);

		// keep table header
		gameCheckboxes.removeViews(1, gameCheckboxes.getChildCount() - 1);

		Map<String, Settings.GameSettings> allGameSettings = settings.getAllGameSettings();
		for (final MagnumGame g : MagnumGame.listGames(false))
		{
			final String org = g.provider;
			// The org visibility lookup below uses the name returned by nameForCode, or the
			// provider code when that is null, while rows are grouped by the provider code.
			String orgName = LotteryType.nameForCode(org);
			if (orgName == null)
				orgName = org;

			final View gameRow = layoutInflater.inflate(R.layout.settings_game_row, null);
			List<View> rows = gameRowsByTopic.get(org);
			if (rows == null)
			{
				rows = new ArrayList<>();
				gameRowsByTopic.put(org, rows);
			}
			rows.add(gameRow);
			Settings.OrgSettings orgSetting = allOrgSettings.get(orgName);

			// A row is hidden only when an OrgSettings exists and is not visible; a missing entry
			// shows the row.
			if (orgSetting != null && !orgSetting.isVisible())
				gameRow.setVisibility(View.GONE);
			else
				gameRow.setVisibility(View.VISIBLE);

			((ImageView) gameRow.findViewById(R.id.imgGame)).setImageResource(g.disabledIconResId);
			((TextView)gameRow.findViewById(R.id.gameName)).setText(getString(g.nameResId));
			final CheckBox cbStart = gameRow.findViewById(R.id.cbStart);
			final CheckBox cbFinish = gameRow.findViewById(R.id.cbFinish);

			Settings.GameSettings gameSettings = allGameSettings.get(g.id);
			// Checked states are set before the listeners are attached, so building a row writes
			// nothing to Settings.
			cbStart.setChecked(gameSettings != null ? gameSettings.isNotifyStart() : false);
			cbStart.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener()
					{
						// Checking start also marks the game visible and then checks finish, whose
						// listener sets notifyEnd, so start always brings finish with it.
						// Unchecking start clears only notifyStart.
						@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked)
							{
								Settings.GameSettings gameSettings = settings.getGameSettings(g.id);
								if (gameSettings == null)
									gameSettings = new Settings.GameSettings();
								gameSettings.setNotifyStart(true); // start notify
								gameSettings.setVisible(true); // show game for finish notify
								settings.setGameSettings(g.id, gameSettings);

								cbFinish.setChecked(true);
							}
							else
							{
								Settings.GameSettings gameSettings = settings.getGameSettings(g.id);
								if (gameSettings == null)
								{
									gameSettings = new Settings.GameSettings();
									gameSettings.setNotifyStart(false);
								}
								gameSettings.setNotifyStart(false); // don't notify start
								settings.setGameSettings(g.id, gameSettings);
							}
						}
					});

			cbFinish.setChecked(gameSettings != null ? gameSettings.isNotifyEnd() : false);
			cbFinish.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (isChecked)
							{
								Settings.GameSettings gameSettings = settings.getGameSettings(g.id);
								if (gameSettings == null)
									gameSettings = new Settings.GameSettings();
								gameSettings.setVisible(true); // show game
								gameSettings.setNotifyEnd(true); // finish notify
								settings.setGameSettings(g.id, gameSettings);
							}
							else
							{
								Settings.GameSettings gameSettings = settings.getGameSettings(g.id);
								if (gameSettings == null)
								{
									gameSettings = new Settings.GameSettings();
									gameSettings.setVisible(true);
								}
								gameSettings.setNotifyEnd(false); // don't finish notify
								settings.setGameSettings(g.id, gameSettings);
								cbStart.setChecked(false);
							}
						}
					});

			gameCheckboxes.addView(gameRow);
		}
	}
	/**
	 * For each cached result (getResultsByIds(null)), shows a start and an end notification with
	 * BACKGROUND_POLLER as the reason, using the server clock's current date as the start key.
	 */
	private void sendTestNotification(View v)
	{
		ResultProvider resultsProvider = ResultProvider.getInstance(this);
		Map<String, DrawResult> results = resultsProvider.getResultsByIds(null);
		String startResultKey = ServerClock.getInstance().getCurrentDate();

		for (Map.Entry<String, DrawResult> entry : results.entrySet())
		{
			FetchReason reason = FetchReason.BACKGROUND_POLLER;
			resultsProvider.showStartNotification(reason, startResultKey, entry.getKey(), true);
			resultsProvider.showEndNotification(reason, entry.getKey(), entry.getValue(), true);
		}
	}
	private void sendTestNewVersionNotification(View v)
	{
		// Raises a sample new-version notification with version code 1000 and fixed texts.
		VersionChecker.notifyNewVersion(this, 1000, "VER1000!",
				"https://play.google.com/store/apps/details?id=com.quabefen.live4dresults", "Upgrade message", false);
	}

	private void checkForNewVersion(View v)
	{
		VersionChecker verChecker = new VersionChecker(this);
		verChecker.check(true);
	}

	/**
	 * Applies the same hide rule as populateGameRows to the rows stored in gameRowsByTopic. A
	 * provider's rows are reset once for each of its games, with the same outcome each time.
	 */
	private void refreshGameVisibility(Settings settings)
	{
		Map<String, Settings.OrgSettings> allOrgSettings = settings.getAllOrgSettings();

		TableLayout gameCheckboxes = findViewById(R.id.gameCheckboxes);

		Map<String, Settings.GameSettings> allGameSettings = settings.getAllGameSettings();
		for (MagnumGame g : MagnumGame.listGames(false))
		{
			{
				final String org = g.provider;
				String orgName = LotteryType.nameForCode(org);
				if (orgName == null)
					orgName = org;

				Settings.OrgSettings orgSetting = allOrgSettings.get(orgName);

				List<View> gameRows = gameRowsByTopic.get(org);
				if (gameRows != null)
				{
					for (View gameRow : gameRows)
					{
						if (orgSetting != null && !orgSetting.isVisible())
							gameRow.setVisibility(View.GONE);
						else
							gameRow.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Tapping the action bar home arrow closes this screen.
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected String getPageConfigKey()
	{
		return "set";
	}

	@Override protected int getActionBarTitle()
	{
		return R.string.set_title;
	}

	/**
	 * Runs on every pause, so leaving the screen commits all widget-held settings. The media
	 * player is released first, then both stores are saved before FCM subscriptions, the server
	 * push and the live reconnect run.
	 */
	@Override protected void onPause()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}

		Settings settings = Settings.getInstance();
		State state = State.getInstance();

		String language = null;
		// A position of -1 (nothing selected) falls to the default branch and saves "auto".
		int p = languageSpinner.getSelectedItemPosition();
		switch (p)
		{
			case 1:
				language = "en";
				break;
			case 2:
				language = "ms";
				break;
			case 3:
				language = "in";
				break;
			case 4:
				language = "zh";
				break;
			case 0:
			default:
				language = "auto";
				break;
		}
		settings.setLanguage(language);

		CheckBox cbGroupNotifications = findViewById(R.id.cbGroupNotifications);
		settings.setGroupNotifications(cbGroupNotifications.isChecked());

		settings.setTopics(topics);
		state.setAppVersion(DeviceInfo.getVersionCode());
		state.setNotifiedServerSubscription(false);

		Settings.LiveSettings liveSettings = settings.getLiveSettings();
		CheckBox cbPlaySound = findViewById(R.id.livePlaySound);
		liveSettings.playSound = cbPlaySound.isChecked();
		settings.setLiveSettings(liveSettings);

		CheckBox cbKeepScreenOn = findViewById(R.id.keepScreenOn);
		settings.setKeepScreenOn(cbKeepScreenOn.isChecked());

		Spinner spinner = findViewById(R.id.server);
		int server = spinner.getSelectedItemPosition();
		// getSelectedItemPosition returns -1 when nothing is selected; in that case the stored
		// server is left unchanged.
		if (server != -1)
			settings.setServer(server);

		if (Settings.safeIsDevMode())
		{
			CheckBox cbShowAds = findViewById(R.id.cbShowAds);
			settings.setShowAds(cbShowAds.isChecked());
		}

		settings.save();

		state.save();

		settings.updateFcmTopicSubscriptions();
		settings.pushSettingsToServer();
		ResultProvider.getInstance(this).reconnectLive();

		super.onPause();
	}

	@Override protected void onDestroy()
	{
		if (speech != null)
			speech.shutdown();
		super.onDestroy();
	}

	/**
	 * Creates a new player on each call and releases it when playback completes; the method is
	 * synchronized on the activity.
	 */
	public synchronized void playNewNumberSfx()
	{
		final MediaPlayer player = MediaPlayer.create(this, R.raw.blop);
		player.setOnCompletionListener(mp -> releasePlayer(player, mp));
		player.start();
	}

	private static void releasePlayer(MediaPlayer player, MediaPlayer completedPlayer)
	{
		player.release();
	}

}
