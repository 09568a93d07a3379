package com.ralrerix.android.ui.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ralrerix.android.ui.view.BaseNestedScrollDelegate;
import com.ralrerix.android.ui.view.NestedScrollOperator;

/**
 * Horizontal row of the multimedia widget's items: every adapter view side by side, the divider
 * width apart, rebuilt when the adapter's data changes. Like MultimediaWidgetExtGridView it keeps
 * the drag while it can scroll and hands it to its nested-scroll parent at either end.
 */
public class MultimediaWidgetExtListView extends HorizontalScrollView implements BaseNestedScrollDelegate {
	private final LinearLayout mItemsLayout;
	private ListAdapter mAdapter;
	private View mEmptyView;
	private int mDividerWidth;
	private int mContentWidth;
	private int mContentHeight;
	private int mItemCount;
	private float mLastMotionX;
	private float mLastMotionY;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	/**
	 * oSpace is the padding around the row, in pixels.
	 */
	public MultimediaWidgetExtListView(Context context, AttributeSet attrs, int oSpace) {
		super(context, attrs);
		setPadding(oSpace, oSpace, oSpace, oSpace);
		setClipToPadding(false);
		mItemsLayout = new LinearLayout(context);
		addView(mItemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setItemCount(int count) {
		mItemCount = count;
	}

	public void setContentSize(int x, int y) {
		mContentWidth = x;
		mContentHeight = y;
	}

	public void setDividerWidth(int width) {
		mDividerWidth = width;
		populate();
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		populate();
	}

	/**
	 * The empty view, if any, takes the row's place while the adapter has no items.
	 */
	private void populate() {
		mItemsLayout.removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = mAdapter.getView(i, null, mItemsLayout);
			// The adapter caches its views, so an item may still sit in an earlier row.
			if (item.getParent() != null) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.leftMargin = i == 0 ? 0 : mDividerWidth;
			mItemsLayout.addView(item, params);
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(count == 0 ? VISIBLE : GONE);
			setVisibility(count == 0 ? GONE : VISIBLE);
		}
	}

	/**
	 * Both sizes are 0 until setContentSize is called, so the row does not scroll before that.
	 */
	private boolean canScroll() {
		return (mContentHeight > getHeight() || mContentWidth > getWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canScroll()) {
			NestedScrollOperator.resetHitBoundValues(this, true);
			return false;
		}
		NestedScrollOperator.resetHitBoundValues(this, false);
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// The tail is reached when the right edge of item mItemCount - 1 is inside the view.
			View last = mItemsLayout.getChildAt(mItemCount - 1);
			int availableToScrollWidth = last == null ? 0 : last.getRight() + mItemsLayout.getLeft() - getScrollX() - getWidth();
			NestedScrollOperator.checkIfHitBound(this, (int) (mLastMotionX - ev.getX()),
					(int) (mLastMotionY - ev.getY()), availableToScrollWidth, 0);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		mLastMotionX = ev.getX();
		mLastMotionY = ev.getY();
		return super.onTouchEvent(ev);
	}

	/**
	 * The row keeps no bound state of its own; the parent is told through NestedScrollOperator.
	 */
	@Override
	public void setHitBoundType(int hitType) {
	}

	@Override
	public boolean notifyParentEnabled() {
		// The parent is notified only when the row itself cannot scroll.
		return !canScroll();
	}
}
