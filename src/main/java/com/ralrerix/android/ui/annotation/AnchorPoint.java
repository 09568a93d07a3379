/*
 * Comment corner that marks where a comment points. Every move or replacement of its center
 * notifies the owning comment through anchorPointPositionChanged. A drag is refused when it would
 * take the point outside the view's visible area.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class AnchorPoint extends CommentCornerPoint {

    public AnchorPoint(float x, float y, Comment target) {
        super(x, y, target);
    }

    public AnchorPoint(PointF point, Comment target) {
        super(point, target);
    }

    public void set(PointF newAnchorPoint) {
        this.center = newAnchorPoint;
        this.target.anchorPointPositionChanged();
    }

    @Override
    public void doDragging(float x, float y) {
        this.offset(x, y);
    }

    @Override
    public void dragTo(PointF point) {

        PointF c = new PointF(this.center.x, this.center.y);
        // The candidate center is the current center moved by the pointer's travel since
        // lastPoint; for example, center (100,100), lastPoint (50,50) and point (60,45) give
        // (110,95).
        c.offset(point.x - this.lastPoint.x, point.y - this.lastPoint.y);
        
        // Only drag while the new position stays inside the visible area of the view
        Rect r = new Rect();
        Point offset = new Point();
        if(this.view.getGlobalVisibleRect(r, offset)){
            // The global visible rectangle is shifted back by the view's global offset so that it
            // uses the same view-local coordinates as center.
            if(offset != null)
                r.offset(-offset.x, -offset.y);
            // If the view is not visible or the candidate falls outside, super.dragTo is skipped
            // and the point stays where it was.
            if (r.contains(Math.round(c.x), Math.round(c.y))) {
                 
                super.dragTo(point);
            }
        }
    }

    @Override
    public void offset(float dx, float dy) {
        super.offset(dx, dy);
        this.target.anchorPointPositionChanged();

    }
}
