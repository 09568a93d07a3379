/*
 * Holds the formatting of one grid cell. fromJson builds an instance, and populate copies
 * alignment, font, padding, fill and border settings from five optional sub-objects of the JSON
 * into plain fields. Each group is read only when its sub-object is present and non-empty, so a
 * missing group leaves its fields at 0, false or null.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RWGridCellStyle implements Serializable {

    /**
     * FormattingAlignment
     */
    private int alignHorizontal;
    private int alignVertical;
    private boolean alignTextWrap;

    /**
     * FormattingFont
     */
    private String textFont;
    private boolean bold;
    private boolean italic;
    private int textSize;
    private int textColor;
    private boolean underline;

    /**
     * FormattingPadding
     */
    private int paddingTop;
    private int paddingLeft;
    private int paddingBottom;
    private int paddingRight;
    private int padding;

    /**
     * FormattingPatterns
     */
    private int fillColor;
    private int fillStyle;

    /**
     * FormattingBorder
     */
    private int borderTop;
    private int borderRight;
    private int borderBottom;
    private int borderLeft;
    private int borderColorTop;
    private int borderColorRight;
    private int borderColorBottom;
    private int borderColorLeft;

    /**
     * Always returns a new instance, even for null JSON, in which case every field keeps its Java
     * default.
     */
    static RWGridCellStyle fromJson(JSONObject json){
        RWGridCellStyle format = new RWGridCellStyle();
        format.populate(json);
        return format;
    }
    
    /**
     * A null argument, or a group given as an empty object, leaves that group's fields untouched.
     * Inside a present group, absent keys read as 0, false or an empty string through the optX
     * defaults.
     */
    private void populate(JSONObject json){
        if (json != null) {
            // populate alignment
            JSONObject alignmentJson = json.optJSONObject("FormattingAlignment");
            if (!isEmpty(alignmentJson)){
                alignHorizontal = alignmentJson.optInt("Horizontal");
                alignVertical = alignmentJson.optInt("Vertical");
                alignTextWrap = alignmentJson.optBoolean("TextWrap");
            }
            
            // populate Font
            JSONObject fontJson = json.optJSONObject("FormattingFont");
            if (!isEmpty(fontJson)) {
                textFont = fontJson.optString("Name");
                bold = fontJson.optBoolean("Bold");
                italic = fontJson.optBoolean("Italic");
                textSize = fontJson.optInt("Size");
                // Colors, here and in the fill and border groups, are stored as the raw integers
                // found in the JSON, with no conversion.
                textColor = fontJson.optInt("Color");
                underline = fontJson.optBoolean("UnderLine");
            }
            
            // populate Padding
            JSONObject paddingJson = json.optJSONObject("FormattingPadding");
            if (!isEmpty(paddingJson)) {
                paddingTop = paddingJson.optInt("TopPadding");
                paddingLeft = paddingJson.optInt("LeftPadding");
                paddingBottom = paddingJson.optInt("BottomPadding");
                paddingRight = paddingJson.optInt("RightPadding");
            }
            
            // FormattingPatterns
            JSONObject patternJson = json.optJSONObject("FormattingPatterns");
            if (!isEmpty(patternJson)) {
                fillColor = patternJson.optInt("FillColor");
                fillStyle = patternJson.optInt("FillStyle");
            }
            
            // FormattingBorder
            JSONObject borderJson = json.optJSONObject("FormattingBorder");
            if (!isEmpty(borderJson)) {
                // Each side has separate style and color keys, for example TopStyle and TopColor,
                // read into separate fields.
                borderTop = borderJson.optInt("TopStyle");
                borderRight = borderJson.optInt("RightStyle");
                borderBottom = borderJson.optInt("BottomStyle");
                borderLeft = borderJson.optInt("LeftStyle");
                
                borderColorTop = borderJson.optInt("TopColor");
                borderColorRight = borderJson.optInt("RightColor");
                borderColorBottom = borderJson.optInt("BottomColor");
                borderColorLeft = borderJson.optInt("LeftColor");
            }
            
        }
    }

    /**
     * Treats an object with no keys the same as a missing one, so {} returns true.
     */
    private static boolean isEmpty(JSONObject json){
        return (json == null || json.length() == 0);
    }
}
