package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PopoverBackgroundContainerView extends RelativeLayout {
    private PopoverBackgroundContainerViewDelegate delegate;
    private final Rect mTempRect = new Rect();

    public PopoverBackgroundContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 38 of 255 gives a black dim of about 15%.
        setBackgroundColor(Color.argb(38,0,0,0));
        setContentDescription("PopoverBackgroundContainerView");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layout handles the event first, and this view consumes it if either side claims it.
        // If the delegate passes a down through and the layout does not claim it, later events in
        // that gesture, including UP, do not arrive here.
        boolean lParent = super.onTouchEvent(event);
        boolean lThis = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (delegate != null) {
                    lThis = !delegate.isTouchNeedBePassedthrough(event);
                }
                else {
                    lThis = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (delegate != null) {
                    // Every up that reaches this view is reported to the delegate.
                    delegate.onBackgroudTouchUp();
                    lThis = true;
                }
                break;
        }
        return (lParent || lThis);
    }
    
    /**
     * This returns the vertical scroll needed to bring rect, in this view's coordinates, on
     * screen, limited by the children's extent. With height 100, scrollY 0, no fading edge, rect
     * 150..180 and children bottom 300, the delta is 80.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        if (getChildCount() == 0) {
            return 0;
        }

        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = screenTop + height;

        int fadingEdge = getVerticalFadingEdgeLength();

        Rect lChildrenRange = getChildrenRange();
        // leave room for top fading edge as long as rect isn't at very top
        if (rect.top > 0) {
            screenTop += fadingEdge;
        }

        // leave room for bottom fading edge as long as rect isn't at very
        // bottom
        if (rect.bottom < lChildrenRange.height()) {
            screenBottom -= fadingEdge;
        }
        
        int scrollYDelta = 0;
        
        if (rect.bottom > screenBottom && rect.top > screenTop) {
            // need to move down to get it in view: move down just enough so
            // that the entire rectangle is in view (or at least the first
            // screen size chunk).

            if (rect.height() > height) {
                // just enough to get screen size chunk on
                scrollYDelta += (rect.top - screenTop);
            } else {
                // get entire rect at bottom of screen
                scrollYDelta += (rect.bottom - screenBottom);
            }

            // make sure we aren't scrolling beyond the end of our content
            int bottom = lChildrenRange.bottom;
            int distanceToBottom = bottom - screenBottom;
            scrollYDelta = Math.min(scrollYDelta, distanceToBottom);

        } else if (rect.top < screenTop && rect.bottom < screenBottom) {
            // need to move up to get it in view: move up just enough so that
            // entire rectangle is in view (or at least the first screen
            // size chunk of it).

            if (rect.height() > height) {
                // screen size chunk
                scrollYDelta -= (screenBottom - rect.bottom);
            } else {
                // entire rect at top
                scrollYDelta -= (screenTop - rect.top);
            }

            // make sure we aren't scrolling any further than the top our
            // content
            scrollYDelta = Math.max(scrollYDelta, -getScrollY());
        }
        return scrollYDelta;
    }
    
    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() <= 0) {
            return;
        }
        Rect lChildrenRange = getChildrenRange();
        
        // Scrolling is kept inside the children's extent. With width 300, no padding and children
        // 500 wide, x=250 becomes 200. When the children fit, the position is 0.
        x = clamp(x, getWidth() - getPaddingRight()  - getPaddingLeft(), lChildrenRange.width());
        y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(),  lChildrenRange.height());
        
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        View currentFocused = findFocus();
        if (null == currentFocused || this == currentFocused)
            return;
        
        // If the currently-focused view was visible on the screen when the
        // screen was at the old height, then scroll the screen to make that
        // view visible with the new screen height.
        currentFocused.getDrawingRect(mTempRect);
        // The focused view's rect is converted to this view's coordinates so it can be compared
        // with the scroll range.
        offsetDescendantRectToMyCoords(currentFocused, mTempRect);
        int scrollDeltaY = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
        if (scrollDeltaY != 0) {
            scrollBy(0, scrollDeltaY);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // The clamp is applied again after layout, because size or children may have changed.
        scrollTo(getScrollX(), getScrollY());
    }

    public PopoverBackgroundContainerViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(PopoverBackgroundContainerViewDelegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * This is the bounding box of the children, or (0,0,0,0) when there are none. Left and top
     * never exceed this view's width and height, and right and bottom never go below 0.
     */
    private Rect getChildrenRange() {
        Rect lRange = new Rect(0, 0, 0, 0);
        
        if (getChildCount() > 0) {
            int leftMost = getWidth();
            int rightMost = 0;
            int topMost = getHeight();
            int bottomMost = 0;
            
            for (int i = 0; i < getChildCount(); i++) {
                View lChild = getChildAt(i);
                
                if (lChild.getLeft() < leftMost) {
                    leftMost = lChild.getLeft();
                }
                if (lChild.getRight() > rightMost) {
                    rightMost = lChild.getRight();
                }
                if (lChild.getTop() < topMost) {
                    topMost = lChild.getTop();
                }
                if (lChild.getBottom() > bottomMost) {
                    bottomMost = lChild.getBottom();
                }
            }
            
            lRange.left = leftMost;
            lRange.top = topMost;
            lRange.right = rightMost;
            lRange.bottom = bottomMost;
        }
        
        return lRange;
    }
    
    /**
     * This returns 0 when the content fits (my >= child) or n is negative. Otherwise n is capped
     * at child - my.
     */
    private int clamp(int n, int my, int child) {
        if (my >= child || n < 0) {
            return 0;
        }
        if ((my + n) > child) {
            n = child - my;
        }
        return n;
    }

    public static interface PopoverBackgroundContainerViewDelegate {
        boolean isTouchNeedBePassedthrough(MotionEvent event);
        void onBackgroudTouchUp();
    }
}
