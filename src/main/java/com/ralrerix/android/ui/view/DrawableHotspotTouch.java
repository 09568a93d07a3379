package com.ralrerix.android.ui.view;

import android.graphics.drawable.RippleDrawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the ripple's hotspot to the touch point, so the ripple starts under the finger. The touch
 * is not consumed.
 */
public class DrawableHotspotTouch implements View.OnTouchListener {
    private final RippleDrawable drawable;

    public DrawableHotspotTouch(RippleDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        drawable.setHotspot(event.getX(), event.getY());
        return false;
    }
}
