/*
 * Copies the bounds once at construction. offset moves that copy, and contains tests touches
 * against it.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ralrerix.android.websdk.R;

/**
 * The dashed frame drawn around a selected element, taken from the element's selection box
 * bounds when the box is made.
 */
public class SelectionBox<T extends AnnotationElement> {
    protected T target;
    protected RectF rect;

    public SelectionBox(T target) {
        this.target = target;
        // A copy, so offsetting this box leaves the RectF the element returned unchanged.
        this.rect = new RectF(target.getSelectionBoxBounds());
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Fixed 2-pixel width, independent of screen density.
        paint.setStrokeWidth(2);
        paint.setColor(target.resources.getColor(R.color.selection_box_paint_color));
        // Dashes with 8 units drawn and 6 skipped, starting at the rectangle's origin.
        paint.setPathEffect(new DashPathEffect(new float[] { 8, 6 }, 0));
        canvas.drawRect(rect, paint);
    }

    public boolean contains(PointF p) {
        return rect.contains(p.x, p.y);
    }

    public void offset(float offsetX, float offsetY) {
        rect.offset(offsetX, offsetY);
    }
}
