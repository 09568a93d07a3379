package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWPanelDef;

import org.json.JSONObject;

/**
 * Panel definition within a panel stack. It adds title, loaded state, change flag and layout XML
 * to the subsection definition.
 */
class RWPanelDefImpl extends RWSubSectionDefImpl implements RWPanelDef {
    
    private static final long serialVersionUID = -7842696578854828953L;
    
    private String title;
    private boolean isLoaded = false;
    private String layoutXML;

    private boolean hasChanged = false;
    //partialUpdate resets this boolean to false when this node is among the partial update keys.
    
    @Override
    void populate(JSONObject json) {
        super.populate(json);
        title = json.optString("ttl");
        // OR-ed in, so a later populate without "l" never clears the loaded state. Only setLoaded
        // can reset it.
        isLoaded |= json.optBoolean("l");
        // Null rather than an empty string when "layoutXML" is absent.
        layoutXML = json.optString("layoutXML", null);
    }
    
    @Override
    public void partialUpdate(JSONObject json){
        super.partialUpdate(json);
		if (docModel.getPartialUpdateKeys() != null && docModel.getPartialUpdateKeys().contains(nodeKey)) {
			hasChanged = false;
		}
    }
   
    /**
     * Gets the title of this panel unit.
     * 
     * @return String The title of the panel.
     */
    @Override
    public String getTitle() {
        return title;
    }
    
    /**
     * Checks if this panel unit is in a loaded state.
     * 
     * @return Boolean True indicates this panel unit is in a loaded state.
     */
    @Override
    public boolean isLoaded() {
        return isLoaded;
    }
    
    @Override
    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }
    
    @Override
    public void setChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }

    @Override
    public boolean hasChanged() {
        return hasChanged;
    }
    
    @Override
    public String getLayoutXML() {
    	return layoutXML;
    }
}
