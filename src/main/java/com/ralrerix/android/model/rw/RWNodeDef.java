/*
 * Static description of a node: its key, parent key, visibility, unit and section types, node type
 * and formats, with changes applied through partial JSON updates.
 */
package com.ralrerix.android.model.rw;

import java.io.Serializable;

import org.json.JSONObject;

public interface RWNodeDef extends Serializable {
    public String getNodeKey();
    public boolean isVisible();
    public boolean isSection();
    public int getUnitType();
    public RWEnums.EnumRWSectionType getSectionType();
    public RWEnums.EnumRWNodeType getNodeType();
    public RWNodeFormat getFormat();
    public RWNodeFormat getFormat(String key);
    public String getParentKey();
    public boolean hasTitlebar();
    public void partialUpdate(JSONObject partialUpdates);
}
