package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The free-hand lines drawn on one view (the document image or a comment), in drawing order.
 * startDraw begins a line, lineTo extends it and endDraw finishes it.
 */
public class DrawingGroupHelper {
    private final View view;
    private final List<DrawingGroup> drawingGroups = new ArrayList<DrawingGroup>();
    private DrawingGroup currentGroup;

    public DrawingGroupHelper(View view) {
        this.view = view;
    }

    public void draw(Canvas canvas) {
        for (DrawingGroup group : drawingGroups) {
            group.draw(canvas);
        }
    }

    /**
     * The topmost line at the point, or null.
     */
    public AnnotationElement getTouchTarget(PointF point) {
        for (int i = drawingGroups.size() - 1; i >= 0; i--) {
            if (drawingGroups.get(i).contains(point)) {
                return drawingGroups.get(i);
            }
        }
        return null;
    }

    public void startDraw(PointF point) {
        currentGroup = new DrawingGroup(view, this);
        drawingGroups.add(currentGroup);
        lineTo(point);
    }

    /**
     * Does nothing unless a line was started here.
     */
    public void lineTo(PointF point) {
        if (currentGroup != null) {
            currentGroup.addPoint(point);
            view.invalidate();
        }
    }

    public void endDraw() {
        currentGroup = null;
    }

    /**
     * Takes over the other view's lines, on top of this view's own. Both views share the same
     * coordinates.
     */
    public void union(DrawingGroupHelper other) {
        for (DrawingGroup group : other.drawingGroups) {
            group.setView(view);
            group.owner = this;
        }
        drawingGroups.addAll(other.drawingGroups);
        other.drawingGroups.clear();
        view.invalidate();
    }

    public boolean hasDrawingGroups() {
        return !drawingGroups.isEmpty();
    }

    public void clear() {
        drawingGroups.clear();
        currentGroup = null;
        view.invalidate();
    }

    void remove(DrawingGroup group) {
        drawingGroups.remove(group);
        view.invalidate();
    }
}
