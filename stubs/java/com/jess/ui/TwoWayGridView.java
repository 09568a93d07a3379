// Stand-in for com.jess.ui.TwoWayGridView (two-way grid library), written from this project's callers: the adapter's
// views laid out row by row in numColumns columns (cells as wide as the widest item when horizontally expandable,
// else sharing the width), a click on an item reported through OnItemClickListener. Scrolling is left to the
// enclosing scroll view.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {
    private ListAdapter adapter;
    private OnItemClickListener listener;
    private int numColumns = 1;
    private boolean horizontalExpandable;
    private int cellWidth, cellHeight;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public TwoWayGridView(Context context) {
        super(context);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        removeAllViewsInLayout();
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        requestLayout();
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setScrollDirectionLandscape(int direction) {
        // one direction only: the enclosing scroll view scrolls
    }

    public void setScrollDirectionPortrait(int direction) {
        // one direction only: the enclosing scroll view scrolls
    }

    public void setHorizontalExpannable(boolean expandable) {
        horizontalExpandable = expandable;
        requestLayout();
    }

    private void fill() {
        int count = adapter == null ? 0 : adapter.getCount();
        // Every item's view is built and kept at once, with no recycling as the grid scrolls,
        // unlike the library's grid, which holds only the views on screen.
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View v = adapter.getView(i, old, this);
            if (v != old) {
                if (old != null) removeViewInLayout(old);
                addViewInLayout(v, i, v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams(), true);
            }
            final int position = i;
            v.setOnClickListener(view -> {
                if (listener != null) listener.onItemClick(this, view, position, adapter.getItemId(position));
            });
        }
        if (getChildCount() > count) removeViewsInLayout(count, getChildCount() - count);
        requestLayout();
        invalidate();
    }

    private int columns() {
        // A count of zero or less, such as the library's AUTO_FIT, gives one column here, rather
        // than as many columns as fit the width.
        return Math.max(1, numColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padW = getPaddingLeft() + getPaddingRight(), padH = getPaddingTop() + getPaddingBottom();
        int rows = (getChildCount() + columns() - 1) / columns();
        boolean shared = !horizontalExpandable && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int childWidthSpec = shared
                ? MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - padW) / columns(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        cellWidth = 0;
        cellHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = c.getLayoutParams();
            c.measure(childWidthSpec, lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cellWidth = Math.max(cellWidth, c.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, c.getMeasuredHeight());
        }
        int width = shared ? MeasureSpec.getSize(widthMeasureSpec) : resolveSize(cellWidth * columns() + padW, widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(cellHeight * rows + padH, heightMeasureSpec));
        if (shared) cellWidth = (width - padW) / columns();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            int x = getPaddingLeft() + (i % columns()) * cellWidth, y = getPaddingTop() + (i / columns()) * cellHeight;
            c.layout(x, y, x + cellWidth, y + cellHeight);
        }
    }
}
