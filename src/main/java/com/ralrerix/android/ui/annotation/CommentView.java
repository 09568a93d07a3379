package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The full-size layer of one comment. It draws the comment's note shape, its lines and its handles
 * under the text box it holds.
 */
public class CommentView extends RelativeLayout {
    private Comment comment;

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        comment.draw(canvas);
    }
}
