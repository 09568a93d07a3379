package com.ralrerix.android.ui.view;

/**
 * The Delegate for the NestedScrollViewer
 *
 */
public interface NestedScrollDelegate extends BaseNestedScrollDelegate{
	/**
	 * @return the bound type the NestedScrollViewer currently hits
	 */
	public int getHitBoundType();
	
	/**
	 * Sets the bound type hit by a child of the NestedScrollViewer.
	 */
	public void setChildHitBoundType(int childHitBounds);
	/**
	 * @return the bound type hit by a child of the NestedScrollViewer
	 */
	public int getChildHitBoundType();
}
