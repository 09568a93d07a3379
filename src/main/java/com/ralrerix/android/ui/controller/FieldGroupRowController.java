/*
 * Groups the cell controllers of one field-group row and passes each lifecycle call (measure,
 * align, loadModel, events, rotation, zoom, connectivity) on to every cell in list order.
 * measure() also works out the row's bounding box from the cells that are not invisible. When the
 * app goes offline, the cells that need a link-target cache check are batched into one JSON
 * request, and each reply entry is applied to its cell by position. addCellController makes this
 * row the delegate of each cell added.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldGroupRowController {
	
	/**
	 * Row index set by the caller; FieldGroupViewerController passes the node's slice offset from
	 * the first child plus one.
	 */
	protected int rowNumber;
	protected ArrayList<DocumentObjectViewerController> mFieldCellControllers;

	/**
	 * Written only by measure(), in the same units as the cells' sizes, and counted inclusively
	 * (max minus min plus one).
	 */
	public float measuredWidth = 0;
	public float measuredHeight = 0;
	
	/**
	 * Start at sentinels so that the first visible cell replaces them; if no cell is visible they
	 * keep these values after measure().
	 */
	public float minLeft = Float.MAX_VALUE;
	public float minTop = Float.MAX_VALUE;
	public float maxRight = 0;
	public float maxBottom = 0;
	
	public FieldGroupRowController(int _rowNumber) {
		rowNumber = _rowNumber;
		mFieldCellControllers = new ArrayList<DocumentObjectViewerController>();
	}
	
	public void addCellController(DocumentObjectViewerController fieldCellController) {
		mFieldCellControllers.add(fieldCellController);
		// Links the cell back to this row so that the cell can reach its row.
		fieldCellController.setRowDelegate(this);
	}
	
    public ArrayList<DocumentObjectViewerController> getCellControllers() {
		return mFieldCellControllers;
	}
    
    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public DocumentObjectViewerController getCellController(int index){
    	if (mFieldCellControllers != null && index >= 0 && index < mFieldCellControllers.size())
    		return mFieldCellControllers.get(index);
    	else
    		return null;
    }

	public int getRowNumber() {
		return rowNumber;
	}
	
	public void measure() {
		// Reset on every call so that a re-measure does not keep the extents of an earlier layout.
		minLeft = Float.MAX_VALUE;
		minTop = Float.MAX_VALUE;
		maxRight = 0;
		maxBottom = 0;
		ArrayList<DocumentObjectViewerController> controllers = getCellControllers();
		for(DocumentObjectViewerController objController : controllers) {
			objController.measure();
			float measuredWidth_ = objController.getWidth();
			float measuredHeight_ = objController.getHeight();
			if (measuredWidth_ == -1)
				measuredWidth_ = 2;		// Set to 1 pixel (which is 2 pixels on backend) for default empty cell.
			if (measuredHeight_ == -1)
				measuredHeight_ = 2;	// Set to 1 pixel (which is 2 pixels on backend) for default empty cell.
			// Invisible cells are still measured but do not widen the row's bounds.
			if (!objController.isInvisible()) {
				minLeft = Math.min(minLeft, objController.getLeft());
				minTop = Math.min(minTop, objController.getTop());
				maxRight = Math.max(maxRight, objController.getLeft() + measuredWidth_);
				maxBottom = Math.max(maxBottom, objController.getTop() + measuredHeight_);
			}
		}
		// Example: cells at left 10 width 20 and left 40 width 30 give minLeft 10 and maxRight 70,
		// so the width is 70 - 10 + 1 = 61.
		measuredWidth = maxRight - minLeft + 1;
		measuredHeight = maxBottom - minTop + 1;
	}

	public void align() {
		ArrayList<DocumentObjectViewerController> controllers = getCellControllers();
		for(DocumentObjectViewerController objController : controllers) {
			objController.align();
		}
	}

	public void loadModel() {
		ArrayList<DocumentObjectViewerController> controllers = getCellControllers();
		for(DocumentObjectViewerController objController : controllers) {
			objController.loadModel();
		}
	}

	public void handleEvent(HashMap<String, Object> eventInfo) {
		ArrayList<DocumentObjectViewerController> controllers = getCellControllers();
		for(DocumentObjectViewerController objController : controllers) {
			objController.handleEvent(eventInfo);
		}
	}

	public void onDeviceDidRotate() {
		ArrayList<DocumentObjectViewerController> controllers = getCellControllers();
		for(DocumentObjectViewerController objController : controllers) {
			objController.onDeviceDidRotate();
		}
	}

	public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
		ArrayList<DocumentObjectViewerController> controllers = getCellControllers();
		for(DocumentObjectViewerController objController : controllers) {
			objController.onDocumentDidZoom(oldScaleRatio, newScaleRatio);
		}
	}

	public void zindexSort() {
	    // Ascending z-index; Collections.sort is stable, so cells with equal z-index keep their
	    // insertion order.
	    Collections.sort(mFieldCellControllers, new ZorderComparator());
	}
	
	private class ZorderComparator implements Comparator<DocumentObjectViewerController> {

		@Override
		public int compare(DocumentObjectViewerController lhs,
				DocumentObjectViewerController rhs) {
			return lhs.getZIndex() - rhs.getZIndex();
		}
		
	}

	public void handleNetworkConnectivityChanged(boolean isOnline) {
		// if the network status is Online, just let DocumentObjectViewerController do its own job
		if (!isOnline) {
			// if it's offline, pick up the objects that need to do link target cache checking
			ArrayList<DocumentObjectViewerController> lAllList = getCellControllers();
			// Sized to the full list because at most every cell can need a check.
			ArrayList<DocumentObjectViewerController> lNeedCheckCacheList = new ArrayList<DocumentObjectViewerController>(lAllList.size());
			for (DocumentObjectViewerController objController : lAllList) {
				if (objController.needCheckLinkTargetCacheStatus()) {
					lNeedCheckCacheList.add(objController);
				} else {
					objController.handleNetworkConnectivityChanged(false, true);	// no link target cache checking needed; treat it as cached
				}
			}
			
			// do link target cache checking for the objects
			if (lNeedCheckCacheList.size() > 0) {
				// Every collected item goes into one request, so there is a single transport call
				// for the whole row.
				MstrApplication myApp = MstrApplication.getInstance();
				JSONArray lItems = new JSONArray();
				for (DocumentObjectViewerController objController : lNeedCheckCacheList) {
					JSONObject lAnItem = objController.getCheckLinkTargetCacheJSON();
					lItems.put(lAnItem);
				}
				JSONObject lRootJsonObject = new JSONObject();
				try {
					lRootJsonObject.put("items", lItems);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String jsonRequest = lRootJsonObject.toString();
				
				// The reply comes back as the return value, so this call waits for it on the
				// calling thread.
				String reply = myApp.getBinaryTransport().checkLinkTargetsCache(jsonRequest, true);
				// On a null or empty reply, the cells that needed a check get no connectivity
				// callback at all.
				if (reply != null && reply.length() > 0) {
					try {
						JSONArray replyJson = new JSONArray(reply);
						for (int i = 0; i < lNeedCheckCacheList.size(); i++) {
							// Reply entries line up by position with lNeedCheckCacheList; a
							// missing or non-boolean entry counts as not cached. Example: three
							// cells and reply [true] means the first is cached and the other two
							// are not.
							boolean lCached = replyJson.optBoolean(i, false);
							lNeedCheckCacheList.get(i).handleNetworkConnectivityChanged(false, lCached);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else { // if the network status is Online, just let DocumentObjectViewerController do its own job
			// Online: every cell gets (true, false) and handles the rest itself.
			ArrayList<DocumentObjectViewerController> lAllList = getCellControllers();
			for (DocumentObjectViewerController controller : lAllList) {
				controller.handleNetworkConnectivityChanged(true, false);
			}
		}
	}
			
}
