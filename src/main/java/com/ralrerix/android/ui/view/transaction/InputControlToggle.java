/*
 * Shows one image per value and, on each tap, steps through the delegate's list of (image url,
 * value) pairs in a fixed cycle, reporting every new value back to the delegate. initializeControl
 * builds the lookup maps and the cycle, then starts loadImage. loadImage fetches one image at a
 * time, from the bundled images or over the network. Each success or failure callback records its
 * result in mUrlToImageMap and calls loadImage again, so the chain runs until every url and the
 * unset image have an entry. updateImage draws the current image only once its entry exists,
 * fitting it inside the control rectangle.
 */
package com.ralrerix.android.ui.view.transaction;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InputControlToggle extends InputControlBase implements
		DataService.DataServiceCallback {

	private ImageView mImageView;

	private float mScaleRatio = 1.0f;

	/**
	 * Any value not found in the toggle list is drawn with this url, and it is fetched only after
	 * every listed url has an entry.
	 */
	private String mUnsetLabel; // the url of the UNSET image
	private String mCurrenUrl;
	private String mCurrentValue;

	/**
	 * A url whose load failed is stored with a null bitmap. Having the key, not having a non-null
	 * value, is what marks a url as finished.
	 */
	private HashMap<String, Bitmap> mUrlToImageMap; // map the url to the image

	private HashMap<String, String> mUrlToValueMap; // map the url to the value
	private HashMap<String, String> mValueToUrlMap; // map the value to the
													// image url

	private HashMap<String, String> mNextValue; // map the value to the next
												// value when pressing the UI

	public InputControlToggle(Context context,
			IInputControlBaseDelegate delegate) {
		super(context, delegate);

	}

	/**
	 * Values outside the toggle list, including null, fall back to the unset image url.
	 */
	private String getUrlForValue(String value) {
		if (mValueToUrlMap.containsKey(value)) {
			return mValueToUrlMap.get(value);
		}

		return mUnsetLabel;
	}

	// load the image for current state
	private void loadImage() {

		String imageUrl = null;
		// The map is locked because service callbacks write to it while the UI thread reads it.
		// Until the current url has an entry it is the only one requested. After that, the next
		// url without an entry is picked.
		synchronized (mUrlToImageMap) {
			if (mUrlToImageMap.containsKey(mCurrenUrl)) {
				// start to load the nextUrl
				for (String url : mUrlToValueMap.keySet()) {
					if (!mUrlToImageMap.containsKey(url)) {
						imageUrl = url;
						break;
					}
				}

				// The unset image is requested only after every listed url has an entry. When it
				// also has one, imageUrl stays null and the chain stops.
				if (!mUrlToImageMap.containsKey(mUnsetLabel) && imageUrl == null) {
					imageUrl = mUnsetLabel;
				}

			} else {
				imageUrl = mCurrenUrl;
			}
		}

		if (imageUrl == null) {
			return;
		}

		// A bundled image skips the network. onBitmapReady runs synchronously and calls loadImage
		// again, so the chain continues straight away.
		Drawable drawable = FileUtils.getSDKBundleImage(imageUrl);
		if (drawable != null) {
			onBitmapReady(imageUrl, ((BitmapDrawable) drawable).getBitmap());
			return;
		}

		// Either request path ends in onServiceSuccess or onServiceFailure on this object.
		if (RequestServiceManager.ENABLE) {
			mImageRequest = new ImageRequest(imageUrl, null);
			RequestServiceManager.getInstance().startRequest(mImageRequest,
					this);
		} else {
			mImageService = new ImageService(imageUrl, this);
			mImageService.start();
		}

	}

	private ImageService mImageService;
	private ImageRequest mImageRequest;

	@Override
	public void initializeControl() {
		if (mImageView == null) {
			mImageView = new ImageView(getContext());
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			addView(mImageView);
		}

		// The maps are rebuilt from scratch, so calling initializeControl again discards every
		// loaded bitmap.
		mUrlToImageMap = new HashMap<String, Bitmap>();
		mUrlToValueMap = new HashMap<String, String>();
		mValueToUrlMap = new HashMap<String, String>();
		mNextValue = new HashMap<String, String>();

		ArrayList<Pair<String, String>> valueList = ((IInputControlToggleDelegate) getDelegate())
				.getToggleValueList();
		String firstValue = null;
		String lastValue = null;
		// Pairs are (url, value). Values A, B, C give next links A→B and B→C here, and the line
		// after the loop adds C→A.
		for (Pair<String, String> pair : valueList) {
			String url = pair.first;
			String value = pair.second;
			mUrlToValueMap.put(url, value);
			mValueToUrlMap.put(value, url);

			if (firstValue == null)
				firstValue = value;

			if (lastValue != null) {
				mNextValue.put(lastValue, value);
			}

			lastValue = value;
		}
		// Closes the cycle. With an empty list both variables are still null, so the map holds
		// only null→null.
		mNextValue.put(lastValue, firstValue);

		mUnsetLabel = ((IInputControlToggleDelegate) getDelegate())
				.getUnsetLabel();

		String value = getDelegate().getOriginalValue();
		String rawValue = getDelegate().getRawValue();
		// A non-empty raw value takes precedence over the original value.
		if (rawValue != null && !rawValue.equals("")) {
			mCurrentValue = rawValue;
		} else {
			mCurrentValue = value;
		}

		mCurrenUrl = getUrlForValue(mCurrentValue);

		// A starting value outside the list moves to the first listed value on the first tap.
		if (!mNextValue.containsKey(mCurrentValue)) {
			mNextValue.put(mCurrentValue, firstValue);
		}

		mImageService = new ImageService(null, this);
		loadImage();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size always comes from the delegate's control rectangle and ignores the measure
		// specs.
		Rect rect = getDelegate().rectOfControl();
		setMeasuredDimension(rect.width(), rect.height());
	}

	/**
	 * This method does nothing, because the image view is positioned only by adjustSize.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		// For example, a zoom from 1.0 to 1.5 turns a 40×20 image view into 60×30, and adjustSize
		// then clamps it to the container.
		if (oldScaleRatio != 0) {
			float needScaleFactor = newScaleRatio / oldScaleRatio;
			if (mImageView != null) {
				ViewGroup.LayoutParams imageParams = mImageView
						.getLayoutParams();
				imageParams.width = Math.round(mImageView.getWidth()
						* needScaleFactor);
				imageParams.height = Math.round(mImageView.getHeight()
						* needScaleFactor);
				updateViewLayout(mImageView, imageParams);

				adjustSize(imageParams.width, imageParams.height);
			}

		}
	}

	/**
	 * Keeps the size if it fits the container, and otherwise shrinks it with its aspect ratio
	 * kept. For example, 200×100 in a 100×100 container becomes 100×50.
	 */
	private void adjustSize(int width, int height) {
		if (width > 0 && height > 0) {
			Rect rect = getDelegate().rectOfControl();
			int containerWidth = rect.width();
			int containerHeight = rect.height();

			// A container with zero size has not been laid out yet, so sizing is skipped.
			if (containerWidth == 0 && containerHeight == 0)
				return;

			int newWidth;
			int newHeight;
			if (containerWidth >= width && containerHeight >= height) {
				newWidth = width;
				newHeight = height;
			}
			else {
				// Comparing the cross products tells whether the image is wider than the container
				// without using float division. The wider side is then pinned to the container
				// edge.
				if (width * (containerHeight) > height * (containerWidth)) {
					newWidth = containerWidth;
					newHeight = (containerWidth * height) / width;
				}
				else {
					newWidth = (containerHeight * width) / height;
					newHeight = containerHeight;
				}
			}

			// The delegate decides where the fitted size sits inside the control, and the image
			// view is laid out there directly.
			Rect alignedRect = getDelegate().alignedRectOfControl(newWidth,
					newHeight);
			mImageView.layout(alignedRect.left, alignedRect.top,
					alignedRect.right, alignedRect.bottom);

		}
	}

	private Drawable getDefaultImage(String url, String value) {
		// The unset placeholder is used only when the value is not in the list and the url is
		// empty. Every other failed load shows the error image.
		if (!mValueToUrlMap.containsKey(value) && url.equals("")) {
			return getResources().getDrawable(
					R.drawable.mstr_txn_toggle_image_unset);
		} else {
			return getResources().getDrawable(
					R.drawable.mstr_txn_toggle_image_error);
		}
	}

	// update the image based on current state
	private void updateImage() {
		Bitmap lBitmap;
		boolean hasEntry;
		synchronized (mUrlToImageMap) {
			hasEntry = mUrlToImageMap.containsKey(mCurrenUrl);
			lBitmap = mUrlToImageMap.get(mCurrenUrl);
		}
		// With no entry yet, nothing is drawn. The later callback for this url redraws it.
		if (hasEntry) {
			if (lBitmap != null) {
				// Bitmap pixels are multiplied by the delegate's current scale ratio before
				// fitting. Fallback drawables use their intrinsic size.
				adjustSize(Math.round(lBitmap.getWidth()
						* getDelegate().getScaleRatio()), Math.round(lBitmap
						.getHeight() * getDelegate().getScaleRatio()));

				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						lBitmap);
				mImageView.setBackgroundDrawable(drawable);
				mImageView.invalidate();
			} else {
				Drawable image = getDefaultImage(mCurrenUrl, mCurrentValue);
				adjustSize(image.getIntrinsicWidth(), image.getIntrinsicHeight());
				mImageView.setBackgroundDrawable(image);
				mImageView.invalidate();
			}
		}
	}

	// DataServiceCallback
	@Override
	public void onServiceSuccess(DataRequest request, byte[] data) {
		// A download that cannot be decoded is handled as a failure, so the url is recorded with
		// null and the error image shows.
		Bitmap lBitmap = ImageService.decodeBitmap(data, null);

		if (lBitmap == null)
			onServiceFailure(request, null);
		else
			onBitmapReady(request.getUrl(), lBitmap);
	}

	/**
	 * Also called synchronously from loadImage for bundled images, so it may run on whichever
	 * thread started the load.
	 */
	public void onBitmapReady(final String url, final Bitmap lBitmap) {
		synchronized (mUrlToImageMap) {
			mUrlToImageMap.put(url, lBitmap);
		}

		// update current image
		if (url.equals(mCurrenUrl)) {
			// Only a result for the visible url touches the view, and that work is posted to the
			// UI thread before the chain continues.
			Activity activity = getDelegate()
					.getCommander().getDocumentViewerActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateImage();
					loadImage(); // continue to load the next bitmap
				}
			});
		} else {
			// Background images just advance the chain without redrawing.
			loadImage();
		}
	}

	// DataServiceCallback
	@Override
	public void onServiceFailure(DataRequest request, String errormessage) {
		String url = request.getUrl();
		synchronized (mUrlToImageMap) {
			// Recording null marks the url as finished, so loadImage will not request it again.
			mUrlToImageMap.put(url, null);
		}

		// update current image
		if (url.equals(mCurrenUrl)) {
			Activity activity = getDelegate()
					.getCommander().getDocumentViewerActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateImage();
					loadImage(); // continue to load the next bitmap
				}
			});
		} else {
			loadImage();
		}
	}

	// change the current selected value
	private void changeValue() {
		// Follows the cycle map. If the new url has no entry yet, the old image stays until its
		// load completes.
		String nextValue = mNextValue.get(mCurrentValue);
		mCurrentValue = nextValue;
		mCurrenUrl = getUrlForValue(mCurrentValue);

		updateImage();

		// The same string is passed as both arguments of onValueChanged.
		getDelegate().onValueChanged(mCurrentValue, mCurrentValue);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		int lAction = motionEvent.getAction();
		int x = (int) motionEvent.getX();
		int y = (int) motionEvent.getY();

		switch (lAction) {
		// Returning true for ACTION_DOWN keeps the gesture on this view, which is needed for
		// ACTION_UP to arrive.
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// Counts only a release inside the image view's current bounds, edges included, as a
			// tap.
			if ((x >= mImageView.getLeft()) && (x <= mImageView.getRight())
					&& (y >= mImageView.getTop())
					&& (y <= mImageView.getBottom())) {
				changeValue(); // change the current selected value

			}
			break;
		case MotionEvent.ACTION_HOVER_MOVE:
			break;
		}

		return true;
	}
}
