/*
 * Paints a gray drop shadow behind its first child: the child's box shifted right and down by
 * depth, drawn in onDraw before the children so the child covers the overlap. Rounded corners come
 * from cornerRadius, limited to the top edge when topCornerOnly is set.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class FieldGroupShadowContainer extends RelativeLayout implements IViewer {

	/**
	 * Shadow offset in pixels, applied to both x and y.
	 */
	public int depth = 0;
	public int cornerRadius = 0;
	public boolean topCornerOnly = false;

	public FieldGroupShadowContainer(Context context) {
		super(context);
		// A non-null background, even a transparent one, lets this layout's onDraw run.
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void destroyViewer() {
	}
	
	@Override 
    protected void onDraw (Canvas canvas) {
		/* Set the paint (color of the drawing) */
		Paint p=new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(0);
	    p.setColor(Color.GRAY);

	    Path path = new Path();
	    
	    int x, y, w;
	    int childW = this.getChildAt(0).getWidth();
	    int childH = this.getChildAt(0).getHeight();
	    x = childW;
	    y = childH;
	    // w is the child's shorter side; once depth exceeds it, the whole shifted box is filled
	    // instead of a strip.
	    if (childW < childH) {
	    	w = childW;
	    } else {
	    	w = childH;
	    }


    	if (cornerRadius==0) {
    	    if (depth<=w) {
    	    	// draw normal shadow
    		    path.moveTo(x, depth);
    		    // For a 100x40 child and depth 5 this traces an L: the right strip x 100..105, y
    		    // 5..45 and the bottom strip x 5..105, y 40..45.
    		    path.lineTo(x+depth, depth);
    		    path.lineTo(x+depth, y+depth);
    		    path.lineTo(depth, y+depth);
    		    path.lineTo(depth, y);
    		    path.lineTo(x, y);
    	    } else {
    		    path.moveTo(depth, depth);
    		    path.lineTo(x+depth, depth);
    		    path.lineTo(x+depth, y+depth);
    		    path.lineTo(depth, y+depth);
    	    }
    	    path.close();
    	} else {
    		float left = depth;
    		float top = depth;
    		float right = x+depth;
    		float bottom = y+depth;
    		float r = cornerRadius;

    		if (topCornerOnly) {
        		// draw shadow with rounded corner on top only
        	    path.moveTo(left, top+r-1);
        	    // Each arcTo uses a 2r square; sweeping from 180 by 90 degrees draws the top-left
        	    // corner.
        	    path.arcTo(new RectF(left, top, left+2*r, top+2*cornerRadius), 180,90);
        	    path.lineTo(right-r, top);
        	    path.arcTo(new RectF(right-2*r, top, right, top+2*r), 270,90);
        	    path.lineTo(right, bottom);
        	    path.lineTo(left, bottom);
        	    path.lineTo(left, top+r);
    		} else {
        		// draw shadow with rounded corners all over
        	    path.moveTo(left, top+r-1);
        	    path.arcTo(new RectF(left, top, left+2*r, top+2*cornerRadius), 180,90);
        	    path.lineTo(right-r, top);
        	    path.arcTo(new RectF(right-2*r, top, right, top+2*r), 270,90);
        	    path.lineTo(right, bottom-r);
        	    path.arcTo(new RectF(right-2*r, bottom-2*r, right, bottom), 0,90);
        	    path.lineTo(left+r, bottom);
        	    path.arcTo(new RectF(left, bottom-2*r, left+2*r, bottom),90,90);
        	    path.lineTo(left, top+r);
    		}
    	}

    	
    	canvas.drawPath(path, p);
    	
    }

}
