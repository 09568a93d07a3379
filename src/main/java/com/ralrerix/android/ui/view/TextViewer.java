/*
 * A TextView viewer that picks its layer type each time its bounds change and asks its controller
 * to reapply formatting whenever its size changes.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.TextViewerController;

public class TextViewer extends TextView implements IViewer {

	private int actualWidth = 0;
	private int actualHeight = 0;

	public TextViewerController mTextController;

	public TextViewer(Context context) {
		super(context);
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int width = right-left;
				int height = bottom-top;
				int maxHardwareWidth = MstrApplication.getInstance().maxHardwareBitmapWidth;
				int maxHardwareHeight = MstrApplication.getInstance().maxHardwareBitmapHeight;
				// Multiply by a constant 4 due to ARGB
				// 8 bits for alpha, red, green and blue respectively.
				long projectedBitmapSize = width * height * 4;
				long bitmapSizeLimit = ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize();
				// A hardware layer is chosen only when the projected ARGB bitmap exceeds the
				// drawing-cache limit and both sides fit under the known, positive hardware
				// maximums. For example, 1000x800 projects 3,200,000 bytes. Any other case gets a
				// software layer.
				if (projectedBitmapSize > bitmapSizeLimit && maxHardwareWidth > 0 && width < maxHardwareWidth
                        && maxHardwareHeight > 0 && height < maxHardwareHeight) {
					setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else {
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		});
	}

	@Override
	public void destroyViewer() {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mTextController must be assigned before the first size change, because it is
		// dereferenced here.
		this.actualWidth = w;
		this.actualHeight = h;
		// Reapply the text format when the view size changes.
		mTextController.applyFormatOfTextViewer();
	}

	public int getActualWidth() {
		// Zero means no size change has happened yet, so the measured size is used instead.
		return actualWidth == 0 ? getMeasuredWidth() : actualWidth;
	}

	public int getActualHeight() {
		return actualHeight == 0 ? getMeasuredHeight() : actualHeight;
	}
}
