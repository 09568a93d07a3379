/*
 * Holds a header view that slides vertically over its parent and a ViewPager laid out beneath it
 * from the same top edge. Each touch goes first through a GestureDetector that handles vertical
 * flings. onTouchEvent then decides, per gesture, whether the motion is horizontal and forwarded
 * to the pager, or vertical and fed to a ViewDragHelper that moves the header. The helper's
 * position callback stores the header's top in mTop and requests layout, and onLayout places both
 * children at mTop, so drags and settles move header and pager together. Resting tops are 0, an
 * anchor at a percentage of parent height, contentHeight (only the summary strip showing) and
 * parentHeight (hidden).
 */
package com.ralrerix.android.ui.view;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.DragInfoPagerAdapter;
import com.ralrerix.android.ui.controller.DraggableInfoWindowViewerController;
import com.ralrerix.android.ui.fragment.DragInfoWndFragment;
import com.ralrerix.android.websdk.R;

/**
 * This viewer is a view group that contains a vertically draggable header view
 * and a horizontally scrollable pager view.
 */
public class DragViewPager extends RelativeLayout implements IViewer {
    public static final String TAG = DragViewPager.class.getSimpleName();

    /**
     * Created once in the constructor with sensitivity 1 and a callback that captures only
     * infoDragView.
     */
    private final ViewDragHelper mDragHelper;//immutable
    private DraggableInfoWindowViewerController mController;
    /**
     * The constructor replaces this default with the docPercent attribute, which falls back to 0
     * when absent; with 0, onViewReleased snaps only to the top or the full slide range instead of
     * using the anchor.
     */
    private int mAnchorPercent = 30;
    /**
     * Pointer id recorded on ACTION_DOWN and cleared on ACTION_UP; while set, events from any
     * other pointer id are rejected.
     */
    private Integer currentPointerId;
    private MotionEvent touchDownEvent;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private ViewPager pager;
    private View infoDragView;
    /**
     * Header top divided by mSlideRange; used as the halfway test in onViewReleased when there is
     * no anchor.
     */
    private float mDragOffset;
    /**
     * Parent height minus header height, recomputed on every layout; it is also the vertical drag
     * range reported to the helper.
     */
    private int mSlideRange;
    /**
     * Shared top edge of header and pager in this view's coordinates; init starts it at
     * parentHeight so both begin laid out below the visible area.
     */
    private int mTop;
    /**
     * contentHeight is parentHeight minus summaryHeight, the top at which only the summary strip
     * of the header is visible.
     */
    private int parentHeight, summaryHeight, contentHeight;
    private int objCount;
    private int currentState, previousState;
    private boolean initilized = false;
    private LayoutInflater inflater;
    private InfoWndGestureListener gestureListener;
    private GestureDetector gestureDetector;
    private DragInfoPagerAdapter adapter;
    private FragmentManager fm;

    private enum EnumDragDir {
        Horizontal,
        Vertical
    }

    /**
     * Null until a move passes half the touch slop, then fixed for the rest of the gesture; reset
     * on ACTION_DOWN and ACTION_UP.
     */
    private EnumDragDir dragDir;

    public DragViewPager(Context context) {
        this(context, null);
    }

    public DragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DraggableInfoWindowViewer);
        try {
            mAnchorPercent = a.getInteger(R.styleable.DraggableInfoWindowViewer_docPercent, 0);
            summaryHeight = (int) a.getDimension(R.styleable.DraggableInfoWindowViewer_summaryHeight, 0);
        } catch (Exception err) {
            Log.e(TAG, "Error in getting values from layout xml");
        } finally {
            a.recycle();
        }

        this.mDragHelper = ViewDragHelper.create(this, 1, new DragHelperCallback());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children to this view, so the lookups
        // below find them here.
        ViewGroup thisView = (ViewGroup) inflater.inflate(R.layout.drag_info_wnd, this, true);
        pager = (ViewPager) thisView.findViewById(R.id.dragInfoWndViewPager);
        infoDragView = (RelativeLayout) findViewById(R.id.infoDragView);

        gestureListener = new InfoWndGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);
        // The adapter and fragment manager exist only for this activity type; showInfoSummary,
        // onPageSelected and the fragment getters all use the adapter.
        if (context instanceof DocumentViewerActivity) {
            fm = ((DocumentViewerActivity) context).getFragmentManager();
            adapter = new DragInfoPagerAdapter(pager, fm);
        }
    }

    /**
     * Runs once and needs the parent already sized. Example: parent 1000 px, summary 200 px gives
     * contentHeight 800 and mTop 1000, so the header starts hidden.
     */
    private void init() {
        if (initilized == false) {
            parentHeight = ((ViewGroup) this.getParent()).getHeight();
            if (summaryHeight == 0)
                summaryHeight = infoDragView.getMeasuredHeight();
            contentHeight = parentHeight - summaryHeight;
            mTop = parentHeight;
            // A new layout pass is needed so onLayout places the children at the new mTop.
            requestLayout();
            initilized = true;
        }
    }

    public int getanchorPercent() {
        return mAnchorPercent;
    }

    /*
     * Routes touch events either to the pager (horizontal drag) or to the ViewDragHelper (vertical drag).
     * */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any event with more than one finger down is ignored entirely.
        if (ev.getPointerCount() > 1)
            return false;
        // The listener's onDown returns false, so the detector consumes the event only when
        // onFling handles a vertical fling.
        if (gestureDetector.onTouchEvent(ev))
            return true;
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        // multi touch
        if (currentPointerId != null) {
            final int pIndex = ev.getActionIndex();
            final int pointerId = ev.getPointerId(pIndex);
            if (pointerId != currentPointerId)
                return false;
        }
        // Computed before the switch because it feeds both the tap test on ACTION_UP and the final
        // return value.
        final boolean isHeaderViewUnderTouch = mDragHelper.isViewUnder(infoDragView, (int) x, (int) y);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mInitialMotionX = x;
                mInitialMotionY = y;
                // Remembers the pointer and origin; direction and paging are reset so each gesture
                // picks its direction anew.
                currentPointerId = ev.getPointerId(ev.getActionIndex());
                dragDir = null;
                setPagingEnabled(false);
                touchDownEvent = ev;
                // The down event goes to both the helper and the pager so either one can take over
                // the gesture once its direction is known.
                mDragHelper.processTouchEvent(ev);
                pager.onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_UP: {
                currentPointerId = null;
                final float dx = x - mInitialMotionX;
                final float dy = y - mInitialMotionY;
                final int slop = mDragHelper.getTouchSlop();
                // Paging is enabled only after a horizontal move, so the up event goes to the
                // pager to let it settle on a page.
                if (pagerEnabled) {
                    dragDir = null;
                    touchDownEvent = null;
                    setPagingEnabled(false);
                    return pager.onTouchEvent(ev);
                }
                // a tap on the header toggles between anchor point and lower position
                if (dx * dx + dy * dy < slop * slop && isHeaderViewUnderTouch) {
                    if (isAnchored())
                        smoothSlideTo(getLowerTop());
                    else
                        smoothSlideTo(getAnchorPoint());
                    return true;
                }
                // Passing the up event to the helper triggers onViewReleased, which picks the
                // settle position.
                if (dragDir != null && dragDir == EnumDragDir.Vertical) {
                    touchDownEvent = null;
                    setPagingEnabled(false);
                    dragDir = null;
                    mDragHelper.processTouchEvent(ev);
                    return mDragHelper.shouldInterceptTouchEvent(ev) || isHeaderViewUnderTouch;
                } else {
                    dragDir = null;
                    touchDownEvent = null;
                    setPagingEnabled(false);
                }
                break;
            }
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Log.i(TAG, "onTouch Move");
                // Once a horizontal gesture is detected, every later move goes straight to the
                // pager.
                if (pagerEnabled) {
                    return pager.onTouchEvent(ev);
                }
                final float adx = Math.abs(x - mInitialMotionX);
                final float ady = Math.abs(y - mInitialMotionY);
                // Half the slop decides direction. Example with slop 16: dx 10, dy 3 passes the 8
                // px threshold horizontally, so the gesture becomes a page swipe.
                final int slop = mDragHelper.getTouchSlop() / 2;

                if (dragDir == null) {
                    if (adx > ady && adx > slop) {
                        dragDir = EnumDragDir.Horizontal;
                        setPagingEnabled(true);
                        // Cancelling the helper stops it from moving the header during a
                        // horizontal swipe.
                        mDragHelper.cancel();
                        return true;
                    } else if (ady > adx && ady > slop) {
                        dragDir = EnumDragDir.Vertical;
                        setPagingEnabled(false);
                        // A vertical move that did not start over the header falls back to the
                        // layout's default touch handling.
                        if (!isViewHit(infoDragView, (int) x, (int) y)) {
                            return super.onTouchEvent(ev);
                        }
                        break;
                    }
                    // Movement still under the threshold returns true to keep receiving this
                    // gesture's events.
                    return true;
                }

                switch (dragDir) {
                    case Horizontal: {
                        return adx > ady ? pager.onTouchEvent(ev) : super.onTouchEvent(ev);
                    }
                    case Vertical: {
                        // Vertical gestures feed every move to the helper, which moves the header
                        // via tryCaptureView and clampViewPositionVertical.
                        mDragHelper.processTouchEvent(ev);
                        return true;
                    }
                }
                break;
            }
        }
        // Keeps the event stream whenever the touch lies on the header or on the pager.
        return (isHeaderViewUnderTouch && isViewHit(infoDragView, (int) x, (int) y)) || isViewHit(pager, (int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN over the header is intercepted, which routes header gestures to
        // onTouchEvent; any other action cancels the helper and defers to the default behaviour.
        final int action = MotionEventCompat.getActionMasked(ev);

        if (action != MotionEvent.ACTION_DOWN) {
            mDragHelper.cancel();
            return super.onInterceptTouchEvent(ev);
        } else if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
            return mDragHelper.isViewUnder(infoDragView, (int) ev.getX(), (int) ev.getY());
        } else {
            mDragHelper.cancel();
            return false;
        }
    }

    /*
     * Lays out infoDragView and the pager below the current drag position.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Initialization waits for the first layout because it reads the parent's height.
        if (parentHeight == 0)
            init();
        mSlideRange = parentHeight - infoDragView.getMeasuredHeight();
        // The pager spans from mTop to parentHeight, so its height is parentHeight minus mTop and
        // it grows as the header slides up.
        infoDragView.layout(0,
                mTop,
                r,
                mTop + infoDragView.getMeasuredHeight());

        pager.layout(0,
                mTop,
                r,
                parentHeight);
    }

    /**
     * True only between detection of a horizontal move and the following ACTION_UP.
     */
    private boolean pagerEnabled = false;

    public void setPagingEnabled(boolean enabled) {
        pagerEnabled = enabled;
    }

    @Override
    public void destroyViewer() {
        // Drops the page and gesture listeners held by this view.
        pageChangeListener = null;
        gestureListener = null;
    }

    /**
     * Resets the adapter to size pages, attaches it and the page listener, then moves to position.
     * If the header sits at or below parentHeight, it slides up to contentHeight so only the
     * summary shows.
     */
    public void showInfoSummary(int position, String elementId, int size, boolean fromTap) {
        objCount = size;
        adapter.setVars(size);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setCurrentItem(position, true);
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
        Log.d(TAG, "infoDragView Top = " + infoDragView.getTop() + " parentHeight=" + parentHeight);
        if (infoDragView.getTop() >= parentHeight) {
            smoothSlideTo(contentHeight);
        }
        pager.setVisibility(VISIBLE);
    }

    private String getNextElementId() {

        return "";
    }

    /**
     * Only page selection is acted on; the selected index is reported to the adapter's event
     * listener.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int pos) {

        }

        @Override
        public void onPageScrolled(int positionOffset, float positionOffsetPixels, int arg2) {
        }

        @Override
        public void onPageSelected(int newPage) {
            Log.i(TAG, "page selected = " + newPage);
            adapter.getEventListeners().onInfoWindowSwiped(newPage);
        }
    };

    /**
     * Slides the header fully off the bottom, but only while the pager is visible.
     */
    public void hideInfoWindow(String caller) {
        Log.i(TAG, "hideInfoWindow " + caller);
        if (pager != null && pager.getVisibility() == VISIBLE)
            smoothSlideTo(parentHeight);
    }


    public void showInfoContent() {
    }

    /**
     * Returns the header to the summary position at contentHeight.
     */
    public void hideInfoContent() {
        if (pager != null && pager.getVisibility() == VISIBLE)
            smoothSlideTo(contentHeight);
    }

    public boolean isAnchored() {
        // Exact equality, so a header mid-drag or still settling does not count as anchored.
        return getAnchorPoint() == infoDragView.getTop();
    }

    /**
     * From the anchor the window drops to the summary; from any other position it hides.
     */
    public void mapTouched() {
        if (isAnchored()) {
            hideInfoContent();
        } else {
            hideInfoWindow("DragViewPager::mapTouched");
        }
    }

    public ViewPager getPager() {
        return pager;
    }

    public View getInfoContentHead(int position) {
        // The cast requires a fragment at that position; the body getter below returns null when
        // there is none.
        return ((DragInfoWndFragment) adapter.getFragment(position)).getInfoContentHead();
    }

    public View getInfoContentBody(int position) {
        DragInfoWndFragment fragment = (DragInfoWndFragment) adapter.getFragment(position);
        return fragment != null ? fragment.getInfoContentBody() : null;
    }

    public void setController(DraggableInfoWindowViewerController controller) {
        this.mController = controller;
    }

    public DraggableInfoWindowViewerController getController() {
        return mController;
    }

    @Override
    public void computeScroll() { // needed for automatic settling.
        // Each call advances the settle animation one step; invalidation is reposted until the
        // helper reports it has finished.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public DragInfoPagerAdapter getPagerAdapter() {
        return adapter;
    }

    private int getAnchorPoint() {
        // Dividing by 100.0 keeps the fraction, since integer division would give 0. Example:
        // parent 1000 px, 30 percent gives anchor 300.
        return (int) ((float) parentHeight * (float) (mAnchorPercent / 100.0));
    }

    /**
     * Converts the local point to screen coordinates using this view's screen location, then tests
     * it against the view's screen bounds. Left and top edges count as inside; right and bottom
     * edges do not.
     */
    private boolean isViewHit(View view, int x, int y) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth() &&
                screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    private class InfoWndGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final String TAG = InfoWndGestureListener.class.getSimpleName();

        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only vertical flings outside a horizontal drag are handled. Example with anchor 300
            // and contentHeight 800: a downward fling from 100 goes to 300 and one from 500 goes
            // to 800; an upward fling from 500 goes to 300 and one from 200 goes to 0.
            if (Math.abs(velocityY) > Math.abs(velocityX) && (dragDir == null || dragDir != EnumDragDir.Horizontal)) {
                if (velocityY > 0) {//Top to Bottom
                    if (infoDragView.getTop() >= 0 && infoDragView.getTop() < getAnchorPoint()) {
                        smoothSlideTo(getAnchorPoint());
                    } else if (infoDragView.getTop() >= getAnchorPoint() && infoDragView.getTop() <= contentHeight) {
                        smoothSlideTo(contentHeight);
                    }
                } else {//Bottom to top
                    if (infoDragView.getTop() <= contentHeight && infoDragView.getTop() > getAnchorPoint()) {
                        smoothSlideTo(getAnchorPoint());
                    } else if (infoDragView.getTop() <= getAnchorPoint()) {
                        smoothSlideTo(0);
                    }
                }
                return true;
            }
            return false;
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the header can be captured; the pager is never dragged directly.
            return child == infoDragView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Storing the new top and relaying out makes the pager follow the header.
            mTop = top;
            mDragOffset = (float) top / mSlideRange;
            requestLayout();
        }

        /*
        * release point -> calculate nearest movable point: top, anchor or lowerTop
        * */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Example with anchor 300 and lower top 800: a release at 100 goes to 0 because 200 >
            // 100; at 200 it goes to the anchor; at 600 it goes to 800 because 300 > 200; at 500
            // it goes to the anchor.
            int top = getPaddingTop();
            if (mAnchorPercent != 0) {
                int anchorTop = getAnchorPoint();
                int headerTop = infoDragView.getTop();
                if (headerTop >= 0 && headerTop <= anchorTop) {
                    if (anchorTop - headerTop > headerTop) {
                        top = 0;
                    } else {
                        top = anchorTop;
                    }
                } else if (headerTop - anchorTop > getLowerTop() - headerTop) {
                    top = getLowerTop();
                } else {
                    top = anchorTop;
                }
            } else {
                // With no anchor, a downward release, or a still release past halfway, snaps to
                // the bottom of the slide range; otherwise the header snaps to the top.
                if (yvel > 0 || (yvel == 0 && mDragOffset > 0.5f)) {
                    top += mSlideRange;
                }
            }
            // Invalidating starts the computeScroll loop that carries out the settle.
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);
            invalidate();
        }


        @Override
        public int getViewVerticalDragRange(View child) {
            return mSlideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int topBound = getPaddingTop();
            // Keeps the header between the top padding and the view's height minus the header's
            // height and its bottom padding.
            final int bottomBound = getHeight() - infoDragView.getHeight() - infoDragView.getPaddingBottom();
            return Math.min(Math.max(top, topBound), bottomBound);
        }
    }

    private int getLowerTop() {
        return contentHeight;
    }

    // Starts settling infoDragView to the given top; returns whether it is still moving
    private boolean smoothSlideTo(int position) {
        Log.i(TAG, "smooth slide to " + position);
        Log.i(TAG, "visibility = " + getVisibility());
        boolean settling = false;
        final int topBound = getPaddingTop();
        // Callers pass positions relative to the top padding, so the padding is added here.
        position = topBound + position;
        if (mDragHelper.smoothSlideViewTo(infoDragView, infoDragView.getLeft(), position)) {
            ViewCompat.postInvalidateOnAnimation(this);
            settling = true;
        }
        return settling;
    }
}
