// Stand-in for Play services' tagmanager Container, written from this project's callers: values of a JSON object,
// false or "" when a key is missing.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject values;
    private final long refreshTime = System.currentTimeMillis();

    Container(JSONObject values) {
        this.values = values;
    }

    public long getLastRefreshTime() {
        return refreshTime;
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }

    public String getString(String key) {
        return values.optString(key, "");
    }
}
