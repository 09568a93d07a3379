/*
 * Lays out a horizontal bar of equal-width GridActionBarItemView tabs, creating one tab for each
 * of the low three bits set in the tab mask. It tracks which tab is highlighted and switches the
 * highlight when a tab calls selectTab. Each selection is then reported to the listener as the
 * tab's item type.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.websdk.R;

public class GridActionBarView extends ViewGroup {
	
	private int mTabNumber;
	private GridActionBarItemView[] mItemView;
	private int mCurrentSelectedIndex;
	private int mTabMask;
	
	private OnGridActionBarSelectedListener mListener;
	
	private int mActionBarHeight;
	
	/**
	 * clickedButton carries the selected tab's item type, which is a single mask bit, not its
	 * position.
	 */
	public interface OnGridActionBarSelectedListener {
		
		public void onGridActionBarSelected(GridActionBarView sender, int clickedButton);
	}
	
	
	/**
	 * tabNumber sizes the array and must equal the number of set bits among the low three bits of
	 * tabMask. For example, a mask of 0b101 with tabNumber 2 yields types 1 and 4 at indexes 0 and
	 * 1, and the second is marked as the last tab.
	 */
	public GridActionBarView(Context context, int tabNumber, int tabMask)
	{
		super(context);
		Resources resource = getContext().getResources();
		mActionBarHeight = resource.getDimensionPixelOffset(R.dimen.grid_action_menu_row_height);  
		
		mTabNumber = tabNumber;
		mTabMask = tabMask;
		
		int tmpIndex = 0; 
		mItemView = new GridActionBarItemView[mTabNumber];
		for(int i=0; i<3; i++)
			if((mTabMask & (1 << i)) != 0)
			{
				mItemView[tmpIndex] = new GridActionBarItemView(context, 1<<i, tmpIndex, this, (tmpIndex + 1 == tabNumber));
				addView(mItemView[tmpIndex]);				
				
				//update index
				tmpIndex++;
			}
		
		// Index 0 starts as the selected tab.
		mCurrentSelectedIndex = 0;
		setBackgroundColor(Color.rgb(0xe5, 0xe5, 0xe5));
	}
	
	public void setOnGridActionBarSelectedListener(OnGridActionBarSelectedListener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//left to right
		int childRight = 0;
		// Places tabs left to right at their measured widths and the bar's fixed height; three
		// tabs in 300 px occupy 0 to 100, 100 to 200 and 200 to 300.
		for(int i=0; i<mTabNumber; i++)
		{
			mItemView[i].layout(childRight, 0, childRight + mItemView[i].getMeasuredWidth(), mActionBarHeight);
			childRight += mItemView[i].getMeasuredWidth();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The bar's own height always comes from the row-height resource, whatever the incoming
		// spec says.
		setMeasuredDimension(width, mActionBarHeight);
		
		//measure child
		for(int i=0; i<mTabNumber; i++)
			mItemView[i].measure(MeasureSpec.makeMeasureSpec(width/mTabNumber, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	public void selectTab(int index)
	{
		// The highlight changes only when the index differs, but the listener is notified even
		// when the current tab is tapped again.
		if (mCurrentSelectedIndex != index)
		{	
			mItemView[mCurrentSelectedIndex].setIsHighlight(false);
			mCurrentSelectedIndex = index;
			mItemView[mCurrentSelectedIndex].setIsHighlight(true);
		}
		
		if(mListener != null)
			mListener.onGridActionBarSelected(this, mItemView[index].getItemType());
	}
}
