package com.ralrerix.android.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class NestedScrollOperator
{
	// 0x0001 - left bound
	// 0x0002 - right bound
	// 0x0004 - top bound
	// 0x0008 - bottom bound
	// 0x0000 - no bound hit
	// 0x000F - all bound hit
	// so 0x0001 means hit left bound only
	public static final int ScrollHitNoBound     = 0x0000;
	public static final int ScrollHitLeftBound   = 0x0001;
	public static final int ScrollHitRightBound  = 0x0002;
	public static final int ScrollHitTopBound    = 0x0004;
	public static final int ScrollHitBottomBound = 0x0008;
	public static final int ScrollHitAllBounds   = 0x000F;

	/**
	 * Records the hit bound type of a child on the view, then passes it on to the
	 * nearest {@code NestedScrollDelegate} ancestor if allowed.
	 */
	public static void notifyParentIfHitBoundUpward(NestedScrollDelegate view, int hitType)
	{
		// Always notify the child is hitting its bound first
		view.setChildHitBoundType(hitType);
		// Then we notify the parent if we can notify(manually hit or scrolled
		// but still can't scroll any more)
		if (hitType == NestedScrollOperator.ScrollHitNoBound || view.notifyParentEnabled())
        {
            notifyParentIfHitBound(view, hitType);
        }
	}
	
	/**
	 * Other parents are skipped until the nearest NestedScrollDelegate is found. The hit type is
	 * then handed up, and this repeats through notifyParentIfHitBoundUpward until a view declines
	 * to pass it on or no delegate ancestor remains. A reset (no bound) always passes up, so
	 * ancestors clear their state. A hit passes up only when notifyParentEnabled() allows it.
	 */
	public static void notifyParentIfHitBound(BaseNestedScrollDelegate view, int hitType)
	{
		ViewParent parent = ((View)view).getParent();
		
		while (parent != null && !(parent instanceof NestedScrollDelegate)) {
			parent = parent.getParent();
		}
		
		if (parent != null && parent instanceof NestedScrollDelegate) {
	        notifyParentIfHitBoundUpward((NestedScrollDelegate)parent, hitType);
		}
	}

	/**
	 * A bound counts only when the drag runs mainly along its axis. With dx=-10, dy=4 at scrollX 0
	 * the left bound is hit. With dx=-4, dy=10 no horizontal bound is hit. Equal magnitudes hit
	 * nothing. An available width or height of 0 or less means the view is already at the right or
	 * bottom end.
	 */
	public static void checkIfHitBound(BaseNestedScrollDelegate view, int dx, int dy, int availableToScrollWidth, int availableToScrollHeight)
	{
		int hitType = NestedScrollOperator.ScrollHitNoBound;
		if (dx < 0 && ((View)view).getScrollX() <= 0 && Math.abs(dx) > Math.abs(dy))
        {
            hitType |= NestedScrollOperator.ScrollHitLeftBound;
        }
		else if (dx > 0 && availableToScrollWidth <= 0 && Math.abs(dx) > Math.abs(dy))
        {
            hitType |= NestedScrollOperator.ScrollHitRightBound;
        }

		if (dy < 0 && ((View)view).getScrollY() <= 0 && Math.abs(dy) > Math.abs(dx))
        {
            hitType |= NestedScrollOperator.ScrollHitTopBound;
        }
		else if (dy > 0 && availableToScrollHeight <= 0 && Math.abs(dy) > Math.abs(dx))
        {
            hitType |= NestedScrollOperator.ScrollHitBottomBound;
        }

		// On a hit, the parent may intercept again so it can take over the drag. The view must
		// have a parent.
		if (hitType != NestedScrollOperator.ScrollHitNoBound)
		{
			view.setHitBoundType(hitType);
			notifyParentIfHitBound(view, hitType);
            ((View) view).getParent().requestDisallowInterceptTouchEvent(false);
		}
	}

	/**
	 * Resets the hit bound state of the view and notifies its parent.
	 */
	public static void resetHitBoundValues(BaseNestedScrollDelegate view, boolean isAllHit)
	{
		int hitType = NestedScrollOperator.ScrollHitNoBound;
        
		// When all bounds are hit, the parent is allowed to intercept. Otherwise this view keeps
		// the gesture from its ancestors.
		if (isAllHit) {
			hitType = NestedScrollOperator.ScrollHitAllBounds;
            ((View)view).getParent().requestDisallowInterceptTouchEvent(false);
		}
        else {
            ((View)view).getParent().requestDisallowInterceptTouchEvent(true);
        }

        view.setHitBoundType(hitType);
		
		notifyParentIfHitBound(view, hitType);
	}

	/**
	 * Calculate the scroll view should hijack touch events which are being forwarded by its parent.
	 */
	public static boolean shouldIntercept(NestedScrollDelegate view, float deltaX, float deltaY)
	{
		// A positive delta pairs with the child's left or top bound. A zero or negative delta
		// pairs with the right or bottom bound. Any match makes this view take the events and stop
		// its own ancestors from intercepting.
		int childHitType = view.getChildHitBoundType();
		boolean isRTL = deltaX > 0;
		boolean isBTT = deltaY > 0;
		
        boolean ret = false;
		if (( isRTL && (childHitType & NestedScrollOperator.ScrollHitLeftBound) != 0 ) ||
			(!isRTL && (childHitType & NestedScrollOperator.ScrollHitRightBound) != 0) ||
			( isBTT && (childHitType & NestedScrollOperator.ScrollHitTopBound) != 0) ||
			(!isBTT && (childHitType & NestedScrollOperator.ScrollHitBottomBound) != 0)
		) {
            ret = true;
			
			((View)view).getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		return ret;
	}

	/**
	 * This is a depth-first search that stops at the first BaseNestedScrollDelegate. The parent
	 * itself is not tested.
	 */
	public static boolean descendantHasScrollDelegatge(ViewGroup parent)
	{
        boolean ret = false;
        
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
            if (ret) {
                break;
            }
            
			View child = parent.getChildAt(i);
			if (child instanceof BaseNestedScrollDelegate) {
                ret = true;
			} else if (child instanceof ViewGroup) {
                ret = descendantHasScrollDelegatge((ViewGroup)child);
			}
		}
        
        return ret;
	}
}
