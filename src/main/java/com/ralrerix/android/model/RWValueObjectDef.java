/*
 * Read-only view of a value object node definition: its links, drill information, tooltip,
 * conditional formats and button styling. RWValueObjectDefImpl in this package fills these values
 * from JSON.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWNodeFormat;

import org.json.JSONObject;

public interface RWValueObjectDef extends RWNodeDef {
    int getBackgroundHighlightColor();

    RWNodeFormat getConditionalFormatting(String str);

    int getDisplayStyle();

    JSONObject getDrillLinksInfo();

    int getFillEffect();

    int getFontHighlightColor();

    String getHighlightURL();

    String getInfoWindow();

    String getNormalURL();

    String getObjectName();

    String getTooltip();

    boolean getTopCornerOnly();

    String getUrl();

    boolean hasConditionalFormatting();
}
