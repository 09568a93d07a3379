package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.MstrApplication;

/**
 * A 1x1 view added to the splash screen. When drawn it records the largest bitmap the canvas can
 * take into the application, where the renderers read it.
 */
public class DummyTinyViewForGettingInfo extends View {
    public MstrApplication myApplication;

    public DummyTinyViewForGettingInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        myApplication.maxHardwareBitmapWidth = canvas.getMaximumBitmapWidth();
        myApplication.maxHardwareBitmapHeight = canvas.getMaximumBitmapHeight();
    }
}
