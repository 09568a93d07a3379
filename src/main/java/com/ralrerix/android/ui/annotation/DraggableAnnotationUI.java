package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.view.View;

/**
 * Something on the annotated image that follows a drag. Each move hands the distance from the
 * last point to doDragging and redraws the view the element lives in.
 */
public abstract class DraggableAnnotationUI {
    protected View view;
    protected Context context;
    protected Resources resources;
    protected PointF lastPoint;

    public DraggableAnnotationUI(View view) {
        this.view = view;
        this.context = view.getContext();
        this.resources = context.getResources();
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setDragStartPosition(PointF point) {
        lastPoint = new PointF(point.x, point.y);
    }

    public void dragTo(PointF point) {
        doDragging(point.x - lastPoint.x, point.y - lastPoint.y);
        lastPoint = new PointF(point.x, point.y);
        view.invalidate();
    }

    public void endDrag(PointF point) {
        view.invalidate();
    }

    public abstract void doDragging(float offsetX, float offsetY);
}
