/*
 * Lets the user place a single comment by tapping, then leave the mode by tapping that comment.
 * onInterceptTouchEvent records in action what the following down event should do, and
 * onTouchEvent carries it out. Before a comment exists, every touch is claimed, and a down event
 * adds a comment where the fragment allows it. After that, only touches inside the comment are
 * claimed, and they return to the fragment's initial mode. The action bar title and done button
 * depend on whether a comment has been added.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.websdk.R;

public class AddCommentMode extends OperationModeWithCustomActionBar {

    private ImageView mask;
    private Comment comment;
    /**
     * These values are stored in action between interception and the following touch event.
     */
    private static final int ACTION_ADD_COMMENT = 2;
    private static final int ACTION_ENTER_INTIAL_MODE = 1;
    private int action;

    public AddCommentMode(AnnotationFragment fragment) {
        super(fragment);
    }

    @Override
    public void enterInitialMode() {
        if (this.isCommentAdded()) {
            // The placed comment is disabled and forgotten, so the mode starts again with no
            // comment.
            this.comment.disable();
            this.enableAddComment();
        }

        this.removeMaskIfExisting();

        this.fragment.setMode(this.fragment.getInitialMode());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean shouldIntercept = true;

        if (this.isCommentAdded()) {
            
            // The raw event coordinates are converted to view coordinates before the comment's hit
            // test.
            PointF p = new PointF(ev.getX(), ev.getY());
            boolean isInsideComment = this.comment.shouldInterceptTouchEvent(this.getPointInView(p));
            if (isInsideComment) {
                this.action = ACTION_ENTER_INTIAL_MODE;
            } else {
                // A touch outside the comment is not claimed, and action keeps its previous value.
                shouldIntercept = false;
            }

        } else {
            this.action = ACTION_ADD_COMMENT;
        }

        return shouldIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                PointF p = this.getPointInView(new PointF(e.getX(), e.getY()));

                if (this.action == ACTION_ENTER_INTIAL_MODE) {
                    this.enterInitialMode();
                }
                if (this.action == ACTION_ADD_COMMENT) {
                    // A comment is added only when the fragment's shouldAddComment accepts the
                    // point.
                    if (this.fragment.shouldAddComment(p)) {
                        this.addComment(p);
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public int getActionBarTitleResId() {
        if (this.isCommentAdded()) {
            // Once a comment exists, the title resource is 0 instead of the tap-and-hold hint.
            return 0;
        }

        return R.string.TAP_AND_HOLD_TO_ADD_COMMENT_MSG;
    }

    private void addMask() {
        ColorDrawable drawable = new ColorDrawable();
        drawable.setColor(Color.BLACK);
        // An alpha of 51 out of 255 makes the black overlay about 20 percent opaque.
        drawable.setAlpha(51);

        this.mask = new ImageView(this.activity);
        this.mask.setImageDrawable(drawable);
        this.view.addView(this.mask,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void removeMaskIfExisting() {
        if (this.mask != null) {
            this.view.removeView(this.mask);
        }
    }

    private boolean isCommentAdded() {
        return this.comment != null;
    }

    private void enableAddComment() {
        this.comment = null;
    }

    private void addComment(PointF point) {
        this.comment = this.fragment.addComment(point);

        // The bar is rebuilt after the comment is stored, so the title and done-button overrides
        // here, which check isCommentAdded, see the new state.
        this.createActionbar();
    }

    @Override
    public int getDoneButtonLayoutResource() {
        if (this.isCommentAdded()) {
            return super.getDoneButtonLayoutResource();
        } else {
            // Before a comment is added, the done slot uses the cancel layout.
            return R.layout.annotation_custom_action_bar_cancel;
        }
    }

}
