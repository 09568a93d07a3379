/*
 * Draws and measures a horizontal RangeSeekBar turned on its side. Width and height are swapped on
 * the way into the superclass's measure and size callbacks, and the canvas is rotated before the
 * superclass draws.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range.
 * Solution for straight/vertical Range SeekBar
 */
public class VerticalRangeSeekBar<T extends Number> extends RangeSeekBar<Double> {

    public VerticalRangeSeekBar(Context context) {
        super(context);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs)  {
    	super(context, attrs);
    	orientation = false;
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        orientation = false;
    }

    public VerticalRangeSeekBar(Double absoluteMinValue, Double absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(absoluteMinValue, absoluteMaxValue, context);
        orientation = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swapping the specs lets the superclass measure its track along the available height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        int height = getMeasuredWidth();
        // The superclass's measured width becomes this view's height, and the width is at least
        // the space offered.
        int width = Math.max(getMeasuredHeight(), View.MeasureSpec.getSize(widthMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas c) {
        // After rotating 90 degrees and shifting by -getWidth(), a superclass point (x, y) lands
        // at (getWidth() - y, x), so the track runs from top to bottom.
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass gets swapped sizes, so its geometry matches the rotated drawing.
		super.onSizeChanged(h, w, oldh, oldw);
	}
}
