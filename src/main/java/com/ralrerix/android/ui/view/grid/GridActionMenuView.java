/*
 * Stacks up to three optional children vertically: the action bar at the top with a fixed height,
 * the detail view below it and the sort view below the detail view with a fixed height. The detail
 * view is measured to fill whatever height the bar and sort view leave, and layout places the sort
 * view directly under it. Each setter swaps its child in or out of the view hierarchy.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.websdk.R;

public class GridActionMenuView extends RelativeLayout{
	private GridActionBarView mActionBar;
	private GridMagnifyGlassSortView mSortView;
	private View mDetailView;
	private int mActionBarHeight;
	private int mSortViewHeight;
	
	public GridActionMenuView(Context context)
	{
		// The view has no children until the setters are called.
		super(context);
		Resources resource = getContext().getResources();
		mActionBarHeight = resource.getDimensionPixelOffset(R.dimen.grid_action_menu_row_height);
		mSortViewHeight = resource.getDimensionPixelOffset(R.dimen.grid_action_menu_sort_view_height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		// The children are laid out in the view's own coordinates, so only the width r - l matters
		// here.
		if (mActionBar != null)
		{
			mActionBar.layout(0, 0, r - l, mActionBarHeight);
		     
		}
		if (mDetailView != null)
		{
			mDetailView.layout(0, mActionBarHeight, r - l, mActionBarHeight + mDetailView.getMeasuredHeight());
		}
		if (mSortView != null)
		{
			// Without a detail view, the sort view sits directly under the action bar.
			int detailHeight = mDetailView != null ? mDetailView.getMeasuredHeight() : 0;
			mSortView.layout(0, mActionBarHeight + detailHeight, r - l, mActionBarHeight + detailHeight + mSortViewHeight);
		}
	}
	
	/**
	 * Takes the full spec sizes for itself. For example, with a height of 800, a bar of 48 and a
	 * sort view of 60, the detail view gets 692, and onLayout then puts the sort view at 740 to
	 * 800.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(width, height);
		
		//measure child
		// actionbar
		int allreadyMeasureSize = 0;
		if (mActionBar != null)
		{
			mActionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mActionBarHeight, MeasureSpec.EXACTLY));
			allreadyMeasureSize += mActionBarHeight;
		}
	
		//sort view
		if (mSortView != null)
		{
			mSortView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mSortViewHeight, MeasureSpec.EXACTLY));
			allreadyMeasureSize += mSortViewHeight;
		}
		
		// detail view 
		if (mDetailView != null)
		{
			mDetailView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - allreadyMeasureSize, MeasureSpec.EXACTLY));
		}
	}
	
	/**
	 * Replaces the current action bar: the old one is removed first, and passing null just removes
	 * it. setDetailView and setSortView follow the same pattern.
	 */
	public void setActionBar(GridActionBarView actionBar)
	{
		if (mActionBar != null)
		{
			removeView(mActionBar);	
		}
		
		mActionBar = actionBar;
		if (mActionBar != null)
		{
			addView(mActionBar); 
		}
	}

	public void setDetailView(View detailView)
	{
		if (mDetailView != null)
		{
			removeView(mDetailView);	
		}
		
		mDetailView = detailView;
		if (mDetailView != null)
		{
			addView(mDetailView); 
		}
	}
	
	public void setSortView(GridMagnifyGlassSortView sortView)
	{
		if (mSortView != null)
		{
			removeView(mSortView);	
		}
		
		mSortView = sortView;
		if (mSortView != null)
		{
			addView(mSortView); 
		}
	}
}
