/*
 * Implements a Spinner whose one-argument setSelection always delegates to setSelection(position,
 * false), so the selection changes without animation.
 */
package com.ralrerix.android.ui.view.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

@SuppressLint("NewApi")
public class CustSpinner extends Spinner {
    
    public CustSpinner(Context context) {
        super(context);
    }
    
    public CustSpinner(Context context, int mode) {
        super(context, mode);
    }
    
    public CustSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CustSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }
    
    /**
     * Because calls dispatch virtually, this override also applies when callers hold the view as a
     * plain Spinner.
     */
    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }
    
}
