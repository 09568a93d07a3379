/*
 * A ValueAnimator runs from 0 to 360 degrees once a second, repeating with linear timing. Each
 * frame stores the angle and invalidates, and draw() sweeps a fixed 270-degree arc starting at
 * that angle. start() and stop() drive the animator, so the drawable turns only between the host's
 * calls to them.
 */
package com.ralrerix.android.ui.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * An indeterminate progress circle: a three-quarter arc of the given colour and width turning once
 * a second while started.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    /**
     * Start angle of the arc in degrees, 0 to 360, set on each animation frame.
     */
    private float angle;

    public CircularProgressDrawable(int color, float borderWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(borderWidth);
        // A duration of 1000 ms with a 0-to-360 range gives one full turn per second.
        rotation.setDuration(1000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the arc, so it is inset by half its width to stay in bounds.
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getBounds());
        arcBounds.inset(inset, inset);
        // Angle 0 is the 3 o'clock position and angles grow clockwise; the 270-degree sweep leaves
        // a quarter of the circle empty, and useCenter false draws only the stroke.
        canvas.drawArc(arcBounds, angle, 270, false, paint);
    }

    @Override
    public void start() {
        // The guard keeps repeated start() calls from restarting the turn at angle 0.
        if (!rotation.isStarted()) {
            rotation.start();
        }
    }

    @Override
    public void stop() {
        // Cancelling leaves angle as it was, so the arc stays drawn at its last position until it
        // is started again.
        rotation.cancel();
    }

    @Override
    public boolean isRunning() {
        return rotation.isRunning();
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public float getDrawableWidth() {
        return paint.getStrokeWidth();
    }

    /**
     * draw() insets by half the stroke width on every call, so a new width also shrinks or grows
     * the arc's radius.
     */
    public void setDrawableWidth(float width) {
        paint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the arc covers only part of the bounds and its anti-aliased edges
        // blend with what is behind.
        return PixelFormat.TRANSLUCENT;
    }
}
