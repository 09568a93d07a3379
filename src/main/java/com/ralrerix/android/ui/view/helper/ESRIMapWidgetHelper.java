/*
 * Supplies map widget settings by reading named properties from vizHelper and caching them in
 * fields inherited from MapWidgetHelper. The id getters fill their field on first use and return
 * the cached value afterwards. usePoint, getMapType and resetGraphicType instead recompute on
 * every call. resetGraphicType stores the old type before choosing a new one, so callers can
 * compare lastGraphicType with graphicType after calling it.
 */
package com.ralrerix.android.ui.view.helper;

import android.content.Context;

import com.ralrerix.android.model.rw.RWNode;

import java.util.Locale;

public class ESRIMapWidgetHelper extends MapWidgetHelper
{
    public ESRIMapWidgetHelper(Context ctx, RWNode node, WidgetVizHelper vizHelper, Locale locale, String basePath)
    {
        super(ctx, node, vizHelper, locale, basePath);
    }

    @Override
    public String getFormAttributeId()
    {
        // A failed read caches an empty id, so later calls return it without trying the property
        // again.
        if (formAttributeId == null)
        {
            try
            {
                formAttributeId = vizHelper.getVisProperty("ma");
            }
            catch (Exception e)
            {
                formAttributeId = "";
            }
        }

        return formAttributeId;
    }

    @Override
    public String getLatId()
    {
        // If the property read gives null, the field stays null and the next call reads the
        // property again.
        if (latId == null)
        {
            latId = vizHelper.getVisProperty("lat");
        }
        return latId;
    }

    @Override
    public String getLngId()
    {
        if (lngId == null)
        {
            lngId = vizHelper.getVisProperty("lng");
        }

        return lngId;
    }

    @Override
    public boolean usePoint()
    {
        usePoint = false;

        return usePoint;
    }

    @Override
    public String getPtId()
    {
        if (ptId == null)
        {
            ptId = "";
        }

        return ptId;
    }

    @Override
    public String getDisplayAttrId()
    {
        if (displayAttrId == null)
        {
            displayAttrId = vizHelper.getVisProperty("atf");
        }

        return displayAttrId;
    }

    @Override
    public String getDisplayAttrFormId()
    {
        if (displayAttrFormId == null)
        {

            // The "fpt" property is only read when "satf" yields an empty string.
            displayAttrFormId = vizHelper.getVisProperty("satf");
            if (displayAttrFormId.equals(""))
            {
                displayAttrFormId = vizHelper.getVisProperty("fpt");
            }
        }

        return displayAttrFormId;
    }

    @Override
    public EnumGraphicType resetGraphicType()
    {
        // Saved before recomputing so the previous choice is still available after this call.
        lastGraphicType = graphicType;

        try
        {
            String gtp = vizHelper.getVisProperty("gtp");
            // Example: an empty "gtp" and an "mtp" of "3" give AREA, while a number with no
            // matching constant yields null.
            if (gtp == null || gtp.isEmpty())
            {
                gtp = vizHelper.getVisProperty("mtp");
            }

            if (gtp != null && gtp.length() > 0)
            {
                graphicType = EnumGraphicType.getGraphicType(Integer.valueOf(gtp));
            }
            else
            {
                // If neither "sm" nor "sa" is "1", graphicType keeps its earlier value.
                String hasMarkers = vizHelper.getVisProperty("sm");
                String hasAreas = vizHelper.getVisProperty("sa");
                if (hasMarkers.equals("1"))
                {
                    graphicType = EnumGraphicType.MARKER;
                }
                else if (hasAreas.equals("1"))
                {
                    graphicType = EnumGraphicType.AREA;
                }
            }
        }
        catch (Exception e)
        {
            // Fall back to markers when the properties cannot be read
            graphicType = EnumGraphicType.MARKER;
        }

        return graphicType;
    }

    @Override
    public String getMarkerStyle()
    {
        if (markerStyle == null)
        {
            markerStyle = "images/balloonpp.png";
        }

        return markerStyle;
    }

    @Override
    public int getMapType()
    {
        // Always 1, the same value as EnumBaseMapType.ESRI.
        mapType = 1;

        return mapType;
    }

}
