/*
 * Keeps the app's user settings as one in-memory JSON tree held by a process-wide singleton,
 * stored as a single string in SharedPreferences and mirrored to Firebase Cloud Messaging topic
 * subscriptions and a server-side device registration. init must run first: it builds the instance
 * and loads the stored string, and only then does getInstance return it. Getters read the tree
 * with defaults, while setters write it but neither save nor notify, so callers follow them with
 * save or saveAsync, which persist and then call every subscribed SettingsListener. Per-game and
 * per-organisation preferences are bit flags in GameSettings and OrgSettings, stored as {"f":
 * flags} under "games" and "orgs". The FCM token flow feeds pushSettingsToServer, while
 * refreshFcmTopicSubscriptions decides when updateFcmTopicSubscriptions re-applies device topic
 * subscriptions.
 */
package com.quabefen.live4dresults;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.AppLogger;
import unnamed.AppUtils;
import unnamed.DeviceInfo;
import unnamed.LotteryType;
import unnamed.MagnumGame;
import unnamed.MainHandlerUtil;
import unnamed.ServerClock;
import unnamed.StringUtils;
import unnamed.WatchEntry;

/**
 * The constructor is private, so the only instance comes from init, and getInstance hands out that
 * one object.
 */
public class Settings {

    /**
     * Server choices stored under "svr"; getServer defaults to SERVER_PROD, and each load or
     * persist passes the current value to Constants.setServer.
     */
    public static final int SERVER_PROD = 0;
    public static final int SERVER_DEV = 1;
    public static final int SERVER_LOCAL = 2;

    public static final String KEY_VERSION_CHECK_URL = "verUrl";

    /**
     * Comma-separated topics that getTopics returns when no "topics" array has been stored.
     */
    public static final String DEFAULT_TOPICS = "other_notifs,news";
    /**
     * Game ids whose start and end notifications are on by default outside Singapore;
     * getDefaultGameSettings turns on both flags for each listed game and leaves every other game
     * without them.
     */
    public static final String DEFAULT_RESTYPES = "magnum,magnum4djpg,magnumlife,pmp,pmp3p3d,toto,toto5d,toto6d,totojp,sin4d,sintoto,sab,sab3d,sablotto,sablotto6,sablotto5,cashsweep,san";
    /**
     * The Singapore counterpart of DEFAULT_RESTYPES, chosen by getRegionTopics when
     * AppUtils.isSingapore reports true.
     */
    public static final String DEFAULT_RESTYPES_SG = "sin4d,sintoto,news,other_notifs";

    public static final String TAG = "4DAPP:Settings";
    public static final String PREFS_NAME = "settings";
    /**
     * Set only by init; getInstance returns null until then, which safeIsDevMode guards against.
     */
    private static Settings _instance = null;
    private Context context;
    /**
     * The whole settings tree: replaced by loadSettings and fromString, changed in place by
     * setters, written by persistSettings and sent as app_settings by pushSettingsToServer.
     */
    private JSONObject json;
    /**
     * Held in a HashSet, so subscribing the same listener twice registers it once, and
     * notifyListeners calls listeners in no fixed order.
     */
    private HashSet<SettingsListener> listeners = new HashSet<>();
    /**
     * The runnable returned by the last postDelayedCancelable call in saveAsync, kept so the next
     * saveAsync call can run it before scheduling again.
     */
    private Runnable pendingSave;
    /**
     * Plain in-memory counter outside json, so it is never persisted or sent and starts at zero
     * with each instance.
     */
    private int updateCount = 0;

    // Online Keys
    public static final String KEY_TOPICS = "topics";

    private Settings(Context context) {
        this.context = context;
    }

    /**
     * Builds fresh defaults on every call: each game from MagnumGame.listGames(false) is visible
     * and silent, and gets both notify flags only when its id is in the region topic set. For
     * example, outside Singapore an id listed in DEFAULT_RESTYPES gets flags 1|2|4 = 7, while an
     * unlisted game keeps only the visible bit, 1.
     */
    private Map<String, GameSettings> getDefaultGameSettings() {
        Map<String, GameSettings> rv = new HashMap<>();

        Set<String> enabledTopics = getRegionTopics();

        for (MagnumGame g : MagnumGame.listGames(false)) {
            GameSettings gs = new GameSettings();
            gs.setVisible(true);
            gs.setSpeak(false);

            boolean enable = enabledTopics.contains(g.id);
            gs.setNotifyStart(enable);
            gs.setNotifyEnd(enable);

            rv.put(g.id, gs);
        }
        return rv;
    }

    /**
     * Each LotteryType becomes an OrgSettings whose visibility follows its enabled field, with one
     * override: the perdana code is forced visible when stored "khpd4" settings exist with either
     * notify flag on. getGameSettings reads only stored data and returns null otherwise, so
     * defaults alone never trigger the override.
     */
    private Map<String, OrgSettings> getDefaultOrgSettings() {
        Map<String, OrgSettings> rv = new HashMap<>();
        for (LotteryType lt : LotteryType.getAll()) {
            OrgSettings os = new OrgSettings();

            if (lt.code.equals(LotteryType.perdana.code)) {
                GameSettings game = getGameSettings("khpd4"); // if khpd4 are turned on, ensure we show perdana
                if (game != null && (game.isNotifyEnd() || game.isNotifyStart())) {
                    os.setVisible(true);
                    rv.put(lt.code, os);
                    continue;
                }
            }

            os.setVisible(lt.enabled);
            rv.put(lt.code, os);
        }
        return rv;
    }

    /**
     * Region-specific set of ids whose notifications start enabled.
     */
    private Set<String> getRegionTopics() {
        if (AppUtils.isSingapore(context)) {
            return AppUtils.parseCommaSet(DEFAULT_RESTYPES_SG);
        } else {
            return AppUtils.parseCommaSet(DEFAULT_RESTYPES);
        }
    }

    private Set<String> getDefaultTopics() {
        return AppUtils.parseCommaSet(DEFAULT_TOPICS);
    }

    /**
     * The fixed general topics that updateFcmTopicSubscriptions subscribes or unsubscribes one by
     * one; game topics are handled separately through the res_ and start_ prefixes.
     */
    public static Set<String> getAllTopicsSet() {
        return AppUtils.parseCommaSet("news,other_notifs,dev,dev2");
    }

    /**
     * Reads the single string stored under PREFS_NAME; a missing or unparseable value leaves an
     * empty object, so every getter then returns its default.
     */
    private synchronized void loadSettings(SharedPreferences prefs) {
        String s = prefs.getString(PREFS_NAME, null);
        if (s == null) {
            json = new JSONObject();
        } else {
            try {
                json = new JSONObject(s);
            } catch (JSONException e) {
                AppLogger.error(TAG, "Failed to load settings", e);
                json = new JSONObject();
            }
        }
        // Listeners run before Constants learns the server choice, and both happen on every load,
        // including the reload done by clear.
        notifyListeners();
        Constants.setServer(getServer());
    }

    /**
     * Copies the listener set while holding the lock and calls the copy outside it, so a listener
     * may subscribe or unsubscribe during its callback without disturbing the loop or holding the
     * settings lock.
     */
    private void notifyListeners() {
        ArrayList<SettingsListener> listenerCopy;

        synchronized (this) {
            listenerCopy = new ArrayList<>(listeners);
        }

        for (SettingsListener s : listenerCopy) {
            s.settingsChanged();
        }
    }

    /**
     * Must run before any getInstance call; calling it again replaces the singleton, and listeners
     * subscribed to the old instance are no longer called.
     */
    public static void init(Context context) {
        _instance = new Settings(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _instance.loadSettings(prefs);
    }

    private synchronized void persistSettings(SharedPreferences prefs) {
        // clear() drops every other key in the preferences file, so it only ever holds the one
        // JSON string; apply() writes to disk asynchronously.
        prefs.edit().clear().putString(PREFS_NAME, json.toString()).apply();
        Constants.setServer(getServer());
    }

    /**
     * Turns the checked JSONException of JSONObject.put into an unchecked one; it neither saves
     * nor notifies.
     */
    private void putValue(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subscribes to prefix+language and unsubscribes every other entry of languages. For example,
     * with "lang_" and "ms" it subscribes lang_ms and unsubscribes lang_en, lang_in and lang_zh;
     * with a null language it only unsubscribes all four.
     */
    private void updateLanguageTopics(FirebaseMessaging messaging, String prefix, String language, String[] languages) {
        if (language != null) {
            messaging.subscribeToTopic(prefix + language);
        }

        for (String l : languages) {
            if (!l.equals(language)) {
                messaging.unsubscribeFromTopic(prefix + l);
            }
        }
    }

    public boolean isSingapore() {
        return AppUtils.isSingapore(context);
    }

    /**
     * Static check usable before init, returning false while getInstance is still null.
     */
    public static boolean safeIsDevMode() {
        Settings s = Settings.getInstance();
        return s != null && s.isDevMode();
    }

    /**
     * Fetches the current FCM token asynchronously; on success the comparison with State runs on
     * the main thread through MainHandlerUtil.postMain.
     */
    public synchronized void checkForFcmTokenChanges() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            private void updateToken(String token) {
                State s = State.getInstance();
                // A push to the server happens when the token differs from the stored one or when
                // the last registration was never acknowledged, because pushSettingsToServer
                // clears isNotifiedServerSubscription before sending and sets it only on an "ok"
                // reply.
                if (token != null && (!token.equals(s.getGcmRegId()) || !s.isNotifiedServerSubscription())) {
                    s.setGcmRegId(token);
                    s.save();

                    // Update token on webserver when token changes
                    pushSettingsToServer();
                }
            }

            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                final String token = task.getResult();
                Log.d(TAG, "FCM initialized: " + token);

                // Null or empty tokens are ignored, leaving the stored token and the server flag
                // untouched.
                if (token != null && !token.isEmpty()) {
                    MainHandlerUtil.postMain(() -> updateToken(token));
                }
            }
        });
    }

    /**
     * commit() clears the file synchronously before the reload, so loadSettings finds no string
     * and starts from an empty object; listeners are notified once inside loadSettings and once
     * more here.
     */
    public synchronized void clear() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        loadSettings(prefs);
        notifyListeners();
    }

    /**
     * Copies each top-level key of the argument into json, overwriting existing values and keeping
     * keys the argument lacks; it neither saves nor notifies.
     */
    public void fromJson(JSONObject json) {
        for (Iterator<String> ite = json.keys(); ite.hasNext(); ) {
            String key = ite.next();
            Object value = json.opt(key);
            putValue(key, value);
        }
    }

    /**
     * Replaces the whole tree and notifies listeners without persisting; on a parse error the
     * previous tree stays in place.
     */
    public synchronized void fromString(String jsonString) {
        try {
            json = new JSONObject(jsonString);
            notifyListeners();
        } catch (JSONException e) {
            AppLogger.error(TAG, "Failed to load settings from json", e);
        }
    }

    /**
     * Returns stored per-game flags merged with current defaults. When no "games" object exists
     * yet, the defaults are written into json, a save is scheduled and the default map itself is
     * returned.
     */
    public synchronized Map<String, GameSettings> getAllGameSettings() {
        Map<String, GameSettings> rv = new HashMap<>();

        JSONObject jso = json.optJSONObject("games");
        if (jso == null) {
            Map<String, GameSettings> defaultSettings = getDefaultGameSettings();
            for (Map.Entry<String, GameSettings> entry : defaultSettings.entrySet()) {
                setGameSettings(entry.getKey(), entry.getValue()); //use default
            }
            saveAsync();
            // This map holds the same objects that were just serialized, so later changes to them
            // reach json only through setGameSettings.
            return defaultSettings;
        }

        // A key whose value is not an object yields flags 0 through GameSettings.fromJson(null).
        for (Iterator<String> ite = jso.keys(); ite.hasNext(); ) {
            String key = ite.next();
            rv.put(key, GameSettings.fromJson(jso.optJSONObject(key)));
        }

        // Ensure every single one is set
        Map<String, GameSettings> defaultSettings = getDefaultGameSettings();
        // Defaults only fill gaps in the returned map and are not written back; stored entries
        // win, so a game removed by setGameSettings with empty flags comes back here with its
        // default flags.
        for (String id : defaultSettings.keySet()) {
            if (!rv.containsKey(id)) {
                rv.put(id, defaultSettings.get(id));
            }
        }
        return rv;
    }

    /**
     * Same merge as getAllGameSettings, applied to "orgs" with LotteryType defaults; the first
     * call with no stored orgs writes the defaults and schedules a save.
     */
    public synchronized Map<String, OrgSettings> getAllOrgSettings() {
        Map<String, OrgSettings> rv = new HashMap<>();

        JSONObject jso = json.optJSONObject("orgs");
        if (jso == null) {
            Map<String, OrgSettings> defaultSettings = getDefaultOrgSettings();
            for (Map.Entry<String, OrgSettings> entry : defaultSettings.entrySet()) {
                setOrgSettings(entry.getKey(), entry.getValue()); //use default
            }
            saveAsync();
            return defaultSettings;
        }

        for (Iterator<String> ite = jso.keys(); ite.hasNext(); ) {
            String key = ite.next();
            rv.put(key, OrgSettings.fromJson(jso.optJSONObject(key)));
        }

        // Ensure every single one is set
        Map<String, OrgSettings> defaultSettings = getDefaultOrgSettings();
        for (String id : defaultSettings.keySet()) {
            if (!rv.containsKey(id)) {
                rv.put(id, defaultSettings.get(id));
            }
        }
        return rv;
    }

    /**
     * Reads only stored data and returns null when the game has no entry, unlike getOrgSettings,
     * which falls back to defaults.
     */
    public synchronized GameSettings getGameSettings(String id) {
        JSONObject jso = json.optJSONObject("games");
        if (jso != null) {
            JSONObject gameJson = jso.optJSONObject(id);
            if (gameJson != null) {
                return GameSettings.fromJson(gameJson);
            }
        }
        return null;
    }

    /**
     * Accepts either a comma-separated string or a JSON array and drops empty items;
     * setHistFilterGames always writes an array. For example the string "a,,b" yields {a, b}.
     */
    public synchronized Set<String> getHistFilterGames() {
        Object value = json.opt("histFilterGames");
        if (value == null) {
            return new HashSet<>();
        }

        if (value instanceof String) {
            String[] items = StringUtils.split((String) value, ",");
            HashSet<String> set = new HashSet<>();
            for (String str : items) {
                if (!str.isEmpty()) {
                    set.add(str);
                }
            }
            return set;
        }

        if (value instanceof JSONArray) {
            JSONArray al = (JSONArray) value;
            HashSet<String> set = new HashSet<>();

            for (int x = 0; x < al.length(); x++) {
                String str = al.optString(x, null);
                if (str != null && !str.isEmpty()) {
                    set.add(str);
                }
            }
            return set;
        }

        // Any other stored type, such as a number, throws instead of returning a default.
        throw new RuntimeException("Error fetching histFilterGames");
    }

    /**
     * Unlike the game filters, an absent key returns null rather than an empty set, so callers can
     * tell no filter from an empty one; setHistFilterPrizes(null) restores that state.
     */
    public synchronized Set<String> getHistFilterPrizes() {
        JSONArray al = json.optJSONArray("histFilterPrizes");
        if (al == null) {
            return null;
        }

        HashSet<String> set = new HashSet<>();
        for (int x = 0; x < al.length(); x++) {
            String str = al.optString(x, null);
            if (str != null && !str.isEmpty()) {
                set.add(str);
            }
        }
        return set;
    }

    /**
     * Same parsing rules as getHistFilterGames, applied to "histIgnoreGames", including the
     * exception for other types.
     */
    public synchronized Set<String> getHistIgnoreGames() {
        Object value = json.opt("histIgnoreGames");
        if (value == null) {
            return new HashSet<>();
        }

        if (value instanceof String) {
            String[] items = StringUtils.split((String) value, ",");
            HashSet<String> set = new HashSet<>();
            for (String str : items) {
                if (!str.isEmpty()) {
                    set.add(str);
                }
            }
            return set;
        }

        if (value instanceof JSONArray) {
            JSONArray al = (JSONArray) value;
            HashSet<String> set = new HashSet<>();

            for (int x = 0; x < al.length(); x++) {
                String str = al.optString(x, null);
                if (str != null && !str.isEmpty()) {
                    set.add(str);
                }
            }
            return set;
        }

        throw new RuntimeException("Error fetching histIgnoreGames");
    }

    /**
     * Returns an empty string when unset; a stored "id" comes back as LANG_INDONESIAN, "in", the
     * code used in ALL_LANGUAGES.
     */
    public synchronized String getLanguage() {
        String lang = json.optString("lang", "");
        return "id".equals(lang) ? LANG_INDONESIAN : lang; // "id" is stored as "in"
    }

    /**
     * The "sound" flag defaults to true when the "live" object or its key is absent.
     */
    public synchronized LiveSettings getLiveSettings() {
        LiveSettings s = new LiveSettings();
        JSONObject jso = json.optJSONObject("live");
        if (jso == null) {
            jso = new JSONObject();
        }
        s.playSound = jso.optBoolean("sound", true);
        return s;
    }

    /**
     * Falls back to the default settings if nothing has been persisted; may return null for an unknown id
     *
     * @param id
     * @return
     */
    public synchronized OrgSettings getOrgSettings(String id) {
        JSONObject jso = json.optJSONObject("orgs");
        if (jso != null) {
            JSONObject orgJson = jso.optJSONObject(id);
            if (orgJson != null) {
                return OrgSettings.fromJson(orgJson);
            }
        }
        // Defaults are rebuilt on every miss, which also reruns the perdana check; an id that is
        // not a LotteryType code returns null.
        return getDefaultOrgSettings().get(id);
    }

    /**
     * -1 means no ping time has been stored.
     */
    public synchronized long getPingTime() {
        return json.optLong("pingTime", -1L);
    }

    /**
     * Reads the token from State rather than from json and returns an empty string when it is
     * missing.
     */
    public String getSavedRegistrationId() {
        String registrationId = State.getInstance().getGcmRegId();
        if (registrationId == null || registrationId.length() == 0) {
            Log.i(TAG, "GCM Reg ID not fund");
            return "";
        }
        return registrationId;
    }

    public synchronized int getServer() {
        return json.optInt("svr", SERVER_PROD);
    }

    /**
     * An absent key gives the DEFAULT_TOPICS set, while a stored empty array gives an empty set,
     * which makes refreshFcmTopicSubscriptions return early. Empty entries are skipped.
     */
    public synchronized Set<String> getTopics() {
        JSONArray topics = json.optJSONArray(KEY_TOPICS);
        Set<String> rv = new HashSet<>();
        if (topics == null) {
            rv.addAll(getDefaultTopics());
        }
        if (topics != null) {
            for (int x = 0, len = topics.length(); x < len; x++) {
                String topic = topics.optString(x, null);
                if (topic != null && !topic.isEmpty()) {
                    rv.add(topic);
                }
            }
        }
        return rv;
    }

    public synchronized Collection<String> getVisibleOrgIds(Collection<String> gameIds) {
        // Copied into a TreeMap once, so every game in the loop reads the same org snapshot.
        Map<String, Settings.OrgSettings> orgSettingsMap = new TreeMap<>(getAllOrgSettings());
        Set<String> offeredOrgIds = new TreeSet<>();
        // Null means every default game. The result holds provider values, sorted, for games whose
        // org is visible. Unknown game ids, and games of no registered lottery, are skipped.
        for (String id : gameIds != null ? gameIds : getDefaultGameSettings().keySet()) {
            MagnumGame g = MagnumGame.findById(id);
            if (g == null)
                continue;
            String orgId = g.provider;
            // The provider is mapped through LotteryType.nameForNumber to find the org key, but
            // the result set keeps the raw provider value.
            orgId = LotteryType.nameForNumber(orgId);
            if (orgId == null) {
                Log.d(TAG, "null!!");
                continue;
            }
            OrgSettings oSettings = orgSettingsMap.get(orgId);
            if (oSettings != null && oSettings.isVisible()) {
                offeredOrgIds.add(g.provider);
            }
        }
        return offeredOrgIds;
    }

    /**
     * Default is empty.
     */
    public synchronized List<WatchEntry> getWatchList() {
        // Each entry maps "perm" to sortKeys, "num" to key and "prizes" to values; an entry
        // missing any of them is logged and skipped while the rest still load.
        JSONArray jsonArray = json.optJSONArray("watchList");

        ArrayList<WatchEntry> watchList = new ArrayList<>();

        if (jsonArray != null) {
            for (int x = 0; x < jsonArray.length(); x++) {
                try {
                    JSONObject jso = jsonArray.getJSONObject(x);
                    WatchEntry we = new WatchEntry();
                    we.sortKeys = jso.getBoolean("perm");
                    we.key = jso.getString("num");
                    we.values = jso.getString("prizes");
                    watchList.add(we);
                } catch (JSONException e) {
                    AppLogger.error(TAG, "Error load watchlist", e);
                }
            }
        }

        return watchList;
    }

    public synchronized boolean isCaching() {
        return json.optBoolean("caching", false);
    }

    /**
     * Only the value 3, as written by setDevMode(true), counts; setDevMode(false) writes -1, and
     * any other stored number also reads as off.
     */
    public synchronized boolean isDevMode() {
        return json.optInt("devMode", -1) == 3; // 3 only (enabled)
    }

    /**
     * Below Android N (API 24) this is always false, whatever is stored.
     */
    public synchronized boolean isGroupNotifications() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? json.optBoolean("groupNotifs", false) : false; // default false
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void incrementUpdateCount() {
        updateCount++;
    }

    public synchronized boolean isHistAllTime() {
        return json.optBoolean("histAllTime", false);
    }

    public synchronized boolean isHistPerms() {
        return json.optBoolean("histPerms", false);
    }

    /**
     * When no top-level "keepOn" exists, the value nested in the "live" object is read instead;
     * setKeepScreenOn writes the top-level key, which from then on takes precedence. Both default
     * to true.
     */
    public synchronized boolean isKeepScreenOn() {
        // Migration
        if (!json.has("keepOn")) {
            JSONObject jso = json.optJSONObject("live");
            if (jso != null) {
                return jso.optBoolean("keepOn", true);
            }
        }

        return json.optBoolean("keepOn", true);
    }

    public synchronized boolean isShowAds() {
        return json.optBoolean("ads", true);
    }

    /**
     * Registers the device with the server by sending device data, the full settings tree and the
     * complete push topic list, then records the outcome in State. Nothing is sent while no FCM
     * token is stored.
     */
    public synchronized void pushSettingsToServer() {
        final State s = State.getInstance();
        // Cleared and saved before the request, so a failed or unanswered request leaves the flag
        // false, and the next checkForFcmTokenChanges call pushes again.
        s.setNotifiedServerSubscription(false);
        s.save();

        String registrationId = s.getGcmRegId();
        boolean empty = (registrationId == null || registrationId.length() == 0);

        if (!empty) {
            String lang = AppUtils.resolveLanguage();
            try {
                JSONObject json = new JSONObject();
                json.put("app_id", "4dapp");
                json.put("lang", lang);
                json.put("push_channel", "fcm");
                json.put("push_token", s.getGcmRegId());
                json.put("status", 1);
                json.put("app_ver", DeviceInfo.getVersionCode());
                json.put("os_type", "and");
                json.put("os_ver", Build.VERSION.SDK_INT);
                json.putOpt("dev_manuf", Build.MANUFACTURER);
                json.putOpt("dev_brand", Build.BRAND);
                json.putOpt("dev_model", Build.MODEL);
                json.putOpt("id", s.getDeviceId());
                json.putOpt("secret", s.getSecret());

                json.put("app_settings", this.json);

                // The list always starts with ver_2, os_and and lang_<resolved language>, the same
                // fixed topics that updateFcmTopicSubscriptions subscribes on the device.
                JSONArray topics = new JSONArray();
                topics.put("ver_2");
                topics.put("os_and");
                topics.put("lang_" + lang);

                for (String topic : getTopics()) {
                    topics.put(topic);
                }

                // Process restypes separately
                Map<String, GameSettings> gameSettings = getAllGameSettings();
                for (Map.Entry<String, GameSettings> entry : gameSettings.entrySet()) {
                    String restype = entry.getKey();
                    GameSettings gs = entry.getValue();
                    // Only visible games add start_ and res_ topics here, and isNotifyStart also
                    // needs the end bit. For example flags 7 add start_<id> and res_<id>, flags 5
                    // add only res_<id>, and flags 6 add nothing because the visible bit is clear.
                    if (gs.isVisible()) {
                        if (gs.isNotifyStart()) {
                            topics.put("start_" + restype);
                        }
                        if (gs.isNotifyEnd()) {
                            topics.put("res_" + restype);
                        }
                    }
                }

                json.put("push_topics", topics);

                // The reply arrives through the callback; an exception while building the body is
                // caught below and only logged, leaving the notified flag false.
                ApiRequest.withJsonBody("/api/v1/sub/device", "POST", json).requestJson(new ApiRequest.JsonCallback() {
                    private void handleResponse(JSONObject responseJson) {
                        try {
                            // Only a status of "ok" marks the subscription as acknowledged; id and
                            // secret from the reply replace the stored ones only when present, and
                            // they are sent back as id and secret on the next push.
                            if ("ok".equals(responseJson.optString("status"))) { // success
                                State s = State.getInstance();
                                s.setNotifiedServerSubscription(true);

                                // deviceId and secret maybe null
                                String deviceId = responseJson.optString("id", null);
                                if (deviceId != null) {
                                    s.setDeviceId(deviceId);
                                }
                                String secret = responseJson.optString("secret", null);
                                if (secret != null) {
                                    s.setSecret(secret);
                                }
                                s.save();

                                AppUtils.showToastAsync(context.getString(R.string.set_updated), false);
                            } else {
                                AppUtils.showToastAsync(context.getString(R.string.set_problem_updating), false);
                            }
                        } catch (Throwable t) {
                            AppLogger.error(TAG, "Failed ot handle sub resp", t);
                        }
                    }

                    @Override
                    public void onError(int i, Throwable throwable) {
                        AppUtils.showToastAsync(context.getString(R.string.set_problem_updating), false);
                    }

                    // Moves reply handling onto the main thread, where State is updated and the
                    // toast is shown.
                    @Override
                    public void onSuccess(JSONObject responseJson) {
                        AppUtils.runOnMainThread(() -> {
                            handleResponse(responseJson);
                        });
                    }
                });

            } catch (Throwable t) {
                Log.w(TAG, "Failed to update server", t);
            }
        }
    }

    /**
     * Calls FirebaseMessaging subscribe/unsubscribe if necessary honouring:
     * - last push time
     * - last sub time
     */
    public synchronized void refreshFcmTopicSubscriptions() {
        // Subscriptions are re-applied only when a time limit is exceeded, as checked below, so
        // most calls make no FCM calls.
        Set<String> topics = getTopics();
        if (topics == null || topics.isEmpty()) {
            return;
        }

        // All times are milliseconds on the ServerClock; the renewal limits come from State as day
        // counts, so 7 days becomes 7 * 86,400,000 = 604,800,000 ms.
        final long now = ServerClock.getInstance().getCurrentTime();

        State s = State.getInstance();

        final long lastPushTime = s.getLastPushReceivedTime(); // the last time we received a push messages
        final long lastSubTime = s.getFcmSubscriptionUpdateTime();

        final long sinceLastPush = now - lastPushTime;
        final long sinceLastSub = now - lastSubTime;

        final long renewIfLastPushExceeds = s.getSubRenewDaysSinceLastPush() * 24 * 60 * 60 * 1000L;
        final long renewIfLastSubExceeds = s.getSubRenewDaysSinceLastUpdate() * 24 * 60 * 60 * 1000L;

        // -720000 ms is 12 minutes: a last subscription time more than 12 minutes in the future
        // counts as invalid and forces renewal, as does reaching the update limit.
        if (sinceLastSub < -720000 || sinceLastSub >= renewIfLastSubExceeds) { // renew if accidentally set to future time of elapsed duration is exceeded
            /* Renew since too much time has elapsed since our last renewal */
            updateFcmTopicSubscriptions();
        } else {
            if (sinceLastPush < -720000 || sinceLastPush >= renewIfLastPushExceeds) {
                /* Try renewing since too much time has elapsed since last push */

                /* Skip renewal if we recently renewed anyway */
                if (sinceLastSub > -720000 && sinceLastSub < renewIfLastPushExceeds) {
                    return;
                }

                updateFcmTopicSubscriptions();
            }
        }

    }

    /**
     * Removes the key without saving; getHistIgnoreGames then returns an empty set.
     */
    public synchronized void removeHistIgnoreGames() {
        json.remove("histIgnoreGames");
    }

    /**
     * Target of the delayed save posted by saveAsync.
     */
    private void saveNow() {
        save();
    }

    /**
     * Runs on the calling thread: persists under the lock taken by persistSettings, then notifies
     * listeners outside that lock.
     */
    public void save() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        persistSettings(prefs);
        notifyListeners();
    }

    /**
     * The runnable kept from the previous call, if any, is run first, then a new save is posted 10
     * ms later through MainHandlerUtil.
     */
    public void saveAsync() {
        if (pendingSave != null) {
            pendingSave.run();
        }
        pendingSave = MainHandlerUtil.postDelayedCancelable(this::saveNow, 10);
    }

    public synchronized void setCaching(boolean b) {
        putValue("caching", b);
    }

    /**
     * Stored as the number 3 or -1 rather than a boolean; these are the values isDevMode tells
     * apart.
     */
    public synchronized void setDevMode(boolean value) {
        putValue("devMode", value ? 3 : -1);
    }

    /**
     * An entry whose flags are all zero is removed instead of stored, so getAllGameSettings
     * refills it from defaults; the "games" object is created on first use.
     */
    public synchronized void setGameSettings(String id, GameSettings set) {
        try {
            JSONObject jso = json.optJSONObject("games");
            if (jso == null) {
                jso = new JSONObject();
                json.put("games", jso);
            }

            if (set.isEmpty()) {
                jso.remove(id);
            } else {
                jso.put(id, set.toJson());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void setGroupNotifications(boolean groupNotifications) {
        putValue("groupNotifs", groupNotifications);
    }

    public synchronized void setHistAllTime(boolean histAllTime) {
        putValue("histAllTime", histAllTime);
    }

    public synchronized void setHistFilterGames(Collection<String> gameIds) {
        putValue("histFilterGames", new JSONArray(gameIds));
    }

    /**
     * A null collection removes the key, so getHistFilterPrizes returns null again.
     */
    public synchronized void setHistFilterPrizes(Collection<String> gameIds) {
        if (gameIds == null) {
            json.remove("histFilterPrizes");
        } else {
            putValue("histFilterPrizes", new JSONArray(gameIds));
        }
    }

    public synchronized void setHistIgnoreGames(Collection<String> ignoredGameIds) {
        putValue("histIgnoreGames", new JSONArray(ignoredGameIds));
    }

    public synchronized void setHistPerms(boolean b) {
        putValue("histPerms", b);
    }

    public synchronized void setKeepScreenOn(boolean value) {
        putValue("keepOn", value);
    }

    public synchronized void setLanguage(String lang) {
        putValue("lang", lang);
    }

    /**
     * Replaces the whole "live" object with one holding only "sound", so a nested "keepOn" is
     * dropped and isKeepScreenOn then reads the top-level key or its default, true.
     */
    public synchronized void setLiveSettings(LiveSettings s) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("sound", s.playSound);
            putValue("live", jso);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike setGameSettings, entries are stored even when their flags are zero, so an org hidden
     * this way stays hidden instead of reverting to its default.
     */
    public synchronized void setOrgSettings(String id, OrgSettings set) {
        try {
            JSONObject jso = json.optJSONObject("orgs");
            if (jso == null) {
                jso = new JSONObject();
                json.put("orgs", jso);
            }
            jso.put(id, set.toJson());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void setPingTime(long value) {
        putValue("pingTime", value);
    }

    public synchronized void setServer(int server) {
        putValue("svr", server);
    }

    public synchronized void setShowAds(boolean showAds) {
        putValue("ads", showAds);
    }

    /**
     * A null collection is ignored and leaves the stored topics unchanged; an empty one stores an
     * empty array.
     */
    public synchronized void setTopics(Collection<String> topics) {
        if (topics != null) {
            putValue(KEY_TOPICS, new JSONArray(topics));
        }
    }

    /**
     * Writes the same keys that getWatchList reads; the list must not be null, since it is
     * iterated directly.
     */
    public synchronized void setWatchList(List<WatchEntry> watchList) {
        JSONArray ja = new JSONArray();
        for (WatchEntry we : watchList) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("perm", we.sortKeys);
                jso.put("num", we.key);
                jso.put("prizes", we.values);
                ja.put(jso);
            } catch (JSONException e) {
                AppLogger.error(TAG, "Error save watchlist", e);
            }
        }
        putValue("watchList", ja);
    }

    /**
     * Listeners are called only from notifyListeners, which runs after load, clear, fromString and
     * save, not after individual setters.
     */
    public synchronized void subscribe(SettingsListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns an independent deep copy made by serializing and re-parsing, so callers may change
     * it freely; if re-parsing fails, the live object is returned.
     */
    public synchronized JSONObject toJson() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            AppLogger.error(TAG, "Error", e);
            return json;
        }
    }

    @Override
    public synchronized String toString() {
        return this.json.toString(); // fastest but unsafe to set
    }

    public synchronized void unsubscribe(SettingsListener listener) {
        listeners.remove(listener);
    }

    /**
     * This calls FirebaseMessaging.subscribeToTopic so should only be called when really need to
     * Honours set subscription
     */
    public synchronized void updateFcmTopicSubscriptions() {
        final State s = State.getInstance();
        // Nothing is subscribed or unsubscribed while no FCM token is stored.
        if (s.getGcmRegId() == null || s.getGcmRegId().isEmpty()) {
            return;
        }
        FirebaseMessaging fm = FirebaseMessaging.getInstance();

        String lang = AppUtils.resolveLanguage();
        // Leaves exactly one lang_ topic from ALL_LANGUAGES subscribed, matching the lang_ topic
        // that pushSettingsToServer sends.
        updateLanguageTopics(fm, "lang_", lang, ALL_LANGUAGES);

        fm.subscribeToTopic("ver_2");
        fm.subscribeToTopic("os_and");

        /* Sub/unsub topics honouring Settings */
        Set<String> subscribedTopics = getTopics();
        // Each general topic is subscribed only if it is among the stored topics and, when it is
        // also a game id, that game's organisation is visible.
        Set<String> allTopics = getAllTopicsSet();
        Map<String, GameSettings> allSettings = getAllGameSettings();

        for (String topic : allTopics) {
            MagnumGame game = MagnumGame.findById(topic);
            // The provider is mapped with LotteryType.nameForCode here, and getOrgSettings falls
            // back to defaults for orgs with no stored entry.
            OrgSettings orgSettings = game == null ? null : getOrgSettings(LotteryType.nameForCode(game.provider));

            boolean subbed = subscribedTopics.contains(topic)
                    && (orgSettings == null || orgSettings.isVisible()); // Honour org in case we turn off a particular org

            // Each topic has its own try block, so one failing call does not stop the rest.
            try {
                if (subbed) {
                    fm.subscribeToTopic(topic);
                } else {
                    fm.unsubscribeFromTopic(topic);
                }
            } catch (Throwable t) {
                AppLogger.error(TAG, "Failed to update FCM sub/unsub for topic=" + topic, t);
            }
        }

        // Stamped before the game loop below; refreshFcmTopicSubscriptions measures sinceLastSub
        // from this value.
        s.setFcmSubscriptionUpdateTime(ServerClock.getInstance().getCurrentTime());
        s.save();

        // Subbed res_<res type> according to Settings too
        for (Map.Entry<String, GameSettings> entry : allSettings.entrySet()) {
            String restype = entry.getKey();
            GameSettings gs = entry.getValue();
            try {
                String topicRestypeEnd = "res_" + restype;
                if (gs.isNotifyEnd()) {
                    fm.subscribeToTopic(topicRestypeEnd);
                } else {
                    fm.unsubscribeFromTopic(topicRestypeEnd);
                }

                String topicRestypeStart = "start_" + restype;
                if (gs.isNotifyStart()) {
                    fm.subscribeToTopic(topicRestypeStart);
                } else {
                    fm.unsubscribeFromTopic(topicRestypeStart);
                }
            } catch (Throwable t) {
                AppLogger.error(TAG, "Failed to update FCM sub/unsub for restype=" + restype, t);
            }
        }
    }

    /**
     * Returns null before init has run.
     */
    public static Settings getInstance() {
        return _instance;
    }

    public static final String LANG_AUTO = "auto";
    public static final String LANG_MALAY = "ms";
    public static final String LANG_CHINESE = "zh";
    public static final String LANG_INDONESIAN = "in";
    public static final String LANG_ENGLISH = "en";
    /**
     * Order does not matter to updateLanguageTopics, which unsubscribes every entry except the
     * current language.
     */
    public static final String[] ALL_LANGUAGES = new String[]{LANG_ENGLISH, LANG_MALAY, LANG_INDONESIAN, LANG_CHINESE};

    /**
     * Value holder filled by getLiveSettings and written by setLiveSettings as {"sound":
     * playSound}.
     */
    public static class LiveSettings {
        public boolean playSound = true;
    }

    /**
     * Called with no arguments, so listeners read whatever they need back from the instance.
     */
    public interface SettingsListener {
        void settingsChanged();
    }

    /**
     * Bit-flag settings for one organisation, stored as {"f": flags}; only bit 1, visibility, is
     * defined.
     */
    public static final class OrgSettings {
        public static final int FLAG_VISIBLE = 1;

        public int flags;

        /**
         * Sets or clears the given bits and leaves the others alone; from flags 0, setFlag(1,
         * true) gives 1 and setFlag(1, false) returns it to 0.
         */
        private void setFlag(int i, boolean yes) {
            if (yes) {
                flags |= i;
            } else {
                flags &= ~i;
            }
        }

        /**
         * A null object or a missing "f" gives flags 0, which reads as hidden.
         */
        public static OrgSettings fromJson(JSONObject jso) {
            OrgSettings os = new OrgSettings();
            if (jso != null) {
                os.flags = jso.optInt("f", 0);
            }
            return os;
        }

        public JSONObject toJson() {
            JSONObject jso = new JSONObject();
            try {
                jso.put("f", flags);
            } catch (JSONException ex) {
                throw new RuntimeException(ex); // should not get here possibly
            }
            return jso;
        }

        public boolean isEmpty() {
            return flags == 0;
        }

        public boolean isVisible() {
            return (flags & FLAG_VISIBLE) != 0;
        }

        public final void setVisible(boolean b) {
            setFlag(FLAG_VISIBLE, b);
        }

    }

    /**
     * Bit-flag settings for one game, stored as {"f": flags}; each setter changes one bit, and a
     * value of 0 is what setGameSettings treats as removal.
     */
    public static final class GameSettings {

        /**
         * The bits are 1, 2, 4 and 8; for example visible with end notifications only is 1 | 4 =
         * 5.
         */
        public static final int FLAG_VISIBLE = 1;
        public static final int FLAG_NOTIFYSTART = 1 << 1;
        public static final int FLAG_NOTIFYEND = 1 << 2;
        public static final int FLAG_SPEAK = 1 << 3;

        public int flags;

        private void setFlag(int i, boolean yes) {
            if (yes) {
                flags |= i;
            } else {
                flags &= ~i;
            }
        }

        /**
         * A null object or a missing "f" gives 0, so every flag reads false.
         */
        public static GameSettings fromJson(JSONObject jso) {
            GameSettings gs = new GameSettings();
            if (jso != null) {
                gs.flags = jso.optInt("f", 0);
            }
            return gs;
        }

        public JSONObject toJson() {
            JSONObject jso = new JSONObject();
            try {
                jso.put("f", flags);
            } catch (JSONException ex) {
                throw new RuntimeException(ex); // should not get here possibly
            }
            return jso;
        }

        private boolean hasFlag(int i) {
            return (i & flags) != 0;
        }

        public boolean isEmpty() {
            return flags == 0;
        }

        /**
         * Whether we want to be notified when game has ended
         *
         * @return
         */
        public boolean isNotifyEnd() {
            return hasFlag(FLAG_NOTIFYEND);
        }

        /**
         * Whether we want to be notified when game has started
         *
         * @return
         */
        public boolean isNotifyStart() {
            // True only when both the start and end bits are set; flags 1 | 2 = 3 read as no start
            // notification because bit 4 is clear.
            return hasFlag(FLAG_NOTIFYEND) && hasFlag(FLAG_NOTIFYSTART);
        }

        /**
         * Whether we want to speak the results.
         *
         * @return
         */
        public boolean isSpeak() {
            return hasFlag(FLAG_SPEAK);
        }

        public boolean isVisible() {
            return (flags & FLAG_VISIBLE) != 0;
        }

        public void setNotifyEnd(boolean b) {
            setFlag(FLAG_NOTIFYEND, b);
        }

        public void setNotifyStart(boolean b) {
            setFlag(FLAG_NOTIFYSTART, b);
        }

        public void setSpeak(boolean b) {
            setFlag(FLAG_SPEAK, b);
        }

        public final void setVisible(boolean b) {
            setFlag(FLAG_VISIBLE, b);
        }

    }

}
