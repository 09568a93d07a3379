/*
 * Plain View that paints the controller's JSON graph onto a Canvas, or a centred grey status
 * message when the graph has a warning or cannot draw yet. After each layout change it picks a
 * hardware or software layer by comparing the view's pixel size with the platform drawing-cache
 * limit. Each draw can also release the controller's render semaphore when the controller reports
 * that text needs updating, which lets a waiting render step go on.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralrerix.android.ui.controller.GraphViewerController;

public class GraphTextViewer extends View {
    
    protected GraphViewerController mGraphViewerController = null;
    
    public GraphTextViewer(Context context){
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public GraphTextViewer(Context context, GraphViewerController graphViewerController) {
        super(context);
        mGraphViewerController = graphViewerController;
        
        setWillNotDraw(false);
        
        setContentDescription("GraphTextViewer");
        
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom)
            {
                int width = right - left;
                int height = bottom - top;
                // The layer type is chosen again on every layout, because the size can change each
                // time.
                setViewerLayerType(width, height);
            }
        });
    }

    
    public void setViewerLayerType(int w, int h)
    {
        // Assumes 4 bytes per pixel. For example, 1000 x 800 gives 3,200,000 bytes; a size above
        // the limit gets a hardware layer, and anything at or below it gets a software layer.
        int sizelimit = ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize();
        if (w * h * 4 > sizelimit)
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // With no graph, nothing is drawn and the semaphore is not released.
        if (mGraphViewerController.GetJSONGraph() != null)
        {
            String lErrormsg;
            // A warning takes priority, and Draw is not called at all while one is set.
            if (mGraphViewerController.GetJSONGraph().mWarningMSG != null)
            {
                lErrormsg = mGraphViewerController.GetJSONGraph().mWarningMSG;
                ShowRenderMessage(canvas, lErrormsg);
            }
            else if (!mGraphViewerController.GetJSONGraph().Draw(canvas))
            {
                if (mGraphViewerController.getIsModelLoaded())
                {
                    if (mGraphViewerController.isUseMultipleThreadsJsonPaser())
                    {
                        lErrormsg = "Loading Graph Data ... ";
                        ShowRenderMessage(canvas, lErrormsg);
                    }
                    else
                    {
                        lErrormsg = "Animation not started!";
                        ShowRenderMessage(canvas, lErrormsg);
                    }
                }
            }

            // Checked after every draw that reaches this point, whether the graph was drawn or a
            // message was shown.
            if (mGraphViewerController.isTextNeedToBeUpdated()) {
                mGraphViewerController.mRenderInsSemaphore.release();
            }
        }
    }
    
    /**
     * Builds a new Paint on each call: mid-grey, fully opaque, size 15 and centred horizontally on
     * the controller's actual frame centre, which serves as the text baseline point.
     */
    private void ShowRenderMessage(Canvas canvas, String msg)
    {
        Paint lPaint = new Paint();
        lPaint.setARGB(255, 128, 128, 128);
        lPaint.setStyle(Paint.Style.FILL);
        lPaint.setTextAlign(Paint.Align.CENTER);
        lPaint.setTextSize(15);
        lPaint.setAntiAlias(true);
        RectF lActualFrame = mGraphViewerController.getActualFrame();
        float startX = lActualFrame.centerX(), startY = lActualFrame.centerY();
        canvas.drawText(msg, startX, startY, lPaint);
    }

}
