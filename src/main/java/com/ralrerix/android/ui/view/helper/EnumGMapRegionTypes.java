/*
 * Region kinds that a GMapRegion assigns from the object it wraps.
 */
package com.ralrerix.android.ui.view.helper;

public enum EnumGMapRegionTypes
{
    CIRCLE, POLYGON, INDIVIDUAL
}
