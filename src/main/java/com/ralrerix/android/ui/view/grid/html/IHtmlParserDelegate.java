package com.ralrerix.android.ui.view.grid.html;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import com.ralrerix.android.ui.view.grid.GridCellFormats;

/**
 * Callback interface of html parsing process to host view.
 */
public interface IHtmlParserDelegate {

    /**
     * This function support returning the resource of current view.
     */
    Resources getViewResources();

    /**
     * Notifies the host view that an image has been loaded.
     */
    void onImageReturn();

    /**
     * This function support returning the view currently displaying the html
     * contents
     */
    View getView();

    /**
     * This function support adding an image getter
     */
    void addGetter(AsyncImageGetter imageGetter);

    /**
     * Return the bitmap to be displayed when IMT image is failed to be created.
     */
    Bitmap getFailedImagePlaceHolder();

    /**
     * Return the font size at the density specific value.
     */
    int getFontSizeFromPt(int pt);

    /**
     * Return the dimension at the density specific value.
     */
    int getDipFromPx(int px);

    /**
     * Return the cell formats of html cell
     */
    GridCellFormats getCellFormats();

}
