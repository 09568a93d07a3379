/*
 * Draws an indeterminate circular spinner by hosting a CircularProgressDrawable fitted into the
 * largest centred square inside the padding. The drawable's animation starts when this view is
 * attached or visible and stops when its own visibility is anything else. Colour and stroke width
 * are forwarded to the drawable, with a redraw only when they actually change.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

/**
 * This view is used to show a indeterminate loading process
 */
public class CircularProgressView extends View {
    private CircularProgressDrawable mDrawable;

    /**
     * Stroke width in dp, converted to pixels in the constructor.
     */
    private static final int defaultBorderWidth = 3;

    private int mDrawableColor;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Default colour, replaced by the android textColor attribute when the layout sets one.
        int color = context.getResources().getColor(R.color.groupby_loading_color);

        float borderWidth = FormatUtils.dpsToPixels(defaultBorderWidth, getContext());

        if (attrs != null) {
            int[] attributes = {android.R.attr.textColor};
            TypedArray arr = context.obtainStyledAttributes(attrs, attributes);
            color = arr.getColor(0, color);
            arr.recycle();
        }

        mDrawable = new CircularProgressDrawable(color, borderWidth);
        // With this view as callback, the drawable's invalidations redraw this view;
        // verifyDrawable below accepts it for that reason.
        mDrawable.setCallback(this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        updateDrawableAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateDrawableAnimation();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();

        // Centres a square: e.g. a 200×100 content area gives size 100 and shifts x right by (200
        // - 100) / 2 = 50.
        int size = Math.min(w, h);
        if (w > h) {
            x = getPaddingLeft() + (w - h) / 2;
        } else if (h > w) {
            y = getPaddingTop() + (h - w) / 2;
        }
        mDrawable.setBounds(x, y, x + size, y + size);
        mDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    private void updateDrawableAnimation() {
        // Checks only this view's own visibility, not that of its ancestors.
        if (getVisibility() == VISIBLE) {
            mDrawable.start();
        } else {
            mDrawable.stop();
        }
    }

    public void setCircleColor(int color) {
        if (mDrawable != null && mDrawable.getColor() != color) {
            mDrawable.setColor(color);
            invalidate();
        }
    }

    public int getCircleColor() {
        // Returns 0 when no drawable exists.
        int color = 0;
        if (mDrawable != null) {
            color = mDrawable.getColor();
        }
        return color;
    }

    public void setCircleWidth(int width) {
        // Redraws only when the width actually changes; the getter returns the same value as a
        // float.
        if (mDrawable != null && mDrawable.getDrawableWidth() != width) {
            mDrawable.setDrawableWidth(width);
            invalidate();
        }
    }

    public float getCircleWidth() {
        float width = 0;
        if (mDrawable != null) {
            width = mDrawable.getDrawableWidth();
        }
        return width;
    }
}
