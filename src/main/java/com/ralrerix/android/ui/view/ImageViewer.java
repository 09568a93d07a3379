package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.ui.controller.ImageViewerController;

/**
 * ImageViewer extends ImageView to size the view according to the ratio
 * supplied by its ImageViewerController.
 * 
 */
public class ImageViewer extends ImageView implements IViewer {
	/**
	 * Reference to the related ImageViewerController.
	 */
	public ImageViewerController mImageViewerController;
	/**
	 * Flag to indicate if url is unavailable.
	 */
	public boolean urlUnavailable = false;

	/**
	 * Marker geometry in pixels: a 14-pixel square 7 pixels from the top-left corner. The cross is
	 * inset 4, so one stroke runs from (11, 11) to (17, 17).
	 */
	private static final float boxMargin = 7;
	private static final float boxSize = 14;
	private static final float innerMargin = 4;

	private Paint redPaint;
	private Paint blackPaint;

	/**
	 * Constructor of ImageViewer.
	 * 
	 * @param context
	 */
	public ImageViewer(Context context) {
		super(context);
		redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(2);
		blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStrokeWidth(2);
	}

	/**
	 * destroyViewer. Nothing needs to be released.
	 */
	@Override
	public void destroyViewer() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// The marker is drawn over whatever image super.onDraw painted.
		if (urlUnavailable) {
			// draw a black rect
			canvas.drawRect(boxMargin, boxMargin, boxMargin + boxSize, boxMargin
					+ boxSize, blackPaint);
			// draw a red cross
			canvas.drawLine(boxMargin + innerMargin, boxMargin + innerMargin,
					boxMargin + boxSize - innerMargin, boxMargin + boxSize - innerMargin, redPaint);
			canvas.drawLine(boxMargin + innerMargin, boxMargin + boxSize - innerMargin,
					boxMargin + boxSize - innerMargin, boxMargin + innerMargin, redPaint);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The ratio size is used only when the layout params already equal it exactly. Any other
		// size, or a missing controller, falls back to normal ImageView measuring.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();

		if (mImageViewerController != null
				&& layoutParams.width == mImageViewerController.getWidthAccordingToRatio()
				&& layoutParams.height == mImageViewerController.getHeightAccordingToRatio()) {

			// The measure specs are ignored here, so parent constraints cannot shrink this size.
			setMeasuredDimension(mImageViewerController.getWidthAccordingToRatio(),
					mImageViewerController.getHeightAccordingToRatio());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
