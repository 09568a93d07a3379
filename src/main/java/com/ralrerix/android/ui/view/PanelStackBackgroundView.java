/*
 * Paints the backdrop of a panel stack in three layers that a PanelStackViewerController
 * describes: an optional border drawable, the current panel's background, and a gray drop shadow.
 * Each onDraw asks the controller for the border bounds, panel background, panel bounds and shadow
 * depth. A null controller skips those layers, and a zero or negative depth draws no shadow. The
 * shadow Paint and Path are cached in fields and reset before each draw.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralrerix.android.ui.controller.PanelStackViewerController;

/**
 * Only drawing areas of {@code PanelStackViewer}.
 */
public class PanelStackBackgroundView extends View {
    /**
     * Null until setBorderDrawable is called; while null, no border is drawn.
     */
    Drawable mBorderDrawable;
    
    Path mShadowPath;
    Paint mShadowPaint;
    
    PanelStackViewerController mPanelStackViewerController;
    
    public PanelStackBackgroundView(Context context, PanelStackViewerController iPanelStackViewerController) {
        super(context);
        
        mPanelStackViewerController = iPanelStackViewerController;
        
        mBorderDrawable = null;
        
        setBackgroundColor(Color.TRANSPARENT);
        // Keeps onDraw called even though this view has no children or content of its own.
        setWillNotDraw(false);
        setContentDescription("PanelStackBackgroundView");
    }
    
    @Override
    protected void onDraw(Canvas iCanvas) {
        super.onDraw(iCanvas);
        
        // The border is drawn first, so the panel background and shadow paint over it where they
        // overlap.
        if (mBorderDrawable != null) {
            if (mPanelStackViewerController != null) {
                mBorderDrawable.setBounds(mPanelStackViewerController.getBoundsForBorder());
            }
            mBorderDrawable.draw(iCanvas);
        }
        
        Drawable lPanelDrawable = null;
        if (mPanelStackViewerController != null) {
            lPanelDrawable = mPanelStackViewerController.getCurrentPanelBackground();
        }
        if (lPanelDrawable != null) {
            if (mPanelStackViewerController != null) {
                lPanelDrawable.setBounds(mPanelStackViewerController.getBoundsForPanel());
            }
            lPanelDrawable.draw(iCanvas);
        }
        
        int lShadowDepth = 0;
        if (mPanelStackViewerController != null) {
        	lShadowDepth = mPanelStackViewerController.getDropShadowDepthInPixelScaledBelowLollipop();
        }
        
        if (lShadowDepth > 0) {
            Paint lPaint = getShadowPaint();
    		lPaint.setStyle(Paint.Style.FILL);
    		lPaint.setStrokeWidth(0);
    		lPaint.setColor(Color.GRAY);
    		
            Path lPath = getShadowPath();
            // The shadow band is drawn depth pixels beyond these inner edges. For example, width
            // 200, height 100, no padding and depth 10 give lRightEdge 190 and lBottomEdge 90.
            int lRightEdge = getWidth() - getPaddingRight() - lShadowDepth;
            int lBottomEdge = getHeight() - getPaddingBottom() - lShadowDepth;
            
            int lSmallerEdge = lRightEdge < lBottomEdge ? lRightEdge : lBottomEdge;

            if (lShadowDepth <= lSmallerEdge) {
                // shadow along the right and bottom edges
                lPath.moveTo(lRightEdge, lShadowDepth);
                lPath.lineTo(lRightEdge + lShadowDepth, lShadowDepth);
                lPath.lineTo(lRightEdge + lShadowDepth, lBottomEdge + lShadowDepth);
                lPath.lineTo(lShadowDepth, lBottomEdge + lShadowDepth);
                lPath.lineTo(lShadowDepth, lBottomEdge);
                lPath.lineTo(lRightEdge, lBottomEdge);
            } else {
                // When the depth exceeds the smaller edge, a filled rectangle is drawn instead. It
                // is lRightEdge wide and lBottomEdge high, offset by the depth.
                lPath.moveTo(lShadowDepth, lShadowDepth);
                lPath.lineTo(lRightEdge + lShadowDepth, lShadowDepth);
                lPath.lineTo(lRightEdge + lShadowDepth, lBottomEdge + lShadowDepth);
                lPath.lineTo(lShadowDepth, lBottomEdge + lShadowDepth);
            }

        	lPath.close();
        	iCanvas.drawPath(lPath, lPaint);
        }
        
        iCanvas.save();
        iCanvas.restore();
    }
    
    /**
     * This does not invalidate the view, so the new drawable shows up on the next draw pass.
     */
    public void setBorderDrawable(Drawable iBorderDrawable) {
        mBorderDrawable = iBorderDrawable;
    }
    
    /**
     * Reuses one Paint across frames. On reuse it is reset, then gets the same fill style, zero
     * stroke and gray color that onDraw sets again.
     */
    private Paint getShadowPaint() {
    	if(mShadowPaint == null) {
    		mShadowPaint = new Paint();
    	} else {
    		mShadowPaint.clearShadowLayer();
    		mShadowPaint.reset();
			mShadowPaint.setStyle(Paint.Style.FILL);
			mShadowPaint.setStrokeWidth(0);
			mShadowPaint.setColor(Color.GRAY);
    	}
    	
    	return mShadowPaint;
    }
    
    private Path getShadowPath() {
    	if(mShadowPath == null) {
    		mShadowPath = new Path();
    	} else {
    		// Without this reset, each frame's lineTo calls would append to the previous frame's
    		// contours.
    		mShadowPath.reset();
    	}
    	
    	return mShadowPath;
    }
}
