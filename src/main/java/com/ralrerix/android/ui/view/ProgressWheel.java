/*
 * Reads size, colours, widths and speed from the ProgressWheel styleable attributes once in the
 * constructor, measures itself from the circle radius, and fits the drawing circle in
 * onSizeChanged. onDraw always paints the full rim. In spinning mode it advances a 90-degree bar
 * by elapsed time and invalidates itself for the next frame; otherwise it draws a progress arc
 * from 12 o'clock. spin, stopSpinning and setProgress switch between the two modes.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.websdk.R;

/**
 * A circular progress indicator: a rim with a bar on it that either spins (indeterminate) or
 * covers a fraction of the circle (setProgress). Styled by the matProg_* attributes.
 */
public class ProgressWheel extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private final int circleRadius;
    /**
     * When true the circle grows to fill the padded view; when false it is capped at circleRadius.
     */
    private final boolean fillRadius;
    /** degrees per second */
    private final float spinSpeed;
    private boolean spinning;
    private float progress;
    private float angle;
    /**
     * Uptime of the last spinning frame; 0 makes the next frame only record the time without
     * advancing.
     */
    private long lastTime;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        circleRadius = a.getDimensionPixelSize(R.styleable.ProgressWheel_matProg_circleRadius, (int) (28 * dp));
        fillRadius = a.getBoolean(R.styleable.ProgressWheel_matProg_fillRadius, false);
        barPaint.setColor(a.getColor(R.styleable.ProgressWheel_matProg_barColor, 0xFF3F7FBF));
        barPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_matProg_barWidth, 4 * dp));
        rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_matProg_rimColor, 0x33000000));
        rimPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_matProg_rimWidth, 4 * dp));
        // The attribute is in turns per second: the default 0.75 gives 270 degrees per second.
        spinSpeed = a.getFloat(R.styleable.ProgressWheel_matProg_spinSpeed, 0.75f) * 360;
        spinning = a.getBoolean(R.styleable.ProgressWheel_matProg_progressIndeterminate, false);
        a.recycle();
        barPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the diameter plus one bar width, leaving half a stroke on each side:
        // radius 28 and bar 4 ask for 60 pixels before padding.
        int size = 2 * circleRadius + (int) barPaint.getStrokeWidth();
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float stroke = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2;
        float cx = (getPaddingLeft() + w - getPaddingRight()) / 2f, cy = (getPaddingTop() + h - getPaddingBottom()) / 2f;
        // Half the shorter padded side minus half the wider stroke keeps both strokes inside: a 60
        // by 80 view with no padding and 4-pixel strokes gives 30 - 2 = 28.
        float r = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f - stroke;
        if (!fillRadius) {
            r = Math.min(r, circleRadius);
        }
        circle.set(cx - r, cy - r, cx + r, cy + r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(circle, 0, 360, false, rimPaint);
        if (spinning) {
            long now = SystemClock.uptimeMillis();
            if (lastTime > 0) {
                // The angle moves by speed times elapsed seconds, modulo 360: at 270 degrees per
                // second, 20 ms adds 5.4 degrees.
                angle = (angle + spinSpeed * (now - lastTime) / 1000f) % 360;
            }
            lastTime = now;
            // Subtracting 90 puts angle 0 at 12 o'clock, so the bar then runs from 12 to 3
            // o'clock.
            canvas.drawArc(circle, angle - 90, 90, false, barPaint);
            // Invalidating from onDraw asks for another frame, so the bar keeps moving while
            // spinning stays true.
            invalidate();
        } else {
            // The arc starts at 12 o'clock: progress 0.25 sweeps 90 degrees to 3 o'clock.
            canvas.drawArc(circle, -90, progress * 360, false, barPaint);
        }
    }

    public void spin() {
        // Clearing lastTime keeps the time spent stopped from being added as one jump; the angle
        // itself is kept.
        lastTime = 0;
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        // Zero progress means the determinate bar sweeps nothing after stopping.
        progress = 0;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    /** Shows a determinate bar; progress is a fraction from 0 to 1. */
    public void setProgress(float progress) {
        spinning = false;
        // Clamped to 0..1, so 1.5 draws a full circle and -0.2 draws an empty bar.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }
}
