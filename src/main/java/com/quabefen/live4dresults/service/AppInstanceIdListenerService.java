/*
 * Reacts to an instance-ID token refresh by starting RegistrationIntentService without forcing, so
 * a server sync follows only if the token differs.
 */
package com.quabefen.live4dresults.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class AppInstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("force_update", false);
        startService(intent);
    }
}
