/*
 * Shows one image field. The constructor reads the URL and embedded flag from an RWValueObject,
 * and createViewer builds an ImageViewer, wrapped when needed in a drop-shadow container and a viz
 * container. resetViewerLayout both sizes those views and starts loading: it tries the SDK bundle
 * first and otherwise sends one download. The download reports back through onServiceSuccess or
 * onServiceFailure, which end in onBitmapReady or a cleared image. imageLoaded and hasSentRequest
 * are shared by these steps, and reinitWithModel resets them only when the URL changes. For
 * link-drill nodes, gestures tint the image and trigger the drill.
 */
package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralrerix.android.infrastructure.DataRequest;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ImageRequest;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWValueObject;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.FieldGroupShadowContainer;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.ImageViewer;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.FormatUtils;

/**
 * Viewer controller that displays an image field, loaded from the SDK bundle or downloaded from its URL.
 */
public class ImageViewerController extends DocumentObjectViewerController implements DataService.DataServiceCallback {
	
	/**
	 * True when the bitmap came from the SDK bundle. Such a Bitmap is the one held by the bundle's
	 * BitmapDrawable, so destoryBitmap must not recycle it.
	 */
	private boolean isImageFromSDK = false;

    private boolean hasSentRequest = false;   //used to make sure only to send request to download image once.

    private boolean isEmbeddedImage = false;  //embedded image or not
    
    /**
     * Non-null only while a RequestServiceManager download is in flight. It is cleared on success
     * or failure and used to cancel in reinitWithModel and destroyController. The ImageService
     * path never sets it.
     */
    private ImageRequest imageRequest = null;
	
    private String url;

	/**
	 * Set on success and also on failure, so resetViewerLayout does not retry a failed URL until
	 * reinitWithModel clears it.
	 */
	private boolean imageLoaded = false;

	/**
	 * Holds only a bitmap that arrived before the viewer existed. Once the viewer exists,
	 * onBitmapReady hands the bitmap straight to it and leaves this field untouched.
	 */
	private Bitmap bitmap;
	
	private ImageViewer viewer;
	
	private FieldGroupShadowContainer container;
	
	/**
	 * iModel must be an RWValueObject; any other node type fails the casts with
	 * ClassCastException.
	 */
	ImageViewerController(Commander iCommander, RWNode iModel, IViewerController parentController) {
		super(iCommander, iModel, parentController);
		this.url = ((RWValueObject)iModel).getValue();
        isEmbeddedImage = ((RWValueObject) iModel).isEmbeddedImage();
	}

	/***
	 * Please check resetViewerLayout() for the visibility change of the viewer
     */
	@Override
	public IViewer createViewer() {
		Context context = commander.getDocumentViewerActivity();
		viewer = new ImageViewer(context);
		viewer.mImageViewerController = this;

		// A bitmap that arrived early, stored by onBitmapReady, is applied to the new viewer here.
		if (imageLoaded) {
			viewer.setImageBitmap(bitmap);
		}

		// Views nest as viz container, then shadow container, then ImageViewer. Each wrapper is
		// added around whatever is currently innermost, and getViewer makes the same choice.
		IViewer thisViewer = viewer;
		if (this.hasDropShadow()) {
			container = new FieldGroupShadowContainer(context);
			container.addView(viewer);
			thisViewer = container;
		}

		if (needVizContainer()){
			vizContainer = this.createVizContainer();
			vizContainer.setNeedScroll(false);
			vizContainer.addViewer(thisViewer);
		}

		// This must come after the views and wrappers exist, because it sizes them and starts the
		// first image load.
		this.resetViewerLayout();
		initializePopupMenu();
		
		if (this.hasLinkdrill()) {
			// The listener returns true for every event, so the viewer consumes the whole gesture
			// stream. GestureDetector has no cancel callback, so ACTION_CANCEL is checked here to
			// drop the pressed tint.
			mGestureDetector = new GestureDetector(context, new ImageViewerControllerListener());
			
			viewer.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mGestureDetector.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						viewer.clearColorFilter();
					}
					return true;
				}
			});
		}
		// The viz container, when present, is the outermost view.
		if (vizContainer != null) {
			thisViewer = vizContainer;
		}

		return thisViewer;
	}

	/**
	 * Left empty; sizing is done in resetViewerLayout from the ratio-based getters.
	 */
	@Override
	void measure() {
	}
	
	@Override
	public void loadModel() {
		//do nothing since the image URL is read from the model in the constructor
	}
	
	@Override
	public void onServiceSuccess(DataRequest request, byte[] image) {
		//request is completed
		imageRequest = null;

		// Decodes at the controller's scaled width and height, and a null result is routed to the
		// failure path. imageRequest is cleared first, so a later cancel does not target a
		// finished request.
		Bitmap bm = ImageService.decodeBitmap(image, this.getWidthAccordingToRatio(), this.getHeightAccordingToRatio());
		
		if (bm == null) {	//null bitmap leads to failure
			onServiceFailure(request, null);
		} else {
            onBitmapReady(bm, false);
		}
	}

    /**
     * View updates are posted with runOnUiThread, so this can be called off the UI thread. With no
     * viewer yet, the bitmap is parked in the field for createViewer. Loading from the bundle
     * passes true, which protects the bitmap from destoryBitmap.
     */
    public void onBitmapReady(Bitmap bm, boolean isBitmapFromSDK) {
		imageLoaded = true;
		isImageFromSDK = isBitmapFromSDK;

        if (viewer != null) {
            DocumentViewerActivity lActivity = commander.getDocumentViewerActivity();
            lActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewer.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewer.setImageBitmap(bm);
					viewer.urlUnavailable = false;
                }
            });
        } else {
			bitmap = bm;
        }
    }

    /**
     * Recycles only a parked bitmap that was downloaded. A bitmap already handed to the viewer, or
     * one owned by a bundle drawable, is left alone.
     */
    public void destoryBitmap(){
		if(bitmap != null && !isImageFromSDK){
			bitmap.recycle();
			bitmap = null;
		}
	}
	/**
	 * Also reached from onServiceSuccess, with a null message, when decoding fails. Marking the
	 * image as loaded stops resetViewerLayout from sending the download again.
	 */
	@Override
	public void onServiceFailure(DataRequest request, String message) {
        imageRequest = null;
		imageLoaded = true;
		viewer.urlUnavailable = true;
		
		DocumentViewerActivity lActivity = commander.getDocumentViewerActivity();

        lActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				viewer.invalidate();
				viewer.setImageDrawable(null);
			}
		});
		
	}
	
	/**
	 * Does three things in order: starts loading if the image is neither loaded nor hidden,
	 * applies the background and padding to the outermost view, and then sets the layout params.
	 */
	@Override
	public void resetViewerLayout() {
		// Display the actual image that is downloaded from web.
		if (viewer != null) {
			if (!imageLoaded && !invisible) {
                //load image and display it
                String imageUrl;
                // Embedded images are looked up and requested under the URL with a fixed "GUID"
                // prefix.
                if (isEmbeddedImage) {
                    imageUrl = "GUID" + url;
                } else {
                    imageUrl = url;
                }
				//check is from SDK resource
			
				Drawable drawable = FileUtils.getSDKBundleImage(imageUrl);
				
				// A bundle hit is shown at once and no download is sent. The bundle drawable must
				// be a BitmapDrawable for this cast.
				if (drawable != null) {
					onBitmapReady(((BitmapDrawable)drawable).getBitmap(), true);
					imageLoaded = true;
				} else if (!hasSentRequest) {
                    // The ENABLE switch picks a managed request, kept in imageRequest and so
                    // cancellable, or a standalone ImageService that is not kept.
                    if (RequestServiceManager.ENABLE) {
                        imageRequest = new ImageRequest(imageUrl, commander.getDocumentFragment().getProject().getID());
                        RequestServiceManager.getInstance().startRequest(imageRequest, this);
                    } else {
                        ImageService service = new ImageService(imageUrl, this);
                        service.start();
                    }
                    hasSentRequest = true;
				}
			}


			boolean hasVizContainer = hasVizContainer();

			Context context = commander.getDocumentViewerActivity();
			RWNodeFormat format = getFormat();
			Drawable background = FormatUtils.getBackground(format, context);
			// Only a BorderDrawable background is applied here, on the viz container if there is
			// one and on the viewer otherwise.
			if (background instanceof BorderDrawable) {
				// We do not support borders in images, but we need to set borders since we need to set background.
				((BorderDrawable) background).setBackground(null);

				if (hasVizContainer) {
					vizContainer.setBackgroundDrawable(background);
				} else {
					viewer.setBackgroundDrawable(background);
				}
			}

			// Apply padding style
			FormatUtils.applyPadding(context, hasVizContainer ? vizContainer : viewer, format, background);

			// With a drop shadow, the ImageViewer's parent is the shadow container, so it gets
			// fresh RelativeLayout params. Inside a viz container it fills its parent with zero
			// margins; otherwise it takes the scaled size and position.
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) (this.hasDropShadow() ? new RelativeLayout.LayoutParams(0, 0) : this.generateLayoutParamsforVizChild());
			layoutParams.width = hasVizContainer ? RelativeLayout.LayoutParams.MATCH_PARENT : this.getWidthAccordingToRatio();
			layoutParams.height = hasVizContainer ? RelativeLayout.LayoutParams.MATCH_PARENT : this.getHeightAccordingToRatio();
			layoutParams.topMargin = hasVizContainer ? 0 : this.getTopAccordingToRatio();
			layoutParams.leftMargin = hasVizContainer ? 0 : this.getLeftAccordingToRatio();

			// The container is padded on the right and bottom by the shadow depth times the
			// parent's scale ratio, for example depth 4 at ratio 1.5 gives 6 px. It wraps its
			// content and takes the position margins, so the viewer's margins are zeroed to avoid
			// applying the offset twice.
			if (this.hasDropShadow()) {
				container.setPadding(0, 0, Math.round(this.dropShadowDepth * parentController.getScaleRatio()), Math.round(this.dropShadowDepth * parentController.getScaleRatio()));
				ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams) this.generateLayoutParamsforVizChild();
				containerLayoutParams.width = hasVizContainer ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
				containerLayoutParams.height = hasVizContainer ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
				containerLayoutParams.topMargin = hasVizContainer ? 0 : this.getTopAccordingToRatio();
				containerLayoutParams.leftMargin = hasVizContainer ? 0 : this.getLeftAccordingToRatio();
				container.setLayoutParams(containerLayoutParams);
				container.depth = Math.round(this.dropShadowDepth * parentController.getScaleRatio());
				layoutParams.topMargin = 0;
				layoutParams.leftMargin = 0;
			}
			viewer.setLayoutParams(layoutParams);
			// call super's resetViewerLayout after the drop shadow layout is set
			super.resetViewerLayout();
		}
	}
	
	/**
	 * Layout runs again after super because every size and margin comes from the scale-dependent
	 * getters.
	 */
	@Override
	public void onDeviceDidRotate() {
		super.onDeviceDidRotate();
        this.resetViewerLayout();
	}
	
	/**
	 * Null-safe URL comparison: null to "a" or "a" to "b" counts as a change, while null to null
	 * does not. Only a change cancels the managed download and clears both flags, so the next
	 * resetViewerLayout loads the new URL.
	 */
	@Override
	public void reinitWithModel() {
		super.reinitWithModel();
        String newURL = ((RWValueObject) model).getValue();
        if ((newURL == null && url != null) || (newURL != null && url == null)
                || (newURL != null && url != null && (!newURL.equals(url)))){
			url = newURL;
            if (this.imageRequest != null) {
                RequestServiceManager.getInstance().cancelRequest(this.imageRequest, this);
                this.imageRequest = null;
            }
            this.imageLoaded = false;
            this.hasSentRequest = false;
		}
	}
	
	/**
	 * Uses the same precedence as createViewer: viz container, then shadow container, then the
	 * plain image view.
	 */
	@Override
	public IViewer getViewer() {
		return needVizContainer() ? vizContainer : hasDropShadow() ? container : viewer;
	}

	@Override
	public IViewer getContentViewer() { return viewer; }

	private void touchesBegan(MotionEvent e) {
		// Multiplies the image by a blue tint as pressed feedback; every other gesture path clears
		// it again.
		viewer.setColorFilter(Color.rgb(106, 170, 234), PorterDuff.Mode.MULTIPLY);
	}
	
	private void singleTapConfirmed(MotionEvent event) {
		viewer.clearColorFilter();
		processLinkDrillWithGesture(event, true);
	}
	
	private void longPressConfirmed(MotionEvent event) {
		viewer.clearColorFilter();
		processLinkDrillWithGesture(event, false);
	}
	
	private void touchesCancelled(MotionEvent e) {
		viewer.clearColorFilter();
	}
	
	/**
	 * The return values here do not matter, because the onTouch handler ignores the detector's
	 * result and always returns true.
	 */
	class ImageViewerControllerListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(getClass().getName(), "onDown------" + getActionName(e.getAction()));
			ImageViewerController.this.touchesBegan(e);
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(getClass().getName(), "onDoubleTap------" + getActionName(e.getAction()));
			ImageViewerController.this.touchesCancelled(e);
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			Log.d(getClass().getName(), "onDoubleTapEvent------" + getActionName(e.getAction()));
			ImageViewerController.this.touchesCancelled(e);
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(getClass().getName(), "onLongPress------" + getActionName(e.getAction()));
			//Don't cancel since the user might want to long press to find the link
			ImageViewerController.this.longPressConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			Log.d(getClass().getName(), "onScroll------" + getActionName(e2.getAction()));
			ImageViewerController.this.touchesCancelled(e2);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d(getClass().getName(), "onShowPress------" + getActionName(e.getAction()));
			ImageViewerController.this.touchesBegan(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.d(getClass().getName(), "onSingleTapConfirmed------" + getActionName(e.getAction()));
			ImageViewerController.this.singleTapConfirmed(e);
			return false;
		}

		/**
		 * Fires at finger-up, before onSingleTapConfirmed waits out the double-tap timeout, so the
		 * tint is dropped at once and the drill follows later.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(getClass().getName(), "onSingleTapUP------" + getActionName(e.getAction()));
			ImageViewerController.this.touchesCancelled(e);
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			Log.d(getClass().getName(), "onFling------" + getActionName(e2.getAction()));
			ImageViewerController.this.touchesCancelled(e2);
			return false;
		}
		
	}

	/**
	 * Cancels a managed download still in flight. The standalone ImageService path has no handle
	 * here.
	 */
	@Override
	public void destroyController() {
		super.destroyController();
		if (this.imageRequest != null) {
			RequestServiceManager.getInstance().cancelRequest(this.imageRequest, this);
		}
        this.imageRequest = null;
	}
}
