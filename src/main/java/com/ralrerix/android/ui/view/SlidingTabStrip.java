/*
 * Holds the tab views in a row and draws the border and underline itself. SlidingTabLayout passes
 * the pager's position and drag fraction through onViewPagerPageChanged, which only stores them
 * and redraws, so onDraw works out the underline's edges from the child views each time.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside a SlidingTabLayout. It draws a thin line along its bottom and a
 * thick underline below the selected tab, which slides with the pager while a page is dragged.
 */
public class SlidingTabStrip extends LinearLayout {
    private final Paint borderPaint = new Paint();
    private final Paint indicatorPaint = new Paint();
    private final int borderThickness;
    private final int indicatorThickness;
    private int[] indicatorColors = {Color.rgb(43, 172, 254)};
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default, so without this neither the border nor the
        // underline would appear.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // At least one pixel, so the border shows even at a density below 1.
        borderThickness = Math.max(1, (int) density);
        indicatorThickness = (int) (3 * density);
        borderPaint.setColor(Color.rgb(221, 221, 221));
    }

    void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
        // With no tab at the selected position, as in an empty strip, only the border is drawn.
        if (selectedPosition >= getChildCount()) {
            return;
        }
        View selected = getChildAt(selectedPosition);
        float left = selected.getLeft();
        float right = selected.getRight();
        if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
            View next = getChildAt(selectedPosition + 1);
            // While dragging, both edges move toward the next tab's edges by the offset: left 0,
            // next left 100 and offset 0.3 give left 30.
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        // Colours repeat by position modulo the array length, so one colour serves every tab and
        // two alternate.
        indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
        canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
    }
}
