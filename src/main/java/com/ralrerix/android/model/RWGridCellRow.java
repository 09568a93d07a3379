/*
 * Holds one grid row as an array of cell values. The array is parsed from the items array of the
 * row's JSON through fromJson, one RWGridCellValue per entry in the same order.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RWGridCellRow implements Serializable {

    private RWGridCellValue[] values;
    
    public static RWGridCellRow fromJson(JSONObject json){
        RWGridCellRow row = new RWGridCellRow();
        row.populate(json);
        return row;
    }
    
    private void populate(JSONObject json){
        if (json != null) {
            JSONArray valuesJson = json.optJSONArray("items");
            if (valuesJson != null) {
                values = new RWGridCellValue[valuesJson.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = RWGridCellValue.fromJson(valuesJson.optJSONObject(i));
                }
            }
        }
    }
    
    /**
     * Assumes populate found an items array; without one, values stays null.
     */
    int getSize(){
        return values.length;
    }

    /**
     * Returns null when no items array was parsed. Otherwise the index must lie between 0 and the
     * array length minus one.
     */
    public RWGridCellValue get(int index){
    	if (values == null){
    		return null;
    	}
        return values[index];
    }
}
