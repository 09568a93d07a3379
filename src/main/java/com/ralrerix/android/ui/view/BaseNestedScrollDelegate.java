package com.ralrerix.android.ui.view;

/**
 * Interface that allows NestedScrollingGridLayouts to tell a NestedSCrollView
 * that one of the sub-grids has reached an x-bound. NSSV should use this in
 * its onInterceptTouchEvent to determine whether or not it should intercept the
 * touch event or not based on whether or not the grid is at its bounds.<br>
 * The NestedScrollingGrid layout uses this interface to tell its delegate
 * whether or not it is still interested in receiving the touchEvent (that is,
 * if the user is still scrolling past what the grid can display. If not,
 * the NestedScrollView should pass along the touch event and scroll its parent.
 */
public interface BaseNestedScrollDelegate {

    /**
     * Tells the delegate that the NestedScrollingGrid that implements this interface
     * has reached an x-bound in the direction of the user's drag. E.g., if the user is
     * at one end of the grid and attempts to drag past that end.
     * @return returns true if the grid is still interested in the event. This should
     * return false if the grid is not showing enough data to scroll in both directions.
     */
    public boolean notifyParentEnabled();

    /**
     * Sets a bit field of the bounds that the NestedScrollingGrid has reached. See
     * NestedScrollingGrid.NestedScrollGridViewDelegate for a list of the possible bounds
     * on the grid. This can be used to only activate on certain types of horizontal scroll.
     */
    public void setHitBoundType(int bound);
}
