/*
 * Holds one row of grid headers as an array, either parsed from the "items" array of a JSON object
 * or created empty at a given width. The set method copies another row into this one
 * right-aligned, turning each header's column span into null slots so array positions line up with
 * grid columns.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of a row of headers for the grid.
 * Internal use only.
 *
 */
public class RWGridHeaderRow implements Serializable {

    /**
     * A null object or a missing "items" array leaves the header array unset.
     */
    static RWGridHeaderRow fromJson(JSONObject json) {
        RWGridHeaderRow headers = new RWGridHeaderRow();
        headers.populate(json);

        return headers;
    }

    private void populate(JSONObject json) {
        if(json != null) {
            JSONArray jsonArray = json.optJSONArray("items");
            if(jsonArray != null){
                headers = new RWGridHeader[jsonArray.length()];
                for(int i = 0; i < headers.length; ++i){
                    headers[i] = RWGridHeader.fromJson(jsonArray.optJSONObject(i));
                }
            }
        }
    }

    RWGridHeaderRow(){ }

    RWGridHeaderRow(int width) {
        headers = new RWGridHeader[width];
    }

    private RWGridHeader[] headers;

    public RWGridHeader get(int index) {
        return headers[index];
    }

    /**
     * A source row wider than this one is ignored. Example: width 4 and source [A spanning 2, B]
     * give slot 3 = B, slot 2 = null, slot 1 = A, and slot 0 keeps its old value.
     */
    void set(RWGridHeaderRow headerRow) {
        if(getWidth() >= headerRow.getWidth()) {
            RWGridHeader[] src = headerRow.headers;

            // Fill from the right; a header spanning several columns leaves nulls before it.
            int t = headers.length - 1;
            for(int i = src.length - 1; i >= 0; --i) {
                RWGridHeader header = src[i];

                for(int k = header.getColSpan() - 1; k > 0; --k){
                    headers[t--] = null;
                }
                headers[t--] = header;
            }
        }
    }

    public int getWidth() {
        return headers.length;
    }
}
