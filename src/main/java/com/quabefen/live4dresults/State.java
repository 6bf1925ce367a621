/*
 * Keeps the app's settings and bookkeeping in one JSON object held by a process-wide singleton,
 * persisted as a single string under "state" in the "state" shared preferences. init builds and
 * loads the instance and must run before getInstance returns anything but null. Getters read keys
 * with defaults, and most setters go through putValue or putOptValue, which mark the state dirty.
 * Nothing reaches storage until save runs, either directly or through the delayed saveTask from
 * scheduleSave, which writes only when dirty. Most members are synchronized on the instance.
 */
package com.quabefen.live4dresults;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.DrawResult;
import unnamed.MainHandlerUtil;
import unnamed.ServerClock;

public class State
{
    /**
     * Per-organisation record of a milestone string and a view object, kept under "orgs" by
     * organisation id with the short keys "m" and "v".
     */
    public static class OrgState
    {
        public String milestone;
        public JSONObject view;

        /**
         * A null input or missing keys leave the fields null, and a new object is returned in
         * every case.
         */
        static OrgState fromJson(JSONObject json)
        {
            OrgState orgState =  new OrgState();
            if (json != null) {
                orgState.milestone = json.optString("m",null);
                orgState.view = json.optJSONObject("v");
            }

            return orgState;
        }

        /**
         * putOpt skips null fields, so a round trip through fromJson yields nulls again.
         */
        public JSONObject toJson() {
            try{
                JSONObject ret = new JSONObject();
                ret.putOpt("m", milestone);
                ret.putOpt("v", view);
                return ret;
            }
            catch(JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Exit-interstitial modes stored under KEY_EXIT_INTERSTITIALS; getAdmobExitInterstitials falls
     * back to mode 1 when none is stored.
     */
    public static final int EXIT_INTERSTITIAL_NONE = 0;
    public static final int EXIT_INTERSTITIAL_APPBRAIN_MAYBE = 1;
    public static final int EXIT_INTERSTITIAL_APPBRAIN_ALWAYS = 2;
    public static final int EXIT_INTERSTITIAL_ADMOB_MAYBE = 3;
    public static final int EXIT_INTERSTITIAL_ADMOB_ALWAYS = 4;

    public static final int ADMOB_BANNER_SIZE_DEFAULT = 0;
    public static final int ADMOB_BANNER_SIZE_MEDIUM = 1;

    public static final String KEY_ADS = "ads";
    public static final String KEY_LATEST_URLS = "latestUrls";
    public static final String KEY_PAGES = "pages";
    public static final String KEY_VERCHECK_DATA = "verCheckData";

    public static final String KEY_EXIT_INTERSTITIAL_PROBABILITY = "exitInterstitialProb";
    public static final String KEY_EXIT_INTERSTITIALS = "exitInterstitials";
    public static final String KEY_FB_ADUNITID = "fbAdUnitId";
    public static final String KEY_ADMOB_ADUNITID = "admobAdUnitId";
    public static final String KEY_ADMOB_EXIT_INTERSTITIAL_ADUNITID = "admobAdUnitIdExitInt";
    public static final String KEY_ADMOB_CRASH_DISABLE_PERIOD = "admobCrashDisablePeriod";
    public static final String KEY_ADMOB_CRASH_TIME = "admobCrashTime";
    public static final String KEY_ADMOB_BANNER_SIZE = "admobBannerSize";

    public static final String KEY_NEWS_VERSION = "newsVer";
    public static final String KEY_NEWS_TEXT = "newsText";
    public static final String KEY_NEWS_TITLE = "newsTitle";
    public static final String KEY_NEWS_URL = "newsUrl";

    public static final String KEY_VERSION_CHECK_INTERVAL = "verchkint";

    public static final String   KEY_DIALOGANNOUNCEMENT_URL = "nannurl";
    public static final String   KEY_DIALOGANNOUNCEMENT_VERSION = "nannver";

    public static final String VCKEY_PUSHSETTINGS_SIG = "sig_pushsettings";

    /**
     * 120 hours in milliseconds: 60 × 60 × 1000 × 120 = 432,000,000, the window
     * admobCrashedRecently uses when no period is stored.
     */
    public static final long DEFAULT_ADMOB_CRASH_DISABLE_PERIOD = 60L * 60L * 1000L * 120L;


    public interface StateListener
    {
        public void stateChanged();
    }

    /**
     * Both aliases equal ADMOB_BANNER_SIZE_MEDIUM (1), so a stored value cannot tell them apart
     * from the medium size.
     */
    public static final int ADMOB_BANNER_SIZE_SMALL=ADMOB_BANNER_SIZE_MEDIUM;
    public static final int ADMOB_BANNER_SIZE_ADAPTIVE=ADMOB_BANNER_SIZE_MEDIUM;

    public static final String PREFS_NAME = "state";
    public static final String TAG = "4DAPP:States";

    /**
     * Set by init; each init replaces it, and unsaved changes of the earlier instance are not
     * carried over.
     */
    private static State instance;

    /**
     * The whole state; loadState, clear and fromString replace it outright, so nested objects
     * handed out earlier by getters no longer belong to it afterwards.
     */
    private JSONObject jsonState;
    private HashSet<StateListener> listeners = new HashSet<>();
    /**
     * Body of the delayed save; the dirty check skips the write when nothing changed since the
     * last save, and a failure is logged as a warning instead of propagating.
     */
    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            if (dirty) {
                try {
                    save();
                }
                catch (Throwable e) {
                    AppLogger.warn(TAG, "Failed to save state asynchronously");
                }
            }
        }
    };
    private Context context;
    /**
     * Handle from the last scheduleSave call; save runs it and then clears it after writing.
     */
    private Runnable pendingSave=null;
    /**
     * Set by mutations meant to be persisted and cleared by save; clear, clearOrgStates,
     * clearTaskDoneFlag, clearTimestamps and fromString change jsonState without setting it.
     */
    private boolean dirty=false;

    private State(Context context) {
        this.context = context;
    }
    /**
     * A missing string and one that fails to parse both start from an empty object; after a parse
     * error the stored string stays in preferences until the next save overwrites it.
     */
    private synchronized void loadState(){
        String s = context.getSharedPreferences(PREFS_NAME, 0).getString("state", null);
        if (s == null) {
            jsonState = new JSONObject();
        }
        else {
            try {
                jsonState = new JSONObject(s);
            }
            catch (JSONException e) {
                AppLogger.error(TAG, "Failed to load state", e);
                jsonState = new JSONObject();
            }
        }
    }

    /**
     * putValue and putOptValue set dirty, as do setOrgState, setTaskDoneFlag and
     * saveLatestResults. setTimeOffset leaves it unchanged.
     */
    private void putValue(String name, Object value) {
        dirty=true;
        putJsonValue(jsonState, name, value);
    }

    /**
     * org.json's put throws JSONException only for a null name or a non-finite double, rethrown
     * here unchecked; a null value removes the key.
     */
    private static void putJsonValue(JSONObject json, String name, Object value) {
        try{
            json.put(name, value);
        }
        catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void putOptValue(String name, Object value) {
        dirty=true;
        putOptJsonValue(jsonState,name, value);
    }

    /**
     * putOpt does nothing when name or value is null, so a null keeps any previous value, whereas
     * putJsonValue removes it.
     */
    private static void putOptJsonValue(JSONObject json, String name, Object value) {
        try{
            json.putOpt(name, value);
        }
        catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads synchronously from shared preferences on the calling thread.
     */
    public static void init(Context context) {
        instance = new State(context);
        instance.loadState();
    }

    /**
     * True only while server time is after the stored crash time and less than the disable period
     * past it. Example: crash time 1,000 and now 3,601,000 give diff 3,600,000, below the default
     * 432,000,000, so true. A crash time in the future gives diff ≤ 0 and false.
     */
    public synchronized boolean admobCrashedRecently() {
        long diff = ServerClock.getInstance().getCurrentTime() - getAdmobCrashTime();
        return diff > 0 && (diff < getAdmobCrashDisablePeriod());
    }

    /**
     * Runs the task while holding this instance's lock, so a group of synchronized getter and
     * setter calls inside it cannot interleave with other synchronized calls.
     */
    public synchronized void atomic(Runnable runnable) {
        runnable.run();
    }

    public synchronized void clear(){
        jsonState = new JSONObject();
    }

    public synchronized void clearOrgStates() {
        jsonState.remove("orgs");
    }

    public synchronized void clearTaskDoneFlag(String task) {
        JSONObject tasksObject = jsonState.optJSONObject("tasks");
        if (tasksObject != null) {
            tasksObject.remove(task);
        }
    }

    /**
     * After this, getAdmobCrashTime reads 0 and getLastVersionCheckTime reads -1.
     */
    public synchronized void clearTimestamps() {
        jsonState.remove("admobCrashTime");
        jsonState.remove("lastRefresh");
        jsonState.remove("lastVercheckTime");
    }

    /**
     * Merges key by key through putValue, so keys absent from json keep their values and each
     * copied key marks the state dirty.
     */
    public void fromJson(JSONObject json) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            putValue(key, json.opt(key));
        }
    }

    /**
     * Replaces the whole state; on a parse error the previous state stays and only a log entry
     * records the failure.
     */
    public synchronized void fromString(String s) {
        try{
            jsonState = new JSONObject(s);
        }
        catch(JSONException e) {
            AppLogger.error(TAG, "Failed to load settings from json", e);
        }
    }

    public static State getInstance() {
        return instance;
    }

    public synchronized String getAdmobAdUnitId() {
        return jsonState.optString(KEY_ADMOB_ADUNITID, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    public synchronized int getAdmobBannerSize() {
        return jsonState.optInt(KEY_ADMOB_BANNER_SIZE, ADMOB_BANNER_SIZE_DEFAULT);
    }

    public synchronized long getAdmobCrashDisablePeriod() {
        return jsonState.optLong(KEY_ADMOB_CRASH_DISABLE_PERIOD, DEFAULT_ADMOB_CRASH_DISABLE_PERIOD);
    }

    public synchronized long getAdmobCrashTime() {
        return jsonState.optLong(KEY_ADMOB_CRASH_TIME, 0);
    }

    public synchronized String getAdmobExitInterstitialAdUnitId() {
        return jsonState.optString(KEY_ADMOB_EXIT_INTERSTITIAL_ADUNITID, "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
    }

    public synchronized int getAdmobExitInterstitials() {
        return jsonState.optInt(KEY_EXIT_INTERSTITIALS, EXIT_INTERSTITIAL_APPBRAIN_MAYBE);
    }

    public synchronized JSONArray getAdsConfig() {
        return jsonState.optJSONArray(KEY_ADS);
    }

    public synchronized int getAppVersion() {
        return jsonState.optInt("appVersion", -1);
    }

    public synchronized String getBannerHeights() {
        return jsonState.optString("bh", null);
    }

    public synchronized String getDeviceId() {
        return jsonState.optString("deviceId", null);
    }

    public synchronized String getDialogAnnouncementUrl() {
        return jsonState.optString(KEY_DIALOGANNOUNCEMENT_URL,null);
    }

    public synchronized String getDialogAnnouncementVersion() {
        return jsonState.optString(KEY_DIALOGANNOUNCEMENT_VERSION);
    }

    /**
     * -1 comes back when nothing is stored; the setter stores a double, which is narrowed back to
     * float here.
     */
    public synchronized float getExitInterstitialProbability() {
        return (float) jsonState.optDouble(KEY_EXIT_INTERSTITIAL_PROBABILITY, -1);
    }

    public synchronized String getFbAdUnitId() {
        return jsonState.optString(KEY_FB_ADUNITID, "YOUR_FB_PLACEMENT_ID");
    }

    public synchronized long getFcmSubscriptionUpdateTime() {
        return jsonState.optLong("fcmUpdateTime",-1);
    }

    public synchronized long getFirstInstallTime() {
        return jsonState.optLong("finsT",-1);
    }

    public synchronized String getGcmRegId() {
        return jsonState.optString("regId", null);
    }

    public synchronized String getHostNames() {
        return jsonState.optString("hosts", null);
    }

    public synchronized long getLastCollapsibleBannerTime() {
        return jsonState.optLong("lastCBanT", -1);
    }

    public synchronized long getLastPushReceivedTime() {
        return jsonState.optLong("fcmLastPushTime", -1);
    }

    public synchronized long getLastVersionCheckTime() {
        return jsonState.optLong("lastVercheckTime", -1);
    }

    /**
     * Builds a fresh map from "latest_results" through DrawResult.parse; entries that parse to
     * null or throw are left out, so a damaged entry drops only itself.
     */
    public synchronized Map<String, DrawResult> getLatestResults() {
        Map<String, DrawResult> ret = new HashMap<>();
        JSONObject json = jsonState.optJSONObject("latest_results");
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    DrawResult r = DrawResult.parse(key, json.optJSONObject(key));
                    if (r != null) {
                        ret.put(key, r);
                    }
                }
                catch (Throwable e) {
                    AppLogger.error(TAG, "Failed to deserialize result", e);
                }
            }
        }

        return ret;
    }

    public synchronized String getLatestUrls() {
        return jsonState.optString(KEY_LATEST_URLS, null);
    }

    public synchronized String getNewsText() {
        return jsonState.optString(KEY_NEWS_TEXT,null);
    }

    public synchronized String getNewsTitle() {
        return jsonState.optString(KEY_NEWS_TITLE, null);
    }

    public synchronized String getNewsUrl() {
        return jsonState.optString(KEY_NEWS_URL, null);
    }

    public synchronized String getNewsVersion() {
        return jsonState.optString(KEY_NEWS_VERSION, null);
    }

    /**
     * With no "orgs" object, or no entry for orgId, the result is an empty OrgState rather than
     * null; the inner block re-enters the lock the method already holds.
     */
    public synchronized OrgState getOrgState(String orgId){
        synchronized(this) {
            JSONObject json = jsonState.optJSONObject("orgs");
            if(json==null) return new OrgState();

            return OrgState.fromJson(json.optJSONObject(orgId));
        }
    }

    /**
     * Returns the stored object itself, not a copy, so edits through it change the state without
     * setting dirty.
     */
    public synchronized JSONObject getPageConfigs() {
        return jsonState.optJSONObject(KEY_PAGES);
    }

    public synchronized String getPushSettingsSig() {
        return jsonState.optString(VCKEY_PUSHSETTINGS_SIG, null);
    }

    public synchronized String getSecret() {
        return jsonState.optString("secret", null);
    }

    public synchronized boolean getShouldSendAccessToken() {
        return jsonState.optBoolean("sendAt", false);
    }

    public synchronized boolean getShouldSendTimestamp() {
        return jsonState.optBoolean("sendT", false);
    }

    public synchronized int getSkippedVerCode() {
        return jsonState.optInt("skippedVercode", -1);
    }

    public synchronized int getSubRenewDaysSinceLastPush() {
        return jsonState.optInt("subRenewDaysSinceLastPush", 4);
    }

    public synchronized int getSubRenewDaysSinceLastUpdate() {
        return jsonState.optInt("subRenewDaysSinceLastUpdate", 30);
    }

    /**
     * Each task is stored as a two-element array: the entry string, then the expiry in ms. An
     * expiry of 0 or less never lapses. Example: expiry 5,000 at server time 6,000 returns null,
     * while expiry 0 returns the entry however old; a missing second element throws unchecked.
     */
    public synchronized String getTaskDoneFlag(String task) {
        JSONObject tasks = jsonState.optJSONObject("tasks");
        if (tasks == null) {
            return null;
        }

        JSONArray entryArray = tasks.optJSONArray(task);
        if (entryArray == null) {
            return null;
        }

        try {
            // entries past their expiry time count as not done
            long expireTime = entryArray.getLong(1);
            if(expireTime>0 && expireTime < ServerClock.getInstance().getCurrentTime())
                return null;
        }
        catch(JSONException e) {
            throw new RuntimeException(e);
        }

        // optString gives an empty string rather than null when the first element is absent.
        return entryArray.optString(0);
    }

    public synchronized long getTimeOffset() {
        return jsonState.optLong("toff", 0L);
    }

    public synchronized JSONObject getVerCheckData() {
        return jsonState.optJSONObject(KEY_VERCHECK_DATA);
    }

    /**
     * Falls back to Constants.VERSION_CHECK_INTERVAL when no interval is stored.
     */
    public synchronized long getVersionCheckInterval() {
        return jsonState.optLong(KEY_VERSION_CHECK_INTERVAL, Constants.VERSION_CHECK_INTERVAL);
    }

    public synchronized boolean isConfiguredConfigurations() {
        return jsonState.optBoolean("hasConfiguredNotifications", false);
    }
    public synchronized boolean isNotifiedServerSubscription() {
        return jsonState.optBoolean("pushedSettings", false);
    }

    public synchronized void loadOrgStates() {

        synchronized(this) {
            JSONObject orgStates = jsonState.optJSONObject("orgs");
            if(orgStates==null) orgStates=new JSONObject();
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     * Afterwards dirty is cleared, and the handle from scheduleSave is run and forgotten.
     */
    public synchronized void save(){
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
        preferences.edit().putString("state", jsonState.toString()).apply();
        dirty=false;
        if (pendingSave != null) {
            pendingSave.run();
            pendingSave = null;
        }
    }

    /**
     * Replaces the whole "latest_results" object, so results missing from the map are dropped; an
     * entry whose serialization throws is logged and skipped.
     */
    public synchronized void saveLatestResults(Map<String, DrawResult> results) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, DrawResult> e : results.entrySet()) {
            String key = e.getKey();
            DrawResult r = e.getValue();
            try {
                json.putOpt(key, r.toJson());
            }
            catch(JSONException ee) {
                AppLogger.error(TAG, "Failed to serialize result to json", ee);
            }
        }

        try {
            jsonState.put("latest_results", json);
            dirty=true;
        }
        catch (JSONException ee) {
            throw new RuntimeException("Failed to save results", ee);
        }
    }

    /**
     * Each call runs the previous handle, if any, then posts saveTask for 1000 ms later and keeps
     * the new handle for save to run.
     */
    public synchronized void scheduleSave() {
        if (pendingSave != null) {
            pendingSave.run();
        }

        pendingSave = MainHandlerUtil.postDelayedCancelable(
                saveTask,
                1000
        );
    }

    public synchronized void setAdmobAdUnitId(String id) {
        putValue(KEY_ADMOB_ADUNITID, id);
    }

    public synchronized void setAdmobBannerSize(int type) {
        putValue(KEY_ADMOB_BANNER_SIZE, type);
    }

    public synchronized void setAdmobCrashDisablePeriod(long period) {
        putValue(KEY_ADMOB_CRASH_DISABLE_PERIOD, period);
    }

    public synchronized void setAdmobCrashTime(long time) {
        putValue(KEY_ADMOB_CRASH_TIME,  time);
    }

    public synchronized void setAdmobExitInterstitialAdUnitId(String id) {
        putValue(KEY_ADMOB_EXIT_INTERSTITIAL_ADUNITID, id);
    }

    public synchronized void setAdmobExitInterstitials(int type) {
        putValue(KEY_EXIT_INTERSTITIALS, type);
    }

    public synchronized void setAdsConfig(JSONArray config) {
        putValue(KEY_ADS, config);
    }

    public synchronized void setAppVersion(int appVer) {
        putValue("appVersion", appVer);
    }

    public synchronized void setBannerHeights(String heights) {
        putValue("bh", heights);
    }

    public synchronized void setConfiguredConfigurations(boolean configured) {
        putValue("hasConfiguredNotifications", configured);
    }

    public synchronized void setDeviceId(String deviceId) {
        putValue("deviceId", deviceId);
    }

    public synchronized void setDialogAnnouncementUrl(String url) {
        putValue(KEY_DIALOGANNOUNCEMENT_URL, url);
    }

    public synchronized void setDialogAnnouncementVersion(String version) {
        putValue(KEY_DIALOGANNOUNCEMENT_VERSION , version);
    }

    /**
     * Stored as a double; a NaN or infinite value makes put throw, rethrown as a RuntimeException.
     */
    public synchronized void setExitInterstitialProbability(float probability) {
        putValue(KEY_EXIT_INTERSTITIAL_PROBABILITY, (double) probability);
    }

    public synchronized void setFbAdUnitId(String adUnitId) {
        putValue(KEY_FB_ADUNITID, adUnitId);
    }

    public synchronized void setFcmSubscriptionUpdateTime(long time) {
        putValue("fcmUpdateTime", time);
    }

    public synchronized void setFirstInstallTime(long time) {
        putValue("finsT", time);
    }

    public synchronized void setGcmRegId(String regId) {
        putValue("regId", regId);
    }

    public synchronized void setHostNames(String hostNames) {
        putValue("hosts", hostNames);
    }

    public synchronized void setLastCollapsibleBannerTime(long time) {
        putValue("lastCBanT", time);
    }

    public synchronized void setLastPushReceivedTime(long time) {
        putValue("fcmLastPushTime", time);
    }

    public synchronized void setLastVersionCheckTime(long time) {
        putValue("lastVercheckTime", time);
    }

    public synchronized void setLatestUrls(String latestUrls) {
        putValue(KEY_LATEST_URLS, latestUrls);
    }

    public synchronized void setNewsText(String text) {
        putValue(KEY_NEWS_TEXT, text);
    }

    public synchronized void setNewsTitle(String title) {
        putValue(KEY_NEWS_TITLE, title);
    }

    public synchronized void setNewsUrl(String url) {
        putValue(KEY_NEWS_URL, url);
    }

    public synchronized void setNewsVersion(String ver) {
        putValue(KEY_NEWS_VERSION, ver);
    }

    public synchronized void setNotifiedServerSubscription(boolean subscribed) {
        putValue("pushedSettings", subscribed);
    }

    /**
     * Creates the "orgs" object on first use and overwrites any earlier state for the same id.
     */
    public synchronized void setOrgState(String orgId, OrgState state) {
        try {
            JSONObject allStates = jsonState.optJSONObject("orgs");
            if (allStates == null) {
                allStates = new JSONObject();
                jsonState.put("orgs", allStates);
            }

            allStates.put(orgId, state.toJson());
            dirty=true;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }


    }

    public synchronized void setPageConfigs(JSONObject pageConfigs) {
        putValue(KEY_PAGES, pageConfigs);
    }
    /**
     * Uses putOptValue, so passing null keeps the previously stored signature instead of clearing
     * it.
     */
    public synchronized void setPushSettingsSig(String sig) {
        putOptValue(VCKEY_PUSHSETTINGS_SIG, sig);
    }

    public synchronized void setSecret(String secret) {
        putValue("secret", secret);
    }

    public synchronized void setShouldSendAccessToken(boolean should){
        putValue("sendAt", should);
    }

    public synchronized void setShouldSendTimestamp(boolean should) {
        putValue("sendT", should);
    }

    public synchronized void setSkippedVerCode(int verCode) {
        putValue("skippedVercode", verCode);
    }

    public synchronized void setSubRenewDaysSinceLastPush(int value) {
        putValue("subRenewDaysSinceLastPush", value);
    }

    public synchronized void setSubRenewDaysSinceLastUpdate(int value) {
        putValue("subRenewDaysSinceLastUpdate", value);
    }

    /**
     * Stores [entry, expireTimeMs] under taskName, replacing any earlier entry; pass 0 or a
     * negative time for a flag that never lapses.
     */
    public synchronized void setTaskDoneFlag(String taskName, String entry, long expireTimeMs) {
        try {
            JSONObject tasks = jsonState.optJSONObject("tasks");
            if(tasks==null){
                tasks=new JSONObject();
                jsonState.put("tasks", tasks);
            }

            JSONArray entryJson = new JSONArray();
            entryJson.put(entry);
            entryJson.put(expireTimeMs);

            tasks.put(taskName, entryJson);
            dirty=true;
        }
        catch(JSONException e){
            throw new RuntimeException(e);
        }
    }

    public synchronized void setTimeOffset(long offset) {
        try {
            jsonState.put("toff", offset);
        }
        catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void setVerCheckData(JSONObject data) {
        putValue(KEY_VERCHECK_DATA, data);
    }

    public synchronized void setVersionCheckInterval(long interval)    {
        putValue(KEY_VERSION_CHECK_INTERVAL, interval);
    }

    public synchronized void subscribe(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns a deep copy made by re-serialising, so the caller can change it without touching the
     * live state.
     */
    public synchronized JSONObject toJson() {
        try {
            return new JSONObject(jsonState.toString());
        }
        catch (JSONException e) {
            AppLogger.error(TAG, "Error", e);
            return jsonState;
        }
    }

    public synchronized String toString(){
        return jsonState.toString();
    }

    public synchronized void unsubscribe(StateListener listener) {
        listeners.remove(listener);
    }
}
