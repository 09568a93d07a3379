/*
 * Holds one group-by entry: its key, level and optional unit, filled either from a JSONObject or
 * by streaming with JsonReader. clone copies key and level and clones the unit. Both
 * partial-update methods pass the "unit" object on to the unit, so they do nothing for a group-by
 * parsed without one.
 */
package com.ralrerix.android.model;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.model.rw.RWGroupBy;
import com.ralrerix.android.model.rw.RWGroupByUnit;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RWGroupByImpl implements RWGroupBy {
    private String key;
    private int gbLevel;
    private RWGroupByUnitImpl gbUnit;

    /**
     * Missing "k" or "lvl" give an empty key and level 0. The unit stays null unless "unit" is an
     * object.
     */
    void populate(JSONObject json) {
        key = json.optString("k");
        gbLevel = json.optInt("lvl");

        JSONObject unitJson = json.optJSONObject("unit");
        if(unitJson != null) {
            gbUnit = new RWGroupByUnitImpl();
            gbUnit.populate(unitJson);
        }
    }

    @Override
    public RWGroupByImpl clone() {
        RWGroupByImpl groupby = new RWGroupByImpl();
        groupby.key = key;
        groupby.gbLevel = gbLevel;
        groupby.gbUnit = gbUnit != null ? gbUnit.clone() : null;
        return groupby;
    }

    @Override
    public void partialUpdate(JSONObject jsonObject) throws JSONException {
        JSONObject unitJsonObject = jsonObject.optJSONObject("unit");
        // A missing or empty unit object is ignored, as is an update when no unit was parsed.
        if(gbUnit != null && unitJsonObject != null && unitJsonObject.length() > 0) {
            gbUnit.partialUpdate(unitJsonObject);
        }
    }

    /**
     * The reader must sit at the start of the object. Unknown keys and a null "unit" are skipped,
     * so the reader ends just past the object's closing brace.
     */
    void populate(JsonReader reader) throws IOException {
        reader.beginObject();

        while(reader.hasNext()) {
            String name = reader.nextName();

            if ("k".equals(name)) {
                key = reader.nextString();
            }
            else if ("lvl".equals(name)) {
                gbLevel = reader.nextInt();
            }
            else if ("unit".equals(name) && reader.peek() != JsonToken.NULL) {
                gbUnit = new RWGroupByUnitImpl();
                gbUnit.populate(reader);
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getLevel() {
        return gbLevel;
    }

    @Override
    public RWGroupByUnit getGroupByUnit() {
        return gbUnit;
    }

    @Override
    public void partialUpdateForIncrementalFetch(JSONObject json , int action) {

        if(null != json && null != gbUnit) {
            // units may be null here. The unit ignores a null object, so an update without "unit"
            // has no effect.
            JSONObject units = json.optJSONObject("unit");
                gbUnit.partialUpdateForIncrementalFetch(units,action);

        }

    }

}
