/*
 * Background intent service whose handler only logs a warning for each intent it receives and acts
 * on none.
 */
package com.quabefen.live4dresults.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class ResultService extends IntentService {

    public ResultService() {
        super("ResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.w("RESULT", "Unhandled intent");


    }
}
