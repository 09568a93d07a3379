/*
 * Value object node parsed from JSON: its displayed and raw values, link URL, format string,
 * conditional-format category, modified flag, dataset array and embedded-image flag. populate must
 * run before the getters; isEmbeddedImage unboxes a Boolean that populate sets.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;

import com.ralrerix.android.model.rw.RWValueObject;

import org.json.JSONArray;
import org.json.JSONObject;

class RWValueObjectImpl extends RWNodeImpl implements RWValueObject {
    private String cfCategory;
    private String formatString;
    private boolean invisible;
    private Boolean isEmbeddedImage;
    private String linkURL;
    private JSONArray mDataset;
    private int modified;
    private String rawValue;
    private String value;

    @Override
    public boolean isEmbeddedImage() {
        return this.isEmbeddedImage.booleanValue();
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String getLinkUrl() {
        return this.linkURL;
    }

    @Override
    public String getConditionalFormatingCategory() {
        return this.cfCategory;
    }

    @Override
    public String getRawValue() {
        return this.rawValue;
    }

    @Override
    public String getFormatString() {
        return this.formatString;
    }

    @Override
    public JSONArray getDataset() {
        return this.mDataset;
    }

    @Override
    public boolean isModified() {
        // Only a stored value of exactly 1 counts as modified; a missing "mdf" reads as 0 and a
        // value such as 2 reads as not modified.
        return this.modified == 1;
    }

    @Override
    void populate(JSONObject JSon) {
        super.populate(JSon);
        this.value = JSon.optString("v");
        this.linkURL = JSon.optString("url");
        this.cfCategory = JSon.optString("tid", null);
        this.rawValue = JSon.optString("rv");
        this.formatString = JSon.optString("formatString");
        this.modified = JSon.optInt("mdf");
        this.mDataset = JSon.optJSONArray("vls");
        this.isEmbeddedImage = Boolean.valueOf(JSon.optBoolean("isEmbeddedImage", false));
    }

    @Override
    void populate(JsonReader jsonReader) {
    }
}
