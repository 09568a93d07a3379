package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.ui.view.TwoDScrollView;

/**
 * One scrollable region of a grid (data, row header or column header). The GridViewer places it
 * at mFrame; its GridCellViews sit at their measurers' frames inside a content area of the size
 * given by setContentSize, and every change of the offset is reported to mScrollListener.
 */
public class CustScrollView extends TwoDScrollView {

    public interface CustScrollViewListener {
        void handleScroll(CustScrollView iScrollView);
    }

    public Rect mFrame = new Rect();
    public CustScrollViewListener mScrollListener;

    private int mContentWidth;
    private int mContentHeight;

    public CustScrollView(Context context) {
        super(context);
    }

    public void setFrame(Rect iFrame) {
        mFrame = iFrame;
        requestLayout();
    }

    public void setContentSize(int iWidth, int iHeight) {
        mContentWidth = iWidth;
        mContentHeight = iHeight;
    }

    @Override
    public int getContentWidth() {
        return mContentWidth;
    }

    @Override
    public int getContentHeight() {
        return mContentHeight;
    }

    public void setContentOffset(int iX, int iY, boolean iIsAnimated) {
        if (iIsAnimated) {
            smoothScrollTo(iX, iY);
        } else {
            scrollTo(iX, iY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mFrame.width(), mFrame.height());
        int lUnspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(lUnspecified, lUnspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View lChildView = getChildAt(i);
            if (lChildView instanceof GridCellView) {
                ((GridCellView) lChildView).layoutCellView();
            } else {
                lChildView.layout(0, 0, lChildView.getMeasuredWidth(), lChildView.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.handleScroll(this);
        }
    }

    /**
     * x, y are relative to this view's top left corner; the hit test runs in content coordinates.
     */
    public GridCellView getSelectedView(float x, float y) {
        x += getScrollX();
        y += getScrollY();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof GridCellView && x >= view.getLeft() && x <= view.getRight() && y >= view.getTop() && y <= view.getBottom()) {
                return (GridCellView) view;
            }
        }
        return null;
    }
}
