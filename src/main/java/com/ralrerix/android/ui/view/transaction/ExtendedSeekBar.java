package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ExtendedSeekBar extends SeekBar {

    private double minimumValue;
    private double maximumValue;

    /**
     * Progress runs 0 to 10000, so the value resolves to 1/10000 of the range.
     */
    private final int SEEK_BAR_MAX_VALUE = 10000;
    private final double INITIAL_FLOAT_VALUE = 0.0;

    public ExtendedSeekBar(Context context) {
        super(context);
        initialize();
    }

    public ExtendedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ExtendedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setMax(SEEK_BAR_MAX_VALUE);
        // init progress value to 0.
        setDoubleValue(INITIAL_FLOAT_VALUE);
    }

    // declare getter and setter explicitly to handle min value changes
    public void setMinimumValue(double newMinValue) {
        // The field is set before recomputing, so the value is rebuilt from unchanged progress
        // under the new range. The fraction is kept and the absolute value moves.
        this.minimumValue = newMinValue;
        // need to reset the value because percentage progress depends on the relative range
        setDoubleValue(getDoubleValue());
    }

    public double getMinimumValue() {
        return this.minimumValue;
    }

    // declare getter and setter explicitly to handle max value changes
    public void setMaximumValue(double newMaxValue) {
        this.maximumValue = newMaxValue;
        // need to reset the value  because percentage progress depends on the relative range
        setDoubleValue(getDoubleValue());
    }

    public double getMaximumValue() {
        return this.maximumValue;
    }

    public void setDoubleValue(double newValue) {
        // Clamps into [minimumValue, maximumValue] before converting to progress. The minimum is
        // applied last, so while a new minimum is above the old maximum the value rests at the
        // minimum, with progress 0, until the maximum is set.
        if (newValue > maximumValue) {
            newValue = maximumValue;
        }

        if (newValue < minimumValue) {
            newValue = minimumValue;
        }

        // Example: min 10, max 20, value 12.5 gives 2.5 / 10 * 10000 = 2500. The cast truncates.
        // With a zero range, 0/0 is NaN and the cast yields 0.
        setProgress((int) (((newValue - minimumValue) / currentRange()) * ((double) SEEK_BAR_MAX_VALUE)));
    }

    /**
     * Get the double type value of this seek bar.
     * @return the double type value of this seek bar.
     */
    public double getDoubleValue() {
        // Inverse of setDoubleValue: progress 2500 with min 10 and max 20 gives 0.25 * 10 + 10 =
        // 12.5.
        return currentPercentage() * currentRange() + minimumValue;
    }

    private double currentRange() {
        return maximumValue - minimumValue;
    }

    /**
     *   return current progress percentage in float.
     * @return current progress as a fraction of the maximum progress
     */
    private double currentPercentage() {
        return getProgress() / (double) SEEK_BAR_MAX_VALUE;
    }

    /*
        When this seek bar is placed inside a scrollable parent, the parent may intercept
        the motion events. Block the parent so the seek bar can respond to dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Block parent view from accepting touch event.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            // Only ACTION_MOVE triggers the request; down and up events leave parent interception
            // as it was.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onTouchEvent(event);
    }

    private void adjustThumb(int height) {
        Drawable thumb = this.getThumb();

        if (thumb != null) {
            // Center the thumb on the bar vertically.
            Rect thumbRect = thumb.getBounds();
            if (thumbRect != null) {
                // Integer halves: height 41 and thumb 20 give top 20 - 10 = 10.
                int newTop = (height / 2) - (thumbRect.height() / 2);
                thumb.setBounds(thumbRect.left, newTop, thumbRect.right, newTop + thumbRect.height());
            }

            // Reset the current progress so the thumb position is refreshed.
            int progress = this.getProgress();
            // Passing through 0 forces a real progress change, so setting the same value again
            // still repositions the thumb.
            setProgress(0);
            setProgress(progress);
        }
    }

    /*
     * called when the control is resized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustThumb(h);
    }
}
