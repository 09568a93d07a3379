/*
 * Round draggable handle tied to an annotation element: it stores a center point, draws a bitmap
 * centered on it and reports hits within a circle of touch_target_size pixels. Subclasses supply
 * the image through getDrawableId and decide what dragging does.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.ralrerix.android.websdk.R;

public abstract class CornerPoint<T extends AnnotationElement> extends DraggableAnnotationUI {

    protected T target;
    protected PointF center;

    public CornerPoint(float centerX, float centerY, T target) {
        super(target.getView());
        this.target = target;
        this.center = new PointF(centerX, centerY);
    }

    public CornerPoint(PointF centerPointF, T target) {
        super(target.getView());
        this.target = target;
        // Keeps the given PointF itself, not a copy, so offset also moves the caller's point.
        this.center = centerPointF;
    }

    public void offset(float offsetX, float offsetY) {
        center.offset(offsetX, offsetY);
    }
    
    public void draw(Canvas canvas) {
        BitmapDrawable markerDrawable = (BitmapDrawable) resources.getDrawable(getDrawableId());
        final int width = markerDrawable.getIntrinsicWidth();
        final int height = markerDrawable.getIntrinsicHeight();
        // Integer halves mean odd sizes lose a pixel: a 25-pixel image gives a 24-pixel box, since
        // 25 / 2 is 12.
        Rect bounds = new Rect((int) center.x - width / 2, (int) center.y - height / 2, (int) center.x + width / 2, (int) center.y + height / 2);
        markerDrawable.setBounds(bounds);
        markerDrawable.draw(canvas);
    }

    public float getX() {
        return center.x;
    }

    public float getY() {
        return center.y;
    }

    public abstract int getDrawableId();
    
    public boolean isSelected(PointF point) {
        // Inclusive circle test on squared distances. Example: with touch_target_size 24, a point
        // 20 right and 10 below the center gives 400 + 100 = 500 ≤ 576, so it is selected.
        return Math.pow(point.x - center.x, 2) + Math.pow(point.y - center.y, 2) <= Math.pow(resources.getDimensionPixelSize(R.dimen.touch_target_size), 2);
    }

}
