/*
 * Exposes a template's JSON definition with its display state, tree type, title, selector key
 * context and graph control key.
 */
package com.ralrerix.android.model.rw;

import org.json.JSONObject;

/**
 * RWTemplateDef, which define layout of template
 */
public interface RWTemplateDef extends RWNodeDef{
    public JSONObject getDefinition();
    
    public int getDisplayState();
    
    public int getTreeType();
    
    public String getTitle();
    
    public String getSelectorKeyContext();

    public String getControlKeyForGraph();
    
    
}
