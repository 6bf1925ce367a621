/*
 * When a broadcast arrives, runs app startup and then schedules the next poll through
 * PollerService.
 */
package com.quabefen.live4dresults.service;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.quabefen.live4dresults.Initializer;

import unnamed.AppLogger;

public class OnBootReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 1) startup
        try {
            // A startup failure is only logged, so polling is still scheduled.
            Initializer.startup(context);
        } catch (Throwable t) {
            AppLogger.logError("OnBootReceiver", "Failed to init", t);
        }

        // 2) schedule polling
        PollerService.scheduleNextPoll(context.getApplicationContext());
    }
}
