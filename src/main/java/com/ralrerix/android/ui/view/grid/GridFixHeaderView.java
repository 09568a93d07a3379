/*
 * Hosts grid header children in a ViewGroup whose size follows a frame rectangle given to
 * setFrame. Children are measured with no size limits. During layout a GridCellView places itself
 * through layoutCellView, and any other visible child sits at the top-left corner at its measured
 * size. getSelectedView hit-tests a point against child bounds and returns the GridCellView there.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class GridFixHeaderView extends ViewGroup {
    /**
     * Only the width and height of this frame are read here; its position is never used.
     */
    private Rect mFrame;

    public GridFixHeaderView(Context context) {
        super(context);
    }

    /**
     * A null frame throws NullPointerException on width(). If the new size matches the previous
     * one, only a relayout is requested. Otherwise, including on the first call, the layout params
     * must already exist, because their width and height are overwritten and reapplied.
     */
    public void setFrame(Rect iFrame) {
        Rect lPreFrame = mFrame;
        mFrame = iFrame;
        if (lPreFrame != null && mFrame.width() == lPreFrame.width() && mFrame.height() == lPreFrame.height()) {
            requestLayout();
        }
        else {
            LayoutParams lLayoutParams = getLayoutParams();
            lLayoutParams.width = mFrame.width();
            lLayoutParams.height = mFrame.height();
            setLayoutParams(lLayoutParams);
        }
    }

    public Rect getFrame() {
        return mFrame;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure each child to its ideal size
        int lChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int lChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int lCount = getChildCount();

        for (int idx = 0; idx < lCount; idx++) {
            View lChildView = getChildAt(idx);

            lChildView.measure(lChildWidthMeasureSpec, lChildHeightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int lCount = getChildCount();

        for (int idx = 0; idx < lCount; idx++) {
            View lChildView = getChildAt(idx);

            if (lChildView.getVisibility() != View.GONE) {
                // The exact class match sends a subclass of GridCellView down the else branch,
                // where it is placed at the origin.
                if (lChildView.getClass().equals(GridCellView.class)) {
                    ((GridCellView)lChildView).layoutCellView();
                }
                else {
                    lChildView.layout(0, 0, lChildView.getMeasuredWidth(), lChildView.getMeasuredHeight());
                }
            }
        }
    }

    public GridCellView getSelectedView(float x, float y) {
        // x, y here is the relative position to the top left corner of this view
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // compare with childview's top left bottom right corner
            if (x >= view.getLeft() && x <= view.getRight() && y >= view.getTop() && y <= view.getBottom()) {
                if (view instanceof GridCellView) {
                    return (GridCellView)view;
                }
            }
        }

        return null;
    }

}
