/*
 * Supplies the viewer for a template's thumbnail-photo widget: createViewer converts the
 * template's frame from backend units to scaled pixels, keeps it in mActualFrame, and builds a
 * ThumbnailPhotoViewer bound to this controller. Model changes are passed to the viewer's grid
 * refresh.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;

import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.widget.ThumbnailPhotoViewer;
import com.ralrerix.android.utils.FormatUtils;

public class ThumbnailPhotoViewerController extends WidgetViewerController {

    public ThumbnailPhotoViewerController(TemplateViewerController templateViewerController) {
        super(templateViewerController);
    }

    @Override
    public IViewer createViewer() {
        // The frame is copied into a new RectF before conversion, so the template's own RectF
        // object is not passed on.
        mActualFrame = FormatUtils.backendRectFToPixelRectFScaled(new RectF(this.templateViewerController.getActualFrame()), this.getTemplateViewerController());
        mWidgetViewer = new ThumbnailPhotoViewer(mContext,this);
        return mWidgetViewer;
    }

    @Override
    public void handleWidgetModelChanged() {
        ((ThumbnailPhotoViewer) mWidgetViewer).onGridModelChanged();
    }

}
