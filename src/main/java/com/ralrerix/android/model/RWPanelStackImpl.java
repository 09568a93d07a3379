/*
 * Builds a panel stack node from JSON. It records the selected panel key from "selKey" and, for
 * each entry in "panels", either creates a new section child or, on a partial update, updates the
 * child found by "k" and "wid". partialUpdate re-populates the stack and then checks whether the
 * selected key is unchanged and appears in the document model's partial update keys. If so, it
 * marks the definitions of every other panel as changed; otherwise it re-arms
 * changeNonCurrentPanelEnabled. A caller can therefore turn that flag off to suppress the marking
 * for one partial update only.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWPanelStackDef;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class RWPanelStackImpl extends BaseRWSectionImpl implements RWPanelStack {

    private static final long serialVersionUID = -3105861346721868363L;

    private String currentPanelKey;
    private boolean changeNonCurrentPanelEnabled = true;

    @Override
    void populate(JSONObject json) {
        populate(json, false);
    }

    void populate(JSONObject json, boolean partialUpdate) {
        super.populate(json);

        // optString yields a non-null value even when "selKey" is absent, which keeps the equals
        // call in partialUpdate from failing.
        currentPanelKey = json.optString("selKey");

        // Create children
        if (children == null) {
            // The list is created only when null, so a full populate appends new panels to any
            // children already held.
            children = new ArrayList<RWNode>();
        }

        JSONArray childrenJson = json.optJSONArray("panels");
        RWNodeImpl child = null;
        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.optJSONObject(i);

                if (partialUpdate) {
                    // On a partial update the existing child is looked up by its key and "wid";
                    // when none is found, the branch below builds a new section exactly as a full
                    // populate would.
                    child = (RWNodeImpl) getChild(childJson.optString("k"), childJson.optInt("wid"));
                }
                if (partialUpdate && child != null) {
                    child.partialUpdate(childJson);
                } else {
                    // The stack's definition, model and layout key are handed to the new panel
                    // before populate, so it is filled in the same context as the stack, with this
                    // stack's key as its parent key.
                    child = new RWSectionImpl();
                    child.setDocumentDefinition(this.docDef);
                    child.setDocModel(this.docModel);
                    child.setLayoutKey(parentLayoutKey);
                    ((RWSectionImpl) child).setParentKey(nodeKey);
                    child.parent = this;
                    child.populate(childJson);
                    this.children.add(child);
                }
            }
        }
    }

    @Override
    public String getCurrentPanelKey() {
        return currentPanelKey;
    }

    @Override
    public void partialUpdate(JSONObject json) {
        // Captured before populate overwrites currentPanelKey, so the comparison below can tell
        // whether the selection changed.
        String previousCurrentPanelKey = currentPanelKey;
        populate(json, true);
        // Example: the key was "P1", the JSON again says "P1" and the update keys contain "P1", so
        // every panel other than "P1" gets its definition marked changed; had the JSON said "P2",
        // nothing is marked.
        if (changeNonCurrentPanelEnabled && previousCurrentPanelKey.equals(currentPanelKey) && docModel.getPartialUpdateKeys() != null
                && docModel.getPartialUpdateKeys().contains(currentPanelKey)) {
            Iterator<RWNode> childItera = children.iterator();

            while (childItera.hasNext()) {
                RWNode child = childItera.next();
                if (child != null && !currentPanelKey.equals(child.getKey())) {
                    // Each definition is resolved with the child's own layout key, and children
                    // with no definition are skipped.
                    RWPanelDef childDef = (RWPanelDef) docDef.getNodeDef(child.getKey(), child.getParentLayoutKey());
                    if (childDef != null) {
                        childDef.setChanged(true);
                    }
                }
            }
        } else {
            // Re-arming here makes a disabled flag apply to a single partial update only.
            changeNonCurrentPanelEnabled = true; // for next changing.
        }
    }

    @Override
    public void setCurrentPanelKey(String key) {
        currentPanelKey = key;
    }

    @Override
    public void setChangeNonCurrentPanelEnabled(boolean isEnabled) {
        changeNonCurrentPanelEnabled = isEnabled;
    }

    @Override
    public int getAnalysisSectionType() {
        // 0 is returned when the node has no definition.
        int analysisSectionType = 0;
        RWPanelStackDef def = (RWPanelStackDef) getNodeDef();
        if (def != null) {
            analysisSectionType = def.getAnalysisSectionType();
        }

        return analysisSectionType;
    }

    @Override
    public boolean isAnalysisSectionContent() {
        return getAnalysisSectionType() == RWEnums.VI_ANALYSIS_SECTION_CONTENT;
    }
}
