package com.ralrerix.android.ui.view.grid.html;

import android.graphics.Bitmap;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.view.grid.GridCellFormats;

/**
 * Delegate interface for managing HTML content display views.
 */
public interface IGridCellHtmlViewDelegate {

    /**
     * Fetch the outside cell formats.
     */
    GridCellFormats getCellFormats();

    /**
     * Fetch the html string to be displayed.
     */
    String getHtmlString();

    /**
     * Interactor for report and environment processing.
     */
    Commander getCommander();

    /**
     * Callback invoked when the html view has been updated.
     */
    void onHtmlViewUpdated(GridCellHtmlViewBase base);

    /**
     * Fetch the value of gravity property from out side view.
     */
    int getGravity();

    /**
     * Fetch the width of out side view.
     */
    int getParentWidth();

    /**
     * Fetch the height of out side view.
     */
    int getParentHeight();

    /**
     * Return the font size at the density specific value.
     */
    int getFontSizeFromPt(int pt);

    /**
     * Return the dimension at the density specific value.
     */
    int getDipFromPx(int px);

    /**
     * Return the bitmap to be displayed when IMT image is failed to be created.
     */
    Bitmap getFailedImagePlaceHolder();
}
