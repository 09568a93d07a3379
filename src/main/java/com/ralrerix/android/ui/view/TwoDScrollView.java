/*
 * Lets a single child be dragged and flung in both directions. onInterceptTouchEvent decides when
 * a gesture leaves the children and becomes a scroll. onTouchEvent then moves the offset on each
 * move and starts an OverScroller fling on release, and computeScroll steps that fling on each
 * frame. Dragging and flinging keep the offset within 0..getMaxScrollX/Y, which come from the
 * first child's size minus the padded viewport. The listener hears each offset change through
 * onScroll, and the end of a drag or animation through onEndScroll.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Frame layout that scrolls its content both ways by dragging and flinging. Children are measured
 * at their own size; with fill-viewport, content smaller than the view is stretched to it.
 */
public class TwoDScrollView extends FrameLayout {

    /**
     * onScroll fires on every offset change; onEndScroll fires when a drag released without a
     * fling, a cancelled drag or an animation ends.
     */
    public interface ScrollListener {
        void onScroll(TwoDScrollView scrollView);

        void onEndScroll(TwoDScrollView scrollView);
    }

    private final OverScroller mScroller;
    /**
     * Density-scaled values from ViewConfiguration: the distance a finger must move before a drag
     * is taken over, and the fling speed floor and ceiling in pixels per second.
     */
    private final int mTouchSlop, mMinVelocity, mMaxVelocity;
    private VelocityTracker mVelocityTracker;
    private ScrollListener mOnScrollListener;
    private boolean mFillViewport;
    /**
     * Set when a gesture is taken over or moves, and cleared by stopTracking; it drives both
     * interception and whether a release reports onEndScroll.
     */
    private boolean mDragging;
    /**
     * Last touch position in view coordinates, shared by onInterceptTouchEvent and onTouchEvent.
     */
    private float mLastX, mLastY;

    public TwoDScrollView(Context context) {
        super(context);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollListener(ScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setFillViewport(boolean fillViewport) {
        mFillViewport = fillViewport;
        requestLayout();
    }

    /** Width of the scrolled content. */
    public int getContentWidth() {
        return getChildCount() == 0 ? 0 : getChildAt(0).getWidth();
    }

    /** Height of the scrolled content. */
    public int getContentHeight() {
        return getChildCount() == 0 ? 0 : getChildAt(0).getHeight();
    }

    public void smoothScrollTo(int x, int y) {
        // startScroll takes a distance, so the target is turned into an offset from the current
        // position; the invalidate makes computeScroll run on the next frame.
        mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
        postInvalidateOnAnimation();
    }

    private int getMaxScrollX() {
        // Example: content 1000 wide and a view 400 wide with 10 padding on each side leave a 380
        // viewport, so the offset can reach 620; content narrower than the viewport gives 0.
        return Math.max(0, getContentWidth() - getWidth() + getPaddingLeft() + getPaddingRight());
    }

    private int getMaxScrollY() {
        return Math.max(0, getContentHeight() - getHeight() + getPaddingTop() + getPaddingBottom());
    }

    private void scrollToInRange(int x, int y) {
        scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Routed through measureChildWithMargins so FrameLayout's measuring uses the same child
        // specs; margins and used space are ignored.
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        child.measure(getChildSpec(lp.width), getChildSpec(lp.height));
    }

    /**
     * An explicit size is exact, while MATCH_PARENT and WRAP_CONTENT (both negative) become
     * UNSPECIFIED, so the child picks its own size and may be larger than the view.
     */
    private static int getChildSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mFillViewport && getChildCount() > 0) {
            View child = getChildAt(0);
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            // Re-measures only when the child is smaller on some side, growing that side to the
            // viewport and keeping the larger one: a 300x200 viewport and a 500x100 child give
            // 500x200.
            if (child.getMeasuredWidth() < width || child.getMeasuredHeight() < height) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, child.getMeasuredWidth()), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(height, child.getMeasuredHeight()), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // content may have shrunk: keep the offset inside the new range
        scrollToInRange(getScrollX(), getScrollY());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this);
        }
    }

    private void endScroll() {
        if (mOnScrollListener != null) {
            mOnScrollListener.onEndScroll(this);
        }
    }

    /**
     * Takes over a gesture once it moves past the touch slop in a direction this view can scroll,
     * so taps still reach the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mLastY = ev.getY();
            // A down during a running fling is intercepted at once, so the touch reaches
            // onTouchEvent and stops the fling.
            mDragging = !mScroller.isFinished();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
            // Only an axis with scroll range counts, so a vertical move over content that fits
            // vertically stays with the children.
            mDragging = (Math.abs(ev.getX() - mLastX) > mTouchSlop && getMaxScrollX() > 0)
                    || (Math.abs(ev.getY() - mLastY) > mTouchSlop && getMaxScrollY() > 0);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Obtained lazily because an intercepted gesture can arrive here without an ACTION_DOWN;
        // stopTracking recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The scroll delta is opposite to the finger's motion and truncated to an int, and
                // mLastX moves by that whole amount only, so the fraction carries over: last 100.0
                // and x 97.4 give dx 2 and a new last of 98.0.
                int dx = (int) (mLastX - ev.getX());
                int dy = (int) (mLastY - ev.getY());
                mLastX -= dx;
                mLastY -= dy;
                mDragging = true;
                scrollToInRange(getScrollX() + dx, getScrollY() + dy);
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at mMaxVelocity and negated like the drag
                // delta.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
                int vx = (int) -mVelocityTracker.getXVelocity();
                int vy = (int) -mVelocityTracker.getYVelocity();
                if (Math.abs(vx) > mMinVelocity || Math.abs(vy) > mMinVelocity) {
                    // The fling bounds keep the animation inside the range; its end is reported by
                    // computeScroll, hence stopTracking(false).
                    mScroller.fling(getScrollX(), getScrollY(), vx, vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                    postInvalidateOnAnimation();
                    stopTracking(false);
                } else {
                    // A release without a fling reports onEndScroll only when a drag happened, so
                    // a plain tap reports nothing.
                    stopTracking(mDragging);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopTracking(mDragging);
                break;
        }
        return true;
    }

    private void stopTracking(boolean endScroll) {
        mDragging = false;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        if (endScroll) {
            endScroll();
        }
    }

    @Override
    public void computeScroll() {
        // True while the scroller has a step to apply; the step that reaches the end finds
        // isFinished true and reports onEndScroll once, otherwise another frame is requested.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            if (mScroller.isFinished()) {
                endScroll();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }
}
