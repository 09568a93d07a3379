package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.transaction.AbstractPopoverController;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridCellView;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController
	implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener {
	
	protected GridGraphViewerController gridGraphViewerController;
	protected TemplateViewerController templateViewerController;
	protected Commander commander;
	protected RWNode rwNode;
	protected RectF actualFrame;
	
	/**
	 * Key under which handleEvent looks for a Runnable to run after the event completes.
	 */
	private final String ROTATE_COMPLETION_RUNNABLE = "ROTATE_COMPLETION_RUNNABLE";

	/**
	 * Fields at -1 or "" mean no sort cell is recorded.
	 */
	private static class SortCellMetaData {
		String id = "";
		String formId = "";
		int sortCode = -1;
		int ordinal = -1;
	}

	private static final int ROWSMARGIN = 50;
	/**
	 * Rows requested per slice fetch.
	 */
	private static final int ROWSONEFETCH = 50;
	/**
	 * Static, so model updates and view population are serialized across every grid controller,
	 * not just within this one.
	 */
	private static Object dataModelLock = new Object();
	public static final int DEFAULT_DRILL_INDEX = -1;

    GridViewer mGridViewer;
    private GridIterator mGridIterator;
    private GridIterator mIncrementalGridIterator;
    public Rect mDataViewCurrentWindow;

	// Options
	private boolean mShouldUseSoftwareLayer;
	private boolean mShouldMarkRow;
	private boolean mShouldMarkChange;

	int mGridUpdateLevel;

	// Measurer core data
	private int mFirstRowIndex;
	private int mLastRowIndex;
	private int mLastRowIndexMeasured;
	private int mTotalRowCount;
	private int mNewRowCount;
    int mColScenario;
	private int mColCount;
	private int mColHeaderCount;
	private int mColHeaderHeight;
	private int mHiddenColHeaderCount;
    int mRowScenario;
	private int mRowHeaderCount;
	private int mRowHeaderWidth;
	private int mHiddenRowHeaderCount;
	private int mDataWidth;
	private int mDataHeight;
	private int[] mRowHeight;
	private int[] mRowHeightOffset;
	private int[] mColWidth;
	private int[] mColWidthOffset;
	private int[] mNoPinchZoomColWidth;
	private boolean needResetNoPinchZoomColWidth = false;

	private boolean mIsMeasurerCreated;
	private boolean mIsViewContentCreated;
    private boolean mIsAutoRefresh;
  
    //Measurers for row header, col header and data cells
  	private SparseArray<List<String>> mRowHighlightedElements;
  	private SparseArray<List<String>> mColHighlightedElements;
  	
  	private SparseArray<List<GridCellView>> mRowHighlightedCells;
  	private SparseArray<List<GridCellView>> mColHighlightedCells;
 
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader;
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasuresForColHeaderWhenHidden;
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderWhenHidden;
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForTempResult;
    private ArrayList<GridCellMeasurer> mSpanMeasurers;  	

	private SparseBooleanArray mMarkedRows;

	// for images
	private int mImageInGrid;
	private int mHtmlInGrid;
	private Parcelable[] mImages;

	// Utils
	private boolean mFirstTime;
	int mWidthMode;
	int mHeightMode;
	private boolean mWidthUpdated;

    private Point mDefaultSizeForMarkRow;

	private boolean mHandlingGridMeasurers;
	private int mIncreamentalTaskId;

	private int mFirstSliceRowCount;
	
	private Bitmap mFailedImagePlaceHolder;
	
	//Transaction status
	private boolean mIsTransactionEnabled;
	private List<Integer> mRequiredFailedRows;

	// Action Model Data
    private Map<String, ArrayList<RWLinkParameter>> mLinkParameters;
    private Map<String, Integer> mLinkDefaultIndex;
    private Map<String, RWSelectorParameter> mSelectorParameters;
    private Map<String, ArrayList<RWDrillPath>> mDrillPathsMap;
    
	private SortCellMetaData mCurrentSortCellMetaData;
	private ArrayList<GridCellView> mCurrentSortCellViews;

	private BorderDrawable mGridContainerBorder;

    private boolean isLoadingGridData;
    private HashMap<String,HashMap<String,ControlProperty>> mAttributePropertyMap;
    private HashMap<String,ControlProperty> mMetricPropertyMap;
	public GridActionPopoverController mActionPopoverController;
	private GridCellView mActionPopoverTriggerView;
	private AbstractPopoverController mPopoverController;

    private int currentStartRow;
	private int currentNumberOfRows;
	
	private InfoWindowViewerController.DefaultInfoWindowStatusListener mInfoWindowListener = null;
	
	private List<InfoWindowViewerController> mAllInfoWidowControllers;
	private BorderDrawable mGridBorder;

	private GridCellView mSelectedCellView;

	private float mOldScaleRatio;

	private int mTaskId;

	public int getmRowScenario(){
		return mRowScenario;
	}

    public int getmColScenario(){
        return mColScenario;
    }

	public void hInit() {
		mGridIterator = null;
		mDataViewCurrentWindow = new Rect();
		mIsMeasurerCreated = false;
		mIsViewContentCreated = false;

		mGridUpdateLevel = 0;
		mFirstTime = true;

		mHandlingGridMeasurers = false;

		mShouldUseSoftwareLayer = false;
        
        mFailedImagePlaceHolder = null;

		mIsTransactionEnabled = hLoadControlInfo();
		addDICTypeToTrackData();

		mRowHighlightedElements = new SparseArray<List<String>>(mRowHeaderCount);
		mColHighlightedElements = new SparseArray<List<String>>(mColHeaderCount);

		mRowHighlightedCells = new SparseArray<List<GridCellView>>(mRowHeaderCount);
		mColHighlightedCells = new SparseArray<List<GridCellView>>(mColHeaderCount);
		mTaskId = 0;
	}
	
	public GridViewerController(GridGraphViewerController gridGraphViewerController) {
		super();
		this.gridGraphViewerController = gridGraphViewerController;
		this.templateViewerController = gridGraphViewerController.getTemplateViewerController();
		this.commander = gridGraphViewerController.getTemplateViewerController().getCommander();
		this.rwNode = this.gridGraphViewerController.getTemplateViewerController().getRwNode();
		// The node must be an RWGridImpl; these values seed the slice range compared in
		// loadGridData.
		this.currentStartRow = ((RWGridImpl)this.rwNode).getStartRow();
        this.currentNumberOfRows = ((RWGridImpl)this.rwNode).getNunberOfRows();
		hInit();
		
        //calling this method to register for connectivity changes
        MstrApplication.getInstance().registerNetworkConnectivityListener(this);
	}
	
	public GridViewer createViewer() {
		
		mGridViewer = new GridViewer(this.getCommander().getDocumentViewerActivity(), this);
		this.gridGraphViewerController.syncActualFrameToViewer(mGridViewer, actualFrame);
		
		mInfoWindowListener = new InfoWindowViewerController.DefaultInfoWindowStatusListener() {
			@Override
			public void onInfoWindowWillShow(InfoWindowViewerController infoWindowViewerController) {
				
			}
			@Override
			public void onInfoWindowWillDismiss(InfoWindowViewerController infoWindowViewerController) {
				// A selected cell is unhighlighted on dismiss only when its selector targets
				// nothing but the info window.
				if(mSelectedCellView != null && isOnlyTargetInfoWindow(getSelectorParameter(mSelectedCellView.mGridCellMeasurer.mGridCell))) {
					unhighlightGridCellView(mSelectedCellView);
				}					
			}
		};
		
		return mGridViewer;
	}

    private void loadGridData(int startRow, int numberOfRows){
		// Re-read from the model on every call, so the comparison below uses the slice the model
		// holds now, not the one seen at construction.
		this.currentStartRow = ((RWGridImpl)this.rwNode).getStartRow();
		this.currentNumberOfRows = ((RWGridImpl)this.rwNode).getNunberOfRows();
        // When the requested slice is the one already in the model, or the model reports start and
        // count of zero, no request is sent and the existing model is rebuilt in place.
        if (((startRow == currentStartRow) && (numberOfRows == currentNumberOfRows)) || (currentStartRow == 0 && currentNumberOfRows == 0)){
			synchronized (dataModelLock) {
				handleGridDataReady();
			}
        }else{
            try {
                RequestHelper.getGridDataBySlice((MstrApplication)this.getCommander().getDocumentViewerActivity().getApplication(),this.rwNode.getRWDocModel().getMessageID(),(RWTemplateDef)this.rwNode.getNodeDef(),((RWGrid)this.rwNode).getSliceID(),startRow,numberOfRows,templateViewerController,new RequestTransport.Callback() {
                    @Override
                    public void returnResponse(String response, boolean isSuccess) {
                        if(isSuccess){
							synchronized (dataModelLock) {
								// Under the lock, the model is patched first, then the new range
								// is recorded, then iterator and measurers are rebuilt.
								// populateViewerContent takes the same lock, so it never sees a
								// half-applied slice.
								updateRWGridWithJSON(response);
								currentStartRow = startRow;
								currentNumberOfRows = numberOfRows;
								handleGridDataReady();
							}
                        }
                    }

                    @Override
                    public void reportProgress(int progress) {

                    }
                });
            } catch (Exception e) {
            }
        }
    }

	@Override
	public void handleEvent(HashMap<String, Object> iEventInfo) {

        Runnable lCompletionRunnable = null;
        if(iEventInfo != null && iEventInfo.containsKey(ROTATE_COMPLETION_RUNNABLE) ) {
            lCompletionRunnable = (Runnable) iEventInfo.get(ROTATE_COMPLETION_RUNNABLE);
        }

		IViewerController.HandleEventCallback lCallback = null;
		if (iEventInfo != null) {
			lCallback = (IViewerController.HandleEventCallback) iEventInfo.get("HANDLE_EVENT_CALLBACK");
		}

		mTaskId++;
		final IViewerController.HandleEventCallback lCallback1 = lCallback;
        final Runnable lCompletionRunnable1 = lCompletionRunnable;
        AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> lAsyncTask = new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {

			@Override
			protected HashMap<String, Object> doInBackground(HashMap<String, Object>... eventInfo) {
				// Without existing view content nothing is torn down or reloaded, and the event
				// map is passed through unchanged.
				if (mIsViewContentCreated) {
					cancelImageServices();
					
					
					// Measurer lists and their counts are emptied together, so the rebuild starts
					// from zero rows and columns.
					if (mGridCellMeasurersForColHeader != null) {
					      mGridCellMeasurersForColHeader.clear();
					      mColHeaderCount=0;
					    }
					    if (mGridCellMeasurersForRowHeaderAndData != null) {
					      mGridCellMeasurersForRowHeaderAndData.clear();
					      mRowHeaderCount=0;
					    }
					    if (mGridCellMeasurersForRowHeaderWhenHidden != null) {
					      mGridCellMeasurersForRowHeaderWhenHidden.clear();
					      mHiddenRowHeaderCount=0;
					    }
					    if (mGridCellMeasuresForColHeaderWhenHidden != null) {
					      mGridCellMeasuresForColHeaderWhenHidden.clear();
					      mHiddenColHeaderCount=0;
					      
					    }
					// Both flags start false here. onPostExecute updates the viewer only if the
					// measurers have been recreated by the time the reload finishes.
					mIsMeasurerCreated = false;
					mIsViewContentCreated = false;
                    isLoadingGridData = true;
                    // A reload always restarts at row 1 with one slice of ROWSONEFETCH (50) rows.
                    loadGridData(1,ROWSONEFETCH);
                    // Blocks the background thread until handleGridDataReady clears the flag,
                    // polling every 100 ms. If the sleep is interrupted, null is returned and
                    // reaches onPostExecute as the result.
                    while (isLoadingGridData) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
							return null;
                        }
                    }
					
					
					GridViewerController.this.doSecondMeasureIfNeeded();
					
					if(mIsTransactionEnabled) {
						try {
							RequestHelper.validateTransaction(
									(MstrApplication)GridViewerController.this.getCommander().getDocumentViewerActivity().getApplication(),
									GridViewerController.this.rwNode.getNodeDef().getNodeKey(), 
									new RequestTransport.Callback() {
										@Override
										public void returnResponse(String response, boolean isSuccess) {
											final boolean success = isSuccess;
											final String responseString = response;
											Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(success) {
														mRequiredFailedRows = null;
													}
													else {
														try {
															JSONObject jsonObject = new JSONObject(responseString);
															// Only this response code is parsed for per-row
															// failures. Each "frs" entry holds a "rows" array of
															// objects with a "row" number.
															if(jsonObject.optInt("code") == -2147212061) {
																JSONArray errors = jsonObject.optJSONArray("frs");
																JSONArray jsonArray;
																for(int j = 0; j < errors.length(); j ++) {
																	jsonArray = errors.optJSONObject(j).optJSONArray("rows");
																	final List<Integer> requiredFailedRows = new ArrayList<Integer>();
																	for(int i = 0; i < jsonArray.length(); i ++) {
																		requiredFailedRows.add( (Integer)jsonArray.optJSONObject(i).optInt("row") );
																	}
																	// The rows are shown on the UI thread, once for each
																	// "frs" entry.
																	GridViewerController.this.getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable(){@Override public void run() {
																		GridViewerController.this.showRequiredFailedRows(requiredFailedRows);
																	}});
																}
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}};
											// The response is parsed on a separate thread, off the
											// transport callback.
											new Thread(runnable).start();
										}

										@Override
										public void reportProgress(int progress) {

										}
									}
								);
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
					return eventInfo[0];
				}
				return eventInfo[0];
			}

			@Override
			protected void onPostExecute(HashMap<String, Object> result) {
				// Even when measurers were not recreated, the callback and completion runnable
				// still run, so the caller is notified; only the viewer update is skipped.
				if (!GridViewerController.this.mIsMeasurerCreated) {
					if (lCallback1 != null) {
						lCallback1.notifyAllHandleEventPhases(templateViewerController);
					}
                    if(lCompletionRunnable1 != null) {
                        lCompletionRunnable1.run();
                    }
					return;
				}

				// The viewer handles the event before content is flagged as created and before
				// callers are notified.
				GridViewerController.this.mGridViewer.handleEvent(result);

				GridViewerController.this.mIsViewContentCreated = true;
				
				if (lCallback1 != null) {
					lCallback1.notifyAllHandleEventPhases(templateViewerController);
				}
				
				//Once GridModel is re-created, we need to re-init action data
				mLinkParameters = GridViewerController.this.mGridIterator.getLinkParameters();
				mLinkDefaultIndex = GridViewerController.this.mGridIterator.getDefaultLinkIndex();
				mSelectorParameters = GridViewerController.this.mGridIterator.getSelectorParameter();
				
				registerInfoWindowListener();
				
				mDrillPathsMap = GridViewerController.this.mGridIterator.getDrillPathsMap();

                if(lCompletionRunnable1 != null) {
                    lCompletionRunnable1.run();
                }
			}
		};
		// doInBackground returns eventInfo[0], so onPostExecute receives this same map.
		lAsyncTask.execute(iEventInfo);
	}
	
    public void updateGridFrame(){
        if(templateViewerController.getRootViewerController().isReport()){
			updateGridView();
        }else{
            //non-report, 2 is the fit mode
			if (mWidthMode == 2 ||
					mHeightMode == 2) {
				adjustFrameForFitMode();
			}
		}
	}

	private void updateGridView(){
		if(!isEmptyGrid()){
			//After grid update, the current position will be changed, based on the old position and the new frame, reposition the grid 
			Point lOffset = this.mGridViewer.getDataViewContentOffset();
			Point lFrameSize = this.getDataviewFrameSize();
			Point lContentSize = this.getDataviewContentSize();
			// The largest scroll offset is content size minus frame size, floored at 0. For
			// example, content 1200 wide in an 800 frame allows x up to 400, and content 600 wide
			// allows only 0.
			int lXMax = lContentSize.x - lFrameSize.x;
			lXMax = lXMax < 0 ? 0 : lXMax;
			int lYMax = lContentSize.y - lFrameSize.y;
			lYMax = lYMax < 0? 0 : lYMax;
			
			if (lOffset.x > lXMax) {
				lOffset.x = lXMax;
			}
			if (lOffset.y > lYMax) {
				lOffset.y = lYMax;
			}
			// The window is moved to the clamped offset before the animated scroll, so cells for
			// the target area are in place.
			this.updateCurrentWindowWithOffset(lOffset.x, lOffset.y, true, false);

			this.mGridViewer.setDataViewContentOffset(lOffset, true);//Will animate to the new position
		}
	}

    /**
     * Depth-first search for the object whose "k" equals iKey. The key is checked first, and only
     * the first container present is searched, in the order sections, subsections, objects,
     * panels. Returns null when nothing matches.
     */
    private JSONObject findGridJson(JSONObject iJSONObject, String iKey){
        JSONObject lJSONObject = null;
        String lKey = iJSONObject.optString("k");
        if (iJSONObject.has("k")&&lKey.equals(iKey)) {
            lJSONObject = iJSONObject;
        }else if(iJSONObject.has("sections")){
            JSONArray sections = iJSONObject.optJSONArray("sections");
            for (int i=0;i<sections.length();i++){
                JSONObject json = sections.optJSONObject(i);
                lJSONObject = findGridJson(json,iKey);
                if(lJSONObject!=null)
                    break;
            }
        }else if(iJSONObject.has("subsections")){
            JSONArray sections = iJSONObject.optJSONArray("subsections");
            for (int i=0;i<sections.length();i++){
                JSONObject json = sections.optJSONObject(i);
                lJSONObject = findGridJson(json,iKey);
                if(lJSONObject!=null)
                    break;
            }
        }else if(iJSONObject.has("objects")){
            JSONArray sections = iJSONObject.optJSONArray("objects");
            for (int i=0;i<sections.length();i++){
                JSONObject json = sections.optJSONObject(i);
                lJSONObject = findGridJson(json,iKey);
                if(lJSONObject!=null)
                    break;
            }
        }else if(iJSONObject.has("panels")){
            JSONArray sections = iJSONObject.optJSONArray("panels");
            for (int i=0;i<sections.length();i++){
                JSONObject json = sections.optJSONObject(i);
                lJSONObject = findGridJson(json,iKey);
                if(lJSONObject!=null)
                    break;
            }
        }
        return lJSONObject;
    }


    /**
     * Expected shape is data.layouts[]. The style block is taken from the same layout in which the
     * grid was found. Parse errors are printed and the model is left unchanged.
     */
    private void updateRWGridWithJSON(String response){
        try {
            JSONObject jObject = new JSONObject(response);
            jObject = jObject.optJSONObject("data") ;
            JSONArray sections = jObject.optJSONArray("layouts");
            JSONObject xTabStylesJson = null;
            for (int i=0;i<sections.length();i++) {

                jObject = findGridJson(sections.optJSONObject(i),this.rwNode.getKey());
                if(jObject!=null){
                    xTabStylesJson = sections.optJSONObject(i).optJSONObject("xtabStyles");
                    break;
                }
            }

            ((RWGridImpl)this.rwNode).partialUpdate(jObject);
            ((RWGridImpl)this.rwNode).updateXTabStyles(xTabStylesJson);
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }


	/**
	 * An axis is replaced only when its key is present; an absent "row" or "col" keeps the
	 * previous highlights for that axis.
	 */
	private void updateHighlighElements(JSONObject selectionJson) {
		if (selectionJson != null) {
		    if(selectionJson.has("row")) {
		    	JSONArray rowSelections = selectionJson.optJSONArray("row");
				mRowHighlightedElements = new SparseArray<List<String>>();
		    	populateHighlightElementsOnAxis(0,rowSelections, mRowHighlightedElements);
		    }
		    
		    if(selectionJson.has("col")) {
		    	JSONArray colSelections = selectionJson.optJSONArray("col");
		    	mColHighlightedElements = new SparseArray<List<String>>();
				populateHighlightElementsOnAxis(1, colSelections, mColHighlightedElements);
		    }
		}
	}

	// axis 0 is the row axis
	private int depthBackend2Client(int axis, int depthBackend){
		return (axis == 0 && shouldMarkRow()) ? (depthBackend+1) : depthBackend;
	}

	/**
	 * Elements are grouped by client depth, and a repeated element id at the same depth is stored
	 * once.
	 */
	private void populateHighlightElementsOnAxis(int axis, JSONArray jsonArray, SparseArray<List<String>> lSelectedElements) {

		for(int i=0; i<jsonArray.length(); i++) {
			JSONObject object = jsonArray.optJSONObject(i);
			int depthBackend = object.optInt("d");
			String elementId = object.optString("eid");
            int depthClient = depthBackend2Client(axis,depthBackend);

			if(lSelectedElements.get(depthClient) == null) {
				ArrayList<String> selectElementAtDepth = new ArrayList<String>();
				lSelectedElements.put(depthClient, selectElementAtDepth);
			}

			if(!lSelectedElements.get(depthClient).contains(elementId)) {
				lSelectedElements.get(depthClient).add(elementId);
			}
		}
	}

    /**
     * The iterator must exist before createMeasurers and before the action data below is read from
     * it.
     */
    private void handleGridDataReady(){

        mGridIterator = new GridIterator((RWGrid)this.rwNode,this);
        createMeasurers();

		needResetNoPinchZoomColWidth = false;


		mLinkParameters = this.mGridIterator.getLinkParameters();
        mLinkDefaultIndex = this.mGridIterator.getDefaultLinkIndex();
        mSelectorParameters = this.mGridIterator.getSelectorParameter();
        mDrillPathsMap = this.mGridIterator.getDrillPathsMap();
        // Clearing this releases the polling loops in loadModel and handleEvent. They resume once
        // measurers and action data exist, possibly before the fields that follow are set.
        isLoadingGridData = false;
		mHandlingGridMeasurers = false;
		mMarkedRows = this.mGridIterator.getMarkedRows();
		updateHighlighElements(this.mGridIterator.getSelectionJson());
		
		//transaction
		mRequiredFailedRows = null;
		
		mSelectedCellView = null;
		
		
		registerInfoWindowListener();
  		addGridPropertyToTrackData();
    }


	/**
	 * Blocks the calling thread until the first slice is ready, polling every 100 ms. An
	 * interrupted sleep stops the wait early.
	 */
	@Override
	public void loadModel() {
		mOldScaleRatio = this.templateViewerController.getScaleRatio();
        isLoadingGridData = true;
        loadGridData(1, ROWSONEFETCH);
        while (isLoadingGridData) {
               try {
                   Thread.sleep(100);
               } catch (Exception e) {
                       break;
               }
        }
    }
   

	@Override
	public void populateViewerContent() {

		// Does nothing until measurers exist. The frame is copied into a new RectF, so later
		// changes to the grid frame do not alter actualFrame.
		if (mIsMeasurerCreated) {
			synchronized (dataModelLock) {
				actualFrame = new RectF(this.gridGraphViewerController.getGridFrame());
				this.gridGraphViewerController.syncActualFrameToViewer(mGridViewer, actualFrame);
				mGridViewer.createViewsForCurrentWindow();
				mIsViewContentCreated = true;

				GridViewerController.this.doSecondMeasureIfNeeded();
			}
		}

	}

	@Override
	public void align() {
		// The frame is refreshed even when no content exists yet, so a later populateViewerContent
		// or createViewer starts from it.
		actualFrame = new RectF(this.gridGraphViewerController.getGridFrame());
		if (mIsViewContentCreated) {
			int result = this.doGridUpdate(null);
			// 2 means the measure did not change
			if (result != 2) {
				updateGridView();
			}
		}
	}
}
