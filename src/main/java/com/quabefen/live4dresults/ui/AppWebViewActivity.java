/*
 * Hosts a WebView page and exposes this activity to its JavaScript as "bridge", whose dispatch
 * method routes each named action to a handler. Each handler answers by evaluating
 * window.receiveResponse with the caller's token and a JSON payload or null, either at once or
 * from a result-provider callback. Errors thrown by handlers come back as an {"err": ...} object
 * under the same token. Settings and state changes are pushed to the page as events through
 * window.receiveEvent. Subclasses add page-specific data through buildParams, and the
 * subscriptions taken in onCreate are dropped in onDestroy.
 */
package com.quabefen.live4dresults.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.quabefen.live4dresults.R;
import com.quabefen.live4dresults.Settings;
import com.quabefen.live4dresults.State;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.AppUtils;
import unnamed.DrawResult;
import unnamed.FetchReason;
import unnamed.IoUtils;
import unnamed.ResultProvider;
import unnamed.ResultsListener;
import unnamed.ServerClock;

public abstract class AppWebViewActivity extends AppActivity implements Settings.SettingsListener, State.StateListener {

    /**
     * Set by setupWebView. Back navigation, navigateTo and script evaluation all use it, so it
     * must be assigned before any of them run.
     */
    protected WebView webView;

	/**
	 * Steps back through the page history when it can; otherwise closes the activity.
	 */
	@Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            finish();
        }
    }

	/**
	 * Subclass-specific object returned to the page as "params" in the jsReady reply.
	 */
	protected abstract JSONObject buildParams();

	/**
	 * Kept in a field so onDestroy can unsubscribe the same instance that onCreate added.
	 */
	private final ResultsListener resultsListener = new ResultsListener() {
		@Override
		public void onResults(FetchReason reason, Map<String, DrawResult> results) {
			// ignore this ... for now
		}
	};


	/**
	 * Maps each organisation key returned by the provider to that result's raw JSON. The caller's
	 * set goes straight to the provider, and handleJsReady passes null.
	 */
	private JSONObject buildResultsJson(HashSet<String> orgsOfInterest) throws JSONException {
		Map<String, DrawResult> result = ResultProvider.getInstance(this).getResultsForOrgs(orgsOfInterest);
		JSONObject resultsJson = new JSONObject();
		for (Map.Entry<String, DrawResult> e : result.entrySet()) {
			resultsJson.put(e.getKey(), e.getValue().getRaw());
		}

		return resultsJson;
	}

	/**
	 * Reads the private app file named by id as UTF-8 text and returns null if it does not exist.
	 * In that case handleLoadData's reply has no "data" key, because Android's JSONObject.put with
	 * a null value removes the mapping.
	 */
	private String readDataFile(String id) throws IOException {
        File file = getFileStreamPath(id);
        if (!file.exists()) {
            return null;
        }

        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = IoUtils.readBytes(in);
            return new String(data, "UTF-8");
        }
    }

    /**
     * A null value deletes the file. Otherwise the text is written as UTF-8 and replaces the
     * file's previous contents.
     */
    private void writeDataFile(String id, String data) throws IOException {
        File file = getFileStreamPath(id);
        if (data == null) {
            file.delete();
            return;
        }

        try (FileOutputStream out = openFileOutput(id, MODE_PRIVATE)) {
            out.write(data.getBytes("UTF-8"));
        }
    }

    /**
     * Loads a new URL in the page's WebView.
     */
    protected void navigateTo(String url) {
        webView.loadUrl(url);
    }

    /**
     * Expects {"id": ..., "storage": optional}. The file name is storage + ":" + id, with storage
     * defaulting to "data", so {"id":"fav"} reads "data:fav". A missing id throws, and dispatch
     * turns that into an error reply.
     */
    protected void handleLoadData(String token, String data) throws IOException, JSONException {
        JSONObject jsonData = new JSONObject(new JSONTokener(data));
		String storage = jsonData.optString("storage", "data");
        String id = storage + ":" + jsonData.getString("id");
        String fileData = readDataFile(id);
        JSONObject params = new JSONObject();
        params.put("data", fileData);
        sendResponse(token, params);
    }

	/**
	 * Replies in one object with the settings, the state, all results from buildResultsJson(null),
	 * an empty env object and the subclass params.
	 */
	protected void handleJsReady(String token) throws JSONException {
		// return all relevant data
		JSONObject params = new JSONObject();
		JSONObject settings = Settings.getInstance().toJson();
		JSONObject state = State.getInstance().toJson();
		JSONObject results = buildResultsJson(null);
		JSONObject env = new JSONObject();

		params.put("settings", settings);
		params.put("state", state);
		params.put("results", results);
		params.put("env", env);
		params.put("params", buildParams());
		sendResponse(token, params);
	}

	/**
	 * Parses "fetchMode" as a FetchReason name, defaulting to NONE, and reads the "results" array.
	 * Entries that are not objects, or that DrawResult.parse rejects, are skipped; the rest are
	 * published together before a null reply. An unknown fetchMode name or a missing results array
	 * throws, and dispatch answers with an error.
	 */
	protected void handleResAdd(final String token, String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		FetchReason fetchReason = FetchReason.valueOf(json.optString("fetchMode", FetchReason.NONE.toString()));
		JSONArray resultsJson = json.optJSONArray("results");

		// fill in the results
		ArrayList<DrawResult> results = new ArrayList<>();
		int length = resultsJson.length();
		for (int i = 0; i < length; i++) {
			JSONObject r = resultsJson.optJSONObject(i);
			if (r != null) {
				DrawResult dr = DrawResult.parse(null, r);
				if (dr != null) {
					results.add(dr);
				}
			}
		}

		// publish the results
		ResultProvider.getInstance(this).publishResults(fetchReason, results);

		// send response
		sendResponse(token, null);
	}

	/**
	 * Passes the "deltas" object to the provider unchanged, parsing fetchMode as handleResAdd
	 * does, then replies null.
	 */
	protected void handleResAddDelta(final String token, String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		FetchReason fetchReason = FetchReason.valueOf(json.optString("fetchMode", FetchReason.NONE.toString()));
		JSONObject resultsJson = json.optJSONObject("deltas");

		// process delta
		ResultProvider.getInstance(this).applyDelta(fetchReason, resultsJson);

		// send response
		sendResponse(token, null);

	}

	// expects fetchMode, an optional date and the orgs to fetch
	protected void handleResFetch(final String token, String data) throws JSONException {
		// The reply is sent later from the provider callback, using the tag it gets back; that tag
		// is this token. An empty "orgs" array goes to the provider as null, and a missing "date"
		// becomes optString's empty string.
		JSONObject json = new JSONObject(data);
		FetchReason fetchReason = FetchReason.valueOf(json.optString("fetchMode", FetchReason.NONE.toString()));
		JSONArray orgsJson = json.optJSONArray("orgs");
		List<String> orgsOfInterest = new ArrayList<>();
		int len = orgsJson.length();
		for (int i = 0; i < len; i++) {
			orgsOfInterest.add(orgsJson.optString(i));
		}
		String dateStr = json.optString("date");

		ResultProvider.getInstance(this).fetchLegacyResults(fetchReason, token, orgsOfInterest.isEmpty() ? null : orgsOfInterest, dateStr, new ResultProvider.LegacyResultsListener() {
			@Override
			public void onResultsReceived(FetchReason reason, String tag, Collection<DrawResult> results) {
				// Keys each result's JSON by its type. A JSON error ends the loop, but the entries
				// already added are still sent.
				JSONObject resMap = new JSONObject();
				try {
					for (DrawResult dr : results) {
						resMap.put(dr.getType(), dr.toJson());
					}
				} catch (JSONException e) {
					Log.e("AppWebViewActivity", "Error building resmap");
				}

				JSONObject resp = new JSONObject();
				try {
					resp.put("fetchMode", reason.toString());
					resp.put("token", tag);
					resp.put("results", resMap);
				} catch (JSONException e) {
					Log.e("AppWebViewActivity", "CreateRespFailed");
				}

				// send
				sendResponse(tag, resp);
			}

			@Override
			public void onResultsFailed(FetchReason reason, String tag, Throwable error) {
				// The failure reply puts the error's toString under "err", the same key dispatch
				// uses, along with fetchMode and the token.
				JSONObject resp = new JSONObject();
				try {
					resp.put("fetchMode", reason.toString());
					resp.put("token", tag);
					resp.put("err", error.toString());
				} catch (JSONException e) {
					Log.e("AppWebViewActivity", "CreateRespFailed");
				}

				// send
				sendResponse(tag, resp);
			}
		});

	}

	// expects the orgs to return
	protected void handleResGetLatest(final String token, String data) throws JSONException {
		// Parses "orgs" as handleResFetch does, but into a set, so duplicates collapse. An empty
		// array stays an empty set instead of becoming null. The reply has the form {"results":
		// {...}}.
		JSONObject json = new JSONObject(data);
		JSONArray orgsJson = json.optJSONArray("orgs");
		HashSet<String> orgsOfInterest = new HashSet<>();
		int len = orgsJson.length();
		for (int i = 0; i < len; i++) {
			orgsOfInterest.add(orgsJson.optString(i));
		}

		// fill in whatever we got
		JSONObject resMap = new JSONObject();
		resMap.put("results", buildResultsJson(orgsOfInterest));

		sendResponse(token, resMap);
	}

	/**
	 * Names files the same way as handleLoadData. "id" and "data" are both required, so a missing
	 * key throws before anything is written.
	 */
	protected void handleSaveData(String token, String data) throws IOException, JSONException {
        JSONObject jsonData = new JSONObject(new JSONTokener(data));
		String storage = jsonData.optString("storage", "data");
        String id = storage + ":" + jsonData.getString("id");
        String strData = jsonData.getString("data");
        writeDataFile(id, strData);
        sendResponse(token, null);
    }

    /**
     * Only components in this app's own package may be launched. Any other "pkg", including a
     * missing one that reads as the empty string, throws SecurityException, and dispatch returns
     * that as an error reply.
     */
    protected void handleStartActivity(String token, String data) throws JSONException {
        // start the activity
        JSONObject jsonData = new JSONObject(data);
        String pkg = jsonData.optString("pkg");
        String cls = jsonData.optString("cls");
        if (!getPackageName().equals(pkg)) {
            throw new SecurityException("NotAppComponent:" + pkg);
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        startActivity(intent);

        // give response
        sendResponse(token, null);
    }


    /**
     * Merges the posted JSON into the shared Settings, persists it, then replies null.
     */
    protected void handleSaveSettings(String token, String data) throws JSONException {
        JSONObject saveJson = new JSONObject(new JSONTokener(data));
        Settings settings = Settings.getInstance();
        settings.fromJson(saveJson);
        settings.save();
        sendResponse(token, null);
    }

    /**
     * Merges the posted JSON into the shared State, persists it, then replies null.
     */
    protected void handleSaveState(String token, String data) throws JSONException {
        JSONObject saveJson = new JSONObject(new JSONTokener(data));
        State state = State.getInstance();
        state.fromJson(saveJson);
        state.save();
        sendResponse(token, null);
    }

    /**
     * Builds a vibration from {"timings", "amplitudes", "repeat"}. repeat defaults to -1, which
     * plays the pattern once, and timings default to a single 100 ms step. Without amplitudes,
     * even indices get the default strength and odd ones 0: timings [0,200,100,200] give
     * [DEFAULT,0,DEFAULT,0].
     */
    protected void handleVibrate(String token, String vibarg) throws JSONException {
        JSONObject obj = new JSONObject(new JSONTokener(vibarg));

        int repeat = obj.optInt("repeat", -1);
        long[] timings = null;
        JSONArray timingsJson = obj.optJSONArray("timings");
        if (timingsJson != null) {
            int len = timingsJson.length();
            timings = new long[len];
            for (int i = 0; i < len; i++) {
                timings[i] = timingsJson.getLong(i);
            }
        }

        // default timings on err
        if (timings == null) {
            timings = new long[] { 100 };
        }

        int[] amplitudes = null;
        JSONArray amplitudesJson = obj.optJSONArray("amplitudes");
        if (amplitudesJson != null) {
            int len = amplitudesJson.length();
            amplitudes = new int[len];
            for (int i = 0; i < len; i++) {
                amplitudes[i] = amplitudesJson.getInt(i);
            }
        }

        // Generated amplitudes match the timings length. Supplied amplitudes of a different length
        // make createWaveform throw IllegalArgumentException, which becomes an error reply.
        if (amplitudes == null) {
            amplitudes = new int[timings.length];
            for (int i = 0; i < timings.length; i++) {
                // even timing -> on, odd timing -> off
                amplitudes[i] = ((i % 2) == 0) ? VibrationEffect.DEFAULT_AMPLITUDE : 0;
            }
        }

        // now vibrate
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and later use VibrationEffect. Older devices get the timing pattern only, so
        // amplitudes have no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeat));
        }
        else {
            // version 25 and below
            vibrator.vibrate(timings, repeat);
        }

        sendResponse(token, null);
    }

    /**
     * The whole argument string is the toast text. The reply is sent right away, without waiting
     * for the toast to show.
     */
    protected void handleToast(String token, final String toast) {
        AppUtils.showToastAsync(toast, false);
        sendResponse(token, null);
    }

    /**
     * Bridge calls arrive on a WebView background thread, while WebView methods must run on the UI
     * thread, so every script is posted there.
     */
    private void evaluateScript(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Calls window.receiveEvent only if the page defines it. The event name is quoted as a JS
     * string literal, and data is inlined as JSON text or as null.
     */
    protected void sendEvent(String event, JSONObject data) {
        evaluateScript("window.receiveEvent && window.receiveEvent(" + JSONObject.quote(event) + "," + ((data == null) ? "null" : data.toString()) + ")");
    }

    /**
     * Replies follow the same pattern, and the page matches them to requests by token.
     */
    protected void sendResponse(String token, JSONObject data) {
        evaluateScript("window.receiveResponse && window.receiveResponse(" + JSONObject.quote(token) + "," + ((data == null) ? "null" : data.toString()) + ")");
    }

    /**
     * Entry point the page calls as bridge.dispatch(token, action, arg) on a WebView background
     * thread. Unknown actions and any exception from a handler are answered with {"err": ...}
     * under the same token.
     */
    @JavascriptInterface
    public void dispatch(String token, String action, String arg) throws JSONException {
        try {
            switch (action) {
                case "jsReady":
                    handleJsReady(token);
                    break;
				case "resAdd":
					handleResAdd(token, arg);
					break;
					case "resAddDelta":
						handleResAddDelta(token, arg);
						break;
				case "resFetch":
					handleResFetch(token, arg);
					break;
				case "resGetLatest":
					handleResGetLatest(token, arg);
					break;
                case "saveData":
                    handleSaveData(token, arg);
                    break;
                case "loadData":
                    handleLoadData(token, arg);
                    break;
                case "startActivity":
                    handleStartActivity(token, arg);
                    break;
                case "saveSettings":
                    handleSaveSettings(token, arg);
                    break;
                case "saveState":
                    handleSaveState(token, arg);
                    break;
                case "vibrate":
                    handleVibrate(token, arg);
                    break;
                case "toast":
                    handleToast(token, arg);
                    break;
                default:
                    sendResponse(token, genErrorJson("UnsupportedCommand:" + action));
                    break;
            }
        }
        catch (Throwable t) {
            // Catching Throwable keeps a failing handler from escaping into the WebView's thread,
            // and the page still gets a reply.
            sendResponse(token, genErrorJson(t.toString()));
        }
    }

    /**
     * Builds the {"err": message} object used by dispatch's error replies.
     */
    private JSONObject genErrorJson(String err) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("err", err);
        return v;
    }

    /**
     * Pushes the full settings JSON to the page as a "settings" event.
     */
    @Override
    public void settingsChanged() {
        // notify of states changes
        sendEvent("settings", Settings.getInstance().toJson());
    }

    /**
     * Pushes the full state JSON to the page as a "state" event.
     */
    @Override
    public void stateChanged() {
        // notify of states changes
        sendEvent("state", State.getInstance().toJson());
    }

	/**
	 * Subscribes to results, settings and state before the page loads, so change events can reach
	 * it; onDestroy undoes all three.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			actionBar.setIcon(R.drawable.ic_home);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// subscribe to results
		ResultProvider.getInstance(this).addResultSubscriber(resultsListener);


        // subscribe to settings changes
        Settings.getInstance().subscribe(this);
        State.getInstance().subscribe(this);

		// setup the layout
		setContentView(R.layout.activity_web);

		// setup the webview
		WebView webView = findViewById(R.id.webView);
		// setupWebView stores this view in the field that the other methods use; this local only
		// shadows that field.
		setupWebView(webView);

		// navigate to url
		String url = getIntent().getStringExtra("url");
		// The address comes from the launching intent's "url" extra.
		webView.loadUrl(url);
	}

    @Override
    protected void onDestroy() {
		ResultProvider.getInstance(this).removeResultSubscriber(resultsListener);
		Settings.getInstance().unsubscribe(this);
		State.getInstance().unsubscribe(this);
		super.onDestroy();
	}

    /**
     * Enables file access, JavaScript and DOM storage, sets the app's user agent, logs page-load
     * times and console output, and binds this activity as "bridge". Subclasses may override it;
     * onCreate calls it before the first load.
     */
    protected void setupWebView(WebView wv) {
		// setup webview
		this.webView = wv;
		final WebSettings webSettings = wv.getSettings();
		webSettings.setAllowFileAccess(true);
		// Shared by onPageStarted and onPageFinished to measure load time on the server clock. An
		// AtomicLong gives the anonymous client a final holder for a changing value.
		final AtomicLong timeStamp = new AtomicLong();

		// enable javascript and dom storage
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		webSettings.setUserAgentString(AppUtils.getAgentString());

        wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("AppWebViewActivity", "--------------- page loaded in " + (ServerClock.getInstance().getCurrentTime() - timeStamp.get()) + " ms");
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				timeStamp.set(ServerClock.getInstance().getCurrentTime());
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

        wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Page console output goes to logcat with its source and line.
				Log.i("JS CONSOLE ####", consoleMessage.message()+ " -- From line "+consoleMessage.lineNumber()+" of "+consoleMessage.sourceId());
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {

				return super.onJsAlert(webView, url, message, result);
			}
		});

		// add js interface
        wv.addJavascriptInterface(this, "bridge");
        wv.setBackgroundColor(Color.GRAY);

	}
}
