/*
 * Grid of multimedia cells that shares drags with a nested-scroll parent. It intercepts a gesture
 * once the finger moves past the touch slop. While its content is larger than the view,
 * onTouchEvent works out the drag direction and whether the first or last row is at its edge. It
 * then reports that bound through NestedScrollOperator and lets the parent intercept again. The
 * owner must call setContentSize and setItemCount first, because canScroll and the bottom check
 * read those values.
 */
package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralrerix.android.ui.view.BaseNestedScrollDelegate;
import com.ralrerix.android.ui.view.NestedScrollOperator;

public class MultimediaWidgetExtGridView extends GridView implements BaseNestedScrollDelegate {
	private int mContentHeight;
	private int mContentWidth;
	private int mItemCount;
	/**
	 * Last bound direction stored by setHitBoundType.
	 */
	private int hitBound = 0;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Only the (Context, int, int) constructor sets this and rowHeight; the XML constructors leave
	 * both at 0.
	 */
	private int mTouchSlop;
	private int rowHeight;

	public MultimediaWidgetExtGridView(Context context, int oSpace,
			int oNumCols) {
		super(context);
		
		// cusomerize its function
		setNumColumns(oNumCols);
		setHorizontalSpacing(oSpace);
		setVerticalSpacing(oSpace);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setPadding(oSpace, oSpace, oSpace, oSpace);
		// Without clipping, items stay drawn while they scroll through the padding area.
		setClipToPadding(false);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		setGravity(Gravity.CENTER);
		
		// it's grid item handle its ownbussiness
		setClickable(false);
        // Listeners are cleared so each cell view handles its own clicks.
        setOnItemClickListener(null);
        setOnItemLongClickListener(null);
        setOnItemSelectedListener(null);
        setOnTouchListener(null);
        
        // scroll control
        setFocusable(false);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// For example, a spacing of 10 gives a row height of 110.
		rowHeight = oSpace * 11;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	public MultimediaWidgetExtGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultimediaWidgetExtGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
		
	public void setItemCount(int count) {
		mItemCount = count;
	}
	
	public void setContentSize(int x, int y) {
		mContentWidth = x;
		mContentHeight = y;

	}
	private boolean canScroll() {
		// True when the content is wider or taller than the view; both sizes are 0 until
		// setContentSize is called.
		return (mContentHeight > getHeight() || mContentWidth > getWidth());
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
	    final int action = ev.getAction();
	    final float y = ev.getY();
	    final float x = ev.getX();
	    switch (action) {
	        case MotionEvent.ACTION_DOWN:
	            mLastMotionY = y;
	            mLastMotionX = x;
	            break;
	        case MotionEvent.ACTION_MOVE:
	            final int yDiff = (int) Math.abs(y - mLastMotionY);
	            final int xDiff = (int) Math.abs(x - mLastMotionX);
	            
	            // For example, with a slop of 8 a 10-pixel move claims the gesture. The stored
	            // position is updated so onTouchEvent's first delta starts from here.
	            if (yDiff > mTouchSlop || xDiff > mTouchSlop) { 
	                mLastMotionX = x;
	                mLastMotionY = y;
	                return true;    
	            }
	    }
	    return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean handled;
		
		// Hit-bound state is cleared on every event before it is worked out again.
		NestedScrollOperator.resetHitBoundValues(this, false);
	    // An ACTION_DOWN with edge flags set, a touch starting at a screen edge, goes to the else
	    // branch and is not handled.
	    if (canScroll() && (ev.getAction() != MotionEvent.ACTION_DOWN || ev.getEdgeFlags() == 0))
	    {
		    int action = ev.getAction();
		    float x = ev.getX();
		    float y = ev.getY();
	
		    int deltaX = 0;
		    int deltaY = 0;
		    switch (action)
		    {
			    case MotionEvent.ACTION_MOVE:

				    // Positive deltas mean the finger moved left or up. Codes: right bound moving
				    // left, left bound moving right, top bound at the top edge, bottom bound at
				    // the bottom edge.
				    deltaX = (int) (mLastMotionX - x);
				    deltaY = (int) (mLastMotionY - y);
				    
				    mLastMotionX = x;
				    mLastMotionY = y;
				    
				    // handle scroll hit hotzone data here
				    int iFirstRow = getFirstVisiblePosition();
				    int iLastRow = getLastVisiblePosition();

				    // The index of the last visible child relative to the first; for example,
				    // positions 4 to 11 give child index 7 for getChildAt.
				    int iRowCounts = iLastRow - iFirstRow;
				    int iOffset = 0;
				    

				    // A mostly horizontal drag is reported as a left or right bound with no row
				    // check.
				    if (Math.abs(deltaX) > Math.abs(deltaY)) {		// scroll left/right bound
				    	if (deltaX > 0) {
				    		handleHitBound(NestedScrollOperator.ScrollHitRightBound);
				    	}
				    	else {
				    		handleHitBound(NestedScrollOperator.ScrollHitLeftBound);
				    	}
				    }
				    else {		// scroll top/bottom bound
					    // hit head row
					    if (iFirstRow == 0) {
					    	View vRow = getChildAt(0);

			        		if (null != vRow) {
			        			iOffset = vRow.getTop();
			        			// A positive top means a gap shows above the first row, so the
			        			// grid is already at its top.
			        			if (iOffset > 0) {
			        				handleHitBound(NestedScrollOperator.ScrollHitTopBound);
			        			}
			        		}
				        		
					    }
					    // hit tail row
					    else if (iLastRow == mItemCount - 1) {		
					    	View vRow = getChildAt(iRowCounts);
					    	if (null != vRow) {
					    		// full view append height to check if it visible
					    		iOffset = vRow.getBottom();			    		 
					    		// A bottom at or above the view height means the last row is fully
					    		// visible.
					    		if (iOffset <= this.getHeight()) {
					    			handleHitBound(NestedScrollOperator.ScrollHitBottomBound);
					    		}
					    	}
					    }
				    }				    
			    	break;

			    case MotionEvent.ACTION_DOWN:
			    	mLastMotionX = x;
			    	mLastMotionY = y;
			    	break;

			    case MotionEvent.ACTION_UP:
			    	// stop disallow mode
			    	getParent().requestDisallowInterceptTouchEvent(false);
				    break;
		    }

		    handled = super.onTouchEvent(ev);
	    }
	    else
	    {
	        // When the content fits, the event is not handled, so it passes on to the parent.
	        NestedScrollOperator.resetHitBoundValues(this, true);
	        handled = false;
	    }
		
	    return handled;
	}

	private void handleHitBound(int hitDirection)
	{
	    // ScrollHitNoBound is ignored, leaving hitBound unchanged.
	    if (NestedScrollOperator.ScrollHitNoBound == hitDirection)
	    {
	        return;
	    }
	        
	    setHitBoundType(hitDirection);

	    // The parent is notified first and then allowed to intercept, so it can take over the
	    // remaining drag.
	    NestedScrollOperator.notifyParentIfHitBound(this, hitDirection);

		// allow parent to catch event
		getParent().requestDisallowInterceptTouchEvent(false);
	}
	
	@Override
	public void setHitBoundType(int hitType) {
		hitBound = hitType;
	}

	@Override
	public boolean notifyParentEnabled() {
		boolean enabled = true;
		boolean scrollable = canScroll();
		// Bounds are reported to the parent only when the grid itself cannot scroll.
		if (scrollable) {
			enabled = false;
		}
		
	    return enabled;
	}
}
