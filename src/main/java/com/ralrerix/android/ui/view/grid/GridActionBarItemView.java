/*
 * Draws one tab of GridActionBarView: a bold gray label centered in the tab, a blue underline when
 * highlighted and a thin gray separator on the right edge unless it is the last tab. A touch that
 * ends on the tab calls back into the owning bar's selectTab with this tab's index. The bar then
 * turns highlighting on and off through setIsHighlight. Text bounds are measured once and reused
 * for every draw.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.ui.activity.GridActionMenuActivity;
import com.ralrerix.android.websdk.R;

public class GridActionBarItemView extends View{
	
	private static final String TAB_INFO_STRING = "INFO";
	private static final String TAB_LINK_STRING = "LINKS";
	private static final String TAB_DRILL_STRING = "DRILL";
	private static final String TAB_SORT_STRING = "SORT";

	/**
	 * Position of this tab in the owning bar's array; selectTab takes this value, not the item
	 * type.
	 */
	private int mIndex;
	private int mItemType;
	private GridActionBarView	mDelegate;
	private Resources mResource;
	
	private String mText;
	private TextPaint mTextPaint;
	private Paint mPaint;
	private Path  mPath;
	private boolean mIsLastTab;
	
	private Layout mTextLayout;
	
	private Rect mTextBounds;
	
	private boolean mIsHighlight;
	private int mUnderlineHeight;
	
	/**
	 * itemType chooses the label; any value other than the four GridActionMenuActivity constants
	 * gives an empty label.
	 */
	public GridActionBarItemView(Context context, int itemType, int index, GridActionBarView delegate, boolean isLastTab)
	{
		super(context);
		mItemType = itemType;
		mIndex = index;
		mDelegate = delegate;
		mResource = getContext().getResources();
		
		//initialize paint to prevent to create them over and over again
		mUnderlineHeight = mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_tab_highlight_height);		
		mPaint = new Paint();
		mPaint.setColor(Color.rgb(0x2b, 0xac, 0xfe));
		mPaint.setStyle(Paint.Style.FILL);
		
		mPath  = new Path();
		
		mTextPaint = new TextPaint();
		mTextPaint.setColor(Color.rgb(0x8c, 0x8c, 0x8c));
		mTextPaint.setTextSize(mResource.getDimensionPixelOffset(R.dimen.grid_action_menu_tab_font_size));
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Only the info tab starts highlighted.
		mIsHighlight = mItemType == GridActionMenuActivity.GRID_ACTION_INFO ? true : false;
		mIsLastTab = isLastTab;
		
		// item types are tab mask bits
		switch(mItemType)
		{
		case GridActionMenuActivity.GRID_ACTION_INFO:
			mText = TAB_INFO_STRING;
			break;
		case GridActionMenuActivity.GRID_ACTION_LINK:
			mText = TAB_LINK_STRING;
			break;
		case GridActionMenuActivity.GRID_ACTION_DRILL:
			mText = TAB_DRILL_STRING;
			break;
		case GridActionMenuActivity.GRID_ACTION_SORT:
			mText = TAB_SORT_STRING;
			break;
		default:
			mText = "";
		}
	}
	
	/**
	 * Uses the spec sizes directly whatever their mode. The text bounds and StaticLayout are built
	 * on the first measure only, so later width changes do not rebuild them.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		
		if(mTextBounds == null)
		{
			mTextBounds = new Rect();
			mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
		}
		
		if(mTextLayout == null){			
			mTextLayout = new StaticLayout(mText, mTextPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, true);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Relies on mTextBounds, which onMeasure creates, so the tab must be measured before it is
		// drawn.
		int width = getWidth();
		int height = getHeight();
		
		//Highlight bottom with blue line
		if(mIsHighlight)
		{
			// Fills a strip of mUnderlineHeight along the bottom. For example, with a height of 48
			// and an underline of 4, it fills y 44 to 48 across the full width.
			mPath.rewind();
			mPath.moveTo(0, height - mUnderlineHeight);
			mPath.lineTo(width, height - mUnderlineHeight);
			mPath.lineTo(width, height);
			mPath.lineTo(0, height);
			mPath.close();
			mPaint.setColor(Color.rgb(0x2b, 0xac, 0xfe));
			canvas.drawPath(mPath, mPaint);
		}

		//DrawLine
		if(!mIsLastTab)
		{
			// A 1 px wide bar on the right edge covering the middle half of the height; a height
			// of 48 spans y 12 to 36.
			mPath.rewind();
			mPath.moveTo(width, height/4);
			mPath.lineTo(width, height*3/4);
			mPath.lineTo(width - 1, height*3/4);
			mPath.lineTo(width - 1, height/4);
			mPath.close();
			mPaint.setColor(Color.rgb(0xca, 0xca, 0xca));
			canvas.drawPath(mPath, mPaint);
		}
		
		//Draw String
		canvas.drawText(mText, (width - mTextBounds.width())/2, (mTextBounds.height() + height)/2, mTextPaint);
	}

	private void handleSingleTap()
	{
		mDelegate.selectTab(mIndex);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the gesture delivered to this view, so ACTION_UP
		// arrives; only ACTION_UP counts as a tap.
		int action = event.getAction();
		switch(action)
		{
		case MotionEvent.ACTION_UP:
			handleSingleTap();
			break;
		}
		return true;
	}
	
	/**
	 * invalidate schedules a redraw so the underline appears or disappears.
	 */
	public void setIsHighlight(boolean isHiglight)
	{
		mIsHighlight = isHiglight;
		invalidate();
	}
	
	public int getItemType()
	{
		return mItemType;
	}
	
}
