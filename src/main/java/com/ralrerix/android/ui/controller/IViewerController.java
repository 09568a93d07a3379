/*
 * Declares the contract for one node in a tree of viewer controllers. Each node pairs an RWNode
 * model with an IViewer, links to a parent container controller and a Commander, and exposes
 * frames, scale ratios, animation builders and lifecycle steps such as loadModel, createViewer,
 * populateViewerContent and destroyController. Because it extends Commander.BlankSpaceTapListener,
 * every implementation is also a blank-space tap listener. Nested types define a staged
 * event-handling callback, whose default implementation fixes the order in which phases are
 * reported, plus small animation and filtering interfaces.
 */
package com.ralrerix.android.ui.controller;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.VisualizationPanelViewer;

import java.util.HashMap;
import java.util.List;

public interface IViewerController  extends Commander.BlankSpaceTapListener{

	/**
	 * Each key constant's value equals its own name, so a key string seen in a map or a log can be
	 * matched back to its constant by text.
	 */
	@Deprecated
	public static final String LOCAL_PU_CONTROLLERS = "LOCAL_PU_CONTROLLERS";
	@Deprecated
	public static final String LOCAL_PU_KEYS = "LOCAL_PU_KEYS";
	@Deprecated
	public static final String NEED_READ_PU_KEYS = "NEED_READ_PU_KEYS";
	@Deprecated
	public static final String NEED_NEWLY_RENDER = "NEED_NEWLY_RENDER";
	@Deprecated
	public static final String RENDER_GROUPBY_PARENT_KEY = "RENDER_GROUPBY_PARENT_KEY";
	@Deprecated
	public static final String JS_CALLBACK_PARAM = "JS_CALLBACK_PARAM";
	@Deprecated
	public static final String IS_DATA_RECEIVED_FROM_RESPONSE = "IS_DATA_RECEIVED_FROM_RESPONSE";
	@Deprecated
	public static final String DISABLE_INFO_WINDOW_POPING = "DISABLE_INFO_WINDOW_POPING";
	@Deprecated
	public static final String POPUP_ANCHOR_VIEW = "POPUP_ANCHOR_VIEW";
	@Deprecated
	public static final String POPUP_ANCHOR_RECT = "POPUP_ANCHOR_RECT";
	@Deprecated
	public static final String POPUP_PREFERRED_PLACEMENTS = "POPUP_PREFERRED_PLACEMENTS";

	public static final String EVENT_NAME = "EVENT_NAME";
	public static final String HANDLE_EVENT_CALLBACK = "HANDLE_EVENT_CALLBACK";
	@Deprecated
	public static final String VIEWER_CONTROLLER = "VIEWER_CONTROLLER";
	@Deprecated
	public static final String MANIPULATON_START_TIME = "MANIPULATON_START_TIME";
	public static final String MANIPULATION = "MANIPULATION";
	public static final String NODE_KEY = "NODE_KEY";

	/**
	 * Reports event handling as numbered phases whose codes rise 0, 2, 4, 6, 100 in the order
	 * DefaultHandleEventCallback reports them. An implementation can therefore test a phase with
	 * >= to tell whether a stage has been reached, for example phase >=
	 * HandleEventViewerContentReady.
	 */
	interface HandleEventCallback{
		int HandleEventViewerControllerTreeReady = 0;
		int HandleEventViewerBackboneReady = 2;
		int HandleEventViewerContentReady = 4;
		int HandleEventGraphAnimationFinished = 6;
		int HandleEventFinished = 100;
		
		void notifyAllHandleEventPhases(IViewerController container);
		
		void notifyHandleEventPhasesToViewerContentReady(IViewerController container);
		
		void notifyHandleEventPhasesFromAnimationFinishedToAllFinished(IViewerController container);
		
		void onHandleEventPhase(int phase, IViewerController container );
	}
	
	/**
	 * Implements the three notify methods on top of onHandleEventPhase, so a subclass supplies
	 * only that method. Each notify call reports its phases synchronously, on the caller's thread,
	 * in ascending code order.
	 */
	static abstract class DefaultHandleEventCallback implements HandleEventCallback{
		
		/**
		 * Reports all five phases by running the two halves back to back. The halves are public on
		 * their own, so a caller can report 0, 2 and 4 now and 6 and 100 later, with other work in
		 * between.
		 */
		public void notifyAllHandleEventPhases(IViewerController container) {
			notifyHandleEventPhasesToViewerContentReady(container);
			notifyHandleEventPhasesFromAnimationFinishedToAllFinished(container);
		}
		public void notifyHandleEventPhasesToViewerContentReady(IViewerController container){
			onHandleEventPhase(HandleEventViewerControllerTreeReady, container);
			onHandleEventPhase(HandleEventViewerBackboneReady, container);
			onHandleEventPhase(HandleEventViewerContentReady, container);
		}
		/**
		 * In both this half and notifyAllHandleEventPhases, HandleEventFinished (100) is the last
		 * phase reported, so onHandleEventPhase can treat it as the end of the sequence.
		 */
		public void notifyHandleEventPhasesFromAnimationFinishedToAllFinished(IViewerController container){
			onHandleEventPhase(HandleEventGraphAnimationFinished, container);
			onHandleEventPhase(HandleEventFinished, container);
		}
		
	}
	
    /**
     * The model node, the viewer built for it and the parent container controller are the three
     * links each controller carries. The parent is typed as a container controller, which is how
     * the tree nests.
     */
    public RWNode getRwNode();

    public void setRwNode(RWNode rwNode);

    public IViewer getViewer();

    public void setViewer(IViewer viewer);

    public IViewerContainerController getParentController();

    public void setParentController(IViewerContainerController parentController);

    public Activity getActivity();

    public MstrApplication getApplication();

    public Context getContext();

    /**
     * loadModel, the loaded flag and clearLoadedModel form the model stage. createViewer,
     * populateViewerContent, its populated flag and clearPopulatedViewerContent form the view
     * stage.
     */
    public void loadModel();
    
    public boolean isModelLoaded();

    public void setModelLoaded(boolean modelLoaded);

    public void createViewer();

    public EnumViewerControllerType getType();

    public void setType(EnumViewerControllerType type);
    
    public Commander getCommander();

	public void setCommander(Commander commander);

	public Fragment getFragment();

    public boolean isVIDashboard();
    
    void destroyController();

	public boolean isDestroyed();
	
	/**
	 * Several frames are kept side by side: actual, explicit, measured and viz-container frames
	 * each have their own accessors. getNonNullActualOrMeasuredOrExplicitFrame, further down,
	 * names a lookup across the first three.
	 */
	public RectF getActualFrame();
    
	public void setActualFrame(RectF actualFrame);

	/**
	 * Use this property to indicate the location and size of the viewer controller's view within the viewer controller tree.
	 */
	public RectF getScreenRectF();
	
	boolean isScreenRectListenerCluster();

	void onDeviceDidRotate(Runnable runnableAfter, boolean animated);

	void onScreenRectDidChanged();

	/**
	 * To be invoked after all the changes on view's layout are done; 
	 * which is specifically for viewer that runs a private visible calculation in layout
	 */
	void onScreenRectDidEndChange();
	
	/**
	 * @return true if current node and all its parent (if exist) has rendered in screen;
	 * 			otherwise false for at least one of them invisible.
	 */
	public boolean updateViewerOnScreenStatus(RectF parentScreenRectF);
		
	void populateViewerContent();
	
	boolean isViewerContentPopulated();

	void setViewerContentPopulated(boolean viewerContentPopulated);
	
	void clearLoadedModel();

	/**
	 * @return top of raw actual frame, scaled to pixel space.
	 */
	public int getPixelScaledTop();

	/**
	 * @return height of raw actual frame, scaled to pixel space.
	 */
	public int getPixelScaledHeight();
	
	public void removeFromParentController();
	
	public ViewGroup.LayoutParams generateLayoutParamsforVizChild();
	public void syncActualFrameToVizChild();		// Sync whatever in actual frame of node, to the actual layout params for viewer.
	public void clearPopulatedViewerContent();

	/**
	 * These queries describe this controller's place in the tree: its ancestors up to a given
	 * container, whether it descends from one, the root controllers and any info window that holds
	 * it.
	 */
	public List<String> getNodeKeys();
	public List<IViewerContainerController>getAnscetorsEndingWithController(IViewerContainerController endingParentController);
	public boolean isDescendantOfController(IViewerContainerController shouldBeAncestorController);
	public RootViewerController getRootViewerController();
	public IViewerController getRootMostController();
	public InfoWindowViewerController getInfoWindowContainsSelf();;
	public View getPassthroughViewForInfoWindowTriggeredBySelf();
	public boolean isInsidePanelStackAsInfoWindow();
	/**
	 * The move builder takes a start point, an end point and a start and end scale (sFrom, sTo).
	 * The fade builder takes only the direction.
	 */
	public AnimatorSet getAnimatorSetMove(float fromX, float fromY,
			float toX, float toY, float sFrom, float sTo);
	public AnimatorSet getAnimatorSetFade(boolean fadeIn);
	public VisualizationPanelViewer getVizContainer();
	public VisualizationPanelViewer createVizContainer();
	float getElevationInPixels();
	void setElevationInLollipop();
	public boolean needVizContainer();
	void createVizTitleBarViewerController();
	boolean shouldRegisterSelfToCommander();
	public IViewerContainer getNearestNonNullParentViewerContainer();

    /**
     * Register and unregister this controller, which is itself a Commander.BlankSpaceTapListener,
     * for blank-space taps. The separator flag is a separate per-controller setting with its own
     * getter and setter.
     */
    public void registerForBlankSpaceTaps();
    public void unregisterForBlankSpaceTaps();
    public boolean isBlankSpaceTapSeparator();
    public void setBlankSpaceTapSeparator(boolean isBlankSpaceTapSeparator);
    public void printVizFrame(String tag);
    public void printSubtree(StringBuilder sb);
	void printSubview(StringBuilder sb);
	public void traverseControllerBeforeCreateViewer();

	/**
	 * getScaleRatio stands beside a separately settable render scale ratio and a flag saying
	 * whether the ratio is inherited from the parent.
	 */
	public float getScaleRatio();
	public float getRenderScaleRatio();
	public void setRenderScaleRatio(float ratio);
	public boolean isShouldInheritScaleRatioFromParent();
	public void setShouldInheritScaleRatioFromParent(boolean shouldInheritScaleRatioFromParent);
	public boolean isViewerOnScreen();
	public void setViewerOnScreen(boolean viewerOnScreen);

	public boolean isRenderingCanceled();
	public void setRenderingCanceled(boolean shouldCancel);
	public RectF getExplicitFrame();
	public void setExplicitFrame(RectF explicitFrame);
	public RectF getMeasuredFrame();
	public void setMeasuredFrame(RectF measuredFrame);
	public void setScreenRectListenerCluster(boolean isScreenRectListenerCluster);
	//This method should be only applied for the second phase of initialization, that is after the rendering canceled.
	public RectF getNonNullActualOrMeasuredOrExplicitFrame();
	public RectF getVizContainerFrame();
	public void setVizContainerFrame(RectF vizContainerFrame);
	public void registerForScreenRectChange();
	public void unregisterForScreenRectChange();
	public void align();
	public LayoutViewerController getTopLayoutViewerController();
	public float getPinchZoomFactor();
	public void setPinchZoomFactor(float pinchZoomFactor);
	public void handleEvent(HashMap<String, Object> inDate);
	public void onDocumentDidZoom(float zoomFactor, float fixedNonScaledY);
	public float getVizTitleBarHeight();
	public boolean isShowVizTitleBar();
	public void requestMeasure();
	public void measure();
	public boolean isViewerVisible();
	public void syncViewerVisibility();
	public boolean isFrameValid();
	public void setFrameValid(boolean isFrameValid);

	/**
	 * Loads the model of this controller and its descendants.
	 */
	public void loadModelDownward(Runnable popupAnchorFrame, boolean isLoadDataRequest, boolean isForInfoWindow, List<IViewerController> totalChildren);

	/**
	 * Receives the start and end of an animation run through an IAnimationController.
	 */
	public interface OnAnimationListener {
		void onAnimationStart();

		void onAnimationEnd();
	}

	/**
	 * hasAnimation lets a caller check before calling startAnimation. The listener that receives
	 * start and end is set and read through the same object.
	 */
	public interface IAnimationController {
		boolean hasAnimation();

		void startAnimation();

		void setOnAnimationListener(OnAnimationListener onAnimationListener);

		OnAnimationListener getOnAnimationListener();
	}

	/**
	 * A single-method predicate over controllers, so a lambda can be passed wherever a controller
	 * must be tested.
	 */
	public interface ViewerControllerChecker {
		boolean isQualified(IViewerController controller);
	}
}
