/*
 * Base for the corner handles of a comment's selection box: it fixes the handle image, and each
 * anonymous subclass in CommentSelectionBox supplies the doDragging that resizes the comment from
 * its corner.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;

import com.ralrerix.android.websdk.R;

public abstract class CommentCornerPoint extends CornerPoint<Comment> {

    public CommentCornerPoint(float centerX, float centerY, Comment target) {
        super(centerX, centerY, target);
    }
    
    public CommentCornerPoint(PointF centerPointF, Comment target) {
        super(centerPointF, target);
    }
    
    public int getDrawableId() {
        return R.drawable.mstr_ic_annotation_comment_selection_dot;
    }
}
