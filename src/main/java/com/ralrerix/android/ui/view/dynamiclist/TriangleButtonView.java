/*
 * Draws a filled triangle that points left or right and stays inside the view's padding. The path
 * is rebuilt whenever the size or direction changes, and the paint is rebuilt whenever the color
 * or pressed or enabled state changes. Each redraw then fills that cached path with the current
 * paint.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.websdk.R;

/**
 * Triangle button view to show triangle button
 */
public class TriangleButtonView extends View {

    /** triangle direction */
    private static int DIRECTION_LEFT = 0;
    private static int DIRECTION_RIGHT = 1;
    private static int DEFAULT_DIRECTION = DIRECTION_LEFT;
    private static int DEFAULT_COLOR = 0;

    /**
     * Only the lowest bit of a requested direction is kept.
     */
    private static int DIRECTION_MASK = 1;

    private int mColor = DEFAULT_COLOR;
    private final Paint mPaint = new Paint();
    private Path mPath = new Path();
    private int mDirection = DIRECTION_LEFT;
    private int mWidth = 0;
    private int mHeight = 0;
    private float mAlpha = 1.0f;

    /**
     * Constructor
     *
     * @param context
     */
    public TriangleButtonView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public TriangleButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Resolved from resources on every inflation; used as the fallback color when the layout
        // gives no colorValue attribute.
        DEFAULT_COLOR = getResources().getColor(R.color.accent_color);

        // Reads direction and color from the layout attributes; the TypedArray is recycled in
        // finally, even if reading fails.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TriangleDirection, 0, 0);
        try {
            mDirection = a.getInt(R.styleable.TriangleDirection_direction, DEFAULT_DIRECTION);
            mColor = a.getColor(R.styleable.TriangleDirection_colorValue, DEFAULT_COLOR);
        } finally {
            a.recycle();
        }
        setFocusable(true);
        updatePaints();
    }

    /**
     * get triangle direction
     *
     * @return direction id
     */
    public int getDirection() {
        return mDirection;
    }

    /**
     * set triangle direction
     *
     * @param direction triangle direction
     */
    public void setDirection(int direction) {       
        // Example: 3 & 1 = 1, so the triangle points right; 2 & 1 = 0, so it points left.
        mDirection = direction&DIRECTION_MASK;
        updateTrianglePath();
        invalidate();
    }

    public int getColor() {
        // Returns the paint color, and that includes the state alpha. While pressed it can differ
        // from the value passed to setColor.
        return mPaint.getColor();
    }

    public void setColor(int color) {  
        mColor = color;
        updatePaints();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // The path depends on the size and the padding. It is rebuilt only here and in
        // setDirection, so it is empty before the first size change.
        updateTrianglePath();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        float alpha;
        // Full opacity only when enabled and not pressed; a disabled or pressed view is drawn at
        // 70%.
        if (isEnabled() && !isPressed()) {
            alpha = 1.0f;
        } else {
            alpha = 0.7f;
        }

        mAlpha = alpha;
        updatePaints();
        invalidate();
    }

    private void updatePaints() {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        // Example: mAlpha 0.7 gives (int) 178.5 = 178.
        mPaint.setAlpha((int) (255 * mAlpha));
    }

    private void updateTrianglePath() {
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        final float start = top;
        // Example: a height of 60 with top and bottom padding of 10 gives center = 10 + 40 / 2 =
        // 30.
        final float center = top + (mHeight - top - bottom) / 2f;
        final float end = mHeight - bottom;
        final float start_x = left;
        final float end_x = mWidth - right;

        mPath.reset();

        // Pointing left puts the tip at the left edge, vertically centered, with the base along
        // the right edge. Example: a width of 100 with padding of 10 gives the points (10,30),
        // (90,10) and (90,50).
        if (mDirection == DIRECTION_LEFT) {
            mPath.moveTo(start_x, center);
            mPath.lineTo(end_x, start);
            mPath.lineTo(end_x, end);
        } else {
            mPath.moveTo(end_x, center);
            mPath.lineTo(start_x, start);
            mPath.lineTo(start_x, end);
        }
    }

}
