/*
 * Holds custom authentication parameters as a flat JSON object of string values, with a null input
 * replaced by an empty object. The key list is built once and cached in keys.
 */
package com.ralrerix.android.model.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginCustomAuthenticationParameters {
    protected JSONObject mJson;
    String[] keys;

    public MobileLoginCustomAuthenticationParameters(JSONObject customAuthenticationParams) {
        this.mJson = customAuthenticationParams == null ? new JSONObject() : customAuthenticationParams;
    }

    public String[] getServerParamKeys() {
        // The cache is not rebuilt after set, remove or clear, so keys added later are absent from
        // repeat calls.
        if (keys != null) {
            return keys;
        }

        JSONArray names = mJson.names();
        if (names != null) {
            keys = new String[names.length()];
        } else {
            // names() is null for an empty object, so an empty parameter set yields null, not an
            // empty array.
            return null;
        }

        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = names.optString(i);
        }
        return keys;
    }

    public String getServerParamForKey(String key) {
        return this.mJson.optString(key);
    }

    public void removeServerParamForKey(String key) {
        this.mJson.remove(key);
    }

    public void setServerParamForKey(String value, String key) {
        try {
            // putOpt does nothing when the key or the value is null.
            this.mJson.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearServerParams() {
        this.mJson = new JSONObject();
    }

    public JSONObject getJson() {
        return this.mJson;
    }
}
