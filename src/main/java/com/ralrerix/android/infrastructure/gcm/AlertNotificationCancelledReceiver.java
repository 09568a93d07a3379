/*
 * When an alert notification is dismissed, removes the event list stored under its token from
 * default shared preferences and lowers the app badge count by one, never below zero. Intents
 * without the token extra are ignored.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class AlertNotificationCancelledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String alertToken = intent.getStringExtra(MstrGcmListenerService.ALERT_EVENTS);
        if (alertToken != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(alertToken).apply();
            MstrGcmListenerService.applyBadgeCount(context, alertToken, false);
        }
    }
}
