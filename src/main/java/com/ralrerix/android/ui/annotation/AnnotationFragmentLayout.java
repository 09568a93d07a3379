/*
 * Lets the fragment's current mode claim a gesture on ACTION_DOWN, and remembers that choice for
 * the rest of the gesture; setFragment must be called before any touch arrives.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class AnnotationFragmentLayout extends ScrollView {
	private AnnotationFragment fragment;
	private boolean intercepted = false;

	public AnnotationFragmentLayout(Context context) {
		super(context);
	}

	public AnnotationFragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AnnotationFragmentLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			intercepted = fragment.getMode().onInterceptTouchEvent(ev);
		}
		// When the gesture is unclaimed, normal scroll interception happens only in the initial
		// mode; other modes never let the ScrollView take the gesture.
		return intercepted ? true
				: (fragment.getMode() == fragment.getInitialMode() ? super
						.onInterceptTouchEvent(ev) : false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Claimed gestures go to the mode and are always consumed.
		if (intercepted) {
			fragment.getMode().onTouchEvent(ev);
			return true;
		} else
			return super.onTouchEvent(ev);
	}

	public void setFragment(AnnotationFragment fragment) {
		this.fragment = fragment;
	}
}
