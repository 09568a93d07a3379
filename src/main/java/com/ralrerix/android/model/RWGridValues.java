/*
 * Parses grid cell values from the "items" array of a JSON object into one cell row per entry. get
 * finds a cell by row and then hands the column lookup to that row. getSize reports 0 when nothing
 * was parsed.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the grid values collection.
 * Internal use only.
 *
 */
public class RWGridValues implements Serializable {

    static RWGridValues fromJson(JSONObject json) {
        RWGridValues values = new RWGridValues();
        values.populate(json);

        return values;
    }

    private void populate(JSONObject json) {
        if(json != null) {
            JSONArray rowsJson = json.optJSONArray("items");
            if(rowsJson != null) {
                rows = new RWGridCellRow[rowsJson.length()];
                for(int i = 0; i < rows.length; ++i) {
                    rows[i] = RWGridCellRow.fromJson(rowsJson.optJSONObject(i));
                }
            }
        }
    }

    private RWGridCellRow[] rows;

    /**
     * A null object or a missing "items" array leaves rows null, which this count treats as zero
     * rows.
     */
    int getSize() {
        return rows == null ? 0 : rows.length;
    }

    public RWGridCellValue get(int rowCursor, int colCursor) {
        return rows[rowCursor].get(colCursor);
    }
}
