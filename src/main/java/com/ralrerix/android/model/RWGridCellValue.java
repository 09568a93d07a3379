/*
 * Holds one grid cell's display value, raw value and index data, parsed from JSON through
 * fromJson. populate fills the strings directly and uses getOptInt so that absent integer keys get
 * chosen defaults. The top and left parents' row and column indices stay -1 unless a pi object
 * supplies them.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RWGridCellValue implements Serializable {
    private String value;
    private String realValue;
    private String rawValue;
    private int cssIndex;
    private int metricIndex;
    private int baseFormType;
    private int modified;
    private int actionType;
    private int ti;
    private int topParentRowIndex = -1;
    private int topParentColIndex = -1;
    private int leftParentRowIndex = -1;
    private int leftParentColIndex = -1;
    

    public static RWGridCellValue fromJson(JSONObject json) {
        RWGridCellValue value = new RWGridCellValue();
        value.populate(json);
        return value;
    }

    /**
     * The default is used only when the key is absent. A present key is read with optInt, so a
     * non-numeric value gives 0, not the default. For example, a missing cni gives -1, and cni 3
     * gives 3.
     */
    private static int getOptInt(JSONObject json, String property, int defaultValue){
        return json.has(property)?json.optInt(property):defaultValue;
    }
    
    private void populate(JSONObject json) {
        if (json != null) {
            value = json.optString("v");
            cssIndex = getOptInt(json, "cni", -1);
            
            // realValue is an empty string when rv is absent, while rawValue then falls back to
            // the display value v.
            realValue = json.optString("rv");
			
           if (json.has("rv")) {
				rawValue = json.optString("rv");
			} else {
				rawValue = value;
			}
           
           
	       // top and left are each optional within pi, and a missing ri or ci inside them stays
	       // -1.
	       if(json.has("pi")){
				
	            JSONObject topParentJsonObject = json.optJSONObject("pi").optJSONObject("top");
	            if(topParentJsonObject != null)
				{
	            	topParentRowIndex = topParentJsonObject.optInt("ri", -1);
	            	topParentColIndex = topParentJsonObject.optInt("ci", -1);
				}
	            
	            JSONObject leftParentJsonObject = json.optJSONObject("pi").optJSONObject("left");
	            
	            if(leftParentJsonObject != null)
				{
	            	leftParentRowIndex = leftParentJsonObject.optInt("ri", -1);
	            	leftParentColIndex = leftParentJsonObject.optInt("ci", -1);
	            	
				}
			}
            
            ti = getOptInt(json, "ti", -1);
            actionType = getOptInt(json, "at", 0);
            metricIndex = getOptInt(json, "mix", 0);
            modified = getOptInt(json, "mdf", 0);
            baseFormType = getOptInt(json, "ts", 0);
        }
    }

    public String getValue() {
        return value;
    }
    
    public String getRealValue() {
    	return realValue;
    }

    public int getThresholdIndex() {
        return ti;
    }

    public int getCSSIndex() {
        return cssIndex;
    }


    public int getActionType() {
        return actionType;
    }
    
    public int getMetricIndex() {
        return metricIndex;
    }
    
    /**
     * Only mdf exactly 1 counts as modified; the default 0 and any other value do not.
     */
    public boolean isModified() {
        return modified == 1;
    }
    
    public int getBaseFormType() {
        return baseFormType;
    }

    public String getRawValue() {
         return rawValue;
    }
    
    public int getTopParentRowIndex() {
    	return topParentRowIndex;
    }
    
    public int getTopParentColIndex() {
    	return topParentColIndex;
    }
    
    public int getLeftParentRowIndex() {
    	return leftParentRowIndex;
    }
    
    public int getLeftParentColIndex() {
    	return leftParentColIndex;
    }
}
