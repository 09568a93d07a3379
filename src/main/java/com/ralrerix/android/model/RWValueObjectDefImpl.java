/*
 * Value object node definition parsed from JSON: it stores links, drill-link data, the info-window
 * key, the tooltip, the object name and conditional-format thresholds. populate reads the base
 * node first, then these keys, then the button styling in populateButtonDef.
 * getConditionalFormatting builds a format for one threshold id by filling keys missing from that
 * threshold with values from the default format.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWNodeFormat;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RWValueObjectDefImpl extends RWNodeDefImpl implements RWValueObjectDef {
    private static final long serialVersionUID = 1706103006088431494L;
    /**
     * Button defaults used when no "dpst" key is present: fill effect and both highlight colours
     * are 0 and the display style is -1.
     */
    private int fillEffect = 0;
    private String highlightURL;
    private String iwKey;
    private String normalURL;
    private String tooltip;
    private boolean topCornerOnly;
    private String url;
    private JSONObject dlInfo = null;
    private JSONObject cfInfo = null;
    private String objName = null;
    private int backgroundHighlightColor = 0;
    private int fontHighlightColor = 0;
    private int displayStyle = -1;

    @Override
    void populate(JSONObject JSon) {
        super.populate(JSon);
        // optString gives "" for a missing "url", so url is never null after populate, and the
        // length test below is safe.
        this.url = JSon.optString("url");
        if (JSon.has("ifw")) {
            this.iwKey = JSon.optString("ifw");
        } else {
            this.iwKey = null;
        }
        // Drill links are read only when there is no URL, so a non-empty URL takes precedence and
        // dlInfo stays null.
        if (this.url.length() <= 0 && JSon.has("dl")) {
            this.dlInfo = JSon.optJSONObject("dl");
        }
        if (JSon.has("thresholds")) {
            this.cfInfo = JSon.optJSONObject("thresholds");
        }
        if (JSon.has("topc")) {
            this.topCornerOnly = JSon.optBoolean("topc");
        }
        this.tooltip = JSon.optString("tooltip");
        if (JSon.has("n")) {
            this.objName = JSon.optString("n");
        }
        populateButtonDef(JSon);
    }

    @Override
    public String getObjectName() {
        return this.objName;
    }

    @Override
    public String getUrl() {
        // Maps the empty string to null, so callers see one value for "no URL".
        if (this.url == null || this.url.length() <= 0) {
            return null;
        }
        return this.url;
    }

    @Override
    public JSONObject getDrillLinksInfo() {
        return this.dlInfo;
    }

    @Override
    public String getInfoWindow() {
        return this.iwKey;
    }

    @Override
    public boolean hasConditionalFormatting() {
        return this.cfInfo != null;
    }

    /**
     * Returns a new format built for threshold id when one exists, otherwise the node's default
     * format from getFormat.
     */
    @Override
    public RWNodeFormat getConditionalFormatting(String id) {
        JSONObject cfDefTmp;
        if (this.cfInfo != null) {
            cfDefTmp = this.cfInfo.optJSONObject(id);
        } else {
            cfDefTmp = null;
        }
        RWNodeFormatImpl rwNodeFormatImpl = null;
        // The threshold object is the one held inside cfInfo, so keys merged here stay in it and
        // later calls find them already present. Example: default {color:1, size:2} with threshold
        // {color:5} gives {color:5, size:2}.
        if (cfDefTmp != null) {
            // Fill in any keys missing from the conditional format with the default format's values
            JSONObject defFmt = getFormat().getFormatJSON();
            Iterator<?> iterator = defFmt.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // opt returns null only for an absent key, so a key explicitly set to JSON null is
                // kept and not replaced by the default.
                if (cfDefTmp.opt(key) == null) {
                    try {
                        cfDefTmp.putOpt(key, defFmt.opt(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            rwNodeFormatImpl = new RWNodeFormatImpl();
            rwNodeFormatImpl.populate(cfDefTmp);
            return rwNodeFormatImpl;
        }
        return getFormat();
    }

    @Override
    public int getBackgroundHighlightColor() {
        return this.backgroundHighlightColor;
    }

    @Override
    public int getFontHighlightColor() {
        return this.fontHighlightColor;
    }

    @Override
    public int getDisplayStyle() {
        return this.displayStyle;
    }

    @Override
    public String getHighlightURL() {
        return this.highlightURL;
    }

    @Override
    public String getNormalURL() {
        return this.normalURL;
    }

    @Override
    public int getFillEffect() {
        return this.fillEffect;
    }

    @Override
    public boolean getTopCornerOnly() {
        return this.topCornerOnly;
    }

    private void populateButtonDef(JSONObject JSon) {
        // Every button field is read only when "dpst" is present; otherwise all of them keep their
        // defaults. Inside that block each key is optional, and missing URLs are set to null
        // rather than "".
        if (JSon.has("dpst")) {
            this.displayStyle = JSon.optInt("dpst");
            if (JSon.has("bhlc")) {
                this.backgroundHighlightColor = JSon.optInt("bhlc");
            }
            if (JSon.has("fhlc")) {
                this.fontHighlightColor = JSon.optInt("fhlc");
            }
            if (JSon.has("hlurl")) {
                this.highlightURL = JSon.optString("hlurl");
            } else {
                this.highlightURL = null;
            }
            if (JSon.has("nmurl")) {
                this.normalURL = JSon.optString("nmurl");
            } else {
                this.normalURL = null;
            }
            if (JSon.has("fe")) {
                this.fillEffect = JSon.optInt("fe");
            }
        }
    }

    @Override
    public String getTooltip() {
        return this.tooltip;
    }
}
