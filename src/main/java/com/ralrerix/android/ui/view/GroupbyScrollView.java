package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

/**
 * This class is to extend horizontal scroll view.
 * It supports scroll, fling
 */
public class GroupbyScrollView extends HorizontalScrollView {
    
    /**
     * Position of the last motion event.
     */
    private float mLastMotionY;
    private float mLastMotionX;
    
    /**
     * Sensitivity of the threshold for a scroll.
     */
    private int mTouchSlop;

    private boolean mIsBeingDragged = false;
    
    /**
     * Determines speed during touch scrolling.
     */
    private VelocityTracker mVelocityTracker;
    
    /**
     * Configuration from ViewConfiguration.
     */
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    
    /**
     * Used during scrolling.
     */
    protected OverScroller mScroller;
        
    public GroupbyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public GroupbyScrollView(Context context) {
        this(context, null);
    }
    
    public GroupbyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }
    
    private void init() {
        mScroller = new OverScroller(this.getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Stretches a narrower child to the viewport width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(true);
    }
    
    /**
     * measure and scroll by child width and scroll view width
     */
    private boolean canScroll() {
        boolean ret = false;
        
        View child = getChildAt(0);
        if (child != null) {
            int childWidth = child.getWidth();
            // Scrolls only when the child is wider than the inner width. Example: width 300 with
            // padding 10 + 10 and child 290 gives 300 < 310, so it scrolls.
            if (this.getWidth() < childWidth + this.getPaddingLeft() + this.getPaddingRight()) {
                ret = true;
            }
        }
        return ret;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean handled = false;
        // Reset on every event, so the intercept decision depends only on the current event.
        mIsBeingDragged = false;
        int action = ev.getAction();

        // A down event touching a screen edge is never intercepted.
        if (!canScroll() || (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0)) {
            handled =  false;
        } else {

            float y = ev.getY();
            float x = ev.getX();

            switch (action) {
            case MotionEvent.ACTION_MOVE:
                int yDiff = (int) Math.abs(y - mLastMotionY);
                int xDiff = (int) Math.abs(x - mLastMotionX);
                if (xDiff > mTouchSlop) {
                }
                // In this method the last position is updated only on down, so the comparison is
                // against the starting point. A mostly-horizontal move past the touch slop starts a drag.
                if (xDiff > mTouchSlop && xDiff > yDiff) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch
                mLastMotionY = y;
                mLastMotionX = x;
                
                // If being flinged and user touches the screen, initiate drag; otherwise don't.  mScroller.isFinished should be false when being flinged.
                mIsBeingDragged = !mScroller.isFinished();
                
                // Keeps parents from taking over the gesture. This is released on ACTION_UP in
                // onTouchEvent.
                getParent().requestDisallowInterceptTouchEvent(true);
                
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag
                mIsBeingDragged = false;
                break;
            }
            
            handled = mIsBeingDragged;
        }
        
        return handled;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float y = ev.getY();
        final float x = ev.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // If being flinged and user touches, stop the fling. isFinished will be false if being flinged.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                
                // Remember where the motion event started
                mLastMotionY = y;
                mLastMotionX = x;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Scroll to follow the motion event
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                mLastMotionY = y;
                
                // Clamp deltaX so the content does not scroll past either edge.
                final int rightEdge = this.getWidth() - this.getPaddingRight();
                View view = getChildAt(0);
                // Pixels still hidden past the right edge. Example: child right 1000, scrollX 200,
                // rightEdge 500 gives 300, so a delta of 400 is cut to 300.
                int availableToScrollWidth = view.getRight() - this.getScrollX() - rightEdge;
                if (deltaX > 0) {
                    if (availableToScrollWidth > 0) {
                        deltaX = Math.min(availableToScrollWidth, deltaX);
                    } else
                        deltaX = 0;
                } else if (deltaX < 0) {
                    if (this.getScrollX() > 0)
                        deltaX = Math.max(-this.getScrollX(), deltaX);
                    else
                        deltaX = 0;
                }
                
                if (deltaX != 0) {
                    scrollBy(deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Fling if we can
                final VelocityTracker velocityTracker = mVelocityTracker;
                // 1000 gives pixels per second, capped at the system maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int initialXVelocity = (int) velocityTracker.getXVelocity();
                
                if (Math.abs(initialXVelocity) > mMinimumVelocity && this.getChildCount() > 0) {

                    // Negated because the content moves opposite to the finger.
                    fling(-initialXVelocity);
                }
                // The tracker is recycled at the end of each gesture. A new one is obtained on the
                // next event.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

        }
        // Always consumes the event, so the gesture stays with this view.
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            scrollTo(x, y);
            // Keeps redrawing until the scroller reports the fling is finished.
            postInvalidate();
            awakenScrollBars();
        }
    }
    
    @Override
    public void fling(int velocityX) {
        if (this.getChildCount() > 0) {
            int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
            int right = this.getChildAt(0).getWidth();
            
            // X is kept between 0 and childWidth - innerWidth, with half the inner width of
            // overscroll allowed. Example: child 1000 and inner 480 give a max of 520 and an
            // overscroll of 240.
            mScroller.fling(getScrollX(), getScrollY(), velocityX, 0, 0, Math.max(0, right - width), 0, 0, width / 2, 0);
            postInvalidate();
        }
    }
}
