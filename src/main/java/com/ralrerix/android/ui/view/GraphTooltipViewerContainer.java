/*
 * Overlay RelativeLayout that hosts the GraphTooltipViewer boxes and draws, underneath them, the
 * marker circles and connector lines that tie each box to its data point. The tooltip controller
 * supplies the tooltip info and context lists and maps rectangles from graph-viewer coordinates
 * into this container's coordinates. A touch-down outside the graph viewer's area asks the
 * controller to dismiss the tooltips. The IViewerContainer methods are empty.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.GraphTooltipViewerController;

import java.util.ArrayList;

public class GraphTooltipViewerContainer extends RelativeLayout implements IViewerContainer {
    
    private GraphTooltipViewerController mGraphTooltipViewerController;
    
    public GraphTooltipViewerContainer(Context context, GraphTooltipViewerController graphTooltipViewerController)
    {
        super(context);
        mGraphTooltipViewerController = graphTooltipViewerController;
        setWillNotDraw(false);
        setContentDescription("GraphTooltipViewerContainer");
    }
    
    public GraphTooltipViewerController getGraphTooltipViewerController()
    {
        return mGraphTooltipViewerController;
    }
    
    @Override
    public void destroyViewer() { }
    
    public void addGraphTooltipViewer(View iView)
    {
        // Only GraphTooltipViewer instances are added, using the view's own layout params; any
        // other view is ignored without error.
        if (iView instanceof GraphTooltipViewer){
            this.addView(iView, iView.getLayoutParams());
        }
    }
    
    @Override
    public void addViewer(IViewer iViewer) { }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int lAction = event.getAction();
        
        switch(lAction)
        {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                // The graph viewer's area is built from its layout-param width and height at
                // origin 0,0, then moved into this container's coordinates by the controller.
                LayoutParams lLayoutParams = (LayoutParams)mGraphTooltipViewerController.getGraphViewerController().getGraphViewer().getLayoutParams();
                Rect lGraphViewerFrame = new Rect(0, 0, lLayoutParams.width, lLayoutParams.height);
                
                mGraphTooltipViewerController.TransformTheRectInGraphViewerToRootViewerContainerCoords(lGraphViewerFrame);
                // The comparisons are strict, so a touch exactly on the frame's edge counts as
                // outside and dismisses the tooltips.
                if (!(x > lGraphViewerFrame.left && x < lGraphViewerFrame.right && y > lGraphViewerFrame.top && y < lGraphViewerFrame.bottom))
                {
                    mGraphTooltipViewerController.dismissTooltipViewers();
                }
                break;
            default:
                break;
        }
        
        // The event is never consumed, and after a false on ACTION_DOWN this view gets no further
        // events of that gesture.
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        ArrayList<GraphTooltipInfo> lTooltips = mGraphTooltipViewerController.getGraphTooltipInfos();
        ArrayList<GraphTooltipContext> lTooltipContext = mGraphTooltipViewerController.getTooltipContextList();
        
        // Returning here also skips super.dispatchDraw, so child tooltip boxes are not drawn
        // either when a list is null or empty.
        if (lTooltipContext == null || lTooltips == null ) return;
        
        int lNumOfTooltips = lTooltipContext.size();
        
        if (lNumOfTooltips == 0) return;
        
        // Iterates over the context list; the tooltip info list is only checked for null here.
        for (int i = 0; i < lNumOfTooltips; ++i) 
        {
            GraphTooltipViewer lTooltipViewer = lTooltipContext.get(i).mGraphTooltipViewer;
            
            if (lTooltipViewer.isShown()) 
            {
                PointF lDataPoint = new PointF(lTooltipViewer.mDataPoint.x, lTooltipViewer.mDataPoint.y);
                // A rectangle from the origin to the point is transformed and only its right and
                // bottom corner is read back, so the data point goes through the same rectangle
                // mapping as the touch frame.
                Rect lDataPointFrame = new Rect(0, 0, (int)lDataPoint.x, (int)lDataPoint.y);
                mGraphTooltipViewerController.TransformTheRectInGraphViewerToRootViewerContainerCoords(lDataPointFrame);
                lDataPoint.x = lDataPointFrame.right;
                lDataPoint.y = lDataPointFrame.bottom;
                int lSeriesColor = lTooltipViewer.mSeriesColor;
                
                // Three layers: a white fill at alpha 204 with radius 5, a ring of the same radius
                // in the series colour, and a solid series-colour dot of radius 2.
                if (lTooltipViewer.mDataCircleEnabled)
                {
                    //Draw the small white circle
                    Path mPath = new Path();
                    Paint mPaint = new Paint();
                    mPath.addCircle(lDataPoint.x, lDataPoint.y, 5, Path.Direction.CCW);
                    mPaint.setARGB(204, 255, 255, 255);
                    mPaint.setStyle(Paint.Style.FILL);
                    
                    canvas.drawPath(mPath, mPaint);
                    
                    //Draw the border of the circle
                    Path mPath1 = new Path();
                    mPath1.addCircle(lDataPoint.x, lDataPoint.y, 5, Path.Direction.CCW);

                    int R = Color.red(lSeriesColor);
                    int G = Color.green(lSeriesColor);
                    int B = Color.blue(lSeriesColor);

                    mPaint.setARGB(255, R, G, B);
                    mPaint.setStyle(Paint.Style.STROKE);
                
                    canvas.drawPath(mPath1, mPaint);
                    
                    //Draw the solid circle
                    Path mPath2 = new Path();
                    mPath2.addCircle(lDataPoint.x, lDataPoint.y, 2, Path.Direction.CCW);
                    mPaint.setARGB(255, R, G, B);
                    mPaint.setStyle(Paint.Style.FILL);
                
                    canvas.drawPath(mPath2, mPaint);
                }
                
                if (lNumOfTooltips > 1) { // For more than one tooltip, draw a line from the box to the data point
                    
                    RelativeLayout.LayoutParams lLayoutParams = (LayoutParams)lTooltipViewer.getLayoutParams();
                    // The start point is the vertical middle of the box, on its left edge, or on
                    // its right edge when the box is at the left. For example, margins 100,40,
                    // width 120, height 60 and at-left give 220,70.
                    PointF lPointAtBox = new PointF(lLayoutParams.leftMargin, lLayoutParams.topMargin);
                    lPointAtBox.y += lLayoutParams.height/2;
                    
                    if(lTooltipViewer.mIsAtLeft) lPointAtBox.x += lLayoutParams.width;
                    
                    
                    // This is the same object as lDataPoint, so the 5-pixel shift below also moves
                    // lDataPoint.
                    PointF lPointAtCircle = lDataPoint;
                        
                    // Stops the line at the marker circle edge (radius 5) on the side facing the
                    // box. For a data point at 300,150 and a box point at y 70, the end becomes
                    // 300,145.
                    if(lDataPoint.y < lPointAtBox.y)
                        lPointAtCircle.y += 5;
                    else
                        lPointAtCircle.y -= 5;
                
                    // The elbow lies at the data point's x and the box's y, so the line runs
                    // horizontally from the box and then vertically to the point: 220,70 to 300,70
                    // to 300,145.
                    PointF lTruningPoint = new PointF(lPointAtCircle.x, lPointAtBox.y);
                
                    Path mPath = new Path();
                    Paint mPaint = new Paint();
                    mPath.moveTo(lPointAtBox.x, lPointAtBox.y);
                    mPath.lineTo(lTruningPoint.x, lTruningPoint.y);
                    mPath.lineTo(lPointAtCircle.x, lPointAtCircle.y);
                    
                    int R = Color.red(lSeriesColor);
                    int G = Color.green(lSeriesColor);
                    int B = Color.blue(lSeriesColor);

                    mPaint.setARGB(255, R, G, B);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(2);
                    
                    canvas.drawPath(mPath, mPaint);                    
                }
            }
        }
        
        // Children are drawn after the markers and lines, so the tooltip boxes are painted over
        // them.
        super.dispatchDraw(canvas);
    }
}
