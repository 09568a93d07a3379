package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

/**
 * Edits the selected comment or line. A drag moves what the element offers under the finger (the
 * element, or a comment's anchor or corner); the title and the menu are the element's own; a touch
 * on another element selects that one, and a touch on nothing returns to the initial mode.
 */
public class EditOperationMode extends OperationModeWithCustomActionBar {
    private AnnotationElement target;
    private DraggableAnnotationUI dragTarget;

    public EditOperationMode(AnnotationFragment fragment) {
        super(fragment);
    }

    /**
     * Deselects the previous element; the new one is marked selected when its first touch lands.
     */
    public void select(AnnotationElement element) {
        if (target != null) {
            target.cancelSelect();
        }
        target = element;
    }

    @Override
    public int getActionBarTitleResId() {
        return target.getEditModeActionBarTitleResId();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (target.getEditModeMenuRes() != 0) {
            activity.inflate(target.getEditModeMenuRes(), menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return target.processEditModeMenuItem(this, item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PointF point = getPointInView(new PointF(ev.getX(), ev.getY()));
        AnnotationElement element = fragment.getTouchTarget(point);
        if (element == null) {
            enterInitialMode();
            return false;
        }
        if (element != target) {
            // Title and menu change only with the kind (or editing state) of the element.
            boolean rebuildActionBar = target.shouldInvalidateOptionsMenu(element);
            select(element);
            if (rebuildActionBar) {
                createActionbar();
            }
        }
        return target.processDownEvent(point);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        PointF point = getPointInView(new PointF(e.getX(), e.getY()));
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragTarget = target.getDraggableTarget(point);
                target.markAsSelected();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragTarget != null) {
                    dragTarget.dragTo(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragTarget != null) {
                    dragTarget.endDrag(point);
                }
                dragTarget = null;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void enterInitialMode() {
        select(null);
        dragTarget = null;
        super.enterInitialMode();
    }
}
