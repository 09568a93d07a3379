/*
 * Parses a JSON array of header-axis cells into RWGridTitle objects in the same order. Size and
 * lookup report 0 and null when nothing was parsed.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Implementation of the grid titles collection.
 * Internal use only.
 *
 */
public class RWGridTitles implements Serializable {

    public static RWGridTitles fromJson(JSONArray json) {
        RWGridTitles rwGridTitles = new RWGridTitles();
        rwGridTitles.populate(json);
        return rwGridTitles;
    }

    private void populate(JSONArray json) {
        if(json != null) {
            titles = new RWGridTitle[json.length()];
            for(int i = 0; i < json.length(); ++i) {
                titles[i] = RWGridTitle.fromJson(json.optJSONObject(i));
            }
        }
    }

    private RWGridTitle[] titles;

    public int size() {

        return titles == null ? 0 : titles.length;
    }

    public RWGridTitle get(int i) {
        // Returns null only when there are no titles. Otherwise the index is used directly.
        return titles != null && titles.length != 0 ? titles[i] : null;
    }
}
