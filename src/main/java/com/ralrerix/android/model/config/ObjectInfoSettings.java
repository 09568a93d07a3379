package com.ralrerix.android.model.config;

import org.json.JSONObject;

/**
 * Identifies a home screen object: "pid" project, "did" object id, "n" name, "t" type, "st"
 * subtype, "pt" and "fid". A missing object reads as empty.
 */
public class ObjectInfoSettings extends BasicSettingCollection {

    public ObjectInfoSettings(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }
}
