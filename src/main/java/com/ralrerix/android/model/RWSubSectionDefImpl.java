/*
 * Sub-section node definition that adds sizing, grow/shrink flags, a hide-if-empty flag and
 * per-child display options to the base node data. populate fills every field from one JSON object
 * after the base class has read its part, and the getters then only return those stored values.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWSubSectionDef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class RWSubSectionDefImpl extends RWNodeDefImpl implements RWSubSectionDef {
    private static final long serialVersionUID = -329540052497289721L;
    private Map<String, Integer> childDisplayOption;
    private boolean hide_if_empty;
    private int max_height;
    private int max_width;
    private boolean canGrow = false;
    private boolean canShrink = false;
    private boolean canGrowHorizontal = false;
    private boolean canShrinkHorizontal = false;

    @Override
    void populate(JSONObject JSon) {
        super.populate(JSon);
        this.hide_if_empty = JSon.optBoolean("hideIfEmpty", false);
        JSONObject fmt = JSon.optJSONObject("fmts");
        // A missing "fmts" object becomes an empty one, so the dimension lookups receive "" and
        // each flag falls to false instead of hitting a null object.
        if (fmt == null) {
            fmt = new JSONObject();
        }
        this.max_height = RWNodeFormatImpl.getDimension(fmt.optString("max-height"));
        this.max_width = RWNodeFormatImpl.getDimension(fmt.optString("max-width"));
        this.canGrow = fmt.optBoolean("canGrow");
        this.canShrink = fmt.optBoolean("canShrink");
        this.canGrowHorizontal = fmt.optBoolean("canGrowHorizontal");
        this.canShrinkHorizontal = fmt.optBoolean("canShrinkHorizontal");
        JSONObject dos = JSon.optJSONObject("ck");
        // Each key of "ck" maps to its integer value; a value that is not a number is stored as 0,
        // and a missing "ck" leaves the map empty but not null.
        this.childDisplayOption = new HashMap<>();
        if (dos != null) {
            Iterator<String> iter = dos.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                this.childDisplayOption.put(key, Integer.valueOf(dos.optInt(key)));
            }
        }
    }

    @Override
    public boolean getHeightCanGrowOption() {
        return this.canGrow;
    }

    @Override
    public boolean getHeightCanShrinkOption() {
        return this.canShrink;
    }

    @Override
    public boolean getWidthCanGrowOption() {
        return this.canGrowHorizontal;
    }

    @Override
    public boolean getWidthCanShrinkOption() {
        return this.canShrinkHorizontal;
    }

    @Override
    public int getMaxWidth() {
        return this.max_width;
    }

    @Override
    public int getMaxHeight() {
        return this.max_height;
    }

    @Override
    public Map<String, Integer> getChildDynamicDisplayOptions() {
        return this.childDisplayOption;
    }

    @Override
    public boolean getHideIfEmptyOption() {
        return this.hide_if_empty;
    }
}
