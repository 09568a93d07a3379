/*
 * Freehand drawing mode: each touch position is converted to view coordinates and passed to the
 * fragment, where a down event starts a stroke, a move extends it and an up ends it. Every event
 * is consumed, including actions this mode ignores. Leaving the mode restores the fragment's
 * initial mode.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralrerix.android.websdk.R;

public class AddDrawingMode extends OperationModeWithCustomActionBar {

    public AddDrawingMode(AnnotationFragment fragment) {
        super(fragment);
    }

    @Override
    public int getActionBarTitleResId() {
        return R.string.FREEHAND_ANNOTATION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        PointF point = this.getPointInView(new PointF(e.getX(), e.getY()));

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.fragment.startDraw(point);
                break;
            case MotionEvent.ACTION_MOVE:
                this.fragment.lineTo(point);
                break;
            case MotionEvent.ACTION_UP:
                this.fragment.endDraw();
                break;
        }
        return true;
    }

    @Override
    public void enterInitialMode() {
        this.fragment.setMode(this.fragment.getInitialMode());
    }

}
