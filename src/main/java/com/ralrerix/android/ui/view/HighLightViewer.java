/*
 * Draws the highlighted chart areas that its controller supplies, in list order, so later areas
 * paint over earlier ones. The list is read from the controller on every draw, so a changed list
 * appears after the next invalidate.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

import com.ralrerix.android.ui.controller.HighLightViewerController;

import java.util.ArrayList;

/**
 * Description: HighLightViewer view the highlightedareas of Graph controller, mainly
 * use in case of multi selection.
 * 
 * 
 */
public class HighLightViewer extends View
{
    protected HighLightViewerController mHighLightViewerController;

    public HighLightViewer(Context context)
    {
        this(context, null);
    }

    public HighLightViewer(Context context,
            HighLightViewerController highLightViewerController)
    {
        super(context);
        this.mHighLightViewerController = highLightViewerController;
        this.setAlpha(255.0f);
        setContentDescription("HighLightViewer");
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Adds anti-aliasing and bitmap filtering to every paint used on this canvas without
        // clearing any flags, so each area's own paint need not set them.
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);

        ArrayList<HighLightedArea> lHighLightedAreas = mHighLightViewerController
                .getHighLightedAreaList();
        // A null list draws nothing.
        if (lHighLightedAreas != null)
        {
            int lNum = lHighLightedAreas.size();
            for (int i = 0; i < lNum; i++)
            {
                lHighLightedAreas.get(i).DrawOnCanvas(canvas);
            }
        }
    }

}
