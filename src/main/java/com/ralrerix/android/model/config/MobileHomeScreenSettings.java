/*
 * Reads home-screen configuration from a JSON object in which a type code under "tp" marks which
 * child object (folder, result set or custom) applies. getHomeScreenProjectId follows the type
 * into the folder or result-set child to find a project id. The three settings accessors wrap
 * their child object on first call and cache the wrapper in a field, so later calls return the
 * same instance.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class MobileHomeScreenSettings {
    // Field keys for child objects
    private static final String HOMESCREEN_FOLDER = "fd";
    private static final String HOMESCREEN_OBJINFO = "oi";
    private static final String HOMESCREEN_RESULTSET = "rs";
    private static final String HOMESCREEN_CUSTOM_SETTINGS = "cst";

    // HomeScreen Types
    private static final String HOMESCREEN_TYPE = "tp";
    public static final int HOMESCREEN_TYPE_DEFAULT = 1;
    public static final int HOMESCREEN_TYPE_CUSTOM = 2;
    public static final int HOMESCREEN_TYPE_RESULTSET = 3;
    public static final int HOMESCREEN_TYPE_FOLDER = 4;

    protected JSONObject mJson;

    private HomeScreenFolderObject mFolder;
    private HomeScreenResultSetSettings mResultSet;
    private CustomHomeScreenSettings mCustomSettings;

    // Some field constants
    private static final String HOMESCREEN_PROJECTID = "pid";

    public MobileHomeScreenSettings() {
        this.mJson = new JSONObject();
    }

    public MobileHomeScreenSettings(JSONObject hs) {
        this.mJson = hs;
    }

    public int getType(){
        // optInt yields 0 when "tp" is missing, which matches none of the type constants 1 to 4.
        return this.mJson.optInt(HOMESCREEN_TYPE);
    }

    public String getHomeScreenProjectId(){
        String pid = null;
        int hsType = getType();
        try {
            // Only types 3 and 4 carry a project id here; other types, and any lookup failure such
            // as a missing child or missing "pid", leave the result null.
            if(hsType == HOMESCREEN_TYPE_RESULTSET || hsType == HOMESCREEN_TYPE_FOLDER){
                JSONObject cfg = this.mJson.getJSONObject(
                        hsType == HOMESCREEN_TYPE_RESULTSET ? HOMESCREEN_RESULTSET : HOMESCREEN_FOLDER
                );
                // The id may sit inside an "oi" child or directly on the child; {tp:4,
                // fd:{oi:{pid:"X"}}} and {tp:4, fd:{pid:"X"}} both give "X".
                if (cfg.has(HOMESCREEN_OBJINFO)) {
                    cfg = cfg.getJSONObject(HOMESCREEN_OBJINFO);
                }
                pid = cfg.getString(HOMESCREEN_PROJECTID);
            }
        }
        catch(Exception x) { }
        return pid;
    }

    public HomeScreenResultSetSettings getResultSetSettings(){
        if(mResultSet == null) {
            // optJSONObject returns null when the key is missing or not an object, so the wrapper
            // can be built from null.
            mResultSet = new HomeScreenResultSetSettings(this.mJson.optJSONObject(HOMESCREEN_RESULTSET));
        }
        return mResultSet;
    }

    public HomeScreenFolderObject getFolderSettings() {
        if(mFolder == null) {
            mFolder = new HomeScreenFolderObject(this.mJson.optJSONObject(HOMESCREEN_FOLDER));
        }
        return mFolder;
    }

    public CustomHomeScreenSettings getCustomSettings(){
        if(mCustomSettings == null) {
            mCustomSettings = new CustomHomeScreenSettings(this.mJson.optJSONObject(HOMESCREEN_CUSTOM_SETTINGS));
        }
        return mCustomSettings;
    }
}
