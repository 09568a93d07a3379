/*
 * A clickable RelativeLayout that creates a TextView and an ImageViewer in its public fields and
 * applies the FormatUtils pressed-state animator to itself. @TargetApi only silences lint for the
 * Lollipop-level call and adds no runtime version check.
 */
package com.ralrerix.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.utils.FormatUtils;

public class ButtonViewer extends RelativeLayout implements IViewer
{
    public TextView textView;
    public ImageViewer imageView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ButtonViewer(Context context) {
        super(context);

        textView = new TextView(context);
        imageView = new ImageViewer(context);

        setClickable(true);

        FormatUtils.applyPressedStateListAnimator(this);


    }

    @Override
    public void destroyViewer() {

    }
}
