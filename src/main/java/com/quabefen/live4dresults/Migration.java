/*
 * Moves settings from the legacy live4dresults shared preferences into Settings and State once,
 * guarded by a migrated_to_ver marker kept in the same preferences. Both Settings and State
 * instances must already exist, since their getInstance results are used without checks. Per-game
 * settings are built from a fixed game list, the watchlist is parsed from JSON, scalar values are
 * copied with defaults, and both stores are saved before the marker is written and subscriptions
 * are pushed.
 */
package com.quabefen.live4dresults;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.AppLogger;
import unnamed.DeviceInfo;
import unnamed.WatchEntry;

public class Migration {
    public static final String TAG = "MIGRATION";

    /**
     * Returns true only when a migration ran. Throws JSONException if the stored watchlist is not
     * a JSON array; a malformed single entry is only logged and skipped.
     */
    public static boolean migrateLegacyPrefs(Context context) throws JSONException {
        String topicsStr;
        SharedPreferences prefs = context.getSharedPreferences("live4dresults", Context.MODE_PRIVATE);
        State state;
        Settings settings;

        if(!prefs.contains("topics")) {
            // probably not migrating.
            return false;
        }

        // Any stored marker, even 0, counts as done; only the absent default of -1 lets migration
        // go on.
        int migratedToVer = prefs.getInt("migrated_to_ver", -1);
        if(migratedToVer != -1) {
            // previously migrated already
            return false;
        }

        settings = Settings.getInstance();
        state = State.getInstance();
        settings.setLanguage(prefs.getString("lang", ""));

        // add necessary topics
        AppUtils.getCountryCode(context);
        String defaultTopics;
        if(AppUtils.isSingapore(context)) {
            defaultTopics = Settings.DEFAULT_RESTYPES_SG;
        } else {
            defaultTopics = Settings.DEFAULT_RESTYPES;
        }
        topicsStr = prefs.getString("topics", defaultTopics);
        Set<String> topics = AppUtils.parseCommaSet(topicsStr);

        String defaultGames = "magnum,magnum4djpg,magnumlife,pmp,pmp3p3d,toto,toto5d,toto6d,"+
                "totojp,sin4d,sintoto,sab,sab3d,sablotto,cashsweep,san,gd4d";
        Set<String> allGames = AppUtils.parseCommaSet(defaultGames);

        Set<String> migratedTopics = new HashSet<>();
        // Every listed game gets speech off and visibility on, and both notify flags follow
        // whether it was in the old topics. Each listed game is then removed from topics, so only
        // unlisted entries reach setTopics: old topics magnum,foo give magnum notifications, every
        // other listed game none, and topics {foo}.
        for(String currentGame : allGames) {
            Settings.GameSettings gameSettings = new Settings.GameSettings();
            gameSettings.setSpeak(false);
            gameSettings.setVisible(true);
            boolean isCheckedAlready = topics.contains(currentGame);
            gameSettings.setNotifyStart(isCheckedAlready);
            gameSettings.setNotifyEnd(isCheckedAlready);
            topics.remove(currentGame);
            migratedTopics.add(currentGame);
            settings.setGameSettings(currentGame, gameSettings);
        }

        ArrayList<WatchEntry> watchList;
        JSONObject watch;
        JSONArray watchArray;
        String watchStr = prefs.getString("watchlist", null);
        // A missing or empty watchlist leaves the current watch list untouched.
        if(watchStr != null && !watchStr.isEmpty()) {
            watchList = new ArrayList<>();
            watchArray = new JSONArray(watchStr);
            for(int i = 0; i < watchArray.length(); i++) {
                try {
                    watch = watchArray.getJSONObject(i);
                    WatchEntry we = new WatchEntry();
                    we.sortKeys = watch.getBoolean("permutations");
                    we.key = watch.getString("number");
                    we.values = watch.getString("prizes");
                    watchList.add(we);
                } catch (JSONException e) {
                    AppLogger.e(TAG, "Error load watchlist", e);
                }
            }
            settings.setWatchList(watchList);
        }

        settings.setTopics(topics);

        state.setGcmRegId(prefs.getString("reg_id", ""));
        // A missing version reads as Integer.MIN_VALUE, below any threshold, so the version checks
        // in MainActivity_orig.onCreate treat it as older than all of them.
        state.setAppVersion(prefs.getInt("app.version", Integer.MIN_VALUE));
        state.setConfiguredConfigurations(prefs.getBoolean("has_configured_notifications", false));
        state.setNotifiedServerSubscription(prefs.getBoolean("server_sub_notified", false));
        state.setSkippedVerCode(prefs.getInt("skipped_vercode", -1));
        state.setLastVersionCheckTime(prefs.getLong("last_vercheck_time", -1));
        settings.setDevMode(prefs.getBoolean("devmode", false));
        settings.setServer(prefs.getInt("svr", 0));
        settings.setHistIgnoreGames(AppUtils.parseCommaSet(prefs.getString("hist_ignore_topics", "")));
        settings.setHistPerms(prefs.getBoolean("hist_perms", false));

        // The marker is written after Settings and State are saved, so it never stands for data
        // that was not saved.
        settings.save();
        state.save();
        prefs.edit()
             .putInt("migrated_to_ver", DeviceInfo.getVersionCode())
             .apply();

        // Subscriptions and the server push run after the marker is written, so their outcome does
        // not decide whether migration repeats.
        settings.updateFcmTopicSubscriptions();
        settings.pushSettingsToServer();

        return true;
    }


}
