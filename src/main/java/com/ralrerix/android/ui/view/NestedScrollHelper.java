package com.ralrerix.android.ui.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 *  Helps a scrollable view behave well when it is put into another scroll view.
 *  
 *  How to use this class:<br/>
 *  1. Create a private member to receive an instance of this class.<br/>
 *  2. Override onInterceptTouchEvent() in your view and call this class's onInterceptTouchEvent to get the return value.<br/>
 */
public class NestedScrollHelper
{
    private static final String TAG = "NestedScrollHelper";
    private View    scrollView;
    private int     mLastMotionX;
    private int     mLastMotionY;
    private int     mActivePointerId = -1;
    private int     mTouchSlop;
    private boolean mLargerThanTouchSlopX = false;
    private boolean mLargerThanTouchSlopY = false;

    /**
     * Use one of Down/Up/Left/Right to indicate which side can scroll.
     */
    public enum Direction
    {
        /** Scroll by dragging finger to left */
        Left,

        /** Scroll by dragging finger to right */
        Right,

        /** Scroll by dragging finger towards top of screen */
        Up,

        /** Scroll by dragging finger towards bottom of screen */
        Down
    }

    private static final int INVALID_POINTER = -1;

    public NestedScrollHelper(View view)
    {
        scrollView = view;
        // Touch slop is the per-device distance a finger must move before it counts as a drag. It
        // is read once here, so later configuration changes are not seen.
        ViewConfiguration conf = ViewConfiguration.get(view.getContext());
        mTouchSlop = conf.getScaledTouchSlop();
    }

    /**
     * Call this in onInterceptTouchEvent() of your target view.
     * 
     * @param ev
     *            - the event passed from onInterceptTouchEvent()
     * @return - true if, once the drag passes the touch slop, no view between the touched child and
     *           the target view can scroll in the drag direction.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean shouldInterceptSelf = false;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                final int x = (int) ev.getX();
                final int y = (int) ev.getY();

                mLastMotionX = x;
                mLastMotionY = y;

                // A new gesture starts undecided. The slop test in MOVE runs only until one axis
                // has passed it.
                mLargerThanTouchSlopX = false;
                mLargerThanTouchSlopY = false;

                // Remember where the motion event started
                mActivePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex;

                final int activePointerId = mActivePointerId;
                // No DOWN has been seen, or the gesture already ended, so there is no reference
                // point to compare against.
                if (activePointerId == INVALID_POINTER)
                {
                    break;
                }

                activePointerIndex = ev.findPointerIndex(activePointerId);
                // The tracked pointer is not in this event, so the event is skipped.
                if (activePointerIndex == -1)
                {
                    Log.e(TAG, "Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                    break;
                }

                final int x = (int) ev.getX(activePointerIndex);
                final int y = (int) ev.getY(activePointerIndex);

                // This is the deepest view that currently holds the touch under scrollView. When
                // it is null, every flag stays false and the method returns false.
                final View lView = getFinalDispatchedView(scrollView);

                boolean lCanScrollLeft = false;
                boolean lCanScrolRight = false;

                boolean lCanScrollUp = false;
                boolean lCanScrolDown = false;
                if (lView != null)
                {

                    // The decision is made once per gesture. After either axis passes the slop,
                    // later moves return false. The reference point is not updated on MOVE, so
                    // distance is measured from the down point or the last pointer change. Both
                    // axes can pass in the same move: with slop 8, a move of (12, 10) checks both
                    // directions.
                    if (!mLargerThanTouchSlopX && !mLargerThanTouchSlopY)
                    {
                        int xDiff = Math.abs(x - mLastMotionX);
                        if (xDiff > mTouchSlop)
                        {
                            if (x > mLastMotionX)
                            {
                                lCanScrolRight = canScrollToDirectionWithoutSelf(scrollView, lView, Direction.Right);
                            }
                            else if (x < mLastMotionX)
                            {
                                lCanScrollLeft = canScrollToDirectionWithoutSelf(scrollView, lView, Direction.Left);
                            }
                            mLargerThanTouchSlopX = true;
                        }

                        int yDiff = Math.abs(y - mLastMotionY);
                        if (yDiff > mTouchSlop)
                        {
                            if (y > mLastMotionY)
                            {
                                lCanScrolDown = canScrollToDirectionWithoutSelf(scrollView, lView, Direction.Down);
                            }
                            else
                            {
                                lCanScrollUp = canScrollToDirectionWithoutSelf(scrollView, lView, Direction.Up);
                            }
                            mLargerThanTouchSlopY = true;
                        }

                        // The view intercepts only when nothing between the touched view and
                        // scrollView can move in a direction that passed the slop. If neither axis
                        // has passed the slop yet, all flags are false, so this returns true.
                        if (lCanScrollLeft == false && lCanScrolRight == false && lCanScrollUp == false && lCanScrolDown == false)
                        {
                            shouldInterceptSelf = true;
                        }
                        else
                        {
                            shouldInterceptSelf = false;
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the pointer makes MOVE events ignored until the next DOWN.
                mActivePointerId = INVALID_POINTER;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The new finger becomes the tracked one, and the reference point moves to it.
                final int index = ev.getActionIndex();
                mLastMotionX = (int) ev.getX(index);
                mLastMotionY = (int) ev.getY(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                // The active pointer may have changed, so its position is reread. If it is absent,
                // the index is -1, reading the position throws, and the old reference point is
                // kept.
                onSecondaryPointerUp(ev);

                try
                {
                    final int lIndex = ev.findPointerIndex(mActivePointerId);
                    mLastMotionX = (int) ev.getX(lIndex);
                    mLastMotionY = (int) ev.getY(lIndex);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                break;
        }

        return shouldInterceptSelf;
    }

    private void onSecondaryPointerUp(MotionEvent ev)
    {
        // The pointer index is packed into the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId)
        {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = (int) ev.getX(newPointerIndex);
            mLastMotionY = (int) ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Recursive to find scrollable target view which is not current view.
     * 
     * @param selfView
     *            - current view
     * @param targetView
     *            - scrollable target view
     * @param iDirection
     *            - finger drag direction
     * @return whether the target view or one of its ancestors below the current view can scroll
     */
    private boolean canScrollToDirectionWithoutSelf(View selfView, View targetView, Direction iDirection)
    {
        // This walks up from targetView and stops at selfView, which is itself never checked.
        // targetView must be selfView or inside it, because each parent is cast to View. A left
        // drag reveals content to the right, so it asks about the positive direction. Up and down
        // follow the same rule.
        boolean lCanTargetViewScroll = false;
        if (targetView != selfView)
        {
            switch (iDirection)
            {
                case Left:
                    lCanTargetViewScroll = targetView.canScrollHorizontally(1);
                    break;
                case Right:
                    lCanTargetViewScroll = targetView.canScrollHorizontally(-1);
                    break;
                case Up:
                    lCanTargetViewScroll = targetView.canScrollVertically(1);
                    break;
                case Down:
                    lCanTargetViewScroll = targetView.canScrollVertically(-1);
                    break;
                default:
                    break;
            }
            if (lCanTargetViewScroll == false)
            {
                lCanTargetViewScroll = canScrollToDirectionWithoutSelf(selfView, (View) targetView.getParent(), iDirection);
            }
        }

        return lCanTargetViewScroll;
    }

    /**
     * This follows ViewGroup's private mFirstTouchTarget down to the child that received the
     * touch, taking only the first target at each level. It stops at a non-ViewGroup, at a group
     * with no target, or after 100 levels. If reflection fails, the view reached so far is
     * returned.
     */
    private View getFinalDispatchedView(View iView)
    {
        View backView = iView;
        for (int i = 0; i < 100; i++)
        {
            try
            {
                if (backView instanceof ViewGroup == false)
                {
                    return backView;
                }
                // Follow the private touch target chain to the view that receives the touch
                Field lTouchField = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
                lTouchField.setAccessible(true);

                Object lTouchObject = lTouchField.get((ViewGroup) backView);
                if (lTouchObject == null)
                {
                    return backView;
                }

                Field childField = lTouchObject.getClass().getDeclaredField("child");
                childField.setAccessible(true);

                Object lChild = childField.get(lTouchObject);

                if (lChild instanceof View == false)
                {
                    return backView;
                }

                backView = (View) lChild;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return backView;
            }
        }
        return backView;
    }
}
