/*
 * Cross-tab style holder built by fromJson. It takes the style map from a "css" entry when one
 * exists and otherwise uses the whole JSON object.
 */
package com.ralrerix.android.model;

import org.json.JSONObject;

public class RWXTabStyles {
    private String styleString;
    private JSONObject styles;

    static RWXTabStyles fromJson(JSONObject JSon) {
        RWXTabStyles styles = new RWXTabStyles();
        styles.populate(JSon);
        return styles;
    }

    private void populate(JSONObject JSon) {
        // With "css" present, an object value gives both the style map and its string form, while
        // a plain string gives styleString and no map. Without "css", styleString stays null.
        if (JSon.has("css")) {
            this.styleString = JSon.optString("css");
            this.styles = JSon.optJSONObject("css");
            return;
        }
        this.styles = JSon;
    }

    public JSONObject getStyle(String key) {
        // Returns null when no style map exists or when key does not name a nested object.
        return this.styles == null ? null : this.styles.optJSONObject(key);
    }

    public String getStyleString() {
        return this.styleString;
    }
}
