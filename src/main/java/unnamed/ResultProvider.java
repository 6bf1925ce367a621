/*
 * Keeps the latest draw result per game id, cached in memory and in a JSON file, and updates it
 * from full result fetches, milestone-based delta polls and live WebSocket deltas. Every feed ends
 * in publishResults, which picks newer results, stores them, posts start or end notifications for
 * today's draws and hands the changes to subscribers on the main thread. Per-org milestones in
 * State link the delta feeds: requests send the stored milestone, and a delta built on another one
 * triggers a poll instead. startLive and scheduleLiveShutdown drive a thread that reconnects,
 * polls on timers and disconnects after a deadline.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quabefen.live4dresults.Constants;
import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.SplashActivity;
import com.quabefen.live4dresults.State;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.InflaterInputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as one shared instance from getInstance. Most methods lock on that instance, and the socket
 * callbacks and the reconnect thread's deadline check also take this lock before changing the
 * connection fields.
 */
public class ResultProvider {
    /**
     * Gives every PendingIntent that opens the app its own request code, so an intent with
     * different extras never replaces the one behind an earlier notification, even with
     * FLAG_UPDATE_CURRENT set.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger();
    /**
     * Cached result of getNotificationStyle. 0 means not yet worked out, and every branch there
     * stores 1, 2 or 3, so the device checks run once per process.
     */
    private static int notificationStyle = 0;
    private static ResultProvider instance;
    private long fastRetryMs = 5_000L;        // Refresh interval while live is wanted but not connected
    /**
     * Fallback poll interval the reconnect thread uses when the socket is down and live updates
     * are not wanted.
     */
    private long disconnectedRetryMs = 60_000L;
    /**
     * Once this much time has passed since lastPongTime while connected, the reconnect thread
     * moves lastPongTime to now.
     */
    private long pingIntervalMs = 60_000L;
    /**
     * Receives the "dismiss" broadcast that each notification's delete intent sends, so the game's
     * key leaves notifiedKeys when the notification is swiped away.
     */
    private BroadcastReceiver dismissReceiver;
    /**
     * Game ids that currently have a result notification posted; the linked set keeps them in the
     * order they were added.
     */
    private LinkedHashSet<String> notifiedKeys;
    /**
     * True between startLive and scheduleLiveShutdown. It is volatile because the reconnect thread
     * reads it without the lock to pick its poll interval.
     */
    private volatile boolean liveWanted;
    private Context context;
    private Set<ResultsListener> resultSubscribers;
    private Set<NewNumberListener> numberListeners;
    /**
     * Set by onOpen and cleared on close, failure or disconnectLive. It decides whether each
     * reconnect pass tries to connect or only checks timers.
     */
    private boolean connected;
    private LiveConnectionListener connectionListener;
    private RequestActivityListener activityListener;
    /**
     * Current WebSocket. The close and failure callbacks compare against it to ignore events from
     * a socket that has already been replaced.
     */
    private WebSocket socket;
    /**
     * Game id to latest cached result. It stays null until loadRecentResults first runs, which
     * most readers call first.
     */
    private Map<String, DrawResult> recentResults;
    /**
     * Server-clock time of the last connect attempt. connectLive uses it to allow one attempt per
     * 10 seconds while a socket object exists; 0 lets the next attempt go straight through.
     */
    private long lastConnectAttempt;
    private LiveReconnectThread reconnectThread;
    /**
     * Makes the reconnect thread poll on its next pass. It is set when an open connection drops or
     * a delta cannot be applied.
     */
    private boolean refreshPending;
    /**
     * Number of fetches in flight. The steps from 0 to 1 and from 1 to 0 drive the busy and idle
     * callbacks.
     */
    private int activeRequestCount;
    private long connectedRefreshMs = 180_000L;    // Periodic refresh when WS connected
    /**
     * Server-clock time stamped when the socket opens and moved forward by the reconnect thread.
     */
    private long lastPongTime;
    /**
     * Server-clock time of the last delta request or live delta. The reconnect thread measures it
     * against its poll thresholds.
     */
    private long lastFetchTime;

    /**
     * loadRecentResults compares against this to keep a refresh for a corrupt cache from firing
     * within 10 seconds of it.
     */
    private long lastRefreshTime = 0L;
    /**
     * Server-clock time at which the reconnect thread disconnects and exits. -1, or any value at
     * or below 0, means no shutdown is scheduled.
     */
    private long disconnectDeadline = -1L;

    /**
     * Starts with the cache unloaded (null) so the first reader loads the file. It registers the
     * dismiss receiver on the given context for the object's lifetime; getInstance passes the
     * application context.
     */
    private ResultProvider(Context context) {
        this.context = context;
        resultSubscribers = new HashSet<>();
        numberListeners = new HashSet<>();
        recentResults = null;
        notifiedKeys = new LinkedHashSet<>();
        lastRefreshTime = 0L;

        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra "t" carries the game id set by the show*Notification methods. A
                // missing extra leaves the set unchanged.
                String game = intent.getStringExtra("t");
                synchronized (ResultProvider.this) {
                    if (game != null) {
                        notifiedKeys.remove(game);
                    }
                }
                Log.d("ResultProvider", "Dismissed notification");
            }
        };
        ContextCompat.registerReceiver(context, dismissReceiver, new IntentFilter("dismiss"), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Creates the instance on the first call with the application context, then loads the cached
     * results at once so the first caller already sees them. Later calls ignore their argument.
     */
    public static synchronized ResultProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ResultProvider(context.getApplicationContext());
            instance.initialLoad();
        }
        return instance;
    }

    /**
     * Runs listeners on the calling thread. The apply*Delta methods call it while holding the
     * lock, once for each field that goes from empty to a value.
     */
    private void notifyNewNumber(MagnumGame game, String date, String key, int index, Object newNumber) {
        for (NewNumberListener l : numberListeners) {
            l.onNewNumber(game, date, key, index, newNumber);
        }
    }

    public void initialLoad() {
        loadRecentResults();    // Load recent results
    }

    /**
     * Opens a new live socket, first dropping any existing one unless it was started less than 10
     * seconds ago. For a socket made at t=100000, a call at t=105000 gives diff 5000 and returns;
     * a call at t=112000 cancels and replaces it. A negative diff, from a clock set back, also
     * replaces it.
     */
    private synchronized void connectLive() {
        if (socket != null) {

            long diff = ServerClock.getInstance().getCurrentTime() - lastConnectAttempt;
            if (diff >= 0 && diff < 10000) {
                return;
            }

            socket.cancel();
            socket = null;
            connected = false;
        }

        Log.d("ResultProvider", "LIVE CONNECTING...");
        lastConnectAttempt = ServerClock.getInstance().getCurrentTime();

        // The topic list is the org ids from getWatchedMilestones, comma separated, plus the extra
        // dev topics in developer mode. The "at" parameter carries the current server time passed
        // through NativeKeys.encode.
        StringBuilder urlStr = new StringBuilder(Constants.API_WSLIVE_RESULT_URL);
        urlStr.append("/es?t=");

        int count = 0;
        for (String milestone : getWatchedMilestones().keySet()) {
            if (count++ > 0) {
                urlStr.append(',');
            }
            urlStr.append(AppUtils.urlEncode(milestone));
        }
        Settings.getInstance();
        if (Settings.safeIsDevMode()) {
            if (count++ > 0) {
                urlStr.append(',');
            }
            urlStr.append("dev,test");
        }
        urlStr.append("&at=").append(AppUtils.urlEncode(NativeKeys.encode(ServerClock.getInstance().getCurrentTime())));
        String url = urlStr.toString();

        final Request request = new Request.Builder().url(url).build();
        socket = ApiRequest.getHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d("ResultProvider", "LIVE CONNECTED");
                synchronized (ResultProvider.this) {
                    connected = true;
                    lastPongTime = ServerClock.getInstance().getCurrentTime();
                    if (connectionListener != null) {
                        connectionListener.onConnected();
                    }
                }
                if (Settings.safeIsDevMode()) {
                    AppUtils.showToastAsync("Live:Connected", true);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, final int code, final String reason) {
                Log.d("ResultProvider", "LIVE CLOSED: " + code + " " + reason);
                synchronized (ResultProvider.this) {
                    if (webSocket != socket) return; // a replaced socket's late close
                    // A drop from an open connection sets refreshPending so the reconnect thread
                    // polls at once for anything missed while down. An attempt that never opened
                    // does not set it.
                    boolean prev = connected;
                    connected = false;
                    lastConnectAttempt = 0L; // allow forcing new connect again asap
                    if (prev) {
                        refreshPending = true;
                    }
                    if (connectionListener != null) {
                        connectionListener.onDisconnected();
                    }
                }
                if (Settings.safeIsDevMode()) {
                    AppUtils.showToastAsync("Live:Closed code=" + code + ", reason=" + reason, true);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d("ResultProvider", "LIVE CLOSING: " + code + " " + reason);
                webSocket.close(1000, null);
                webSocket.cancel();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.d("ResultProvider", "LIVE FAILED " + t.getMessage());
                synchronized (ResultProvider.this) {
                    if (webSocket != socket) return; // a replaced socket's late failure
                    boolean prev = connected;
                    connected = false;
                    lastConnectAttempt = 0L; // allow forcing new connect again asap
                    if (prev) {
                        refreshPending = true;
                    }
                    if (connectionListener != null) {
                        connectionListener.onDisconnected();
                    }
                }

                if (Settings.safeIsDevMode()) {
                    try {
                        // The error response body is read only in developer mode, to show it in a
                        // toast.
                        String reason = response == null ? "" : response.body().string();
                        AppUtils.showToastAsync("Live:Disconnected: " + t.getMessage() + ", response=" + reason, true);
                    } catch (Throwable x) {
                        AppLogger.log("ResultProvider", "err");
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                ApiRequest.handleResponseBody(text, new ApiRequest.StringCallback() {
                    @Override
                    public void onSuccess(String body) {
                        FetchExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("ResultProvider", "LIVEDELTA: " + body);
                                try {
                                    // The body "p" is a keep-alive frame with no data. Anything
                                    // else must be a JSON object in the delta shape that
                                    // applyLiveDelta reads.
                                    if ("p".equals(body)) {
                                        if (Settings.safeIsDevMode()) {
                                            AppUtils.showToastAsync("Live:GotPing", true);
                                        }
                                        return;
                                    }
                                    if (Settings.safeIsDevMode()) {
                                        AppUtils.showToastAsync("Live:GotData:" + body, true);
                                    }

                                    JSONObject json = new JSONObject(body);
                                    applyLiveDelta(FetchReason.WSLIVE, json);
                                } catch (Throwable x) {
                                    AppLogger.error("ResultProvider", "Failed to parse/add delta via wslive", x);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int sc, Throwable x) {
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d("ResultProvider", "LIVEMESSAGE: " + bytes.hex());
            }
        });
    }

    /**
     * Appends each number the watch list matches to sb, separated by ", ", so watched numbers 1234
     * and 5678 give "1234, 5678". A null list adds nothing.
     */
    private final void appendWatchedNames(List<String> numbers, String ch, StringBuilder sb) {
        if (numbers == null) {
            return;
        }
        for (String n : numbers) {
            if (WatchListMatcher.getInstance().contains("m", n)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(n);
            }
        }
    }

    /**
     * Returns a bit set chosen by device brand and SDK level. Bit 0x01 lets the game's own icon be
     * the small icon, and bit 0x02 adds the game icon as the large icon. For one brand the value
     * is (v < 26 ? 1 : 0) | 2, so SDK 25 gives 3 and SDK 26 gives 2. Brands not listed fall to the
     * default of 2.
     */
    private int getNotificationStyle() {
        if (notificationStyle != 0) {
            return notificationStyle;
        }

        int v = Build.VERSION.SDK_INT;
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();

        switch (brand) {
            case "oppo":
                notificationStyle = 3;
                break;
            case "huawei":
                notificationStyle = 3;
                break;
            case "honor":
                notificationStyle = (v < 26 ? 1 : 0) | 2;
                break;
            case "samsung":
            case "zte":
                if (v < 27) {
                    notificationStyle = 1;
                } else {
                    // From SDK 27 on, one brand group is split by a vendor system feature: devices
                    // that report it get 1, the others get 2.
                    PackageManager pm = context.getPackageManager();
                    if (pm.hasSystemFeature("com.samsung.feature.samsung_experience_mobile")) {
                        notificationStyle = 1;
                    } else {
                        notificationStyle = 2;
                    }
                }
                break;
            case "vivo":
                notificationStyle = 2;
                break;
            case "realme":
                notificationStyle = 2;
                break;
            case "xiaomi":
            case "nokia":
            case "google":
            case "sony":
            case "asus":
            case "lenovo":
            case "tcl":
            default:
                notificationStyle = 2;
        }
        return notificationStyle;
    }

    /**
     * Builds a map of org id to stored milestone for the orgs followed here. Every org visible in
     * settings with a game from listGames(true) gets a key. Only orgs with a visible or notifying
     * game get their milestone from State; the rest stay null, and requests then send the org
     * without a milestone.
     */
    private synchronized Map<String, String> getWatchedMilestones() {
        State state = State.getInstance();
        Settings settings = Settings.getInstance();
        Map<String, String> out = new HashMap<>();

        Set<String> visibleOrgs = new HashSet<>(settings.getVisibleOrgIds(null));
        for (MagnumGame g : MagnumGame.listGames(true)) {
            if (!visibleOrgs.contains(g.provider)) {
                continue;
            }
            out.put(g.provider, null);
        }

        // Fill in the stored milestone of orgs that have visible or notifying games
        Map<String, Settings.GameSettings> gameSettings = settings.getAllGameSettings();
        for (Map.Entry<String, Settings.GameSettings> entry : gameSettings.entrySet()) {
            String gameCode = entry.getKey();
            Settings.GameSettings gameSetting = entry.getValue();
            if (gameSetting.isVisible() || gameSetting.isNotifyEnd() || gameSetting.isNotifyStart()) {
                MagnumGame game = MagnumGame.findById(gameCode);
                if (game != null && visibleOrgs.contains(game.provider)) {
                    // The milestone belongs to the org, so the lookup runs only while the org has
                    // no value yet.
                    String m = out.get(game.provider);
                    if (m == null) {
                        State.OrgState orgState = state.getOrgState(game.provider);
                        m = orgState == null ? null : orgState.milestone;
                        out.put(game.provider, m);
                    }
                }
            }
        }

        return out;
    }

    /**
     * Counts a request in; only the step from 0 to 1 posts onBusy to the main thread. Each call
     * must be matched by exactly one releaseRequest, which every fetch callback path below does.
     */
    private synchronized void acquireRequest() {
        if (activeRequestCount++ == 0) {
            if (activityListener != null) {
                AppUtils.runOnMainThread(() -> notifyRequestsBusy());
            }
        }
    }

    /**
     * Counts a request out. Reaching 0 posts an idle check to the main thread, and
     * notifyRequestsIdle checks the count again so a request begun in between keeps the busy
     * state.
     */
    private synchronized void releaseRequest() {
        if (--activeRequestCount == 0) {
            if (activityListener != null) {
                AppUtils.runOnMainThread(() -> notifyRequestsIdle());
            }
        }
    }

    private static boolean isMeaningfulChange(Object newVal, Object prev) {
        // "meaningful" only if the new value is non-empty, differs from the previous one,
        // and the previous one was absent/empty.
        if (newVal != null && newVal != JSONObject.NULL && !"".equals(newVal) && !newVal.equals(prev)) {
            // Examples: prev "" with new "1234" gives true. Prev "1234" with new "5678" gives
            // false, because a filled value is never reported again. Prev null with new
            // JSONObject.NULL gives false.
            return prev == null || prev == JSONObject.NULL || "".equals(prev);
        }
        return false;
    }

    /**
     * Merges a live or polled delta into per-game JSON, publishes the merged results and records
     * each org's new milestone. The delta maps org id to an object with "d" (draw date), "m" (new
     * milestone), an optional "pm" and "i", a list of game entries. Each game entry starts with
     * its sub-type, followed by field arrays: [name, value] for plain fields or [index, name,
     * value] for one slot of a number list. A missing "d" or "m" throws JSONException to the
     * caller.
     */
    public synchronized ArrayList<DrawResult> applyLiveDelta(FetchReason reason, JSONObject delta) throws JSONException {
        ArrayList<DrawResult> out = new ArrayList<>();

        // Only socket deltas stamp lastFetchTime here; fetchLatestResults stamps it when its
        // request is sent.
        if (reason == FetchReason.WSLIVE) {
            lastFetchTime = ServerClock.getInstance().getCurrentTime();
        }

        State state = State.getInstance();
        Map<String, String> watchedMilestones = getWatchedMilestones();

        boolean dirtyMilestones = false;
        Iterator<String> orgKeys = delta.keys();
        while (orgKeys.hasNext()) {
            String orgKey = orgKeys.next();
            JSONObject orgResult = delta.getJSONObject(orgKey);

            String refDate = orgResult.getString("d");
            String newMilestone = orgResult.getString("m");

            // Identify the date of the result from the delta
            String resultDate = null;
            // A delta builds on the milestone named by "pm". If that differs from the one stored
            // here, the local data cannot take the delta. This org and the ones after it are
            // left to a background poll, and the orgs merged before it are still published.
            String checkMilestone = orgResult.optString("pm", null);
            if (checkMilestone != null && !checkMilestone.equals(watchedMilestones.get(orgKey))) {
                refreshPending = true;
                fetchLatestResults(FetchReason.BACKGROUND_POLLER, null);
                break;
            }

            Map<String, JSONObject> outMap = new HashMap<>();
            JSONArray gameResults = orgResult.optJSONArray("i");
            int numResults = gameResults == null ? 0 : gameResults.length();
            // The first pass only looks for a date. It stops as soon as a supported game yields
            // one, either from its "_d" field or else from that game's cached result. Unsupported
            // sub-types are logged and skipped.
            for (int off = 0; resultDate == null && off < numResults; ++off) {
                JSONArray gameResult = gameResults.getJSONArray(off);
                String subType = gameResult.getString(0);

                MagnumGame game = MagnumGame.findByKey(orgKey, subType);
                if (game != null) {
                    int len = gameResult.length();
                    for (int i = 1; i < len; ++i) {
                        JSONArray arr = gameResult.getJSONArray(i);
                        Object fieldKey = arr.get(0);

                        if (!(fieldKey instanceof String)) {
                            continue;
                        }
                        String key = fieldKey.toString();
                        if (!"_d".equals(key)) {
                            continue;
                        }
                        Object val = arr.opt(1);
                        if (val == null) {
                            continue;
                        }
                        resultDate = val.toString();
                        // Dropping the cached entry means the second pass finds no record for this
                        // game, so it treats the game as a new draw and starts from an empty
                        // object. The loop stops here, so only the first game carrying "_d" is
                        // reset this way.
                        recentResults.remove(game.id);
                        break;
                    }
                    if (resultDate == null) {
                        loadRecentResults();
                        DrawResult olda = recentResults.get(game.id);
                        if (olda != null) {
                            resultDate = olda.getDate();
                        }
                    }
                } else {
                    AppLogger.log("ResultProvider", " Unsupported result type " + orgKey + "-" + subType);
                }
            }
            // Whatever the first pass found, the merge uses the org's "d" value; a date found that
            // differs is only logged.
            if (resultDate == null || !resultDate.equals(refDate)) {
                Log.w("ResultProvider", "Mismatch date " + resultDate + ", vs " + refDate);
                resultDate = refDate;
            }

            // Second pass: each supported game starts from a copy of its cached raw JSON when that
            // is for the same date, and from an empty object otherwise. Repeated entries for one
            // game merge into the same object through outMap.
            for (int off = 0; off < numResults; ++off) {
                JSONArray gameResult = gameResults.getJSONArray(off);
                String subType = gameResult.getString(0);

                MagnumGame game = MagnumGame.findByKey(orgKey, subType);
                if (game == null) {
                    AppLogger.log("ResultProvider", " Unsupported result type " + orgKey + "-" + subType);
                } else {
                    JSONObject result;

                    // isNewDraw is false whenever a cached record exists, even for an older date,
                    // so per-number callbacks fire only for games already in the cache.
                    boolean isNewDraw = true;
                    result = outMap.get(game.id);
                    if (result == null) {
                        loadRecentResults();
                        DrawResult rec = recentResults.get(game.id);
                        if (rec != null) {
                            isNewDraw = false;
                        }

                        if (rec != null && rec.getDate().equals(resultDate)) {
                            result = new JSONObject(rec.getRaw().toString());
                        } else {
                            result = new JSONObject();
                        }
                        outMap.put(game.id, result);
                    }
                    int len = gameResult.length();
                    for (int i = 1; i < len; ++i) {
                        JSONArray arr = gameResult.getJSONArray(i);
                        Object fieldKey = arr.get(0);
                        // A numeric first element addresses one slot of a list: [2, "main",
                        // "1234"] sets result.main[2] to "1234" and creates the list if it is
                        // absent. JSONArray.put pads the lower slots with null when the index is
                        // past the end.
                        if (fieldKey instanceof Number) {
                            int index = ((Number) fieldKey).intValue();
                            String k = arr.getString(1);
                            Object val = arr.opt(2);

                            JSONArray numArr = result.optJSONArray(k);
                            if (numArr == null) {
                                numArr = new JSONArray();
                                result.put(k, numArr);
                            }
                            Object prev = numArr.opt(index);
                            numArr.put(index, val);

                            if (!isNewDraw && isMeaningfulChange(val, prev)) {
                                notifyNewNumber(game, resultDate, k, index, val);
                            }
                        } else {
                            // Any other first element is a plain field name and overwrites that
                            // field. An absent value removes the field, since JSONObject.put with
                            // null removes the key.
                            String k = fieldKey.toString();
                            Object val = arr.opt(1);

                            Object prev = result.opt(k);
                            result.put(k, val);

                            if (!isNewDraw && isMeaningfulChange(val, prev)) {
                                notifyNewNumber(game, resultDate, k, -1, val);
                            }
                        }
                    }
                }
            }

            // Games whose merged JSON DrawResult.parse rejects (returns null) are left out of the
            // published list.
            for (Map.Entry<String, JSONObject> gameResultEntry : outMap.entrySet()) {
                DrawResult r = DrawResult.parse(gameResultEntry.getKey(), gameResultEntry.getValue());
                if (r != null) {
                    out.add(r);
                }
            }

            State.OrgState orgState = state.getOrgState(orgKey);
            if (orgState == null) {
                orgState = new State.OrgState();
            }
            // Milestones compare without regard to case. State is saved once at the end, and only
            // if some org's milestone changed. setOrgState still runs for every org, so a missing
            // OrgState gets created.
            if (newMilestone != null && !newMilestone.equalsIgnoreCase(orgState.milestone)) {
                orgState.milestone = newMilestone;
                dirtyMilestones = true;
            }

            state.setOrgState(orgKey, orgState);
        }

        // Process new results
        publishResults(reason, out);

        if (dirtyMilestones) {
            state.save();
        }
        return out;
    }

    /**
     * Does the same merge as applyLiveDelta, except that finding a "_d" date in the first pass
     * does not drop the game's cached entry. A game with a cached record therefore keeps its raw
     * JSON as the base when the dates agree, and it still counts as an existing draw for
     * per-number callbacks.
     */
    public synchronized ArrayList<DrawResult> applyDelta(FetchReason reason, JSONObject delta) throws JSONException {
        ArrayList<DrawResult> out = new ArrayList<>();

        if (reason == FetchReason.WSLIVE) {
            lastFetchTime = ServerClock.getInstance().getCurrentTime();
        }

        State state = State.getInstance();
        Map<String, String> watchedMilestones = getWatchedMilestones();

        boolean dirtyMilestones = false;
        Iterator<String> orgKeys = delta.keys();
        while (orgKeys.hasNext()) {
            String orgKey = orgKeys.next();
            JSONObject orgResult = delta.getJSONObject(orgKey);

            String refDate = orgResult.getString("d");
            String newMilestone = orgResult.getString("m");

            // Identify the date of the result from the delta
            String resultDate = null;
            String checkMilestone = orgResult.optString("pm", null);
            if (checkMilestone != null && !checkMilestone.equals(watchedMilestones.get(orgKey))) {
                refreshPending = true;
                fetchLatestResults(FetchReason.BACKGROUND_POLLER, null);
                break;
            }

            Map<String, JSONObject> outMap = new HashMap<>();
            JSONArray gameResults = orgResult.optJSONArray("i");
            int numResults = gameResults == null ? 0 : gameResults.length();
            for (int off = 0; resultDate == null && off < numResults; ++off) {
                JSONArray gameResult = gameResults.getJSONArray(off);
                String subType = gameResult.getString(0);

                MagnumGame game = MagnumGame.findByKey(orgKey, subType);
                if (game != null) {
                    int len = gameResult.length();
                    for (int i = 1; i < len; ++i) {
                        JSONArray arr = gameResult.getJSONArray(i);
                        Object fieldKey = arr.get(0);

                        if (!(fieldKey instanceof String)) {
                            continue;
                        }
                        String key = fieldKey.toString();
                        if (!"_d".equals(key)) {
                            continue;
                        }
                        Object val = arr.opt(1);
                        if (val == null) {
                            continue;
                        }
                        resultDate = val.toString();
                        break;
                    }
                    if (resultDate == null) {
                        loadRecentResults();
                        DrawResult olda = recentResults.get(game.id);
                        if (olda != null) {
                            resultDate = olda.getDate();
                        }
                    }
                } else {
                    AppLogger.log("ResultProvider", " Unsupported result type " + orgKey + "-" + subType);
                }
            }
            if (resultDate == null || !resultDate.equals(refDate)) {
                Log.w("ResultProvider", "Mismatch date " + resultDate + ", vs " + refDate);
                resultDate = refDate;
            }

            for (int off = 0; off < numResults; ++off) {
                JSONArray gameResult = gameResults.getJSONArray(off);
                String subType = gameResult.getString(0);

                MagnumGame game = MagnumGame.findByKey(orgKey, subType);
                if (game == null) {
                    AppLogger.log("ResultProvider", " Unsupported result type " + orgKey + "-" + subType);
                } else {
                    JSONObject result;

                    boolean isNewDraw = true;
                    result = outMap.get(game.id);
                    if (result == null) {
                        loadRecentResults();
                        DrawResult rec = recentResults.get(game.id);
                        if (rec != null) {
                            isNewDraw = false;
                        }

                        if (rec != null && rec.getDate().equals(resultDate)) {
                            result = new JSONObject(rec.getRaw().toString());
                        } else {
                            result = new JSONObject();
                        }
                        outMap.put(game.id, result);
                    }
                    int len = gameResult.length();
                    for (int i = 1; i < len; ++i) {
                        JSONArray arr = gameResult.getJSONArray(i);
                        Object fieldKey = arr.get(0);
                        if (fieldKey instanceof Number) {
                            int index = ((Number) fieldKey).intValue();
                            String k = arr.getString(1);
                            Object val = arr.opt(2);

                            JSONArray numArr = result.optJSONArray(k);
                            if (numArr == null) {
                                numArr = new JSONArray();
                                result.put(k, numArr);
                            }
                            Object prev = numArr.opt(index);
                            numArr.put(index, val);

                            if (!isNewDraw && isMeaningfulChange(val, prev)) {
                                notifyNewNumber(game, resultDate, k, index, val);
                            }
                        } else {
                            String k = fieldKey.toString();
                            Object val = arr.opt(1);

                            Object prev = result.opt(k);
                            result.put(k, val);

                            if (!isNewDraw && isMeaningfulChange(val, prev)) {
                                notifyNewNumber(game, resultDate, k, -1, val);
                            }
                        }
                    }
                }
            }

            for (Map.Entry<String, JSONObject> r : outMap.entrySet()) {
                DrawResult gr = DrawResult.parse(r.getKey(), r.getValue());
                if (gr != null) {
                    out.add(gr);
                }
            }

            State.OrgState orgState = state.getOrgState(orgKey);
            if (orgState == null) {
                orgState = new State.OrgState();
            }
            if (newMilestone != null && !newMilestone.equalsIgnoreCase(orgState.milestone)) {
                orgState.milestone = newMilestone;
                dirtyMilestones = true;
            }

            state.setOrgState(orgKey, orgState);
        }

        // Process new results
        publishResults(reason, out);

        if (dirtyMilestones) {
            state.save();
        }
        return out;
    }

    /**
     * Takes a Base64, zlib-compressed JSON object of results keyed by game id, as decodeResults
     * reads it. A null or empty decode publishes nothing.
     */
    public void addEncodedResults(FetchReason reason, String resultsStr) {
        ArrayList<DrawResult> results = decodeResults(resultsStr);
        if (results == null || results.isEmpty()) {
            return;
        }
        publishResults(reason, results);
    }

    /**
     * Publishes a plain JSON object of results keyed by game id. Publishing only follows a full
     * parse, so on a parse error nothing from the payload is published and the error is logged.
     */
    public void addJsonResults(FetchReason reason, String resultPayload) {
        ArrayList<DrawResult> out = new ArrayList<>();
        try {
            parseResultJson(resultPayload, out);
            publishResults(reason, out);
        } catch (Exception x) {
            Log.w("ResultProvider", "Failed to add json result", x);
        }
    }

    /**
     * Decides for each result whether to store it, notify about it and report it. Results dated
     * after today are skipped; dates compare as strings, so this holds only if their format sorts
     * by day as text. Changes are saved once, and subscribers get a map of type to result on the
     * main thread.
     */
    public synchronized void publishResults(FetchReason reason, Collection<DrawResult> newResults) {
        loadRecentResults();
        final String today = ServerClock.getInstance().getCurrentDate();

        Map<String, DrawResult> notify = new HashMap<>();
        boolean savedChanges = false;
        boolean included = false;
        // prevMatch is true only for the first notification posted in a call and false for every
        // later one. Each lambda copies it into f because the variable changes afterward.
        boolean prevMatch = true;
        for (DrawResult newResult : newResults) {
            if (today.compareTo(newResult.getDate()) < 0) {
                continue; // Skip results dated after today
            }

            String type = newResult.getType();
            DrawResult oldResult = recentResults.get(type);
            boolean isUpdate;           // Newer or updated result
            boolean replaceWithOlder;   // Older draw that still replaces the cached one
            boolean shouldNotify;
            // Case by case: a newer date is stored and may notify. An older date replaces the
            // cached one unless this is a PAST fetch, and it never notifies. A game with no cached
            // result is stored without notifying.
            if (oldResult != null) {
                int cmp = newResult.getDate().compareTo(oldResult.getDate());
                if (cmp > 0) { // Newer date
                    shouldNotify = FetchReason.shouldNotifyNewResult(reason);
                    replaceWithOlder = false;
                    isUpdate = true;
                } else if (cmp < 0) {  // Older date
                    replaceWithOlder = reason != FetchReason.PAST;
                    isUpdate = false;
                    shouldNotify = false;
                } else {
                    // Same date, can be updates
                    long newCreated = newResult.getStartTime();
                    long oldCreated = oldResult.getStartTime();
                    int newCounter = newResult.getRaw().optInt("_n", -1);
                    int oldCounter = -1;
                    JSONObject oldRaw = oldResult.getRaw();
                    if (oldRaw != null) {
                        oldCounter = oldRaw.optInt("_n", -1);
                    }

                    // On the same date, the new result counts as an update if its "_n" counter or
                    // its start time is higher; a missing counter reads as -1. Only the step from
                    // an unsettled cached result to a settled new one forces an update and a
                    // possible notification, so repeated settled copies do not notify again.
                    isUpdate = newCounter > oldCounter || newCreated > oldCreated;
                    if (oldResult.isSettled() || !newResult.isSettled()) {
                        replaceWithOlder = false;
                        shouldNotify = false;
                    } else {
                        shouldNotify = FetchReason.shouldNotifyNewResult(reason);
                        replaceWithOlder = false;
                        isUpdate = true;
                    }
                }
            } else {
                replaceWithOlder = false;
                isUpdate = true;
                shouldNotify = false;
            }

            if (isUpdate || replaceWithOlder) {
                // PAST results never enter the cache but still set savedChanges, so the unchanged
                // cache is written again.
                if (reason != FetchReason.PAST) {
                    recentResults.put(type, newResult);
                }
                savedChanges = true;
            }
            // PAST and REFRESH fetches report every result to subscribers, changed or not. Other
            // reasons report only stored changes.
            if (isUpdate || replaceWithOlder || reason == FetchReason.PAST || reason == FetchReason.REFRESH) {
                notify.put(type, newResult);
                included = true;
            }
            // A notification needs a notifying reason and a draw dated today. A settled result
            // posts the end notification and an open one the start notification, both on the main
            // thread.
            if (shouldNotify && today.equals(newResult.getDate())) {
                if (newResult.isSettled()) {
                    boolean f = prevMatch;
                    AppUtils.runOnMainThread(() -> postEndNotification(reason, type, newResult, f));
                } else if (newResult.isOpen()) {
                    boolean f = prevMatch;
                    AppUtils.runOnMainThread(() -> postStartNotification(reason, newResult, type, f));
                }
                prevMatch = false;
            }
        }
        if (savedChanges) {
            saveRecentResults();
        }

        // Subscribers are copied under the lock and called later on the main thread, so adding or
        // removing one during a callback does not disturb the loop. PAST and REFRESH reach
        // subscribers even with an empty map.
        if (included || reason == FetchReason.PAST || reason == FetchReason.REFRESH) {
            ArrayList<ResultsListener> temp = new ArrayList<>(resultSubscribers);
            AppUtils.runOnMainThread(() -> notifyResultSubscribers(temp, reason, notify));
        }
    }

    /**
     * Rebuilds an open connection, which reads the watched orgs into the URL again. It does
     * nothing while disconnected and leaves that case to the reconnect thread.
     */
    public synchronized void reconnectLive() {
        if (connected) {
            disconnectLive();
            connectLive();
        }
    }

    /**
     * Sends a normal close (1000) and then cancels; if close throws, cancel still runs. socket is
     * cleared here, so late callbacks from this socket are ignored: no refresh is flagged and no
     * listener hears of this disconnect.
     */
    private synchronized void disconnectLive() {
        if (socket != null) {
            if (Settings.safeIsDevMode()) {
                AppUtils.showToastAsync("Live:Disconnecting", true);
            }
            try {
                socket.close(1000, null);
                socket.cancel();
            } catch (Throwable x) {
                socket.cancel();
            }
            socket = null;
            connected = false;
            lastConnectAttempt = 0L; // allow forcing new connect again asap
        }
    }

    /**
     * Empties the memory and file cache and forgets every org milestone and the once-per-day start
     * notification flags. The next delta poll then sends orgs without milestones, and start
     * notifications may fire again today.
     */
    public synchronized void clearResults() {
        loadRecentResults();
        recentResults.clear();
        saveRecentResults();
        State state = State.getInstance();
        state.clearOrgStates();
        for (MagnumGame game : MagnumGame.listGames(true)) {
            state.clearTaskDoneFlag("notStart:" + game.id);
        }
        state.save();
    }

    /**
     * Polls for deltas since the stored milestones and applies them with applyLiveDelta. For
     * REFRESH it first starts a full fetchResults that owns the callback, then sends the delta
     * request without milestones and with no callback. A failed BACKGROUND_POLLER request retries
     * as REFRESH with the same callback. It returns true in every case.
     */
    public synchronized boolean fetchLatestResults(FetchReason reason, ResultRequestCallback callback) {
        if (reason == FetchReason.REFRESH) {
            fetchResults(reason, null, null, callback);
            callback = null;
        }
        final ResultRequestCallback finalCallback = callback;

        Log.d("ResultProvider", "FETCH LATESTD");

        acquireRequest();

        Map<String, String> milestones = getWatchedMilestones();

        Settings settings = Settings.getInstance();

        // Example with org A at milestone 7 and org B with none: /api/v1/res/d?prog=1&o=A-7,B, and
        // under REFRESH the same orgs give o=A,B. The order follows the map's iteration.
        boolean includeMilestone = reason != FetchReason.REFRESH;
        StringBuilder uri = new StringBuilder();
        uri.append("/api/v1/res/d");
        uri.append('?');
        uri.append("prog=1");
        uri.append('&');
        uri.append("o=");

        int count = 0;
        for (Map.Entry<String, String> e : milestones.entrySet()) {
            if (count++ > 0) {
                uri.append(',');
            }
            uri.append(AppUtils.urlEncode(e.getKey()));
            if (includeMilestone) {
                String milestone = e.getValue();
                if (milestone != null) {
                    uri.append('-').append(AppUtils.urlEncode(milestone));
                }
            }
        }

        String url = uri.toString();
        // Stamped when the request is sent, so the reconnect thread counts its poll intervals from
        // here whether or not the request succeeds.
        lastFetchTime = ServerClock.getInstance().getCurrentTime();

        ApiRequest.get(url).requestJson(new ApiRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject deltaObj) {
                try {
                    FetchReason r = reason;

                    // applyLiveDelta runs on the request callback's thread and takes the lock
                    // itself. After a REFRESH, the whole cache is then pushed to subscribers on
                    // the main thread.
                    ArrayList<DrawResult> partialResults = applyLiveDelta(reason, deltaObj);

                    if (r == FetchReason.REFRESH) {
                        AppUtils.runOnMainThread(() -> dispatch(r));
                    }
                    if (finalCallback != null) {
                        finalCallback.onSuccess(partialResults);
                    }
                } catch (Throwable x) {
                    // Every path releases the request exactly once: the finally here on failure,
                    // and the line after the try on success.
                    try {
                        Log.e("ResultProvider", "Fetch delta failed", x);
                        if (finalCallback != null) {
                            finalCallback.onFailure(x);
                        }
                    } finally {
                        releaseRequest();
                    }
                    return;
                }
                releaseRequest();
            }

            private void dispatch(FetchReason r) {
                notifySubscribers(r);
            }

            @Override
            public void onError(int sc, Throwable x) {
                Log.e("ResultProvider", "Fetch delta failed. sc=" + sc, x);

                // Released before any retry, and the retry acquires its own count.
                releaseRequest();
                if (reason == FetchReason.BACKGROUND_POLLER) {
                    fetchLatestResults(FetchReason.REFRESH, finalCallback);
                } else {
                    if (finalCallback != null) {
                        finalCallback.onFailure(x);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Fetches full results for the visible orgs among settingsOrgs, optionally for one date. It
     * publishes them on the main thread, while the callback gets them on the thread running the
     * request callback. The callback's list may be null when the payload has no usable results
     * field, or it may be empty.
     */
    public synchronized void fetchResults(FetchReason reason, List<String> settingsOrgs, String date, ResultRequestCallback callback) {
        Settings settings = Settings.getInstance();

        Collection<String> orgs = settings.getVisibleOrgIds(settingsOrgs);

        acquireRequest();
        StringBuilder uri = new StringBuilder();
        uri.append("/api/v1/res");
        uri.append('?');
        uri.append("prog=1").append('&');
        uri.append("live=1").append('&');
        // With no visible orgs, no o= parameter is added. The date is URL-encoded as UTF-8.
        if (orgs != null && orgs.isEmpty() == false) {
            uri.append("o=");
            int count = 0;
            for (String org : orgs) {
                if (count++ > 0) {
                    uri.append(',');
                }
                uri.append(org);
            }
        }
        if (date != null) {
            uri.append('&').append("d=");
            try {
                uri.append(URLEncoder.encode(date, "UTF-8"));
            } catch (UnsupportedEncodingException x) {
            }
        }

        ApiRequest.get(uri.toString()).requestString(new ApiRequest.StringCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    ArrayList<DrawResult> results = parseResultPayload(body);

                    if (results != null && results.isEmpty() == false) {
                        // Publishing is posted to the main thread, so the callback can run before
                        // the cache holds these results.
                        AppUtils.runOnMainThread(() -> publish(reason, results));
                        if (callback != null) {
                            callback.onSuccess(results);
                        }
                    } else if (callback != null) {
                        callback.onSuccess(results);
                    }
                } catch (Throwable x) {
                    try {
                        AppLogger.error("ResultProvider", "Cannot deserialize result from string", x);
                        if (callback != null) {
                            callback.onFailure(x);
                        }
                    } finally {
                        releaseRequest();
                    }
                    return;
                }
                releaseRequest();
            }

            @Override
            public void onError(int sc, Throwable x) {
                Log.e("ResultProvider", "Fetch result failed. sc=" + sc, x);

                releaseRequest();
                if (callback != null) {
                    callback.onFailure(x);
                }
            }

            private void publish(FetchReason reason, ArrayList<DrawResult> results) {
                publishResults(reason, results);
            }
        });
    }

    /**
     * An older form of fetchResults that reports through a tagged listener. With orgs or a date,
     * it builds the full results URL from the orgs given, as they are, without settings filtering.
     * With neither, it uses the poll endpoint for BACKGROUND_POLLER and the latest-results
     * endpoint for every other reason.
     */
    @Deprecated
    public synchronized void fetchLegacyResults(FetchReason reason, String tag, List<String> settingsOrgs, String date, LegacyResultsListener listener) {
        acquireRequest();
        String uri;

        if (settingsOrgs != null || date != null) {
            uri = "/api/v1/res";
            uri += '?';
            uri += "prog=1";
            uri += '&';
            uri += "live=1";
            if (settingsOrgs != null) {
                uri += '&' + "o=";
                int count = 0;
                for (String org : settingsOrgs) {
                    if (count++ > 0) {
                        uri += ',';
                    }
                    uri += org;
                }
            }
            if (date != null) {
                uri += '&' + "d=";
                try {
                    uri += URLEncoder.encode(date, "UTF-8");
                } catch (UnsupportedEncodingException x) {
                }
            }
        } else {
            if (reason == FetchReason.BACKGROUND_POLLER) {
                uri = Constants.API_POLL_RESULT_URL;
            } else {
                uri = Constants.API_LATEST_RESULT_URL;
            }
        }

        ApiRequest.get(uri).requestString(new ApiRequest.StringCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    ArrayList<DrawResult> results = parseResultPayload(body);

                    if (results != null && results.isEmpty() == false) {
                        AppUtils.runOnMainThread(() -> publish(reason, results));
                        if (listener != null) {
                            listener.onResultsReceived(reason, tag, results);
                        }
                    } else if (listener != null) {
                        listener.onResultsReceived(reason, tag, results);
                    }
                } catch (Throwable x) {
                    try {
                        AppLogger.error("ResultProvider", "Cannot deserialize result from string", x);
                        if (listener != null) {
                            listener.onResultsFailed(reason, tag, x);
                        }
                    } finally {
                        releaseRequest();
                    }
                    return;
                }
                releaseRequest();
            }

            private void publish(FetchReason reason, ArrayList<DrawResult> results) {
                publishResults(reason, results);
            }

            @Override
            public void onError(int sc, Throwable x) {
                Log.e("ResultProvider", "Fetch result failed. sc=" + sc, x);

                releaseRequest();
                if (listener != null) {
                    listener.onResultsFailed(reason, tag, x);
                }
            }
        });
    }

    /**
     * Reverses the compact form: Base64 text is zlib-inflated, read as UTF-8 and parsed as a JSON
     * object keyed by game id. Any failure on the way returns null instead of a partial list,
     * while results that DrawResult.parse rejects are just left out.
     */
    private static ArrayList<DrawResult> decodeResults(String resultsStr) {
        ArrayList<DrawResult> array = new ArrayList<>();
        try {
            byte[] raw = Base64.decode(resultsStr, Base64.DEFAULT);
            InputStream in2 = new InflaterInputStream(new ByteArrayInputStream(raw));

            InputStreamReader in3 = new InputStreamReader(in2, "UTF-8");

            StringBuilder sb = new StringBuilder();
            char[] buff = new char[1024];
            int ch;
            while ((ch = in3.read(buff)) > 0) {
                sb.append(buff, 0, ch);
            }
            in3.close();

            String json = sb.toString();
            parseResultJson(json, array);
        } catch (Exception x) {
            AppLogger.error("ResultProvider", "Failed to parse results", x);
            return null;
        }

        return array;
    }

    /**
     * The payload's "results" field may be a compressed string (decodeResults), an object keyed by
     * game id, or an array of objects that name their game in "_g". Any other type, or a missing
     * field, gives null. In the array form a bad entry is logged and skipped, and the rest are
     * kept.
     */
    private static ArrayList<DrawResult> parseResultPayload(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);
        Object value = root.opt("results");
        if (value instanceof String) {
            return decodeResults((String) value);
        }

        if (value instanceof JSONObject) {
            JSONObject resultObj = (JSONObject) value;
            ArrayList<DrawResult> out = new ArrayList<>();
            parseResultObject(resultObj, out);
            return out;
        }

        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            ArrayList<DrawResult> out = new ArrayList<>();
            int len = arr.length();
            for (int i = 0; i < len; ++i) {
                JSONObject ro = arr.optJSONObject(i);
                String type = ro.optString("_g", null);
                if (type != null) {
                    try {
                        DrawResult r = DrawResult.parse(type, ro);
                        if (r != null) {
                            out.add(r);
                        }
                    } catch (Throwable x) {
                        AppLogger.error("ResultProvider", "Error parsing result", x);
                    }
                }
            }
            return out;
        }

        return null;
    }

    /**
     * Each key is a game id whose value must be an object; a value that is not an object throws
     * and ends the whole parse.
     */
    private static void parseResultObject(JSONObject result, List<DrawResult> outList) throws JSONException {
        Iterator<String> it = result.keys();
        while (it.hasNext()) {
            String type = it.next();

            JSONObject resultObj = result.getJSONObject(type);
            DrawResult r = DrawResult.parse(type, resultObj);
            if (r != null) {
                outList.add(r);
            }
        }
    }

    private static void parseResultJson(String json, List<DrawResult> outList) throws JSONException {
        parseResultObject(new JSONObject(json), outList);
    }

    /**
     * Sends a copy of the whole cache to every subscriber on the caller's thread, with the lock
     * held throughout; a failing subscriber is logged and the rest still run. It reads
     * recentResults directly, so the cache must already be loaded.
     */
    public synchronized void notifySubscribers(FetchReason reason) {
        Map<String, DrawResult> temp = new HashMap<>(recentResults);

        ArrayList<ResultsListener> temp2;
        synchronized (this) {
            temp2 = new ArrayList<>(resultSubscribers);
        }
        for (ResultsListener l : temp2) {
            try {
                l.onResults(reason, temp);
            } catch (Throwable x) {
                AppLogger.error("ResultProvider", "Result subscriber fail", x);
            }
        }
    }

    /**
     * Filters the cache by each game's provider. A null org set returns every cached result, and
     * cached ids with no known game are left out.
     */
    public synchronized Map<String, DrawResult> getResultsForOrgs(Set<String> orgs) {
        loadRecentResults();

        Map<String, DrawResult> results = new HashMap<>();
        if (orgs == null) {
            results.putAll(recentResults);
        } else {
            for (String gameCode : recentResults.keySet()) {
                MagnumGame game = MagnumGame.findById(gameCode);
                if (game != null && orgs.contains(game.provider)) {
                    results.put(gameCode, recentResults.get(gameCode));
                }
            }
        }
        return results;
    }

    /**
     * An id with no cached result maps to null, so callers must check values and not just keys. A
     * null collection returns the whole cache.
     */
    public synchronized Map<String, DrawResult> getResultsByIds(Collection<String> gameIds) {
        loadRecentResults();

        Map<String, DrawResult> results = new HashMap<>();
        if (gameIds == null) {
            results.putAll(recentResults);
        } else {
            for (String gameCode : gameIds) {
                results.put(gameCode, recentResults.get(gameCode));
            }
        }
        return results;
    }

    /**
     * Loads the cache once. It reads the copy in the files directory, or the one in the cache
     * directory if that is missing, and leaves an empty map when neither exists. The map is
     * assigned before reading, so a nested call returns at once. An entry that DrawResult.parse
     * returns null for starts a REFRESH, subject to the 10-second check against lastRefreshTime;
     * entries that throw are only logged.
     */
    private synchronized void loadRecentResults() {
        if (recentResults != null) {
            return;
        }
        recentResults = new HashMap<>();

        File recentResultsFile = new File(context.getFilesDir(), "recent_resultsv2");
        if (recentResultsFile.exists() == false) {
            recentResultsFile = new File(context.getCacheDir(), "recent_resultsv2");
            if (recentResultsFile.exists() == false) {
                return;
            }
        }

        boolean parseErr = false;
        try {
            String str = FileText.readText(recentResultsFile, "UTF-8");
            JSONObject map = new JSONObject(str);
            Iterator<String> it = map.keys();
            while (it.hasNext()) {
                String key = it.next();

                try {
                    JSONObject resultObj = map.getJSONObject(key);
                    DrawResult result = DrawResult.parse(key, resultObj);
                    if (result != null) {
                        recentResults.put(key, result);
                    } else {
                        parseErr = true;
                    }
                } catch (Throwable x) {
                    AppLogger.error("ResultProvider", "Failed to deserialize result", x);
                }
            }
        } catch (Throwable x) {
            AppLogger.error("ResultProvider", "Failed to load results file", x);
        }

        // We have parse errors, fetch results which should replace any failed records
        if (parseErr && ServerClock.getInstance().getCurrentTime() - lastRefreshTime >= 10000L) {
            fetchLatestResults(FetchReason.REFRESH, null);
        }
    }

    /**
     * Writes the whole cache as one JSON object keyed by game id, always into the files directory,
     * so a copy in the cache directory is only ever read. A result that fails to serialize is left
     * out, and any other failure is logged.
     */
    private synchronized void saveRecentResults() {
        File recentResultsFile = new File(context.getFilesDir(), "recent_resultsv2");

        JSONObject wr = new JSONObject();
        try {
            for (Map.Entry<String, DrawResult> e : recentResults.entrySet()) {
                String type = e.getKey();
                DrawResult result = e.getValue();

                try {
                    JSONObject resultObj = result.toJson();
                    wr.putOpt(type, resultObj);
                } catch (JSONException x) {
                    AppLogger.error("ResultProvider", "Failed to serialize result to json", x);
                }
            }
            FileText.writeText(recentResultsFile, wr.toString(), "UTF-8");
        } catch (Throwable x) {
            AppLogger.error("ResultProvider", "Failed to save recent results", x);
        }
    }

    /**
     * Runs about every 5 seconds until asked to stop or until the disconnect deadline passes. Each
     * pass runs the app startup hook, checks the deadline and connects if disconnected. It then
     * starts a background poll when refreshPending is set or the last fetch is older than the
     * threshold for the current state.
     */
    private class LiveReconnectThread extends Thread {
        private boolean stopRequested = false;

        public LiveReconnectThread() {
            super("LiveReconnectThread");
        }

        /**
         * Wakes the thread from its wait on itself, so it sees the flag without waiting out the 5
         * seconds; the current pass still finishes first.
         */
        public void requestStop() {
            stopRequested = true;
            synchronized (this) {
                this.notifyAll();
            }
        }

        @Override
        public void run() {
            Log.d("ResultProvider", "LiveReconnect start");
            while (stopRequested == false) {
                Initializer.startup(context);
                long now = ServerClock.getInstance().getCurrentTime();

                // ---- scheduled hard disconnect (runs first) ----
                synchronized (ResultProvider.this) {
                    try {
                        // Checked under the provider lock before anything else, so a pass after
                        // the deadline never reconnects. The thread clears reconnectThread itself
                        // on the way out.
                        if (disconnectDeadline > 0L && disconnectDeadline <= now) {
                            disconnectLive();
                            reconnectThread = null;
                            break;
                        }
                    } catch (Throwable x) {
                        Log.e("ResultProvider", "Failed to disconnect", x);
                    }
                }

                // ---------- connectivity/ping ----------
                try {
                    if (connected) {
                        try {
                            long pingd = now - lastPongTime;
                            if (pingd >= pingIntervalMs) {
                                lastPongTime = now;
                            }
                        } catch (Throwable x) {
                            socket.cancel();
                            Log.e("ResultProvider", "Failed to ping", x);
                        }
                    } else {
                        try {
                            connectLive();      // will internally throttle by lastConnectAttempt
                        } catch (Throwable x) {
                            Log.e("ResultProvider", "Failed to refresh", x);
                        }
                    }

                    // ---------- fallback refresh scheduler ----------
                    try {
                        long since = now - lastFetchTime;
                        // Thresholds are 180 s while connected, 5 s while disconnected with live
                        // wanted, and 60 s while disconnected otherwise. For example, disconnected
                        // with live wanted and 6 s since lastFetchTime gives 6000 >= 5000, so a
                        // poll starts.
                        long threshold = connected ? connectedRefreshMs
                                : (liveWanted ? fastRetryMs : disconnectedRetryMs);
                        if (refreshPending || since >= threshold) {
                            refreshPending = false;
                            fetchLatestResults(FetchReason.BACKGROUND_POLLER, null);
                        }
                    } catch (Throwable x) {
                        Log.e("ResultProvider", "Failed to refresh", x);
                    }
                } catch (Throwable x) {
                    Log.e("ResultProvider", "Failed to refresh", x);
                }

                synchronized (this) {
                    try {
                        wait(5000L);
                    } catch (InterruptedException x) {
                    }
                }
            }
            Log.d("ResultProvider", "LiveReconnect thread exiting");
        }
    }

    /**
     * Cancels any scheduled shutdown. It starts the reconnect thread only when live was not
     * already wanted, so repeated calls keep the running thread.
     */
    public synchronized void startLive() {
        disconnectDeadline = -1L;

        if (liveWanted == false) {
            startLiveReconnect();
        }
        liveWanted = true;
    }

    /**
     * Keeps the existing thread only when connected and that thread has not been asked to stop.
     * Otherwise the old thread is told to stop before a new one starts.
     */
    private synchronized void startLiveReconnect() {
        if (isLiveConnected()) {
            if (reconnectThread != null && reconnectThread.stopRequested == false) {
                Log.d("ResultProvider", "LiveReconnect reuse");
                return;
            }
        }

        stopLiveReconnect();
        reconnectThread = new LiveReconnectThread();
        reconnectThread.start();
    }

    private synchronized void stopLiveReconnect() {
        if (reconnectThread != null) {
            reconnectThread.requestStop();
            reconnectThread = null;
        }
    }

    /**
     * Posted from publishResults onto the main thread; they pass through to the show methods,
     * which check settings again.
     */
    private void postStartNotification(FetchReason reason, DrawResult result, String type, boolean prevMatch) {
        showStartNotification(reason, result.getDate(), type, prevMatch);
    }

    private void postEndNotification(FetchReason reason, String type, DrawResult result, boolean prevMatch) {
        showEndNotification(reason, type, result, prevMatch);
    }

    /**
     * Creates the "ch_res" channel used by the result notifications on SDK 26 and later, with high
     * importance, lights, vibration, the default notification sound and public lockscreen
     * visibility. Below SDK 26 it does nothing, and any error is logged.
     */
    public void createNotificationChannel() {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                CharSequence name = "Results Notifications";

                NotificationChannel mChannel = new NotificationChannel("ch_res", name, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (soundUri != null) {
                    AudioAttributes.Builder ab = new AudioAttributes.Builder();
                    ab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                    ab.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
                    ab.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION);
                    mChannel.setSound(soundUri, ab.build());
                }
                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                mChannel.enableVibration(true);
                mChannel.setShowBadge(false);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(mChannel);
            }
        } catch (Throwable x) {
            AppLogger.error("ResultProvider", "Failed to setup notification channels/groups", x);
        }
    }

    public synchronized boolean isLiveConnected() {
        return connected;
    }

    public synchronized void setConnectionListener(LiveConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Sets a disconnect 8 seconds ahead, but only if live was wanted. The reconnect thread checks
     * every 5 seconds, so the socket closes between 8 and about 13 seconds later unless startLive
     * clears the deadline first.
     */
    public synchronized void scheduleLiveShutdown() {
        if (liveWanted) {
            disconnectDeadline = ServerClock.getInstance().getCurrentTime() + 8_000L;   // drop 8 seconds later
        }
        liveWanted = false;
    }

    /**
     * Posts the start notification for a game at most once per day. It needs the org to be visible
     * or to have no settings, start notifications on for the game, a draw date equal to today's
     * server date, and no "notStart:" flag already holding today's date. The flag is written and
     * saved before posting, with a 48-hour expiry.
     */
    public void showStartNotification(FetchReason reason, String drawDate, String type, boolean prevMatch) {
        synchronized (this) {
            Settings settings = Settings.getInstance();

            MagnumGame g = MagnumGame.findById(type);
            if (g != null) {
                Settings.OrgSettings orgSettings = settings.getOrgSettings(LotteryType.nameForCode(g.provider));
                if (orgSettings != null && orgSettings.isVisible() == false) {
                    return;
                }
            }

            Settings.GameSettings gsettings = settings.getGameSettings(type);
            if (gsettings == null || gsettings.isNotifyStart() == false) {
                return;
            }
            String today = drawDate;
            if (ServerClock.getInstance().getCurrentDate().equals(today) == false) {
                return;
            }

            State state = State.getInstance();
            String ptr = "notStart:" + type;
            if (today.equals(state.getTaskDoneFlag(ptr))) {
                return;
            }
            state.setTaskDoneFlag(ptr, today, ServerClock.getInstance().getCurrentTime() + 48 * 3600 * 1000L);   // 2-days
            state.save();

            int notId;
            int icon;
            String ticker;
            String title;
            String text;
            MagnumGame game = MagnumGame.findById(type);
            if (game == null) {
                ticker = context.getString(R.string.not_def_ticker);
                title = context.getString(R.string.app_name);
                text = context.getString(R.string.not_def_text);
                icon = R.drawable.ic_launcher;
                notId = 1000;
            } else {
                icon = game.disabledIconResId;
                String name = context.getString(game.nameResId);
                ticker = String.format(context.getString(R.string.not_res_ticker), name);
                // The notification id is the game's index, so a newer notification for the same
                // game replaces the earlier one; unknown games use 1000.
                notId = game.index;
                title = name;
                if (Settings.safeIsDevMode()) {
                    title += " [" + reason.toString() + "]";
                }

                text = context.getString(R.string.not_start_text);
            }
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction(type);
            intent.putExtra("op", "results");
            intent.putExtra("t", type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int piFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCodeCounter.getAndIncrement(), intent, piFlags);

            // Create the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_res");

            builder.setContentTitle(title);
            builder.setContentText(text);

            // From SDK 24 the notification joins the shared "results" group when grouping is on,
            // and otherwise a group named after its own game id.
            boolean grouped = false;
            int v = Build.VERSION.SDK_INT;
            if (v >= 24) {
                grouped = settings.isGroupNotifications();
                String groupId = grouped ? "results" : type;
                builder.setGroup(groupId);
                builder.setGroupSummary(false);
            }
            int style = getNotificationStyle();
            // Style bit 0x01 shows the game icon as the small icon unless the notification is
            // grouped on SDK 24+, where the generic icon is used. Bit 0x02, or grouping, adds the
            // game icon as the large icon.
            if ((style & 0x01) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || grouped == false) {
                    builder.setSmallIcon(icon);
                } else {
                    builder.setSmallIcon(R.drawable.ic_notification);
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_notification);
            }
            builder.setColor(ContextCompat.getColor(context, R.color.notification_icon));

            if ((style & 0x02) != 0 || grouped) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                builder.setLargeIcon(bitmap);
            }

            builder.setLights(Color.RED, 1000, 1000);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri != null) {
                builder.setSound(soundUri);
            }
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{100, 50, 100, 50});
            builder.setContentIntent(pendingIntent);

            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            Intent dismiss = new Intent("dismiss");
            dismiss.putExtra("t", type);
            int piFlags2 = PendingIntent.FLAG_IMMUTABLE;

            // The delete intent uses notId as its request code and carries the game id back to
            // dismissReceiver.
            PendingIntent dismissIntent = PendingIntent.getBroadcast(context, notId, dismiss, piFlags2);
            builder.setDeleteIntent(dismissIntent);
            Notification notification = builder.build();

            synchronized (this) {
                notifiedKeys.add(type);
            }
            // With grouping on, the group summary is posted as well, under id 1000.
            if (settings.isGroupNotifications()) {
                postGroupSummary(true);
            }
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notId, notification);
            } catch (SecurityException x) {
                AppLogger.error("ResultProvider", "Notify failed", x);
            }
        }
    }

    /**
     * Posts the result notification for a settled draw when the org is visible and end
     * notifications are on for the game; unlike the start notification, it has no once-per-day
     * flag. Watched numbers from the main, special and consolation lists are gathered first, so
     * the title gains a star and the text lists them.
     */
    public void showEndNotification(FetchReason reason, String type, DrawResult result, boolean prevMatch) {
        synchronized (this) {
            Settings settings = Settings.getInstance();

            MagnumGame g = MagnumGame.findById(type);
            if (g != null) {
                if (g.provider == null) {
                    AppLogger.log("ResultProvider", "unexpected null1");
                }
                Settings.OrgSettings orgSettings = settings.getOrgSettings(LotteryType.nameForCode(g.provider));
                if (orgSettings != null && orgSettings.isVisible() == false) {
                    return;
                }
            }

            // Game settings are looked up by the result's own type, which publishResults also
            // passes as type.
            Settings.GameSettings gsettings = settings.getGameSettings(result.getType());
            if (gsettings == null || gsettings.isNotifyEnd() == false) {
                return;
            }

            // Watched numbers found in this result
            StringBuilder watchList = new StringBuilder();
            appendWatchedNames(result.getNumbers("main"), "m", watchList);
            appendWatchedNames(result.getNumbers("special"), "s", watchList);
            appendWatchedNames(result.getNumbers("consolation"), "c", watchList);

            int nvId;
            int icon;
            String ticker;
            String content;
            String title;
            MagnumGame game = MagnumGame.findById(type);
            if (game == null) {
                ticker = context.getString(R.string.not_def_ticker);
                title = context.getString(R.string.app_name);
                content = context.getString(R.string.not_def_text);
                nvId = 1000;
                icon = R.drawable.ic_launcher;
            } else {
                icon = game.disabledIconResId;
                title = context.getString(game.nameResId);
                ticker = String.format(context.getString(R.string.not_res_ticker), title);
                nvId = game.index;
                if (Settings.safeIsDevMode()) {
                    title = title + " [" + reason.toString() + "]";
                }
                if (watchList.length() > 0) {
                    title = "\u2605 " + title;
                    content = context.getString(R.string.not_res_text_watched) + " " + watchList.toString();
                } else {
                    content = context.getString(R.string.not_res_text);
                }
            }

            // Create the notification
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction(type);
            intent.putExtra("op", "results");
            intent.putExtra("t", type);
            // The full result JSON goes into the intent extras along with the game id.
            intent.putExtra("result", result.toJson().toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int piFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCodeCounter.getAndIncrement(), intent, piFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch_res");

            builder.setContentTitle(title);
            builder.setContentText(content);

            boolean grouped = false;
            int v = Build.VERSION.SDK_INT;
            if (v >= 24) {
                grouped = settings.isGroupNotifications();
                String groupId = grouped ? "results" : result.getType();
                builder.setGroup(groupId);
                builder.setGroupSummary(false);
            }
            int style = getNotificationStyle();
            if ((style & 0x01) != 0) {
                if (v < 24 || grouped == false) {
                    builder.setSmallIcon(icon);
                } else {
                    builder.setSmallIcon(R.drawable.ic_notification);
                }
            } else {
                builder.setSmallIcon(R.drawable.ic_notification);
            }
            builder.setColor(ContextCompat.getColor(context, R.color.notification_icon));

            if ((style & 0x02) != 0 || grouped) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                builder.setLargeIcon(bitmap);
            }
            builder.setLights(Color.RED, 1000, 1000);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri != null) {
                builder.setSound(soundUri);
            }
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{100, 50, 100, 50});
            builder.setContentIntent(pendingIntent);

            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            Intent dismiss = new Intent("dismiss");
            dismiss.putExtra("t", type);
            int piFlags2 = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent dismissIntent = PendingIntent.getBroadcast(context, nvId, dismiss, piFlags2);
            builder.setDeleteIntent(dismissIntent);

            Notification notification = builder.build();

            synchronized (this) {
                notifiedKeys.add(result.getType());
            }
            if (settings.isGroupNotifications()) {
                postGroupSummary(true);
            }
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(nvId, notification);
            } catch (SecurityException x) {
                Log.e("ResultProvider", "Failed to notify", x);
            }
        }
    }

    /**
     * Posts the summary that holds the grouped result notifications, only on SDK 24+ with grouping
     * on. It always uses id 1000 and the "ch_res" channel, so each call replaces the previous
     * summary.
     */
    public synchronized void postGroupSummary(boolean postIfExist) {
        Settings settings = Settings.getInstance();

        // Create the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && settings.isGroupNotifications()) {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction("newresults");
            intent.putExtra("op", "results");
            intent.putExtra("t", "newresults");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int piFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCodeCounter.getAndIncrement(), intent, piFlags);

            // Create the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(context.getText(R.string.not_res_text));
            builder.setContentText(context.getText(R.string.not_res_text));

            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(ContextCompat.getColor(context, R.color.notification_icon));

            builder.setLights(Color.RED, 1000, 1000);

            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            builder.setGroupSummary(true);
            builder.setGroup("results");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setChannelId("ch_res");

            Notification notify = builder.build();
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(1000, notify);
            } catch (SecurityException x) {
                Log.e("ResultProvider", "Notify failed", x);
            }
        }
    }

    public synchronized void setActivityListener(RequestActivityListener activityStatusListener) {
        this.activityListener = activityStatusListener;
    }

    public interface LiveConnectionListener {
        void onDisconnected();
        void onConnected();
    }

    /**
     * key is the field name, and index is the slot in that list or -1 for a plain field; newNumber
     * is the value just set.
     */
    public interface NewNumberListener {
        void onNewNumber(MagnumGame game, String date, String key, int index, Object newNumber);
    }

    /**
     * key receives the tag passed to fetchLegacyResults.
     */
    public interface LegacyResultsListener {
        void onResultsReceived(FetchReason reason, String key, Collection<DrawResult> results);
        void onResultsFailed(FetchReason reason, String key, Throwable x);
    }

    /**
     * Subscribers live in a HashSet, so adding the same listener twice keeps one entry and the
     * call order is not defined.
     */
    public synchronized void addResultSubscriber(ResultsListener l) {
        resultSubscribers.add(l);
    }

    public synchronized void addNumberListener(NewNumberListener l) {
        numberListeners.add(l);
    }

    public synchronized void removeResultSubscriber(ResultsListener l) {
        resultSubscribers.remove(l);
    }

    public synchronized void removeNumberListener(NewNumberListener l) {
        numberListeners.remove(l);
    }

    /**
     * Runs on the main thread over the snapshot list with no lock held; a throwing listener is
     * logged and the rest still get the map.
     */
    private static void notifyResultSubscribers(ArrayList<ResultsListener> temp2, FetchReason reason, Map<String, DrawResult> resultsMap) {
        for (ResultsListener l : temp2) {
            try {
                l.onResults(reason, resultsMap);
            } catch (Throwable x) {
                AppLogger.error("ResultProvider", "Result subscriber fail", x);
            }
        }
    }

    private void notifyRequestsBusy() {
        synchronized (this) {
            RequestActivityListener listener = activityListener;
            if (listener != null) {
                listener.onBusy();
            }
        }
    }

    private void notifyRequestsIdle() {
        synchronized (this) {
            // Only report idle if no request started in the meantime
            if (activeRequestCount == 0) {
                RequestActivityListener listener = activityListener;
                if (listener != null) {
                    listener.onIdle();
                }
            }
        }
    }

    /**
     * Dumps the loaded cache as one JSON object of game id to result JSON; entries that fail to
     * serialize are logged and left out.
     */
    @Override
    public synchronized String toString() {
        loadRecentResults();
        JSONObject r = new JSONObject();
        Map<String, DrawResult> l = recentResults;
        if (l != null) {
            for (DrawResult g : l.values()) {
                if (g != null) {
                    try {
                        r.putOpt(g.getType(), g.toJson());
                    } catch (Throwable x) {
                        AppLogger.error("ResultProvider", "RPtoStr", x);
                    }
                }
            }
        }
        return r.toString();
    }

    /**
     * onSuccess may receive null or an empty collection when the response had nothing to publish.
     */
    public interface ResultRequestCallback {
        void onSuccess(Collection<DrawResult> results);
        void onFailure(Throwable x);
    }

    /**
     * Called on the main thread when in-flight fetches go from none to some (onBusy) and back to
     * none (onIdle).
     */
    public interface RequestActivityListener {
        void onIdle();
        void onBusy();
    }

}
