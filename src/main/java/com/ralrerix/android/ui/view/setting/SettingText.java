/*
 * A plain tappable settings line: left-aligned 18sp text with the theme's selectable background
 * and the standard setting padding.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class SettingText extends TextView {
    
    public SettingText(Context context) {
        this(context, null);
    }

    public SettingText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    protected void init(Context context) {
        // The selectable-item background gives touch feedback, and the TypedArray is recycled
        // right after the drawable is read.
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        setBackgroundDrawable(array.getDrawable(0));
        array.recycle();
        
        // Uses the same padding dimension as the other setting items, so rows line up.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.setting_item_padding);
        setGravity(Gravity.LEFT);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setPadding(padding, padding, padding, padding);
    }
}
