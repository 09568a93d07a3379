package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;

/**
 * Shows a document shape. The controller draws the shape as this view's background, so there is
 * nothing to release on destroy.
 */
public class ShapeViewer extends View implements IViewer {
    public ShapeViewer(Context context) {
        super(context);
    }

    @Override
    public void destroyViewer() {
    }
}
