/*
 * The base contract for every document node: its definition, key, visibility, slice ID, data
 * loading, partial JSON updates, and links upward to its parent, its layout and the document
 * model.
 */
package com.ralrerix.android.model.rw;

import java.io.Serializable;

import org.json.JSONObject;

public interface RWNode extends Serializable {
    public RWNodeDef getNodeDef();

    public boolean isVisible();

    public String getKey();

    public boolean isDataLoaded();

    public boolean loadData();

    public int getSliceId();

    public void partialUpdate(JSONObject partialUpdates);

    public RWNode getParent();

    public RWDocModel getRWDocModel();

    public String getParentLayoutKey();

    public RWLayout getParentLayout();
}
