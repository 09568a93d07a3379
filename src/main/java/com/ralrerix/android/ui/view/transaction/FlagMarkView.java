/*
 * Draws a small filled circle at the top right of the view, with a radius of floor(3dp in pixels)
 * times a scale ratio.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.ralrerix.android.utils.FormatUtils;

public class FlagMarkView extends View {
    /**
     * This is static, so every constructor or setScaleRatio call resets it for all instances; at
     * density 2 and ratio 1.5 it is 6 * 1.5 = 9 pixels.
     */
    public static float RADIUS;
    private static float mDefaultRadius;
    private float mScaleRatio = 1.0f;
    private Paint paint;
    public FlagMarkView(Context context, float scaleRatio) {
        super(context);
        mDefaultRadius = (float) Math.floor(FormatUtils.dpsToPixels(3.0f, getContext()));
        mScaleRatio = scaleRatio;
        RADIUS = mDefaultRadius * mScaleRatio;
        paint = new Paint();
        paint.setColor(0xff2bacfe);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setScaleRatio(float scleRatio) {
        // Only a changed ratio recomputes the radius and triggers a redraw.
        if (scleRatio != mScaleRatio) {
            mScaleRatio = scleRatio;
            RADIUS = mDefaultRadius * mScaleRatio;
            invalidate();
        }
    }

    public float getScaleRatio() {
        return  mScaleRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() - RADIUS;
        float y = RADIUS;
        canvas.drawCircle(x, y, RADIUS, paint);
    }
}
