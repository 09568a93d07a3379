/*
 * RelativeLayout for one tooltip box. Its public fields are set from outside (border rectangle,
 * series colour, data point, side, data circle flag). Its own draw only strokes the border
 * rectangle in the series colour; the data circle and connector line are drawn by the enclosing
 * container.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

public class GraphTooltipViewer extends RelativeLayout {
    
    
    
    public int mStyle = 0;
    public PointF mDataPointOffset;
    public boolean mIsAtLeft;
    public boolean mDataCircleEnabled;
    public boolean mHasInfoIcon;
    public RectF mBorderRect;
    public int mTooltipIndex;
    public PointF mDataPoint;
    public int mSeriesColor;

    public GraphTooltipViewer(Context context) 
    {
        super(context);
        hInit();
    }
    
    /**
     * Resets the side, circle and info-icon flags and turns drawing on, which a RelativeLayout
     * skips by default, so that onDraw runs.
     */
    public void hInit()
    {
        
        mIsAtLeft = false;
        mDataCircleEnabled = false;
        mHasInfoIcon = false;
        
        setVisibility(View.VISIBLE);
        setWillNotDraw(false);
        setContentDescription("GraphTooltipViewer");
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Draw the border in the series color
        Path mPath = new Path();
        Paint mPaint = new Paint();
        
        // mBorderRect must be set before the first draw, because it is read here with no null
        // check.
        mPath.addRect(mBorderRect, Path.Direction.CCW);

        int R = Color.red(mSeriesColor);
        int G = Color.green(mSeriesColor);
        int B = Color.blue(mSeriesColor);
        
        // The alpha is forced to 255, so any transparency in mSeriesColor is ignored for the
        // border.
        mPaint.setARGB(255, R, G, B);
        mPaint.setStyle(Paint.Style.STROKE);
        
        canvas.drawPath(mPath, mPaint);
    }

}
