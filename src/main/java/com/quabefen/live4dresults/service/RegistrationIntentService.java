/*
 * Fetches the GCM registration token and stores it in Settings when it differs from the saved one.
 * When the token changed, or the caller set "force_update", it refreshes topic subscriptions and
 * pushes settings to the server. Any failure is logged and ends the run quietly.
 */
package com.quabefen.live4dresults.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.quabefen.live4dresults.Settings;

public class RegistrationIntentService extends IntentService {

    private static final String[] GLOBAL_TOPICS = { "global" };

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The "force_update" extra seeds the flag, letting a caller resync even when the token is
        // unchanged.
        boolean changed = intent.getBooleanExtra("force_update", false);

        Settings sett = Settings.getInstance(this);
        try {
            // request token that will be used by the server to send push notifications
            String token = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            Log.i("RegIntentService", "GCM Registration Token received");
            if (!sett.gcmRegId.equals(token)) {
                sett.gcmRegId = token;
                sett.save(this);

                changed = true;
            }

            // Topic subscriptions are updated before the settings are pushed to the server.
            if (changed) {
                Settings.updateGcmTopicSubscriptions(this);
                Settings.pushSettingsToServer(this);
            }
        } catch (Throwable e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }
    }
}
