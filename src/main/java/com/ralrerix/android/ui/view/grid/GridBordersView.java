/*
 * Draws a BorderDrawable sized to a frame rectangle supplied by the caller. For inner borders, it
 * asks the GridViewer which sides to hide, turns those sides off only while drawing, and then
 * restores the drawable's original styles. The width getters expose the drawable's border widths.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.ui.BorderDrawable;

public class GridBordersView extends View
{
	BorderDrawable mBorder; // border and background
	Rect mFrame;
	boolean mIsInnerBorder;
	GridViewer mGridViewer;

	/**
	 * setFrame must be called before the view is measured, because onMeasure reads mFrame's size.
	 */
	public GridBordersView(Context context, BorderDrawable iBorder, GridViewer iGridViewer, boolean iIsInnerBorder)
	{
		super(context);

		mBorder = iBorder;
		mGridViewer = iGridViewer;
		mIsInnerBorder = iIsInnerBorder;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		this.setMeasuredDimension(mFrame.width(), mFrame.height());
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if (mIsInnerBorder)
		{
			// The current styles are saved so they can be restored after drawing, which keeps the
			// sides hidden for this draw from staying hidden on the drawable itself.
			int left = mBorder.getLeftBorderStyle();
			int top = mBorder.getTopBorderStyle();
			int right = mBorder.getRightBorderStyle();
			int bottom = mBorder.getBottomBorderStyle();
			
			// check if we need to hide any of the inner borders
			if(mGridViewer.hideLeftInnerBorder()) 
				mBorder.setLeftBorderStyle(BorderDrawable.BorderStyle.NONE);
			
			if(mGridViewer.hideTopInnerBorder()) 
				mBorder.setTopBorderStyle(BorderDrawable.BorderStyle.NONE);
			
			if(mGridViewer.hideRightInnerBorder()) 
				mBorder.setRightBorderStyle(BorderDrawable.BorderStyle.NONE);
			
			if(mGridViewer.hideBottomInnerBorder()) 
				mBorder.setBottomBorderStyle(BorderDrawable.BorderStyle.NONE);

			mBorder.draw(canvas);
			
			// Restores all four saved styles, since the hide checks above change the drawable in
			// place.
			mBorder.setBorderStyle(left, top, right, bottom);
		} 
		else 
		{
			mBorder.draw(canvas);
		}
	}
	
	public Rect getFrame() 
	{
		return mFrame;
	}

	public void setFrame(Rect iFrame) 
	{
		mFrame = iFrame;
	}
	
	public BorderDrawable getBorder() 
	{
		return mBorder;
	}

	public int getLeftBorderWidth()
	{
		return mBorder.getLeftBorderWidth();
	}

	public int getTopBorderWidth()
	{
		return mBorder.getTopBorderWidth();
	}

	public int getRightBorderWidth()
	{
		return mBorder.getRightBorderWidth();
	}
	
	public int getBottomBorderWidth()
	{
		return mBorder.getBottomBorderWidth();
	}

}
