/*
 * A horizontal bar holding a single title TextView. Text and gravity are set directly on that
 * TextView, and formatting is delegated to FormatUtils through the node controller supplied by
 * this viewer's TitleBarViewerController.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.controller.TitleBarViewerController;
import com.ralrerix.android.utils.FormatUtils;

/**
 *  Viewer to display the title bar.
 */
public class TitleBarViewer extends LinearLayout implements IViewer {
    TitleBarViewerController  titleBarViewerController;

    private TextView titleView;

    public TitleBarViewer(Context context) {
        this(context, null);
    }

    public TitleBarViewer(Context context,
                          TitleBarViewerController titleBarViewerController) {
        super(context);

        this.titleBarViewerController = titleBarViewerController;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.titleView = new TextView(context);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setSingleLine();
        // A zero width with weight 1 makes the title take all the horizontal space left. Together
        // with single-line mode and end ellipsizing, long titles are cut off with an ellipsis
        // instead of wrapping.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        this.addView(this.titleView, params);
        setContentDescription("TitleBarViewer");
    }

    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    public void formatTitle(RWNodeFormat titleFormat) {
        // A controller must be set before this is called, because its node controller is passed to
        // FormatUtils.
        FormatUtils.applyTextFormat(this.titleBarViewerController.getNodeController(), titleFormat, this.titleView);
    }

    public void setTitleGravity(int gravity) {
        this.titleView.setGravity(gravity);
    }

    @Override
    public void destroyViewer() {
    }

    public TitleBarViewerController getTitleBarViewerController() {
        return titleBarViewerController;
    }

    public void setTitleBarViewerController(
            TitleBarViewerController titleBarViewerController) {
        this.titleBarViewerController = titleBarViewerController;
    }

}
