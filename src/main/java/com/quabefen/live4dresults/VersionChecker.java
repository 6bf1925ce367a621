package com.quabefen.live4dresults;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quabefen.live4dresults.ui.AppActivity;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.MainHandlerUtil;
import unnamed.StringUtils;

/**
 * Periodic version check. The server's answer is kept as State's verCheckData (the games button
 * and the announcements read it) and its settings go to the State keys they name. A newer version
 * raises the new-version notice, and the announcement URL (State nannurl) opens in the web screen.
 */
public class VersionChecker {
  private static final String TAG = "4DAPP:VerChk";
  private static boolean receiverRegistered = false;
  private final Context context;

  public VersionChecker(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Checks when the interval since the last check has passed. The first call also starts
   * listening for the "verchk" broadcast, which a push sends to ask for a check at once.
   */
  public static void asyncCheck(AppActivity activity) {
    final Context app = activity.getApplicationContext();
    if (!receiverRegistered) {
      receiverRegistered = true;
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          new VersionChecker(context).check(true);
        }
      }, new IntentFilter("verchk"));
    }
    State state = State.getInstance();
    if (state == null) return;
    long last = state.getLastVersionCheckTime();
    if (last > 0 && System.currentTimeMillis() - last < state.getVersionCheckInterval()) return;
    new VersionChecker(activity).check();
  }

  public void check() {
    check(false);
  }

  /**
   * force also shows the new-version notice for a version the user already skipped.
   */
  public void check(final boolean force) {
    State state = State.getInstance();
    state.setLastVersionCheckTime(System.currentTimeMillis());
    state.scheduleSave();
    String url = "/api/v1/vercheck?v=" + DeviceInfo.getVersionCode() + "&lang=" + AppUtils.resolveLanguage();
    try {
      ApiRequest.get(url).requestJson(new ApiRequest.JsonCallback() {
        @Override
        public void onSuccess(final JSONObject json) {
          MainHandlerUtil.postMain(() -> apply(json, force));
        }

        @Override
        public void onError(int statusCode, Throwable error) {
          AppLogger.error(TAG, "Version check failed: " + statusCode, error);
        }
      });
    } catch (Throwable t) {
      AppLogger.error(TAG, "Version check failed", t);
    }
  }

  void apply(JSONObject data, boolean force) {
    State state = State.getInstance();
    state.setVerCheckData(data);
    if (data.has(State.KEY_ADS)) state.setAdsConfig(data.optJSONArray(State.KEY_ADS));
    if (data.has(State.KEY_PAGES)) state.setPageConfigs(data.optJSONObject(State.KEY_PAGES));
    if (data.has(State.KEY_LATEST_URLS)) state.setLatestUrls(data.optString(State.KEY_LATEST_URLS));
    if (data.has("bh")) {
      state.setBannerHeights(data.optString("bh"));
      AppActivity.invalidateBannerHeights();
    }
    if (data.has(State.KEY_NEWS_VERSION)) {
      state.setNewsVersion(data.optString(State.KEY_NEWS_VERSION));
      state.setNewsTitle(data.optString(State.KEY_NEWS_TITLE, null));
      state.setNewsText(data.optString(State.KEY_NEWS_TEXT, null));
      state.setNewsUrl(data.optString(State.KEY_NEWS_URL, null));
    }
    if (data.has(State.KEY_DIALOGANNOUNCEMENT_URL)) {
      state.setDialogAnnouncementUrl(data.optString(State.KEY_DIALOGANNOUNCEMENT_URL));
      state.setDialogAnnouncementVersion(data.optString(State.KEY_DIALOGANNOUNCEMENT_VERSION));
    }
    if (data.has(State.KEY_VERSION_CHECK_INTERVAL)) state.setVersionCheckInterval(data.optLong(State.KEY_VERSION_CHECK_INTERVAL));
    if (data.has(State.KEY_EXIT_INTERSTITIAL_PROBABILITY)) state.setExitInterstitialProbability((float) data.optDouble(State.KEY_EXIT_INTERSTITIAL_PROBABILITY));
    if (data.has(State.KEY_EXIT_INTERSTITIALS)) state.setAdmobExitInterstitials(data.optInt(State.KEY_EXIT_INTERSTITIALS));
    if (data.has(State.KEY_ADMOB_ADUNITID)) state.setAdmobAdUnitId(data.optString(State.KEY_ADMOB_ADUNITID));
    if (data.has(State.KEY_ADMOB_EXIT_INTERSTITIAL_ADUNITID)) state.setAdmobExitInterstitialAdUnitId(data.optString(State.KEY_ADMOB_EXIT_INTERSTITIAL_ADUNITID));
    if (data.has(State.KEY_ADMOB_BANNER_SIZE)) state.setAdmobBannerSize(data.optInt(State.KEY_ADMOB_BANNER_SIZE));
    if (data.has(State.KEY_ADMOB_CRASH_DISABLE_PERIOD)) state.setAdmobCrashDisablePeriod(data.optLong(State.KEY_ADMOB_CRASH_DISABLE_PERIOD));
    if (data.has(State.KEY_FB_ADUNITID)) state.setFbAdUnitId(data.optString(State.KEY_FB_ADUNITID));
    if (data.has("sendT")) state.setShouldSendTimestamp(data.optBoolean("sendT"));
    if (data.has("sendAt")) state.setShouldSendAccessToken(data.optBoolean("sendAt"));
    if (data.has(State.VCKEY_PUSHSETTINGS_SIG)) state.setPushSettingsSig(data.optString(State.VCKEY_PUSHSETTINGS_SIG));
    if (data.has("subRenewDaysSinceLastPush")) state.setSubRenewDaysSinceLastPush(data.optInt("subRenewDaysSinceLastPush"));
    if (data.has("subRenewDaysSinceLastUpdate")) state.setSubRenewDaysSinceLastUpdate(data.optInt("subRenewDaysSinceLastUpdate"));
    if (data.has("hosts")) {
      state.setHostNames(data.optString("hosts"));
      Constants.setServer(Settings.getInstance().getServer());
    }
    state.save();

    int latest = data.optInt("ver", -1);
    if (latest > DeviceInfo.getVersionCode() && (force || latest != state.getSkippedVerCode())) {
      notifyNewVersion(context, latest, data.optString("vername"), data.optString("url", Constants.MARKETPLACE_URL),
          data.optString("msg"), data.optBoolean("mandatory"));
    }
  }

  /**
   * The notice opens the store page at url. A version that is not mandatory is noticed once: it is
   * then recorded as skipped, so later checks stay quiet until a newer one comes out.
   */
  public static void notifyNewVersion(Context context, int verCode, String verName, String url, String message, boolean mandatory) {
    String title = String.format(context.getString(R.string.new_version), verName);
    AppUtils.showNotification(context, title, message, Constants.NOTIF_ID_OTHER_NOTIFS,
        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    if (!mandatory) {
      State.getInstance().setSkippedVerCode(verCode);
      State.getInstance().scheduleSave();
    }
  }

  /**
   * Opens the stored announcement in the web screen; does nothing while none is stored.
   */
  public static void notifyAnnouncement(Activity activity) {
    String url = State.getInstance().getDialogAnnouncementUrl();
    if (StringUtils.isEmpty(url)) return;
    Intent intent = new Intent(activity, WebActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("title", activity.getString(R.string.news_title));
    activity.startActivity(intent);
  }
}
