/*
 * Represents one laid-out page of a document, holding its sections, its panel stacks (kept in a
 * string-keyed map and also looked up by key plus slice ID), its group-bys, and per-node cell
 * styles updated from JSON, with a way to clear the layout model.
 */
package com.ralrerix.android.model.rw;

import com.ralrerix.android.model.RWXTabStyles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface RWLayout extends Serializable, RWNode {

    HashMap<String, RWPanelStack> getPanelStacks();

    List<RWSection> getSections();

    boolean isLoaded();

    /**
     * Receives the model JSON that arrives after a group-by element is tapped.
     */
    void updateWhenGroupByElementsTapped(JSONObject modelData);

    boolean isInVIPath(RWNode node);

    boolean isVIDashboard();

    public void updateXTabStyles(JSONObject xtabStyleInfo);

    public RWXTabStyles getNodeStyle(String nodeKey);

    public void clearLayoutModel();

    public int getMinHeight();

    public RWGroupBys getGroupBys();

    public RWPanelStack getPanelStack(String panelStackKey, int sliceID);

    public void addPanelStackToMap(RWPanelStack panelStack);
}
