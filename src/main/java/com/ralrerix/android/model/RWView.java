package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One view of a document definition (an entry of "views"). "or" holds its orientation: 0 portrait,
 * 1 landscape, 2 both, as for layouts.
 */
public class RWView implements Serializable {
    private static final long serialVersionUID = 1L;

    private int orientation;

    public void populate(JSONObject json) {
        this.orientation = json.optInt("or");
    }

    public int getOrientation() {
        return orientation;
    }
}
