/*
 * Extends the selector definition with the source object's ID and type and with the formatting
 * used to show its numeric values.
 */
package com.ralrerix.android.model.rw;

public interface RWConditionSelectorDef extends RWSelectorDef {

    public String getSrcObjectID();
    
    public int getSrcObjectType();
    
    public int getFormatCategory();
    
    public String getFormatMask();
    
    public int getDecimalPlaces();
    
    public RWNodeFormat getNumFormat();
    
}
