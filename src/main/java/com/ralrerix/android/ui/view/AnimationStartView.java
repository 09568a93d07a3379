/*
 * A View that posts a one-shot Runnable once its width changes and tracks whether a rotation is in
 * progress. A caller stores the runnable with setOneTimeRunnableAfterSizeChanged and can resize
 * the view with getAnotherSize, whose width always differs from the previous call's. After
 * onRotationBegin, the next width change that fires the runnable also prepares a runnable that
 * clears isRotating, and the following onLayout posts it.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AnimationStartView extends View {
	
	private Runnable oneTimeRunnableAfterSizeChanged;
	private boolean isRotating = false;
	private Runnable oneTimeRotationRunnable;
	// the size will change between two sizes in a loop
	private final int firstWidth = 1;
	private final int firstHeight = 2;
	private final int secondWidth = 2;
	private final int secondHeight = 1;
	private int currentWidth = 0;
	private int currentHeight = 0;

	public AnimationStartView(Context context) {
		super(context);
	}

	public AnimationStartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationStartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change fires the runnable; a change in height alone leaves it pending for a
		// later call.
		if (w != oldw && getOneTimeRunnableAfterSizeChanged() != null) {
			post(getOneTimeRunnableAfterSizeChanged());
			setOneTimeRunnableAfterSizeChanged(null);// only run once
			if (isRotating) {
				oneTimeRotationRunnable = new Runnable() {

					@Override
					public void run() {
						isRotating = false;
					}

				};
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (oneTimeRotationRunnable != null) {
			post(oneTimeRotationRunnable);
			oneTimeRotationRunnable = null;
		}
	}

	public void setOneTimeRunnableAfterSizeChanged(Runnable oneTimeRunnableAfterSizeChanged) {
		this.oneTimeRunnableAfterSizeChanged = oneTimeRunnableAfterSizeChanged;
	}

	public Runnable getOneTimeRunnableAfterSizeChanged() {
		return oneTimeRunnableAfterSizeChanged;
	}

	/**
	 * Toggles each dimension between its two values, starting from 0 x 0: successive calls return
	 * {1, 2}, then {2, 1}, then {1, 2} again.
	 */
	public int[] getAnotherSize() {
		int[] nextSize = new int[2];
		if (currentWidth == firstWidth) {
			nextSize[0] = secondWidth;
		} else {
			nextSize[0] = firstWidth;
		}
		if (currentHeight == firstHeight) {
			nextSize[1] = secondHeight;
		} else {
			nextSize[1] = firstHeight;
		}
		currentWidth = nextSize[0];
		currentHeight = nextSize[1];
		return nextSize;
	}

	public void onRotationBegin() {
		isRotating = true;
	}

	public boolean isRotating() {
		return isRotating;
	}
}
