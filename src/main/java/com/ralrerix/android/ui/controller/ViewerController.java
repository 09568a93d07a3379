/*
 * Base controller that links one report node model to one Android view and carries it through
 * create, load, populate, measure, align and destroy. Each controller holds three frames: the
 * explicit frame read from the model, the measured frame set by measure(), and the actual frame
 * set by align(); syncActualFrameToViewer then pushes the actual frame into the view's layout
 * params. Controllers form a tree through parentController, and many methods climb that chain to
 * find the root, the nearest screen-rect cluster, the nearest blank-tap separator, an info window
 * or a layout controller. loadModelDownward walks down the tree, loads each eligible model, hands
 * children to an executor, and uses a ZeroTriggerCounter to run the completion on the main thread
 * once this controller and every child have reported back. Registration flags, listener lists,
 * scale ratios, debug dumps of the controller and view trees, and move and fade animators complete
 * the behaviour that subclasses build on.
 */
package com.ralrerix.android.ui.controller;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.SimpleRelativeLayout;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewerController implements IViewerController {
    /**
     * Static and not final, so every controller shares one value. printVizFrame has a parameter
     * with the same name that hides this field, so that method logs under whatever tag its caller
     * passes.
     */
    protected static String TAG = "ViewController PrintSubview";
	
	protected Commander commander;
	protected RWNode rwNode;
	protected IViewer viewer;
	/**
	 * toString prints this value between the class name and the node key.
	 */
	protected EnumViewerControllerType type = EnumViewerControllerType.ViewerControllerDefaultType;
	/**
	 * Only destroyController sets this, and nothing in this class ever clears it.
	 */
	protected boolean isDestroyed;
	/**
	 * loadModelDownward checks this flag at every step, so once destroyController sets it, no
	 * further models load and no further children are dispatched for this controller.
	 */
	protected boolean isRenderingCanceled;
	/**
	 * All three frames are in backend pixels, as the conversions in getPixelScaledHeight and
	 * generateLayoutParamsforVizChild show. The actual frame is relative to the parent, because
	 * the pixel helpers add each ancestor's actual-frame offset to reach global coordinates.
	 */
	protected RectF explicitFrame,measuredFrame,actualFrame;
	/**
	 * requestMeasure clears this flag on this controller, on its direct children and, by recursing
	 * upward, on every ancestor.
	 */
	protected boolean isFrameValid;
	protected IViewerContainerController parentController;
	/**
	 * On-screen status starts false and changes only through updateViewerOnScreenStatus, so a
	 * loadModelDownward call that ignores off-screen controllers skips a controller that has never
	 * been checked. Visibility starts true, but the constructor overwrites it from the model.
	 */
	protected boolean isViewerOnScreen = false,isModelLoaded,isViewerVisible = true;
	/**
	 * Set true after populateViewerContent runs inside loadModelDownward, so later traversals with
	 * populateContent skip populating again.
	 */
	protected boolean isViewerContentPopulated;
	protected float scaleRatio = 1.0f;	// how many times larger/smaller the backend rendered image is compared to a width/height of 100% zoom 
	/**
	 * Multiplies the render ratio in getScaleRatio. For example, a render ratio of 2 and a pinch
	 * factor of 1.5 give an effective scale of 3.
	 */
	private float pinchZoomFactor = 1.0f;
	protected boolean shouldInheritScaleRatioFromParent = true;	// by default, all viewers inherit scale ratio from parent
	/**
	 * A controller with this flag collects screen-rect listeners from itself and its descendants.
	 * getUpperScreenRectCluster stops at the first such controller it meets while climbing.
	 */
	private boolean isScreenRectListenerCluster = false;
	/**
	 * Marks a controller as the collection point for blank-tap listeners and for the
	 * pending-notification flag in its subtree.
	 */
	private boolean isBlankSpaceTapSeparator;
	/**
	 * Set on the separator by setNeedNotifyBlankSpaceTapped and cleared once
	 * notifyBlankSpaceTappedIfNeeded has fired the listeners.
	 */
	private boolean needToNotifyBlankSpaceTapped;
	/**
	 * Each mask equals its YES value, so the did-register checks are plain bit tests. Bit 0x01
	 * records screen-rect registration and bit 0x02 records blank-tap registration; both can be
	 * set at once, which gives 0x03.
	 */
	private static final int SCREEN_RECT_REGISITION_MASK = 0x01;
	private static final int SCREEN_RECT_REGISITION_YES = 0x01;
	private static final int BLANK_TAP_REGISITION_MASK = 0x02;
	private static final int BLANK_TAP_REGISITION_YES = 0x02;
	/**
	 * Duration in milliseconds shared by the move and fade animator sets.
	 */
	private static final long ANIMATION_DURATION = 250L;
	
	/**
	 * Created in the constructor or lazily in createVizContainer, and only when isShowVizTitleBar
	 * returns true.
	 */
	protected TitleBarViewerController vizTitleBarViewerController;
	/**
	 * Stays null unless createVizContainer finds that needVizContainer is true.
	 */
	protected VisualizationPanelViewer vizContainer;
	protected RectF vizContainerFrame;
	
	/**
	 * a integer mask to keep track of what this controller registers for
	 */
	private int controllerRegisitionFlags;
	/**
	 * a list of ViewerControllers that need to listen on screen rect change. 
	 */
	private ArrayList<IViewerController> screenRectListenerControllers;
	/**
	 * Filled only on blank-tap separators through addBlankTapListeningController. All access is
	 * synchronized on the owning controller.
	 */
	private ArrayList<Commander.BlankSpaceTapListener> blankSpaceTapListeners;
	
	/**
	 * The order matters here. The commander must be set before self-registration, and the node
	 * must be set before getRectFromModel and readVisibieValueFromModel read it. Any subclass
	 * overrides of these methods run before the subclass's own field initializers. The commander
	 * must be non-null whenever shouldRegisterSelfToCommander returns true.
	 */
	ViewerController(Commander iCommander, RWNode iModel) {
        commander = iCommander;
        rwNode = iModel;
        if (shouldRegisterSelfToCommander())
        	commander.registerViewerController(this);
        explicitFrame = getRectFromModel();
        readVisibieValueFromModel();
        createVizTitleBarViewerController();
    }
	
	/**
	 * Hook that does nothing here. Subclasses can use it to walk their children before any viewer
	 * exists.
	 */
	public void traverseControllerBeforeCreateViewer() {
		return;
	}
	
	
    public boolean isViewerVisible() {
    	return isViewerVisible;
	}
	
	/**
	 * Changes only the flag. The view picks up the change the next time syncViewerVisibility or
	 * syncActualFrameToViewer runs.
	 */
	public void setVisibleValue(boolean isVisible) {
		this.isViewerVisible = isVisible;
	}
	
	/**
	 * Sub-classes should override this to read any additional values from modal
	 */
	public void readVisibieValueFromModel() {
		// A controller is visible only when both the node definition and the node say so. A
		// missing definition or node counts as visible, so a definition marked visible on a hidden
		// node gives false.
		RWNodeDef def = (null == getRwNode()? null : getRwNode().getNodeDef());
		boolean visible = ((null == def? true : def.isVisible())
								&& (null == rwNode? true : rwNode.isVisible()));
		this.isViewerVisible = visible;
	}
    
    //lifecycle
    public void createViewer() {
        
    }
    
    /**
     * loadModelDownward calls this at most once while isModelLoaded stays true.
     */
    public void loadModel() {
        
    }
    
    /**
     * loadModelDownward calls this from its end runnable, after this controller's own load and
     * every dispatched child's subtree have finished. The counter posts that runnable to the main
     * thread, or runs it inline when the counter reaches zero there.
     */
    public void populateViewerContent() {
    	
    }
    
    /**
     * Determines sizes of child viewers. For a container viewer, should call measure recursively to get sizes of its descendants.
     * <br><br>
     * Must call requestMeasure() after explicitFrames have been changed. <br>
     * In models for layout controllers, if there are child widgets without an explicit frame, 
     * must set measuredFrames and call setMeasuredFrame() for the child viewers.
     */
    public void measure() {
    	// The explicit frame is copied only when no measured frame exists yet, so a measured frame
    	// that a parent layout set earlier wins. Copying also keeps later edits from changing the
    	// explicit frame.
    	if (getExplicitFrame() != null && getMeasuredFrame() == null)
    		setMeasuredFrame(new RectF(getExplicitFrame()));
    }
    
    /**
     * Moves child viewers to position. For a container viewer, should call align recursively to move its descendants into position.
     * <br><br>
     * Before calling align, relationships among viewer sizes should be final and no more changes to measuredFrame are allowed down the subtree. 
     */
    public void align() {
    	// When no measured frame exists, the previous actual frame is kept, but the viewer is
    	// still synced.
    	if (getMeasuredFrame() != null)
    		setActualFrame(new RectF(getMeasuredFrame()));
    	syncActualFrameToViewer();
    }
    
    //controller overrides
    public void requestMeasure() {
    	// Only this controller and its direct children are invalidated here. The upward recursion
    	// then makes each ancestor invalidate itself and its own children, which covers this
    	// controller's siblings too, but not grandchildren.
    	setFrameValid(false);
    	if (this instanceof ViewerContainerController){
    		List<IViewerController> lChildControllers = ((ViewerContainerController)this).getChildControllers();
    		for (IViewerController childController : lChildControllers) {
    			childController.setFrameValid(false);
    		}
    	}
    	IViewerContainerController lParentContainerController = getParentController();
    	if (lParentContainerController != null)
    		getParentController().requestMeasure();
    }
    
    /**
     * Controller syncs its visibility attribute to the viewer.
     */
    @Override
    public void syncViewerVisibility() {
    	if(null != getViewer()) {
        	View viewer = (View) getViewer();
        	// GONE is used rather than INVISIBLE, so a hidden viewer takes no space in its
        	// parent's layout. The setter is skipped when the value already matches.
        	int visibiltyValue = this.isViewerVisible() ? View.VISIBLE : View.GONE;
        	if(viewer.getVisibility() != visibiltyValue ) {
    			viewer.setVisibility(visibiltyValue);
    		}
    		
    	}
    }
    
	@Override
	@SuppressLint("NewApi")
	public float getElevationInPixels() {
		// Returns zero before Lollipop because view elevation does not exist on those platforms.
		return Utils.hasLollipop() ? FormatUtils.getDefaultElevationInPixels(getContext()) : 0;
	}

	@Override
	@SuppressLint("NewApi")
	public void setElevationInLollipop() {
		View viewer = (View)getViewer();
		if (viewer != null && Utils.hasLollipop()) {
			// Elevation is set only when it differs, and the target value is recomputed on each
			// call.
			if (viewer.getElevation() != getElevationInPixels()) {
				viewer.setElevation(getElevationInPixels());
			}
		}
	}
	
   /**
     * Subclasses that keep model data should override this to release it.
      */
    public void clearLoadedModel() {
        
    }

	public int getPixelScaledHeight() {
		// The frame is converted to global coordinates, then top and bottom are scaled and rounded
		// separately and subtracted. Two frames that share an edge therefore get the same pixel
		// edge. For example, scaled edges at 10.4 and 30.4 give a height of 30 - 10 = 20, and a
		// sibling that starts at 30.4 begins at 30.
		int lHeight = 0;
		if (getActualFrame() != null) {
			// convert to global coordinates before rounding
			RectF lActualFrame = new RectF(getActualFrame());
			IViewerController lParentController = getParentController();
			// Climbs to the root and adds each ancestor's top-left offset. An ancestor with no
			// actual frame adds nothing.
			while ( lParentController != null ) {
				RectF lParentFrame = lParentController.getActualFrame();
				if ( lParentFrame != null ) {
					lActualFrame.offset(lParentFrame.left, lParentFrame.top);
				}
				lParentController = lParentController.getParentController();
			}
			
			lHeight = Math.round(FormatUtils.backendPixelsToPixelsScaled(lActualFrame.bottom, this)) - Math.round(FormatUtils.backendPixelsToPixelsScaled(lActualFrame.top, this));
		}
		return lHeight;
	}

	public int getPixelScaledTop(){
		int lTop = 0;
		if (getActualFrame()!=null) {
			// convert to global coordinates before rounding
			RectF lActualFrame = new RectF(getActualFrame());
			// The difference between the global top and the saved local top is the sum of the
			// ancestors' offsets. Rounding the global top and that offset separately keeps the
			// local top consistent with where the parent's edge rounds to. For example, a scaled
			// offset of 10.6 and a scaled global top of 25.9 give 26 - 11 = 15, whereas rounding
			// 15.3 directly would give 15 only by chance.
			float lSelfTop = lActualFrame.top;
			IViewerController lParentController = getParentController();
			while (lParentController != null) {
				RectF lFrame = lParentController.getActualFrame();
				if(null != lFrame) {
					lActualFrame.offset(lFrame.left, lFrame.top);
				}
				lParentController = lParentController.getParentController();
			}
			lTop = Math.round(FormatUtils.backendPixelsToPixelsScaled(lActualFrame.top, this))  - Math.round( FormatUtils.backendPixelsToPixelsScaled(lActualFrame.top - lSelfTop, this));
		}
		return lTop;
	}
	
	/**
	 * AndroidSpecific: sync actual to rootView's frame.
	 * Note: may subclasses could do additional work when controller's actual frame would be set to viewer/native view
	 */
	public void syncActualFrameToViewer(){
		// Visibility is synced first because hidden viewers skip the frame sync below, and a newly
		// hidden viewer must still become GONE.
		syncViewerVisibility();	// visibility affects viewport
		// A controller with no parent, or a hidden one, gets no layout params. The params are
		// written into the container the parent gives for this child.
		if(null != getViewer() && null != getParentController() && this.isViewerVisible()) {
			IViewerContainerController lParentController = getParentController();
			Utils.syncViewerFrameWithLayoutParams(getViewer(), 
					(ViewGroup) lParentController.getViewerContainerForChildController(this), lParentController);
			// When a viz container is in use, its inner child gets the same size as well.
			if(this.needVizContainer())
				syncActualFrameToVizChild();
		}
	}
    
    //event handling
    
    /**
     * Return true if this controller registers itself to the commander.
     */
    public boolean shouldRegisterSelfToCommander() {
    	// Returning false skips registration in the constructor, but destroyController still calls
    	// the commander's unregister method.
    	return true;
    }
    /**
     * Nodekeys belongs to this controller
     * EG: The controller has 3 widgets, which node keys are A, B, and C.
     * Then the list should return:
     * A
     * B
     * C
     */
    public ArrayList<String> getNodeKeys() {
        // By default the list holds only this controller's own node key. The node must not be null
        // here.
        ArrayList<String> result = new ArrayList<String>();
        	result.add(rwNode.getKey());
        return result;
    }
    
    public void handleEvent(HashMap<String,Object> eventInfo) {
        if (eventInfo != null) {
            // The callback is stored under a fixed key. A value of some other type there throws
            // ClassCastException, and a null map or a missing key does nothing.
            HandleEventCallback lCallback = (HandleEventCallback)eventInfo.get("HANDLE_EVENT_CALLBACK");
            if (lCallback != null)
            	lCallback.notifyAllHandleEventPhases(this);
        }
    }
    
    /**
     * Set flag whether each controller need to updateMeasuredFrame 
     *
     */
    public void onDeviceDidRotate(final Runnable completionRunnable, boolean shouldRunCompletionRunnable) {
    	// The model rect is copied, and the old visibility is saved before visibility is re-read
    	// from the model, so both can be compared with the values after rotation.
    	RectF modelRect = (null == getRectFromModel()? null : new RectF(getRectFromModel()));
    	boolean lVisiblity = isViewerVisible();
    	boolean propertiesChanged = false;
    	boolean needSetFrameInVialidDownward = false;
    	
    	readVisibieValueFromModel();	// call this before comparing to local value
    	// The rects are compared as integers, so sub-pixel differences do not count as a change.
    	// Only a width change, not a pure move or height change, also invalidates the descendants
    	// below.
    	if(null != modelRect && !Utils.isRectFEqualAsInt(modelRect, getExplicitFrame())) {
    		if(modelRect.width() != getExplicitFrame().width()) {
    			needSetFrameInVialidDownward = true;
    		}
    		// The explicit and measured frames are both reset to the model rect before
    		// requestMeasure. measure() will therefore keep this rect and not copy an older
    		// explicit frame.
    		setExplicitFrame(modelRect);
    		setMeasuredFrame(new RectF(modelRect));
    		requestMeasure();
    		propertiesChanged = true;
    	}
    	
    	// A visibility flip needs a re-measure, so requestMeasure is called unless the rect branch
    	// already called it. Descendants are invalidated in either case.
    	if(lVisiblity != isViewerVisible()) {
    		if(!propertiesChanged) {
    			requestMeasure();
        		propertiesChanged = true;
    		}
			needSetFrameInVialidDownward = true;
    	}
    	
    	if(needSetFrameInVialidDownward && this instanceof ViewerContainerController) {
    		((ViewerContainerController)this).setFrameValidDownward(false);
    	}
    	
    	// if properties haven't changed, still sync the actual frame in case the frame is reset
    	if(!propertiesChanged) {
    		// When neither the frame nor the visibility changed, the existing actual frame is
    		// pushed to the viewer again, in case the view's layout was reset.
    		syncActualFrameToViewer();
    	}
    	
    	// The completion runs synchronously, and only when the caller asks for it.
    	if(shouldRunCompletionRunnable && null != completionRunnable)
    		completionRunnable.run();
    }
    
    /**
     * Called by the cluster controller, under its lock, whenever it broadcasts a screen-rect
     * change.
     */
    public void onScreenRectDidChanged() {
    	//subclass override
    }
    
    public void onScreenRectDidEndChange() {
    	//subclass override
    }
    

	/**
	 * The bit is set before joining the cluster, so setParentController can see it and rejoin the
	 * nearest cluster after the controller is attached or moved.
	 */
	public void registerForScreenRectChange() {
		controllerRegisitionFlags |= SCREEN_RECT_REGISITION_MASK;
		addToUpperScreenRectCluster();
	}

	public void unregisterForScreenRectChange() {
		// Clearing the bit first lets the cluster drop itself from its own cascade once its list
		// becomes empty.
		controllerRegisitionFlags &= ~SCREEN_RECT_REGISITION_MASK;
		removeFromUpperScreenRectCluster();
	}
	
	@Override
	public void onBlankSpaceTapped() {
		// subclass should override
	}
	
	@Override
	public void registerForBlankSpaceTaps() {
		// Joins the nearest separator, starting with this controller. If there is no separator
		// above, only the bit is set.
		controllerRegisitionFlags |= BLANK_TAP_REGISITION_MASK;
		ViewerController lController = getUpperBlankSpaceTapSeparator();
		if( null != lController)
			lController.addBlankTapListeningController(this);
	}
	
	@Override
	public void unregisterForBlankSpaceTaps() {
		controllerRegisitionFlags &= ~BLANK_TAP_REGISITION_MASK;
		ViewerController lController = getUpperBlankSpaceTapSeparator();
		if( null != lController)
			lController.removeBlankTapListeningController(this);
	}
    
	@Override
	public void destroyController() {
		// Rendering is cancelled first so that any loadModelDownward still running stops
		// dispatching and loading. The commander and its destroy listeners are told before the
		// viewer is torn down.
		isDestroyed = true;
        setRenderingCanceled(true);
        commander.unRegisterViewerContoller(this);
        commander.notifyControllerDestroyListeners(this);
        //deallocate viewer on the UI thread
        if (null != getViewer() && getActivity() != null) {
        	// The viewer is destroyed on the UI thread because views may only be touched there.
        	// getViewer() is read again when the runnable runs, not when it is posted.
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getViewer().destroyViewer();
				}
			});
        }
        
        // Unregistering happens only when the matching bit is set, so cluster and separator lists
        // lose this controller only if it actually joined them.
        if (didRegisterForScreenRect()) {
        	unregisterForScreenRectChange();
		}
        
        if( didRegisterForBlankSpaceTaps() ) {
        	unregisterForBlankSpaceTaps();
        }
    }
    
    /**
     * Note: call if the controller dealloc memory
     * In general, should clear data stored in controller's instance variables
     */
    public void clearPopulatedViewerContent() {
    }

    /**
     * Decides whether the viewer is on screen by checking whether its frame, moved to the origin, intersects the screen rect.
     * @param iScreenRect screen info
     * @return whether the viewer is on screen or not
     */
    public boolean updateViewerOnScreenStatus(RectF iScreenRect) {
        // When either rect is missing, the controller counts as on screen. The frame is moved to
        // the origin, so only its size is tested against the screen rect. For example, a 100x50
        // frame at (500,500) becomes (0,0,100,50) and overlaps a screen of (0,0,320,480).
        boolean lIsOnScreen = true;
        RectF lSelfRect = getActualFrame();
        if (lSelfRect != null && iScreenRect != null) {
        	lSelfRect = new RectF(lSelfRect);
        	lSelfRect.offsetTo(0, 0);
            lIsOnScreen = lSelfRect.intersects(iScreenRect.left,iScreenRect.top,iScreenRect.right,iScreenRect.bottom);
        }
        setViewerOnScreen(lIsOnScreen);
        return lIsOnScreen;
    }

    /**
     * Remove from parent
     */
    public void removeFromParentController() {
        // Does nothing when the controller has no parent.
        if (getParentController() != null)
        	getParentController().removeChildController(this);
    }
    /**
     * Return rootViewerController for the document no matter of controller hierarchy
     */
    public RootViewerController getRootViewerController() {
    	// Reaches the root through the commander rather than by climbing parents, so the answer
    	// does not depend on whether this controller is attached.
    	return getCommander().getRootViewerController();
    }
    /**
     * Return the rootMost controller of the current controller.
     * @return the rootMost controller of the current controller.
     */
    public IViewerController getRootMostController() {
        // Returns this controller itself when it has no parent.
        IViewerController lViewerController = this;
        IViewerContainerController lParent = lViewerController.getParentController();
        
        while (lParent != null) {
            lViewerController = lParent;
            lParent = lViewerController.getParentController();
        }

        return lViewerController;
    }
    
    public IViewerContainerController getParentController() {
    	return this.parentController;
    }
    
    /**
     * @return nearest parent viewerContainer of current controller if have, else return null;
     * */
    public IViewerContainer getNearestNonNullParentViewerContainer(){
    	IViewerContainerController lVC = getParentController();
    	IViewerContainer lViewer = null;
    	while (null != lVC) {
    		// Each ancestor is asked for the container it uses for this controller, not for the
    		// intermediate child. The first non-null answer wins, and null is returned if no
    		// ancestor has one.
    		lViewer = lVC.getViewerContainerForChildController(this);
    		if(null != lViewer) {
    			break;
    		}
    		lVC = lVC.getParentController();
    	}
    	return lViewer;
    }
    
    /**
     * Check whether the current controller is the descendant of controller iViewerContainerController.
     * Note: the controller is take itself as its own's descendant.
     * @param iViewerContainerController ViewerContainerController
     * @return whether the current controller is the descendant of controller iViewerContainerController
     */
    public boolean isDescendantOfController(IViewerContainerController iViewerContainerController) {
        boolean lIsDesc = false;

        // Comparison uses equals. A null argument never matches, so the loop climbs to the root
        // and returns false.
        if (!this.equals(iViewerContainerController)) {
            IViewerContainerController lVC = this.getParentController();
    
            while (lVC != null) {
                if (lVC.equals(iViewerContainerController) == true)
                    return true;
                else
                    lVC = lVC.getParentController();
            }
        }
        else {
            lIsDesc = true;
        }
    
        return lIsDesc;
    }

    /**
     * Get ancestors controller list (from current parent controller to iViewerContainerController)
     * Note : the list will not contain itself, if the current controler is the descendant of controller iViewerContainerController
     * If currrent controller is not the descendant of controller iViewerContainerController, the list will contain all the super controller
     */
    public List<IViewerContainerController> getAnscetorsEndingWithController(IViewerContainerController iViewerContainerController) {
        // The list starts at the direct parent and ends with the target when the target is an
        // ancestor. For example, with this C, parent B, grandparent A and target A, the result is
        // [B, A]. When the target is not an ancestor, the list holds every ancestor up to the
        // root.
        IViewerContainerController lVC = this.getParentController();
        List<IViewerContainerController> lList = new ArrayList<IViewerContainerController>();
        
        while (lVC != null) {
            lList.add(lVC);
        	if (lVC.equals(iViewerContainerController) == true)
                break;
            else
            	lVC = lVC.getParentController();
        }
        
        return lList;
    }
    
    /**
     * @return whether the current controller or any of its SuperControllers is within the panel stack like Info Window.
     */
    public boolean isInsidePanelStackAsInfoWindow() {
    	return (getInfoWindowContainsSelf() != null);
    }
    /**
     * @return InfoWindowViewerController that contains self
     */
    public InfoWindowViewerController getInfoWindowContainsSelf() {
    	InfoWindowViewerController lInfoWindowViewerController = null;
    	
    	// The search starts at this controller, so a panel stack that is itself an info window
    	// returns its own info window controller. The nearest match wins.
    	for (IViewerController lController = this; lController != null; lController = lController.getParentController()) {
    		if ((lController instanceof PanelStackViewerController) && ((PanelStackViewerController)lController).isPanelStackAsInfoWindow()) {
    			lInfoWindowViewerController = ((PanelStackViewerController)lController).getInfoWindowViewerController();
    			break;
    		}
    	}
    	
    	return lInfoWindowViewerController;
    }
    
    /**
     * may override in subclass
     * @return the viewer as a View, or null if it isn't one
     */
    @Override
	public View getPassthroughViewForInfoWindowTriggeredBySelf() {
		IViewer lViewer = getViewer();
		// Returns null when the viewer is not a View.
		return (lViewer instanceof View)? (View)lViewer : null;
	}
	
    /**
     * @return current controller's rect in rootMostController's coordinate system
     */
    public RectF getScreenRectF() {
    	RectF screenRect = null;
    	// The root's screen rect is its actual frame moved to the origin. Every other controller
    	// takes a fresh copy of that rect from the root and has it offset down through each
    	// ancestor. The root must be a container controller for the cast to succeed.
    	IViewerController lRootController = getRootMostController();
    	if(lRootController != this) {
    		screenRect = convertRectFromAncestorController(lRootController.getScreenRectF(),(IViewerContainerController) lRootController);
    	} else {
    		RectF lActualFrame = getActualFrame();
    		if(null != lActualFrame) {
    			screenRect = new RectF(lActualFrame);
    			screenRect.offsetTo(0, 0);
    		}
    	}
    	return screenRect;
    }
  
    /**
     * Traverse from this controller down to its descendants, calling loadModel() on controllers whose model isn't loaded yet.
     *
     * @param populateContent
     *      whether to populate the viewer content from the model after loading
     * @param ignoreOffScreenController
     *      YES, model loading and content populating will be ignored for offScreen controllers.
     *      NO, model loading and content populating are always carried out for all offScreen and onScreen controllers.
     * @param oLoadedControllers
     *      A list of controllers of which loadModel() were actually called.
     * @param completionTask
     *      completion task will be run on the main thread, after all controllers complete loadModel.
     */
    public void loadModelDownward(final Runnable completionTask, 
    		final boolean populateContent, final boolean ignoreOffScreenController, final List<IViewerController> oLoadedControllers) {
    	// Cancelled controllers, hidden controllers, and off-screen controllers when off-screen
    	// ones are ignored end right away. completionTask runs on the calling thread, nothing
    	// loads or populates, and the children are not visited.
    	if (isRenderingCanceled() || (ignoreOffScreenController && !this.isViewerOnScreen()) || !isViewerVisible()) {
    		//hidden controllers will not be loaded
    		completionTask.run();
    	}
    	else {
    		//a list of child controllers
    		List<IViewerController> lCopyCs = null;
    		int lNumberOfChild = 0;
    		
            if (this instanceof IViewerContainerController)
            {
                // The children are copied, and the count is taken from the copy, so the counter
                // below matches the list actually walked even if the children change during the
                // traversal.
                lNumberOfChild = ((IViewerContainerController)this).getChildControllers().size();
                if (lNumberOfChild != 0)
                {
                	// copy is needed to avoid possible coruption that occurs on child array (modification or iteration)
                	lCopyCs = ((IViewerContainerController)this).copyChildControllers();
	                lNumberOfChild = lCopyCs.size();
                }
            }
            
            if (ignoreOffScreenController && !this.isViewerOnScreen()) {
            	//if offScreen, don't call loadModel or populateViewerContent 
            	//just return with completionTask called.
        		completionTask.run();
        	}
            else {
                Runnable lEndRunable;
                
                // Without population, or when content is already populated, the caller's
                // completion becomes the end runnable. Otherwise a wrapper populates the content,
                // sets the flag and then calls the completion.
                if (!populateContent || (true == populateContent && this.isViewerContentPopulated())) {
                	// no populate contents
                	lEndRunable = completionTask;
                }
                else {
			        lEndRunable = new Runnable() {
			   
			            @Override
			            public void run() {
			                //populate viewer's content
				            PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
				            // The populate step is timed separately from the model load, so the
				            // diagnostics can tell the two phases apart.
				            pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.CONTROLLINGPOPULATINGCONTENTS, ViewerController.this);
			                ViewerController.this.populateViewerContent();
			                ViewerController.this.setViewerContentPopulated(true);
				            pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.CONTROLLINGPOPULATINGCONTENTS, ViewerController.this);
	                        if (completionTask != null) {
	                        	completionTask.run();
	                        }
	                    }
	            };
                }
                // The count is one for this controller's own load plus one per child. For example,
                // three children start the count at 4, and the end runnable fires after this
                // controller's decrement and all three child reports.
                final ZeroTriggerCounter lCounter = new ZeroTriggerCounter( lNumberOfChild + 1, lEndRunable);
				PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
				pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.CONTROLLERLOADINGMODEL, this);
	    	    // The model is loaded at most once, and the flag is set before loadModel runs.
	    	    // oLoadedControllers receives only the controllers whose loadModel actually ran
	    	    // during this traversal.
	    	    if (!isRenderingCanceled() && (ignoreOffScreenController && isViewerOnScreen() || !ignoreOffScreenController) && isViewerVisible() && !this.isModelLoaded()) {
		    	    this.setModelLoaded(true);
				    this.loadModel();
				    if (oLoadedControllers != null) {
				    	oLoadedControllers.add(this);
				    }
	    	    }
	    	    pd.performanceEventFinishes(PerformanceDiagnosis.PerformanceType.CONTROLLERLOADINGMODEL, this);
	    	    // This controller's share is released before any child is dispatched. With no
	    	    // children the count reaches zero here, and the end runnable goes to the main
	    	    // thread at once.
	    	    lCounter.decrement();
	    	    //propagate to children
	    	    if (lNumberOfChild > 0) {
	    	    	for (final IViewerController iViewerController : lCopyCs) {
	    	    		// Each eligible child runs its own loadModelDownward on the shared
	    	    		// executor. That traversal's completion decrements this counter, so this
	    	    		// controller populates only after every dispatched child's whole subtree
	    	    		// has finished.
	    	    		if (!isRenderingCanceled() && (!ignoreOffScreenController || iViewerController.isViewerOnScreen()) && iViewerController.isViewerVisible()) {
	    	    			Runnable lAChildRunnable= new Runnable() {
								@Override
								public void run() {
									Runnable lAChildEndRunnable = new Runnable() {
										@Override
										public void run() {
											lCounter.decrement();
										}
									};
									iViewerController.loadModelDownward(lAChildEndRunnable, populateContent, ignoreOffScreenController, oLoadedControllers);
								}
	    	    			};
	    	    			runRunnableInParallel(lAChildRunnable);
	    	    		} else {
	    	    			// A child that is skipped still releases its share, so the count can
	    	    			// reach zero without it.
	    	    			lCounter.decrement(); // a hack for non-loaded modelcontroller, so that parent group view controller can still be loaded.
	    	    		}
	    	    		
	    	    	}
	    	    }
        	}
    	}
    }
    
    /**
     * Counts down from a fixed total with an AtomicInteger, so exactly one decrement sees zero and
     * triggers the completion. It is an inner class because it uses the outer controller's helpers
     * to run that completion. Decrementing below zero never triggers anything again.
     */
    public class ZeroTriggerCounter {
    	AtomicInteger leftCount ;
    	AsyncTask<Void,Void,Void> completionTask;
    	Runnable mainThreadCompletionRunnable;
    	
    	/**
    	 * With this constructor the main-thread runnable stays null, so at zero only the AsyncTask
    	 * starts, because runRunnableInMainThread ignores null.
    	 */
    	public ZeroTriggerCounter(int leftCount,
    			AsyncTask<Void, Void, Void> completionTask) {
			super();
			this.leftCount = new AtomicInteger(leftCount);
			this.completionTask = completionTask;
		}
    	
    	public ZeroTriggerCounter(int leftCount,
    			Runnable completionTask) {
			super();
			this.leftCount = new AtomicInteger(leftCount);
			this.mainThreadCompletionRunnable = completionTask;
		}

		public void decrement() {
			int lLeft = this.leftCount.decrementAndGet();
			if (lLeft == 0) {
				if (null != this.completionTask) {
					runAsyncTaskInParallel(this.completionTask);
				}
				// When the count reaches zero on the main thread, the runnable runs inline inside
				// this decrement. From any other thread it is posted to the activity's UI thread.
				runRunnableInMainThread(mainThreadCompletionRunnable);
			}
		}
    	
    }
    
    //Utility
    public void runAsyncTaskInParallel(final AsyncTask<Void, Void, Void> iTask) {
    	if (iTask != null) {
    		// AsyncTask must be started from the UI thread, so execution is posted there.
    		// THREAD_POOL_EXECUTOR lets the task run alongside others instead of serially. The
    		// commander must have an activity.
    		Activity lActivity = getCommander().getDocumentViewerActivity();
    		final Executor lExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    		
    		lActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				iTask.executeOnExecutor(lExecutor, (Void)null);
    			}
    		});
    	}
    }
    
    public void runRunnableInParallel(final Runnable runnable) {
    	if (null != runnable) {
    		// All parallel work in this class goes through the one executor that the controller
    		// factory supplies.
    		Executor lExecutor = ViewerControllerFactory.getExecutorService();
    		lExecutor.execute(runnable);
    	}
    }

    public void runRunnableInMainThread(final Runnable runnable) {
    	if (null != runnable) {
    		// Already on the main thread, the runnable runs at once. Otherwise it needs the
    		// commander's activity to post it.
    		if(Utils.isMainThread())
    			runnable.run();
    		else {
    			Activity lActivity = getCommander().getDocumentViewerActivity();
    			lActivity.runOnUiThread(runnable);
    		}
    	}
    }
    
    //implement debuggable
	public void printSubtree(StringBuilder out) {
		// Builds a header line for this controller, then recurses into its children, and prints
		// the whole buffer to standard output.
		printSubtree(this, this, out);
		System.out.println(out.toString());
	}
	
	// Traverse self's viewer tree and add to Stringbuilder
	@Override
	public void printSubview(StringBuilder out) {
		printSubview(this, this, out);
		System.out.println(out.toString());
	}
	
	public void printSubtree(IViewerController iController, IViewerController iRootController, StringBuilder out) {
		List<IViewerController> lChildController = null;
		// "child." is used for zero or one child and "children." for two or more, and the dumps
		// below apply the same rule.
		if (iRootController instanceof IViewerContainerController)
			 lChildController = ((IViewerContainerController) iRootController).getChildControllers();
		int lNumSubControllers = (null == lChildController? 0 : lChildController.size());
		out .append(String.format(
				"RootMostController has %d %s, Controller:%s \t Viewer:%s explicitFrame:%s measuredFrame:%s actualFrame:%s onScreen:%b renderScaleRatio:%f pinchZoomFactor:%f visible:%b\n" ,
				lNumSubControllers, ((lNumSubControllers < 2) ? "child.   " : "children."),
				iRootController.toString(),
				(iRootController.getViewer() == null ? "null" : iRootController.getViewer().getClass().getName()),
				((iRootController.getExplicitFrame() == null) ? "null" : iRootController.getExplicitFrame().toShortString()),
				((iRootController.getMeasuredFrame() == null) ? "null" : iRootController.getMeasuredFrame().toShortString()),
				((iRootController.getActualFrame() == null) ? "null" : iRootController.getActualFrame().toShortString()),
				iRootController.isViewerOnScreen(), iRootController.getRenderScaleRatio(),iRootController.getPinchZoomFactor(),
				iRootController.isViewerVisible()));
		ControllerPrintingInOutParams lLocalParams = new ControllerPrintingInOutParams(); 
		// A fresh count object collects the recursive total, which excludes the root controller
		// itself.
		printSubtree(iController, iRootController, 0, lLocalParams, out);
		out.append(String.format("Total controller number is:%d.\n", lLocalParams.totalControllerNum));
	}
	
	public void printSubview(IViewerController iController, IViewerController iRootController, StringBuilder out) {
		IViewer rootView = iRootController.getViewer();
		// A viewer that is not a ViewGroup keeps a subview count of zero, because the failed cast
		// is caught. The viewer must still be a View for the casts below.
		if(rootView == null) return;
		
		int lNumSubviews = 0;
		ViewGroup rootViewGroup = null;
		try {
			rootViewGroup = (ViewGroup)rootView;
			lNumSubviews = rootViewGroup.getChildCount();
		}
		catch(ClassCastException ce) {}
		
		int lVisibility = ((View)rootView).getVisibility();
		ViewGroup.LayoutParams lLayoutParams = ((View)rootView).getLayoutParams();
		boolean lIsSimplified = false;
		if(rootView instanceof SimpleRelativeLayout) {
			lIsSimplified = ((SimpleRelativeLayout)rootView).isSimplified();
		}
		
		out .append(String.format(
				"RootMostViewer has %d %s, Viewer: %s\t left:%d top:%d\t\tpadding left:%d,right:%d,top:%d,bottom:%d\t "
				+ " LayoutParams width*height: %s*%s\t Actual width*height: %s*%s\t IsSimplifiedRelativeLayout:%s\t Visibility: %s\n" ,
				lNumSubviews, ((lNumSubviews < 2) ? "subview.   " : "subviews."),
				rootView == null ? "null" : rootView.getClass().getName(),
				((View)rootView).getLeft(),
				((View)rootView).getTop(),
				((View)rootView).getPaddingLeft(),
				((View)rootView).getPaddingRight(),
				((View)rootView).getPaddingTop(),
				((View)rootView).getPaddingBottom(),
				
				lLayoutParams == null? "null" : ( lLayoutParams.width < 0 ? 
						(lLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent" : "wrap_content") :
							String.valueOf(lLayoutParams.width)),
				lLayoutParams == null? "null" : (lLayoutParams.height < 0? 
						(lLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent" : "wrap_content") :
							String.valueOf(lLayoutParams.height)),
				
				String.valueOf(((View)rootView).getWidth()),
				String.valueOf(((View)rootView).getHeight()),
				String.valueOf(lIsSimplified),
				(lVisibility == View.VISIBLE)? "VISIBLE" : ((lVisibility == View.INVISIBLE) ? "INVISIBLE" : "GONE")
				));
		ViewerPrintingInOutParams lLocalParams = new ViewerPrintingInOutParams(); 
		if(rootViewGroup != null) {
			printSubview(rootViewGroup, rootViewGroup, 0, lLocalParams, out);
		}
		out.append(String.format("Total viewer number is:%d.\n", lLocalParams.totalViewerNum));
	}
	
	/**
	 * A mutable holder lets each recursive call hand its controller count back to its caller.
	 */
	private class ControllerPrintingInOutParams {
		public int totalControllerNum = 0;
	}
	
	// Traverse self's controller tree and add to Stringbuilder
	private void printSubtree(IViewerController iController, IViewerController iRootController, 
            int iIndent, ControllerPrintingInOutParams outParams, StringBuilder out) {
            // Each level prints its children prefixed with one '@' per depth, numbered as "i of
            // n", and then recurses. For example, a root with two children that each have one
            // child reports a total of 4.
            List<IViewerController> lChildController = null;
            if (iController instanceof IViewerContainerController)
    			 lChildController = ((IViewerContainerController) iController).getChildControllers();
            int lNumSubControllers = (null == lChildController? 0 : lChildController.size());
            
            for(int i = 0; i < lNumSubControllers; i++) {
            	IViewerController lController = lChildController.get(i); 
            	int lNumChildren = 0;
    			if (lController instanceof IViewerContainerController)
    				 lNumChildren = ((IViewerContainerController) lController).getChildControllers().size();

            	for(int j = 0; j < iIndent ; j++ ) {
            		out.append("@");
            	}

            	out .append(String.format(
            			"%d of %d, \t%d %s %s \t Viewer:%s explicitFrame:%s measuredFrame:%s actualFrame:%s onScreen:%b renderScaleRatio:%f pinchZoomFactor:%f visible:%b\n" ,
            			i + 1, lNumSubControllers,
            			lNumChildren, ((lNumChildren < 2) ? "child.   " : "children."), 
            			lController.toString(),
            			(lController.getViewer() == null ? "null" : lController.getViewer().getClass().getName()),
            			((lController.getExplicitFrame() == null) ? "null" : lController.getExplicitFrame().toShortString()),
            			((lController.getMeasuredFrame() == null) ? "null" : lController.getMeasuredFrame().toShortString()),
            			((lController.getActualFrame() == null) ? "null" : lController.getActualFrame().toShortString()),
            			lController.isViewerOnScreen(), lController.getRenderScaleRatio(),lController.getPinchZoomFactor(),
            			lController.isViewerVisible()));
            	
            	outParams.totalControllerNum++;
            	
            	// Each child's subtree is counted into a fresh holder and then added to this
            	// level's total.
            	ControllerPrintingInOutParams lLocalParams = new ControllerPrintingInOutParams(); 
            	printSubtree(lController, iRootController, iIndent + 1, lLocalParams, out);
            	outParams.totalControllerNum += lLocalParams.totalControllerNum;
            }
	}
	
	// Traverse self's viewer tree and add to Stringbuilder
	private void printSubview(ViewGroup iViewGroup, ViewGroup iRootViewGroup, 
            int iIndent, ViewerPrintingInOutParams outParams, StringBuilder out) {
		
            // Views are walked like the controller dump above, using the Android view hierarchy
            // rather than controllers. Only ViewGroups are descended into.
            int lNumSubviews = iViewGroup.getChildCount();
            
            for(int i = 0; i < lNumSubviews; i++) {
            		ViewGroup lViewGroup = null;
                	View lView = iViewGroup.getChildAt(i);
                	int lNumChildren = 0;
                	ViewGroup.LayoutParams lViewLayoutParams = lView.getLayoutParams();
                	int lVisibility = lView.getVisibility();
                	try {
                		lViewGroup = (ViewGroup)lView;
                		lNumChildren = lViewGroup.getChildCount();
                	}
                	catch(ClassCastException ce) {}
                	
                	boolean lIsSimplified = false;
            		if(lView instanceof SimpleRelativeLayout) {
            			lIsSimplified = ((SimpleRelativeLayout)lView).isSimplified();
            		}

                	for(int j = 0; j < iIndent ; j++ ) {
                		out.append("@");
                	}
                	
                	int lLeftMargin = 0, lTopMargin = 0;
                	// Margins appear only for MarginLayoutParams and show as 0 otherwise.
                	if(lViewLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            			lLeftMargin = ((ViewGroup.MarginLayoutParams)lViewLayoutParams).leftMargin;
            			lTopMargin = ((ViewGroup.MarginLayoutParams)lViewLayoutParams).topMargin;
            		}

                	out .append(String.format(
                			"%d of %d, \t%d %s Viewer:%s\t left:%d top:%d\t\tpadding left:%d,right:%d,top:%d,bottom:%d\t "
                			+ " LayoutParams width*height: %s*%s\t leftMargin:%d topMargin:%d Actual width*height: %s*%s\t IsSimplifiedRelativeLayout:%s\t Visibility: %s\n" ,
                			i + 1, lNumSubviews,
                			lNumChildren,
                			((lNumChildren < 2) ? "child.   " : "children."), 
                			lView.getClass().getName(),
                			lView.getLeft(),
                			lView.getTop(),
                			lView.getPaddingLeft(),
                			lView.getPaddingRight(),
                			lView.getPaddingTop(),
                			lView.getPaddingBottom(),
            				lViewLayoutParams == null? "null" : ( lViewLayoutParams.width < 0 ? 
            						(lViewLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent" : "wrap_content") :
            							String.valueOf(lViewLayoutParams.width)),
            				lViewLayoutParams == null? "null" : (lViewLayoutParams.height < 0? 
            						(lViewLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent" : "wrap_content") :
            							String.valueOf(lViewLayoutParams.height)),
            				lLeftMargin,
                			lTopMargin,
                			String.valueOf(lView.getWidth()),
            				String.valueOf(lView.getHeight()),
        					String.valueOf(lIsSimplified),
        					(lVisibility == View.VISIBLE) ? "VISIBLE" : 
    							((lVisibility == View.INVISIBLE) ? "INVISIBLE" : "GONE")
                			));
                	
                	outParams.totalViewerNum++;
                	
                	ViewerPrintingInOutParams lLocalParams = new ViewerPrintingInOutParams(); 
                	if(lViewGroup != null) {
                		printSubview(lViewGroup, iViewGroup, iIndent + 1, lLocalParams, out);
                	}
                	outParams.totalViewerNum += lLocalParams.totalViewerNum;
            }
	}
	
	private class ViewerPrintingInOutParams {
		public int totalViewerNum = 0;
	}
	
	//getters && setters
	public Commander getCommander() {
		return commander;
	}

	public void setCommander(Commander commander) {
		this.commander = commander;
	}
	
	public Context getContext() {
		return getActivity();
	}
	
	public Activity getActivity() {
		// Returns null when there is no commander, and getContext returns that same activity.
		return (commander != null ? commander.getDocumentViewerActivity() : null);
	}
	
	public MstrApplication getApplication() {
		Activity lActivity = getActivity();
		if (lActivity != null) {
			Application lApplication = lActivity.getApplication();
			// Returns null unless an activity exists and its application is a MstrApplication.
			if (lApplication instanceof MstrApplication) {
				return (MstrApplication) lApplication;
			}
		}
		return null;
	}
	
    /**
     * For a selector info window with a separate rootView, the current fragment can't be taken directly from the document viewer activity,
     * so it is taken from the info window instead.
     * @return currentFragment
     */
    public Fragment getFragment() {
    	Fragment lFragment = null;
    	// An info window that pops by fragment supplies its own fragment. Otherwise the document
    	// viewer activity's current fragment is used, and null is returned when the activity is
    	// missing or of another type.
    	InfoWindowViewerController lInfoWindowViewerController = getInfoWindowContainsSelf();
    	if (null != lInfoWindowViewerController && lInfoWindowViewerController.isUsingFragmentToPop()) 
    		lFragment = lInfoWindowViewerController.getPhoneInfoWinFragment();
    	else {
    		Activity lActivity = getActivity();
			if(lActivity != null && lActivity instanceof DocumentViewerActivity) {
				lFragment = ((DocumentViewerActivity)lActivity).getCurrentFragment();
			} 
    	}
    		
    	return lFragment;
    }
	
	/**
	 * From a list of controllers, finds the first controller whose class is assignable from the given class and return it.
	 * @param iClass
	 * 			The class of controller that we are using to search controller from iControllers.
	 * @param iControllers
	 * 			a list of controllers.
	 * @return the first controller whose class is assignable from the given class.
	 */
	public static IViewerController getFirstControllerOfClassFromList(Class<?> iClass, List<IViewerController> iControllers) {
		IViewerController controller = null;
		// An element matches when its runtime class is iClass or a superclass of iClass. For
		// example, with iClass B extending A, an element of class A matches and an element of a
		// subclass of B does not. A null list returns null.
		for(int i = 0; iControllers != null && i < iControllers.size(); i++) { //iControllers.get(i) is superclass of iClass
			if(iControllers.get(i).getClass().isAssignableFrom(iClass)) {
				controller = iControllers.get(i);
				break;
			}
		}
		
		return controller;
	}
	
	/**
	 * From a list of controllers, finds all controllers whose class is assignable from the given class and return them.
	 * @param iClass
	 * 			The class of controller that we are using to search controller from iControllers.
	 * @param iControllers
	 * 			a list of controllers.
	 * @return a list of controllers whose class is assignable from the given class.
	 */
	public static List<IViewerController> getAllControllersOfClassFromList(Class<?> iClass, List<IViewerController> iControllers) {
		List<IViewerController> lControllers = new ArrayList<IViewerController>();
		// Uses the same match rule as getFirstControllerOfClassFromList, but the list must not be
		// null here.
		for(int i = 0; i < iControllers.size(); i++) { // iControllers.get(i) is superclass of iClass
			if(iControllers.get(i).getClass().isAssignableFrom(iClass)) {
				lControllers.add(iControllers.get(i));
			}
		}
		
		return lControllers;
	}
	
    public RWNode getRwNode() {
        return rwNode;
    }
    public void setRwNode(RWNode rwNode) {
        this.rwNode = rwNode;
    }

	public IViewer getViewer() {
		return viewer;
	}
	public void setViewer(IViewer viewer) {
		this.viewer = viewer;
	}

	public EnumViewerControllerType getType() {
		return type;
	}
	public void setType(EnumViewerControllerType type) {
		this.type = type;
	}
	public boolean isRenderingCanceled() {
		return isRenderingCanceled;
	}
	public void setRenderingCanceled(boolean isRenderingCanceled) {
		this.isRenderingCanceled = isRenderingCanceled;
	}

	public RectF getExplicitFrame() {
		return explicitFrame;
	}

	public void setExplicitFrame(RectF explicitFrame) {
		this.explicitFrame = explicitFrame;
	}

	public RectF getMeasuredFrame() {
		return measuredFrame;
	}

	public void setMeasuredFrame(RectF measuredFrame) {
		this.measuredFrame = measuredFrame;
	}
	
	public RectF getActualFrame() {
		return actualFrame;
	}

	public void setActualFrame(RectF actualFrame) {
		this.actualFrame = actualFrame;
	}
	
	public boolean isFrameValid() {
		return isFrameValid;
	}

	public void setFrameValid(boolean isFrameValid) {
		this.isFrameValid = isFrameValid;
	}
	
	public RectF getNonNullActualOrMeasuredOrExplicitFrame() {
		// Prefers the actual frame, then the measured frame, then the explicit frame. The stored
		// reference is returned, not a copy.
		RectF lRect = (null != actualFrame? actualFrame : (null != measuredFrame? measuredFrame : explicitFrame));
		return lRect;
	}
	
	public void setParentController(IViewerContainerController iParent) {
		parentController = iParent;
		// When screen-rect registration is flagged, the controller re-joins the nearest cluster
		// found from its new position in the tree.
		if (didRegisterForScreenRect())
			registerForScreenRectChange();
	}
	 
	/**
	 * Get the top layout viewer layout controller
	 * @return LayoutViewerController
	 */
	public LayoutViewerController getTopLayoutViewerController() {
		LayoutViewerController lLayoutViewerController = null;
		ViewerController lControllerToStart = this;
		
		// A panel stack inside an info window starts its search at the info window controller, so
		// the climb follows the info window's ancestors.
		if ((this instanceof PanelStackViewerController) && ((PanelStackViewerController)this).isInsidePanelStackAsInfoWindow()) {
			lControllerToStart = ((PanelStackViewerController)this).getInfoWindowViewerController();
		}		
		
		for (IViewerController lController = lControllerToStart; lController != null; ) {
			// The starting controller itself is never tested; only its ancestors are.
			lController = lController.getParentController();
			
			if (null != lController && lController instanceof LayoutViewerController) {
				lLayoutViewerController = (LayoutViewerController)lController;
				break;
			}
		}
		
		return lLayoutViewerController;
	}
	
	/**
	 * Tell if the viewer is on screen. True: on screen. False: off screen.
	 * @return Boolean value.
	 */
	public boolean isViewerOnScreen() {
		return isViewerOnScreen;
	}

	/**
	 * Set viewer on screen or not
	 * @param isViewerOnScreen
	 */
	public void setViewerOnScreen(boolean isViewerOnScreen) {
		this.isViewerOnScreen = isViewerOnScreen;
	}
	
	/**
	 * Tell if the model is loaded or not. True: Loaded; False: Not loaded.
	 * @return
	 */
	public boolean isModelLoaded() {
		return isModelLoaded;
	}
	public void setModelLoaded(boolean isModelLoaded) {
		this.isModelLoaded = isModelLoaded;
	}
	
	/**
	 * Tell if the viewer content is populated or not.
	 * @return
	 */
	public boolean isViewerContentPopulated() {
		return isViewerContentPopulated;
	}

	public void setViewerContentPopulated(boolean isViewerContentPopulated) {
		this.isViewerContentPopulated = isViewerContentPopulated;
	}

	/**
	 * Tell if the viewer is destroyed or not.
	 * @return
	 */
	public boolean isDestroyed() {
		return isDestroyed;
	}
	
	@Override
	public void setRenderScaleRatio(float iScaleRatio) {
		scaleRatio = iScaleRatio;
	}
	
	@Override
	public float getRenderScaleRatio() {
		return scaleRatio;
	}
	
	@Override
	public float getScaleRatio() {
		// Returns the render ratio combined with the pinch factor, while getRenderScaleRatio
		// returns the render ratio alone.
		return scaleRatio * pinchZoomFactor;
	}
	
	@Override
	public void setPinchZoomFactor(float iFactor) {
		pinchZoomFactor = iFactor;
	}

	@Override
	public float getPinchZoomFactor() {
		return pinchZoomFactor;
	}
	
	@Override
	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
	}
	
	public boolean isShouldInheritScaleRatioFromParent() {
		return shouldInheritScaleRatioFromParent;
	}

	public void setShouldInheritScaleRatioFromParent(
			boolean shouldInheritScaleRatioFromParent) {
		this.shouldInheritScaleRatioFromParent = shouldInheritScaleRatioFromParent;
	}
	
	@Override
	public String toString() {
		String lNodeKey = null;
		RWNode lNode = getRwNode();
		if (lNode != null) {
			RWNodeDef lNodeDef = lNode.getNodeDef();
			if (lNodeDef != null)
				lNodeKey = lNodeDef.getNodeKey();
		}
		// Formats as "SimpleClassName:type:nodeKey", with the text "null" when the node or its
		// definition has no key.
		String lReturnString  = String.format("%s:%s:%s",  this.getClass().getSimpleName(), this.getType().toString(), lNodeKey == null ? "null" : lNodeKey);
		return lReturnString;
	}
	
	/**
	 * This method will return the NodeDef RECT
	 * Sub class should always use this method when getting the RECT to avoid the additional check for the null pointer 
	 * @return RectF
	 */
	public RectF getRectFromModel(){
		return ViewerController.getDesignedRectF(this.getRwNode());
	}
	
	/**
	 * Static implementation of getRectFromModel().
	 * @param iNode
	 * @return designed boundary defined in node file
	 */
	public static RectF getDesignedRectF(RWNode iNode) {
		RectF lRect = null;
		if (iNode != null) {
			RWNodeDef lNodeDef = iNode.getNodeDef();
			if (lNodeDef != null) {
				RWNodeFormat lFormat = lNodeDef.getFormat();
				if (lFormat != null) {
					// Turns the format's left, top, width and height into left, top, right and
					// bottom. For example, left 10, top 20, width 100 and height 50 give
					// (10,20,110,70). A null node, definition or format yields null.
					lRect = new RectF(lFormat.getLeft(), lFormat.getTop(), lFormat.getLeft() + lFormat.getWidth(), lFormat.getTop() + lFormat.getHeight());
				}
			}
		}
		return lRect;
	}
	
	// offsets the rect through each ancestor down to this controller
	RectF convertRectFromAncestorController(RectF iRectInAncestorController,IViewerContainerController iAncestorController) {
	    // Ancestors are listed from the direct parent up to the target, then applied from the top
	    // down. Each ancestor offsets the rect for the next lower one, and the direct parent
	    // offsets it for this controller. With [B, A], A offsets for B and then B offsets for
	    // this. The rect passed in is changed in place and returned, and an empty list leaves it
	    // unchanged.
	    List<IViewerContainerController> lAncestorControllers = getAnscetorsEndingWithController(iAncestorController);
	    IViewerContainerController[] parentControllerArray = new IViewerContainerController[lAncestorControllers.size()];
	    lAncestorControllers.toArray(parentControllerArray);
	    for(int i = parentControllerArray.length - 1; i > 0; i -- ) {
	    	ViewerContainerController parentController = (ViewerContainerController) parentControllerArray[i];
	    	parentController.offsetRectForChildController(parentControllerArray[i - 1], iRectInAncestorController);
	    }
	    if(parentControllerArray.length > 0 ) 
	    	((ViewerContainerController) parentControllerArray[0]).offsetRectForChildController(this, iRectInAncestorController);
	    
	    return iRectInAncestorController;
	}
	
    public boolean isScreenRectListenerCluster() {
    	return isScreenRectListenerCluster;
    }
    
    public void setScreenRectListenerCluster(boolean isScreenRectListenerCluster) {
    	this.isScreenRectListenerCluster = isScreenRectListenerCluster;
    }
    
    private boolean didRegisterForScreenRect() {
    	// Checks only the screen-rect bit, so the blank-tap bit does not affect the result.
    	return (controllerRegisitionFlags & SCREEN_RECT_REGISITION_MASK) == SCREEN_RECT_REGISITION_YES;
    }
    
	private void addToUpperScreenRectCluster() {
		IViewerController lController = getUpperScreenRectCluster();
		if ( null != lController && lController instanceof ViewerController)
			((ViewerController)lController).addScreenRectListeningController(this);
	}

	private void removeFromUpperScreenRectCluster() {
		IViewerController lController = getUpperScreenRectCluster();
		if ( null != lController && lController instanceof ViewerController)
			((ViewerController)lController).removeScreenRectListeningController(this);
	}
	
	private IViewerController getUpperScreenRectCluster() {
		// The search starts at this controller, so a cluster finds itself. The result is null when
		// no cluster is found up to the root.
		IViewerController lController = this;
		while ((lController != null) && !lController.isScreenRectListenerCluster()) {
			lController = lController.getParentController();
		}
		return lController;
	}
	
	private void addScreenRectListeningController(IViewerController iController) {
		synchronized (this) {
			// The list is created on first use, and all access is synchronized on the cluster.
			if (screenRectListenerControllers == null)
				screenRectListenerControllers = new ArrayList<IViewerController>(1);
			if (!screenRectListenerControllers.contains(iController)) {
				screenRectListenerControllers.add(iController);
				// Duplicate listeners are ignored. Because the upper search starts at the cluster
				// itself, the cluster also places itself in its own list, and the chain stops
				// there on the contains check.
				addToUpperScreenRectCluster();
			}
		}
	}
	
	private void removeScreenRectListeningController(IViewerController iController) {
		synchronized (this) {
			boolean lRemoved = false;
			if (screenRectListenerControllers != null)
				lRemoved = screenRectListenerControllers.remove(iController);
			// The cascading removal happens only when something was actually removed, the list is
			// now empty, and this controller did not register on its own.
			if (lRemoved && screenRectListenerControllers.size() == 0 && !didRegisterForScreenRect())
				removeFromUpperScreenRectCluster();
		}
	}
	
    protected void notifyScreenRectChangeToListener() {
		synchronized (this) {
			// Callbacks run while the cluster's lock is held and the list is being iterated, so a
			// callback must not add or remove listeners on this cluster.
			if (null != screenRectListenerControllers && screenRectListenerControllers.size() >= 1) {
                for (IViewerController lViewerController : screenRectListenerControllers) {
                    lViewerController.onScreenRectDidChanged();
                }
            }
		}
	}
    
	protected void notifyScreenRectChangeMayEndToListener() {
		synchronized (this) {
			if (null != screenRectListenerControllers && screenRectListenerControllers.size() >= 1) {
				for (IViewerController lViewerController : screenRectListenerControllers) {
					lViewerController.onScreenRectDidEndChange();
				}
			}
		}
	}
	
	void addBlankTapListeningController(Commander.BlankSpaceTapListener iListener) {
		synchronized (this) {
			if (null == blankSpaceTapListeners)
				blankSpaceTapListeners = new ArrayList<Commander.BlankSpaceTapListener>(1);
			// Duplicate listeners are ignored.
			if (!blankSpaceTapListeners.contains(iListener))
				blankSpaceTapListeners.add(iListener);
		}
	}
	
	void removeBlankTapListeningController(Commander.BlankSpaceTapListener iListener) {
		synchronized (this) {
			if(null != blankSpaceTapListeners) blankSpaceTapListeners.remove(iListener);
		}
	}
	
	private boolean didRegisterForBlankSpaceTaps() {
		return (controllerRegisitionFlags & BLANK_TAP_REGISITION_MASK) == BLANK_TAP_REGISITION_YES;
	}
	
	@Override
	public boolean isBlankSpaceTapSeparator() {
		return isBlankSpaceTapSeparator;
	}
	@Override
	public void setBlankSpaceTapSeparator(boolean isBlankSpaceTapSeparator) {
		this.isBlankSpaceTapSeparator = isBlankSpaceTapSeparator;
	}

	protected void setNeedNotifyBlankSpaceTapped() {
		// Only marks a tap as pending on the nearest separator. notifyBlankSpaceTappedIfNeeded
		// must be called afterwards to deliver it.
		ViewerController lController = getUpperBlankSpaceTapSeparator();
		if (lController != null)
			lController.needToNotifyBlankSpaceTapped = true;
	}
	
	protected void notifyBlankSpaceTappedIfNeeded() {
		ViewerController lController =  getUpperBlankSpaceTapSeparator();
		// Fires the separator's listeners at most once for each pending mark and clears the mark
		// afterwards.
		if (lController != null && lController.needToNotifyBlankSpaceTapped) {
			lController.notifyBlankSpaceTapped();
			lController.needToNotifyBlankSpaceTapped = false;
		}
	}
	
	private ViewerController getUpperBlankSpaceTapSeparator() {
		IViewerController lController = this;
		while ((lController != null) && !lController.isBlankSpaceTapSeparator()) {
			lController = lController.getParentController();
		}
		// A separator that is not a ViewerController is treated as if none existed, and null is
		// returned.
		if(lController instanceof ViewerController)
			lController = (ViewerController)lController;
		else
			lController = null;
		return (ViewerController)lController;
	}

	private void notifyBlankSpaceTapped() {
		synchronized (this) {
			if (null != blankSpaceTapListeners) {
				// Listeners are called by index under the separator's lock, and the size is
				// re-read on every pass.
				for (int i = 0; i < blankSpaceTapListeners.size(); i ++) {
					Commander.BlankSpaceTapListener lController = blankSpaceTapListeners.get(i);
					lController.onBlankSpaceTapped();
				}
			}
		}
	}
	
	@Override
	public AnimatorSet getAnimatorSetMove(float transXFrom, float transXTo,
			float transYFrom, float transYTo, float scaleRatioX,
			float scaleRatioY) {
		View target = (View) getViewer();
		AnimatorSet set = null;
		if (null != target) {
			// With the pivot at the top-left corner, scaling grows from that corner. The view is
			// assumed to be at its final place already and is animated from an offset of from
			// minus to back to zero. For example, an x from 100 to 40 starts the view 60 px to the
			// right and slides it into place while its scale returns to 1.
			target.setPivotX(0.0f);
			target.setPivotY(0.0f);
			set = new AnimatorSet();
			ObjectAnimator transXAnim = ObjectAnimator.ofFloat(target,
					"translationX", transXFrom - transXTo, 0.0f);
			ObjectAnimator transYAnim = ObjectAnimator.ofFloat(target,
					"translationY", transYFrom - transYTo, 0.0f);
			ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target,
					"scaleX", scaleRatioX, 1.0f);
			ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target,
					"scaleY", scaleRatioY, 1.0f);
			set.setDuration(ANIMATION_DURATION);
			set.playTogether(transXAnim, transYAnim, scaleXAnim, scaleYAnim);
		}
		return set;
	}

	@Override
	public AnimatorSet getAnimatorSetFade(boolean isFadeIn) {
		IViewer target = getViewer();
		AnimatorSet set = null;
		if (null != target) {
			set = new AnimatorSet();
			ObjectAnimator animator;
			if (isFadeIn) {
				// ObjectAnimator drives the target's alpha property by name, so the viewer object
				// must expose that property.
				animator = ObjectAnimator.ofFloat(target, "alpha", 0.0f, 1.0f);
			} else {
				animator = ObjectAnimator.ofFloat(target, "alpha", 1.0f, 0.0f);
			}
			set.setDuration(ANIMATION_DURATION);
			set.play(animator);
		}
		return set;
	}
	
	@Override
	public boolean isVIDashboard() {
		return false;
	}

	@Override
	public boolean needVizContainer() {
		RWNode node = null;
		boolean lNeedVizContainer = false;
		RWNode parentNode = (null == getRwNode()? null : getRwNode().getParent());
		if(null != parentNode)
			node = parentNode.getParent();
		// A viz container is needed only when isVIDashboard is true and the node's grandparent is
		// an RWPanelStack marked as analysis section content. Since isVIDashboard returns false
		// here, only subclasses that override it can get true.
		if(isVIDashboard() && null != node && node instanceof RWPanelStack)
			lNeedVizContainer = ((RWPanelStack) node).isAnalysisSectionContent();
		return lNeedVizContainer;
	}

	@Override
	public boolean isShowVizTitleBar() {
		return false;
	}

	@Override
	public float getVizTitleBarHeight() {
		float lTitleBarHeight = 0.0f;
		// Zero unless the title bar is shown and its controller exists.
		if(this.isShowVizTitleBar() && null != vizTitleBarViewerController) {
			lTitleBarHeight = vizTitleBarViewerController.getTitlebarHeight();
		}
		return lTitleBarHeight;
	}

	@Override
	public VisualizationPanelViewer createVizContainer() {
		// The container is created only when it is needed. The title bar controller is made here
		// as well if the constructor did not create one.
		if(this.needVizContainer()) {
			vizContainer = new VisualizationPanelViewer(getContext(), this);
		}
		if(this.isShowVizTitleBar()) {
			if(null == vizTitleBarViewerController)
				vizTitleBarViewerController = new TitleBarViewerController(getRwNode(), this);
			vizContainer.addTitleBar(vizTitleBarViewerController.getTitleBarViewer(),
					FormatUtils.backendPixelsToPixelsScaledInt(vizTitleBarViewerController.getTitlebarHeight(), this));
		}
		return vizContainer;
	}
	
	@Override
	public void createVizTitleBarViewerController() {
		// Called from the constructor, so an override of isShowVizTitleBar runs before the
		// subclass's fields are initialized.
		if(this.isShowVizTitleBar()) {
			vizTitleBarViewerController = new TitleBarViewerController(getRwNode(), this);
		}
	}

	@Override
	public VisualizationPanelViewer getVizContainer() {
		return vizContainer;
	}
	
	@Override
	public void syncActualFrameToVizChild() {
		VisualizationPanelViewer container = getVizContainer();
		if(null != container) {
			View vizChild = container.getVizChild();
			// The viz child is resized only when both the container and its child exist and params
			// could be generated.
			if(null != vizChild) {
				ViewGroup.LayoutParams layoutParams = generateLayoutParamsforVizChild();
				if(null != layoutParams) {
					vizChild.setLayoutParams(layoutParams);
				}
			}
		}
	}
	
	@Override 
	public ViewGroup.LayoutParams generateLayoutParamsforVizChild() {
		RectF lActualFrame = new RectF(getActualFrame());
		ViewGroup.LayoutParams params = null;
		VisualizationPanelViewer container = getVizContainer();
	    if(lActualFrame != null && null != container) {
	    	// The params type follows the container: FrameLayout params when it has a scroll
	    	// container and LinearLayout params otherwise. They start at 0x0, and only the size is
	    	// set, never a position.
	    	if(container.hasScrollContainer()) {
	    		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
	    		params = layoutParams;
			} else {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
				params = layoutParams;
			}
	    	
	    	// convert backend frame to scaled pixels
	    	lActualFrame = FormatUtils.backendRectFToPixelRectFScaled(lActualFrame,this);
			// The size is the scaled actual frame, rounded. For example, a scaled frame of
			// 200.6x99.4 gives 201x99.
			params.width = Math.round(lActualFrame.width());
			params.height = Math.round(lActualFrame.height());
	    }
	    return params;
	}

	@Override
	public void setVizContainerFrame(RectF frame) {
		vizContainerFrame = frame;
	}

	@Override
	public RectF getVizContainerFrame() {
		return vizContainerFrame;
	}
	
	@Override
	public void printVizFrame(String TAG) {
		String message = this.toString();
		
		// The log line reads as this controller's toString followed by ", VizFrame: " and the
		// frame, or "null" when no frame is set.
		message += ", VizFrame: ";
		RectF vizFrame = this.getVizContainerFrame();
		message += vizFrame == null? "null" : vizFrame.toString();
		
		Log.d(TAG, message);
	}
}
