/*
 * Extends LinearLayout with two optional behaviours read from XML attributes. When horizontal with
 * exactly one or two children, it applies a configured minimum width. When sameChildSize is set,
 * it gives every child weight 1 and zero size along the orientation, so children share space
 * equally. Both are reapplied at the start of each measure pass, before the normal LinearLayout
 * measurement.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrerix.android.websdk.R;

public class GridActionTabsView extends LinearLayout {
	
	/**
	 * -1 means unset; onMeasure applies a minimum width only when the value read is above zero.
	 */
	private int mMinWidthWithOneChild = -1;
	private int mMinWidthWithTwoChild = -1;
	private boolean mSameChildSize = false;
	
	public GridActionTabsView(Context context) {
        super(context);
        init(null, 0);
    }

    public GridActionTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GridActionTabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

	private void init(AttributeSet attrs, int defStyle) {
        // With null attrs, as from the one-argument constructor, values come only from the style
        // and theme, and the field defaults stay otherwise.
        final TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.GridActionTabsView, defStyle, 0);     
        this.mMinWidthWithOneChild = a.getDimensionPixelSize(R.styleable.GridActionTabsView_minWidthWithOneChild, mMinWidthWithOneChild);
        this.mMinWidthWithTwoChild = a.getDimensionPixelSize(R.styleable.GridActionTabsView_minWidthWithTwoChild, mMinWidthWithTwoChild);
        this.mSameChildSize = a.getBoolean(R.styleable.GridActionTabsView_sameChildSize, this.mSameChildSize);
        a.recycle();
    }

	/**
	 * For example, with sameChildSize and three children, the weight sum becomes 3 and each child
	 * gets weight 1 with 0 width, so each takes a third of the width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int childCount = this.getChildCount();
		int minWidth = -1;
		
		if (this.getOrientation() == LinearLayout.HORIZONTAL)
		{
			switch (childCount)
			{
			case 1:
				minWidth = mMinWidthWithOneChild;
				break;
			case 2:
				minWidth = mMinWidthWithTwoChild;
				break;
			}
			
			if (minWidth > 0)
				this.setMinimumWidth(minWidth);
		}
		
		if (mSameChildSize)
		{
			this.setWeightSum(childCount);
			for(int i = 0; i < childCount; i++)
			{
				// The cast assumes children carry LinearLayout.LayoutParams; a child without
				// params gets a new WRAP_CONTENT set.
				LayoutParams lp = (LayoutParams) this.getChildAt(i).getLayoutParams();
				
				if ( lp == null ) 
				{
					lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
				}
				
				if (this.getOrientation() == LinearLayout.HORIZONTAL)
					lp.width = 0;
				else
					lp.height = 0;
				
				lp.weight = 1;
				this.getChildAt(i).setLayoutParams(lp);
			}	
		}
		
		// Runs after the adjustments so that the new minimum width and weights affect this same
		// measure pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
