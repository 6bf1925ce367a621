/*
 * Handles incoming GCM push messages and routes their payload. The "o" key chooses between
 * dropping the message and handleDataMessage. That method feeds result JSON into the shared
 * ResultStore, tagged with ResultSource.PUSH. When a message carries no result data, it sends a
 * local "refresh" broadcast instead.
 */
package com.quabefen.live4dresults.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.quabefen.live4dresults.data.ResultSource;
import com.quabefen.live4dresults.data.ResultStore;
import com.quabefen.live4dresults.ui.UiHelper;

public class AppGcmListenerService extends GcmListenerService {

    /**
     * Messages whose "o" is "noop" end here, without touching stored results or the UI.
     */
    private void handleNoop(Bundle gcmBundle) {
    }

    private void handleDataMessage(Bundle gcmBundle) {
        String op = gcmBundle.getString("op");

        // With op "result", the "uresults" value is always passed to applyResultUpdates, and the
        // other keys are not checked.
        if ("result".equals(op)) {
            String uresultsJson = gcmBundle.getString("uresults");
            ResultStore.getInstance(getApplicationContext()).applyResultUpdates(ResultSource.PUSH, uresultsJson);
        }
        else {
            String title = gcmBundle.getString("t");
            String uresultsJson = gcmBundle.getString("uresults");
            // Incremental "uresults" take priority, so when both keys are present the full
            // "results" payload is ignored.
            if (uresultsJson != null) {
                ResultStore.getInstance(getApplicationContext()).applyResultUpdates(ResultSource.PUSH, uresultsJson);
            }
            else {
                String resultsJson = gcmBundle.getString("results");
                if (resultsJson != null) {
                    ResultStore.getInstance(getApplicationContext()).applyResults(ResultSource.PUSH, resultsJson);
                }
                else {
                    // no payload: ask the UI to reload the results itself
                    Intent r = new Intent("refresh");
                    // A LocalBroadcastManager broadcast is delivered only to receivers registered
                    // in this app's process.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(r);
                }
            }
        }
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param gcmBundle Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle gcmBundle) {
        // Runs first on every message, before any logging or store update.
        UiHelper.initialize(this);

        String message = gcmBundle.getString("message");
        Log.d("AppGcmListenerService", "From: " + from);
        Log.d("AppGcmListenerService", "Message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // Only the exact value "noop" is skipped; a missing "o" or any other value goes to
        // handleDataMessage.
        String o = gcmBundle.getString("o");
        if ("noop".equals(o)) {
            handleNoop(gcmBundle);
        }
        else {
            handleDataMessage(gcmBundle);
        }
    }
}
