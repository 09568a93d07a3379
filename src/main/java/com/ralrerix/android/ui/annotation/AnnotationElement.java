/*
 * Base class for annotation elements that can be selected, drawn and dragged on the annotation
 * view. draw paints the selection box first when the element is selected, then the element on top.
 * markAsSelected and cancelSelect flip the selected flag and invalidate the view so it redraws.
 * Subclasses supply hit testing, bounds, drag targets and the edit-mode menu and title they
 * contribute.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.View;

public abstract class AnnotationElement extends DraggableAnnotationUI {
    protected boolean selected;

    public AnnotationElement(View view) {
        super(view);
    }

    public abstract boolean contains(PointF point);

    public abstract RectF getSelectionBoxBounds();

    public abstract SelectionBox<? extends AnnotationElement> getSelectionBox();

    public abstract void drawSelf(Canvas canvas);

    public void draw(Canvas canvas) {
        if (this.selected) {
            this.getSelectionBox().draw(canvas);
        }

        this.drawSelf(canvas);
    }

    public boolean cancelSelect() {
        // Returns true only if the element was selected, so callers can tell whether anything
        // changed.
        boolean cancelSelect = false;
        if (this.selected) {
            this.selected = false;
            this.view.invalidate();
            cancelSelect = true;
        }
        return cancelSelect;
    }

    public abstract DraggableAnnotationUI getDraggableTarget(PointF point);

    public boolean shouldInvalidateOptionsMenu(AnnotationElement currentTarget) {
        // The options menu needs rebuilding only when the other element uses a different edit-mode
        // menu resource.
        return currentTarget.getEditModeMenuRes() != this.getEditModeMenuRes();
    }

    public abstract boolean processDownEvent(PointF point);

    public abstract int getEditModeMenuRes();

    public abstract int getEditModeActionBarTitleResId();

    public abstract boolean processEditModeMenuItem(EditOperationMode owner, MenuItem item);

    public boolean shouldInterceptTouchEvent(PointF point) {
        // By default every touch is claimed; subclasses can narrow this to their own area.
        return true;
    }

    public void markAsSelected() {
        this.selected = true;

        this.view.invalidate();
    }

}
