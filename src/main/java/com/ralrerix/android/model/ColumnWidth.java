/*
 * Holds a column width string read from key "w" of JSON objects and converts it to a number.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnWidth implements Serializable
{
    private String width;
    public static ColumnWidth[] fromJsonArray(JSONArray array){
        // A null array gives a null result; an entry that is not an object gives a ColumnWidth
        // with no width.
        ColumnWidth[] widths = array == null ? null : new ColumnWidth[array.length()];
        for(int i =0;widths != null && i<array.length();i++){
            widths[i]= ColumnWidth.fromJson(array.optJSONObject(i));
        }
        return widths;
    }

    static ColumnWidth fromJson(JSONObject json){
        ColumnWidth width = new ColumnWidth();
        width.populate(json);
        return width;
    }

    private void populate(JSONObject json){
        if(json!=null){
            this.width = json.optString("w");
        }
    }

    public double getValue(){
        // Drops the last two characters before parsing, so "96px" gives 96.0; a null width or one
        // shorter than two characters throws.
        return Double.parseDouble(width.substring(0,width.length()-2));
    }
}
