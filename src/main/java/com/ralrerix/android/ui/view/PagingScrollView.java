/*
 * Implements a horizontal pager whose single content child spans pageCount page widths, with page
 * N occupying the slot from N*width to (N+1)*width. A current page and optional previous, next and
 * preview pages are placed in those slots, either by rewriting their RelativeLayout left margins
 * or, when layoutChildrenEnabled is set, by laying them out directly in onLayout. Touch moves
 * scroll the view, and a release snaps to a neighbour on a fast fling or otherwise to the nearest
 * page, animated through mScroller in computeScroll. PageListener.onPageSelected fires when a new
 * page is chosen, and a polling Runnable fires onPageEndScroll once scrollX lands exactly on a
 * page boundary. Interception of touch events combines the NestedScrollHelper result with
 * HorizontalScrollView's own decision.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * PagingScrollView
 * 
 * provide the ability to scroll between several pages
 * 
 */

public class PagingScrollView extends HorizontalScrollView implements NestedScrollDelegate {
    /**
     * Serves twice: as the units argument of computeCurrentVelocity, giving pixels per second, and
     * as the 1000 px/s threshold a release must beat to flip to a neighbouring page.
     */
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Duration in milliseconds of every snap animation started by scrollToIndex.
     */
    public static final int ANIMATION_DURATION = 500;
    private boolean allowScroll;
    private boolean isChildPutToCenterEnabled;

    private PageListener pageListener;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * May hold mScrollContentView rather than the page passed to setPageAt, when that wrapper is
     * set; getCurrentItem unwraps it.
     */
    private View mCurrentPage;
    private View mPreviousPage;
    private View mNextPage;
    /**
     * Overlay page drawn above the current page; scrollToIndex promotes the neighbour being
     * scrolled to into this slot so it stays on top during the animation.
     */
    private View mCurrentPreviewPage;

    /**
     * The only direct child of this scroll view; it is sized to pageCount times the page width so
     * every page slot lies inside it.
     */
    private SimpleRelativeLayout mContentView;
    private FrameLayout mScrollContentView;
    /**
     * Index of the selected page; measure and layout always scroll to mCurrentScreen * width.
     */
    private int mCurrentScreen;
    private int mPageCount;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Last pointer position used to compute the per-move scroll delta; reset on down, on the start
     * of interception and when the active pointer changes.
     */
    private float mLastScrollX;
    private float mLastScrollY;
    private int mLastScreen;
    private int mTouchSlop;
    private int mMaximumVelocity;
    /**
     * Set to -1 after up or cancel, so a later move finds no pointer until a new down or
     * interception records one.
     */
    private int mActivePointerId;
    private boolean mIsBeingDragged = false;
    /**
     * Makes the first onLayout report the initial page to the listener once.
     */
    private boolean firstLayout;
    /**
     * Set by onSizeChanged and onLayout and cleared at the end of onMeasure, so the content view
     * is remeasured in onMeasure only once per layout cycle.
     */
    private boolean firstMeasureAfterLayout;

    private int hitBound = 0;
    private int childHitBound = 0;
    private String TAG = "PagingScrollView";
    /**
     * Milliseconds between checks made by scrollerTask while waiting for the scroll to settle.
     */
    private int checkInterval = 100;

    public PagingScrollView(Context ctx, int pageCount) {
        super(ctx);
        // init runs before mPageCount is assigned, so the page count is still 0 while init
        // executes; init does not read it.
        init(ctx);
        mPageCount = pageCount;

        // Polls every checkInterval ms until scrollX sits exactly on a page boundary, then reports that
        // page through onPageEndScroll. With width 800, scrollX 1600 reports page 2, while scrollX
        // 1590 posts another check. A width of 0 also posts another check, so the division never
        // runs on a zero width.
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                int selectedIndex = -1;
                if (selectedIndex < 0) {
                    if (PagingScrollView.this.getWidth() != 0 && PagingScrollView.this.getScrollX() % PagingScrollView.this.getWidth() == 0) {
                        selectedIndex = PagingScrollView.this.getScrollX() / PagingScrollView.this.getWidth();
                    }
                }
                if (selectedIndex >= 0) {
                    // With no listener the settled page goes unreported and polling stops, because
                    // only the else branch reposts.
                    if (getPageListener() != null) {
                        getPageListener().onPageEndScroll(selectedIndex);
                    }
                } else {
                    PagingScrollView.this.postDelayed(scrollerTask, checkInterval);
                }
            }
        };

        this.setContentDescription("PagingScrollView");
    }

    /**
     * Assigned in the constructor even though it is declared here; Java field order does not
     * affect that assignment.
     */
    private Runnable scrollerTask;

    public void startScrollerTask() {
        // Removing any pending check first keeps at most one poll queued, so repeated snaps
        // restart the wait instead of stacking reports.
        PagingScrollView.this.removeCallbacks(scrollerTask);
        PagingScrollView.this.postDelayed(scrollerTask, checkInterval);
    }

    private void init(Context context) {

        // Maximum fling velocity caps the velocity computed on ACTION_UP.
        final ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();

        // set scroll view properties
        mScroller = new Scroller(context);

        mCurrentScreen = 0;

        // set default properties
        setAllowScroll(true);
        setChildPutToCenterEnabled(false);

        firstLayout = true;
        firstMeasureAfterLayout = true;
        mContentView = new SimpleRelativeLayout(context);
        // HorizontalScrollView accepts only one direct child, which is why setContentView removes
        // this view before adding its replacement.
        this.addView(mContentView);

        setHorizontalScrollBarEnabled(true);
    }

    /**
     * Moves all children of the old content view into contentView, which must not be null when an
     * old one exists. Walking from the last child and inserting each at index 0 keeps the order:
     * A,B,C gives C, then B,C, then A,B,C.
     */
    public void setContentView(SimpleRelativeLayout contentView) {
        if (mContentView != null) {
            int childCount = mContentView.getChildCount();
            for (int i = childCount - 1; i >= 0; i--) {
                View child = mContentView.getChildAt(i);
                mContentView.removeView(child);
                contentView.addView(child, 0);
            }
            this.removeView(mContentView);
        }

        mContentView = contentView;
        if (this.getLayoutParams() != null) {
            // Content width is one page width per page: width 800 and 3 pages give 2400. Without
            // layout params the size is set later by setLayoutParams or onSizeChanged.
            FrameLayout.LayoutParams contentLParams = new FrameLayout.LayoutParams(this.getLayoutParams().width * mPageCount,
                    this.getLayoutParams().height);
            mContentView.setLayoutParams(contentLParams);
        }

        this.addView(mContentView);
    }

    public SimpleRelativeLayout getContentView() {
        return mContentView;
    }

    public void setScrollContentView(FrameLayout scrollContentView) {
        mScrollContentView = scrollContentView;
    }

    public FrameLayout getScrollContentView() {
        return mScrollContentView;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public PageListener getPageListener() {
        return pageListener;
    }

    /**
     * Any attached previous page is always removed first. A new one is added only when the current
     * page is not the first and page is not null, and it is placed in slot mCurrentScreen - 1.
     * Returns whether it was added.
     */
    public boolean setPreviousPage(View page) {

        boolean bRet = false;
        if (hasPreviousPage()) {
            mContentView.removeView(mPreviousPage);
            mPreviousPage = null;
        }

        if (mCurrentScreen != 0 && page != null) {
            mPreviousPage = page;
            // Inserted at index 0 so it draws beneath the pages added after it.
            mContentView.addView(page, 0);
            setPageLayoutParams(mPreviousPage, mCurrentScreen - 1);
            bRet = true;
        }

        return bRet;
    }

    public boolean hasPreviousPage() {
        // Compares the parent with the content view, so a page detached by another call reads as
        // absent even while the field still refers to it.
        return (mPreviousPage != null && mPreviousPage.getParent() != null && mPreviousPage.getParent() == mContentView);
    }

    /**
     * Mirror of setPreviousPage: refused on the last page, appended at the end and placed in slot
     * mCurrentScreen + 1.
     */
    public boolean setNextPage(View page) {

        if (hasNextPage()) {
            mContentView.removeView(mNextPage);
            mNextPage = null;
        }

        boolean bRet = false;
        if (mCurrentScreen != mPageCount - 1 && page != null) {
            mNextPage = page;
            mContentView.addView(page);
            setPageLayoutParams(mNextPage, mCurrentScreen + 1);
            bRet = true;
        }

        return bRet;
    }

    public boolean hasNextPage() {
        return (mNextPage != null && mNextPage.getParent() != null && mNextPage.getParent() == mContentView);
    }

    /**
     * Places page as an overlay in the slot at index and brings it to the front. A null page only
     * removes the old overlay; the field keeps the detached view, which hasCurrentPreviewPage then
     * reports as absent.
     */
    public void setPreviewPageAt(View page, int index) {
        if (hasCurrentPreviewPage()) {
            mContentView.removeView(mCurrentPreviewPage);
        }

        if (page != null) {
            mCurrentPreviewPage = page;
            mContentView.addView(page, 0);
            setPageLayoutParams(mCurrentPreviewPage, index);
            mCurrentPreviewPage.bringToFront();
        }
    }

    public boolean hasCurrentPreviewPage() {
        return (mCurrentPreviewPage != null && mCurrentPreviewPage.getParent() != null && mCurrentPreviewPage.getParent() == mContentView);
    }

    public void removeCurrentPreviewPage() {
        if (hasCurrentPreviewPage()) {
            mContentView.removeView(mCurrentPreviewPage);
            mCurrentPreviewPage = null;
        }
    }

    /**
     * When the current page is the wrapper, only its contents are removed and the wrapper stays
     * attached. In both cases mCurrentPage keeps its reference.
     */
    public void removeCurrentItem() {
        if (null != mScrollContentView && mCurrentPage == mScrollContentView) {
            mScrollContentView.removeAllViews();
        } else {
            mContentView.removeView(mCurrentPage);
        }
    }
    /**
     * Removes every child except exceptionChild and returns whether that child was found. The
     * index advances only past the kept child, because removeViewAt shifts later children down:
     * [A,P,B] except P removes A, steps past P, then removes B.
     */
    private boolean removeChildrenExceptView(ViewGroup parent, View exceptionChild) {
        boolean ret = false;

        int i = 0;
        while (parent.getChildCount() > i) {
            if (parent.getChildAt(i) != exceptionChild) {
                parent.removeViewAt(i);
            } else {
                ret = true;
                i++;
            }
        }

        return ret;
    }

    /**
     * Keeps only an attached preview page in the content view and forgets the current page
     * reference.
     */
    private void removePagesExceptCurrentPreview() {
        if (hasCurrentPreviewPage()) {
            removeChildrenExceptView(mContentView, mCurrentPreviewPage);
        } else {
            mContentView.removeAllViews();
        }

        mCurrentPage = null;
    }

    /**
     * Accepts indexes 0 to pageCount - 1 and a non-null page; otherwise nothing changes and false
     * is returned. The old current page is detached from whatever parent holds it before the new
     * one is attached.
     */
    public boolean setPageAt(View page, int index) {
        boolean bRet = false;
        if (index < mPageCount && index >= 0 && page != null) {
            if (mCurrentPage != null && mCurrentPage.getParent() != null) {
                ((ViewGroup) mCurrentPage.getParent()).removeView(mCurrentPage);
                mCurrentPage = null;
            }
            // With a wrapper set, the page goes inside the wrapper and the wrapper becomes the
            // current page in the content view.
            if (null != mScrollContentView) {
                mScrollContentView.removeAllViews();
                mScrollContentView.addView(page);
                mContentView.addView(mScrollContentView);
                mCurrentPage = mScrollContentView;
            } else {
                mContentView.addView(page);
                mCurrentPage = page;
            }
            // mCurrentPage must already be assigned here, because setPageLayoutParams applies
            // centering only when its argument is the current page.
            setPageLayoutParams(mCurrentPage, index);

            if (hasCurrentPreviewPage()) {
                setPageLayoutParams(mCurrentPreviewPage, index);
                mCurrentPreviewPage.bringToFront();
            }

            // Neighbours are placed relative to the new index; setPageLayoutParams ignores null or
            // detached pages. No scroll happens here, as the next measure or layout moves to the
            // new mCurrentScreen.
            setPageLayoutParams(mPreviousPage, index - 1);
            setPageLayoutParams(mNextPage, index + 1);

            mLastScreen = mCurrentScreen;
            mCurrentScreen = index;
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns the page inside the wrapper when the wrapper is current, which is null if the
     * wrapper is empty.
     */
    public View getCurrentItem() {
        if (mScrollContentView != null && mCurrentPage == mScrollContentView) {
            return mScrollContentView.getChildAt(0);
        }
        return mCurrentPage;
    }

    /**
     * Does not resize the content view; the new count is used by the next setLayoutParams,
     * onSizeChanged or onMeasure.
     */
    public void setPageCount(int pageCount) {
        this.mPageCount = pageCount;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentSelectedIndex() {
        return mCurrentScreen;
    }

    /**
     * Centers the current page inside its slot when its params are positive and smaller than the
     * view. Width 800, screen 2 and child width 600 give left 1600 + 100 = 1700 and right 2300.
     * The page's params must be RelativeLayout.LayoutParams.
     */
    private void layoutChildToCenter() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        View child = mCurrentPage;

        int cl = mCurrentScreen * width;
        int cr = cl + width;
        int ct = 0;
        int cb = ct + height;
        if (child != null) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            if (lParams != null) {
                if (lParams.width > 0 && lParams.width < width) {
                    cl += (width - lParams.width) / 2;
                    cr = cl + lParams.width;
                }
                if (lParams.height > 0 && lParams.height < height) {
                    ct += (height - lParams.height) / 2;
                    cb = ct + lParams.height;
                }
            }
            child.layout(cl, ct, cr, cb);
        }
    }

    /**
     * Lays the page into the slot given by l, t, r and b, then positions its first child within
     * it. Child size falls back to the slot size when its params are not positive, which is the
     * case for MATCH_PARENT and WRAP_CONTENT.
     */
    private void layoutPageFitToCurrentPage(View page, int l, int t, int r, int b) {
        page.layout(l, t, r, b);
        int width = r - l;
        int height = b - t;

        if (page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) != null) {
            View child = ((ViewGroup) page).getChildAt(0);
            ViewGroup.LayoutParams lParams = child.getLayoutParams();
            int childWidth = width, childHeight = height;
            if (lParams != null && lParams.width > 0) {
                childWidth = lParams.width;
            }
            if (lParams != null && lParams.height > 0) {
                childHeight = lParams.height;
            }

            if (page == mPreviousPage) {
                // The previous page's child is right-aligned once scrollX reaches the page's right
                // edge, so that its visible end borders the current page. With width 800 and a 600
                // child it is laid out at 200..800 inside the page.
                if (getScrollX() >= page.getRight()) {
                    child.layout(width - childWidth, 0, width, childHeight);
                } else {
                    child.layout(0, 0, childWidth, childHeight);
                }
            } else if (page == mNextPage || page == mCurrentPreviewPage) {
                child.layout(0, 0, childWidth, childHeight);
            }
        }
    }

    /**
     * Direct-layout mode used when layoutChildrenEnabled is set. It sizes the content view to
     * pageCount * width and lays each page into its slot. The preview is brought to the front
     * after it is placed.
     */
    private void layoutChildren() {
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        mContentView.layout(0, 0, mPageCount * width, height);

        if (hasPreviousPage()) {
            layoutPageFitToCurrentPage(mPreviousPage, (mCurrentScreen - 1) * width, 0, mCurrentScreen * width, height);
        }

        if (hasNextPage()) {
            layoutPageFitToCurrentPage(mNextPage, (mCurrentScreen + 1) * width, 0, (mCurrentScreen + 2) * width, height);
        }

        if (hasCurrentPreviewPage()) {
            layoutPageFitToCurrentPage(mCurrentPreviewPage, mCurrentScreen * width, 0, (mCurrentScreen + 1) * width, height);
            mCurrentPreviewPage.bringToFront();
        }

        if (this.isChildPutToCenterEnabled()) {
            layoutChildToCenter();
        } else {
            View child = mCurrentPage;
            if (child != null) {
                // Without centering the current page is pinned to the top-left of its slot and
                // shrinks only when its params are positive and smaller. For example, screen 1,
                // width 800 and param width 500 give 800..1300.
                int cl = mCurrentScreen * width;
                int cr = cl + width;
                int cb = height;
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) child.getLayoutParams();

                if (lParams != null) {
                    if (lParams.width > 0 && lParams.width < width) {
                        cr = cl + lParams.width;
                    }
                    if (lParams.height > 0 && lParams.height < height) {
                        cb = lParams.height;
                    }
                }
                child.layout(cl, 0, cr, cb);

                // The wrapper's child is stretched to the full page only when its params are null
                // or MATCH_PARENT in both directions; otherwise the wrapper's own layout pass
                // decides.
                if (child.equals(mScrollContentView)) {
                    if (((ViewGroup) child).getChildAt(0) != null) {
                        View view = ((ViewGroup) child).getChildAt(0);
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        if (null == params || (params.width == ViewGroup.LayoutParams.MATCH_PARENT && params.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
                            view.layout(0, 0, width, height);
                        }
                    }
                }
            }
        }
    }

    /**
     * Margin-mode counterpart of layoutChildren that edits the existing params in place. It
     * requires mCurrentPage to be non-null and its params to be RelativeLayout.LayoutParams.
     * topMargin is only written when centering is enabled.
     */
    private void setLeftMargins(int w, int h) {
        if (!layoutChildrenEnabled) {
            RelativeLayout.LayoutParams pageParams = (RelativeLayout.LayoutParams) mCurrentPage.getLayoutParams();
            pageParams.leftMargin = mCurrentScreen * w;
            if (this.isChildPutToCenterEnabled()) {
                if (pageParams.width > 0 && pageParams.width < w) {
                    pageParams.leftMargin += (w - pageParams.width) / 2;
                }
                if (pageParams.height > 0 && pageParams.height < h) {
                    pageParams.topMargin = (h - pageParams.height) / 2;
                }
            }

            if (hasPreviousPage()) {
                ((RelativeLayout.LayoutParams) mPreviousPage.getLayoutParams()).leftMargin = (mCurrentScreen - 1) * w;
            }
            if (hasCurrentPreviewPage()) {
                ((RelativeLayout.LayoutParams) mCurrentPreviewPage.getLayoutParams()).leftMargin = mCurrentScreen * w;
                mCurrentPreviewPage.bringToFront();
            }
            if (hasNextPage()) {
                ((RelativeLayout.LayoutParams) mNextPage.getLayoutParams()).leftMargin = (mCurrentScreen + 1) * w;
            }
        }
    }

    /**
     * Margin mode only: gives an attached page new RelativeLayout params sized to this view's own
     * layout params, which must exist and be exact. Index 2 with w 800 gives leftMargin 1600. A
     * centered current page 600 wide gets leftMargin 1700 and width 600, and later calls keep that
     * 600 because they read the page's previous params.
     */
    private void setPageLayoutParams(View page, int pageIndex) {
        if (!layoutChildrenEnabled) {
            if (page != null && page.getParent() == this.getContentView()) {
                int w = this.getLayoutParams().width;
                int h = this.getLayoutParams().height;
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(w, h);

                lParams.leftMargin = pageIndex * w;

                if (page == mCurrentPage && this.isChildPutToCenterEnabled()) {
                    RelativeLayout.LayoutParams pageParams = (RelativeLayout.LayoutParams) page.getLayoutParams();
                    if (pageParams != null) {
                        if (pageParams.width > 0 && pageParams.width < w) {
                            lParams.leftMargin += (w - pageParams.width) / 2;
                            lParams.width = pageParams.width;
                        }
                        if (pageParams.height > 0 && pageParams.height < h) {
                            lParams.topMargin = (h - pageParams.height) / 2;
                            lParams.height = pageParams.height;
                        }
                    }

                }
                this.getContentView().updateViewLayout(page, lParams);
            }

        }
    }

    /**
     * In margin mode only non-negative sizes are accepted; MATCH_PARENT and WRAP_CONTENT are
     * negative and throw. On success the content view is resized to width * pageCount and all four
     * pages are re-slotted around mCurrentScreen.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        if (!layoutChildrenEnabled) {
            if (params.width >= 0 && params.height >= 0) {
                if (getContentView() != null) {
                    FrameLayout.LayoutParams contentLParams = new FrameLayout.LayoutParams(params.width * mPageCount, params.height);
                    this.updateViewLayout(getContentView(), contentLParams);
                }

                setPageLayoutParams(mCurrentPage, mCurrentScreen);
                setPageLayoutParams(mCurrentPreviewPage, mCurrentScreen);
                setPageLayoutParams(mPreviousPage, mCurrentScreen - 1);
                setPageLayoutParams(mNextPage, mCurrentScreen + 1);
            } else {
                throw new IllegalStateException("Layout parameters must have exact value");
            }
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // size changed, by layout or by programs;
        // measure the content view to span all pages.
        int contentWidthSpec = MeasureSpec.makeMeasureSpec(mPageCount * w, MeasureSpec.EXACTLY);
        int contentHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        mContentView.measure(contentWidthSpec, contentHeightSpec);
        // Lets the next onMeasure remeasure the content view for the new size.
        firstMeasureAfterLayout = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the default size from the specs unless this view's own layout params give a
        // positive width or height.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        if (this.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            if (params.width > 0) {
                w = params.width;
            }
            if (params.height > 0) {
                h = params.height;
            }
        }
        setMeasuredDimension(w, h);

        // The raw spec sizes, not the measured w and h, are used below for page params and scroll
        // targets.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // the widthMeasureSpec/heightMeasureSpec is for this scroll view, but we care more about
        // the current page dimensions.
        // so we have to set the current page measure params according to the widthMeasureSpec/heightMeasureSpec
        View page = mCurrentPage;

        // A ViewGroup page is measured through the content view once per layout cycle; a plain
        // view instead has its params forced to the spec size at its slot margin before the normal
        // measure. With no current page, only the measured size is set.
        if (page != null && page instanceof ViewGroup && firstMeasureAfterLayout) {
            // - 1 or a shorter view group
            // do first measurement by the scroll view, let scroll view to decide for the view group.
            int contentWidthSpec = MeasureSpec.makeMeasureSpec(mPageCount * w, MeasureSpec.EXACTLY);
            int contentHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            mContentView.measure(contentWidthSpec, contentHeightSpec);
        } else if (page != null && !(page instanceof ViewGroup)) {
            // - 2, a specific view, try to summit the layout params that this scroll view has.
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) page.getLayoutParams();
            // Params and leftMargin are rewritten only when the size differs from the spec;
            // matching params are left untouched.
            if (lParams != null && (lParams.width != width || lParams.height != height)) {
                lParams.width = width;
                lParams.height = height;
                lParams.leftMargin = mCurrentScreen * width;
            } else if (lParams == null) {
                RelativeLayout.LayoutParams defaultLPParams = new RelativeLayout.LayoutParams(width, height);
                defaultLPParams.leftMargin = mCurrentScreen * width;
                page.setLayoutParams(defaultLPParams);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // While an animation runs, its end point is moved to the current page boundary so a size
        // change mid-animation still finishes on a page. For example, screen 2 with width 800
        // gives 1600.
        if (!mScroller.isFinished()) {
            if (mScroller.getFinalX() != mCurrentScreen * width) {
                mScroller.setFinalX(mCurrentScreen * width);
            }
        }
        if (this.getScrollX() != mCurrentScreen * width) {
            // Uses HorizontalScrollView's own smooth scroll, not mScroller.
            this.smoothScrollTo(mCurrentScreen * width, 0);
            this.invalidate();
        }

        // Later measures in the same cycle skip the content remeasure until onLayout or
        // onSizeChanged sets the flag again.
        firstMeasureAfterLayout = false;
    }

    @Override
    protected void onLayout(boolean changed,
            int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (firstLayout) {
            // Only reports the initial page to the listener; no animation is started.
            selectItem(mCurrentScreen);
            firstLayout = false;
        }

        if (layoutChildrenEnabled) {
            // Replaces the positions from super.onLayout with slot positions when direct-layout
            // mode is on.
            layoutChildren();
        }

        // Any layout pass, including one during a drag, puts the view back on the current page
        // boundary.
        scrollTo(mCurrentScreen * getWidth(), 0);
        firstMeasureAfterLayout = true;
    }

    /**
     * Advances mScroller one step per frame and keeps requesting redraws until computeScrollOffset
     * reports it has finished.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Animates from the current scrollX to page index without changing mCurrentScreen, which the
     * caller updates afterwards. For example, width 800, scrollX 1000 and index 2 give dx 600 over
     * 500 ms.
     */
    private void scrollToIndex(int index) {
        // Ensure that the flinging is stopped if it is currently used.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        // A one-step move promotes the attached neighbour to the preview slot so it is drawn above
        // the other pages during the animation; its old slot field is cleared.
        if (index == mCurrentScreen + 1 && hasNextPage()) {
            mCurrentPreviewPage = mNextPage;
            mNextPage = null;
        } else if (index == mCurrentScreen - 1 && hasPreviousPage()) {
            mCurrentPreviewPage = mPreviousPage;
            mPreviousPage = null;
        }

        if (mCurrentPreviewPage != null) {
            mCurrentPreviewPage.bringToFront();
        }

        int width = getWidth();
        int curX = getScrollX();
        int mNewX = index * width;
        int dx = mNewX - curX;

        mScroller.startScroll(curX, 0, dx, 0, ANIMATION_DURATION);

        invalidate();
        // Begins polling so onPageEndScroll fires once the animation lands on a boundary.
        startScrollerTask();
    }

    private void selectItem(int index) {
        if (this.pageListener != null) {
            this.pageListener.onPageSelected(index);
        }
    }

    /**
     * The listener runs while mCurrentScreen still holds the old index, and scrollToIndex compares
     * index with that old value to pick the neighbour, so the assignment has to come last.
     */
    private void scrollToSelectedItem(int index) {
        selectItem(index);
        scrollToIndex(index);
        mCurrentScreen = index;
    }

    private boolean childDisallowIntercept = false;
    /**
     * False selects margin mode through setPageLayoutParams; true selects direct layout in
     * onLayout.
     */
    private boolean layoutChildrenEnabled = false;
    private NestedScrollHelper nestedScrollHelper = new NestedScrollHelper(this);

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both checks always run, so HorizontalScrollView's own intercept tracking sees every
        // event. Interception happens only when both agree.
        boolean flag = nestedScrollHelper.onInterceptTouchEvent(ev);
        boolean result = super.onInterceptTouchEvent(ev);
        final boolean wasDragging = mIsBeingDragged;
        mIsBeingDragged = flag && result;
        
        // On entering a drag, the pointer and position are recorded so the first move in
        // onTouchEvent measures from this point.
        if (!wasDragging && mIsBeingDragged) {
            mActivePointerId = ev.getPointerId(0);
            mLastScrollX = ev.getX();
            mLastScrollY = ev.getY();
        }

        return mIsBeingDragged;
    }
    
    /**
     * Returns false without handling the event when scrolling is disallowed or edge flags are set.
     * super.onTouchEvent is never called, so all dragging and snapping is done here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // always return true unless we do not intercept scroll event
        boolean processResult = true;
        if (!isAllowScroll() || ev.getEdgeFlags() != 0) {
            processResult = false;
        } else {
            final int width = getWidth();
            int pointerIndex;

            final int action = ev.getAction() & MotionEvent.ACTION_MASK;

            // A velocity tracker is obtained lazily for each gesture and recycled on up or cancel.
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // If being flinged and user touches, stop the fling. isFinished will be false if being flinged.
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }

                    // Remember where the motion event started
                    mActivePointerId = ev.getPointerId(0);
                    mLastMotionX = mLastScrollX = ev.getX();
                    mLastMotionY = mLastScrollY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointerIndex = ev.findPointerIndex(mActivePointerId);
                    if (pointerIndex == -1) {
                        Log.e(TAG,
                                "Invalid pointerId=" + mActivePointerId + " in onTouchEvent");
                        break;
                    }

                    final float y = ev.getY(pointerIndex);
                    final float x = ev.getX(pointerIndex);
                    // Delta is previous minus current, so a finger moving left gives a positive
                    // delta and scrolls toward later pages: last x 300 and x 280 give deltaX 20.
                    final int deltaX = (int) (mLastScrollX - x);
                    final int deltaY = (int) (mLastScrollY - y);
                    mLastMotionX = mLastScrollX = x;
                    mLastMotionY = mLastScrollY = y;
                    
                    final int scrollRight = this.getWidth() - this.getPaddingRight();
                    // Remaining distance before the content's right edge is reached. With content
                    // right 2400, scrollX 1600, width 800 and no padding it is 0, so no rightward
                    // scroll is applied.
                    final int scrollXRight = this.getChildAt(0).getRight() - this.getScrollX() - scrollRight;
                    final int scrollBottom = this.getHeight() - this.getPaddingBottom();
                    final int scrollYRight = this.getChildAt(0).getBottom() - this.getScrollY() - scrollBottom;
                    
                    int scrolledDeltaX = deltaX;
                    int scrolledDeltaY = deltaY;
                    // Leftward movement passes unchanged while scrollX is above 0; rightward
                    // movement is capped at the remaining distance. Vertical deltas are treated
                    // the same way.
                    if (deltaX < 0) {
                        scrolledDeltaX = getScrollX() > 0 ? deltaX : 0;
                    } else if (deltaX > 0) {
                        scrolledDeltaX = scrollXRight > 0 ? Math.min(scrollXRight, deltaX) : 0; 
                    }
                    if (deltaY < 0) {
                        scrolledDeltaY = getScrollY() > 0 ? deltaY : 0;
                    } else if (deltaY > 0) {
                        scrolledDeltaY = scrollYRight > 0 ? Math.min(scrollYRight, deltaY) : 0; 
                    }
                    
                    if (scrolledDeltaY != 0 || scrolledDeltaX != 0) {
                        scrollBy(scrolledDeltaX, scrolledDeltaY);
                    }

                    // Once the drag leaves the open range of one page on either side of the
                    // current one, the page at the left edge is selected. With width 800, current
                    // 1 and scrollX 1600 this gives page 2, clamped to the last page.
                    if (! (getScrollX() > (mCurrentScreen - 1) * width && getScrollX() < (mCurrentScreen + 1) * width)) {
                        int whichScreen = getScrollX() / width;
                        whichScreen = Math.max(0, Math.min(whichScreen, mPageCount - 1));
                        if (whichScreen != mCurrentScreen) {
                            scrollToSelectedItem(whichScreen);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    final VelocityTracker vt = mVelocityTracker;
                    // Velocity is in pixels per second and capped at the system maximum; a
                    // positive x velocity means the finger moved right, toward the previous page.
                    vt.computeCurrentVelocity(SNAP_VELOCITY, mMaximumVelocity);
                    int mNewScreen;

                    int velocityX = (int) vt.getXVelocity();
                    if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                        mNewScreen = mCurrentScreen - 1;
                    } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < mPageCount - 1) {
                        mNewScreen = mCurrentScreen + 1;
                    } else {
                        // Without a fling the page nearest by half a width wins: width 800 and
                        // scrollX 1300 give (1300 + 400) / 800 = 2, while scrollX 1100 gives 1.
                        mNewScreen = (getScrollX() + (width / 2)) / width;
                        mNewScreen = Math.max(0, Math.min(mNewScreen, mPageCount - 1));
                    }

                    if (mNewScreen != mCurrentScreen) {
                        scrollToSelectedItem(mNewScreen);
                    } else {
                        // Staying on the same page still animates back to its boundary and still
                        // triggers onPageEndScroll.
                        scrollToIndex(mCurrentScreen);
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    // Lets the parent intercept touches again after the gesture ends.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    mActivePointerId = -1;
                    break;
                // Cancel resets drag state but does not snap, leaving the scroll offset where it
                // was.
                case MotionEvent.ACTION_CANCEL:
                    mActivePointerId = -1;
                    mIsBeingDragged = false;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(ev);
                    break;
                default:
                    break;
            }
        }

        return processResult;
    }

    /**
     * The lifted pointer's index comes from the action's pointer-index bits. If it was the active
     * pointer, tracking moves to index 1 when 0 lifted and to 0 otherwise, and the last positions
     * are reset so the next move does not jump.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = (int) ev.getX(newPointerIndex);
            mLastScrollX = ev.getX(newPointerIndex);
            mLastMotionY = mLastScrollY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * True whenever scrollX is off the current page boundary, which includes mid-drag and
     * mid-animation states.
     */
    public boolean isScrolling() {
        return this.getScrollX() != mCurrentScreen * this.getWidth();
    }

    public void setAllowScroll(boolean allowScroll) {
        this.allowScroll = allowScroll;
    }

    public boolean isAllowScroll() {
        return allowScroll;
    }

    public void setChildPutToCenterEnabled(boolean isEnabled) {
        this.isChildPutToCenterEnabled = isEnabled;
    }

    public boolean isChildPutToCenterEnabled() {
        return isChildPutToCenterEnabled;
    }

    @Override
    public void setHitBoundType(int hitBound) {
        this.hitBound = hitBound;
    }

    @Override
    public int getHitBoundType() {
        return hitBound;
    }

    @Override
    public void setChildHitBoundType(int hitBound) {
        this.childHitBound = hitBound;
    }

    @Override
    public int getChildHitBoundType() {
        return childHitBound;
    }

    @Override
    public boolean notifyParentEnabled() {
        // Returns true exactly when this view's own scrolling is disabled.
        return !isAllowScroll();
    }

    /**
     * Affects only later layouts and page updates; params already assigned to pages are not
     * rewritten.
     */
    public void setLayoutChildrenEnabled(boolean layoutChildrenEnabled) {
        this.layoutChildrenEnabled = layoutChildrenEnabled;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        
        // If super.requestChildFocus scrolls to reveal the focused view, the offset is undone so
        // focus changes never leave the pager between pages.
        int lPreScrollX = this.getScrollX();
        
        super.requestChildFocus(child, focused);
        
        if (lPreScrollX != this.getScrollX()) {
            scrollTo(mCurrentScreen * this.getWidth(), 0);
        }
        
        return;
    }
    
    /**
     * onPageSelected fires on the first layout and whenever touch handling picks a new page,
     * before its animation starts. onPageEndScroll fires when polling finds scrollX on a page
     * boundary.
     */
    public interface PageListener {
        void onPageSelected(int selectedIndex);

        void onPageEndScroll(int selectedIndex);
    }
}
