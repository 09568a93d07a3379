/*
 * Parses the grid's header block from JSON: header rows from "items", column widths from "cws",
 * and flags for showing, merging, locking and metrics. Callers read rows by index, the grid width
 * and each column's width rounded up to whole pixels. A null object leaves every field at its
 * default, including a false show flag.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the grid headers list.
 * Internal use only.
 *
 */
public class RWGridHeaders implements Serializable {

    static RWGridHeaders fromJson(JSONObject json) {
        RWGridHeaders headersList = new RWGridHeaders();
        headersList.populate(json);

        return headersList;
    }

    private void populate(JSONObject json) {
        if(json != null) {
            JSONArray rowsJson = json.optJSONArray("items");
            if(rowsJson != null) {
                // Every entry gets a row object, even when the entry is not a JSON object, because
                // RWGridHeaderRow.fromJson accepts null and returns an empty row.
                headerRows = new RWGridHeaderRow[rowsJson.length()];
                for(int i = 0; i < rowsJson.length(); ++i) {
                    headerRows[i] = RWGridHeaderRow.fromJson(rowsJson.optJSONObject(i));
                }
            }

            colWidths = ColumnWidth.fromJsonArray(json.optJSONArray("cws"));
            // "show" defaults to true when the key is absent, while merge, lock and hasMetrics
            // default to false.
            show = json.optBoolean("show", true);
            merge = json.optBoolean("merge");
            lock = json.optBoolean("lock");
            hasMetrics = json.optBoolean("hasMetrics");
            if(json.has("lastMetricUnit")) {
                lastMetricUnit = json.optBoolean("lastMetricUnit");
            }
            else {
                lastMetricUnit = false;
            }
        }
    }

    private RWGridHeaderRow[] headerRows;
    public RWGridHeaderRow getRow(int i) {
        // An index at or past the row count yields null instead of throwing.
        return i < headerRows.length ? headerRows[i] : null;
    }

    public int size() {
        return headerRows.length;
    }

    private ColumnWidth[] colWidths;
    private boolean show;
    private boolean merge;
    private boolean lock;
    private boolean hasMetrics;
    private boolean lastMetricUnit;

    /**
     * Falls back to the first header row's width when "cws" is missing or empty while rows
     * exist. Otherwise the number of column widths decides.
     */
    public int getWidth() {
        return (colWidths == null || colWidths.length == 0) && headerRows != null && headerRows.length > 0 ? headerRows[0].getWidth() : getColWidthSize();
    }

    public boolean isShowing() {
        return show;
    }

    public boolean isMerged() {
        return merge;
    }

    public boolean isLocked() {
        return lock;
    }

    public boolean hasMetrics() {
        return hasMetrics;
    }
    public boolean lastMetricUnit() {
        return lastMetricUnit;
    }

    /**
     * Reports 0 when no column widths were parsed, so callers can loop over it without a null
     * check.
     */
    public int getColWidthSize() {
        return colWidths == null ? 0 : colWidths.length;
    }

    /**
     * Returns round up pixel column width.
     */
    public int getColWidth(int index) {
        if (colWidths == null) {
            return 0;
        }
        assert index < colWidths.length;
        // Rounds up to a whole pixel, so 12.2 becomes 13 and 12.0 stays 12. The assert runs only
        // when assertions are enabled.
        return (int) Math.ceil(colWidths[index].getValue());
    }
}
