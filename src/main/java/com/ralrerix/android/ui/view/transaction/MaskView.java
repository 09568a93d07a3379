/*
 * Reports touch-down and touch-up to an optional delegate while passing every event on to normal
 * View dispatch; moves and cancels are not reported.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MaskView extends View {

	public static interface IMaskViewDelegate {
		public void onTouchDown();

		public void onTouchUp();
	}

	private IMaskViewDelegate delegate;

	public MaskView(Context context) {
		this(context, null);
	}

	public MaskView(Context context, IMaskViewDelegate maskViewDelegate) {
		super(context);
		delegate = maskViewDelegate;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (delegate != null) {
			if (action == MotionEvent.ACTION_DOWN) {
				delegate.onTouchDown();
			} else if (action == MotionEvent.ACTION_UP) {
				delegate.onTouchUp();
			}
		}
		// Handling continues after the delegate is told, so the callback does not consume the
		// event.
		return super.dispatchTouchEvent(event);
	}
}
