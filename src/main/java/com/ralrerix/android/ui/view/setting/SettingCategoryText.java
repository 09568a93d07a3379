/*
 * A bold, all-caps heading for a group of settings, using the dark setting colour. It shares side
 * padding with the setting items but has its own top and bottom spacing.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class SettingCategoryText extends TextView {
    public SettingCategoryText(Context context) {
        super(context);
        init(context);
    }

    public SettingCategoryText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // The left and right padding match setting_item_padding, so the heading lines up with the
        // items below it.
        setPadding(
            context.getResources().getDimensionPixelSize(R.dimen.setting_item_padding),
            context.getResources().getDimensionPixelSize(R.dimen.setting_category_padding_top),
            context.getResources().getDimensionPixelSize(R.dimen.setting_item_padding),
            context.getResources().getDimensionPixelSize(R.dimen.setting_category_padding_bottom)
        );
        setTextColor(context.getResources().getColor(R.color.setting_item_dark));
        setTypeface(null, Typeface.BOLD);
        setAllCaps(true);
    }
}
