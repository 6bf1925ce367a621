/*
 * Keeps one process-wide cache of the newest result per result type, stores it in a JSON file, and
 * keeps it current from three sources. The first is HTTP fetches of full payloads. The second is
 * per-organisation deltas measured against saved milestones. The third is a WebSocket stream of
 * deltas, kept alive by a background thread that also polls when the socket is down or quiet. All
 * data ends in addResults, which merges by date, timestamp and "_n", saves the file, posts
 * notifications for today's draws and sends changed results to subscribers on the main thread.
 * Nearly every method locks the singleton, so the cache, listener sets, socket fields and timers
 * share one monitor. getInstance must run first; acquireLiveConnection starts the reconnect thread
 * and releaseLiveConnection schedules its stop.
 */
package com.quabefen.live4dresults.result;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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

import com.quabefen.live4dresults.Initializer;
import com.quabefen.live4dresults.Constants;
import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.Settings.GameSettings;
import com.quabefen.live4dresults.Settings.OrgSettings;
import com.quabefen.live4dresults.SplashActivity;
import com.quabefen.live4dresults.State;
import com.quabefen.live4dresults.State.OrgState;
import com.quabefen.live4dresults.enc.AccessToken;
import com.quabefen.live4dresults.enc.ApiCall;
import com.quabefen.live4dresults.ui.UIUtil;
import com.quabefen.live4dresults.util.FileTools;
import com.quabefen.live4dresults.util.Util;
import com.quabefen.live4dresults.util.WatchList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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

public class ResultProvider {
	
	/**
	 * Created lazily by getInstance under the class lock and kept for the life of the process.
	 */
	private static ResultProvider instance;
	/**
	 * Supplies a distinct request code for each content PendingIntent, so FLAG_UPDATE_CURRENT
	 * never rewrites the extras of another notification that is still showing.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger();
	private Context context;
	/**
	 * HashSets, so subscribing the same object twice leaves one entry; callers that notify copy
	 * the set first so a listener may unsubscribe while being called.
	 */
	private Set<IResultSubscriber> subscribers;
	private Set<NewNumberListener> newNumberListeners;
	private DownloadListener downloadListener;
	/**
	 * Number of HTTP fetches in flight; the download listener hears "begin" on the 0 to 1 step and
	 * "end" on the 1 to 0 step.
	 */
	private int numConcurrentDownloads;
	/**
	 * Result types with a posted notification that has not been swiped away; the dismiss broadcast
	 * removes entries, and insertion order is kept.
	 */
	private LinkedHashSet<String> newResultTopics;
	/**
	 * Null until prepareRecentResults loads the file; afterwards a map from result type to the
	 * newest known result for that type.
	 */
	private Map<String,Result> recentResults;
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Time of the last delta poll or live delta; the reconnect thread measures its refresh
	 * interval from here.
	 */
	private long lastLiveOrRefreshTime;
    private long lastPingTime;
    private boolean liveConnected;
    private WebSocket liveWebSocket;
    /**
     * Intervals in milliseconds: 180000 is 3 minutes between polls while the socket is up, 3000
     * while it is down and high frequency is requested, 60000 while it is down otherwise, and
     * 60000 between ping timestamps.
     */
    private long SLOW_REFRESH_INTERVAL = 180000;
    private long LIVE_REFRESH_INTERVAL = 3000;
    private long REFRESH_INTERVAL = 60000;
    private long PING_INTERVAL = 60000;
    /**
     * Start time of the latest connect attempt, used to allow at most one new socket per 10
     * seconds; zeroed on close or failure so the next attempt is not held back.
     */
    private long liveConnectAttemptTime;
    /**
     * Set when a live connection or a milestone chain breaks; the reconnect thread clears it and
     * polls at once to cover any missed deltas.
     */
    private boolean liveWasDisconnected;
    /**
     * Volatile because the reconnect thread reads it outside the provider lock when picking its
     * interval.
     */
    private volatile boolean highPollFrequency;
    private OnlineStatusListener onlineStatusListener;
    private long lastFullRefreshTime = 0;
    /**
     * -1 means no stop is scheduled; a positive wall-clock time tells the reconnect thread to
     * disconnect and exit once that time has passed.
     */
    private long disconnectAndQuitLiveReconnectThreadByTime = -1;
    private LiveReconnectThread liveReconnectThread;
	
	/**
	 * Serialises the whole cache as one JSON object keyed by result type, loading it from disk
	 * first if needed; a result that fails to serialise is logged and left out.
	 */
	@Override
	public synchronized String toString() {
		prepareRecentResults();
		JSONObject jo = new JSONObject();
		if(recentResults != null) {
			for(Result result : recentResults.values())	{
				if(result != null) {
					try {
						jo.putOpt(result.getType(), result.toJSONObject());
					} catch(Throwable t) {
						Log.e("ResultProvider", "RPtoStr", t);
					}
				}
			}
		}
		return jo.toString();
	}

	/**
	 * Stores the application context, not the caller's, so the singleton never keeps an Activity
	 * alive; startup loads the cached results file straight away.
	 */
	public static synchronized ResultProvider getInstance(Context context) {
		if(instance == null) {
			instance = new ResultProvider(context.getApplicationContext());
			instance.startup();
		}
		return instance;
	}
	
	private ResultProvider(Context context) {
		this.context = context;
		subscribers = new HashSet<>();
		newNumberListeners = new HashSet<>();
		recentResults = null;
		newResultTopics = new LinkedHashSet<>();
		lastFullRefreshTime = 0;
		// Each notification's delete intent broadcasts action "dismiss" with the result type in
		// extra "t"; this receiver drops that type from the pending set under the provider lock.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String topic = intent.getStringExtra("t");
				synchronized(ResultProvider.this) {
					if(topic != null) {
						newResultTopics.remove(topic);
					}
				}
				Log.d("ResultProvider", "Dismissed notification");
			}
		};
		context.registerReceiver(broadcastReceiver, new IntentFilter("dismiss"));
	}
	
	/**
	 * Treats every key as a result type and its value as that type's JSON; a null from
	 * Result.fromJSONObject drops the entry, while a non-object value throws and stops the whole
	 * parse.
	 */
	private static void parseResultJson(JSONObject jresults,List<Result> results) throws JSONException {
		for(Iterator<String> itTypes = jresults.keys(); itTypes.hasNext();) {
			String type = itTypes.next();
			JSONObject jresult = jresults.getJSONObject(type);
			Result result = Result.fromJSONObject(type, jresult);
			if(result != null) {
				results.add(result);
			}
		}
	}
	
	/**
	 * Accepts three shapes for "results": a Base64 deflate string, an object keyed by type, or an
	 * array whose elements carry their own type in "_g". Any other shape, including a missing key,
	 * yields null.
	 */
	private static ArrayList<Result> parsePayloadJsonString(String payload) throws JSONException {
		JSONObject jroot = new JSONObject(payload);
		Object jresults = jroot.opt("results");
		if(jresults instanceof String) {
			return parseV1CompressedResultsDataString((String) jresults);
		} else if(jresults instanceof JSONObject) {
			ArrayList<Result> results = new ArrayList<>();
			parseResultJson((JSONObject) jresults, results);
			return results;
		} else if(jresults instanceof JSONArray) {
			JSONArray jresultArray = (JSONArray) jresults;
			ArrayList<Result> results = new ArrayList<>();
			// In the array form a bad element is logged and skipped, so one broken result does not
			// discard the rest; elements without "_g" are ignored silently.
			for(int i = 0,n = jresultArray.length();i < n;++i) {
				JSONObject jresult = jresultArray.optJSONObject(i);
				String type = jresult.optString("_g", null);
				if(type != null) {
					try {
						Result result = Result.fromJSONObject(type, jresult);
						if(result != null) {
							results.add(result);
						}
					} catch(Throwable t) {
						Log.e("ResultProvider", "Error parsing result", t);
					}
				}
			}
			return results;
		} else {
			return null;
		}
	}
	
	private static void parseResultJsonString(String json, List<Result> results) throws JSONException {
		JSONObject jresults = new JSONObject(json);
		parseResultJson(jresults, results);
	}
	
	/**
	 * Decodes Base64 with default flags, inflates the zlib stream and reads it as UTF-8 in
	 * 1024-char chunks, then parses the text as an object keyed by type. Any failure returns null,
	 * never a partial list.
	 */
	private static ArrayList<Result> parseV1CompressedResultsDataString(String compressedResults) {
		ArrayList<Result> results = new ArrayList<>();
		try {
			byte[] compressed = Base64.decode(compressedResults, 0);
			ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
			InflaterInputStream iis = new InflaterInputStream(bais);
			InputStreamReader isr = new InputStreamReader(iis, "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] cbuf = new char[1024];
			int read;
			while((read = isr.read(cbuf)) > 0) {
				sb.append(cbuf, 0, read);
			}
			isr.close();
			parseResultJsonString(sb.toString(), results);
			return results;
		} catch(Exception dfe) {
			Log.e("ResultProvider", "Failed to parse results", dfe);
		}
		return null;
	}
	
	public synchronized void setDownloadListener(DownloadListener listener) {
		this.downloadListener = listener;
	}
	
	public synchronized void setOnlineStatusListener(OnlineStatusListener listener) {
		this.onlineStatusListener = listener;
	}
	
	public synchronized boolean isLiveConnected() {
		return liveConnected;
	}
	
	/**
	 * Loads the cache once. It reads the file in the files directory and falls back to the cache
	 * directory; with neither present, the map stays empty. The map is non-null after the first
	 * call even if loading failed, so a corrupt file is not read again.
	 */
	private synchronized void prepareRecentResults() {
		if(recentResults != null) {
			return;
		}
		recentResults = new HashMap<>();
		File file = new File(context.getFilesDir(),"recent_resultsv2");
		boolean doRefresh = false;
		if(!file.exists()) {
			file = new File(context.getCacheDir(),"recent_resultsv2");
			if(!file.exists()) {
				return;
			}
		}
		try {
			String json = FileTools.readTextFile(file, "UTF-8");
			JSONObject jo = new JSONObject(json);
			for(Iterator<String> itKeys = jo.keys();itKeys.hasNext();) {
				String type = itKeys.next();
				try {
					JSONObject jresult = jo.getJSONObject(type);
					Result result = Result.fromJSONObject(type, jresult);
					// A type whose saved JSON no longer builds a Result triggers one full REFRESH,
					// skipped if a full refresh began less than 10 seconds ago. Example: last full
					// refresh at 5 s, load at 12 s, 7 s is under 10 s, so no fetch.
					if(result != null) {
						//Use as placeholder
						recentResults.put(type, result);
					} else {
						//Signal to refresh if json deserialization failed for this type
						doRefresh = true;	
					}
				} catch(Throwable t) {
					Log.e("ResultProvider", "Failed to deserialize result", t);
				}
			}
		} catch(Throwable t) {
			Log.e("ResultProvider", "Failed to load results file", t);
		} finally {
			if(doRefresh) {
				if(System.currentTimeMillis() - lastFullRefreshTime >= 10000) {
					fetchLatestDeltas(FetchMode.REFRESH, null);
				}
			}
		}
		
	}
	
	public synchronized void subscribeNewNumber(NewNumberListener listener) {
		newNumberListeners.add(listener);
	}
	
	public synchronized void unsubscribeNewNumberListener(NewNumberListener listener) {
		newNumberListeners.remove(listener);
	}
	
	public synchronized void subscribe(IResultSubscriber subscriber) {
		subscribers.add(subscriber);
	}
	
	public synchronized void unsubscribe(IResultSubscriber subscriber) {
		subscribers.remove(subscriber);
	}
	
	/**
	 * Only the first concurrent download posts "begin". The posted task re-reads the listener
	 * under the lock because it may have been replaced or cleared before the main thread runs it.
	 */
	private synchronized void incrementDownloadCount() {
		if(numConcurrentDownloads++ == 0 && downloadListener != null) {
			UIUtil.runInMainThread(() -> {
                synchronized (ResultProvider.this) {
                    DownloadListener dl = downloadListener;
                    if (dl != null) {
                        dl.onBeginResultDownload();
                    }
                }
            });
		}
	}
	
	/**
	 * The posted task checks the counter again, so a fetch started in between cancels the "end".
	 * Example: the count falls 1 to 0 and posts end, another fetch raises it to 1, so the end task
	 * sees 1 and stays silent.
	 */
	private synchronized void decrementDownloadCount() {
		if(--numConcurrentDownloads == 0 && downloadListener != null) {
			UIUtil.runInMainThread(() -> {
                synchronized (ResultProvider.this) {
                    if (numConcurrentDownloads == 0) {
                        synchronized (ResultProvider.this) {
                            DownloadListener dl = downloadListener;
                            if (dl != null) {
                                dl.onEndResultDownload();
                            }
                        }
                    }
                }
            });
		}
	}
	
	/**
	 * Expects an object keyed by result type; a parse error throws before addResults, so nothing
	 * is merged, and errors from the merge itself are logged too.
	 */
	public void addResultFromJsonString(FetchMode fetchMode, String json) {
		List<Result> results = new ArrayList<>();
		try {
			parseResultJsonString(json, results);
			addResults(fetchMode, results);
		} catch(Exception ex) {
			Log.w("ResultProvider", "Failed to add json result", ex);
		}
	}
	
	/**
	 * An undecodable string or an empty decoded set merges nothing and raises no error.
	 */
	public void addResultFromCompressedJsonString(FetchMode fetchMode, String compressedResultsJson) {
		List<Result> results = parseV1CompressedResultsDataString(compressedResultsJson);
		if(results != null && !results.isEmpty()) {
			addResults(fetchMode, results);
		}
	}
	
	/**
	 * Sends a copy of the whole cache, not a delta, to every subscriber on the calling thread
	 * while the lock is held. It relies on the cache having been loaded, which getInstance
	 * ensures; a failing subscriber is logged and the rest still run.
	 */
	public void updateAllSubscribers(FetchMode fetchMode) {
		synchronized(this) {
			Map<String,Result> allRecentResults = new HashMap<>(recentResults);
			ArrayList<IResultSubscriber> stillRegistered;
			synchronized(this) {
				stillRegistered = new ArrayList<>(subscribers);
			}
			for(IResultSubscriber subscriber : stillRegistered) {
				try {
					subscriber.onResults(fetchMode, allRecentResults);
				} catch(Throwable t) {
					Log.e("ResultProvider", "Result subscriber fail", t);
				}
			}
		}
	}
	
	//Builds a map of org id to last known milestone for
	//organizations whose results we track.
	private synchronized Map<String,String> getOrgMilestones() {
		// Seeds every org from getResultTypes(true) with a null milestone. A game that is visible
		// or has start or end notifications then fills in its org's saved milestone if that org
		// still has none. Orgs left with null are fetched without a milestone.
		Map<String,String> orgIdMilestones = new HashMap<>();
		for(ResultType rt : ResultType.getResultTypes(true)) {
			orgIdMilestones.put(rt.orgId, null);
		}
		State state = State.getInstance();
		for(Map.Entry<String,GameSettings> gameEntry : Settings.getInstance().getAllGameSettings().entrySet()) {
			String resultType = gameEntry.getKey();
			GameSettings gs = gameEntry.getValue();
			if(gs.isVisible() || gs.isNotifyEnd() || gs.isNotifyStart()) {
				ResultType rt = ResultType.getResultInfo(resultType);
				if(rt != null && orgIdMilestones.get(rt.orgId) == null) {
					OrgState os = state.getOrgState(rt.orgId);
					orgIdMilestones.put(rt.orgId,(os == null) ? null : os.milestone);
				}
			}
		}
		return orgIdMilestones;
	}
	
	//Fetches result changes since the last known org milestones.
	//REFRESH mode fetches the complete result set instead.
	public synchronized boolean fetchLatestDeltas(final FetchMode fetchMode, final FetchListener listener) {
		if(fetchMode == FetchMode.REFRESH) {
			lastFullRefreshTime =  System.currentTimeMillis();
			fetchResult(fetchMode, null, null, listener);
			return true;
		}
		Log.d("ResultProvider", "FETCH LATESTD");
		// Incremented before the request; each callback path below decrements exactly once, in
		// success's finally or at the top of failed.
		incrementDownloadCount();
		Map<String,String> orgs = getOrgMilestones();
		Settings.getInstance();
		StringBuilder fetchUrl = new StringBuilder("/api/v1/res/d?prog=1&o=");
		int orgIdx = 0;
		for(Map.Entry<String, String > orgEntry : orgs.entrySet()) {
			String orgId = orgEntry.getKey();
			String orgMilestone = orgEntry.getValue();
			if(orgIdx++ > 0) {
				fetchUrl.append(',');
			}
			fetchUrl.append(Util.urlEncode(orgId));
			if(orgMilestone != null) {
				fetchUrl.append('-');
				fetchUrl.append(Util.urlEncode(orgMilestone));
			}
		}
		final String url = fetchUrl.toString();
		
		//Update last check time to reschedule next refresh only
		lastLiveOrRefreshTime = System.currentTimeMillis();
		ApiCall.get(url).executeWithJsonResponse(new ApiCall.JsonCallback() {
			@Override
			public void success(JSONObject response) {
				try {
					// addDelta merges the response into the cache and updates the org milestones;
					// its exceptions reach the listener as failures, not the JSON failure
					// callback.
					ArrayList<Result> results = addDelta(fetchMode, response);
					if(fetchMode == FetchMode.REFRESH) {
						UIUtil.runInMainThread(() -> updateAllSubscribers(fetchMode));
					}
					if(listener != null) {
						listener.success(results);
					}
				} catch(Throwable t) {
					Log.e("ResultProvider", "Fetch delta failed", t);
					if(listener != null) {
						listener.failed(t);
					}
				} finally {
					decrementDownloadCount();
				}
			}

			@Override
			public void failed(int sc, Throwable t) {
				Log.e("ResultProvider", "Fetch delta failed. sc=" + sc, t);
				decrementDownloadCount();
				// A failed background poll falls back to a full REFRESH with the same listener;
				// any other mode reports the failure to the listener.
				if(fetchMode == FetchMode.BACKGROUND_POLLER) {
					fetchLatestDeltas(FetchMode.REFRESH,listener);
				} else if(listener != null) {
					listener.failed(t);
				}
			}
		});
		return true;
	}
	
	/**
	 * Org ids are joined with commas as given and the date is URL-encoded. With neither filter,
	 * the poll or latest URL is chosen by mode. The token is handed back to the listener unchanged
	 * so responses can be matched to requests.
	 */
	public synchronized void fetchResultsByOrg(final FetchMode fetchMode,final String token,List<String> orgFilter,String dateFilter,final OrgFetchListener listener) {
		incrementDownloadCount();
		String url;
		if(orgFilter != null || dateFilter != null) {
			StringBuilder uriBuilder = new StringBuilder("/api/v1/res?prog=1&live=1");
			if(orgFilter != null) {
				uriBuilder.append("&o=");
				int idx = 0;
				for(String org : orgFilter) {
					if(idx++ != 0) {
						uriBuilder.append(',');
					}
					uriBuilder.append(org);
				}
			}
			if(dateFilter != null) {
				uriBuilder.append("&d=");
				try {
					uriBuilder.append(URLEncoder.encode(dateFilter,"UTF-8"));
				} catch(UnsupportedEncodingException e) {
				}
			}
			url = uriBuilder.toString();
		} else {
			url = (fetchMode == FetchMode.BACKGROUND_POLLER) ? Constants.API_POLL_RESULT_URL : Constants.API_LATEST_RESULT_URL;
		}
		ApiCall.get(url).executeWithStringResponse(new ApiCall.StringCallback() {
			public void success(String payload)  {
				try {
					ArrayList<Result> results = parsePayloadJsonString(payload);
					if(results != null && !results.isEmpty()) {
						// The merge is posted to the main thread, so the listener may run before
						// addResults has updated the cache. Null or empty results still count as
						// success and are passed on as they are.
						UIUtil.runInMainThread(() -> {
                            addResults(fetchMode, results);
                        });
						if(listener != null) {
							listener.success(fetchMode,token,results);
						}
					} else if(listener != null) {
						listener.success(fetchMode,token,results);
					}
				} catch(Throwable t) {
					Log.e("ResultProvider", "Cannot deserialize result from string", t);
					if(listener != null) {
						listener.failed(fetchMode,token,t);
					}
				} finally {
					decrementDownloadCount();
				}
			}
			
			public void failed(int sc, Throwable t) {
				Log.e("ResultProvider", "Fetch result failed. sc=" + sc, t);
				decrementDownloadCount();
				if(listener != null) {
					listener.failed(fetchMode,token,t);
				}
			}
			
		});
	}
	
	/**
	 * With no filter this uses the poll URL for BACKGROUND_POLLER and the latest URL otherwise;
	 * with filters it builds a query with a "g=" comma list of result types and an encoded "d="
	 * date. Only the first URL in the list is requested.
	 */
	public synchronized void fetchResult(final FetchMode fetchMode,List<String> resultTypeFilter,String dateFilter,final FetchListener listener) {
		incrementDownloadCount();
		final List<String> urls = new ArrayList<>();
		if(dateFilter == null && resultTypeFilter == null) {
			if(fetchMode == FetchMode.BACKGROUND_POLLER) {
				urls.add(Constants.API_POLL_RESULT_URL);
			} else {
				urls.add(Constants.API_LATEST_RESULT_URL);
			}
		}
		if(urls.size() > 1) {
			Collections.shuffle(urls);
		} else if(urls.isEmpty()) {
			if(resultTypeFilter != null || dateFilter != null) {
				StringBuilder uriBuilder = new StringBuilder("/api/v1/res?prog=1&live=1&");
				if(resultTypeFilter != null) {
					uriBuilder.append("g=");
					int idx = 0;
					for(String resultType : resultTypeFilter) {
						if(idx++ != 0) {
							uriBuilder.append(',');
						}
						uriBuilder.append(resultType);
					}
				}
				if(dateFilter != null) {
					uriBuilder.append("&d=");
					try {
						uriBuilder.append(URLEncoder.encode(dateFilter,"UTF-8"));
					} catch(UnsupportedEncodingException e) {
					}
				}
				urls.add(uriBuilder.toString());
			} else {
				urls.add((fetchMode == FetchMode.BACKGROUND_POLLER) ? Constants.API_POLL_RESULT_URL : Constants.API_LATEST_RESULT_URL);
			}
		}
		ApiCall.get(urls.get(0)).executeWithStringResponse(new ApiCall.StringCallback() {
			public void success(String payload)  {
				try {
					ArrayList<Result> results = parsePayloadJsonString(payload);
					if(results != null && !results.isEmpty()) {
						UIUtil.runInMainThread(() -> {
                            addResults(fetchMode, results);
                        });
						if(listener != null) {
							listener.success(results);
						}
					} else if(listener != null) {
						listener.success(results);
					}
				} catch(Throwable t) {
					Log.e("ResultProvider", "Cannot deserialize result from string", t);
					if(listener != null) {
						listener.failed(t);
					}
				} finally {
					decrementDownloadCount();
				}
			}
			
			public void failed(int sc, Throwable t) {
				Log.e("ResultProvider", "Fetch result failed. sc=" + sc, t);
				decrementDownloadCount();
				if(listener != null) {
					listener.failed(t);
				}
			}
			
		});
	}
	
	/**
	 * A null filter copies the whole cache. A requested type missing from the cache maps to null,
	 * so the caller still sees every requested key. The map is new but the Result objects are
	 * shared with the cache.
	 */
	public synchronized Map<String,Result> getLatestResults(Collection<String> typeFilter) {
		prepareRecentResults();
		Map<String,Result> filtered = new HashMap<>();
		if(typeFilter == null) {
			filtered.putAll(recentResults);
		} else {
			for(String type : typeFilter) {
				filtered.put(type, recentResults.get(type));
			}
		}
		return filtered;
	}
	
	/**
	 * Keeps cached types whose ResultType belongs to one of the given orgs; types unknown to
	 * ResultType are left out whenever a filter is given.
	 */
	public synchronized Map<String,Result> getLatestOrgResults(Set<String> orgFilter) {
		prepareRecentResults();
		Map<String,Result> filtered = new HashMap<>();
		if(orgFilter == null) {
			filtered.putAll(recentResults);
		} else {
			for(String resultType : recentResults.keySet()) {
				ResultType rt = ResultType.getResultInfo(resultType);
				if(rt != null && orgFilter.contains(rt.orgId)) {
					filtered.put(resultType, recentResults.get(resultType));	
				}
			}
		}
		return filtered;
	}

	/**
	 * Appends each number that WatchList reports as watched under "m", separated by ", ". Example:
	 * out holds "5678" and numbers [1111, 2222] with only 1111 watched, giving "5678, 1111"; a
	 * null list adds nothing.
	 */
	private final void extractWatchedNumbers(List<String> numbers,String prizeType,StringBuilder out) {
		if(numbers == null) {
			return;
		}
		for(String num : numbers) {
			if(WatchList.getInstance().isWatchedNumber("m",num)) {
				if(out.length() > 0) {
					out.append(", ");
				}
				out.append(num);
			}
		}
	}
	
	/**
	 * Bit flags cached for the process: bit 0x01 puts the game icon in the small icon slot, bit
	 * 0x02 adds it as a large icon; 0 means not computed yet.
	 */
	private static int notifIconType = 0;
	
	/**
	 * Below Lollipop the result is 1. Samsung and ZTE on 8.1 or later get 1 if the Samsung
	 * Experience feature exists, otherwise 2, and 1 on older releases. Oppo and Huawei get 3,
	 * Realme 2, Honor 2 plus 1 below Oreo, and every other brand 2.
	 */
	private int getNotifIconType() {
		if(notifIconType != 0) {
			return notifIconType;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notifIconType = 1;
			return notifIconType; 
		}
		String brand = Build.BRAND;
        if(brand == null) {
        	brand = "";
        } else {
        	brand = brand.toLowerCase();
        }
        switch(brand) {
        case "samsung":
        case "zte":
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        		//Samsung Experience gets the game icon as small icon, others get the large icon
        		PackageManager packageManager = context.getPackageManager();
            	boolean isSamsungExperience = packageManager.hasSystemFeature("com.samsung.feature.samsung_experience_mobile");
            	notifIconType = isSamsungExperience ? 0x01 : 0x02;
            	return notifIconType;
        	} else {
        		notifIconType = 0x1;
        		return notifIconType;
        	}
        case "oppo":
        	//Game icon as small icon plus large icon
        	notifIconType = 0x03;
        	return notifIconType;
        case "realme":
        	notifIconType = 0x02;
        	return notifIconType;
        case "huawei":
        	notifIconType = 0x03;
        	return notifIconType;
		case "honor":
			notifIconType |= 0x02; //Large icon
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				//Game icon as small icon below oreo
				notifIconType |= 0x01;
			}
			return notifIconType;
        case "google":
        case "asus":
        case "lenovo":
        case "nokia":
        case "tcl":
		case "sony":
		case "xiaomi":
        case "vivo":
        default:
        	notifIconType = 0x02; //Large icon
        	return notifIconType;
        }
	}

	/**
	 * Creates channel "ch_res" with high importance, red light, vibration, the default
	 * notification sound tagged as an instant communication, public lock-screen visibility and no
	 * badge. Android keeps an existing channel's sound, vibration and importance when it is
	 * created again.
	 */
	public void setupNotifications() {
		try {
			NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Create the NotificationChannel, only on API 26+ because
				// the NotificationChannel class is new and not in the support library
				NotificationChannel channel = new NotificationChannel("ch_res", "Results Notifications", NotificationManager.IMPORTANCE_HIGH);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (soundUri != null) {
					AudioAttributes.Builder aab = new AudioAttributes.Builder();
					aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
					aab.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
					aab.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION);
					channel.setSound(soundUri, aab.build());
				}
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.enableVibration(true);
				channel.setShowBadge(false);
				mgr.createNotificationChannel(channel);
			}
		} catch(Throwable t) {
			Log.e("ResultProvider", "Failed to setup notification channels/groups", t);
		}
	}
	
	/**
	 * Posts a draw-start notification at most once per type per day. Nothing is posted when the
	 * org is hidden, start notifications are off, or the date is not today's local date in
	 * yyyy-MM-dd form.
	 */
	public void notifyDrawStart(final FetchMode fetchMode,String resultDate,String resultType,boolean soundAndVibrate) {
		synchronized(this) {
			Settings settings = Settings.getInstance();
			ResultType rt = ResultType.getResultInfo(resultType);
			if(rt != null) {
				OrgSettings os = settings.getOrgSettings(rt.orgId);
				if(os != null && !os.isVisible()) {
					return;
				}
			}
			GameSettings pref = settings.getGameSettings(resultType);
			if(pref == null || !pref.isNotifyStart()) {
				return;
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
			String now = df.format(new Date());
			if(!now.equals(resultDate)) {
				//Do not show notification if reported results is not for today
				return;
			}
			State state = State.getInstance();
			String notStartKey = "notStart:"+resultType;
			// The flag "notStart:<type>" holds the date already announced, so a later poll for the
			// same draw returns here; clearResults resets these flags.
			if(resultDate.equals(state.getTaskDoneFlag(notStartKey))) {
				return;
			}
			// 86400000 shifted left once is 172800000 ms, 48 hours, so the flag outlives the rest
			// of today whatever the hour.
			long notifyExpiry = System.currentTimeMillis() + (86400000 << 1); //Only notify today
			state.setTaskDoneFlag(notStartKey, resultDate, notifyExpiry);
			state.save();
			String ticker,title,text;
			ResultType resultInfo = ResultType.getResultInfo(resultType);
			int notificationId;
			int iconId;
			// An unknown type gets the launcher icon, default texts and id 1000, the same id that
			// notifyNewResultSummary uses for the group summary.
			if(resultInfo == null) {
				iconId = R.drawable.ic_launcher;
				ticker = context.getString(R.string.not_def_ticker);
				title = context.getString(R.string.app_name);
				text = context.getString(R.string.not_def_text);
				notificationId = 1000;
			} else {
				iconId = resultInfo.notIcon;
				title = context.getString(resultInfo.nameString);
				ticker = String.format(context.getString(R.string.not_res_ticker), title);
				notificationId = resultInfo.notId;
				if(settings.isDevMode()) {
					title += " [" + fetchMode.toString() + "]";
				}
				text = context.getString(R.string.not_start_text);
			}
			// The action is set to the type so Android treats intents for different types as
			// different, and the unique request code keeps each PendingIntent separate;
			// FLAG_IMMUTABLE sets the mutability newer Android versions require.
			Intent intent = new Intent(context, SplashActivity.class);
			intent.setAction(resultType);
			intent.putExtra("op", "results");
			intent.putExtra("t", resultType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, idCounter.getAndIncrement(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ch_res");
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(text);
			//Group notifications on android 24 and above if user configured grouping
			boolean useGroup = false;
			// On 7.0 and later all results share group "results" when the user has grouping on;
			// otherwise each type is its own group, so notifications do not bundle.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			  useGroup = settings.isGroupNotifications();
			  mBuilder.setGroup(useGroup ? "results" : resultType);
			  mBuilder.setGroupSummary(false);
			}
			// With bit 0x01 the game icon goes in the small slot, except under grouping on 7.0+,
			// where the generic icon is used so the bundle looks the same throughout.
			int notifIcon = getNotifIconType();
		 	if((notifIcon & 0x01) != 0) {
		 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && settings.isGroupNotifications()) {
		 			mBuilder.setSmallIcon(R.drawable.ic_notification);
		 		} else {
		 			mBuilder.setSmallIcon(iconId);
		 		}
			} else {
				mBuilder.setSmallIcon(R.drawable.ic_notification);
			}
			mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_icon));
			// The game icon appears as the large icon whenever grouping is used, even on brands
			// whose bits leave out 0x02.
			if(useGroup || (notifIcon & 0x02) != 0) {
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),iconId));
			}
			mBuilder.setLights(0xFFFF0000, 1000, 1000);
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(soundUri != null) {
				mBuilder.setSound(soundUri);
			}
			mBuilder.setAutoCancel(true);
			mBuilder.setVibrate(new long[] {100,50,100,50});
			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			// Swiping the notification away fires the "dismiss" broadcast handled in the
			// constructor; its request code is the notification id, so each type has its own
			// delete PendingIntent.
			Intent dismissIntent = new Intent("dismiss");
			dismissIntent.putExtra("t", resultType);
			mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_IMMUTABLE));
			Notification notif = mBuilder.build();
			synchronized(this) {
				// The type is recorded before the summary is refreshed, so the summary is posted
				// along with this child.
				newResultTopics.add(resultType);
			}
			if(settings.isGroupNotifications()) {
				notifyNewResultSummary(true);
			}
			try {
				NotificationManager notifSvc = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notifSvc.notify(notificationId, notif);
			} catch(SecurityException se) {
				Log.e("ResultProvider","Notify failed",se);
			}
		}
	}
	
	/**
	 * Follows the same gates and layout as notifyDrawStart but checks the end-notification setting
	 * and has no once-per-day flag. It adds watched numbers from the main, special and consolation
	 * lists and places the result JSON in extra "result".
	 */
	public void notifyNewResult(final FetchMode fetchMode, String resultTopic,Result result,boolean soundAndVibrate) {
		synchronized(this) {
			Settings settings = Settings.getInstance();
			String resultType = result.getType();
			ResultType rt = ResultType.getResultInfo(resultTopic);
			if(rt != null) {
				OrgSettings os = settings.getOrgSettings(rt.orgId);
				if(os != null && !os.isVisible()) {
					return;
				}
			}
			GameSettings pref = settings.getGameSettings(resultType);
			if(pref == null || !pref.isNotifyEnd()) {
				return;
			}
			StringBuilder sbWatchedNumbers = new StringBuilder();
			extractWatchedNumbers(result.getNumbers("main"),"m",sbWatchedNumbers);
			extractWatchedNumbers(result.getNumbers("special"),"s",sbWatchedNumbers);
			extractWatchedNumbers(result.getNumbers("consolation"),"c",sbWatchedNumbers);
			String ticker,title,text;
			ResultType resultInfo = ResultType.getResultInfo(resultTopic);
			int notificationId;
			int iconId;
			if(resultInfo == null) {
				iconId = R.drawable.ic_launcher;
				ticker = context.getString(R.string.not_def_ticker);
				title = context.getString(R.string.app_name);
				text = context.getString(R.string.not_def_text);
				notificationId = 1000;
			} else {
				iconId = resultInfo.notIcon;
				title = context.getString(resultInfo.nameString);
				ticker = String.format(context.getString(R.string.not_res_ticker), title);
				notificationId = resultInfo.notId;
				if(settings.isDevMode()) {
					title += " [" + fetchMode.toString() + "]";
				}
				// Example: watched numbers "5678, 1111" make the title "★ <game name>" and the
				// text the watched label followed by "5678, 1111"; with none, the plain result
				// text is used.
				if(sbWatchedNumbers.length() > 0) {
					title = "\u2605 " + title;
					text = context.getString(R.string.not_res_text_watched) + " " + sbWatchedNumbers.toString();
				} else {
					text = context.getString(R.string.not_res_text);
				}
			}
			Intent intent = new Intent(context, SplashActivity.class);
			intent.setAction(resultTopic);
			intent.putExtra("op", "results");
			intent.putExtra("t", resultTopic);
			intent.putExtra("result",result.toJSONObject().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, idCounter.getAndIncrement(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "ch_res");
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(text);
			//Group notifications on android 24 and above if user configured grouping
			boolean useGroup = false;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			  useGroup = settings.isGroupNotifications();
			  mBuilder.setGroup(useGroup ? "results" : result.getType());
			  mBuilder.setGroupSummary(false);
			}
			int notifIcon = getNotifIconType();
		 	if((notifIcon & 0x01) != 0) {
		 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && settings.isGroupNotifications()) {
		 			mBuilder.setSmallIcon(R.drawable.ic_notification);
		 		} else {
		 			mBuilder.setSmallIcon(iconId);
		 		}
			} else {
				mBuilder.setSmallIcon(R.drawable.ic_notification);
			}
			mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_icon));
			if(useGroup || (notifIcon & 0x02) != 0) {
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),iconId));
			}
			mBuilder.setLights(0xFFFF0000, 1000, 1000);
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(soundUri != null) {
				mBuilder.setSound(soundUri);
			}
			mBuilder.setAutoCancel(true);
			mBuilder.setVibrate(new long[] {100,50,100,50});
			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			Intent dismissIntent = new Intent("dismiss");
			dismissIntent.putExtra("t", resultTopic);
			mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_IMMUTABLE));
			Notification notif = mBuilder.build();
			synchronized(this) {
				newResultTopics.add(result.getType());
			}
			if(settings.isGroupNotifications()) {
				notifyNewResultSummary(true);
			}
			try {
				NotificationManager notifSvc = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notifSvc.notify(notificationId, notif);
			} catch(SecurityException se) {
				Log.e("ResultProvider","Failed to notify",se);
			}
		}
	}
	
	/**
	 * On 7.0 and later with grouping on, posts the summary of group "results" under fixed id 1000,
	 * so repeated calls replace one summary and do not pile up.
	 */
	public synchronized void notifyNewResultSummary(boolean soundAndVibrate) {
		Settings settings = Settings.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !settings.isGroupNotifications()) {
            return;
        }
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction("newresults");
        intent.putExtra("op", "results");
        intent.putExtra("t", "newresults");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //Collapse all notification for android 24 and above
        PendingIntent pendingIntent = PendingIntent.getActivity(context, idCounter.getAndIncrement(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getText(R.string.not_res_text));
        mBuilder.setContentText(context.getText(R.string.not_res_text));

        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_icon));
        mBuilder.setLights(0xFFFF0000, 1000, 1000);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setGroupSummary(true);
        mBuilder.setGroup("results");
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setChannelId("ch_res");
        Notification notif = mBuilder.build();
        try {
        	NotificationManager notifSvc = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	notifSvc.notify(1000, notif);
        } catch(SecurityException se) {
        	Log.e("ResultProvider","Notify failed",se);
        }
	}
	
	/**
	 * Writes the whole cache to the files directory, which prepareRecentResults reads first. A
	 * result that fails to serialise is left out of the file, and write errors are only logged. It
	 * needs the cache loaded; every caller loads it first.
	 */
	private synchronized void saveRecentResults() {
		File file = new File(context.getFilesDir(),"recent_resultsv2");
		try {
			JSONObject jo = new JSONObject();
			for(Map.Entry<String,Result> entry : recentResults.entrySet()) {
				String resultType = entry.getKey();
				Result result = entry.getValue();
				try {
					jo.putOpt(resultType, result.toJSONObject());
				} catch(JSONException e) {
					Log.e("ResultProvider","Failed to serialize result to json",e);
				}
			}
			FileTools.writeTextFile(file, jo.toString(), "UTF-8");
		} catch(Throwable t) {
			Log.e("ResultProvider","Failed to save recent results",t);
		}

	}

	/**
	 * Empties the cache and its file and clears every org milestone, so the next delta fetch asks
	 * for each org without a milestone. It also clears the draw-start flags so today's start can
	 * notify again.
	 */
	public synchronized void clearResults() {
		prepareRecentResults();
		recentResults.clear();
		saveRecentResults();
		State state = State.getInstance();
		state.clearOrgStates();
		//Reset last notify date for game notifications
		for(ResultType rt : ResultType.getResultTypes(true)) {
			String notifStartKey = "notStart:" + rt.topic;
			state.clearTaskDoneFlag(notifStartKey);
		}
		state.save();
	}
	
	/**
	 * Merges results into the cache and decides, per result, whether to store it, report it to
	 * subscribers and notify. Example: the cache holds a complete draw for type X dated yesterday;
	 * a REFRESH delivers today's partial draw, so it is stored, reported and announced as a draw
	 * start. The file is saved once at the end.
	 */
	public synchronized void addResults(final FetchMode fetchMode, final Collection<Result> results) {
		prepareRecentResults();
		final Map<String,Result> deltaInfo = new HashMap<>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
		String now = df.format(new Date());
		boolean changed = false;
		boolean deltaChanged = false;
		boolean firstNotif = true;
		for(final Result result : results) {
			// yyyy-MM-dd strings sort like dates, so a result dated after today compares greater
			// and is ignored completely.
			if(now.compareTo(result.getDate()) < 0) {
				continue;
			}
			boolean addRecent = false;
			boolean addDelta = false;
			boolean notifyNew = false;
			String type = result.getType();
			if(type.equals("magnum")) {
				Log.d("ResultProvider","x");
			}
			Result current = recentResults.get(type);
			if(current == null) {
				addRecent = true;
			} else {
				// A newer date replaces the cached one and may notify. An older date is only
				// reported, and not in PAST mode. The same date goes to the checks below.
				int d = result.getDate().compareTo(current.getDate());
				if(d > 0) {
					//If date greater than current result, include (for ui redraw sake)
					addRecent = true;
					addDelta = true;
					notifyNew = FetchMode.shouldNotifyNewResult(fetchMode);
				} else if(d < 0) {
					//If date older than current result, don't add it to recentResults, but add to delta results if not paging past
					addDelta = (fetchMode != FetchMode.PAST);
				} else {
					//Skip results passed in again without changes
					long upcomingUnixTimestamp = result.getUnixTime();
					long currentUnixTimestamp = current.getUnixTime();
					int upcomingResultMilestoneId = result.getJSONObject().optInt("_n", -1);
					JSONObject cjroot = current.getJSONObject();
					int currentResultMilestoneId = (cjroot == null) ? -1 : cjroot.optInt("_n", -1);
					if(upcomingResultMilestoneId > currentResultMilestoneId || upcomingUnixTimestamp > currentUnixTimestamp) {
						addRecent = true;
					}
					//Add however if updated from incomplete state, to complete state
					if(!current.isComplete() && result.isComplete()) {
						addRecent = true;
						notifyNew = FetchMode.shouldNotifyNewResult(fetchMode);
					}
				}
			}
			if(addRecent || addDelta) {
				// A newer or updated result goes to the cache in every mode except PAST, and an
				// older one never does. "changed" is set either way, so the file is rewritten.
				if(addRecent && fetchMode != FetchMode.PAST) {
					//PAST fetch does not update recent results. It is used to fetch specific result on demand only
					recentResults.put(type, result);
				}
				changed = true;
			}
			//At the moment we will add new results to delta even if it does not differ in data
			if(addRecent || addDelta || fetchMode == FetchMode.PAST || fetchMode == FetchMode.REFRESH) {
				//PAST fetch only getting data to notify listener, no update to recent results because of past
				//populates delta unconditionally upon REFRESH to ensure coverage of all visible views
				deltaInfo.put(type, result);
				deltaChanged = true;
			}
			// Only today's results notify. Complete ones announce the result, partial ones
			// announce the draw start, and others post nothing. The notification work is posted to
			// the main thread, so it runs after this method releases the lock.
			if(notifyNew && now.equals(result.getDate())) {
				//Only show new result if date to be shown is today
				if(result.isComplete()) {
					boolean x = firstNotif;
					UIUtil.runInMainThread(() -> {
                        notifyNewResult(fetchMode, type, result, x);
                    });
				} else if(result.isPartial()){
					boolean x = firstNotif;
					UIUtil.runInMainThread(() -> {
                        notifyDrawStart(fetchMode, result.getDate(), type, x);
                    });
				}
				firstNotif = false;
			}
		}
		if(changed) {
			saveRecentResults();
		}
		//Update subscribers
		if(deltaChanged || fetchMode == FetchMode.PAST || fetchMode == FetchMode.REFRESH) {
			//PAST fetch always notifies listeners even if no update to recent results
			//REFRESH fetch always notifies listeners even if no update
			final ArrayList<IResultSubscriber> stillRegistered = new ArrayList<>(subscribers);
			UIUtil.runInMainThread(() -> {
                for(IResultSubscriber subscriber : stillRegistered) {
                    try {
                        subscriber.onResults(fetchMode, deltaInfo);
                    } catch(Throwable t) {
                        Log.e("ResultProvider", "Result subscriber fail", t);
                    }
                }
            });
		}
	}
	
	/**
	 * True only when the new value is non-empty, differs from the old one, and the old one was
	 * empty. Example: old null and new "1234" gives true; old "1234" and new "5678" gives false;
	 * new "" gives false.
	 */
	private static boolean isNewNumber(Object newNumber,Object oldNumber) {
		return (newNumber == null || newNumber == JSONObject.NULL || "".equals(newNumber) || newNumber.equals(oldNumber)) ? false : (oldNumber == null || oldNumber == JSONObject.NULL || "".equals(oldNumber));
	}
	
	/**
	 * Runs on the calling thread while addDelta holds the provider lock; a listener that throws
	 * stops the remaining listeners and the whole delta.
	 */
	private void callNewNumberListeners(ResultType rt,String date,String prizeType,int rank,Object num) {
		for(NewNumberListener listener : newNumberListeners) {
			listener.onNewNumber(rt, date, prizeType, rank, num);
		}
	}
	
	/**
	 * A delta maps org id to {"d": date, "m": new milestone, optional "pm": milestone it follows,
	 * "i": entries}. Each entry is [shortType, prize...], and a prize is either [rank, category,
	 * number] or [name, value]. Results are rebuilt per type, merged through addResults, and the
	 * org milestones are saved.
	 */
	public synchronized ArrayList<Result> addDelta(final FetchMode fetchMode, JSONObject delta) throws JSONException {
		ArrayList<Result> results = new ArrayList<>();
		// A live delta counts as fresh data, so the reconnect thread waits its full interval
		// before polling again.
		if(fetchMode == FetchMode.WSLIVE) {
            lastLiveOrRefreshTime = System.currentTimeMillis();
		}
		State state = State.getInstance();
		Map<String,String> orgs = getOrgMilestones();
		boolean saveState = false;
		for(Iterator<String> i = delta.keys();i.hasNext();) {
			String org = i.next();
			JSONObject jorg = delta.getJSONObject(org);
			final String date = jorg.getString("d");
			String milestone = jorg.getString("m");
			String orgDate = null;
			String requiredMilestone = jorg.optString("pm", null);
			// "pm" must equal the saved milestone. Example: saved "17" with pm "17" applies; pm
			// "18" means a delta was missed, so the method flags a disconnect, starts a full
			// REFRESH and returns the list built so far without merging it.
			if(requiredMilestone != null) {
				String localMilestone = orgs.get(org);
				if(!requiredMilestone.equals(localMilestone)) {
					liveWasDisconnected = true;
					fetchLatestDeltas(FetchMode.REFRESH,null);
					return results;
				}
			}
			Map<String,JSONObject> typedResults = new HashMap<>();
			JSONArray jresults = jorg.optJSONArray("i");
			JSONArray result;
			// First pass: the org date is the first "_d" prize of a known type, else that type's
			// cached date. A mismatch with "d" is only logged, and "d" is still used below.
			for(int a = 0,n = (jresults == null) ? 0 : jresults.length();orgDate == null && a < n;++a) {
				result = jresults.getJSONArray(a);
				String orgId = org;
				String resultType = result.getString(0);
				ResultType rt = ResultType.getResultTypeByOrgAndShortId(org, resultType);
				if(rt != null) {
					int prop = (result == null) ? 0 : result.length();
					for(int b = 1;b < prop;++b) {
						JSONArray prize = result.getJSONArray(b);
						Object rank = prize.get(0);
						if(rank instanceof String) {
							String prop0 = rank.toString();
							if("_d".equals(prop0)) {
								Object rawDate = prize.opt(1);
								if(rawDate != null) {
									orgDate = rawDate.toString();
									break;
								}
							}
						}
					}
					if(orgDate == null) {
						prepareRecentResults();
						Result r = recentResults.get(rt.topic);
						if(r != null) {
							orgDate = r.getDate();
						}
					}
				} else {
					Log.e("ResultProvider"," Unsupported result type " + orgId + "-" + resultType);
				}
			}
			if(orgDate == null || !orgDate.equals(date)) {
				Log.w("ResultProvider","Mismatch date " + orgDate + ", vs " + date);
			}
			for(int a = 0,n = (jresults == null) ? 0 : jresults.length();a < n;++a) {
				result = jresults.getJSONArray(a);
				String orgId = org;
				String resultType = result.getString(0);
				ResultType rt = ResultType.getResultTypeByOrgAndShortId(orgId, resultType);
				if(rt == null) {
					Log.e("ResultProvider"," Unsupported result type " + orgId + "-" + resultType);
					continue;
				}
				// A same-date cached result is copied through a string round trip, so edits never
				// touch the cached object; another date starts from an empty object. isNewResult
				// is true whenever the type is already cached, so first-ever results raise no
				// new-number events.
				JSONObject currentPrizes = typedResults.get(rt.topic);
				boolean isNewResult = false;
				if(currentPrizes == null) {
					prepareRecentResults();
					Result currentResult = recentResults.get(rt.topic);
					isNewResult = (currentResult != null);
					if(currentResult != null && currentResult.getDate().equals(date)) {
						currentPrizes = new JSONObject(currentResult.getJSONObject().toString());
					} else {
						currentPrizes = new JSONObject();
					}
					typedResults.put(rt.topic, currentPrizes);
				}
				int prop = (result == null) ? 0 : result.length();
				for(int b = 1;b < prop;++b) {
					JSONArray prize = result.getJSONArray(b);
					Object rank = prize.get(0);
					// A numeric rank writes into the category array at that index, and JSONArray
					// pads missing slots with nulls. Example: [2, "special", "1234"] on an empty
					// object gives special = [null, null, "1234"].
					if(rank instanceof Number) {
						int irank = ((Number) rank).intValue();
						String prop0 = prize.getString(1);
						Object num = prize.opt(2);
						JSONArray numbers = currentPrizes.optJSONArray(prop0);
						if(numbers == null) {
							numbers = new JSONArray();
							currentPrizes.put(prop0, numbers);
						}
						Object oldNumber = numbers.opt(irank);
						numbers.put(irank, num);
						if(isNewResult && isNewNumber(num, oldNumber)) {
							callNewNumberListeners(rt, date, prop0, irank, num);
						}
					} else {
						// A name rank sets a top-level field, as ["_d", date] sets "_d"; a field
						// value can still raise a new-number event, with rank -1.
						String prop0 = rank.toString();
						Object num = prize.opt(1);
						Object oldNumber = currentPrizes.opt(prop0);
						currentPrizes.put(prop0, num);
						if(isNewResult && isNewNumber(num, oldNumber)) {
							//prizeType like special,consolation
							callNewNumberListeners(rt, date, prop0, -1, num);
						}
					}
				}
			}
			for(Map.Entry<String,JSONObject> typedResultEntry : typedResults.entrySet()) {
				Result typedResult = Result.fromJSONObject(typedResultEntry.getKey(),typedResultEntry.getValue());
				if(typedResult != null) {
					results.add(typedResult);
				}
			}
			// The milestone is compared ignoring case; only a real change marks the state for
			// saving, which happens once after addResults.
			OrgState os = state.getOrgState(org);
			if(os == null) {
				os = new OrgState();
			}
			if(milestone != null && !milestone.equalsIgnoreCase(os.milestone)) {
				os.milestone = milestone;
				saveState = true;
			}
			state.setOrgState(org, os);
		}
		this.addResults(fetchMode, results);
		if(saveState) {
			state.save();
		}
		return results;
	}

	//Same as addDelta() but falls back to a background poll on milestone mismatch
	public synchronized ArrayList<Result> addDeltaOrPoll(final FetchMode fetchMode, JSONObject delta) throws JSONException {
		ArrayList<Result> results = new ArrayList<>();
		if(fetchMode == FetchMode.WSLIVE) {
			lastLiveOrRefreshTime = System.currentTimeMillis();
		}
		State state = State.getInstance();
		Map<String,String> orgs = getOrgMilestones();
		boolean saveState = false;
		for(Iterator<String> i = delta.keys();i.hasNext();) {
			String org = i.next();
			JSONObject jorg = delta.getJSONObject(org);
			final String date = jorg.getString("d");
			String milestone = jorg.getString("m");
			String orgDate = null;
			String requiredMilestone = jorg.optString("pm", null);
			if(requiredMilestone != null) {
				String localMilestone = orgs.get(org);
				if(!requiredMilestone.equals(localMilestone)) {
					liveWasDisconnected = true;
					fetchLatestDeltas(FetchMode.BACKGROUND_POLLER,null);
					return results;
				}
			}
			Map<String,JSONObject> typedResults = new HashMap<>();
			JSONArray jresults = jorg.optJSONArray("i");
			JSONArray result;
			for(int a = 0,n = (jresults == null) ? 0 : jresults.length();orgDate == null && a < n;++a) {
				result = jresults.getJSONArray(a);
				String orgId = org;
				String resultType = result.getString(0);
				ResultType rt = ResultType.getResultTypeByOrgAndShortId(org, resultType);
				if(rt != null) {
					int prop = (result == null) ? 0 : result.length();
					for(int b = 1;b < prop;++b) {
						JSONArray prize = result.getJSONArray(b);
						Object rank = prize.get(0);
						if(rank instanceof String) {
							String prop0 = rank.toString();
							if("_d".equals(prop0)) {
								Object rawDate = prize.opt(1);
								if(rawDate != null) {
									orgDate = rawDate.toString();
									break;
								}
							}
						}
					}
					if(orgDate == null) {
						prepareRecentResults();
						Result r = recentResults.get(rt.topic);
						if(r != null) {
							orgDate = r.getDate();
						}
					}
				} else {
					Log.e("ResultProvider"," Unsupported result type " + orgId + "-" + resultType);
				}
			}
			if(orgDate == null || !orgDate.equals(date)) {
				Log.w("ResultProvider","Mismatch date " + orgDate + ", vs " + date);
			}
			// The merge passes here follow the same rules as in addDelta: same-date results start
			// from a copy of the cache, numeric ranks fill arrays and named ranks set fields.
			for(int a = 0,n = (jresults == null) ? 0 : jresults.length();a < n;++a) {
				result = jresults.getJSONArray(a);
				String orgId = org;
				String resultType = result.getString(0);
				ResultType rt = ResultType.getResultTypeByOrgAndShortId(orgId, resultType);
				if(rt == null) {
					Log.e("ResultProvider"," Unsupported result type " + orgId + "-" + resultType);
					continue;
				}
				JSONObject currentPrizes = typedResults.get(rt.topic);
				boolean isNewResult = false;
				if(currentPrizes == null) {
					prepareRecentResults();
					Result currentResult = recentResults.get(rt.topic);
					isNewResult = (currentResult != null);
					if(currentResult != null && currentResult.getDate().equals(date)) {
						currentPrizes = new JSONObject(currentResult.getJSONObject().toString());
					} else {
						currentPrizes = new JSONObject();
					}
					typedResults.put(rt.topic, currentPrizes);
				}
				int prop = (result == null) ? 0 : result.length();
				for(int b = 1;b < prop;++b) {
					JSONArray prize = result.getJSONArray(b);
					Object rank = prize.get(0);
					if(rank instanceof Number) {
						int irank = ((Number) rank).intValue();
						String prop0 = prize.getString(1);
						Object num = prize.opt(2);
						JSONArray numbers = currentPrizes.optJSONArray(prop0);
						if(numbers == null) {
							numbers = new JSONArray();
							currentPrizes.put(prop0, numbers);
						}
						Object oldNumber = numbers.opt(irank);
						numbers.put(irank, num);
						if(isNewResult && isNewNumber(num, oldNumber)) {
							callNewNumberListeners(rt, date, prop0, irank, num);
						}
					} else {
						String prop0 = rank.toString();
						Object num = prize.opt(1);
						Object oldNumber = currentPrizes.opt(prop0);
						currentPrizes.put(prop0, num);
						if(isNewResult && isNewNumber(num, oldNumber)) {
							//prizeType like special,consolation
							callNewNumberListeners(rt, date, prop0, -1, num);
						}
					}
				}
			}
			for(Map.Entry<String,JSONObject> typedResultEntry : typedResults.entrySet()) {
				Result typedResult = Result.fromJSONObject(typedResultEntry.getKey(),typedResultEntry.getValue());
				if(typedResult != null) {
					results.add(typedResult);
				}
			}
			OrgState os = state.getOrgState(org);
			if(os == null) {
				os = new OrgState();
			}
			if(milestone != null && !milestone.equalsIgnoreCase(os.milestone)) {
				os.milestone = milestone;
				saveState = true;
			}
			state.setOrgState(org, os);
		}
		this.addResults(fetchMode, results);
		if(saveState) {
			state.save();
		}
		return results;
	}
	
	/**
	 * Wakes every 5 seconds, or sooner when triggerShutdown notifies it. Each pass checks for a
	 * scheduled stop, reconnects if the socket is down, and polls deltas when a disconnect was
	 * flagged or the interval has run out. Only the timestamp advances on a "ping"; nothing is
	 * sent here.
	 */
	private class LiveReconnectThread extends Thread {

		private boolean terminate = false;
		
		public void triggerShutdown() {
			terminate = true;
			synchronized(this) {
				this.notifyAll();
			}
		}
		
		public LiveReconnectThread() {
			super("LiveReconnectThread");
		}
		
		@Override
		public void run() {
			final String TAG = "ResultProvider";
			Log.d(TAG,"LiveReconnect start");
			while(!terminate) {
				long currentTime = System.currentTimeMillis();
				synchronized(ResultProvider.this) {
					try {
						// Once the scheduled stop time passes, the thread closes the socket and
						// clears its own reference under the lock so the next acquire starts a new
						// thread.
						if(ResultProvider.this.disconnectAndQuitLiveReconnectThreadByTime > 0L && ResultProvider.this.disconnectAndQuitLiveReconnectThreadByTime <= currentTime) {
							disconnectFromLiveServer();
							ResultProvider.this.liveReconnectThread = null;
							break;
						}
					} catch(Throwable t) {
						Log.e(TAG,"Failed to disconnect",t);
					}
				}
				try {
					if(ResultProvider.this.liveConnected) {
						//Ping every minute
						try {
							if((currentTime - ResultProvider.this.lastPingTime) >= ResultProvider.this.PING_INTERVAL) {
								ResultProvider.this.lastPingTime = currentTime;
							}
						} catch(Throwable t) {
							ResultProvider.this.liveWebSocket.cancel();
							Log.e(TAG,"Failed to ping",t);
						}
					} else {
						//Not connected. Attempt reconnect
						try {
							connectToLiveServer();
						} catch(Throwable t) {
							Log.e("ResultProvider","Failed to refresh",t);
						}
					}
					
					try {
						boolean forceRefresh = false;
						long sinceLastLiveOrRefresh = (currentTime - ResultProvider.this.lastLiveOrRefreshTime);
						// Example: connected with the last data at 0 s, the poll fires on the
						// first pass at 180 s or later. While disconnected in high-frequency mode
						// the 3-second interval is under the 5-second wait, so every pass polls.
						long refreshInterval = ResultProvider.this.liveConnected ? SLOW_REFRESH_INTERVAL : (highPollFrequency ? LIVE_REFRESH_INTERVAL : REFRESH_INTERVAL);
						if(ResultProvider.this.liveWasDisconnected) {
							ResultProvider.this.liveWasDisconnected = false;
							forceRefresh = true;
						} else if(sinceLastLiveOrRefresh >= refreshInterval) {
							forceRefresh = true;
						}
						if(forceRefresh) {
							fetchLatestDeltas(FetchMode.BACKGROUND_POLLER, null);
						}
					} catch(Throwable t) {
						Log.e("ResultProvider","Failed to refresh",t);
					}
				} catch(Throwable t) {
					Log.e("ResultProvider","Failed to refresh",t);
				}
				// Waiting on this thread's own monitor lets triggerShutdown end the sleep early;
				// an interrupt is ignored and the loop re-checks terminate.
				synchronized(this) {
					try {
						this.wait(5000);
					} catch(InterruptedException e) {
					}					
				}
			}
			Log.d(TAG,"LiveReconnect thread exiting");
		}
		
	}
	
	/**
	 * An existing thread is reused only while the socket is up and the thread is not stopping;
	 * otherwise the old thread is told to stop and a new one begins, and the old one exits at its
	 * next wake.
	 */
	private synchronized void startOrReuseLiveReconnectThread() {
		if(isLiveConnected() && liveReconnectThread != null && !this.liveReconnectThread.terminate) {
			Log.d("ResultProvider","LiveReconnect reuse");
			return;
		}
		stopLiveReconnectThread();
		liveReconnectThread = new LiveReconnectThread();
		liveReconnectThread.start();
	}
	
	/**
	 * Signals the thread and drops the reference without waiting for it or closing the socket.
	 */
	private synchronized void stopLiveReconnectThread() {
		if(liveReconnectThread != null) {
			liveReconnectThread.triggerShutdown();
			liveReconnectThread = null;
		}
	}
	
	public void startup() {
		prepareRecentResults();
	}
	
	/**
	 * Cancels any scheduled stop and starts the thread only on the step from low to high
	 * frequency. Example: release schedules a stop 8 s ahead, and acquire 3 s later cancels it and
	 * reuses the thread if still connected.
	 */
	public synchronized void acquireLiveConnection() {
		disconnectAndQuitLiveReconnectThreadByTime = -1; //disable in-progress self-destruction
		if(!highPollFrequency) {
			//Not yet polling. Start it up
			startOrReuseLiveReconnectThread();
		}
		highPollFrequency = true;
	}
	
	/**
	 * Stops nothing at once: the thread disconnects and exits on its first pass after 8 seconds,
	 * up to about 13 seconds later given the 5-second wait.
	 */
	public synchronized void releaseLiveConnection() {
		if(highPollFrequency) {
			//Schedule manager thread to terminate after 8 sec
			disconnectAndQuitLiveReconnectThreadByTime = System.currentTimeMillis() + 8000;
		}
		highPollFrequency = false;
	}
	
	/**
	 * Org ids are part of the socket URL, so a changed subscription needs a new socket; when
	 * offline the reconnect thread will build one with the new list anyway.
	 */
	public synchronized void changedOrgs() {
		if(liveConnected) {
			//Subscription options changed, disconnect and reconnect
			disconnectFromLiveServer();
			connectToLiveServer();
		}
	}
	
	/**
	 * Sends close code 1000 and cancels. Clearing liveWebSocket first makes the later onClosed
	 * ignore this socket, so a deliberate disconnect neither forces a poll nor calls
	 * onDisconnected.
	 */
	private synchronized void disconnectFromLiveServer() {
		if(liveWebSocket != null) {
			if(Settings.getInstance().isDevMode()) {
				UIUtil.toast(Initializer.getApplicationContext(), "Live:Disconnecting", true);
			}
			try {
	            liveWebSocket.close(1000,null);
	            liveWebSocket.cancel();
            } catch(Throwable t) {
            	liveWebSocket.cancel();
            }
			liveWebSocket = null;
			liveConnected = false;
			liveConnectAttemptTime = 0;
		}
	}
	
	/**
	 * While a socket exists, a new attempt is refused within 10 seconds of the previous one, which
	 * also covers a socket still connecting. Example: attempt at 0 s, thread pass at 5 s is
	 * skipped, pass at 10 s replaces it.
	 */
	private synchronized void connectToLiveServer() {
		if(liveWebSocket != null) {
			if(System.currentTimeMillis() - liveConnectAttemptTime < 10000) {
				//To minimize on failed connect attempt rate limiting
				return;
			}
        	liveWebSocket.cancel();
			liveWebSocket = null;
			liveConnected = false;
		}
		Log.d("ResultProvider","LIVE CONNECTING...");
		liveConnectAttemptTime = System.currentTimeMillis();
		int idx = 0;
        // The query lists the tracked org ids after "t=", adds "dev,test" in dev mode, and appends
        // an access token built for the local time plus the server offset.
        StringBuilder uri = new StringBuilder(Constants.API_WSLIVE_RESULT_URL);
        uri.append("/s?t=");
        for(String orgId : getOrgMilestones().keySet()) {
            if(idx++ > 0) {
                uri.append(',');
            }
            uri.append(Util.urlEncode(orgId));
        }
		if(Settings.getInstance().isDevMode()) {
            if (idx > 0) {
                uri.append(',');
            }
            uri.append("dev,test");
        }
        uri.append("&at=").append(Util.urlEncode(AccessToken.createAccessToken(System.currentTimeMillis() + ApiCall.serverTimeOffset.get())));
		String surl = uri.toString();
		liveWebSocket = ApiCall.getHttpClient().newWebSocket(new Request.Builder().url(surl).build(), new WebSocketListener() {
	        @Override 
	        public void onOpen(WebSocket webSocket, Response response) {
	        	Log.d("ResultProvider","LIVE CONNECTED");
	            synchronized(ResultProvider.this) {
	                liveConnected = true;
	        		ResultProvider.this.lastPingTime = System.currentTimeMillis();
	        		if(onlineStatusListener != null) {
	        			onlineStatusListener.onConnected();
	        		}
	            }
	        	if(Settings.getInstance().isDevMode()) {
					UIUtil.toast(Initializer.getApplicationContext(), "Live:Connected", true);
				}
	        }
	
	        @Override 
	        public void onMessage(WebSocket webSocket, String text) {
	            Log.d("ResultProvider","LIVEDELTA: " + text);
	            try {
	                if("p".equals(text)) {
	    				if(Settings.getInstance().isDevMode()) {
	    					UIUtil.toast(Initializer.getApplicationContext(), "Live:GotPing", true);
	    				}
	                    return;
	                }
    				if(Settings.getInstance().isDevMode()) {
    					UIUtil.toast(Initializer.getApplicationContext(), "Live:GotData:" + text, true);
    				}
	                JSONObject delta = new JSONObject(text);
	                addDelta(FetchMode.WSLIVE, delta);
	            } catch(Throwable t) {
                    Log.e("ResultProvider","Failed to parse/add delta via wslive",t);
	            }
	        }
	
	        @Override 
	        public void onMessage(WebSocket webSocket, ByteString bytes) {
	        	Log.d("ResultProvider","LIVEMESSAGE: " + bytes.hex());
	        }
	
	        @Override 
	        public void onClosing(WebSocket webSocket,int code,String reason) {
	            Log.d("ResultProvider","LIVE CLOSING: " + code + " " + reason);
	            webSocket.close(1000, null);
	            webSocket.cancel();
	        }
	
	        @Override 
	        public void onClosed(WebSocket webSocket,int code,String reason) {
	        	Log.d("ResultProvider","LIVE CLOSED: " + code + " " + reason);
	            synchronized(ResultProvider.this) {
	                if(webSocket != liveWebSocket) return; // a replaced socket's late close
	                // A drop is flagged only if the socket had been connected, so the reconnect
	                // thread polls at once to cover the gap. The attempt time is zeroed so the
	                // next connect is not held back.
	                boolean shouldReportChangeDisconnect = ResultProvider.this.liveConnected;
	                liveConnected = false;
	                liveConnectAttemptTime = 0;
	                if(shouldReportChangeDisconnect) {
	                    liveWasDisconnected = true;
	                }
	        		if(onlineStatusListener != null) {
	        			onlineStatusListener.onDisconnected();
	        		}
	            }
                if(Settings.getInstance().isDevMode()) {
					UIUtil.toast(Initializer.getApplicationContext(), "Live:Closed code=" + code + ", reason=" + reason, true);
				}
	        }
	
		    @Override 
	        public void onFailure(WebSocket webSocket,Throwable t,Response response) {
	            Log.d("ResultProvider","LIVE FAILED " + t.getMessage());
	            synchronized(ResultProvider.this) {
	                if(webSocket != liveWebSocket) return; // a replaced socket's late failure
	                // Same handling as onClosed. In dev mode the failed response body is read to
	                // show the server's error text in a toast.
	                boolean shouldReportChangeDisconnect = ResultProvider.this.liveConnected;
	                liveConnected = false;
	                liveConnectAttemptTime = 0;
	                if(shouldReportChangeDisconnect) {
	                    liveWasDisconnected = true;
	                }
	        		if(onlineStatusListener != null) {
	        			onlineStatusListener.onDisconnected();
	        		}
	            }
	        	if(Settings.getInstance().isDevMode()) {
	        		try {
	        			String connErr = (response == null) ? "" : response.body().string();
	        			UIUtil.toast(Initializer.getApplicationContext(), "Live:Disconnected: " + t.getMessage() + ", response=" + connErr, true);
	        		} catch(Throwable t2) {
	        			Log.e("ResultProvider","err");
	        		}
	        	}
	        }
	    });
	}
	
	/**
	 * Both calls run on the main thread and bracket a busy period that may span several
	 * overlapping fetches.
	 */
	public interface DownloadListener {
		public void onBeginResultDownload();
		public void onEndResultDownload();
	}
	
	/**
	 * Called from the ApiCall callback, possibly before the posted addResults has updated the
	 * cache. A successful fetch may pass null when the payload had no recognised "results".
	 */
	public interface FetchListener {
		public void success(Collection<Result> results);
		public void failed(Throwable t);
	}
	
	/**
	 * The token is the one passed to fetchResultsByOrg, echoed unchanged.
	 */
	public interface OrgFetchListener {
		public void success(FetchMode fetchMode,String token,Collection<Result> results);
		public void failed(FetchMode fetchMode,String token,Throwable t);
	}

	/**
	 * rank is the array index for numbered prizes and -1 for named fields. Calls happen while the
	 * provider lock is held, so a listener must not wait on a thread that needs the provider.
	 */
	public interface NewNumberListener {
		public void onNewNumber(ResultType resultType,String date,String prizeType,int rank,Object number);
	}
	
	/**
	 * Called from WebSocket callbacks while the provider lock is held; onDisconnected can arrive
	 * without a previous onConnected.
	 */
	public interface OnlineStatusListener {
		public void onConnected();
		public void onDisconnected();
	}
	
}
