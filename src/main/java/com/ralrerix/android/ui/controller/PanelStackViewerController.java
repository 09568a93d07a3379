/*
 * Shows one panel at a time from an RWPanelStack model node, framed by an optional title bar, a
 * border and a drop-shadow band, and swaps panels when the model's current panel changes.
 * handleEvent first lets setToFirstPanelIfNeed claim the event; otherwise switchPanelIfNeed
 * compares the attached panel index with the model's current index. switchPanel does cache
 * bookkeeping in an AsyncTask background step. Its UI-thread step detaches the old panel, updates
 * currentDisplayingPanelIndex and then either reattaches a cached PanelViewerController or renders
 * the panel subtree through DocumentRender. After a fresh render, or after handled events reach a
 * descendant, a delayed CaptureScreenShotTask draws the current panel into a bitmap and writes it
 * as a preview image file. The preview files are deleted at construction and on destroy.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.BaseRWSection;
import com.ralrerix.android.model.rw.RWEnums;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeDef;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.model.rw.RWPanelDef;
import com.ralrerix.android.model.rw.RWPanelStack;
import com.ralrerix.android.model.rw.RWPanelStackDef;
import com.ralrerix.android.model.rw.RWSelectorDef;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.mainpulation.SelectorSelectionManipulation;
import com.ralrerix.android.ui.mainpulation.SwitchPanelManipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.PagingScrollView;
import com.ralrerix.android.ui.view.PanelStackViewer;
import com.ralrerix.android.ui.view.PanelViewer;
import com.ralrerix.android.ui.view.TitleBarViewer;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered with its PanelStackViewer as manipulate delegate in createViewer, so viewer-driven
 * panel changes arrive through onPanelChanged.
 */
public class PanelStackViewerController extends ViewerContainerController implements Commander.PanelStackManipulateDelegate {
	
    /**
     * Only returned by getDropShadowFactorAboveLollipop.
     */
    static final int DROPSHADOW_FACTOR = 2;

	RWPanelStackDef panelStackDef;
	TitleBarViewerController titleBarViewerController;
	protected boolean showTitleBar;
	/**
	 * Index of the panel whose controller is actually attached, -1 until createViewer sets it. It
	 * can lag behind the model's current panel (getCurrentPanelIndex) until a switch completes,
	 * and switchPanelIfNeed compares the two.
	 */
	int currentDisplayingPanelIndex = -1; 
	/**
	 * Taken from the definition's horizontal-swipe flag; applied to the viewer container whenever
	 * a cached panel is reattached.
	 */
	boolean isScrollSwitchAllowed;
	/**
	 * Cached result of readNeedDrawDockedSelectorFromModel, computed once in the constructor.
	 */
	boolean needDrawDockedSelector;
	
	HashMap <String, PanelViewerController> panelsBuffer;
	/**
	 * The defaults differ from the constructor, which turns both cache and preview on.
	 */
	boolean panelsCacheEnabled = false;
	boolean previewEnabled = true;
	
	/**
	 * Preview files use the png extension when the panel is transparent (isPanelTransparent) and
	 * jpg otherwise; quality is passed to FileUtils.writeBitmapFile.
	 */
	private final String nonTransparentImageFormat = ".jpg";
    private final String transparentImageFormat = ".png";
    private final int quality = 90;
    /**
     * Bitmap and file name handed from CaptureScreenShotTask.onPreExecute, which runs on the UI
     * thread, to its doInBackground, which clears them only if no newer capture replaced them.
     */
    private Bitmap captureBitmap = null;
    private String captureFileName = null;
    /**
     * The pending delayed runnable and its task; cancelCaptureTask clears both so at most one
     * capture is queued.
     */
    Runnable captureRunnable = null;
    CaptureScreenShotTask captureTask = null;
    /**
     * Set when a switch starts and cleared at the start of each handleEvent. While it is set, the
     * manipulation listener clears it instead of recapturing.
     */
    boolean isSwitchToNewPanel = false;
    Commander.ManipulationListener manipulationListener;
    
    /**
     * Start time of the manipulation that triggered a switch, or -1. It is only used for the
     * debug-mode duration log and is reset to -1 once logged.
     */
    long manipulationStartTime = -1;
    
	/**
	 * panelStackDef must be assigned first, because isShowTitleBar and getPanelStackCurrentTitle
	 * both read the definition.
	 */
	PanelStackViewerController(Commander iCommander, RWNode iModel) {
		super(iCommander, iModel);
		
		panelStackDef = (RWPanelStackDef) iModel.getNodeDef();
		
		showTitleBar = panelStackDef.hasTitlebar();
		if (isShowTitleBar()) {
			titleBarViewerController = new TitleBarViewerController(iModel, this);

			// Set default title for title bar
			titleBarViewerController.setCustomTitle(getPanelStackCurrentTitle());
		}
		
		setScreenRectListenerCluster(true);
		if (isPanelStackAsInfoWindow()) {
			setBlankSpaceTapSeparator(true);
			setAutoMeasureEnabled(true);
		}
		
		// Clears preview files left for every panel. The names include the current orientation, so
		// only files for that orientation are matched.
		deleteScreenShotFiles();
		
		setAllowScrollSwitchPanel(getPanelStackDef().isEnableHorizontalSwipeChange());
		// Looks up the current layout controller through the root controller without null checks,
		// so the root and layout container must already exist at construction.
		readNeedDrawDockedSelectorFromModel();
		
		// destroyController unregisters this listener again.
		registerManipulationListener();
		
		setPanelsCacheEnabled(true);
		setPreviewEnabled(true);
	}
	
	/**
	 * Builds the PanelStackViewer, adds it to the nearest non-null parent container, then adds the
	 * border, drop shadow, background and title bar, in that order.
	 */
	@Override
	public void createViewer() {

		// Create Viewer
	   	Context lContext = getCommander().getDocumentViewerActivity();	
		PanelStackViewer lViewer = new PanelStackViewer(lContext, this);
		lViewer.setManipulateDelegate(this);

		setViewer(lViewer);
		
		// add panel stack viewer to the referred layout
		IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
		lContainer.addViewer(lViewer);
		
		setElevationInLollipop();
		
		if (needBorder()) {
			
			Drawable background = FormatUtils.getBackground(getPanelStackDef().getFormat(), lContext);
			// Only the BorderDrawable part is used: its inner fill is cleared so the viewer draws
			// just the border, and the panel fill is drawn separately by the panel.
			if (background instanceof BorderDrawable) {
				BorderDrawable border = ((BorderDrawable) background);
				border.setBackground(null);
				lViewer.setBorderDrawable(background);
			}
		}
		
		lViewer.setupDropShadowAboveLollipop();
		
		updateBackground();
		
		// add title view for the panel stack
		if (isShowTitleBar()) {
			// Full width and scaled title height. The top, left and right margins place the title
			// bar inside the border and shadow paddings; the bottom inset is not applied here.
			RelativeLayout.LayoutParams lTitlebarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, FormatUtils.backendPixelsToPixelsScaledInt(getTitlebarHeight(), this));
			Rect lMargins = getPaddingsForBorderAndShadow();
			lTitlebarLayoutParams.topMargin  = lMargins.top;
			lTitlebarLayoutParams.leftMargin = lMargins.left;
			lTitlebarLayoutParams.rightMargin = lMargins.right;
						
			View titleBarView = getTitleBarViewerController().getTitleBarViewer();
			
			// The same 18 dp horizontal padding is set again in resetInternalViewsLayoutParams and
			// onSwitchPanelEnd, and the three must stay in sync.
			int padding = FormatUtils.dpsToPixelsInt(18.0f, getContext());
			titleBarView.setPadding(padding, 0, padding, 0);
			
			lViewer.addView(titleBarView, lTitlebarLayoutParams);
		}
		
		// Aligns the attached-panel index with the model at creation, so switchPanelIfNeed only
		// switches once the model's current panel later differs.
		setCurrentDisplayingPanelIndex(getCurrentPanelIndex());
	}

	@Override
	public void destroyController() {
		
		// Evicts this stack's panels from the layout cache while this controller can still be
		// identified as their owner.
		if (isPanelsCacheEnabled()) {
			LayoutViewerController lLayoutViewerController = getTopLayoutViewerController();
			if (lLayoutViewerController != null) {
				lLayoutViewerController.removePanelStackCachedPanels(this, true, false);
			}
		}
		
		// The pending capture is cancelled before its shared fields are cleared, so no queued
		// runnable starts a task after destruction begins.
		cancelCaptureTask();
		captureBitmap = null;
		captureFileName = null;
		deleteScreenShotFiles();
		
		if (manipulationListener != null && getCommander() != null) {
			getCommander().unRegisterManipulationListener(manipulationListener);
		}
		
		super.destroyController();
	}

	/**
	 * Panels go into the viewer's panel parent, which can be an extra container, rather than into
	 * the viewer itself; this returns null before createViewer.
	 */
	@Override
	public IViewerContainer getViewerContainerForChildController(	IViewerController childController) {
		return getPanelStackViewer() != null ? getPanelStackViewer().getPanelParent() : null;
	}
	
	@Override
	public void align() {
		super.align();
		
		// reset title bar layout
		if (getViewer() != null) {
			// The title bar and panel container layout params are recomputed from the frame the
			// superclass just aligned.
			resetInternalViewsLayoutParams();
		}
	}

	@Override
	public void measure() {
		
		// In a VI dashboard the stack takes the current panel's measured frame, copied into a new
		// RectF so later changes to one do not move the other. Nothing is set if that panel
		// controller is not attached yet.
		if (isVIDashboard()) { // not inherit explicit frame from parent if panelstack is child of section
			if (getCurrentPanelViewerController() != null) {
				setMeasuredFrame(new RectF(getCurrentPanelViewerController().getMeasuredFrame()));
			}
		} else if (getExplicitFrame() != null && getMeasuredFrame() == null) {
			// Only the first measure uses the explicit frame. Below Lollipop it widens by the
			// shadow depth: with frame (0,0,200,100) and depth 3 the result is (0,0,203,103). On
			// Lollipop and later the depth is 0 and the frame is unchanged.
			RectF lExplicitFrame = new RectF(getExplicitFrame());
			if (hasDropShadow()) {
				int lDepth = getDropShadowDepthInBackendPixelBelowLollipop();
				lExplicitFrame.right  += lDepth;
				lExplicitFrame.bottom += lDepth;
			}
			
			setMeasuredFrame(lExplicitFrame);
		}
	}

	@Override
	public ViewGroup.LayoutParams getRelativeLayoutParamsForChildViewer(IViewer iViewer) {
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)super.getRelativeLayoutParamsForChildViewer(iViewer);
		PanelStackViewer panelStackViewer = getPanelStackViewer();
		if (panelStackViewer != null && lParams != null) {
			// Without an extra container, panels sit directly in the viewer, below the scaled
			// title height plus the top inset and after the left inset.
			if (!panelStackViewer.hasExtraContainer()) {
				int titleHeight = FormatUtils.backendPixelsToPixelsScaledInt(getTitlebarHeight(), this);
				Rect lMargins = getPaddingsForBorderAndShadow();
				lParams.topMargin = titleHeight + lMargins.top;
				lParams.leftMargin = lMargins.left;
			} else {
				if (panelStackViewer.getExtraPanelsContainer() instanceof PagingScrollView) {
					// In a paging container each panel sits on its own page: index 2 with a width
					// of 300 gives a leftMargin of 600.
					lParams.leftMargin = getCurrentPanelIndex() * lParams.width;
				}
			}
		} 
		return lParams;
	}
	
	@Override
	public ViewGroup.LayoutParams getLayoutParamsForChildViewer(IViewer iViewer) {
		ViewGroup.LayoutParams lParams = super.getLayoutParamsForChildViewer(iViewer);
		View panelParent = null;
		if (getPanelStackViewer() != null) {
			panelParent = (View)getPanelStackViewer().getPanelParent();
		}
		
		// A non-RelativeLayout panel parent needs FrameLayout params, so only width and height
		// carry over and any margins are dropped.
		if (panelParent != null && !(panelParent instanceof RelativeLayout)) {
			lParams = new FrameLayout.LayoutParams(lParams.width, lParams.height);
		}
		
		return lParams;
	}

	@Override
	public void handleEvent(HashMap<String, Object> eventInfo) {
		// isDataChanged defaults to true when there is no eventInfo or no matching manipulation.
		// In the map-based branch a missing NEED_NEWLY_RENDER key means false.
		boolean isDataChanged = true;
		HandleEventCallback lCallback = null;
		PanelViewerController lCachedPanel = null;
		
		if (eventInfo != null) {
			if (Commander.isUsingManipulations) {
				SwitchPanelManipulation lManipulation = Manipulation.getManipulation(eventInfo, SwitchPanelManipulation.class);
				if (lManipulation != null) {
					isDataChanged = lManipulation.needNewlyRenderPanel();
					manipulationStartTime = lManipulation.getManipulationStartTime();
					lCachedPanel = lManipulation.getCachePanelOfSliceId(getSliceId());
				} else {
					SelectorSelectionManipulation lSelectorManipulation = Manipulation.getManipulation(eventInfo, SelectorSelectionManipulation.class);
					// A selector manipulation only counts when it targets a panel stack; otherwise
					// the defaults above stand.
					if (lSelectorManipulation != null && lSelectorManipulation.isTargetPanelStack()) {
						isDataChanged = lSelectorManipulation.needNewlyRenderPanel();
						manipulationStartTime = lSelectorManipulation.getManipulationStartTime();
						lCachedPanel = lSelectorManipulation.getCachePanelOfSliceId(getSliceId());
					}
				}

			} else {
				if (eventInfo.containsKey("NEED_NEWLY_RENDER")) {
					isDataChanged = (Boolean)eventInfo.get("NEED_NEWLY_RENDER");
				} else {
					isDataChanged = false;
				}
				
				manipulationStartTime = eventInfo.containsKey("MANIPULATON_START_TIME") ? (Long)eventInfo.get("MANIPULATON_START_TIME") : -1;
			}
			
			lCallback = (HandleEventCallback)eventInfo.get("HANDLE_EVENT_CALLBACK");
		}
		
		// Cleared before deciding, so only a switch started by this event leaves it set for the
		// manipulation listener.
		isSwitchToNewPanel = false;
		
		// A claimed reset means no switch is done here; the reset runs as its own manipulation and
		// the callback is told that all phases are done.
		if (setToFirstPanelIfNeed(getCommander(), this, getPanelStackNode(), eventInfo)) {
			if (lCallback != null) {
				lCallback.notifyAllHandleEventPhases(this);
			}
		} else {
			// The wanted index is the model's current panel, which the manipulation has already
			// updated.
			switchPanelIfNeed(getCurrentPanelIndex(), isDataChanged, lCallback, lCachedPanel);
		}
	}

	/**
	 * When the attached index already equals the wanted index, nothing is rendered and the
	 * callback gets every phase at once, even if isDataChanged is true.
	 */
	public void switchPanelIfNeed(int wantedPanelIndex, boolean isDataChanged, HandleEventCallback handleEventCallback, PanelViewerController cachedPanelViewerController) {
		
		if (getCurrentDisplayingPanelIndex() != wantedPanelIndex) {
			isSwitchToNewPanel = true;
			switchPanel(wantedPanelIndex, isDataChanged, handleEventCallback, cachedPanelViewerController);
		} else {
			if (handleEventCallback != null) {
				handleEventCallback.notifyAllHandleEventPhases(this);
			}
		}
	}
	
	public void changePanelsContainerIfNeed() {
		if (getPanelStackViewer() != null) {
			getPanelStackViewer().changeContainerTypeIfNeed();
		}

	}
	
	/**
	 * Reuses the title bar's existing RelativeLayout params when present so its other rules are
	 * kept; otherwise it creates new ones. It then resizes the extra panel container, the docked
	 * selector and the background.
	 */
	public void resetInternalViewsLayoutParams() {
		if (isShowTitleBar()) {
			View titleBarView = getTitleBarViewerController().getTitleBarViewer();
			//reset title layout
			int width = RelativeLayout.LayoutParams.MATCH_PARENT;
		
			int height = FormatUtils.backendPixelsToPixelsScaledInt(getTitlebarHeight(), this);
			RelativeLayout.LayoutParams lTitlebarLayoutParams;
			if(titleBarView.getLayoutParams() instanceof RelativeLayout.LayoutParams){
				lTitlebarLayoutParams =(RelativeLayout.LayoutParams) titleBarView.getLayoutParams();
				lTitlebarLayoutParams.width = width;
				lTitlebarLayoutParams.height = height;
			}
			else{
				lTitlebarLayoutParams = new RelativeLayout.LayoutParams(width, height);
			}
			
			Rect lMargins = getPaddingsForBorderAndShadow();
			lTitlebarLayoutParams.topMargin  = lMargins.top;
			lTitlebarLayoutParams.leftMargin = lMargins.left;		
			lTitlebarLayoutParams.rightMargin = lMargins.right;
			
			int padding = FormatUtils.dpsToPixelsInt(18.0f, getContext());
			titleBarView.setPadding(padding, 0, padding, 0);
			titleBarView.setLayoutParams(lTitlebarLayoutParams);
			
			getTitleBarViewerController().resetTitleFormat();
		}
		
		PanelStackViewer lPanelStackViewer = getPanelStackViewer();
		if (lPanelStackViewer != null){
			FrameLayout container = lPanelStackViewer.getExtraPanelsContainer();
			
			if (container != null) {
				
				RelativeLayout.LayoutParams lContainerLayoutParams = getPanelsContainerLayoutParams(true);
				lPanelStackViewer.updateViewLayout(container, lContainerLayoutParams);
				
			}
			
			lPanelStackViewer.updateDockedSelectorSize();
		}
		
		updateBackground();
		
	}
	
	public boolean isScaleToFitScreen(){
		
		boolean lIsScaleToFitScreen = false;
		
		// True only for a stack shown as an info window whose info window controller fits its
		// width to the screen width.
		if(isPanelStackAsInfoWindow()){
			
			InfoWindowViewerController lInfoWindowViewerController = getInfoWindowViewerController();
			if (lInfoWindowViewerController != null && 
				lInfoWindowViewerController.isFittingInfoWindowWidthToScreenWidth() ) {
				lIsScaleToFitScreen = true;
			}
			
		}
		
		return lIsScaleToFitScreen;
	}

	/**
	 * With isChildOfPanelStack the container is offset below the title bar and inside the
	 * paddings; otherwise its margins are zero.
	 */
	public RelativeLayout.LayoutParams getPanelsContainerLayoutParams(boolean isChildOfPanelStack) {
		RelativeLayout.LayoutParams lContainerLayoutParams;
    	
    	// Analysis content takes the whole actual frame scaled to pixels, with width and height
    	// rounded.
    	if (isAnalysisContent()) {
    		RectF lActualFrame = new RectF(getActualFrame());
    		lActualFrame = FormatUtils.backendRectFToPixelRectFScaled(lActualFrame, this);

    		lContainerLayoutParams = new RelativeLayout.LayoutParams(Math.round(lActualFrame.width()), Math.round(lActualFrame.height()));
    	} else {
			float lPanelStackHeight = getHeightIncludePadding();
			int lTitleBarHeight = getTitlebarHeight();

			// Each term is scaled on its own. With a scaled stack height of 600, a title of 60 and
			// vertical padding of 8, the container is 532 px high. getHeightIncludePadding has
			// already removed the pre-Lollipop shadow band.
			int lContainerHeightInPixel = FormatUtils.backendPixelsToPixelsScaledInt(lPanelStackHeight, this) - 
					FormatUtils.backendPixelsToPixelsScaledInt(lTitleBarHeight, this) - getHeightPaddingInPixels();

			float lPanelStackWidth = getWidthIncludePadding();
			int lContainerWdithInPixel = FormatUtils.backendPixelsToPixelsScaledInt(lPanelStackWidth, this) - getWidthPaddingInPixels();

			lContainerLayoutParams = new RelativeLayout.LayoutParams(lContainerWdithInPixel, lContainerHeightInPixel);
			
			if (isChildOfPanelStack) {
				Rect lMargins = getPaddingsForBorderAndShadow();
				lContainerLayoutParams.topMargin  = FormatUtils.backendPixelsToPixelsScaledInt(getTitlebarHeight(), this) + lMargins.top;
				lContainerLayoutParams.leftMargin = lMargins.left;
			} else {
				lContainerLayoutParams.topMargin = 0;
				lContainerLayoutParams.leftMargin = 0;
			}
    	}
		return lContainerLayoutParams;
	}
	
	@Override
	public void onDeviceDidRotate(Runnable completionRunnable, final boolean  shouldRunCompletionRunnable) {
		// The superclass gets false for its run flag. The completion runs here, after the internal
		// views are re-laid out, and only when the caller asked for it.
		super.onDeviceDidRotate(completionRunnable, false);
		
		if (isFrameValid() && getPanelStackViewer() != null) {
			resetInternalViewsLayoutParams();
		}
		
		if (shouldRunCompletionRunnable && completionRunnable != null) {
			completionRunnable.run();
		}
	}
	
	/**
	 * The background step only does cache bookkeeping. onPostExecute then runs on the UI thread
	 * for every view change.
	 */
	public void switchPanel(final int toRenderPanelIndex, final boolean isDataChanged, final HandleEventCallback handleEventCallback, final PanelViewerController cachedPanelViewerController) {
	    	
 		AsyncTask<Void, Void, CacheOperationValues> lAsyncTask = new AsyncTask<Void, Void, CacheOperationValues>() {

			@Override
			protected CacheOperationValues doInBackground(Void... params) {
				return addCurrentDisplayingPanelToCacheManagerIfCan(isDataChanged, cachedPanelViewerController, isPanelsCacheEnabled());
			}

			@Override
			protected void onPostExecute(CacheOperationValues iCacheOperationValues) {
				if (iCacheOperationValues.needDestroyedPanels != null) {
					for (int i = 0; i < iCacheOperationValues.needDestroyedPanels.size(); i++) {
						iCacheOperationValues.needDestroyedPanels.get(i).destroyControllerUpward();
					}
				}
				
				// The removal looks up the old panel through currentDisplayingPanelIndex, so the
				// index must be updated after this call and not before.
				removeCurrentDisplayingPanel(iCacheOperationValues.isAddedToCache);
				setCurrentDisplayingPanelIndex(toRenderPanelIndex);
				
				renderPanelIfNeed(iCacheOperationValues.cachedPanelViewerController, toRenderPanelIndex, isDataChanged, handleEventCallback);
				onSwitchPanelEnd();
			}
		};

		// The arguments are ignored by doInBackground.
		lAsyncTask.execute(new Void[]{null, null});
	}
    
	/**
	 * Reuses panelFromManipulation if given. Otherwise, when data is unchanged, it looks up the
	 * model's current panel (getCurrentPanelNodeKey), not the displayed one, in the layout cache
	 * and takes it out for reuse without a memory check. Changed data drops that cache entry and
	 * queues the manipulation's panel for destruction. The displayed panel is then offered to the
	 * cache. If nothing is displayed or caching is off, the given panel is returned untouched with
	 * an empty destroy list.
	 */
	public CacheOperationValues addCurrentDisplayingPanelToCacheManagerIfCan(boolean isDataChanged,	PanelViewerController panelFromManipulation, boolean addCurrentPanelToCache) {
		
		PanelViewerController lCachedPanelViewerController = panelFromManipulation;
		PanelViewerController lPanelViewerController = getPanelViewerControllerViaIndex(getCurrentDisplayingPanelIndex());
		ArrayList<PanelViewerController> lNeedDestroyPanels = new ArrayList<PanelViewerController>();
		boolean isAdded = false;
		
		if (lPanelViewerController != null && addCurrentPanelToCache) {
			int lSliceId = getSliceId();
			LayoutViewerController lLayoutViewerController = getRootViewerController().getLayoutContainerViewerController().getCurrentLayoutViewerController();
			boolean needCheckMemory = true;
			if (!isDataChanged) {
				
				if (lCachedPanelViewerController == null) {
					lCachedPanelViewerController = lLayoutViewerController.getCachedPanel(getCurrentPanelNodeKey(), lSliceId);
				}
				
				if (lCachedPanelViewerController != null) {
					// Taking the entry out of the cache manager keeps the cache from also holding
					// a panel that is about to be attached again.
					lLayoutViewerController.removeCachePanelFromCacheManager(getCurrentPanelNodeKey(), lSliceId, false, false);
					needCheckMemory = false;
				}
			} else {
				// remove previous cached panel because of the data changes
				lLayoutViewerController.removeCachePanelFromCacheManager(getCurrentPanelNodeKey(), lSliceId, true, false);
				
				if (lCachedPanelViewerController != null) {
					lNeedDestroyPanels.add(lCachedPanelViewerController);
					lCachedPanelViewerController = null;
				}
			}

			if (lLayoutViewerController.addCachePanelToCacheManager(lPanelViewerController, needCheckMemory)) {
				isAdded = true;
			}
		}
		
		CacheOperationValues lValues = new CacheOperationValues();
		lValues.isAddedToCache = isAdded;
		lValues.needDestroyedPanels = lNeedDestroyPanels;
		lValues.cachedPanelViewerController = lCachedPanelViewerController;
		
		return lValues;
	}

	/**
	 * Detaches the attached panel and destroys it unless it went into the cache. Its view is
	 * removed from its parent in either case, so a cached viewer can be added to a container again
	 * later. Nothing happens when no controller matches the index, for example -1.
	 */
	public void removeCurrentDisplayingPanel(boolean isCurrentPanelAddedToCache) {
		
		PanelViewerController lPanelViewerController = getPanelViewerControllerViaIndex(getCurrentDisplayingPanelIndex());
		if (lPanelViewerController == null) {
			return;
		}
		
		lPanelViewerController.removeFromParentController();
		
		if (!isCurrentPanelAddedToCache) {
			lPanelViewerController.destroyControllerUpward();
		}

		IViewer lViewer = lPanelViewerController.getViewer();
		if (lViewer != null && lViewer instanceof View) {
			
			ViewGroup lParent = (ViewGroup) ((View)lViewer).getParent();
			if (lParent != null) {
				lParent.removeView((View)lViewer);
			}
		}

	}

	/**
	 * The cache is consulted only when enabled. Changed data evicts the target's entry, forcing a
	 * fresh render. Otherwise the manipulation's panel is preferred over a cache lookup.
	 */
	public void renderPanelIfNeed(PanelViewerController cachedPanelViewerController, final int toRenderPanelIndex, final boolean isDataChanged, final HandleEventCallback handleEventCallback) {
		PanelViewerController lPanelViewerController = null;
		LayoutViewerController lLayoutViewerController = getRootViewerController().getLayoutContainerViewerController().getCurrentLayoutViewerController();
		if (isPanelsCacheEnabled()) {
			if (isDataChanged) {
				lLayoutViewerController.removeCachePanelFromCacheManager(getNodeKeyViaIndex(toRenderPanelIndex), getSliceId(), true, false);
			} else {
				if (cachedPanelViewerController != null) {
					lPanelViewerController = cachedPanelViewerController;
				} else {
					lPanelViewerController = lLayoutViewerController.getCachedPanel(getNodeKeyViaIndex(toRenderPanelIndex), getSliceId());
				}
			}
		}

		// switch to another panel
		if (lPanelViewerController != null && lPanelViewerController.getRwNode().getKey().equals(getNodeKeyViaIndex(toRenderPanelIndex))) {
			// The zoom factor is read before reattaching so adjustViewerForCachedPanel can tell
			// whether the stack's zoom changed while the panel was cached.
			float previousZoomFactor = lPanelViewerController.getPinchZoomFactor();
			addChildController(lPanelViewerController);
			
			getPanelStackViewer().changeContainerTypeIfNeed();
			
			getViewerContainerForChildController(this).addViewer(lPanelViewerController.getViewer());
			
			updateBackground();
			
			adjustViewerForCachedPanel(lPanelViewerController, previousZoomFactor, handleEventCallback);
			
			// Marks the entry as used in the layout cache under its panel key and slice id.
			lLayoutViewerController.usePanel(getNodeKeyViaIndex(toRenderPanelIndex), getSliceId());
			if (Utils.isDebugMode(getContext()) && manipulationStartTime != -1) {
				Log.d("PanelStackViewer", getRwNode().getKey() + " switch panel time duration: " + (System.currentTimeMillis() - manipulationStartTime) + " ms");
				manipulationStartTime = -1;
			}

			Log.d("CacheManager", "=== " + getNodeKeyViaIndex(toRenderPanelIndex) + "_" + getSliceId() + " is added from cache ===");
		} else {
			DocumentRender.DocumentRenderCallback callback = new DocumentRender.DocumentRenderCallback () {

				@Override
				public void onDocumentRenderPhase(int documentRenderPhase) {
					switch (documentRenderPhase) {
						case DocumentRender.DocumentRenderCallback.DocumentRenderViewerBackboneReady:{
							updateBackground();
							break;
						}
						case DocumentRender.DocumentRenderCallback.DocumentRenderViewerContentReady:{
							if (isPreviewEnabled()) {
								// Drops the preview image that stood in for the panel while it
								// rendered.
								getPanelStackViewer().removeCurrentPreviewPage();
							}
							
							if (isPanelsCacheEnabled()) {
								Log.d("CacheManager", "=== " + getNodeKeyViaIndex(toRenderPanelIndex) + "_" + getSliceId() + " render finish ===");
							}
						
							if (Utils.isDebugMode(getContext()) && manipulationStartTime != -1) {
								Log.d("PanelStackViewer", getRwNode().getKey() + " switch panel time duration: " + (System.currentTimeMillis() - manipulationStartTime) + " ms");
								manipulationStartTime = -1;
							}

							
							break;
						}
						case DocumentRender.DocumentRenderCallback.DocumentRenderFinished:
							if (isPreviewEnabled()) {
								// Fresh renders capture a new preview only once rendering has
								// fully finished.
								launchCaputueScreenTask();
							}
							break;
						default:break;
					}
					
					// Every phase, handled or not, is forwarded to the caller's callback after
					// local handling.
					if (handleEventCallback != null) {
						handleEventCallback.onHandleEventPhase(documentRenderPhase, PanelStackViewerController.this);
					}
				}
			};
			
			DocumentRender lRender = new DocumentRender(getCommander());
			lRender.setContainerController(this);
			lRender.setSubtreeRenderIncludeRoot(false);
			lRender.setRenderCallback(callback);
			lRender.setRenderDelegate(new DocumentRender.DefaultDocumentRenderDelegate(){
	    		
	    		@Override
				public ArrayList <RWNode> getChildrenListToRender(BaseRWSection iNode) {
	        	    ArrayList <RWNode> lChildNodes = super.getChildrenListToRender (iNode);
	        	    
	        	    RWEnums.EnumRWSectionType lSectionType = iNode.getNodeDef().getSectionType();
	        	    
	            	// For panel-stack containers the default children are replaced by only the
	            	// current panel. A stack with panels A, B and C and current key B renders just
	            	// [B]. Info-window stacks other than this one render no panel.
	            	if (RWEnums.EnumRWSectionType.DssRWSectionContainer == lSectionType) {
	            	    lChildNodes.clear();
	            	    
	            	    RWPanelStack lPanelStack = (RWPanelStack) iNode;
	                	RWPanelStackDef lPanelStackDef = (RWPanelStackDef)lPanelStack.getNodeDef();
	        	    	if (!lPanelStackDef.isShowAsInfoWindow() ||
	        	    			(lPanelStackDef.isShowAsInfoWindow() && 
	        	    					lPanelStack.getKey().equals(getPanelStackNode().getKey()))) {
	            	    	RWNode lPanel = lPanelStack.getChild(lPanelStack.getCurrentPanelKey());
	            	    	lChildNodes.add(lPanel);
	            	    }
	                }
	            	
	            	return lChildNodes;
	        	}
	    	});
			
			lRender.renderSubtree(getRwNode());
		}
	}

	@Override
	public void onPanelChanged (RWPanelStack panelStack, String wantedIndex, HashMap<String, Object> eventInfo) {
		// Parsed as base 10, so a non-numeric index throws NumberFormatException. An index equal
		// to the attached one does nothing.
		int index = Integer.parseInt(wantedIndex, 10);
		
		if (index != getCurrentDisplayingPanelIndex()) {
			SwitchPanelManipulation lManipulation = new SwitchPanelManipulation(panelStack, getNodeKeyViaIndex(index), eventInfo, this, null);
			getCommander().execute(lManipulation);
		}
	}
	
	//-----------------------------------------
	// Get methods
	//-----------------------------------------

	public int getNumberOfPanels() {
		
		// Counts the model's child panels, giving 0 when there is no node or no child list.
		int lNumber = 0;
		
		if (getRwNode() != null) {
			List <RWNode> lChildrens =  ((RWPanelStack)getRwNode()).getChildren();
			if (lChildrens != null) {
				lNumber = lChildrens.size();
			} else {
				lNumber = 0;
			}
		}
		
		return lNumber;
	}

	
	public float getWidthIncludePadding() {
		
		// Info windows report their actual frame width; other stacks report the format width, or 0
		// without a format.
		if (isPanelStackAsInfoWindow()) {
			RectF lRectF = getActualFrame();
			if (lRectF != null) {
				return lRectF.width();
			}
		}
		
		RWNodeFormat lFormat = getPanelStackFormat();
		return lFormat != null ? getPanelStackFormat().getWidth() : 0;
	}
	
	/**
	 * Left and right format padding plus border widths, rounded once on the sum. Paddings of 2.4
	 * each plus borders of 1 each give 6.8, which rounds to 7. The result is 0 when needBorder is
	 * false.
	 */
	public int getWidthPaddingInPixels() {
		int borderDrawable = 0;
		
		if (needBorder()) {
			Context lContext = getCommander().getDocumentViewerActivity();	
			Drawable background = FormatUtils.getBackground(getPanelStackFormat(), lContext);
			
			BorderDrawable border = null;
			if (background instanceof BorderDrawable) {
				border = (BorderDrawable) background;
			}
			
			RWNodeFormat format = getPanelStackFormat();
			float leftPadding  = FormatUtils.getDimensionProperty(lContext, format, "LeftPadding") + (border != null ? border.getLeftBorderWidth() : 0);
			float rightPadding = FormatUtils.getDimensionProperty(lContext, format, "RightPadding") + (border != null ? border.getRightBorderWidth() : 0);
			borderDrawable = Math.round(leftPadding + rightPadding);
		}
		
		return borderDrawable;
	}

	/**
	 * Border width is added only for the four known padding names; any other name returns the bare
	 * property. Each side is rounded on its own.
	 */
	public int getPaddingInPixels(String paddingType) {
		int paddingInPixel = 0;
		
		if (needBorder()) {
			Context lContext = getCommander().getDocumentViewerActivity();	
			Drawable background = FormatUtils.getBackground(getPanelStackFormat(), lContext);
			
			BorderDrawable border = null;
			if (background instanceof BorderDrawable) {
				border = (BorderDrawable) background;
			}
			
			RWNodeFormat format = getPanelStackFormat();
			float padding  = FormatUtils.getDimensionProperty(lContext, format, paddingType);
			
			if (paddingType.equals("LeftPadding")) {
				padding  = padding  + (border != null ? border.getLeftBorderWidth() : 0);
			} else if (paddingType.equals("RightPadding")) {
				padding  = padding  + (border != null ? border.getRightBorderWidth() : 0);
			} else if (paddingType.equals("TopPadding")) {
				padding  = padding  + (border != null ? border.getTopBorderWidth() : 0);
			} else if (paddingType.equals("BottomPadding")) {
				padding  = padding  + (border != null ? border.getBottomBorderWidth() : 0);
			}

			paddingInPixel = Math.round(padding);
		}
		
		return paddingInPixel;
	}

	/**
	 * Vertical counterpart of getWidthPaddingInPixels, with top and bottom summed before rounding.
	 */
	public int getHeightPaddingInPixels() {
		int paddingInPixels = 0;
		
		if (needBorder()) {
			Context lContext = getCommander().getDocumentViewerActivity();	
			Drawable background = FormatUtils.getBackground(getPanelStackFormat(), lContext);
			
			BorderDrawable border = null;
			if (background instanceof BorderDrawable) {
				border = (BorderDrawable) background;
			}
			
			RWNodeFormat format = getPanelStackFormat();
			float topPadding  = FormatUtils.getDimensionProperty(lContext, format, "TopPadding") + (border != null ? border.getTopBorderWidth() : 0);
			float bottomPadding = FormatUtils.getDimensionProperty(lContext, format, "BottomPadding") + (border != null ? border.getBottomBorderWidth() : 0);

			paddingInPixels = Math.round(topPadding + bottomPadding);
		}
		
		return paddingInPixels;
	}

	public float getHeightNoTitlebar() {
		
		// Info windows never show a title bar, so their full frame height is returned unchanged.
		if (isPanelStackAsInfoWindow()) {
			RectF lRectF = getActualFrame();
			if (lRectF != null) {
				return lRectF.height();
			}
		}
		
		return getPanelStackFormat().getHeight() - getTitlebarHeight();
	}
	
	public float getHeightIncludePadding() {
		RectF lRectF = getActualFrame();
		// Removes the shadow band that measure added below Lollipop: a frame height of 103 with
		// depth 3 gives 100. With no frame the result is 0.
		return (lRectF != null ? (lRectF.height() - getDropShadowDepthInBackendPixelBelowLollipop()): 0);
	}

	public int getCurrentPanelWidth() {
		return getPanelStackFormat().getWidth();
	}
	
	public RWNode getCurrentPanel() {
		return getCurrentPanel(getPanelStackNode());
	}

	/**
	 * Model's current panel, which may differ from the attached one in
	 * currentDisplayingPanelIndex.
	 */
	public int getCurrentPanelIndex() {
		return getCurrentPanelIndex(getPanelStackNode());
	}
	
	public RWNode getPanelNodeViaIndex(int index) {
		RWNode panelNode = null;
		
		if (getRwNode() != null) {
			List <RWNode> lChildrens =  ((RWPanelStack)getRwNode()).getChildren();
			// Out-of-range indices, including -1, yield null instead of throwing.
			if (lChildrens != null && index >= 0 && index < lChildrens.size()) {
				panelNode = lChildrens.get(index);
			}
		}
		
		return panelNode;
	}
	
	/**
	 * Exact, case-sensitive key match, returning -1 when absent; the static getCurrentPanelIndex
	 * ignores case instead.
	 */
	public int getPanelIndexViaKey(String iPanelKey) {
		int lIndex = -1;
		
		if (getRwNode() != null) {
			int i = 0;
			List <RWNode> lChildrens =  ((RWPanelStack)getRwNode()).getChildren();
			for (i = 0; i < lChildrens.size(); i++) {
				RWNode lRwNode = lChildrens.get(i);
				if (lRwNode.getKey().equals(iPanelKey)) {
					lIndex = i;
					break;
				}
			}
		}
		
		return lIndex;
	}
	
	/**
	 * The index must be in range, because the static version indexes the child list directly.
	 */
	public String getNodeKeyViaIndex(int index) {
		return getNodeKeyViaIndex(getPanelStackNode(), index);
	}

	public String getCurrentPanelNodeKey() {
		return getPanelStackNode().getCurrentPanelKey();
	}

	public String getPanelStackCurrentTitle() {
		return getPanelStackCurrentTitle(getPanelStackNode());
	}
	
	public int getTitlebarHeight() {
		// Returns 0 when the title bar is hidden, so callers can always add it into offsets.
		return !isShowTitleBar() ? 0 : getTitleBarViewerController().getTitlebarHeight();
	}

	public PanelStackViewer getPanelStackViewer() {
		IViewer lViewer = getViewer();
		// Null before createViewer or when the viewer has another type.
		lViewer = (lViewer instanceof PanelStackViewer) ? (PanelStackViewer)lViewer : null;
		return (PanelStackViewer)lViewer;
	}
	
	/**
	 * Matches attached child controllers by their own panel index and returns the first match, or
	 * null. Cached or detached panels are not found.
	 */
	public PanelViewerController getPanelViewerControllerViaIndex(int index) {
		PanelViewerController controller = null;
		
		List <IViewerController> lChildControllers = getChildControllers();
		for (IViewerController iViewerController : lChildControllers) {
			if (iViewerController instanceof PanelViewerController) {
				
				if (index == ((PanelViewerController)iViewerController).getPanelIndex()) {
					controller = (PanelViewerController)iViewerController;
					break;
				}
			}
		}
		
		return controller;
	}

	public PanelViewerController getPanelViewerControllerViaKey(String key) {
		
		if (key != null) {
			List <IViewerController> lChildControllers = getChildControllers();
			for (IViewerController iViewerController : lChildControllers) {
				if (iViewerController instanceof PanelViewerController) {
					if (key.equals(((PanelViewerController)iViewerController).getRwNode().getKey())) {
						return (PanelViewerController)iViewerController;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Null while the model's current panel is not yet attached, for example mid-switch.
	 */
	public PanelViewerController getCurrentPanelViewerController() {
		
	    int index = getCurrentPanelIndex();
		PanelViewerController lPanelViewerController = getPanelViewerControllerViaIndex(index);
		return lPanelViewerController;
	}

	public boolean isPanelStackAsInfoWindow() {
		return panelStackDef != null ? panelStackDef.isShowAsInfoWindow() : false;
	}
	
	public InfoWindowViewerController getInfoWindowViewerController() {	
		InfoWindowViewerController lInfoWindowViewerController = null;
		
		if (getRootViewerController() != null) {
			lInfoWindowViewerController = getRootViewerController().getInfoWindowForThePanelStack(this);
		}
		
		return lInfoWindowViewerController;
	}
	
	public RWPanelStack getPanelStackNode() {
		return (RWPanelStack) getRwNode();
	}
	
	public RWNodeFormat getPanelStackFormat() {
		return getPanelStackDef().getFormat();
	}
	
	public TitleBarViewerController getTitleBarViewerController() {
		return titleBarViewerController;
	}
	
	public void setTitleBarViewerController(TitleBarViewerController titleBarViewerController) {
		this.titleBarViewerController = titleBarViewerController;
	}

	public RWPanelStackDef getPanelStackDef() {
		return panelStackDef;
	}
	
	public void setPanelStackDef(RWPanelStackDef panelStackDef) {
		this.panelStackDef = panelStackDef;
	}
	
	public boolean isShowTitleBar() {
		// The design flag alone is not enough: VI dashboards and info windows never show the title
		// bar.
		return !isVIDashboard() && isShowTitleBarInDesign() && !isPanelStackAsInfoWindow();
	}

	public boolean isShowTitleBarInDesign() {
		return showTitleBar;
	}
	
	public int getCurrentDisplayingPanelIndex() {
		return currentDisplayingPanelIndex;
	}
	
	public void setCurrentDisplayingPanelIndex(int currentDisplayingPanelIndex) {
		this.currentDisplayingPanelIndex = currentDisplayingPanelIndex;
	}
	
	public boolean isTextOverflow() {
		return getPanelStackDef().getFormat().getBoolProperty("TextOverflow");
	}
	
	public void setAllowScrollSwitchPanel(boolean isAllowed) {
		isScrollSwitchAllowed = isAllowed;
	}
	
	public boolean isScrollSwitchPanelAllowed() {
		return isScrollSwitchAllowed;
	}
	
	/**
	 * Looks this stack's key up in the current layout definition's target-to-control map. It sets
	 * the flag when any control targeting the stack is a docked selector; a target with a plain
	 * selector and a docked one gives true.
	 */
	public void readNeedDrawDockedSelectorFromModel() {
		
		boolean lNeedDraw = false;
		
		RWPanelStackDef lDef = getPanelStackDef();
		
		if (lDef != null) {
			String lKey = lDef.getNodeKey();
			
			LayoutViewerController lCurrentLayoutController = getRootViewerController().getLayoutContainerViewerController().getCurrentLayoutViewerController();
			
			HashMap<String, ArrayList<RWNodeDef>> lMapTargetToControlNode = ((RWLayoutDef) lCurrentLayoutController.getRwNode().getNodeDef()).getMapTargetToControlNodes();
			
			if (lMapTargetToControlNode != null && lMapTargetToControlNode.containsKey(lKey)) {
				ArrayList<RWNodeDef> lControlList = lMapTargetToControlNode.get(lKey);
				for (int i = 0; lControlList != null && i < lControlList.size(); i++) {
					RWNodeDef lControl = lControlList.get(i);
					
					if (lControl instanceof RWSelectorDef && ((RWSelectorDef)lControl).isDocked()) {
						lNeedDraw = true;
						break;
					}
				}
			}
		}
		
		needDrawDockedSelector = lNeedDraw;
	}
	
	public boolean needDrawDockedSelector() {
		return needDrawDockedSelector;
	}
	
	public void setPanelsCacheEnabled(boolean isEnabled) {
	    panelsCacheEnabled = isEnabled;
	}
	
	public boolean isPanelsCacheEnabled() {
		return panelsCacheEnabled;
	}
	
	public boolean isPanelStackNameEqualsName(String panelStackName) {
		return isPanelStackNameEqualsName(panelStackName, getPanelStackNode());
	}
	
	public boolean containsPanelOfName(String panelName) {
		return containsPanelOfName(panelName, getPanelStackNode());
	}
	
	/**
	 * Returns null when the current panel has no viewer, the stack is scrolling, or the size is
	 * not positive. Taking the larger of the view's size and the stack's panel size still gives a
	 * usable size before layout.
	 */
	public Bitmap capturePanel(Activity activity) {
		Bitmap bitmap = null;
		
		PanelViewerController lPanelViewerController = getPanelViewerControllerViaIndex(getCurrentPanelIndex());
		IViewer viewer = lPanelViewerController != null ? lPanelViewerController.getViewer() : null;
		PanelViewer panelViewer = (viewer != null) ? (PanelViewer) viewer : null;

		if (panelViewer == null || getPanelStackViewer().isScrolling()) {
			return null;
		}

		int width = Math.max(panelViewer.getWidth(), getPanelStackViewer().getPanelWidthInPixel());
		int height = Math.max(panelViewer.getHeight(), getPanelStackViewer().getPanelHeightInPixel());

		if (width <= 0 || height <= 0) {
			return null;
		}

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Drawable background = getPanelStackViewer().getBackground();
		// Only the inner fill of a BorderDrawable is painted, so the border does not appear in the
		// preview.
		if (background != null && background instanceof BorderDrawable) {

			background = ((BorderDrawable) background).getBackground();
		}

		if (background != null) {

			background.setBounds(new Rect(0, 0, width, height));
			background.draw(canvas);
		}

		if (getCurrentPanelBackground() != null) {
			Drawable panelFill = getCurrentPanelBackground();
			panelFill.setBounds(new Rect(0, 0, width, height));
			panelFill.draw(canvas);
		}

		panelViewer.draw(canvas);
		
		// Graph bitmaps are composited last, over the panel's own drawing.
		combinePanelWithGraphs(lPanelViewerController, canvas);

		return bitmap;
	}
	
	/**
	 * Looks only for the current orientation's file, because the orientation is part of the name;
	 * null without an activity or name.
	 */
	public File getScreenShotFileViaIndexBasedOnOrientation(int index, Rect outImageSize) {
		File imageFile = null;

		DocumentViewerActivity documentViewerActivity = (getCommander() != null && getCommander().getDocumentViewerActivity() != null) ? getCommander().getDocumentViewerActivity() : null;
		String imageFileName = getPanelPreviewFileName(index);

		if (documentViewerActivity != null && imageFileName != null && imageFileName.length() > 0) {
			imageFile = FileUtils.getExistingImageFile(documentViewerActivity, imageFileName, outImageSize);
		}

		return imageFile;
	}

	public void deleteScreenShotFiles() {
		
		if (getCommander() != null) {
			DocumentViewerActivity docActivity = getCommander().getDocumentViewerActivity();

			if (docActivity != null) {
				for (int i = 0; i < getNumberOfPanels(); i++) {
					String fileName = getPanelPreviewFileName(i);

					if (fileName != null && fileName.length() > 0) {
						FileUtils.deleteImageFile(docActivity, fileName);
					}
				}
			}
		}
	}
	
	/**
	 * After the commander finishes a round of event handling, a new preview is captured if any
	 * handled controller is still alive and under this stack. A round that switched panels only
	 * clears the flag.
	 */
	public void registerManipulationListener() {
		manipulationListener = new Commander.SimpleManipulationListener() {
			
			@Override
			public void onAllHandleEventFinished(ArrayList<IViewerController> calledControllerList) {
				boolean needReCaptureImage = false;
				
				if (!isSwitchToNewPanel) {
					for (int i = 0; calledControllerList != null && i < calledControllerList.size(); i++) {
						IViewerController lController = calledControllerList.get(i);
						
						// Make sure this controller was not destroyed 
						// It may be destroyed in handleEvent process, when the data have changed
						if (!lController.isDestroyed() && lController.isDescendantOfController(PanelStackViewerController.this)) {
							needReCaptureImage = true;
							break;
						}
					}
				} else {
					isSwitchToNewPanel = false;
				}
				
				if (needReCaptureImage) {
					if (isPreviewEnabled()) {
						launchCaputueScreenTask();
					}
				}
			}

		};
		getCommander().registerManipulationListener(manipulationListener);

	}

	/**
	 * Scroll progress moves the screen rect of descendants, so they are notified and the root
	 * hides its DIC text error messages.
	 */
	public void onPanelScroll() {
		onScreenRectDidChangedDownward();
		getRootViewerController().hideAllDICTextErrorMessages();
	}
	
	public void onPanelEndScroll(){
		// An info window renders only itself on demand; other stacks ask the root to render on
		// demand.
		if (isPanelStackAsInfoWindow()) {
			renderOnDemand(null);
		} else {
			getRootViewerController().renderOnDemand(null);
		}
		
		onScreenRectDidEndChangeDownward();
	}
	
	public boolean needBorder() {
		
		// False only when the stack belongs to an info window that does not pop via a fragment;
		// otherwise border and padding apply.
		boolean need = true;
		if (getInfoWindowViewerController() != null) {
			if (!getInfoWindowViewerController().isUsingFragmentToPop()) {
				need = false;
			}
		}
		
		return need;
	}
	
	/**
	 * Nests the current panel's fill inside the stack's BorderDrawable, or returns the fill alone.
	 * It returns null when the panel has no format, even if the stack has a background.
	 */
	public Drawable getPanelStackBackgroundDrawable() {
		Drawable backgroundDrawable = null;
		
		Context lContext = getCommander().getDocumentViewerActivity();
		Drawable lBackground = FormatUtils.getBackground(getPanelStackDef().getFormat(), lContext);

		RWNodeFormat lFormat = ((RWPanelDef)getCurrentPanel().getNodeDef()).getFormat();
		if (lFormat != null) {
			Drawable panelFill = FormatUtils.getBackground(lFormat, lContext);
			if (lBackground != null && lBackground instanceof BorderDrawable) {
				((BorderDrawable)lBackground).setBackground(panelFill);
				backgroundDrawable = lBackground;
			} else {
			    backgroundDrawable = panelFill;
			}
		}		
		
		return backgroundDrawable;
	
	}
	
	public Drawable getCurrentPanelBackground() {

		Drawable panelFill = null;
		
		if (getPanelStackNode() != null) {
			List<RWNode> lChildren = getPanelStackNode().getChildren();
			// The model's current key must match a child, because an index of -1 throws here.
			RWNode lPanelNode = lChildren.get(getCurrentPanelIndex());
			if (lPanelNode != null && lPanelNode.getNodeDef() != null) {
				 RWNodeFormat lFormat = lPanelNode.getNodeDef().getFormat();
				 if (lFormat != null) {
					 panelFill = FormatUtils.getBackground(lFormat, getContext());
				 }
			}
		}
		return panelFill;
	}

	public boolean isNodeTransparent(RWNodeFormat nodeFormat) {
		boolean isTransparent = true;
		if (nodeFormat != null) {
			// Only FillStyle 1, or a missing format, counts as transparent.
			isTransparent = ((int)nodeFormat.getLongProperty("FillStyle") != 1) ? false : true;
		}

		return isTransparent;
	}

	/**
	 * Decides png or jpg for that panel's preview file; the index must be within the child list.
	 */
	public boolean isPanelTransparent(int index) {

		boolean isTransparent = true;
		if (getPanelStackNode() != null) {
			List<RWNode> lChildren = getPanelStackNode().getChildren();

			RWNode lPanelNode = lChildren.get(index);
			if (lPanelNode != null && lPanelNode.getNodeDef() != null) {

				RWNodeFormat lFormat = lPanelNode.getNodeDef().getFormat();

				isTransparent = isNodeTransparent(lFormat);
			}
		}

		return isTransparent;
	}

	public boolean isTitleBarTransparent() {

		// Without a title bar controller the result is just whether the title bar shows. With one,
		// it follows the title format's FillStyle.
		boolean isTransparent = isShowTitleBar();

		TitleBarViewerController titleBarViewerController = getTitleBarViewerController();
		if (titleBarViewerController != null) {

			RWNodeDef titleDef = (titleBarViewerController.getRwNode() == null) ? null : titleBarViewerController.getRwNode().getNodeDef();
			RWNodeFormat titleNodeFormat = (titleDef == null) ? null : titleDef.getFormat();

			isTransparent = isNodeTransparent(titleNodeFormat != null ? titleNodeFormat.getTitleFormat() : null);
		}

		return isTransparent;
	}

	/**
	 * Inner panel area in pixels. With a scaled width of 400, a title of 60 and paddings of 5, the
	 * result is left 5, top 65, right 395.
	 */
	public Rect getBoundsForPanel() {
		
		Rect bounds = new Rect();
		
		int left = getPaddingInPixels("LeftPadding");
		int top = FormatUtils.backendPixelsToPixelsScaledInt(getTitlebarHeight(), this) + getPaddingInPixels("TopPadding");
		int right = FormatUtils.backendPixelsToPixelsScaledInt(getWidthIncludePadding(), this) - getPaddingInPixels("RightPadding");
		int bottom = FormatUtils.backendPixelsToPixelsScaledInt(getHeightIncludePadding(), this) - getPaddingInPixels("BottomPadding");
		bounds.set(left, top, right, bottom);
		
		return bounds;
	}
	
	/**
	 * Covers the stack without the pre-Lollipop shadow band that measure adds to the frame.
	 */
	public Rect getBoundsForBorder() {
		
		Rect bounds = new Rect();
		
		int left = 0;
		int top = 0;
		int right = FormatUtils.backendPixelsToPixelsScaledInt(getWidthIncludePadding(), this);
		int bottom = FormatUtils.backendPixelsToPixelsScaledInt(getHeightIncludePadding(), this);
		bounds.set(left, top, right, bottom);
		
		return bounds;
	}
	
	/**
	 * After events are dispatched downward, info-window stacks check for blank-space taps.
	 */
	public void afterDispatchEventDown() {
		if (isPanelStackAsInfoWindow()) {
        	notifyBlankSpaceTappedIfNeeded();
		}
	}

	public boolean hasDropShadow() {

		boolean lHasDropShadow = false;
		RWNodeFormat lPanelStackFormat = getPanelStackFormat();
    	// Stacks inside an info window never get a drop shadow; otherwise DropShadowEffect must
    	// equal 1.
    	if (getInfoWindowViewerController() == null && lPanelStackFormat != null && 
    			lPanelStackFormat.getLongProperty("DropShadowEffect") == 1L) {
    		lHasDropShadow = true;
    	}
    	
    	return lHasDropShadow;
	}
	
	public int getDropShadowDepthInBackendPixelBelowLollipop() {

		int lDepth = 0;
		// On Lollipop and later the shadow comes from elevation, so no space is reserved in the
		// frame.
		if (!Utils.hasLollipop()) {
			lDepth = getDropShadowDepthFromModel();
		}

		return lDepth;
	}
	
	public int getDropShadowDepthInPixelScaledBelowLollipop() {
		return FormatUtils.backendPixelsToPixelsScaledInt(getDropShadowDepthInBackendPixelBelowLollipop(), this);
	}

	public int getDropShadowDepthFromModel() {
		
		int lDepth = 0;
		if (hasDropShadow()) {
			lDepth = (int)getPanelStackFormat().getLongProperty("DropShadowDepth");
			// A stored depth of 0 falls back to 3 backend pixels. The depth is 0 when there is no
			// shadow.
			if (lDepth == 0) {
				 lDepth = 3;
			}
		}
		
		return lDepth;
	}

	public float getDropShadowDepthInPixelScaledAboveLollipop() {
		
		float shadowDepth = 0;
		
		// Elevation in pixels, used only on Lollipop and later.
		if (Utils.hasLollipop()) {
			shadowDepth = getElevationInPixels();
		}

		return shadowDepth;
	}
	
	public int getDropShadowFactorAboveLollipop() {

		return DROPSHADOW_FACTOR;
	}
	
	public void setPreviewEnabled(boolean isEnabled) {
		previewEnabled = isEnabled;
	}
	
	public boolean isPreviewEnabled() {
		return previewEnabled;
	}

	public boolean isPanelInCache(String iPanelKey) {
		
		boolean isInCache = false;
		
		LayoutViewerController lLayoutViewerController = getRootViewerController().getLayoutContainerViewerController().getCurrentLayoutViewerController();
		if (lLayoutViewerController != null) {
			// Cache entries are keyed by panel key and slice id.
			isInCache = lLayoutViewerController.isPanelInCacheManager(iPanelKey, getSliceId());
		}
		
		return isInCache;
	}
	
	public void setPanelPreviewIfNeed(String iPanelKey, boolean iNeedNewlyRenderPanel) {
		
		PanelStackViewer lPanelStackViewer = getPanelStackViewer();
		if (lPanelStackViewer != null) {
			// The preview is shown only when the panel will be freshly rendered, either forced or
			// not cached. A null key with a forced render passes index -1.
			if (iNeedNewlyRenderPanel || (iPanelKey != null && !isPanelInCache(iPanelKey))) {
				lPanelStackViewer.setPreviewAt(getPanelIndexViaKey(iPanelKey));
			}
		}
	
	}
	
	public boolean isResetToFirstPanel() {
		return isResetToFirstPanel(getPanelStackNode());
	}

	/**
	 * Insets rather than coordinates. Paddings of 4 on every side plus a scaled shadow depth of 6
	 * give (4, 4, 10, 10): the shadow adds only to the right and bottom.
	 */
	public Rect getPaddingsForBorderAndShadow() {
		
		int left = 0, right = 0, top = 0, bottom = 0;
		
		if (needBorder()) {
			left += getPaddingInPixels("LeftPadding");
			right += getPaddingInPixels("RightPadding");
			top += getPaddingInPixels("TopPadding");
			bottom += getPaddingInPixels("BottomPadding");
		}
		
		if (hasDropShadow()) {
			int lDepth = getDropShadowDepthInPixelScaledBelowLollipop();
			right += lDepth;
			bottom += lDepth;
		}
		
		return new Rect(left, top, right, bottom);
	}

	public boolean isAnalysisContent() {
		
		RWPanelStack node = getPanelStackNode();
		
		// True only for VI dashboard stacks whose node is analysis section content.
		return isVIDashboard() && node != null && node.isAnalysisSectionContent();
	}
	
	//-----------------------------------------
	// Static methods
	//-----------------------------------------
	
	public static int getCurrentPanelIndex(RWPanelStack panelStack) {
		// Case-insensitive match of the current panel key against the children; -1 when there is
		// no stack or no match. The child list must not be null.
		int lIndex = -1;
		
		if (panelStack != null) {		
			String lCurrentPanelKey = panelStack.getCurrentPanelKey();
			
			List <RWNode> lChildrens =  panelStack.getChildren();
			for (int i = 0; i < lChildrens.size(); i++) {
				RWNode lRwNode = lChildrens.get(i);
				if (lRwNode.getKey().equalsIgnoreCase(lCurrentPanelKey)){
					lIndex = i;
					break;
				}
			}
		}
		
		return lIndex;
	}
		
	public static RWNode getCurrentPanel(RWPanelStack panelStack) {
		String lCurrentPanelKey = panelStack.getCurrentPanelKey();
		RWNode lPanel = panelStack.getChild(lCurrentPanelKey);
		
		return lPanel;
	}
	
	public static String getNodeKeyViaIndex(RWPanelStack panelStack, int index) {
		String key = null;
		
		// Returns null only for a null stack; an out-of-range index throws.
		if (panelStack != null) {
			List <RWNode> lChildrens =  panelStack.getChildren();
			key = lChildrens.get(index).getKey();
		}
		
		return key;
	}

	/**
	 * Matches panel titles exactly and returns the first matching panel's node key, or null.
	 */
	public static String getNodeKeyViaName(RWPanelStack panelStack, String panelName) {
		String panelKey = null;
		
		if (panelStack != null) {
			List <RWNode> lChildrens =  panelStack.getChildren();
			for (int i = 0; lChildrens != null && i < lChildrens.size(); i++) {
				RWPanelDef panel = (RWPanelDef)lChildrens.get(i).getNodeDef();
				if (panel.getTitle().equals(panelName)) {
					panelKey = panel.getNodeKey();
					break;
				}
			}
		}
		
		return panelKey;
	}
	
	public static boolean isResetToFirstPanel(RWPanelStack iPanelStack) {
		
		boolean lIsResetToFirstPanel = false;
		
		if (iPanelStack != null && iPanelStack.getNodeDef() != null) {
			lIsResetToFirstPanel = ((RWPanelStackDef)iPanelStack.getNodeDef()).isResetToFirstPanel();
		}
		return lIsResetToFirstPanel;
	}
	
	/**
	 * Events coming from a panel switch, or from a selector targeting a panel stack, are never
	 * reset, so user switches stand. Otherwise a stack set to reset whose current index is not 0
	 * (including -1) claims the event. The reset is executed by the standalone stack or by the
	 * info window controller. A stack inside an info window still returns true without executing,
	 * leaving the reset to its info window controller.
	 */
	public static boolean setToFirstPanelIfNeed (Commander commander, IViewerController panelStackOrInfoWinController, RWPanelStack panelStack, HashMap<String, Object> eventInfo) {
		
		boolean reset = false;
		
		boolean isResetToFirstPanel = isResetToFirstPanel(panelStack);
		boolean isSwitchPanelManipulation = false;
		Manipulation lPreviousManipulation = null;
		
		if (eventInfo != null) {
			lPreviousManipulation = Manipulation.getManipulation(eventInfo, Manipulation.class);
			
			if (lPreviousManipulation != null && 
					(lPreviousManipulation instanceof SwitchPanelManipulation || 
							(lPreviousManipulation instanceof SelectorSelectionManipulation && 
									((SelectorSelectionManipulation) lPreviousManipulation).isTargetPanelStack()))) {
				isSwitchPanelManipulation = true;
			}
		}
	
		if (!isSwitchPanelManipulation) {
			if (isResetToFirstPanel && PanelStackViewerController.getCurrentPanelIndex(panelStack) != 0) {
				if ((panelStackOrInfoWinController instanceof PanelStackViewerController && 
								((PanelStackViewerController)panelStackOrInfoWinController).getInfoWindowViewerController() == null)
								||
								(panelStackOrInfoWinController instanceof InfoWindowViewerController)
						) {
					
					SwitchPanelManipulation lManipulation = new SwitchPanelManipulation(panelStack, getNodeKeyViaIndex(panelStack, 0), eventInfo, panelStackOrInfoWinController, null);

					if (lPreviousManipulation != null) {
						// The reset manipulation inherits the triggering manipulation's common
						// properties.
						lManipulation.copyCommonProperties(lPreviousManipulation);
					}
					commander.execute(lManipulation);
				}
				
				reset = true;
			}
		}
		return reset;
	}
	
	public static boolean isPanelStackNameEqualsName(String panelStackName, RWPanelStack panelStackNode) {
		
		boolean isEquals = false;
		
		// False for a null node, a null definition or a different name.
		if (panelStackNode != null) {
			
			RWPanelStackDef lPanelStackDef =  (RWPanelStackDef)panelStackNode.getNodeDef();
			
			if (lPanelStackDef != null && lPanelStackDef.getName().equals(panelStackName)) {
				isEquals = true;
			} else {
				isEquals = false;
			}
		}
		
	    return isEquals;
	  }
	
	/**
	 * Matches panel titles, not keys; the child list must not be null.
	 */
	public static boolean containsPanelOfName(String panelName, RWPanelStack panelStackNode){
		
		boolean lIfContains = false;
		if (panelStackNode != null) {
			List <RWNode> lChildrens = panelStackNode.getChildren();
			for (int i = 0; i < lChildrens.size(); i++) {
				RWPanelDef lPanelDef = (RWPanelDef)lChildrens.get(i).getNodeDef();
				if (lPanelDef.getTitle().equals(panelName)) {
					lIfContains = true;
					break;
				}
			}
		}
		
		return lIfContains;
	}
	
	public static String getPanelStackCurrentTitle(RWPanelStack panelStack) {

		RWPanelStackDef lPanelStackDef = (RWPanelStackDef) panelStack.getNodeDef();
		
		String lTitle;
		// A title source of 1 takes the stack's display title; any other value takes the current
		// panel's title.
		if (lPanelStackDef.getTitleSource() == 1) {
			lTitle = lPanelStackDef.getDisplayTitle();
		} else {
			RWNode lCurrentPanel = getCurrentPanel(panelStack);
			RWPanelDef lCurrentPanelDef = (RWPanelDef) lCurrentPanel.getNodeDef();
			lTitle = lCurrentPanelDef.getTitle();
		}
		
		return lTitle;
	}
	
	public static RectF getDesignedRectExcludingTitlebar(RWPanelStack iPanelStack) {
		RectF lDesignRectF = ViewerController.getDesignedRectF(iPanelStack);
		
		RWPanelStackDef lPanelStackDef = (RWPanelStackDef)iPanelStack.getNodeDef();
		float titlebarHeight = lPanelStackDef.hasTitlebar() ? getDesignedTitleBarHeight(iPanelStack) : 0;

		// Only top moves, so the height shrinks: top 10, bottom 200 and a title of 30 become top
		// 40 with a height of 160.
		lDesignRectF.top += titlebarHeight;
		
		return lDesignRectF;
	}
	
	public static float getDesignedTitleBarHeight(RWNode iNode) {
		return TitleBarViewerController.getDesignedTitleBarHeight(iNode);
	}

	public static boolean hasPlainFillColorInCurrentPanel(RWPanelStack iNode) {
		
		RWNode lCurrentPanel = getCurrentPanel(iNode);
		RWPanelDef lCurrentPanelDef = (RWPanelDef)lCurrentPanel.getNodeDef();
		
		return lCurrentPanelDef.getFormat().hasProperty("FillColor");
	}
	
	public static int getCurrentPanelPlainFillColor(RWPanelStack iNode) {
		
		// Returns 0 when the current panel has no FillColor property.
		int lColor = 0;
		if (hasPlainFillColorInCurrentPanel(iNode)) {
		
			RWNode lCurrentPanel = getCurrentPanel(iNode);
			RWPanelDef lCurrentPanelDef = (RWPanelDef)lCurrentPanel.getNodeDef();
			
			RWNodeFormat lFormat = lCurrentPanelDef.getFormat();
			lColor = FormatUtils.getColorProperty(null, lFormat, "FillColor");
		}
		
		return lColor;
	}
	
	//-----------------------------------------
	// Private Methods
	//-----------------------------------------
	
	private void updateBackground() {
		// Only invalidates the viewer's background; it does nothing before the viewer exists.
		if (getPanelStackViewer() != null) {
			getPanelStackViewer().invalidateBackground();
		}
	}
	
	private void launchCaputueScreenTask() {
		
		// Each call cancels the pending one, so several calls within 200 ms collapse into a single
		// capture. A new task is built each time because an AsyncTask runs only once.
		cancelCaptureTask();

		captureTask = new CaptureScreenShotTask();
		
		captureRunnable = new Runnable() {

			@Override
			public void run() {
				
				// The controller may be destroyed during the delay, in which case nothing is
				// captured.
				if (!isDestroyed()) {
					captureTask.execute(new Void[]{null, null});
				}
			}
		};
			
        // Requires the viewer, since the runnable is posted to it.
        getPanelStackViewer().postDelayed(captureRunnable, 200);
	}

	private void cancelCaptureTask() {
		
		if (captureTask != null) {
			// cancel(true) also interrupts a running background write; the callback is removed
			// only while the viewer still exists.
			captureTask.cancel(true);
			captureTask = null;
		}
		
		if (captureRunnable != null) {
			
			if (getPanelStackViewer() != null) {
				getPanelStackViewer().removeCallbacks(captureRunnable);
			}
			
			captureRunnable = null;
		}
	}
	
	/**
	 * For each loaded template that shows a graph or grid-graph, the graph's bitmap is drawn at
	 * the graph view's window position minus the panel view's. A graph at (120,300) and a panel at
	 * (20,100) draw at (100,200).
	 */
	private Canvas combinePanelWithGraphs(PanelViewerController iPanelViewerController, Canvas iCanvas) {
		if (iPanelViewerController != null && iPanelViewerController.getViewer() != null) {
			PanelViewer lPanelViewer = (PanelViewer)iPanelViewerController.getViewer();
			ArrayList<IViewerController>  lResultList =  iPanelViewerController.getDescendantControllersOfClass(TemplateViewerController.class);
			for(int i = 0; i < lResultList.size(); i++){
				
				if (((TemplateViewerController)lResultList.get(i)).isModelLoaded() && ((TemplateViewerController)lResultList.get(i)).isGridOrGraphOrGridGraph() &&
						(((TemplateViewerController)lResultList.get(i)).getGridGraphViewerController().isGraph() ||
								((TemplateViewerController)lResultList.get(i)).getGridGraphViewerController().isGridGraph()) ) {
						
					GraphViewerController lGraphViewerController = ((TemplateViewerController)lResultList.get(i)).getGridGraphViewerController().getGraphViewerController();
					Bitmap lGraphBitmap = lGraphViewerController.getGraphViewerBitmap(true, 1.0f, 1.0f);
					
					if (lGraphBitmap != null) {
						int[] graphViewLocations = new int[2];
						int[] panelViewLocations = new int[2];
						
						lGraphViewerController.getGraphViewer().getLocationInWindow(graphViewLocations);
						lPanelViewer.getLocationInWindow(panelViewLocations);
						
						iCanvas.drawBitmap(lGraphBitmap, graphViewLocations[0]-panelViewLocations[0], graphViewLocations[1]-panelViewLocations[1], null);
					}
				}
			}
		}
		
		return iCanvas;
	}
	

	/**
	 * Name is document id, orientation value and panel key joined by underscores, plus png or jpg
	 * by transparency. It is null when the activity, orientation or document id is missing.
	 */
	private String getPanelPreviewFileName(int index) {
		String lFileName = null;

		DocumentViewerActivity docActivity = (getCommander() != null && getCommander().getDocumentViewerActivity() != null) ? getCommander().getDocumentViewerActivity() : null;

		if (docActivity != null && docActivity.getCurrentDocOrientation() != null && docActivity.getDocumentID() != null) {
			
			String docID = docActivity.getDocumentID();
			lFileName = docID + "_" + docActivity.getCurrentDocOrientation().getValue() + "_" + getNodeKeyViaIndex(index) + (isPanelTransparent(index) ? transparentImageFormat : nonTransparentImageFormat);
		}

		return lFileName;
	}
	
	/**
	 * Part of every cache key; 0 when there is no node.
	 */
	private int getSliceId() {
		
		int lSliceId = 0;
		
		if (getPanelStackNode() != null) {
			lSliceId = getPanelStackNode().getSliceId();
		}
		
		return lSliceId;
	}
	
	/**
	 * Carries the background bookkeeping result into switchPanel's onPostExecute: the cache flag,
	 * the panels to destroy and the cached panel to reuse.
	 */
	private class CacheOperationValues {
		public boolean isAddedToCache;
		public ArrayList<PanelViewerController> needDestroyedPanels;
		public PanelViewerController cachedPanelViewerController;
		
		public CacheOperationValues() {
			isAddedToCache = false;
		}
	}

	/**
	 * Brings a reattached cached panel up to date. An orientation change syncs zoom, rotates the
	 * panel, then measures and renders on demand on the UI thread, forwarding render phases. A
	 * zoom change alone resets frames and measures. With neither, every phase is reported at once.
	 */
	private void adjustViewerForCachedPanel(PanelViewerController iCachedPanelViewerController, float panelPreviousZoomFactor, final HandleEventCallback iHandleEventCallback) {

		final DocumentViewerActivity lDocumentViewerActivity = getCommander().getDocumentViewerActivity();

		final RootViewerController lRootViewerController = iCachedPanelViewerController.getRootViewerController();

		// The cached panel's recorded orientation is compared with the document's current one; a
		// mismatch means it was laid out for the other orientation.
		if (lDocumentViewerActivity != null && lDocumentViewerActivity.getCurrentDocOrientation() != iCachedPanelViewerController.getCurrentOrientation() && lRootViewerController != null) {
			Runnable lCompletionRunnable = new Runnable() {
				
				@Override
				public void run() {
					
					lDocumentViewerActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							lRootViewerController.measureTwoRoundsIfNeeded();
							renderOnDemand(new DocumentRender.DocumentRenderCallback () {

								@Override
								public void onDocumentRenderPhase(int documentRenderPhase) {
									if (iHandleEventCallback != null) {
										iHandleEventCallback.onHandleEventPhase(documentRenderPhase, PanelStackViewerController.this);
									}
								}
							});
						}
					});
				}
			};
			
			// The stack's zoom is pushed down only when it differs from the panel's zoom before
			// reattaching.
			if (getPinchZoomFactor() != panelPreviousZoomFactor) {
				iCachedPanelViewerController.setPinchZoomFactorDownward(getPinchZoomFactor());
			}
			iCachedPanelViewerController.onDeviceDidRotateDownward(lCompletionRunnable);
						
		} else {
			
			if (getPinchZoomFactor() != panelPreviousZoomFactor && lDocumentViewerActivity != null && lRootViewerController != null) {
				iCachedPanelViewerController.setPinchZoomFactorDownward(getPinchZoomFactor());
				lDocumentViewerActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setFrameValidDownward(false);
						measureOneRoundIfNeeded();
						
						if (iHandleEventCallback != null) {
							iHandleEventCallback.notifyAllHandleEventPhases(PanelStackViewerController.this);
						}
					}
				});
			} else {
				if (iHandleEventCallback != null) {
					iHandleEventCallback.notifyAllHandleEventPhases(this);
				}
			}
		}
		
		// Applied on every path, because the container may have changed type during reattachment.
		getPanelStackViewer().setContainerAllowScroll(isScrollSwitchPanelAllowed());
	}
	
	/**
	 * Runs after every switch: refreshes the title text from the new current panel, notifies the
	 * info window and redoes the Lollipop shadow.
	 */
	private void onSwitchPanelEnd() {
		
		if (getTitleBarViewerController() != null) {
			TitleBarViewer titleBarView = getTitleBarViewerController().getTitleBarViewer();
			int padding = FormatUtils.dpsToPixelsInt(18.0f, getContext());
			titleBarView.setPadding(padding, 0, padding, 0);
			titleBarView.setTitle(getPanelStackCurrentTitle());
		}
		
		if (isPanelStackAsInfoWindow()) {
			InfoWindowViewerController lInfoWindowViewerController = getInfoWindowViewerController();
			lInfoWindowViewerController.onInfoWindowPanelChanged();
		}
		
		getPanelStackViewer().setupDropShadowAboveLollipop();
	}
	
    /**
     * Draws the current panel in onPreExecute on the UI thread, then writes and recycles the
     * bitmap in doInBackground.
     */
    public class CaptureScreenShotTask extends AsyncTask<Void, Integer, Long> {

		@Override
		protected void onPreExecute() {
				super.onPreExecute();

				if (!isCancelled()) {
					captureFileName = getPanelPreviewFileName(getCurrentPanelIndex());
					if (captureFileName != null && captureFileName.length() > 0) {
						captureBitmap = capturePanel(getCommander().getDocumentViewerActivity());
					}

				} else {

					// A cancelled task discards any bitmap already captured and clears the shared
					// fields.
					if (captureBitmap != null && !captureBitmap.isRecycled()) {
						captureBitmap.recycle();
					}

					captureBitmap = null;
					captureFileName = null;
				}
		}

		@Override
		protected Long doInBackground (Void... params) {
				DocumentViewerActivity documentViewerActivity = (getCommander() != null && getCommander().getDocumentViewerActivity() != null) ? getCommander().getDocumentViewerActivity() : null;
				Bitmap lBitmap = captureBitmap;
				String lFileName = captureFileName;
				if (!isCancelled() && documentViewerActivity != null && lBitmap != null && lFileName != null) {
					FileUtils.writeBitmapFile(documentViewerActivity, lBitmap, lFileName, quality);
				}

				// The bitmap is recycled whether or not it was written.
				if (lBitmap != null && !lBitmap.isRecycled()) {
					lBitmap.recycle();
				}

				// Cleared only when unchanged, so values from a newer capture are not wiped; the
				// file name is compared by reference.
				if (captureBitmap == lBitmap) {
					captureBitmap = null;
				}
				if (captureFileName == lFileName) {
					captureFileName = null;
				}
				
				// The result carries no meaning; onPostExecute only calls the superclass.
				return 1L;
		}

		@Override
		protected void onPostExecute (Long result) {
				super.onPostExecute(result);
		}
    }
}
