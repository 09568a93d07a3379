/*
 * Mutable record for one shown tooltip: the data point, selected index, row and column, size, and
 * the GraphTooltipViewer that displays it.
 */
package com.ralrerix.android.ui.view;

import android.graphics.PointF;

public class GraphTooltipContext {
    
    public PointF mDataPoint = null;
    public int mSelectedIndex = 0;
    public int mSelectedRowIndex = 0;
    public int mSelectedColIndex = 0;
    public int mWidth = 0;
    public int mHeight = 0;
    public GraphTooltipViewer mGraphTooltipViewer = null;

}
