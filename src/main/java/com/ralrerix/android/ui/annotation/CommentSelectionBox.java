/*
 * Selection frame for a Comment that adds four corner handles to the base box. Each handle is an
 * anonymous CommentCornerPoint whose doDragging calls the comment's offset…Margins method for the
 * same corner, so dragging a corner resizes the note's scroll view. Hit tests and offsets go to
 * both the frame and its handles, so the two stay together.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class CommentSelectionBox extends SelectionBox<Comment> {
    
    /**
     * Filled once in the constructor in the order left-top, left-bottom, right-top, right-bottom;
     * getSelectedCornerPoint returns the first hit in this order when handles overlap.
     */
    private List<CommentCornerPoint> cornerPoints = new ArrayList<CommentCornerPoint>();
    
    public CommentSelectionBox(Comment target) {
        super(target);
        createCornerPoints();
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        for (CommentCornerPoint cornerPoint : cornerPoints) {
            cornerPoint.draw(canvas);
        }
        
    }

    @Override
    public boolean contains(PointF p) {
        boolean selected = super.contains(p);
        if (!selected) {
            for (CornerPoint<Comment> cornerPoint : cornerPoints) {
                if (cornerPoint.isSelected(p)) {
                    selected = true;
                    break;
                }
            }
        }
        return selected;
    }
    
    public void offset(float offsetX, float offsetY) {
        super.offset(offsetX, offsetY);
        
        for (CornerPoint<Comment> cornerPoint : cornerPoints) {
            cornerPoint.offset(offsetX, offsetY);
        }
    }
    
    public CommentCornerPoint getSelectedCornerPoint(PointF p) {
        for (CommentCornerPoint cornerPoint : cornerPoints) {
            if (cornerPoint.isSelected(p)) {
                return cornerPoint;
            }
        }
        
        return null;
    }
    
    public void createCornerPoints() {
        // Each handle starts at a corner of the box's rect and routes its drag back to the comment
        // method for that same corner.
        cornerPoints.add(new CommentCornerPoint(rect.left, rect.top, target) {
            public void doDragging(float offsetX, float offsetY) {
                target.offsetLeftTopMargins(offsetX, offsetY);
            }
        });
        
        cornerPoints.add(new CommentCornerPoint(rect.left, rect.bottom, target) {
            public void doDragging(float offsetX, float offsetY) {
                target.offsetLeftBottomMargins(offsetX, offsetY);
            }
        });

        cornerPoints.add(new CommentCornerPoint(rect.right, rect.top, target) {
            public void doDragging(float offsetX, float offsetY) {
                target.offsetRightTopMargins(offsetX, offsetY);
            }
        });

        cornerPoints.add(new CommentCornerPoint(rect.right, rect.bottom, target) {
            public void doDragging(float offsetX, float offsetY) {
                target.offsetRightBottomMargins(offsetX, offsetY);
            }
        });
    }
}
