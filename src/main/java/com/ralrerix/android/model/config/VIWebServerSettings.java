package com.ralrerix.android.model.config;

import org.json.JSONObject;

/**
 * The optional VI web server ("viws"): "url" its address, "crd" its credentials. A missing object
 * means no VI web server: getServerUrl is then "".
 */
public class VIWebServerSettings extends BasicSettingCollection {
    public static final String SERVER_URL = "url";
    public static final String CREDENTIALS = "crd";

    public VIWebServerSettings(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public String getServerUrl() {
        return this.json.optString(SERVER_URL);
    }

    /**
     * Without "crd" the uid and password read as null, so no HTTP auth is attempted.
     */
    public MobileCredentials getCredentials() {
        return new MobileCredentials(this.json.optJSONObject(CREDENTIALS));
    }
}
