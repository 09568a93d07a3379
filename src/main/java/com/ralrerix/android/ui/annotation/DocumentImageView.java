/*
 * ImageView that draws the drawing groups held by its DrawingGroupHelper over the image. onDraw
 * paints the image first and the groups after it, so the groups appear above the picture; the
 * other methods let callers reach the helper to query or clear those groups.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DocumentImageView extends ImageView {

	/**
	 * One helper per view, created with the view and shared by all three constructors.
	 */
	private DrawingGroupHelper drawingGroupHelper = new DrawingGroupHelper(this);
	
	public DocumentImageView(Context context) {
		super(context);
	}
	
	public DocumentImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public DocumentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawingGroupHelper.draw(canvas);
	}

    public DrawingGroupHelper getDrawingGroupHelper() {
        return drawingGroupHelper;
    }
    
    public boolean hasDrawingGroups() {
        return drawingGroupHelper.hasDrawingGroups();
    }
    
    public void clearDrawingGroups() {
        drawingGroupHelper.clear();
    }
}
