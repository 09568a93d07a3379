/*
 * A FrameLayout that records whether a touch has started on its children, so code can check
 * isMapTouched afterwards.
 */
package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GMapFragmentWrapper extends FrameLayout {
				
	@SuppressWarnings("unused")
	private static final String TAG = GMapFragmentWrapper.class.getSimpleName();

	private boolean mMapIsTouched;

	public GMapFragmentWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isMapTouched() {
		return mMapIsTouched;
	}
	
	public void setMapIsTouched(boolean mapIsTouched) {
		this.mMapIsTouched = mapIsTouched;
	}	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN sets the flag and nothing here clears it, so callers reset it through
		// setMapIsTouched; every event still goes on to the children.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMapIsTouched = true;
			break;

		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
