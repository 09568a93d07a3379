/*
 * A Spinner that, once an activity has been set, overwrites heightPixels in the shared display
 * metrics with the device height from Utils before the default click opens the dropdown; without
 * setActivity it behaves as a plain Spinner.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.ralrerix.android.ui.Utils;

public class ActionBarSpinner extends Spinner {
    private Activity activity;

	public ActionBarSpinner(Context context) {
		super(context);
	}

	public ActionBarSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean performClick() {

        // set heightPixels of the display metrics to the device height before the dropdown opens
        if (activity != null) {
            getContext().getResources().getDisplayMetrics().heightPixels = Utils.getDeviceHeight(activity);
        }

		return super.performClick();
	}
}
