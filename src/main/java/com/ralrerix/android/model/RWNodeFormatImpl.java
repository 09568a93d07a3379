/*
 * Parses a node's format JSON once into pixel height, top, left, width and z-index, and keeps the
 * JSON itself so the typed getters can read any other key on demand. Missing keys give fixed
 * defaults: 0 for dimensions and longs, false for booleans, null for strings and NaN for doubles.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWNodeFormat;

import org.json.JSONObject;

/**
 * This implementation represents format used in a node.
 */
class RWNodeFormatImpl implements RWNodeFormat {

    private static final long serialVersionUID = -7937725898906623861L;
    private int height;
    private int top;
    private int left;
    private int width;
    private JSONObject formatJSON;
    private int zIndex;
    
    void populate(JSONObject json) {
        // The object is kept by reference, so later changes to it show through the property
        // getters but not through the parsed dimensions.
        formatJSON = json;
        // optString gives an empty string for a missing key, and getDimension turns that into 0.
        height = getDimension(json.optString("height"));
        top = getDimension(json.optString("top"));
        left = getDimension(json.optString("left"));
        width = getDimension(json.optString("width"));
        zIndex = getDimension(json.optString("z-index"));
    }
    
    // Interface implementation
    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getTop() {
        return top;
    }

    @Override
    public int getLeft() {
        return left;
    }

    @Override
    public int getWidth() {
        return width;
    }
    
    @Override
    public JSONObject getFormatJSON() {
        return formatJSON;
    }
    
    /**
     * return z-index of the node
     */
    @Override
    public int getZIndex() {
        return zIndex;
    }
    
    @Override
    public long getLongProperty(String property) {
        long result = formatJSON.optLong(property);
        return result;
    }

    @Override
    public String getStringProperty(String property) {
        String result = null;
        if (formatJSON.has(property)) {
            result = formatJSON.optString(property);
        }
        return result;
    }

    @Override
    public boolean getBoolProperty(String property) {
        boolean result = formatJSON.optBoolean(property);
        return result;
    }
    

    @Override
    public double getDoubleProperty(String property) {
        // NaN marks a missing property; optDouble also gives NaN for a value that is not a number.
        double result = Double.NaN;
        if (formatJSON.has(property)) {
            result = formatJSON.optDouble(property);
        }
        return result;
    }

    //Helper method to parse a single dimension value, optionally ending in "px". Example: "45px"
    //If the value is null or empty, return 0.
    public static int getDimension(String style){
        
        if(style == null || style.length() == 0) {
            return 0;
        }
        // Only a trailing "px" is stripped: "45px" and "45" both give 45, while a value that isn't
        // an integer, such as "4.5" or "12em", makes Integer.valueOf throw NumberFormatException
        // out of populate.
        if(style.endsWith("px")){
            style = style.substring(0, style.length() - 2);
        }
        
        return  Integer.valueOf(style);
    }

    @Override
    public boolean hasProperty(String property) {
        return formatJSON.has(property);
    }

    @Override
    public RWNodeFormat getTitleFormat() {
        RWNodeFormatImpl impl = null;
        // Builds a fresh object from the nested "ttl" JSON on each call, or returns null when
        // there is none.
        JSONObject ttlFormat = formatJSON.optJSONObject("ttl");
        if (ttlFormat != null) {
            impl = new RWNodeFormatImpl();
            impl.populate(ttlFormat);
        }
        return impl;
    }
}
