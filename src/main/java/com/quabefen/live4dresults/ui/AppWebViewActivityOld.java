/*
 * Hosts a WebView page and exposes this activity to its JavaScript as "bridge". The page calls
 * dispatch with a callback id, an action name and a JSON string. Each action reads or writes text
 * files in the app's files directory, updates the shared Settings, starts a component of this
 * package, vibrates or shows a toast, and then answers through sendResponse, which evaluates
 * window.receiveResponse(callback, result) on the UI thread. onCreate must run setupWebView before
 * any answer can be sent, because runScript uses the webView field it sets.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.IoUtils;
import unnamed.AppUtils;
import unnamed.ServerClock;

public abstract class AppWebViewActivityOld extends AppActivity {
    /**
     * Null until setupWebView stores it, so onBackPressed and runScript rely on onCreate having
     * run.
     */
    protected WebView webView;

    /**
     * Maps a name supplied by the page to a File under the canonical files directory, throwing for
     * any name whose canonical path leaves it. For example, "../x" resolves outside and throws,
     * while "cache:abc" resolves to a direct child and passes.
     */
    private File resolveFile(String fileName) throws IOException {
        File base = getFilesDir().getCanonicalFile();
        File file = new File(base, fileName);

        // Appending the separator means a sibling directory sharing the prefix (files2 versus
        // files) does not match, and the directory itself fails too.
        if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid file name: " + fileName);

        return file;
    }

    /**
     * Returns the file's UTF-8 text, or null when no such file exists.
     */
    private String readFileText(String fileName) throws IOException {
        File file = resolveFile(fileName);

        if (!file.exists())
            return null;

        try (FileInputStream fs = new FileInputStream(file)) {
            byte[] b = IoUtils.readBytes(fs);
            return new String(b, "UTF-8");
        }
    }

    /**
     * A null data deletes the file instead of writing it; otherwise the whole content is replaced.
     */
    private void writeFileText(String fileName, String data) throws IOException {
        File file = resolveFile(fileName);

        if (data == null) {
            file.delete();
            return;
        }

        // resolveFile has already run, so a name that escapes the directory throws before
        // openFileOutput is reached.
        try (FileOutputStream fs = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fs.write(data.getBytes("UTF-8"));
        }
    }

    /**
     * Answers with {"settings": <settings JSON>, "hostInfo": {}}, where hostInfo is an empty
     * object.
     */
    protected void sendInit(String callback) throws JSONException {
        Settings settings = Settings.getInstance();

        JSONObject respObj = new JSONObject();
        JSONObject initObj = new JSONObject();

        respObj.put("settings", settings.toJson());
        respObj.put("hostInfo", initObj);

        sendResponse(callback, respObj);
    }

    /**
     * Expects {"id": ...}; a missing id makes getString throw, which propagates out of dispatch,
     * so the callback is never answered.
     */
    protected void sendCache(String callback, String data) throws IOException, JSONException {
        JSONObject reqObj = new JSONObject(new JSONTokener(data));
        String id = reqObj.getString("id");

        JSONObject respObj = new JSONObject();
        // In org.json, putting a null value removes the key, so a missing file yields {} rather
        // than {"data": null}.
        respObj.put("data", readFileText("cache:" + id));

        sendResponse(callback, respObj);
    }

    /**
     * Same as sendCache but under the "data:" prefix, so cache and data entries with the same id
     * never share a file.
     */
    protected void sendData(String callback, String data) throws IOException, JSONException {
        JSONObject reqObj = new JSONObject(new JSONTokener(data));
        String id = reqObj.getString("id");

        JSONObject respObj = new JSONObject();
        respObj.put("data", readFileText("data:" + id));

        sendResponse(callback, respObj);
    }

    /**
     * Both "id" and "data" must be present as strings; the page receives a null result once the
     * write finishes.
     */
    protected void saveCache(String callback, String data) throws IOException, JSONException {
        JSONObject reqObj = new JSONObject(new JSONTokener(data));
        String id = reqObj.getString("id");
        String cacheData = reqObj.getString("data");

        writeFileText("cache:" + id, cacheData);

        sendResponse(callback, null);
    }

    protected void saveData(String callback, String data) throws IOException, JSONException {
        JSONObject reqObj = new JSONObject(new JSONTokener(data));
        String id = reqObj.getString("id");
        String dataToSave = reqObj.getString("data");

        writeFileText("data:" + id, dataToSave);

        sendResponse(callback, null);
    }

    protected void launchComponent(String callback, String data) throws JSONException {
        JSONObject dataObj = new JSONObject(data);
        String packageName = dataObj.optString("pkg");
        String className = dataObj.optString("cls");
        // optString yields "" for a missing "pkg", so that case also fails this check and throws
        // before any Intent is built.
        if (!getPackageName().equals(packageName)) {
            throw new SecurityException("NotAppComponent:" + packageName);
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));

        startActivity(intent);

        sendResponse(callback, null);
    }

    /**
     * Merges the page's JSON into the singleton Settings and persists it before answering with
     * null.
     */
    protected void updateSettings(String callback, String data) throws JSONException {
        JSONObject dataObj = new JSONObject(new JSONTokener(data));
        Settings settings = Settings.getInstance();
        settings.fromJson(dataObj);
        settings.save();

        sendResponse(callback, null);
    }

    /**
     * Example: {"timings":[100,200,300]} with no amplitudes gives amps [DEFAULT_AMPLITUDE, 0,
     * DEFAULT_AMPLITUDE], that is, on, off, on. repeat defaults to -1, which tells the Vibrator
     * not to loop.
     */
    protected void vibrate(String callback, String data) throws JSONException {
        JSONObject dataObj = new JSONObject(new JSONTokener(data));
        int repeat = dataObj.optInt("repeat", -1);

        JSONArray timingsArr = dataObj.optJSONArray("timings");
        long[] timings = null;

        if (timingsArr != null) {
            timings = new long[timingsArr.length()];

            for (int i = 0; i < timings.length; i++)
                timings[i] = timingsArr.getLong(i);
        }

        // With no timings the pattern is one 100 ms entry, which the default amplitude loop below
        // turns on.
        if (timings == null)
            timings = new long[] { 100 };

        JSONArray ampsArr = dataObj.optJSONArray("amplitudes");
        int[] amps = null;

        if (ampsArr != null) {
            amps = new int[ampsArr.length()];

            for (int i = 0; i < amps.length; i++)
                amps[i] = ampsArr.getInt(i);
        }

        if (amps == null) {
            amps = new int[timings.length];

            // Even indexes vibrate and odd indexes are silent, so the page can send timings alone
            // as alternating on/off durations.
            for (int i = 0; i < timings.length; i++)
                amps[i] = (i % 2) == 0 ? VibrationEffect.DEFAULT_AMPLITUDE : 0;
        }

        Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // The waveform API on O and later uses the amplitudes. The older API ignores them and
        // reads the timings as alternating periods that begin with an off period.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vib.vibrate(VibrationEffect.createWaveform(timings, amps, repeat));
        else
            vib.vibrate(timings, repeat);

        sendResponse(callback, null);
    }

    /**
     * JSONObject.quote keeps quotes or backslashes in the callback id inside a JavaScript string
     * literal, and the JSON response is already a valid script expression. The leading
     * window.receiveResponse && skips the call when the page has not defined the handler. For
     * example, callback "a1" with a null response runs window.receiveResponse &&
     * window.receiveResponse("a1",null).
     */
    protected void sendResponse(String callback, JSONObject response) {
        runScript("window.receiveResponse && window.receiveResponse("
                + JSONObject.quote(callback) + ","
                + (response == null ? "null" : response.toString())
                + ")");
    }

    protected void setupWebView(WebView webView) {
        this.webView = webView;

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);

        // Shared by the two client callbacks: onPageStarted stores a ServerClock reading and
        // onPageFinished logs the difference from it.
        final AtomicLong startTime = new AtomicLong();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(AppUtils.getAgentString());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("AppWebViewActivity", "--------------- page loaded in " + (ServerClock.getInstance().getCurrentTime() - startTime.get()) + " ms");
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                startTime.set(ServerClock.getInstance().getCurrentTime());
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("JS CONSOLE ####", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId() );
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Only methods marked @JavascriptInterface, here dispatch, are callable from the page
        // through this name.
        webView.addJavascriptInterface(this, "bridge");
        webView.setBackgroundColor(Color.GRAY);
    }

    /**
     * An unrecognised action does nothing and sends no response, as does any action that throws,
     * so the page's callback stays pending.
     */
    @JavascriptInterface
    public void dispatch(String callback, String action, String data) throws IOException, JSONException {
        switch (action) {
            case "init":
                sendInit(callback);
                break;

            case "loadCache":
                sendCache(callback, data);
                break;

            case "loadData":
                sendData(callback, data);
                break;

            case "saveCache":
                saveCache(callback, data);
                break;

            case "saveData":
                saveData(callback, data);
                break;

            case "startActivity":
                launchComponent(callback, data);
                break;

            case "updateSettings":
                updateSettings(callback, data);
                break;

            case "vibrate":
                vibrate(callback, data);
                break;

            case "toast":
                // Here data is the toast text itself, not JSON.
                AppUtils.showToastAsync(data, false);
                sendResponse(callback, null);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through the WebView's page history before closing the activity.
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_home);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_web);
        setupWebView(findViewById(R.id.webView));

        // The page to load comes from the launching Intent's "url" extra.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    /**
     * dispatch is invoked off the UI thread, and the WebView must be driven from the UI thread, so
     * scripts are posted there; the null callback discards the script's return value.
     */
    private void runScript(final String script) {
        runOnUiThread(new Runnable() {
             @Override
             public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
