/*
 * Frame layout that treats a touch as a tap when it goes down and up without moving more than
 * 20dp. It calls performClick from interception and still lets its children receive the events.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MultimediaWidgetLoadingView extends FrameLayout
{
	/**
	 * 20dp in pixels; for example, at density 2.0 this is 40 pixels.
	 */
	private final float MOVE_THRESHOLD_DP = 20 * getResources().getDisplayMetrics().density;
	
	private boolean mMoveOccured;
	private float mDownPosX;
	private float mDownPosY;
	
	public MultimediaWidgetLoadingView(Context context)
	{
		super(context);
		
		initSubviews(context);
	}

	public MultimediaWidgetLoadingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultimediaWidgetLoadingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private void initSubviews(Context context)
    {
		
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int action = ev.getAction();
		switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            mMoveOccured = false;
	            mDownPosX = ev.getX();
	            mDownPosY = ev.getY();
	            
	            break;
	            
	        case MotionEvent.ACTION_MOVE:
	        	if (Math.abs(ev.getX() - mDownPosX) > MOVE_THRESHOLD_DP ||
	        			
	        			Math.abs(ev.getY() - mDownPosY) > MOVE_THRESHOLD_DP)
	        	{
	        		mMoveOccured = true;
	        	}
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        	// A press whose movement stayed within the threshold counts as a tap. Returning
	        	// super's result keeps the events going to the children.
	        	if (!mMoveOccured)
	        	{
	        		performClick();
	        	}
	        	break;
		    
		}
		
		return super.onInterceptTouchEvent(ev);
	}
}
