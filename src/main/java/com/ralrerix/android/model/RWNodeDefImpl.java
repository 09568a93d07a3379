/*
 * Holds the definition of one document node, read from JSON by populate and reread by
 * partialUpdate: format, thresholds, unit and grid/graph type, node and section type, keys and
 * visibility. Enum ordinals outside range fall back to the first constant. getFormat(thresholdID)
 * merges one threshold's entries over a copy of the base format JSON and returns a new
 * RWNodeFormatImpl, leaving the stored format unchanged.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWNodeFormat;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class RWNodeDefImpl implements RWNodeDef {

    private static final long serialVersionUID = -6914149840046630191L;

    protected RWDocModel        docModel;
    protected RWNodeFormatImpl  format;
    protected RWEnums.EnumRWNodeType    nodeType;
    protected String            nodeKey;
    protected int               realGridGraphType;
    protected int               unitType;
    protected RWEnums.EnumRWSectionType sectionType;
    protected String            parentKey;
    protected boolean isVisible;
    
    
    protected JSONObject thresholdJson = null;
    
    /**
     * When rerun on partial JSON, this keeps the format, thresholds, unit type and node key if
     * their keys are missing, but resets grid/graph type to -1, node and section type to their
     * first constants, the parent key to empty and visibility to true.
     */
    void populate(JSONObject json) {
        JSONObject formatsJson = json.optJSONObject("fmts");
        if (json.has("thresholds")) {
            thresholdJson = json.optJSONObject("thresholds");

        }
        if (formatsJson != null) {
            format = new RWNodeFormatImpl();
            format.populate(formatsJson);
        }
        if (json.has("qsm")) {
            realGridGraphType = json.optInt("qsm");
        }
        else {
            // -1 marks a missing "qsm", so getUnitType falls back to unitType.
            realGridGraphType = -1;
        }

        if (json.has("t")) {
            unitType = json.optInt("t");
        }

        // Make sure node type is valid enum value
        int nt = json.optInt("nt");
        // optInt gives 0 for a missing "nt", and an out-of-range value such as 99 also becomes 0
        // instead of causing an ArrayIndexOutOfBoundsException.
        if (nt < 0 || nt >= RWEnums.EnumRWNodeType.values().length){
            nt = 0;
        }
        nodeType = RWEnums.EnumRWNodeType.values()[nt];

        // Defaulting to the current key keeps the node key when a partial update leaves "k" out.
        nodeKey = json.optString("k", nodeKey);

        // Make sure section type is valid enum value
        int st = json.optInt("st", -1);
        if (st < 0 || st >= RWEnums.EnumRWSectionType.values().length) {
            st = 0;
        }
        sectionType = RWEnums.EnumRWSectionType.values()[st];
        
        parentKey = json.optString("pnk");

        // With no "visible" key the lookup moves to "visible:", and with neither key present the
        // node is visible.
        if (json.has("visible")) {
            isVisible = json.optBoolean("visible", true);
        } else {
            isVisible = json.optBoolean("visible:", true);
        }

    }

    void setDocModel(RWDocModel docModel) {
        this.docModel = docModel;
    }

    // Interface implementation
    @Override
    public RWNodeFormat getFormat() {
        return format;
    }

    @Override
    public RWNodeFormat getFormat(String thresholdID) {
        RWNodeFormatImpl rwNodeFormatImpl = null;
        if (thresholdID == null)
            rwNodeFormatImpl = format;
        else {
            JSONObject threshold = thresholdJson.optJSONObject(thresholdID);
            JSONObject formatJson = format.getFormatJSON();
            try {
                // Copying through toString gives an independent JSONObject, so the puts below
                // leave the stored format's JSON untouched.
                JSONObject formatJsonToModify = new JSONObject(formatJson.toString());
                // Threshold entries overwrite same-named ones: base {"height":"20px","color":1}
                // with threshold {"color":2} gives height 20px and color 2. A JSONException leaves
                // the result null. A non-null thresholdID needs thresholdJson, format and that
                // threshold entry to exist.
                Iterator<?> it = threshold.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Object value = threshold.opt(key);
                    formatJsonToModify.put(key, value);
                }
                rwNodeFormatImpl = new RWNodeFormatImpl();
                rwNodeFormatImpl.populate(formatJsonToModify);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rwNodeFormatImpl;
    }

    @Override
    public int getUnitType() {
        // qsm -1 gives the stored unit type, 1 gives grid, 2 gives graph, and any other value,
        // such as 0 or 3, gives grid.
        return  (realGridGraphType == -1) ? unitType :
                (realGridGraphType == 1 ? EnumRWUnitTypes.RWUNIT_GRID :
                 (realGridGraphType == 2 ? EnumRWUnitTypes.RWUNIT_GRAPH :
                  (EnumRWUnitTypes.RWUNIT_GRID)));
    }

    @Override
    public String getNodeKey() {
        return nodeKey;
    }

	@Override
	public boolean isSection(){
		// Uses the raw unitType rather than getUnitType, so "qsm" has no effect here; any section
		// type other than DssRWSectionTypeReserved also counts as a section.
		if (unitType == EnumRWUnitTypes.RWUNIT_HEADER || unitType == EnumRWUnitTypes.RWUNIT_FOOTER || unitType == EnumRWUnitTypes.RWUNIT_SUBSECTION || unitType == EnumRWUnitTypes.RWUNIT_DETAILS || 
				unitType == EnumRWUnitTypes.RWUNIT_PAGE_HEADER || unitType == EnumRWUnitTypes.RWUNIT_PAGE_FOOTER || unitType == EnumRWUnitTypes.RWUNIT_PANEL_STACK || unitType == EnumRWUnitTypes.RWUNIT_PANEL){
			return true;
		}
		else if (sectionType != RWEnums.EnumRWSectionType.DssRWSectionTypeReserved) {
            return true;
        }
		return false;
	}
	
    @Override
    public String getParentKey() {
        return parentKey;
    }

	
    void setNodeKey(String nodeKey) {
        this.nodeKey = nodeKey;
    }

    @Override
    public RWEnums.EnumRWNodeType getNodeType() {
        return nodeType;
    }

    @Override
    public boolean hasTitlebar() {
        return (format != null && format.getTitleFormat() != null);
    }

    @Override
    public void partialUpdate(JSONObject json) {
        populate(json);
    }

	@Override
	public RWEnums.EnumRWSectionType getSectionType() {
		return sectionType;
	}
	
    @Override
    public boolean isVisible() {
        return isVisible;
    }

}
