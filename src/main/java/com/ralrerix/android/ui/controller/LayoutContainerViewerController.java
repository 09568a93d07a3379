/*
 * Controls the container that holds a document's layouts: it picks which layout to show for the
 * device's current orientation, switches between layouts, and caches the layouts it leaves. Layout
 * lists are the model's layouts filtered by orientation, keeping layouts marked Both and dropping
 * info windows, and every index kept here is a position in such a filtered list, tracked
 * separately for portrait and landscape. A switch runs through handleEvent, switchLayoutIfNeed and
 * switchLayout. A background task moves the outgoing layout into the cache, then the UI thread
 * removes it, and renderLayoutIfNeed either reattaches a cached controller tree or renders the
 * layout afresh through DocumentRender. A picker dialog and the action bar list let the user
 * choose a layout, and static helpers decide how a device rotation is handled.
 */
package com.ralrerix.android.ui.controller;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWDocModel.EnumRWDocOrientationType;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWLayoutDef;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.mainpulation.Manipulation;
import com.ralrerix.android.ui.mainpulation.SwitchLayoutManipulation;
import com.ralrerix.android.ui.view.IViewer;
import com.ralrerix.android.ui.view.IViewerContainer;
import com.ralrerix.android.ui.view.LayoutContainerViewer;
import com.ralrerix.android.ui.view.PinchZoomOperator;
import com.ralrerix.android.ui.view.SectionViewer;
import com.ralrerix.android.utils.CacheManager;
import com.ralrerix.android.utils.CacheManager.CacheObject;
import com.ralrerix.android.utils.ControllerCacheManager;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as the layout manipulation delegate, so onLayoutChanged receives picker and navigation
 * choices; its LayoutViewerController children are looked up by layout key, and some of them may
 * be detached and held in the cache.
 */
public class LayoutContainerViewerController extends ViewerContainerController implements Commander.LayoutManipulateDelegate
{	
	/**
	 * Supplies the layout list and the current layout key; it must be set through setDocModel
	 * before index lookups, since getCurrentLayoutIndexBasedOnOrientation dereferences it
	 * directly.
	 */
	RWDocModel docModel;
	/**
	 * Created together with the picker dialog and reused; updateLayoutPicker refreshes it only
	 * while the dialog is showing.
	 */
	CustomListAdapter layoutPickerAdapter;
	/**
	 * Built lazily by openLayoutPicker and kept for reuse; destroyController dismisses it and
	 * drops the reference.
	 */
	Dialog layoutPickerDialog;
	/**
	 * Registered in the constructor and unregistered in destroyController, so the commander stops
	 * calling back into a destroyed controller.
	 */
	Commander.ManipulationListener manipulationListener;
	//layout index are calculated based on layouts having the same orientation as Device current orientation
	int portraitIndex = -1;
	/**
	 * -1 means nothing has been displayed yet in that orientation;
	 * getPreviousDisplayingLayoutViewerController reads the entry for previousOrientation to find
	 * the outgoing layout.
	 */
	int landscapeIndex = -1;
	//user Prefer layout index, only valid for same orientation as Device current orientation
	int userPortraitIndex = -1;
	/**
	 * Set by onLayoutChanged before a switch starts and overwritten with the displayed index once
	 * a switch is recorded; the picker checks the row equal to this value.
	 */
	int userLandscapeIndex = -1;
	boolean ignoreNavigationSelection = false;
	/**
	 * Raised by getRotateType after it has already stored the new orientation, so the next
	 * handleEvent keeps that orientation instead of reading it again; handleEvent clears it so it
	 * affects one event only.
	 */
	boolean isOrientationModifiedByRotation = false;
	int deviceOrientationBeforeRequest = -1;
	
	
	/**
	 * Count passed with cacheManagerKey when the layout cache is added to the root's cache
	 * manager.
	 */
	final int CACHE_NUMBER = 2;
	/**
	 * Names this controller's cache inside the root's ControllerCacheManager; every add, lookup,
	 * removal and clear uses it.
	 */
	static final String cacheManagerKey = "LayoutCache";
	
	boolean layoutsCacheEnabled = false;
	/**
	 * Both flags are read by the cache-removal listener; removeCachedLayout changes them for the
	 * length of one removal and then restores true, so removals made by the cache on its own
	 * destroy the controllers and clear the layout model.
	 */
	boolean destroyRemovedLayoutViewerController = true;
	boolean clearRemoveLayoutModel = true;
	final ControllerCacheManager.EnumCacheType cacheType = ControllerCacheManager.EnumCacheType.EnumCacheTypeLayout;
	
	/**
	 * -1 means no timing is pending; it is set from each handled event and reset to -1 after the
	 * debug duration has been logged once.
	 */
	long manipulationStartTime = -1;
	/**
	 * previousOrientation trails currentOrientation by one setCurrentOrientation call; a switch is
	 * skipped only when both the index and the orientation are unchanged.
	 */
	EnumRWDocOrientationType currentOrientation, previousOrientation;
	
	
	/**
	 * Previous and current orientation start equal to the activity's, so the first switch is
	 * decided on index alone. Enabling the cache here only sets the flag when the root has no
	 * cache manager yet.
	 */
	LayoutContainerViewerController(Commander iCommander, RWNode iModel)
	{
		super(iCommander, iModel);
		
		DocumentViewerActivity docActivity = getCommander().getDocumentViewerActivity();
		currentOrientation = docActivity.getCurrentDocOrientation();
		previousOrientation = currentOrientation;
		setLayoutsCacheEnabled(true);
		
		registerSelfAsManipulationListener();
	}
	
	@Override
	public void createViewer()
	{
		// A cancelled render returns before any viewer is created or bound.
		if (isRenderingCanceled())
		{
			return;
		}

		// Determines the page index to display.
		int displayLayoutIndex = this.getCurrentLayoutIndexBasedOnOrientation();
		// Records the model's current layout as displayed for the current orientation, which also
		// sets the user-chosen index to match; -1 is stored as is when the key is not in this
		// orientation's list.
		setCurrentDisplayingLayoutIndexBasedOnOrientation(displayLayoutIndex);
        LayoutContainerViewer layoutContainerViewer = new LayoutContainerViewer(getCommander().getDocumentViewerActivity(), this);
        
        // Binds viewer with its controller.
        setViewer(layoutContainerViewer);
        
		IViewerContainer lContainer = getNearestNonNullParentViewerContainer();
		// The viewer joins the closest ancestor that has a viewer container, skipping ancestors
		// without one.
		lContainer.addViewer(layoutContainerViewer);
		// Takes effect only if a controller for the current layout is already a child; otherwise
		// the render callback and the cached-layout path apply it later.
		setBackground();
		
		setElevationInLollipop();
	}
	
	@Override
	public void measure()
	{
		LayoutViewerController layoutViewerController = getLayoutViewerController();
		if(layoutViewerController != null)
		{
			// The container's measured frame is a copy of its layout child's frame; with no layout
			// child it keeps whatever frame it had.
			setMeasuredFrame(new RectF(layoutViewerController.getMeasuredFrame()));
		}
	}
	
	@Override
	public void align()
	{
		// Runs the inherited alignment first, then matches the parent's width, and only then
		// pushes the resulting frame to the viewer.
		super.align();
		
		//set the width of the container viewer equal to its parent to make sure the frame is sized properly.
		alignBySettingSameWidthAsParent();
		
		syncActualFrameToViewer();
	}
	
	@Override
	public void destroyController()
	{
		// Teardown order: this controller's cache, the picker dialog, the manipulation listener,
		// and finally the base class.
		if(getControllerCacheManagerFromRootViewerController() != null)
		{
			getControllerCacheManagerFromRootViewerController().clearCache(cacheManagerKey);
		}
		
		if(layoutPickerDialog != null && layoutPickerDialog.isShowing())
		{
			layoutPickerDialog.dismiss();
		}
		layoutPickerDialog = null;
		
		// The listener is only non-null once registration ran, and the commander may already be
		// gone, so both are checked.
		if(manipulationListener != null && getCommander() != null)
		{
			getCommander().unRegisterManipulationListener(manipulationListener);
		}
		
		super.destroyController();
	}
	
	@Override
	public IViewerContainerController getControllerToStartMeasure()
	{
		// Measurement requests go to the root controller rather than starting at this container.
		return getRootViewerController();
	}

    /**
     * Called when a layout is picked; switches to it if it differs from the one to be displayed.
     */
    @Override
	public void onLayoutChanged(RWLayout layout, String newLayout, int msgId)
    {
		// newLayout carries the picker position as a decimal string, e.g. the third row sends "2",
		// giving 2; text that is not an int throws NumberFormatException.
		int index = Integer.parseInt(newLayout, 10);
		// Compares with the user-chosen index rather than the displayed one, so picking the layout
		// already being switched to starts no second switch.
		if (index != this.getIndexToBeDisplayedBasedOnOrientation())
		{
			//load a new layout
			setIndexToBeDisplayedBasedOnOrientation(index);
			// The choice is stored before the manipulation runs, so later handleEvent calls and
			// picker refreshes see the new index.
			getRootViewerController().onWillChangeLayout();	
			
			// The manipulation carries the chosen layout, its key from the current orientation's
			// list, and this controller.
			SwitchLayoutManipulation lManipulation = new SwitchLayoutManipulation(layout, getLayoutKeyViaIndexBasedOnOrientation(index), false, null, this, null);
			getCommander().execute(lManipulation);
		}
    }
    
    
    /**
     * This method gets the LayoutParams used for the child viewers of the LayoutContainerViewer.
     */
	@Override
	public ViewGroup.LayoutParams getRelativeLayoutParamsForChildViewer(IViewer iViewer)
	{
		// In fit-to-page mode the base params are centered in the available space; otherwise a
		// first-level SectionViewer fills the parent and other viewers keep the base params.
		RelativeLayout.LayoutParams lParams = null;
		
		// Procedures when in full screen mode.
		if (getRootViewerController().isFitToPageMode())
		{
			lParams = (RelativeLayout.LayoutParams) super.getRelativeLayoutParamsForChildViewer(iViewer);
			
			DocumentViewerActivity docActivity = getCommander().getDocumentViewerActivity();
			int deviceWidth = Utils.getDocumentAvailableWidth(docActivity);
			// Width comes from the document's available width and height from the root's available
			// height for a layout.
			int lAvailableHeight = getRootViewerController().getAvailableHeightForLayout(true);	
			
			//Centering the fitpageScreen
			if(lParams.width < deviceWidth && lParams.width > 0)
			{
				lParams.leftMargin = (deviceWidth - lParams.width)/2;
			}
			if(lParams.height < lAvailableHeight && lParams.height > 0)
			{
				lParams.topMargin = (lAvailableHeight - lParams.height)/2;
			}
		}
		else
		{
			// For the 1st level SectionViewer, we set its width and height to MATCH_PARENT, so that the SectionViewer can be totally expanded inside the parent RootViewControler's viewer.
			if(iViewer instanceof SectionViewer)
			{
				lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			}
			else
			{
				lParams = (RelativeLayout.LayoutParams) super.getRelativeLayoutParamsForChildViewer(iViewer);
			}
		}
		
		return lParams;
	}

	/**
	 * Does the same rendering as super, but first calls modifyControllerTreeForFullScreenWidget() on the current LayoutViewerController.
	 */
	@Override
	public void renderViewerTree(boolean isInitialRendering, boolean shouldRenderViewerContent, DocumentRender.DocumentRenderCallback callback)
	{
		// set up the correct FitPage settings
		getCurrentLayoutViewerController().modifyControllerTreeForFullScreenWidget();
		
		// The fit-page adjustment must run before the base rendering; it requires a child
		// controller for the model's current layout to exist.
		super.renderViewerTree(isInitialRendering, shouldRenderViewerContent, callback);
	}
	
    
	@Override
	public void handleEvent(HashMap<String, Object> eventInfo)
	{
		// Switch parameters come either from a SwitchLayoutManipulation stored in the event map
		// or, without manipulations, from raw map keys; a null map leaves the defaults: no data
		// change, no start time, no callback and no cached values.
		boolean isDataChanged = false;
		HandleEventCallback lCallback = null;
		CachedLayoutValues lCachedLayoutValues = null;
		if (eventInfo != null)
		{
			if (Commander.isUsingManipulations)
			{
				SwitchLayoutManipulation lManipulation = Manipulation.getManipulation(eventInfo, SwitchLayoutManipulation.class);
				if (lManipulation != null)
				{
					isDataChanged = lManipulation.hasDataFromBackend();
					manipulationStartTime = lManipulation.getManipulationStartTime();
					lCachedLayoutValues = lManipulation.getCachedLayoutValues();
				}
			}
			else
			{
				// The stored values must be a Boolean and a Long: both ternaries unbox, so a key
				// present with a null value throws NullPointerException.
				isDataChanged = eventInfo.containsKey("IS_DATA_RECEIVED_FROM_RESPONSE") ? (Boolean) eventInfo.get("IS_DATA_RECEIVED_FROM_RESPONSE") : false;
				manipulationStartTime = eventInfo.containsKey("MANIPULATON_START_TIME") ? (Long) eventInfo.get("MANIPULATON_START_TIME") : -1;
			}
			// The callback, when given, must hear about completion on every path, switched or not.
			lCallback = eventInfo.containsKey("HANDLE_EVENT_CALLBACK") ? (HandleEventCallback) eventInfo.get("HANDLE_EVENT_CALLBACK") : null;
		}
		
		// Unless getRotateType already stored the new orientation, the activity's orientation is
		// read now; either way previousOrientation then holds the orientation from before this
		// event.
		if (!isOrientationModifiedByRotation())
		{
			setCurrentOrientation(getCommander().getDocumentViewerActivity().getCurrentDocOrientation());
		}
		setOrientationModifiedByRotation(false);
		
		// Do nothing for invalid layout index.
		if (getCurrentLayoutIndexBasedOnOrientation() >= 0)
		{
			switchLayoutIfNeed(getCurrentLayoutIndexBasedOnOrientation(), isDataChanged, lCallback, lCachedLayoutValues);
		}
		else
		{
			//handle callback if switchLayoutIfNeed() not called
			if(lCallback != null)
			{
				lCallback.notifyAllHandleEventPhases(this);
			}
		}
	}
	
	@Override
	public void onDeviceDidRotate(Runnable completionRunnable, boolean shouldRunCompletionRunnable)
	{
		// the completion runnable is run here, after the layout picker has been updated
		super.onDeviceDidRotate(completionRunnable, false);
		// The loading view and an open picker are updated for the new orientation before the
		// completion runnable, which runs only when the caller asked for it.
		if (getLayoutContainerViewer() != null)
		{
			getLayoutContainerViewer().updateLoadingViewLayout();
		}
		if (layoutPickerDialog != null && layoutPickerDialog.isShowing())
		{
			updateLayoutPicker();
		}
		if (shouldRunCompletionRunnable && completionRunnable != null)
		{
			completionRunnable.run();
		}
	}
	
	/**
	 * Try to switch layout if new one different than current one.
	 * @param wantedIndex - New layout index to show
	 * @param isDataChanged - if Data Received From Response
	 */
	public void switchLayoutIfNeed(final int wantedIndex, final boolean isDataChanged, HandleEventCallback iHandleEventCallback, CachedLayoutValues iCachedLayoutValues)
	{
		//if currentDisplayingLayoutIndex is same, nothing to change, but still need to notify callback that all phases have finished.
		if(getCurrentDisplayingLayoutIndexBasedOnOrientation() == wantedIndex && previousOrientation == currentOrientation)
		{
			// Reached when the same index is displayed and orientation did not change, e.g.
			// portrait index 1 wanted again while still in portrait. After a rotation equal
			// indices still switch, since index 1 in portrait and index 1 in landscape can be
			// different layouts.
			if(iHandleEventCallback != null)
			{
				iHandleEventCallback.notifyAllHandleEventPhases(this);
			}
			return;
		}
		else
		{
			// The root is told before any removal whether the outgoing layout will be destroyed
			// rather than cached; the argument is true when caching is off.
			getRootViewerController().onWillRenderNewLayout(!isLayoutsCacheEnabled());
			switchLayout(wantedIndex, isDataChanged, iHandleEventCallback, iCachedLayoutValues);
		}
	}	
	
	public void switchLayout(final int toRenderLayoutIndex, 
			final boolean isDataChanged,
			final HandleEventCallback iHandleEventCallback,
			final CachedLayoutValues iCachedLayoutValues)
	{
		// The switch is split in two: cache bookkeeping in doInBackground, then all controller and
		// view changes in onPostExecute on the UI thread; the parameters are final because the
		// anonymous task captures them.
		AsyncTask<Void, Void, CacheOperationValues> lAsyncTask = new AsyncTask<Void, Void, CacheOperationValues>()
		{
			@Override
			protected CacheOperationValues doInBackground(Void... params)
			{
				// Caching is requested only when enabled; with caching off the result keeps its
				// defaults, though the outgoing layout's inner panel caches are still cleared.
				return addPreviousDisplayingLayoutToCacheManagerIfCan(isDataChanged, iCachedLayoutValues, isLayoutsCacheEnabled());
			}
			
			@Override
			protected void onPostExecute(CacheOperationValues iCacheOperationValues)
			{
				//Destroying needs to be run on UI thread, to make sure there is no overlap with render.
				CachedLayoutValues lNeedDestroyedLayoutValues = iCacheOperationValues.needDestroyedCaches;
				// An entry made obsolete by changed data has its layout, header and footer
				// controllers destroyed here, before the outgoing layout is removed.
				if(lNeedDestroyedLayoutValues != null)
				{
					if(lNeedDestroyedLayoutValues.layoutViewerController != null)
					{
						lNeedDestroyedLayoutValues.layoutViewerController.destroyControllerUpward();
					}
					if(lNeedDestroyedLayoutValues.dockedHeaderController != null)
					{
						lNeedDestroyedLayoutValues.dockedHeaderController.destroyControllerUpward();
					}
					if(lNeedDestroyedLayoutValues.dockedFooterController != null)
					{
						lNeedDestroyedLayoutValues.dockedFooterController.destroyControllerUpward();
					}
				}
				
				// When the outgoing layout went into the cache its controllers survive and are
				// only detached; otherwise they are destroyed.
				removePreviousDisplayingLayout(iCacheOperationValues.isAddedToCache);
				
				// reset or calc page ratio before render new layout.
				if (getRootViewerController().isFitToPageMode())
				{
					getRootViewerController().resetDocumentScaleRatio();
				}
				else
				{
					getRootViewerController().calcAndSetDocumentScaleRatio();
				}
					
				// The entry taken out of the cache for the incoming layout during the background
				// step is handed on so the render can reattach it.
				renderLayoutIfNeed(toRenderLayoutIndex, iCacheOperationValues.cachedLayoutValues, isDataChanged, iHandleEventCallback);
				
				// The displayed index is recorded after rendering has been started, and the picker
				// refresh follows it.
				setCurrentDisplayingLayoutIndexBasedOnOrientation(toRenderLayoutIndex);
				onSwitchLayoutEnd();
			}
		};
		
		// All layout removing & rendering is ran in a serial order through this background thread. It makes sure the layout removing happens before layout adding.
		lAsyncTask.execute(null, (Void)null);
	}
	
	/**
	 * Carries the background step's outcome to the UI step: whether the outgoing layout was
	 * cached, an entry whose controllers must be destroyed, and an entry for the incoming layout
	 * to reuse.
	 */
	private class CacheOperationValues
	{
		public boolean isAddedToCache = false;
		public CachedLayoutValues needDestroyedCaches = null;
		public CachedLayoutValues cachedLayoutValues = null;
	}
	
	/**
	 * Adds the previously displayed layout and its docked sections to the cache manager if caching is requested,
	 * and returns which cached values should be reused or destroyed.
	 */
	public CacheOperationValues addPreviousDisplayingLayoutToCacheManagerIfCan(boolean isDataChanged, CachedLayoutValues iValuesFromManipulation, boolean needAddDisplayingLayoutToCache)
	{
		// These defaults mean nothing was cached, nothing is to be destroyed and nothing is to be
		// reused; they are returned unchanged when there is no outgoing layout.
		CacheOperationValues lOperationValues = new CacheOperationValues();
		lOperationValues.isAddedToCache = false;
		lOperationValues.needDestroyedCaches = null;
		lOperationValues.cachedLayoutValues = null;
		
		CachedLayoutValues currentLayoutValues = iValuesFromManipulation;
		// The outgoing layout is the child whose key matches the index displayed in the previous
		// orientation, found before any displayed index is updated.
		LayoutViewerController lLayoutViewerController = getPreviousDisplayingLayoutViewerController();
		// Cache LayoutViewerController
		if(lLayoutViewerController != null)
		{
			if(needAddDisplayingLayoutToCache)
			{
				SectionViewerController dockedHeaderController = getRootViewerController().getDockedHeaderController();
				SectionViewerController dockedFooterController = getRootViewerController().getDockedFooterController();
				// Memory is checked on the add below unless an entry for the incoming layout has
				// just been taken out of the cache.
				boolean lNeedCheckMemory = true;
				
				if(!isDataChanged)
				{
					// getCurrentLayoutKey already names the incoming layout; its entry is removed
					// without destroying controllers or clearing the model, so it stays alive for
					// reattaching and cannot be evicted by the add below.
					currentLayoutValues = getCachedLayoutValues(getCurrentLayoutKey());
					if(currentLayoutValues != null)
					{
						removeCachedLayout(getCurrentLayoutKey(), false, false);
						lNeedCheckMemory = false;
					}
					lOperationValues.cachedLayoutValues = currentLayoutValues;
				}
				else
				{
					// If data was changed, the cached model is obsolete. So remove the obsolete cache.
					// Its controllers are destroyed later, in onPostExecute on the UI thread.
					CachedLayoutValues lObsoleteValues = getCachedLayoutValues(getCurrentLayoutKey());
					removeCachedLayout(getCurrentLayoutKey(), false, false);
					// When nothing was cached under that key, the values carried by the
					// manipulation are the ones marked for destruction.
					lOperationValues.needDestroyedCaches = lObsoleteValues != null ? lObsoleteValues : currentLayoutValues;
				}
				
				// The outgoing layout and the root's current docked header and footer are stored
				// as one entry; isAddedToCache stays false when there is no cache manager or the
				// manager refuses, and removePreviousDisplayingLayout then destroys those
				// controllers.
				if(addLayoutValuesToCacheManager(lLayoutViewerController, dockedHeaderController, dockedFooterController, lNeedCheckMemory))
				{
					lOperationValues.isAddedToCache = true;
				}
			}
			
			// The outgoing layout's inner panel caches are cleared whether or not the layout
			// itself was cached.
			lLayoutViewerController.clearInnerPanelCaches();
		}
		
		return lOperationValues;
	}
	
	public void removePreviousDisplayingLayout(boolean isDisplayingPanelAddedToCache)
	{
		// Detaches the outgoing layout and the root's docked header and footer from the controller
		// tree and their views from their parents, then clears the root's docked references so the
		// next layout can set its own.
		LayoutViewerController lLayoutViewerController = getPreviousDisplayingLayoutViewerController();
		if(lLayoutViewerController != null)
		{
			SectionViewerController dockedHeaderController = getRootViewerController().getDockedHeaderController();
			SectionViewerController dockedFooterController = getRootViewerController().getDockedFooterController();
			if(dockedHeaderController != null)
			{
				dockedHeaderController.removeFromParentController();
				View lView = (View)dockedHeaderController.getViewer();
				if(lView != null && lView.getParent() != null)
				{
					((ViewGroup)lView.getParent()).removeView(lView);
				}
				getRootViewerController().dockedHeaderController = null;
			}
			if(dockedFooterController != null)
			{
				dockedFooterController.removeFromParentController();
				View lView = (View)dockedFooterController.getViewer();
				if(lView != null && lView.getParent() != null)
				{
					((ViewGroup)lView.getParent()).removeView(lView);
				}
				getRootViewerController().dockedFooterController = null;
			}
			
			// Controllers are destroyed only when they did not go into the cache; cached trees
			// stay whole so a later switch can reattach them.
			if(!isDisplayingPanelAddedToCache)
			{
				lLayoutViewerController.destroyControllerUpward();
				if(dockedHeaderController != null)
				{
					dockedHeaderController.destroyControllerUpward();
				}
				if(dockedFooterController != null)
				{
					dockedFooterController.destroyControllerUpward();
				}
			}
			
			// Detaching from the parent controller and view happens in both the cached and the
			// destroyed case.
			lLayoutViewerController.removeFromParentController();
			IViewer lViewer = lLayoutViewerController.getViewer();
			if(lViewer != null && lViewer instanceof View)
	        {
	        	ViewGroup lParent = (ViewGroup)((View) lViewer).getParent();
	        	if(lParent != null)
	        	{
		        	lParent.removeView((View) lViewer);
	        	}
	   		}
		}	
		
		// Any group-by controller found under the root is destroyed and detached on every call,
		// even with no outgoing layout; renderLayoutIfNeed then creates one for the incoming
		// layout.
		GroupbyViewerController lGroupbyController = (GroupbyViewerController)getRootViewerController().getChildViewerControllerOfClass(GroupbyViewerController.class);
		if (lGroupbyController != null)
		{
			lGroupbyController.destroyController();
			lGroupbyController.removeFromParentController();
		}
	}
	
	
	/**
	 * Shows the layout at toRenderLayoutIndex, reusing the cached layout if one is available,
	 *    otherwise creating a DocumentRender with a callback to render the layout.
	 * @param toRenderLayoutIndex - Index of the layout to render.
	 * @param isDataChanged - Boolean to indicate if report data has changed.
	 */
	public void renderLayoutIfNeed(
			final int toRenderLayoutIndex, CachedLayoutValues lastCachedValues,
			final boolean isDataChanged, final HandleEventCallback iHandleEventCallback)
	{
        // A DocumentRender is created and builds the group-by controller for the incoming layout
        // in both branches; only the fresh-render branch uses it further.
        DocumentRender lRender = new DocumentRender(getCommander());
        // The index must be valid for the current orientation's list, since the layout's key is
        // read below.
        RWLayout toRenderLayout = getLayoutViaIndexBasedOnOrientation(toRenderLayoutIndex);
        lRender.setRootViewerController(getRootViewerController());
        lRender.createGroupbyViewerController(toRenderLayout);
        
        // Gets cached values if cache enabled
        CachedLayoutValues lCachedValues = null;
        if(isLayoutsCacheEnabled())
        {
        	// If the data has changed, then use the model from toRenderLayout(includes its children), and init all children controllers. So, we need to actually remove the cache of toRenderLayout.
        	if(isDataChanged)
        	{
	        	// Changed data makes the cached tree stale, so its entry is removed with its
	        	// controllers destroyed, while the model is kept because the fresh render uses it.
	        	removeCachedLayout(toRenderLayout.getKey(), true, false);
        	}
        	else
        	{
        		// If data hasn't change, then the cached model of the toRenderLayout is same as the toRenderLayout from the docModel.
	        	if(lastCachedValues != null)
	        	{
	        		// Values taken out during the background step are preferred, as they are no
	        		// longer in the cache; otherwise the cache is searched by the layout's key.
	        		lCachedValues = lastCachedValues;
	        	}
	        	else
	        	{
	        		lCachedValues = getCachedLayoutValues(toRenderLayout.getKey());
	        	}
        	}
        }
        
		// A cached entry is reused only when its layout controller holds the same layout key; a
		// mismatch or no entry falls back to a full render.
		if(lCachedValues != null && lCachedValues.layoutViewerController != null
				&& lCachedValues.layoutViewerController.getRwNode().getKey().equals(toRenderLayout.getKey()))
		{
			// Have to get previousPinchZoomFactor before adjustViewerForCachedLayout because it sets the pinchZoomFactor = 1
			float previousPinchZoomFactor = lCachedValues.layoutViewerController.getPinchZoomFactor(); 
			// Adds the Section's viewers to the controller
			addChildController(lCachedValues.layoutViewerController);
			// The cached controller is added back as a child, then its viewer goes back into the
			// matching viewer container, before the viewer is adjusted.
			getViewerContainerForChildController(lCachedValues.layoutViewerController).addViewer(lCachedValues.layoutViewerController.getViewer());
            // Zoom, fit page, background, docked sections and callback completion for the
            // reattached tree are handled inside this call.
            adjustViewerForCachedLayout(iHandleEventCallback, lCachedValues.dockedHeaderController, lCachedValues.dockedFooterController, previousPinchZoomFactor);
            
            if(Utils.isDebugMode(getContext()))
            {
	            // In debug mode only, the time since the manipulation started is logged once and
	            // the start time is cleared.
	            if(manipulationStartTime != -1)
	            {
		            long totalDuration = System.currentTimeMillis() - manipulationStartTime;
		            Log.d("LayoutContainerViewer", "swtich layout time duration: " + totalDuration + " ms");
		            manipulationStartTime = -1;
	            }
            }
			
            Log.d("CacheManager", "=== " + getLayoutKeyViaIndexBasedOnOrientation(toRenderLayoutIndex) + " is added from cache ===");
		}
		else
		{
            // Resets pinchZoom factor and fitpage factor before rendering the layout which haven't been cached.
			setPinchZoomFactor(1.0f);
			// Fit-page scale changes in align stay enabled while the new layout renders. They are
			// disabled again at the finished phase and once all handle events finish.
			getRootViewerController().setDisableFitPageChangingScaleRatioInAlign(false);
		
			// Reacts to the render phases of the new layout.
			DocumentRender.DocumentRenderCallback callback = new DocumentRender.DocumentRenderCallback()
			{
				@Override
				public void onDocumentRenderPhase(int documentRenderPhase)
				{
					switch(documentRenderPhase)
					{
					// The layout child exists by this phase, which setBackground needs before it
					// applies anything.
					case DocumentRender.DocumentRenderCallback.DocumentRenderViewerBackboneReady:
						setBackground();
						break;
					// Handled phases: backbone-ready reapplies the background, finished turns
					// fit-page scale changes in align off again, and content-ready tells the root
					// the new content is ready. Every phase, handled or not, is forwarded to the
					// callback.
					case DocumentRender.DocumentRenderCallback.DocumentRenderFinished:
						getRootViewerController().setDisableFitPageChangingScaleRatioInAlign(true);
						break;
					case DocumentRender.DocumentRenderCallback.DocumentRenderViewerContentReady:
						getRootViewerController().onNewLayoutContentReady();
						
						if(Utils.isDebugMode(getContext()))
						{
							if(manipulationStartTime != -1)
				            {
					            long totalDuration = System.currentTimeMillis() - manipulationStartTime;
					            Log.d("LayoutContainerViewer", "swtich layout time duration: " + totalDuration + " ms");
					            manipulationStartTime = -1;
				            }
						}
						
						Log.d("CacheManager", "=== " + getLayoutKeyViaIndexBasedOnOrientation(toRenderLayoutIndex) + "render finishes ===");
						break;
					default:
						break;
					}
					
					// Forwarding happens after this class's own handling of the phase.
					if(iHandleEventCallback != null)
					{
						iHandleEventCallback.onHandleEventPhase(documentRenderPhase, LayoutContainerViewerController.this);
					}
				}
			};
			// The render targets this container, includes the layout node itself in the subtree,
			// and reports phases through the callback above.
			lRender.setContainerController(this);
			lRender.setSubtreeRenderIncludeRoot(true);
			lRender.setRenderCallback(callback);
			if(getRootViewerController().isFitToPageMode())
			{
				// In fit page mode, off-screen controllers are rendered as well
				lRender.setIgnoreOffScreenControllers(false);
			}
			// Measurement is requested before the render starts.
			requestMeasure();
			
			lRender.renderSubtree(toRenderLayout);
		}
	}
	
	public void registerSelfAsManipulationListener()
	{
		// When all event handling of a manipulation ends, fit-page scale changes in align are
		// turned off again; the listener is kept in a field so destroyController can unregister
		// it.
		manipulationListener = new Commander.SimpleManipulationListener()
	   	{
			@Override
			public void onAllHandleEventFinished(ArrayList<IViewerController> calledControllerList)
			{
				getRootViewerController().setDisableFitPageChangingScaleRatioInAlign(true);
			}
		};
		getCommander().registerManipulationListener(manipulationListener);
	}
	
	// Adapter for the layout picker list.
	public class CustomListAdapter extends BaseAdapter
	{
		/**
		 * Theme attribute for the single-choice indicator, read when a row view is first built.
		 */
		final int[] attrs = new int[] {
	        android.R.attr.listChoiceIndicatorSingle
	    };

		private LayoutContainerViewerController layoutContainerViewerController;

		public CustomListAdapter(LayoutContainerViewerController iLayoutContainerViewerController)
		{
			// Clicks are reported to this controller, while rows read titles and indices through
			// the outer instance.
			layoutContainerViewerController = iLayoutContainerViewerController;
		}
		
        @Override
		public View getView(final int position, View convertView, ViewGroup parent)
        {
        	// Views are styled only when first created; recycled views keep that styling, while
        	// text, checked state, click listener and layout params are refreshed for every
        	// position.
        	if (convertView == null)
        	{
        		convertView = new CheckedTextView(layoutContainerViewerController.getContext());
        		convertView.setBackgroundResource(R.drawable.mstr_groupby_list_selector);
        		
        		// Get the check mark image from the theme
                TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
                // The drawable is taken before the TypedArray is recycled, after which the array
                // must not be read.
                Drawable indicator = ta.getDrawable(0);
                ta.recycle();
                
	        	CheckedTextView textView = (CheckedTextView)convertView;
	        	textView.setCheckMarkDrawable(indicator);
	    		textView.setCompoundDrawablePadding(FormatUtils.dpsToPixelsInt(16.0f, getContext()));
	    		textView.setSingleLine(true);
	    		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    		textView.setGravity(Gravity.CENTER_VERTICAL);
	    		textView.setPadding(
    					FormatUtils.dpsToPixelsInt(16.0f, getContext()),
    					FormatUtils.dpsToPixelsInt(13.0f, getContext()),
    					FormatUtils.dpsToPixelsInt(16.0f, getContext()),
    					FormatUtils.dpsToPixelsInt(13.0f, getContext()));
        	}
        	
        	
        	// A new listener is attached on each bind because it captures this row's position; a
        	// click sends the position as a decimal string and then dismisses the dialog.
        	View.OnClickListener listener = new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					layoutContainerViewerController.onLayoutChanged(layoutContainerViewerController.getLayoutViaIndexBasedOnOrientation(position), Integer.toString(position, 10), -1);			
	                layoutPickerDialog.dismiss();
				}
        	};
        	convertView.setOnClickListener(listener);
	        	
    		((CheckedTextView)convertView).setText((String)getItem(position));
    		
    		// The checked row is the user-chosen index for the current orientation, which can
    		// differ from the displayed one while a switch is under way.
    		if (getIndexToBeDisplayedBasedOnOrientation() == position)
    		{
    			((CheckedTextView)convertView).setChecked(true);
    		}
    		else
    		{
    			((CheckedTextView)convertView).setChecked(false);
    		}
    		convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		return convertView;
        }

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are titles of the current orientation's layouts, or null for a layout without a
			// definition.
			return getLayoutTitleViaIndexBasedOnOrientation(position);
		}

		@Override
		public int getCount()
		{
			// The count follows the current orientation, so notifyDataSetChanged after a rotation
			// shows the other orientation's list.
			return getNumOfLayoutsBasedOnOrientation();
		}
	}

	public RWDocModel getDocModel()
	{
		return docModel;
	}

	public void setDocModel(RWDocModel docModel)
	{
		this.docModel = docModel;
	}
	
	public LayoutViewerController getLayoutViewerController()
	{
		// Returns whatever LayoutViewerController child the class lookup finds, without checking
		// which layout it shows.
		LayoutViewerController layoutViewerController = (LayoutViewerController) this.getChildViewerControllerOfClass(LayoutViewerController.class);
		return layoutViewerController;
	}
	
	public LayoutContainerViewer getLayoutContainerViewer()
    {
		// Null when no viewer is bound yet or the bound viewer is of another type.
		IViewer lViewer = this.getViewer();
		if (lViewer instanceof LayoutContainerViewer)
		{
			lViewer = (LayoutContainerViewer) lViewer;
		}
		else
		{
			lViewer = null;
		}
		return (LayoutContainerViewer) lViewer;
    }
	
	
	public int getCurrentDisplayingLayoutIndexBasedOnOrientation()
	{
		// Displayed index for the current orientation, or -1 if none is recorded.
		return getDisplayingLayoutIndexBasedOnOrientation(getCurrentOrientation());
	}
	
	public void setIndexToBeDisplayedBasedOnOrientation(int index)
	{
		setIndexToBeDisplayedBasedOnOrientation(index, getCurrentOrientation());
	}
	
	public void setIndexToBeDisplayedBasedOnOrientation(int index, EnumRWDocOrientationType orientation)
	{
		// Any orientation other than portrait, including Both or null, writes the landscape value.
		if (orientation == EnumRWDocOrientationType.EnumRWDocOrientationTypePortrait)
		{
			userPortraitIndex = index;
		}
		else
		{
			userLandscapeIndex = index;
		}
	}
	
	public int getIndexToBeDisplayedBasedOnOrientation()
	{
		return getIndexToBeDisplayedBasedOnOrientation(getCurrentOrientation());
	}
	
	public int getIndexToBeDisplayedBasedOnOrientation(EnumRWDocOrientationType orientation)
	{
		int lIndex = -1;
		// As with the setter, every orientation other than portrait reads the landscape value.
		if (orientation == EnumRWDocOrientationType.EnumRWDocOrientationTypePortrait)
		{
			lIndex = userPortraitIndex;
		}
		else
		{
			lIndex = userLandscapeIndex;
		}
		return lIndex;
	}
	
	public int getDisplayingLayoutIndexBasedOnOrientation(EnumRWDocOrientationType orientation)
	{
		// Unlike the user-index accessors, only portrait and landscape map to a slot; any other
		// orientation gives -1.
		int index = -1;
		if (orientation == EnumRWDocOrientationType.EnumRWDocOrientationTypePortrait)
		{
			index = portraitIndex;
		}
		else if (orientation == EnumRWDocOrientationType.EnumRWDocOrientationTypeLandscape)
		{
			index = landscapeIndex;
		}
		return index;
	}
	
	/**
	 * Also overwrites the user-chosen index, so both agree after a switch; for an orientation that
	 * is neither portrait nor landscape no displayed slot changes, but the landscape user index
	 * does.
	 */
	public void setCurrentDisplayingLayoutIndexBasedOnOrientation(int displayLayoutIndex)
	{
		if (getCurrentOrientation() == EnumRWDocOrientationType.EnumRWDocOrientationTypePortrait)
		{
			portraitIndex = displayLayoutIndex;
		}
		else if (getCurrentOrientation() == EnumRWDocOrientationType.EnumRWDocOrientationTypeLandscape)
		{
			landscapeIndex = displayLayoutIndex;
		}
		
		this.setIndexToBeDisplayedBasedOnOrientation(displayLayoutIndex);
	}
	
	//uses the current orientation
	public int getNumOfLayoutsBasedOnOrientation()
	{
		return getNumOfLayoutsBasedOnOrientation(docModel, getCurrentOrientation());
	}
	
	public static int getNumOfLayoutsBasedOnOrientation(RWDocModel model, EnumRWDocOrientationType orientation)
	{
		// E.g. layouts marked portrait, Both and landscape give 2 for portrait and 2 for
		// landscape.
		List<RWLayout> lChildrens = getLayoutsBasedOnOrientation(model, orientation);
		return lChildrens == null ? 0 : lChildrens.size();
	}
	
	//get current layout index based on current orientation
	public int getCurrentLayoutIndexBasedOnOrientation()
	{
		// Finds the model's current layout key in the filtered list, ignoring case; e.g. key "b"
		// in [A, B] gives 1, and a key belonging only to the other orientation gives -1.
		String lCurrentLayoutKey = this.docModel.getCurrentLayoutKey();
		int lIndex = -1;
		
		List<RWLayout> lChildrens = getLayoutsBasedOnOrientation(docModel, getCurrentOrientation());
		for (int i = 0; lChildrens != null && i < lChildrens.size(); i ++)
		{
			RWNode lRwNode = lChildrens.get(i);
			if (lRwNode.getKey().equalsIgnoreCase(lCurrentLayoutKey))
			{
				lIndex = i;
				break;
			}
		}
		return lIndex;
	}
	
	public LayoutViewerController getCurrentLayoutViewerController()
	{
		LayoutViewerController controller = null;
		List<IViewerController> lChildControllers = this.getChildControllers();
		
		// Matches by exact key against the model's current layout, so a reattached cached child is
		// found as well as a freshly rendered one; null when no child matches.
		String lCurrentKey = docModel == null ? null : docModel.getCurrentLayoutKey();
		
		for (IViewerController iViewerController : lChildControllers)
		{
			if(iViewerController instanceof LayoutViewerController &&
					iViewerController.getRwNode() != null &&
					lCurrentKey.equals(iViewerController.getRwNode().getKey()))
			{
				controller = (LayoutViewerController) iViewerController;
				break;
			}
		}
		return controller;
	}
	
	public LayoutViewerController getPreviousDisplayingLayoutViewerController()
	{
		// Uses the index stored for previousOrientation, so after a rotation it still finds the
		// layout that was showing before it; null when nothing was displayed in that orientation.
		List<IViewerController> lChildControllers = this.getChildControllers();
		
		String lCurrentDisplayKey = getLayoutKeyViaIndexBasedOnOrientation(previousOrientation, getDisplayingLayoutIndexBasedOnOrientation(previousOrientation));
		
		if(lCurrentDisplayKey != null)
		{
			for (IViewerController iViewerController : lChildControllers)
			{
				if(iViewerController instanceof LayoutViewerController &&
						iViewerController.getRwNode() != null &&
						lCurrentDisplayKey.equals(iViewerController.getRwNode().getKey()))
				{
					return (LayoutViewerController) iViewerController;
				}
			}
		}
		
		return null;
	}
	
	public String getCurrentLayoutKey()
	{
		// The model's current layout key, resolved through its index in the current orientation's
		// list; null if the layout is not in that list.
		return getLayoutKeyViaIndexBasedOnOrientation(getCurrentLayoutIndexBasedOnOrientation());
	}
	
	public String getLayoutKeyViaIndexBasedOnOrientation(int index)
	{
		return getLayoutKeyViaIndexBasedOnOrientation(getCurrentOrientation(), index);
	}
	
	public String getLayoutKeyViaIndexBasedOnOrientation(EnumRWDocOrientationType orientation, int index)
	{
		RWLayout layout = getLayoutViaIndexBasedOnOrientation(orientation, index);
		// The key comes from the layout's node definition; null for an invalid index or a missing
		// definition.
		return layout != null && layout.getNodeDef() != null ? layout.getNodeDef().getNodeKey() : null;
	}
	
	public RWLayout getLayoutViaIndexBasedOnOrientation(int index)
	{
		return getLayoutViaIndexBasedOnOrientation(getCurrentOrientation(), index);
	}

	public RWLayout getLayoutViaIndexBasedOnOrientation(EnumRWDocOrientationType orientation, int index)
	{
		List<RWLayout> layoutList = getLayoutsBasedOnOrientation(docModel, orientation);
		// Negative or too-large indices give null rather than throwing.
		RWLayout layout = (layoutList != null && index >= 0 && index < layoutList.size()) ? layoutList.get(index) : null;
		return layout;
	}
	
	public String getLayoutTitleViaIndexBasedOnOrientation(int index)
	{
		RWLayout layout = getLayoutViaIndexBasedOnOrientation(index);
		return layout != null && layout.getNodeDef() != null ? ((RWLayoutDef)layout.getNodeDef()).getTitle(): null;
	}
	
	public void setCurrentOrientation(EnumRWDocOrientationType orientation)
	{
		// Each call shifts the old current value into previousOrientation, so two calls with the
		// same value make both equal and lose the earlier one.
		previousOrientation = currentOrientation;
		currentOrientation = orientation;
	}
	
	public EnumRWDocOrientationType getCurrentOrientation()
	{
		return currentOrientation;
	}
	
	public void setLayoutsCacheEnabled(boolean enabled)
	{
		// Turning caching on adds a cache under cacheManagerKey and installs listeners that mark
		// controllers cached on add and, on removal, unmark them and by default destroy them;
		// turning it off clears that cache. Without a root cache manager only the flag changes.
		layoutsCacheEnabled = enabled;
		
		ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
		if(lControllerCacheManager != null)
		{
			if(enabled)
			{
				lControllerCacheManager.addCacheManager(cacheType, cacheManagerKey, CACHE_NUMBER);
				lControllerCacheManager.setOnCacheObjectRemovedListener(cacheManagerKey, new CacheManager.OnCacheObjectRemovedListener()
				{
					@Override
					public void onCacheObjectRemoved(CacheObject iCacheObject)
					{
						// These strings only feed the log line at the end of the listener.
						String controllerDestroyed = "false";
						String modelCleaned = "false";
						
						String lLayoutKey = ((RWLayout)((CachedLayoutValues)iCacheObject).layoutViewerController.getRwNode()).getKey();
						
						if(iCacheObject != null && iCacheObject instanceof CachedLayoutValues)
						{
							CachedLayoutValues lCachedValues = (CachedLayoutValues)iCacheObject;
							
							if (lCachedValues.layoutViewerController != null)
							{
								// The cached mark is dropped first, even when the controllers are
								// kept alive for reuse.
								lCachedValues.layoutViewerController.setIsCached(false);
							}
							
							//destroy the ViewerController tree if necessary
							if(destroyRemovedLayoutViewerController)
							{
								// Header and footer are destroyed together with the layout tree,
								// while the model is cleared only when a layout controller exists
								// and clearing was requested.
								if(lCachedValues.layoutViewerController != null)
								{
									lCachedValues.layoutViewerController.destroyControllerUpward();
									controllerDestroyed = "true";
									
									//clear the layout model if requested
									if(clearRemoveLayoutModel)
									{
										RWLayout lLayout = (RWLayout)lCachedValues.layoutViewerController.getRwNode();
										if(lLayout != null)
										{
											lLayout.clearLayoutModel();
											modelCleaned = "true";
										}
									}
								}
								if(lCachedValues.dockedHeaderController != null)
								{
									lCachedValues.dockedHeaderController.destroyControllerUpward();
								}
								if(lCachedValues.dockedFooterController != null)
								{
									lCachedValues.dockedFooterController.destroyControllerUpward();
								}
								
							}
						}
						Log.d("CacheManager", lLayoutKey + " removed, controller destroyed: " + controllerDestroyed + ", model cleaned: " + modelCleaned);
					}
				});
				lControllerCacheManager.setOnCacheObjectAddedListener(cacheManagerKey, new CacheManager.OnCacheObjectAddedListener()
				{
					@Override
					public void onCacheObjectAdded(CacheObject iCacheObject)
					{
						if(iCacheObject != null && iCacheObject instanceof CachedLayoutValues)
						{
							LayoutViewerController lLayoutViewerController = ((CachedLayoutValues)iCacheObject).layoutViewerController;
							if(lLayoutViewerController != null)
							{
								// Marks the layout controller as cached when its entry enters the
								// cache.
								lLayoutViewerController.setIsCached(true);
							}
						}
					}
				});
			}
			else 
			{
				lControllerCacheManager.clearCache(cacheManagerKey);
			}
		}
	}	
	
	public boolean isLayoutsCacheEnabled()
	{
		return layoutsCacheEnabled;
	}

	public boolean isIgnoreNavigationSelection()
	{
		return ignoreNavigationSelection;
	}
	
	public void setOrientationModifiedByRotation(boolean isModified)
	{
		isOrientationModifiedByRotation = isModified;
	}
	
	public boolean isOrientationModifiedByRotation()
	{
		return isOrientationModifiedByRotation;
	}
	
	public void setIgnoreNavigationSelection(boolean isIgnore)
	{
		ignoreNavigationSelection = isIgnore;
	}
	
	public void openLayoutPicker()
	{
		if (layoutPickerDialog == null)
		{
			// The dialog and adapter are built once and reused; later calls only show the dialog
			// again, and rows refresh through the adapter.
			layoutPickerDialog = new Dialog(getContext());
			layoutPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout lContentView = null;
			

			layoutPickerAdapter = new CustomListAdapter(this);

			final ListView lListView = new ListView(getContext());
			lListView.setPadding(0, 0, 0, 0);
			lListView.setAdapter(layoutPickerAdapter);
			lContentView = new LinearLayout(getContext());
			lContentView.addView(lListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layoutPickerDialog.setContentView(lContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		layoutPickerDialog.show();
	}
	
	public void updateLayoutPicker()
	{
		if(layoutPickerDialog != null && layoutPickerDialog.isShowing())
		{
			// Visible rows re-read the count, titles and checked index for the current
			// orientation.
			layoutPickerAdapter.notifyDataSetChanged();
		}
	}
	
	public AdapterView.OnItemSelectedListener getActionBarListListener()
	{
		// The container viewer itself serves as the selection listener; null when no such viewer
		// is bound.
		return getLayoutContainerViewer(); 
	}
	
	public void setActionBarListListener(AdapterView.OnItemSelectedListener listListener)
	{		
		// getActivity must return a DocumentViewerActivity here, or the cast throws
		// ClassCastException.
		DocumentViewerActivity activity = (DocumentViewerActivity)getActivity();
		activity.setActionBarDisplayList(listListener, getCommander());
	}
	
	public void setActionBarListSelectedIndex(int index)
	{
		ActionBar actionBarInstance = null;
		if (getCommander() != null && getCommander().getDocumentViewerActivity() != null)
		{
			actionBarInstance = getCommander().getDocumentViewerActivity().getActionBarInstance();
		}
		// Only a list-mode action bar is touched, and only when the selection differs, avoiding a
		// redundant selection change.
		if (actionBarInstance != null && actionBarInstance.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
		{
			if (actionBarInstance.getSelectedNavigationIndex() != index)
			{
				actionBarInstance.setSelectedNavigationItem(index);
			}
		}
	}
	
	public void setDeviceOrientationBeforeRequest(int deviceOrientation)
	{
		deviceOrientationBeforeRequest = deviceOrientation;
	}

	
	public String getCacheManagerKey()
	{
		return cacheManagerKey;
	}
	
	public CachedLayoutValues getCachedLayoutValues(String iLayoutKey)
	{
		// Looks only in this controller's cache buffer; null without a cache manager or for a key
		// that is not cached.
		CachedLayoutValues lCachedValues = null;
		ControllerCacheManager lControllerManager = getControllerCacheManagerFromRootViewerController();
		if(lControllerManager != null)
		{
			lCachedValues = (CachedLayoutValues) lControllerManager.getCacheObjectInBuffer(cacheManagerKey, iLayoutKey);
		}
		return lCachedValues;
	}
	
	public boolean addLayoutValuesToCacheManager(LayoutViewerController iLayoutViewerController, SectionViewerController iDockedHeaderViewerController, SectionViewerController iDockedFooterViewerController, boolean iNeedCheckMemory)
	{
		// Bundles the three controllers into one entry keyed by the layout's key; returns false
		// without a cache manager, otherwise the manager's result.
		boolean isAdded = false;
		ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
		if(lControllerCacheManager != null)
		{
			CachedLayoutValues lNewCachedValues = new CachedLayoutValues();
			lNewCachedValues.layoutViewerController = iLayoutViewerController;
			lNewCachedValues.dockedHeaderController = iDockedHeaderViewerController;
			lNewCachedValues.dockedFooterController = iDockedFooterViewerController;
			
			isAdded = lControllerCacheManager.addCacheObject(cacheManagerKey, lNewCachedValues, getContext(), iNeedCheckMemory);
		}
		return isAdded;
	}
	
	public void removeCachedLayout(String iLayoutKey, boolean needDestroyController, boolean needClearModel)
	{
		// The removal behaviour reaches the listener through these two fields, which are reset to
		// true afterwards; e.g. (key, false, false) only unmarks the controllers and leaves them
		// alive for reuse.
		destroyRemovedLayoutViewerController = needDestroyController;
		clearRemoveLayoutModel = needClearModel;
		ControllerCacheManager lControllerCacheManager = getControllerCacheManagerFromRootViewerController();
		if(lControllerCacheManager != null)
		{
			lControllerCacheManager.removeCacheObject(cacheManagerKey, iLayoutKey);
		}
		destroyRemovedLayoutViewerController = true;
		clearRemoveLayoutModel = true;
	}
	
	public float getMaxZoomFactorLimit()
	{	    
		// Caps the user maximum by how far the frame can grow before passing the largest hardware
		// bitmap; e.g. a scaled frame of 1000 x 2000 px with a 4096 x 4096 limit allows min(4.096,
		// 2.048) = 2.048, so a user maximum of 4 becomes 2.048. Without a sized frame or known
		// limits the user maximum is returned as is.
		float maxZoomFactor = PinchZoomOperator.getUserDefinedMaxZoomFactor();
		
	    RectF actualFrame = this.getActualFrame();
	    int maxViewWidth = this.getApplication().maxHardwareBitmapWidth;
	    int maxViewHeight = this.getApplication().maxHardwareBitmapHeight;
	    
		if(actualFrame != null && actualFrame.width() > 0 && actualFrame.height() > 0 && maxViewWidth > 0 && maxViewHeight > 0)
        {
            // The frame is converted from backend units to pixels and scaled by the render ratio
            // before the limits are divided by it.
            RectF pixelScaleFrame = FormatUtils.backendRectFToPixelRectF(actualFrame);
            pixelScaleFrame = FormatUtils.scaleRectF(pixelScaleFrame, getRenderScaleRatio());

            float maxZoomFactorWidthCanReached = maxViewWidth / pixelScaleFrame.width();
            float maxZoomFactorHeightCanReached = maxViewHeight / pixelScaleFrame.height();
            
            float maxZoomFactorCanReached = Math.min(maxZoomFactorWidthCanReached, maxZoomFactorHeightCanReached);

            maxZoomFactor = Math.min(maxZoomFactor, maxZoomFactorCanReached);
        }
		
        return maxZoomFactor;
	}
	
		
	public static List<RWLayout> getLayoutsBasedOnOrientation(RWDocModel docModel, EnumRWDocOrientationType orientation)
	{
		// Keeps layouts whose orientation equals the requested one or is Both, drops info windows,
		// and keeps model order; a layout without a definition is kept only when the requested
		// orientation is null. A missing model or empty layout list gives the shared immutable
		// empty list, never null.
		List<RWLayout> lLayouts = Collections.emptyList();
		if (docModel != null && docModel.getData() != null)
		{
			List<RWLayout> lChildrens = docModel.getData().getLayouts();
			if (lChildrens != null && lChildrens.size() > 0)
			{
				lLayouts = new ArrayList<RWLayout>(lChildrens.size());
				for (RWLayout layout : lChildrens)
				{
					RWLayoutDef layoutDef = (RWLayoutDef)layout.getNodeDef();
					EnumRWDocOrientationType type = layoutDef == null ? null : layoutDef.getOrientation();
					if ((type == orientation || type == EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth) && (layoutDef == null || !layoutDef.isInfoWindow()))
					{
						lLayouts.add(layout);
					}
				}
			}
		}
		return lLayouts;
	}
	
	public static RWLayout getLayoutViaKey(RWDocModel docModel, String key)
	{
		// Searches all layouts regardless of orientation by exact key; null when none matches or
		// the model has no layouts.
		RWLayout lLayout = null;
		if (docModel != null && docModel.getData() != null && docModel.getData().getLayouts() != null)
		{
			List<RWLayout> layoutList = docModel.getData().getLayouts(); 
			if (layoutList != null && layoutList.size() > 0)
			{
				for (RWLayout layout : layoutList)
				{
					if (layout.getKey().equals(key))
					{
						lLayout = layout;
						break;
					}
				}
			}
		}
		return lLayout;
	}
	
	/**
	 * Handles the rendering of the next layout in either Portrait or Landscape mode.
	 * @param docActivity
	 * @param docModel
	 * @param msgId
	 * @return
	 */
	public static boolean loadTargetLayoutBasedOnDocOrientation(DocumentViewerActivity docActivity, RWDocModel docModel, int msgId, int newLayoutIndex)
	{
		// Returns false and does nothing when the current orientation has no layouts; otherwise an
		// out-of-range index falls back to 0, e.g. 5 with three layouts loads the first.
		boolean isLayoutValid = false;
		List<RWLayout> layoutList = getLayoutsBasedOnOrientation(docModel, docActivity.getCurrentDocOrientation());
		if (layoutList != null && layoutList.size() > 0)
		{
			isLayoutValid = true;
			// Commander and root may be missing; onWillChangeLayout is skipped then, while the
			// non-static branch below needs a commander.
			Commander commander = docActivity.getCurrentFragment() == null ? null : docActivity.getCurrentFragment().getCommander();
			RootViewerController lRootViewerController = commander == null ? null : commander.getRootViewerController();
			if (lRootViewerController != null)
			{
				lRootViewerController.onWillChangeLayout();
			}
			
			int lIndex = 0;
			if (newLayoutIndex >= 0 && newLayoutIndex < layoutList.size())
			{
				lIndex = newLayoutIndex;
			}
			
			// MSG_RENDER_DOCUMENT_AFTER_LOAD_TARGET_LAYOUT executes the manipulation statically
			// on the activity
			if (msgId == DocumentViewerActivity.MSG_RENDER_DOCUMENT_AFTER_LOAD_TARGET_LAYOUT)
			{
				// The two branches differ in the boolean given to the manipulation and in how it
				// runs: statically against the activity or through the fragment's commander.
				SwitchLayoutManipulation lManipulation = new SwitchLayoutManipulation(layoutList.get(lIndex), layoutList
						.get(lIndex).getKey(), true, null, null, null);
				Commander.execute(lManipulation, docActivity);
			}
			else
			{
				SwitchLayoutManipulation lManipulation = new SwitchLayoutManipulation(layoutList.get(lIndex), layoutList
						.get(lIndex).getKey(), false, null, null, null);
				commander.execute(lManipulation);
			}
		}
		return isLayoutValid;
	}
	
	/**
	 * Outcome of getRotateType: render a layout for the new orientation, force the screen to
	 * rotate, or keep the current layout and reset the viewer.
	 */
	public enum EnumRotateType
	{
		EnumRotateTypeRenderNewLayout,
		EnumRotateTypeRotateDevice,
		EnumRotateTypeResetViewer
	}
	
	public static EnumRotateType getRotateType(DocumentViewerActivity docActivity, RWDocModel docModel)
	{
		// ResetViewer is the default, also returned when docModel is null or the current layout
		// has no definition; a current fragment must exist, since its commander is read
		// unconditionally.
		EnumRotateType rotateType = EnumRotateType.EnumRotateTypeResetViewer;
		Commander commander = docActivity.getCurrentFragment().getCommander();
		LayoutContainerViewerController layoutContainerVieweController=null;
		if (commander != null && commander.getRootViewerController() != null)
		{
			layoutContainerVieweController = commander.getRootViewerController().getLayoutContainerViewerController();
		}
		
		if (docModel != null)
		{	
			RWLayout currentLayout = getLayoutViaKey(docModel,docModel.getCurrentLayoutKey());
			if (currentLayout.getNodeDef() != null)
			{
				RWLayoutDef currentLayoutDef = (RWLayoutDef)currentLayout.getNodeDef();
				EnumRWDocOrientationType layoutOrientation = currentLayoutDef.getOrientation();
				if (layoutOrientation == EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth ||
					layoutOrientation == docActivity.getCurrentDocOrientation())
				{
					if (layoutOrientation == EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth &&
						docActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER)
					{
						//for layout without orientation, which could be Both orientations, we should let the user's orientation apply
						docActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}
					
					// The container's orientation and displayed index are refreshed to the same
					// layout's position in the new orientation's list, and the action bar
					// selection follows when that position is found.
					if (layoutContainerVieweController != null)
					{
						layoutContainerVieweController = commander.getRootViewerController().getLayoutContainerViewerController();
						layoutContainerVieweController.setCurrentOrientation(docActivity.getCurrentDocOrientation());
						int index = layoutContainerVieweController.getCurrentLayoutIndexBasedOnOrientation();
						layoutContainerVieweController.setCurrentDisplayingLayoutIndexBasedOnOrientation(index);

						if (index >= 0)
						{
							layoutContainerVieweController.setActionBarListSelectedIndex(index);
						}
					}
				}
				else
				{
					if (getNumOfLayoutsBasedOnOrientation(docModel, docActivity.getCurrentDocOrientation()) > 0)
					{
						// Storing the orientation and raising the flag lets the following
						// handleEvent keep this orientation and switch to the layout chosen there.
						rotateType = EnumRotateType.EnumRotateTypeRenderNewLayout;
						if (layoutContainerVieweController != null)
						{
							layoutContainerVieweController.setCurrentOrientation(docActivity.getCurrentDocOrientation());
							layoutContainerVieweController.setOrientationModifiedByRotation(true); 
						}
					}
					else
					{
						//handle the rotation of device when there are only single orientation layouts of the same orientation as current active layout
						rotateType = EnumRotateType.EnumRotateTypeRotateDevice;
						// The orientation announced to onScreenWillRotate is the exclusive-or of
						// the Both value with the current orientation's value.
						EnumRWDocOrientationType orientation = EnumRWDocOrientationType.getEnumViaValue(EnumRWDocOrientationType.EnumRWDocOrientationTypeBoth.getValue()^docActivity.getCurrentDocOrientation().getValue());
						docActivity.onScreenWillRotate(orientation);
						int lNewOrientation;
						// A portrait configuration requests landscape; any other configuration
						// requests portrait.
						if ((docActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
						{
							lNewOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						} else {
							lNewOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						}
						
						docActivity.setRequestedOrientation(lNewOrientation);
					}
				}
				
			}
		}
		
		return rotateType;
	}
	
	private void setBackground()
	{
		Context lContext = getCommander().getDocumentViewerActivity();
		
		
		// Does nothing until a layout controller for the model's current layout is a child. For
		// this reason it runs again at the backbone-ready render phase and when a cached layout
		// is added.
		if (getCurrentLayoutViewerController() != null)
		{
			RWLayoutDef lDef = (RWLayoutDef)getCurrentLayoutViewerController().getRwNode().getNodeDef();
			RWNodeFormat lFormat = lDef.getFormat();
			LayoutContainerViewer lLayoutContainerViewer = getLayoutContainerViewer();
			if (lFormat != null && lLayoutContainerViewer != null)
			{
				Drawable lDrawable = FormatUtils.getBackground(lFormat, lContext);
				
				// The current layout definition's format gives the background; a BorderDrawable's
				// border widths become padding, e.g. a 2 px left border gives 2 px left padding,
				// while any other drawable resets padding to 0.
				lLayoutContainerViewer.setBackgroundDrawable(lDrawable);
				if (lDrawable instanceof BorderDrawable)
				{
					BorderDrawable lBorderDrawable = (BorderDrawable) lDrawable;
					lLayoutContainerViewer.setPadding(lBorderDrawable.getLeftBorderWidth(), lBorderDrawable.getTopBorderWidth(),
					                            lBorderDrawable.getRightBorderWidth(), lBorderDrawable.getBottomBorderWidth());
				}
				else
				{
					lLayoutContainerViewer.setPadding(0, 0, 0, 0);
				}
				
				// Docked header and footer take their color from the same format.
				updateDockedSectionBackgroundColor(lFormat);
			}
		}
	}
	
	private void updateDockedSectionBackgroundColor(RWNodeFormat format)
	{
		// A fill color of 0, whether the property is absent or holds 0, leaves the docked sections
		// unchanged.
		int fillColor = 0;
		//apply the layout's fill color to the docked sections
		if(format.hasProperty("FillColor"))
		{
			fillColor = FormatUtils.getColorProperty(getCommander().getDocumentViewerActivity(), format, "FillColor");
		}
		if(fillColor != 0)
		{
			SectionViewerController header = getRootViewerController().dockedHeaderController;
			SectionViewerController footer = getRootViewerController().dockedFooterController;
			if(header != null)
			{
				header.applyLayoutColor(fillColor);
			}
			
			if(footer != null)
			{
				footer.applyLayoutColor(fillColor);
			}
		}
	}
	
	private void startGraphAnimationInLayoutIfHas(LayoutViewerController layoutViewerController)
	{
		// One checker is paired with one result list: controllers in the subtree that implement
		// IAnimationController and report hasAnimation are collected, then started together as a
		// set, and nothing starts when none qualify.
		ArrayList<ArrayList<IViewerController>> lGraphControllerLists = new ArrayList<ArrayList<IViewerController>>(1);
		ArrayList<ViewerControllerChecker> lCheckerLists = new ArrayList<IViewerController.ViewerControllerChecker>(1);
		ViewerControllerChecker lChecker = new IViewerController.ViewerControllerChecker()
		{
			@Override
			public boolean isQualified(IViewerController iViewerController)
			{
				return iViewerController instanceof IViewerController.IAnimationController && 
						((IViewerController.IAnimationController)iViewerController).hasAnimation();
			}
		};
		lCheckerLists.add(lChecker);
	
		ArrayList<IViewerController> lGraphControllerList = new ArrayList<IViewerController>(1);
		lGraphControllerLists.add(lGraphControllerList);
		
		layoutViewerController.getQualifiedControllersInSubtree(lGraphControllerLists, lCheckerLists);
		ArrayList<IViewerController> lGraphControllerList1 = lGraphControllerLists.get(0);
		if (lGraphControllerList1 != null && lGraphControllerList1.size() > 0)
		{
			HashSet<IViewerController> lControllerSet = new HashSet<IViewerController>(lGraphControllerList1);
			Commander.startGraphAnimationForTemplateControllers(lControllerSet);
		}
	}
	
	/**
	 * Null when the root is missing or has no cache manager; every cache helper treats that as
	 * caching unavailable.
	 */
	private ControllerCacheManager getControllerCacheManagerFromRootViewerController(){
		ControllerCacheManager lControllerCacheManager = null;
		if(getRootViewerController() != null)
		{
			lControllerCacheManager = getRootViewerController().getControllerCacheManager();
		}
		return lControllerCacheManager;
	}
	
	private void adjustViewerForCachedLayout(HandleEventCallback iHandleEventCallback, SectionViewerController iCachedDockedHeaderController, SectionViewerController iCachedDockedFooterController, float previousPinchZoomFactor)
	{
		// Fit-page scale changes in align are allowed again for the reattached tree, as in a fresh
		// render; the manipulation listener turns them off when all handling ends.
		getRootViewerController().setDisableFitPageChangingScaleRatioInAlign(false);
		
		setBackground();
		requestMeasure();
		
		boolean needMeasureDownward = false;
		// A cached tree keeps the zoom it had when left, e.g. 2.0; it is reset to 1.0 down the
		// tree and frames are invalidated so they are measured again at normal scale.
		if(previousPinchZoomFactor != 1.0f)
		{
			setPinchZoomFactorDownward(1.0f);
			needMeasureDownward = true;
		}
		// Fit-to-page mode also invalidates frames and reapplies the full-screen widget changes to
		// the current layout.
		if(getRootViewerController().isFitToPageMode() || needMeasureDownward)
		{
			setFrameValidDownward(false);
			if(getRootViewerController().isFitToPageMode())
			{
				getCurrentLayoutViewerController().modifyControllerTreeForFullScreenWidget();
			}
		}
		
		// The root receives the cached docked header and footer together with the notice that
		// cached content was added.
		getRootViewerController().onCachedLayoutContentAdded(iCachedDockedHeaderController, iCachedDockedFooterController);
		
		if(iHandleEventCallback != null)
		{
			// A reattached layout goes through no render phases, so completion is reported at
			// once.
			iHandleEventCallback.notifyAllHandleEventPhases(this);
		}
	}
	
	/**
	 * called after the layout switch
	 */
	private void onSwitchLayoutEnd()
	{
		// react after layout changed
		if(layoutPickerDialog != null && layoutPickerDialog.isShowing())
		{
			// Check marks refresh after the displayed and user indices have been updated.
			updateLayoutPicker();
		}
	}
	
	/**
	 * Cache entry holding a layout's controller tree together with the docked header and footer
	 * that were showing with it.
	 */
	public static class CachedLayoutValues implements CacheObject
	{
		public LayoutViewerController layoutViewerController;
		public SectionViewerController dockedHeaderController;
		public SectionViewerController dockedFooterController;
		
		@Override
		public boolean equals(Object iCacheObject)
		{
			// Entries are equal only when they hold the very same layout controller instance;
			// docked sections are ignored.
			boolean lEquals = false;
			if(iCacheObject != null && iCacheObject instanceof CachedLayoutValues)
			{
				if(this.layoutViewerController == ((CachedLayoutValues)iCacheObject).layoutViewerController)
				{
					lEquals = true;
				}
			}
			return lEquals;
		}
		
		@Override
		public String getCacheKey()
		{
			// The cache key is the layout node's key, matching the keys passed to
			// getCachedLayoutValues and removeCachedLayout.
			String lKey = "";
			if(layoutViewerController != null && layoutViewerController.getRwNode() != null && layoutViewerController.getRwNode().getKey() != null)
			{
				lKey = layoutViewerController.getRwNode().getKey();
			}
			return lKey;
		}
	}
}
