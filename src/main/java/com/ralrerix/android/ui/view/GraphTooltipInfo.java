/*
 * Mutable record of what one tooltip shows: series colour, group and series ids, value count, data
 * point coordinates, selectability, shape and object ids, the display string and a list of
 * coordinates.
 */
package com.ralrerix.android.ui.view;

import java.util.ArrayList;

public class GraphTooltipInfo {
    
    public  int mSeriesColor = 0;
    public  int mGroupId = 0;
    public  int mSeriesId = 0;
    public  int mNumOfValues = 0;
    public  int mDataPointY = 0, mDataPointX = 0;
    // Selectable or not
    public int mSelectable;
    // The shape ID
    public int mShapeId;
    /**
     * Starts at -3 rather than 0 before any object is assigned.
     */
    public int mObjectId = -3;

    public String mDataString;
    public ArrayList<Double> mCoords;
}
