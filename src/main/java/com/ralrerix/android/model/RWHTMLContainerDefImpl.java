/*
 * Definition of an HTML container unit: it fills the shared value-object fields through the
 * superclass, then reads the container type from "ht", which is 0 when absent.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWHTMLContainerDef;

import org.json.JSONObject;

public class RWHTMLContainerDefImpl extends RWValueObjectDefImpl implements RWHTMLContainerDef {

    private int containerType;

    @Override
    public int getContainerType() {
        return containerType;
    }

    @Override
    void populate(JSONObject json) {
        super.populate(json);
        containerType = json.optInt("ht");
    }

}
