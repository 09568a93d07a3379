/*
 * Reads the section-specific parts of a node definition from JSON, namely the group-by key "gby",
 * the horizontal flag "horiz" and the docked value "dk", on top of the base definition.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWSectionDef;

import org.json.JSONObject;

class RWSectionDefImpl extends RWNodeDefImpl implements RWSectionDef {
    /**
     * default serial version UID.
     */
    private static final long serialVersionUID = 8470953087317501830L;
    protected String groupbyKey;
    protected boolean isHorizontal;
    protected int dockedSection;

    @Override
    void populate(JSONObject json) {
        super.populate(json);
        this.groupbyKey = json.optString("gby");
        this.isHorizontal = json.optBoolean("horiz");

        // "dk" is read only when present, so an absent key leaves dockedSection at its earlier
        // value, which is 0 on a new object.
        if (json.has("dk"))
            this.dockedSection = json.optInt("dk");
    }

    @Override
    public String getGroupByKey() {
        return groupbyKey;
    }

    @Override
    public boolean isHorizontalOriented() {
        return this.isHorizontal;
    }

    @Override
    public boolean isDockedSection() {
        // Only -1 counts as docked; for example "dk": 1 gives false.
        return this.dockedSection == -1;
    }
}
