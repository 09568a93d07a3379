/*
 * Adds pinch zoom and double-tap zoom to the document container, deciding per call from the
 * document model whether zoom is on. Touch events enter through onInterceptTouchEvent, which
 * claims multi-finger gestures and double taps, and then onTouchEvent, which gives them to the
 * gesture detector first and the scale detector second. While fingers move, only the layout
 * viewer's scale and translation view properties change, kept in pinchZoomScaleFactor relative to
 * the controller's committed zoom factor. On scale end user actions are disabled and a
 * whole-document bitmap is overlaid; when that overlay attaches, the new factor is committed,
 * scrolling is moved to match, and the overlay fades out, and its detach re-enables user actions.
 * A double tap commits a new factor at once, switching between the controller's limit and the
 * minimum.
 */
package com.ralrerix.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutContainerViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.websdk.R;

public class PinchZoomOperator {
    /**
     * Upper bound used when the resource value is below the minimum or no context exists;
     * onScaleBegin also uses it as the limit until the controller's own limit replaces it.
     */
    private static final float defaultMaxPinchZoomScaleFactor = 2.0f;
    private static final float defaultMinPinchZoomScaleFactor = 1.0f;
    /**
     * Length in milliseconds of the fade that removes the bitmap overlay after a pinch is
     * committed.
     */
    private static final long ANIMATION_DURATION = 250;

    private RootViewerContainer mRootViewerContainer;
    private DocumentScaleListener mScaleListener;
    private ScaleGestureDetector mScaleDetector;
    private LinearLayout mDisplayZoomFactorLayout;
    private ImageView mScreenShotImage;
    private LinearLayout mMaskLayout;
    private DocumentDoubleTapListener mDoubleTapListener;
    private GestureDetector mGestureDetector;
    private Toast extendToast;
    /**
     * Scale of the current gesture on top of the committed zoom factor, so 1.0 means no pending
     * change; onScaleBegin resets it, and so does the delayed runnable after a commit.
     */
    private float pinchZoomScaleFactor = 1.0f;

    /**
     * Both detectors are created only when zoom is enabled at construction and the container
     * exists; otherwise they stay null and onTouchEvent returns false for the life of this object.
     */
    public PinchZoomOperator(RootViewerContainer container) {
        /** Pinch Zoom */
        mRootViewerContainer = container;
        if (isPinchZoomEnabled() && container != null) {
            mScaleListener = new DocumentScaleListener();
            mScaleDetector = new ScaleGestureDetector(container.getContext(), mScaleListener);
            /***Double Tap**/
            mDoubleTapListener = new DocumentDoubleTapListener();
            mGestureDetector = new GestureDetector(container.getContext(), mDoubleTapListener);
        }
    }

    /**
     * Returning true takes the gesture away from child views: with zoom on, any event with more
     * than one pointer is taken, and a single-pointer event only when the gesture detector reports
     * it handled, which here means a double tap.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        // Masking removes the pointer index bits, so secondary pointer up and down events log
        // their plain action code.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();
        Log.d("ZoomTouch",
                "PinchZoomOperator onInterceptTouchEvent begin, pointer count: " + pointerCount
                        + ", action: " + action);

        if (isPinchZoomEnabled()) {
            // Multi-touch is always intercepted for scaling; single touch only for double tap
        	if( event.getPointerCount() > 1) {
        	    
        		Log.d("ZoomTouch",
        				"PinchZoomOperator onInterceptTouchEvent, pointer count: " + pointerCount + ", action: " + action + ", return true");
        		result = true;
    		}
    		else { 
    			if(mGestureDetector != null){
    				result = mGestureDetector.onTouchEvent(event);
    			}
    			Log.d("ZoomTouch",
        				"PinchZoomOperator onInterceptTouchEvent, test double tap pointer count: " + pointerCount + ", action: " + action + ", return " + result);
    		}
        }
    		
        return result;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (isPinchZoomEnabled()
                && mScaleDetector != null
                && mGestureDetector != null) {
        	
        	// The gesture detector goes first so a double tap wins; the scale detector sees an
        	// event only when the gesture detector did not consume it.
        	result = mGestureDetector.onTouchEvent(event);
        	if(!result)
        		result = mScaleDetector.onTouchEvent(event);
        	
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            Log.d("ZoomTouch", "PinchZoomFactor onTouchEvent,  action: " + action + ", return true");
        }

        return result;
    }

    /**
     * Read on every call rather than cached, and false whenever the container, controller or
     * document model is missing.
     */
    public boolean isPinchZoomEnabled() {
        RootViewerController controller = getRootViewerController();
        if (controller != null) {
            RWDocModel model = controller.getDocModel();
            if (model != null) {
                return model.isPinchZoomEnalbed();
            }
        }
        return false;
    }

    // Get Max Factor that defined by device
    public static float getUserDefinedMaxZoomFactor() {
        // Example: a resource of "3" gives 3.0, while "0.5" is below the 1.0 minimum and falls
        // back to 2.0; a non-numeric resource makes parseFloat throw NumberFormatException.
        float maxZoomFactor = defaultMaxPinchZoomScaleFactor;
        MstrApplication app = MstrApplication.getInstance();
        Context context = app == null ? null : app.getContext();
        if (context != null) {
            maxZoomFactor = Float.parseFloat(context.getString(R.string.userDefinedMaxPinchZoomFactor));
            if (maxZoomFactor < defaultMinPinchZoomScaleFactor) {
                maxZoomFactor = defaultMaxPinchZoomScaleFactor;
            }
        }
        return maxZoomFactor;
    }

    public static float getUserDefinedMinZoomFactor() {
        float minZoomFactor = defaultMinPinchZoomScaleFactor;
        return minZoomFactor;
    }

    /**
     * Zooms by changing only the viewer's scale, pivot and translation while fingers move; layout
     * and scroll position change only when the attach listener commits at the end.
     */
    private class DocumentScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * The three limits are refreshed at each gesture start, so changes to the resource or
         * controller apply from the next pinch.
         */
        private float maxZoomFactorLimit;
        private float definedMaxZoomFactor;
        private float definedMinZoomFactor;

        /**
         * Each call multiplies the detector's step factor into the gesture scale, clamps the
         * total, applies it as a view transform and updates the percentage label.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            pinchZoomScaleFactor *= detector.getScaleFactor();
            float finalOriginPinchZoomFactor = 1.0f;
            RootViewerController controller = getRootViewerController();
            LayoutContainerViewerController layoutController = controller == null ?
                    null : controller.getLayoutContainerViewerController();
            LayoutContainerViewer containerViewer = layoutController ==  null
                    ? null : (LayoutContainerViewer) layoutController.getViewer();
            boolean isShowExtraMaxExtraScaleMsg = false;
            if (layoutController != null) {
                finalOriginPinchZoomFactor = layoutController.getPinchZoomFactor();
                // Apply a extra limit to max scale factor
                float maxExtraScaleStore = maxZoomFactorLimit / finalOriginPinchZoomFactor;

                // The warning appears only when the controller's limit is tighter than the
                // user-defined maximum and the gesture tried to pass it; at the general maximum
                // the clamp works without a message.
                if (maxZoomFactorLimit < definedMaxZoomFactor
                        && pinchZoomScaleFactor > maxExtraScaleStore) {
                    isShowExtraMaxExtraScaleMsg = true;
                }

                // Clamps so the total stays within range. Example: limit 2.0 and committed 1.25
                // give an upper bound of 1.6, so a gesture at 1.8 becomes 1.6; the lower bound 1.0
                // / 1.25 = 0.8 keeps the total at 1.0 or more.
                pinchZoomScaleFactor = Math.min(pinchZoomScaleFactor, maxExtraScaleStore);
                pinchZoomScaleFactor = Math.max(
                                pinchZoomScaleFactor, definedMinZoomFactor / finalOriginPinchZoomFactor);
            }

            if (containerViewer != null) {
                containerViewer.setScaleX(pinchZoomScaleFactor);
                containerViewer.setScaleY(pinchZoomScaleFactor);

                // The delta is added to the existing translation so that, as scale changes, the
                // scaled content is pulled back against the scroll view's edges.
                PointF delta = getTranslationDelta(layoutController, pinchZoomScaleFactor);
                containerViewer.setTranslationX(delta.x + containerViewer.getTranslationX());
                containerViewer.setTranslationY(delta.y + containerViewer.getTranslationY());

                Log.d("PinchZoom", "onScale, scaleFactor: " + pinchZoomScaleFactor
                        + ", transX: " + containerViewer.getTranslationX()
                        + ", transY: " + containerViewer.getTranslationY());
            }

            // Show a message when current max scale factor threshold is exceeded
            if (isShowExtraMaxExtraScaleMsg) {
                // Here controller is non-null, since the flag can only be set after
                // layoutController, which comes from controller, was found.
                showExendLimitMessage(controller.getActivity());
            } else {
                hideExtendLimitMessage();
            }
            // The label shows the total zoom, gesture times committed, e.g. 1.6 × 1.25 = 200%.
            showZoomFactor(pinchZoomScaleFactor*finalOriginPinchZoomFactor);
            return true;
        }

        /**
         * Starts a gesture: sets the limits, resets the gesture scale to 1.0, and places the pivot
         * under the fingers so the content grows around them.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.maxZoomFactorLimit = defaultMaxPinchZoomScaleFactor;
            this.definedMaxZoomFactor = getUserDefinedMaxZoomFactor();
            this.definedMinZoomFactor = getUserDefinedMinZoomFactor();
            pinchZoomScaleFactor = 1.0f;
            boolean result = false;
            RootViewerController controller = getRootViewerController();
            if (mRootViewerContainer != null) {
                LayoutContainerViewerController layoutController = controller == null ? null :
                        controller.getLayoutContainerViewerController();
                LayoutContainerViewer containerViewer = layoutController ==  null ?
                        null : (LayoutContainerViewer) layoutController.getViewer();
                this.maxZoomFactorLimit = layoutController.getMaxZoomFactorLimit();
                float pivotPointX = detector.getFocusX();
                float pivotPointY = detector.getFocusY();
                // The viewer's rectangle is moved into container coordinates, so subtracting its
                // origin from the focus gives the pivot in the viewer's own coordinates. Example:
                // focus (300, 500) with the viewer at (0, 100) gives pivot (300, 400).
                Rect myRect = new Rect(containerViewer.getLeft(),
                                        containerViewer.getTop(),
                                        containerViewer.getRight(),
                                        containerViewer.getBottom());
                mRootViewerContainer.offsetDescendantRectToMyCoords(containerViewer, myRect);

                containerViewer.setPivotX(pivotPointX - myRect.left);
                containerViewer.setPivotY(pivotPointY - myRect.top);
                Log.d("PinchZoom", "onScaleBegin, focusX: " + pivotPointX
                        + ", focusY: " + pivotPointY
                        + ", rect: " + myRect.toShortString());
                result = true;
            }
            return result;
        }

        /**
         * Commits only when the gesture changed the scale; user actions stay disabled until the
         * overlay leaves the window.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            RootViewerController controller = getRootViewerController();
            RootViewerContainer.CustomTwoDScrollView scrollView = mRootViewerContainer == null ?
                    null : mRootViewerContainer.getRootScrollView();
            LayoutContainerViewerController layoutController = controller ==  null ?
                    null : controller.getLayoutContainerViewerController();
            if (scrollView != null && layoutController != null) {
                if (pinchZoomScaleFactor != 1.0f) {
						if(controller.getActivity() != null) {
                        	Commander.disableUserAction((DocumentViewerActivity)(controller.getActivity()), Commander.EnumDocumentDisableActionType.EnumDisableTypeNone);
                        	// The commit itself is done in the attach listener once the bitmap
                        	// overlay covers the container, so the relayout is hidden under it.
                        	showScreenShot(pinchZoomScaleFactor, pinchZoomScaleFactor);
						}
                }
            }
            // The label and the warning are removed whether or not a commit started.
            hideZoomFactor();
            hideExtendLimitMessage();
        }
    }

    private class DocumentDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Switches between the controller's maximum limit and the minimum factor, keeping the
         * tapped point in place.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean result = false;
            RootViewerController controller = getRootViewerController();
            LayoutContainerViewerController layoutController = controller != null ?
                    controller.getLayoutContainerViewerController() : null;
            RootViewerContainer.CustomTwoDScrollView scrollView = mRootViewerContainer == null ?
                    null : mRootViewerContainer.getRootScrollView();
            float maxZoomFactorLimit = layoutController.getMaxZoomFactorLimit();
            float definedMinZoomFactor = getUserDefinedMinZoomFactor();
            if (controller != null && scrollView != null) {
                // Factors are compared as whole percentages. Example: committed 2.0 with limit 2.0
                // gives 200 >= 200, so the target is 1.0; committed 1.3 gives 130, so the target
                // is the limit.
                int currentScaleFactor = 100;
                if (layoutController != null) {
                    currentScaleFactor = (int)(100 * layoutController.getPinchZoomFactor());
                }
                float newScaleFactor = currentScaleFactor >= (int)(100 * maxZoomFactorLimit) ?
                        definedMinZoomFactor : maxZoomFactorLimit;
                LayoutContainerViewer containerViewer = layoutController.getLayoutContainerViewer();
                // Ratio between the target zoom factor and the current one
                final float newFactorRatio = 100.0f * newScaleFactor / currentScaleFactor ;
                // Convert from local to LayoutContainerViewer coordinate
                Rect myRect = new Rect(containerViewer.getLeft(), containerViewer.getTop(), containerViewer.getRight(), containerViewer.getBottom());
                mRootViewerContainer.offsetDescendantRectToMyCoords(containerViewer, myRect);

                // Scrolling moves by the tap's offset within the viewer times (ratio - 1), which
                // keeps that point under the finger. Example: a tap 100 px in with ratio 2.0
                // scrolls forward 100 px; with ratio 0.5 it scrolls back 50 px.
                final float destinationX = scrollView.getScrollX() + (e.getX() - myRect.left) * (newFactorRatio - 1);
                final float destinationY = scrollView.getScrollY() + (e.getY() - myRect.top) * (newFactorRatio - 1);

                float oldScaleRatio = layoutController.getScaleRatio();
                // The same commit steps as in the attach listener: set the factor, mark frames
                // invalid, measure once, then report the old and new scale ratios.
                layoutController.setPinchZoomFactorDownward(newScaleFactor);
                controller.setFrameValidDownward(false);
                controller.measureOneRoundIfNeeded();
                controller.onDocumentDidZoomDownward(oldScaleRatio, layoutController.getScaleRatio());
                result = true;

                Log.d("PinchZoom", "RootViewerContainer onDoubleTapped");

                final RootViewerContainer.CustomTwoDScrollView view = scrollView;
                // The scroll runs in a later turn of the UI thread, after this handler and the
                // re-measure have returned.
                mRootViewerContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        view.scrollTo((int)destinationX, (int)destinationY);
                    }
                });
            }
            return result;
        }

        /**
         * Returns false so the events inside a double tap are not claimed separately; handling
         * happens in onDoubleTap.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
    };

    /**
     * The layout is inflated once and reused; it is added to the container only while not
     * attached, so repeated onScale calls only change its text.
     */
    private void showZoomFactor(float scaleFactor) {
        //Show zoom factor, inflate layout if necessary
        RootViewerController controller = getRootViewerController();
        Activity activity = controller == null ? null : controller.getActivity();
        if (mRootViewerContainer != null && activity != null) {
            if (mDisplayZoomFactorLayout == null) {
                mDisplayZoomFactorLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.pinchzoom_layout, null);
            }
            // The factor is rounded to the nearest percent, and 99 and 201 are snapped to the 100
            // and 200 bounds. Example: 0.994 gives 99.9, truncated to 99 and shown as 100%.
            int displayFactor = (int) (100 * scaleFactor + 0.5);

            if (displayFactor == 99) {
                displayFactor = 100;
            }
            else if (displayFactor == 201) {
                displayFactor = 200;
            }
            TextView factorTextView = mDisplayZoomFactorLayout == null ?
                    null : (TextView)mDisplayZoomFactorLayout.findViewById(R.id.zoom_text);
            if (factorTextView != null) {
                String strFactor = String.valueOf(displayFactor) + "%";
                String outputFactor = String.format(activity.getString(R.string.PINCH_ZOOM_FACTOR), strFactor);
                factorTextView.setText(outputFactor);
            }

            if (mDisplayZoomFactorLayout.getParent() == null) {
                mRootViewerContainer.addView(mDisplayZoomFactorLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Removing the label from its parent allows showZoomFactor to add the same instance again on
     * the next gesture.
     */
    private void hideZoomFactor() {
        //Hide zoom factor, remove layout from its parent if necessary
        if (mDisplayZoomFactorLayout != null && mDisplayZoomFactorLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) mDisplayZoomFactorLayout.getParent();
            parent.removeView(mDisplayZoomFactorLayout);
        }
    }

    /**
     * Finds the shift that stops the scaled viewer from leaving a gap inside the scroll view's
     * bounds; scaleRatio is the gesture scale, not the total zoom.
     */
    private PointF getTranslationDelta(LayoutContainerViewerController layoutController, float scaleRatio) {
        LayoutContainerViewer containerViewer = layoutController.getLayoutContainerViewer();
        RootViewerContainer.CustomTwoDScrollView scrollView = mRootViewerContainer.getRootScrollView();
        PointF delta = new PointF(0, 0);
        if (mRootViewerContainer != null && containerViewer != null
                && containerViewer.getParent() == scrollView) {

            Rect myRect = new Rect();
            myRect.top = containerViewer.getTop();
            myRect.left = containerViewer.getLeft();
            myRect.right = containerViewer.getRight();
            myRect.bottom = containerViewer.getBottom();
            mRootViewerContainer.offsetDescendantRectToMyCoords(containerViewer, myRect);

            int visibleRectTop = scrollView.getTop();
            int visibleRectLeft = scrollView.getLeft();
            int visibleRightRight = scrollView.getRight();
            int visibleRectBottom = scrollView.getBottom();

            // Scaled edges come from pivot and translation. Example: left 0, pivot 100, width 400,
            // scale 0.5 and no translation give a left edge of 50 and a right edge of 250.
            float leftGap = myRect.left + containerViewer.getPivotX() * (1 - scaleRatio)
                    + containerViewer.getTranslationX();
            float rightGap = myRect.left + containerViewer.getPivotX() + (containerViewer.getWidth()
                    - containerViewer.getPivotX()) * scaleRatio + containerViewer.getTranslationX();
            float topGap = myRect.top + containerViewer.getPivotY() * (1 - scaleRatio)
                    + containerViewer.getTranslationY();
            float bottomGap = myRect.top + containerViewer.getPivotY() + (containerViewer.getHeight()
                    - containerViewer.getPivotY()) * scaleRatio + containerViewer.getTranslationY();

            // A left edge inside the visible left bound is pulled back to it, so with the example
            // above delta.x is -50.
            if (leftGap > visibleRectLeft) {
                delta.x = -(leftGap - visibleRectLeft);
            } else if (leftGap < visibleRectLeft && rightGap < visibleRightRight) {
                // When both edges sit left of their bounds, the shift is the smaller of the two
                // gaps so neither edge passes its bound.
                delta.x = Math.min(visibleRectLeft - leftGap , visibleRightRight - rightGap);
            }

            if (topGap > visibleRectTop) {
                delta.y = -(topGap - visibleRectTop);
            } else if (topGap < visibleRectTop && bottomGap < visibleRectBottom) {
                delta.y = Math.min(visibleRectTop - topGap, visibleRectBottom - bottomGap);
            }
        }
        return delta;
    }

    /**
     * Asks the activity for a whole-document bitmap at the gesture scale; the answer comes through
     * the callback, which either overlays the bitmap or gives control back.
     */
    private void showScreenShot(float scaleX, float scaleY) {
		
        if (mRootViewerContainer != null) {
            final RootViewerController controller = getRootViewerController();
			if(controller != null && controller.getActivity() != null) 
			{
           	 	((DocumentViewerActivity)controller.getActivity()).getWholeDocumentBitmap(new DocumentViewerActivity.OnDocumentBitmapAvailableListener() {
                @Override
                public void onDocumentBitmapAvailable(Bitmap bitmap) {
					// A non-null bitmap is shown full size over the container, and its attach
					// listener commits the zoom.
					if(bitmap != null)
					{
							mScreenShotImage = new ImageView(mRootViewerContainer.getContext());
							mScreenShotImage.setImageBitmap(bitmap);
							mScreenShotImage.addOnAttachStateChangeListener(new MaskLayoutAttachStateChangedListener());
							mRootViewerContainer.addView(mScreenShotImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                       }
					else
					{
                    	// With no bitmap, no overlay will ever detach, so user actions are
                    	// re-enabled here or they would stay disabled.
                    	Commander.enableUserAction((DocumentViewerActivity)controller.getActivity());
					}
				}
			}, scaleX, scaleY);                                   
			}
			}
    }

    /**
     * Removing the overlay fires its detach callback, which re-enables user actions; the bitmap is
     * then recycled and the view's image is cleared.
     */
    private void hideScreenShot() {
        if (mScreenShotImage != null && mScreenShotImage.getParent() != null) {
            ViewGroup parent = (ViewGroup) mScreenShotImage.getParent();
            parent.removeView(mScreenShotImage);
            // The cast relies on the image having been set with setImageBitmap in showScreenShot.
            BitmapDrawable drawable = (BitmapDrawable)mScreenShotImage.getDrawable();
            if (drawable != null && drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
            mScreenShotImage.setImageBitmap(null);
        }
    }

    /**
     * The mask is inflated once and given the same attach listener as the bitmap overlay, so
     * attaching it also runs the commit steps.
     */
    private void showMask() {
        RootViewerController controller = getRootViewerController();
        if (mRootViewerContainer != null && controller != null && controller.getActivity() != null) {
            if (mMaskLayout == null) {
                mMaskLayout = (LinearLayout) controller.getActivity().getLayoutInflater().inflate(R.layout.pinchzoom_mask, null);
                mMaskLayout.addOnAttachStateChangeListener(new MaskLayoutAttachStateChangedListener());
            }
            if (mMaskLayout.getParent() == null) {
                mRootViewerContainer.addView(mMaskLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void hideMask() {
        if (mMaskLayout != null && mMaskLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) mMaskLayout.getParent();
            parent.removeView(mMaskLayout);
        }
    }

    /**
     * One toast is built with the first context and reused; onScale shows it on each step past the
     * limit and cancels it otherwise.
     */
    private void showExendLimitMessage(Context context) {
        if (extendToast == null) {
            extendToast = Toast.makeText(context, R.string.EXTEND_MAX_ZOOM_FACTOR_MSG, Toast.LENGTH_SHORT);
        }
        extendToast.show();
    }

    private void hideExtendLimitMessage() {
        if (extendToast != null) {
            extendToast.cancel();
        }
    }

    /**
     * Every controller lookup goes through here, so a missing container yields null instead of an
     * exception.
     */
    private RootViewerController getRootViewerController() {
        return mRootViewerContainer == null ? null : mRootViewerContainer.getRootViewerController();
    }

    /**
     * Attaching the overlay commits the pending gesture into the layout; detaching it gives the
     * user control again.
     */
    private class MaskLayoutAttachStateChangedListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {
            RootViewerController rootViewerController = getRootViewerController();
            final RootViewerContainer.CustomTwoDScrollView mScrollView = mRootViewerContainer == null ? null : mRootViewerContainer.getRootScrollView();
            final LayoutContainerViewerController layoutController = rootViewerController != null ?
                    rootViewerController.getLayoutContainerViewerController() : null;
            LayoutContainerViewer viewer = layoutController == null ? null : (LayoutContainerViewer)layoutController.getViewer();
            // The visual transform is turned into a scroll offset. Example: pivot 300, gesture
            // scale 1.5 and translation -20 move the scroll by 300 × 0.5 + 20 = 170.
            float deltaX = viewer.getTranslationX();
            float deltaY = viewer.getTranslationY();
            final int destionationX = mScrollView.getScrollX() + (int)(viewer.getPivotX() * (pinchZoomScaleFactor - 1) - deltaX);
            final int destionationY = mScrollView.getScrollY() + (int)(viewer.getPivotY() * (pinchZoomScaleFactor - 1) - deltaY);
            // Transforms go back to identity before the commit so the relaid-out content is not
            // scaled a second time.
            viewer.setScaleX(1);
            viewer.setScaleY(1);
            viewer.setTranslationX(0);
            viewer.setTranslationY(0);

            float oldScaleRatio = layoutController.getScaleRatio();
            float oldZoomFactor = layoutController.getPinchZoomFactor();
            // Example: committed 1.2 and gesture 1.5 commit 1.8.
            float finalZoomFactor = oldZoomFactor * pinchZoomScaleFactor;
            layoutController.setPinchZoomFactorDownward(finalZoomFactor);
            rootViewerController.setFrameValidDownward(false);
            rootViewerController.measureOneRoundIfNeeded();
            rootViewerController.onDocumentDidZoomDownward(oldScaleRatio, layoutController.getScaleRatio());

            final RootViewerContainer.CustomTwoDScrollView view = mScrollView;
            // After 200 ms the scroll is applied and the overlay fades from opaque to clear over
            // ANIMATION_DURATION.
            mRootViewerContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.scrollTo(destionationX, destionationY);
                    // Reset only here, after the destination and final factor have used it, so the
                    // next gesture starts from 1.0.
                    pinchZoomScaleFactor = 1.0f;
                    AnimatorSet animatorSet1 = new AnimatorSet();
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mScreenShotImage, "alpha", 1.0f, 0.0f);
                    animatorSet1.setDuration(ANIMATION_DURATION);
                    animatorSet1.play(alphaAnimator);
                    animatorSet1.addListener(new SimpleAnimatorListener() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Removes the overlay and recycles its bitmap, then
                                                // restores alpha on the same ImageView; the removal
                                                // triggers detach and re-enables user actions.
                                                hideScreenShot();
                                                mScreenShotImage.setAlpha(1);
                                                Log.d("PinchZoom", "onScaleEnd, fade out animation end ");
                                            }
                                        });
                    animatorSet1.start();
                    Log.d("PinchZoom", "onScaleEnd, fade out animation start ");
                }
            }, 200);

        }

        /**
         * Pairs with the disableUserAction call in onScaleEnd.
         */
        @Override
        public void onViewDetachedFromWindow(View v) {
            RootViewerController controller = getRootViewerController();
            if (controller != null && controller.getActivity() != null) {
                Commander.enableUserAction((DocumentViewerActivity)(controller.getActivity()));
            }
        }
    }

    /**
     * An adapter with empty callbacks, so a listener overrides only the ones it needs, as the
     * fade-out does with onAnimationEnd.
     */
    public static class SimpleAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }
}
