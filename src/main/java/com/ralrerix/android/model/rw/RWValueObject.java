package com.ralrerix.android.model.rw;

import org.json.JSONArray;

/**
 * RWValueObject, which define value of grid cell/graph point 
 */
public interface RWValueObject extends RWNode {

    /**
     * @return String: value of node, 
     */
    public String getValue();
    
    public String getFormatString();
    
    public String getLinkUrl();
    
    public boolean isModified();
    
    public String getRawValue();
    
    public boolean isEmbeddedImage();
    
    public String getConditionalFormatingCategory();
    
    /**
     * Dataset behind this value, as an org.json array.
     */
    public JSONArray getDataset(); 
}
