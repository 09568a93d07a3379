/*
 * Keeps its points in view coordinates, draws them as one round-capped stroke, tests touches
 * against each segment and moves by offsetting every point. DrawingGroupHelper creates the line,
 * feeds it points and removes it on delete. The edit mode calls contains, getDraggableTarget and
 * the menu handler. The colour is kept as a resource id and resolved on each draw.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.View;

import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One free-hand line: the touched points joined in one colour. In the edit mode it can be moved,
 * recoloured or deleted. A new line takes the colour chosen last; clearing restores the default.
 */
public class DrawingGroup extends AnnotationElement {
    private static final int DEFAULT_COLOR = R.color.drawing_color_red;
    /**
     * Static, so one value is shared by every line: setColor updates it and restoreDefaultColor
     * resets it.
     */
    private static int currentColor = DEFAULT_COLOR;

    private final List<PointF> points = new ArrayList<PointF>();
    /**
     * Read once at construction, so a later change of currentColor leaves existing lines as they
     * are.
     */
    private int color = currentColor;
    DrawingGroupHelper owner;

    public DrawingGroup(View view, DrawingGroupHelper owner) {
        super(view);
        this.owner = owner;
    }

    public static void restoreDefaultColor() {
        currentColor = DEFAULT_COLOR;
    }

    public void addPoint(PointF point) {
        // Stored as a copy, so the caller can reuse its PointF without bending the line.
        points.add(new PointF(point.x, point.y));
    }

    /**
     * True within half a touch target of the line, or anywhere in the frame while selected.
     */
    @Override
    public boolean contains(PointF p) {
        float tolerance = resources.getDimensionPixelSize(R.dimen.touch_target_size) / 2f;
        for (int i = 0; i < points.size(); i++) {
            // For i = 0, a and b are both the first point, so a one-point line is tested as a dot.
            PointF a = points.get(Math.max(i - 1, 0));
            PointF b = points.get(i);
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            float lengthSquared = dx * dx + dy * dy;
            // t is where the nearest point of segment a-b lies, from 0 at a to 1 at b.
            float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared));
            // Distance from p to the nearest point a + t·(b − a). For example, a=(0,0), b=(10,0),
            // p=(5,3) gives t=0.5 and a distance of 3.
            if (PointF.length(p.x - a.x - t * dx, p.y - a.y - t * dy) <= tolerance) {
                return true;
            }
        }
        // Builds a new SelectionBox from the current points, so the frame follows any move.
        return selected && getSelectionBox().contains(p);
    }

    @Override
    public RectF getSelectionBoxBounds() {
        // Needs at least one point. startDraw adds the first point before the line can be drawn or
        // touched.
        RectF bounds = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
        for (PointF p : points) {
            bounds.union(p.x, p.y);
        }
        // Widened by one stroke width on each side, so the frame clears the stroke and its round
        // caps.
        float margin = resources.getDimension(R.dimen.drawing_paint_stroke_width);
        bounds.inset(-margin, -margin);
        return bounds;
    }

    @Override
    public SelectionBox<DrawingGroup> getSelectionBox() {
        return new SelectionBox<DrawingGroup>(this);
    }

    @Override
    public void drawSelf(Canvas canvas) {
        // A new Paint on every draw, so a colour change shows on the next invalidate.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(resources.getDimension(R.dimen.drawing_paint_stroke_width));
        paint.setColor(resources.getColor(color));
        Path path = new Path();
        path.moveTo(points.get(0).x, points.get(0).y);
        // Starting with a zero-length segment makes a single tap show as a dot.
        for (PointF p : points) {
            path.lineTo(p.x, p.y);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public DraggableAnnotationUI getDraggableTarget(PointF point) {
        // The whole line is the drag target wherever it was touched. The start point is the base
        // for the first offset.
        setDragStartPosition(point);
        return this;
    }

    @Override
    public void doDragging(float offsetX, float offsetY) {
        // Moves the points in place, and the next selection box is built from the moved points.
        for (PointF p : points) {
            p.offset(offsetX, offsetY);
        }
    }

    @Override
    public boolean processDownEvent(PointF point) {
        // Claims every down event that reaches it, so the rest of the gesture goes to the edit
        // mode.
        return true;
    }

    @Override
    public int getEditModeMenuRes() {
        return R.menu.annotation_edit_drawing_menu;
    }

    @Override
    public int getEditModeActionBarTitleResId() {
        return R.string.EDIT_FREEHAND_DRAWING;
    }

    @Override
    public boolean processEditModeMenuItem(EditOperationMode editMode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.delete_drawing) {
            // Removed through the helper that owns the line now, which union may have changed.
            owner.remove(this);
            editMode.enterInitialMode();
        } else if (id == R.id.color_red) {
            // Each colour item also sets the colour of the next new line.
            setColor(R.color.drawing_color_red);
        } else if (id == R.id.color_blue) {
            setColor(R.color.drawing_color_blue);
        } else if (id == R.id.color_green) {
            setColor(R.color.drawing_color_green);
        } else if (id == R.id.color_yellow) {
            setColor(R.color.drawing_color_yellow);
        } else {
            // change_color only opens the colour submenu.
            return id == R.id.change_color;
        }
        return true;
    }

    private void setColor(int color) {
        // Redraws at once so the line shows its new colour.
        this.color = color;
        currentColor = color;
        view.invalidate();
    }
}
