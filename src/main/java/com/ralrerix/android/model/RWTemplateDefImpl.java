/*
 * Template node definition that keeps the whole JSON it was built from, together with its tree
 * type, title, display state and an optional selector. The selector is built only when "sc" holds
 * a non-empty object, and getControlKeyForGraph reads its control key or falls back to "".
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWTemplateDef;

import org.json.JSONObject;

class RWTemplateDefImpl extends RWNodeDefImpl implements RWTemplateDef {
    private JSONObject definition;
    private int displayState;
    private String selectorKeyContext;
    private RWSelectorParameter selectorParameter;
    private String title;
    private int treeType;

    @Override
    public int getTreeType() {
        return this.treeType;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public int getDisplayState() {
        return this.displayState;
    }

    @Override
    void populate(JSONObject JSon) {
        super.populate(JSon);
        // Keeps a reference to the caller's JSON object rather than a copy, so later changes to
        // that object show through getDefinition.
        this.definition = JSon;
        this.displayState = JSon.optInt("ds");
        this.treeType = JSon.optInt("tt");
        this.title = JSon.optString("ttl");
        this.selectorKeyContext = JSon.optString("ck");
        JSONObject sp = JSon.optJSONObject("sc");
        // The early return comes after every other field is set, so a template without a selector
        // is still fully populated; an empty "sc" object counts as no selector.
        if (sp == null || sp.length() == 0) {
            this.selectorParameter = null;
            return;
        }
        this.selectorParameter = new RWSelectorParameter();
        this.selectorParameter.populate(sp);
    }

    @Override
    public String getSelectorKeyContext() {
        return this.selectorKeyContext;
    }

    @Override
    public JSONObject getDefinition() {
        return this.definition;
    }

    @Override
    public String getControlKeyForGraph() {
        // Returns "" rather than null when there is no selector, so callers can use the result as
        // a string without a null check.
        return this.selectorParameter != null ? this.selectorParameter.getControlKey() : "";
    }
}
