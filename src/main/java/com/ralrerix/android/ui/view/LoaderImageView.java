package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.utils.FileUtils;

/**
 * Shows a spinner, or the default image when loadingImageEnabled is set, while an image is fetched
 * by URL, then shows the result, or the default image on failure.
 */
public class LoaderImageView extends RelativeLayout implements DataService.DataServiceCallback{

	protected static final int COMPLETE = 0;
	protected static final int FAILED = 1;

	protected Context context;
	protected ProgressBar spinner;
	protected ImageView imageView;
	protected ImageService imageService;
	protected ImageRequest imageRequest;
	protected Bitmap logo;
	protected Bitmap obsoleteLogo;
	protected Bitmap tempLogo;
	protected String imageURL;
	/**
	 * Default image resource; stays -1 until setDefaultImageResource is called.
	 */
	protected int noImageRes = -1;
	
	protected boolean loadingImageEnabled = false; // if true, the image view with the default image is shown while loading instead of the spinner

	/**
	 * project ID passed along with image requests
	 */
	private String projectID;

	// instantiate all inner views of LoaderImageView.
	private void instantiate(Context _context, String _imageUrl) {

		// set gravity to center so inner views will display center
		this.setGravity(Gravity.CENTER);
		context = _context;

		// set imageView as normal and add inside LoaderImageView
		// set parameters to FILL_PARENT for the image to fill the size of the
		// LoaderImageView.
		imageView = new ImageView(context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		spinner = new ProgressBar(context);

		// set width, height to FILL_PARENT to fill the size of the
		// RelativeLayout. In addRule, center it in the parent.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		spinner.setLayoutParams(params);
		spinner.setIndeterminate(true);

		addView(imageView);
		addView(spinner);

		if (_imageUrl != null) {
			setImageDrawable(_imageUrl, 0);
		}
	}

	public void setLoadingImageEnabled(boolean enable){
		loadingImageEnabled = enable;
	}
	
	public void setProjectID(String id) {
		projectID = id;
	}
	
	/**
	 * Bound to the thread that creates the view; service callbacks post their view changes through
	 * it.
	 */
	private Handler handler = new Handler();
	
	// sets the ImageView source
	public void setImageDrawable(String imageUrl, int roundPx) {
		imageURL = imageUrl;
		// Loading is shown before either path, and both paths end in hideLoading.
		showLoading(); // show spinner

		// If the SDK bundle has an image for the url, use it directly
		Drawable drawable = FileUtils.getSDKBundleImage(imageUrl);
		// An image bundled with the SDK is used without any request.
		if (drawable != null) {
			final Drawable tmp = drawable;
			handler.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(tmp);
					hideLoading();
				}
			});
		} else {
			// Stop any previous instances of Image Service before starting
			// a new one.
			if (RequestServiceManager.ENABLE) {
				// Only one request is kept: the pending one, if any, is cancelled before the new
				// one starts.
				if (imageRequest != null) {
					RequestServiceManager.getInstance().cancelRequest(imageRequest, this);
				}
				// projectID is read here, so setProjectID must be called before setImageDrawable
				// for it to apply.
				imageRequest = new ImageRequest(imageUrl, projectID);
				RequestServiceManager.getInstance().startRequest(imageRequest, this);
			} else {
				if (imageService != null) {
					imageService.cancel();
				}
				imageService = new ImageService(imageUrl, this);
				imageService.setProjectID(projectID);
				imageService.start();
			}
		}
	}

	protected void showLoading() {
		// With loadingImageEnabled the default image stands in for the spinner.
		if (loadingImageEnabled) {
			imageView.setImageResource(noImageRes);
			imageView.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		}
	}

	protected void hideLoading() {
		imageView.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instantiate(context, null);
	}

	public Bitmap getImage() {
		// logo takes precedence; otherwise the image view's drawing cache is returned, which can
		// be null.
		if (logo != null) {
			return logo;
		} else {
			return imageView != null ? imageView.getDrawingCache() : null;
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public String getImageUrl() {
		return imageURL;
	}

	public void setDefaultImageResource(int resource) {
		noImageRes = resource;
	}

	
	// shows the downloaded image on the UI thread
	@Override
	public void onServiceSuccess(DataRequest service, final byte[] image) {
		// Clearing both marks nothing in flight, so the next load does not cancel a finished
		// request.
		imageService = null;
		imageRequest = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(ImageService.decodeBitmap(image, null));
				hideLoading();
			}
		});
	}
	
	// sets the image to default image on failure
	@Override
	public void onServiceFailure(DataRequest service, String errorMessage) {
		imageService = null;
		imageRequest = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Failure still ends loading, showing the default image.
				imageView.setImageResource(noImageRes);
				hideLoading();
			}
		});
	}

}
