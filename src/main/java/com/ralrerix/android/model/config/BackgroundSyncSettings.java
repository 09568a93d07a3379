/*
 * Reads background sync options from a JSON object held in the inherited json field. Each getter
 * looks up one short key and falls back to a default when the key is missing or cannot be
 * converted. Nothing is cached, so edits made through the inherited setting getters show on the
 * next call.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class BackgroundSyncSettings extends BasicSettingCollection {

    public static final String JSON_NAME_ENABLED = "ebs";
    public static final String JSON_NAME_UPDATE_INTERVAL = "ui";
    public static final String JSON_NAME_WIFI_ONLY = "wo";
    public static final String JSON_NAME_CHARGE_ONLY = "co";
    public static final String JSON_NAME_TIME_OF_DAY = "tod";

    /**
     * Keeps the given object by reference, so later edits to it are seen by the getters.
     */
    BackgroundSyncSettings(JSONObject json) {
        this.json = json;
    }

    public BackgroundSyncSettings() {
        this.json = new JSONObject();
    }

    public boolean isEnabled() {
        return this.json.optBoolean(JSON_NAME_ENABLED, false);
    }

    public int getUpdateInterval() {
        // A missing or non-numeric value yields 4, and optInt truncates a fractional number, so
        // 4.7 reads as 4.
        return this.json.optInt(JSON_NAME_UPDATE_INTERVAL, 4);
    }

    public boolean isWiFiOnly() {
        return this.json.optBoolean(JSON_NAME_WIFI_ONLY, false);
    }

    public boolean isChargeOnly() {
        return this.json.optBoolean(JSON_NAME_CHARGE_ONLY, false);
    }

    public long getTimeOfDay() {
        return this.json.optLong(JSON_NAME_TIME_OF_DAY, 0);
    }
}
