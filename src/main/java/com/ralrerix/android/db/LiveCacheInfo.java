package com.ralrerix.android.db;

import org.json.JSONObject;

/**
 * The properties of a cache in a JSON live cache response
 *
 * Example usage:
 *
 *     JSONObject json = ...
 *     LiveCacheInfo cacheInfo = new LiveCacheInfo(json);
 *
 *
 * The JSON is understood to look like the following:
 *
 *     {
 *         "obId": "95DA9BEF11D5E0B0000098EBD39A6BC1",
 *         "obTp": 2048,
 *         "prId": "B7CA92F04B9FAE8D941C3E9B7E0CD754",
 *         "server": "iserver.example",
 *         "_ci": "Cj4KAiwy",
 *         "ci": {
 *             "cid": "3C0F2713F0437FE1C27ECB322457A12D",
 *             "tp": 2048,
 *             "utm": 1429643736724
 *         }
 *     }
 */
public class LiveCacheInfo {
    private JSONObject json;
    private JSONObject ci;

    /**
     * "ci" may be absent. The cache getters then return null or 0, while a present "ci" missing
     * "cid" gives "".
     */
    public LiveCacheInfo(JSONObject _json) {
        json = _json;
        ci = json.optJSONObject("ci");
    }

    /**
     * The object ID of the cached object.
     */
    public String getObjectId() {
        // optString returns "" rather than null when the key is missing.
        return json.optString("obId");
    }

    /**
     * The object type of the cached object
     */
    public int getObjectType() {
        // optInt gives 0 for a missing key and also converts numeric strings.
        return json.optInt("obTp");
    }

    /**
     * The project ID for the cached object
     */
    public String getProjectId() {
        return json.optString("prId");
    }

    /**
     * The name of the server where the cached object resides
     */
    public String getServerName() {
        return json.optString("server");
    }


    /**
     * The ID of the cache element for this live cache object.
     */
    public String getCacheId() {
        return ci != null ? ci.optString("cid") : null;
    }

    /**
     * The type of this live cache object.
     */
    public int getCacheType() {
        return ci != null ? ci.optInt("tp") : 0;
    }

    /**
     * The last time this cache was updated, in milliseconds, where 0 is Jan 1, 1970 (epoch).
     *
     * In other words, you may use new Date(getCacheTyme()) to obtain a java.util.Date object that refers to the time
     * this cache was updated.
     */
    public long getCacheTyme() {
        // Milliseconds since the epoch. Returns 0 when "ci" or "utm" is missing.
        return ci != null ? ci.optLong("utm") : 0;
    }
}
