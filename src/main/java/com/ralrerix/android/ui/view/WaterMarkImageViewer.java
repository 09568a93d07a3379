/*
 * An ImageView that acts as an IViewer; destroyViewer has nothing to release.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.widget.ImageView;

public class WaterMarkImageViewer extends ImageView implements IViewer {
    public WaterMarkImageViewer(Context context) {
        super(context);
    }

    @Override
    public void destroyViewer() {
    }

}
