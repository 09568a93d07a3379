/*
 * Drives one grid: it fetches a slice of rows into the grid node, wraps each cell in a
 * GridCellMeasurer, grows row heights and column widths to fit measured content, turns them into
 * offsets and cell frames, and maps the scroll offset to a window of row and column indices that
 * GridViewer draws. Near either edge of the loaded rows, 50-row blocks are fetched or dropped. It
 * also keeps header selection highlights and routes taps to selection, link drill, drill, sort and
 * row marking. The static dataModelLock guards state shared by network callbacks, a background
 * task and the UI thread; createViewer must precede loadModel, which must precede
 * populateViewerContent.
 */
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
import com.ralrerix.android.model.rw.EnumRWUnitTypes;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.EnumControlType;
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
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.utils.FormatUtils;
import android.view.View;
import android.widget.CheckBox;
import com.ralrerix.android.model.transaction.RWTransactionDef;
import com.ralrerix.android.model.transaction.control.ControlPropertyList;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import java.util.Iterator;
import android.util.Pair;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.ui.mainpulation.GridSelectionManipulation;
import com.ralrerix.android.utils.xml.XMLBuilderException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.ralrerix.android.ui.mainpulation.GridSortManipulation;
import android.view.ViewGroup;
import com.ralrerix.android.ui.mainpulation.DrillDownManipulation;
import com.ralrerix.android.ui.mainpulation.TransactionMarkRowManipulation;
import com.ralrerix.android.ui.view.PopoverBackgroundContainerView;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.RootViewerContainer;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.utils.MSTRFeature;
import java.util.Collections;

/**
 * Registered as a network listener in the constructor and unregistered in destroyController, so
 * each instance must be destroyed through destroyController to leave the application's listener
 * list. The rotation and mark-row interfaces are served by rotateDeviceForPopoverController,
 * setPopoverController, markRow and markRowWhenDataChange further down.
 */
public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController
	implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener {
	
	/**
	 * Parent controller that supplies the grid frame (getGridFrame), the grid-graph mode and the
	 * fit-mode frame adjustments used throughout measuring.
	 */
	protected GridGraphViewerController gridGraphViewerController;
	protected TemplateViewerController templateViewerController;
	protected Commander commander;
	/**
	 * The node is cast to RWGridImpl and RWGrid in many places, so any node set here must be of
	 * both types.
	 */
	protected RWNode rwNode;
	/**
	 * Pixel frame of the grid inside its container. populateViewerContent, align and
	 * loadNonSharedProperties replace it from the parent's grid frame; postAdjustFrameForFitMode
	 * narrows its right or bottom edge to the content size, and updateCurrentWindowWithOffset uses
	 * its width and height as the visible span.
	 */
	protected RectF actualFrame;
	
	/**
	 * doGridUpdate stores its completion runnable under the literal "ROTATE_COMPLETION_RUNNABLE"
	 * and handleEvent reads it back with this constant, so the two strings must stay equal for
	 * rotation callbacks to run.
	 */
	private final String ROTATE_COMPLETION_RUNNABLE = "ROTATE_COMPLETION_RUNNABLE";

	/**
	 * Identifies the header cell last sorted through the action popover: sort object id, sort form
	 * id and row ordinal are matched by isCurrentCell, and sortCode is shown back in the popover
	 * model. It starts as null and is created by the first handleSort.
	 */
	private static class SortCellMetaData {
		String id = "";
		String formId = "";
		int sortCode = -1;
		int ordinal = -1;
	}

	private static final int ROWSMARGIN = 50;
	/**
	 * Rows asked for in the first slice by both loadModel and handleEvent, which always start at
	 * row 1.
	 */
	private static final int ROWSONEFETCH = 50;
	/**
	 * Static, so one monitor is shared by every grid controller. It serialises measurer list
	 * edits, size array updates and window computation between network callback threads, the
	 * AsyncTask background thread and the UI thread.
	 */
	private static Object dataModelLock = new Object();
	/**
	 * Passing -1 as the drill index makes handleDrillAnywhere pick the first high-importance drill
	 * path instead of a position in the list.
	 */
	public static final int DEFAULT_DRILL_INDEX = -1;

    GridViewer mGridViewer;
    /**
     * Iterator over the whole current slice; rebuilt by handleGridDataReady and read for counts,
     * modes, lock flags and action maps.
     */
    private GridIterator mGridIterator;
    /**
     * Separate iterator created per incremental block, starting at the block's first row, so
     * walking a new block does not disturb mGridIterator.
     */
    private GridIterator mIncrementalGridIterator;
    /**
     * Holds indices, not pixels: left and right are column indices and top and bottom are absolute
     * row indices (column header rows counted first) of the cells in view, clamped so left is at
     * least the first data column and top at least the first data row.
     */
    public Rect mDataViewCurrentWindow;

	// Options
	private boolean mShouldUseSoftwareLayer;
	private boolean mShouldMarkRow;
	private boolean mShouldMarkChange;

	/**
	 * One of the GridUpdate_LEVEL constants; loadNonSharedProperties raises it, doGridUpdate reads
	 * it once and resets it to none.
	 */
	int mGridUpdateLevel;

	// Measurer core data
	private int mFirstRowIndex;
	/**
	 * Data-row index (column header rows excluded) one past the last row that currently has
	 * measurers; mFirstRowIndex is the first such row. Blocks are added and removed between these
	 * two bounds.
	 */
	private int mLastRowIndex;
	/**
	 * Furthest data row ever measured; removeMeasurersAtEnd lowers mLastRowIndex but not this, so
	 * refetched rows are not added to the height totals twice.
	 */
	private int mLastRowIndexMeasured;
	/**
	 * Total rows reported for the grid including column header rows, used to size mRowHeight and
	 * to decide whether more blocks exist.
	 */
	private int mTotalRowCount;
	/**
	 * Rows returned by the latest incremental slice; the slice repeats the column header rows
	 * first, so data rows in it are mNewRowCount - mColHeaderCount.
	 */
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
	/**
	 * Heights indexed by absolute row, header rows first. Sizes only grow while measuring, and
	 * spans split their shortfall across their rows.
	 */
	private int[] mRowHeight;
	/**
	 * Prefix sums of mRowHeight, length mTotalRowCount + 1, so entry r is the y at which row r
	 * starts; hGetOffsetPositionInArray searches it to map a pixel offset to a row.
	 */
	private int[] mRowHeightOffset;
	/**
	 * Widths indexed by absolute column, row header columns first (plus the mark-row checkbox
	 * column when rows are marked).
	 */
	private int[] mColWidth;
	/**
	 * Prefix sums of mColWidth, length mColCount + 1; entry c is the x where column c starts and
	 * the last entry is the full content width used by postAdjustFrameForFitMode.
	 */
	private int[] mColWidthOffset;
	/**
	 * Column widths as they would be at pinch-zoom factor 1, exposed through
	 * getNoPinchZoomColWidth; reallocated only at factor 1 or when a reset is flagged, so a zoomed
	 * rebuild keeps the unzoomed values.
	 */
	private int[] mNoPinchZoomColWidth;
	/**
	 * When set, a zoomed measurement divides the new width by the pinch factor to refresh
	 * mNoPinchZoomColWidth; handleGridDataReady clears it after each rebuild.
	 */
	private boolean needResetNoPinchZoomColWidth = false;

	/**
	 * Set once createMeasurers finishes (also for an empty grid); handleEvent's post-execute step
	 * skips the viewer update when it is still false.
	 */
	private boolean mIsMeasurerCreated;
	private boolean mIsViewContentCreated;
    private boolean mIsAutoRefresh;
  
    //Measurers for row header, col header and data cells
  	private SparseArray<List<String>> mRowHighlightedElements;
  	/**
  	 * Both maps are keyed by depth: the column index for row-axis selections and the header row
  	 * index for column-axis selections; values are the selected element ids at that depth.
  	 */
  	private SparseArray<List<String>> mColHighlightedElements;
  	
  	/**
  	 * Views currently drawn as selected, grouped by the same depth keys as the element maps, so
  	 * they can be unhighlighted when the selection moves.
  	 */
  	private SparseArray<List<GridCellView>> mRowHighlightedCells;
  	private SparseArray<List<GridCellView>> mColHighlightedCells;
 
    /**
     * One list per visible column header row, each holding the measurers that start in that row,
     * in column order.
     */
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader;
    /**
     * One list per hidden column header level, filled only when column headers are hidden; used
     * for lookups and never framed.
     */
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasuresForColHeaderWhenHidden;
    /**
     * One LinkedList per column holding row header and data measurers in ascending row order;
     * linked lists let blocks be prepended, appended and trimmed from either end while scrolling.
     */
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
    /**
     * Hidden row header cells per column, kept only when row headers are hidden so metric and info
     * lookups still find them.
     */
    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderWhenHidden;
    /**
     * Measurers grouped by slice row (headers included), used only to assign frames, then cleared.
     */
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForTempResult;
    /**
     * Cells spanning several rows or columns, measured after all single cells so they only add the
     * height or width still missing.
     */
    private ArrayList<GridCellMeasurer> mSpanMeasurers;  	

	/**
	 * Marked state keyed by data-row ordinal; key -1 records the mark-all state set from a header
	 * row.
	 */
	private SparseBooleanArray mMarkedRows;

	// for images
	private int mImageInGrid;
	/**
	 * 0 or 1 flags set while creating column header measurers, read by addGridPropertyToTrackData
	 * to record image and HTML usage once.
	 */
	private int mHtmlInGrid;
	private Parcelable[] mImages;

	// Utils
	private boolean mFirstTime;
	/**
	 * Width and height modes from the WidthHeightMode values; forced to fixed in fit-to-page
	 * outside the info window and in grid-graph mode.
	 */
	int mWidthMode;
	int mHeightMode;
	private boolean mWidthUpdated;

    /**
     * Natural size of an unattached CheckBox measured in hLoadControlInfo; its width becomes the
     * first column width when rows are marked in the fixed column scenario.
     */
    private Point mDefaultSizeForMarkRow;

	/**
	 * True while an incremental block request is outstanding; updateCurrentWindowWithOffset
	 * neither fetches nor drops blocks while it is set.
	 */
	private boolean mHandlingGridMeasurers;
	/**
	 * Snapshot of mTaskId when a block request starts; the response is applied only if mTaskId
	 * still equals it, so a newer request or a full rebuild makes older responses be dropped.
	 */
	private int mIncreamentalTaskId;

	/**
	 * Rows in the first slice, headers included; bounds the initial measurer creation and the
	 * initial height totals.
	 */
	private int mFirstSliceRowCount;
	
	private Bitmap mFailedImagePlaceHolder;
	
	//Transaction status
	private boolean mIsTransactionEnabled;
	/**
	 * Row indexes reported by a failed transaction validation; reset to null whenever grid data is
	 * rebuilt or validation succeeds.
	 */
	private List<Integer> mRequiredFailedRows;

	// Action Model Data
    private Map<String, ArrayList<RWLinkParameter>> mLinkParameters;
    /**
     * Link, selector and drill maps are keyed by attribute id for attribute headers and by object
     * id for metric headers, the same keys getLinkMapKey and getSelectionKey compute.
     */
    private Map<String, Integer> mLinkDefaultIndex;
    private Map<String, RWSelectorParameter> mSelectorParameters;
    private Map<String, ArrayList<RWDrillPath>> mDrillPathsMap;
    
	/**
	 * mCurrentSortCellViews collects views highlighted as the sorted cell while the action popover
	 * shows; the popover's detach handler clears them.
	 */
	private SortCellMetaData mCurrentSortCellMetaData;
	private ArrayList<GridCellView> mCurrentSortCellViews;

	private BorderDrawable mGridContainerBorder;

    /**
     * Set before loading a slice and cleared by handleGridDataReady or by a failed request;
     * loadModel and handleEvent poll it every 100 ms.
     */
    private boolean isLoadingGridData;
    /**
     * Attribute controls keyed first by attribute id then by form id; metric controls are keyed by
     * metric object id.
     */
    private HashMap<String,HashMap<String,ControlProperty>> mAttributePropertyMap;
    private HashMap<String,ControlProperty> mMetricPropertyMap;
	public GridActionPopoverController mActionPopoverController;
	private GridCellView mActionPopoverTriggerView;
	private AbstractPopoverController mPopoverController;

    /**
     * Start row and row count of the slice last applied; loadGridData compares a request against
     * the node's values to decide whether a server call is needed.
     */
    private int currentStartRow;
	private int currentNumberOfRows;
	
	private InfoWindowViewerController.DefaultInfoWindowStatusListener mInfoWindowListener = null;
	
	/**
	 * Info windows triggered by this grid's selectors, re-collected each time the grid data is
	 * rebuilt.
	 */
	private List<InfoWindowViewerController> mAllInfoWidowControllers;
	private BorderDrawable mGridBorder;

	/**
	 * Row or column header view whose selection opened an info window; cleared on each data
	 * rebuild.
	 */
	private GridCellView mSelectedCellView;

	/**
	 * Template scale ratio at the last load or full update; a different current ratio forces
	 * doGridUpdate into a full rebuild.
	 */
	private float mOldScaleRatio;

	/**
	 * Bumped by handleEvent and by each block request; compared against mIncreamentalTaskId to
	 * discard stale block responses.
	 */
	private int mTaskId;

	public int getmRowScenario(){
		return mRowScenario;
	}

    public int getmColScenario(){
        return mColScenario;
    }

	/**
	 * Resets flags and highlight maps to the unloaded state. hLoadControlInfo must run before
	 * addDICTypeToTrackData, which iterates the control maps it fills, and both read rwNode and
	 * commander, so the constructor assigns those first.
	 */
	public void hInit() {
		mGridIterator = null;
		mDataViewCurrentWindow = new Rect();
		mIsMeasurerCreated = false;
		mIsViewContentCreated = false;

		mGridUpdateLevel = GridUpdate_LEVEL_NONE;
		mFirstTime = true;

		mHandlingGridMeasurers = false;

		mShouldUseSoftwareLayer = false;
        
        mFailedImagePlaceHolder = null;

		// Transactions count as enabled exactly when the node has a transaction definition.
		mIsTransactionEnabled = hLoadControlInfo();
		addDICTypeToTrackData();

		mRowHighlightedElements = new SparseArray<List<String>>(mRowHeaderCount);
		mColHighlightedElements = new SparseArray<List<String>>(mColHeaderCount);

		mRowHighlightedCells = new SparseArray<List<GridCellView>>(mRowHeaderCount);
		mColHighlightedCells = new SparseArray<List<GridCellView>>(mColHeaderCount);
		mTaskId = 0;
	}
	
	/**
	 * Reads the node's current slice start and row count so the first loadGridData can tell
	 * whether the node already holds the slice it asks for.
	 */
	public GridViewerController(GridGraphViewerController gridGraphViewerController) {
		super();
		this.gridGraphViewerController = gridGraphViewerController;
		this.templateViewerController = gridGraphViewerController.getTemplateViewerController();
		this.commander = gridGraphViewerController.getTemplateViewerController().getCommander();
		this.rwNode = this.gridGraphViewerController.getTemplateViewerController().getRwNode();
		this.currentStartRow = ((RWGridImpl)this.rwNode).getStartRow();
        this.currentNumberOfRows = ((RWGridImpl)this.rwNode).getNunberOfRows();
		hInit();
		
        //calling this method to register for connectivity changes
        MstrApplication.getInstance().registerNetworkConnectivityListener(this);
	}
	
	/**
	 * Creates the viewer and an info-window listener; the listener is only handed to info windows
	 * by registerInfoWindowListener when data is ready, so a data load before this call would
	 * register a null listener.
	 */
	public GridViewer createViewer() {
		
		mGridViewer = new GridViewer(this.getCommander().getDocumentViewerActivity(), this);
		this.gridGraphViewerController.syncActualFrameToViewer(mGridViewer, actualFrame);
		
		mInfoWindowListener = new InfoWindowViewerController.DefaultInfoWindowStatusListener() {
			@Override
			public void onInfoWindowWillShow(InfoWindowViewerController infoWindowViewerController) {
				
			}
			@Override
			public void onInfoWindowWillDismiss(InfoWindowViewerController infoWindowViewerController) {
				// Only unhighlights when the selected header's selector targets nothing but info
				// windows; selections that also drive other targets stay highlighted after the
				// window closes.
				if(mSelectedCellView != null && isOnlyTargetInfoWindow(getSelectorParameter(mSelectedCellView.mGridCellMeasurer.mGridCell))) {
					unhighlightGridCellView(mSelectedCellView);
				}					
			}
		};
		
		return mGridViewer;
	}

    /**
     * Example: loadModel asks for rows (1, 50); if the node already holds start 1 with 50 rows, or
     * reports 0 and 0, the existing node data is turned into measurers at once under the lock.
     * Otherwise the slice is requested and the callback merges the JSON into the node before
     * building measurers.
     */
    private void loadGridData(int startRow, int numberOfRows){
		this.currentStartRow = ((RWGridImpl)this.rwNode).getStartRow();
		this.currentNumberOfRows = ((RWGridImpl)this.rwNode).getNunberOfRows();
        if (((startRow == currentStartRow) && (numberOfRows == currentNumberOfRows)) || (currentStartRow == 0 && currentNumberOfRows == 0)){
			synchronized (dataModelLock) {
				handleGridDataReady();
			}
        }else{
            try {
                // The callback may run on another thread, so merging the response and rebuilding
                // measurers happen under dataModelLock.
                RequestHelper.getGridDataBySlice((MstrApplication)this.getCommander().getDocumentViewerActivity().getApplication(),this.rwNode.getRWDocModel().getMessageID(),(RWTemplateDef)this.rwNode.getNodeDef(),((RWGrid)this.rwNode).getSliceID(),startRow,numberOfRows,templateViewerController,new RequestTransport.Callback() {
                    @Override
                    public void returnResponse(String response, boolean isSuccess) {
                        if(isSuccess){
							synchronized (dataModelLock) {
								updateRWGridWithJSON(response);
								// Recorded only after a successful merge, so a failed request
								// leaves the previous slice bounds.
								currentStartRow = startRow;
								currentNumberOfRows = numberOfRows;
								handleGridDataReady();
							}
                        } else {
                            // Only the polling flag is cleared, so waiting loops end while
                            // mIsMeasurerCreated stays false and the post-execute step skips the
                            // viewer refresh.
                            isLoadingGridData = false;
                        }
                    }

                    @Override
                    public void reportProgress(int progress) {

                    }
                });
            } catch (Exception e) {
                // A request that throws before being sent also ends the polling loop instead of
                // leaving it spinning.
                isLoadingGridData = false;
            }
        }
    }

	/**
	 * Full rebuild: the background step clears all measurers, reloads the first slice and waits
	 * for it, repeats the fit measure and starts transaction validation; the UI step then either
	 * just notifies the callback and completion runnable (no measurers) or lets the viewer rebuild
	 * its views and refreshes the action maps.
	 */
	@Override
	public void handleEvent(HashMap<String, Object> iEventInfo) {

        Runnable lCompletionRunnable = null;
        // Present only when doGridUpdate routes a rotation through a full rebuild; it runs after
        // the rebuild in either post-execute branch.
        if(iEventInfo != null && iEventInfo.containsKey(ROTATE_COMPLETION_RUNNABLE) ) {
            lCompletionRunnable = (Runnable) iEventInfo.get(ROTATE_COMPLETION_RUNNABLE);
        }

		IViewerController.HandleEventCallback lCallback = null;
		if (iEventInfo != null) {
			// Optional caller callback notified of all handle-event phases once the rebuild
			// finishes or is skipped.
			lCallback = (IViewerController.HandleEventCallback) iEventInfo.get("HANDLE_EVENT_CALLBACK");
		}

		// Any pending block response now fails its task-id check and is dropped instead of
		// touching the measurers being rebuilt.
		mTaskId++;
		final IViewerController.HandleEventCallback lCallback1 = lCallback;
        final Runnable lCompletionRunnable1 = lCompletionRunnable;
        AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> lAsyncTask = new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {

			@Override
			protected HashMap<String, Object> doInBackground(HashMap<String, Object>... eventInfo) {
				// Before view content exists there is nothing to rebuild; the event info is passed
				// straight through and the UI step decides from mIsMeasurerCreated.
				if (mIsViewContentCreated) {
					// Stops image loads of measurers about to be discarded, before their lists are
					// cleared.
					cancelImageServices();
					
					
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
					// Cleared before reloading so the UI step sees whether the reload actually
					// produced measurers.
					mIsMeasurerCreated = false;
					mIsViewContentCreated = false;
                    isLoadingGridData = true;
                    loadGridData(1,ROWSONEFETCH);
                    // Blocks the background thread until the reload finishes; an interrupted sleep
                    // returns null, which reaches the UI step as the result.
                    while (isLoadingGridData) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
							return null;
                        }
                    }
					
					
					// Fit-to-page grids may need the template measured again once the new content
					// size is known.
					GridViewerController.this.doSecondMeasureIfNeeded();
					
					if(mIsTransactionEnabled) {
						try {
							// Validation runs asynchronously; its result is applied independently
							// of this task's UI step.
							RequestHelper.validateTransaction(
									(MstrApplication)GridViewerController.this.getCommander().getDocumentViewerActivity().getApplication(),
									GridViewerController.this.rwNode.getNodeDef().getNodeKey(), 
									new RequestTransport.Callback() {
										@Override
										public void returnResponse(String response, boolean isSuccess) {
											final boolean success = isSuccess;
											final String responseString = response;
											// Parsing runs on a new thread and only the icon
											// update is posted to the UI thread.
											Runnable runnable = new Runnable() {
												@Override
												public void run() {
													if(success) {
														mRequiredFailedRows = null;
													}
													else {
														try {
															JSONObject jsonObject = new JSONObject(responseString);
															// The failure response is only parsed when its
															// "code" equals this fixed value; then each entry of
															// "frs" lists objects whose "row" values are
															// collected and shown, one UI post per entry.
															if(jsonObject.optInt("code") == -2147212061) {
																JSONArray errors = jsonObject.optJSONArray("frs");
																JSONArray jsonArray;
																for(int j = 0; j < errors.length(); j ++) {
																	jsonArray = errors.optJSONObject(j).optJSONArray("rows");
																	final List<Integer> requiredFailedRows = new ArrayList<Integer>();
																	for(int i = 0; i < jsonArray.length(); i ++) {
																		requiredFailedRows.add( (Integer)jsonArray.optJSONObject(i).optInt("row") );
																	}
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
					// Returning the original event info lets the viewer handle the same event
					// after the rebuild.
					return eventInfo[0];
				}
				return eventInfo[0];
			}

			@Override
			protected void onPostExecute(HashMap<String, Object> result) {
				// The UI step runs on the main thread; with no measurers it only releases the
				// callback and completion runnable so callers are not left waiting.
				if (!GridViewerController.this.mIsMeasurerCreated) {
					if (lCallback1 != null) {
						lCallback1.notifyAllHandleEventPhases(templateViewerController);
					}
                    if(lCompletionRunnable1 != null) {
                        lCompletionRunnable1.run();
                    }
					return;
				}

				// The viewer recreates its views from the new measurers before the content is
				// flagged as created.
				GridViewerController.this.mGridViewer.handleEvent(result);

				GridViewerController.this.mIsViewContentCreated = true;
				
				if (lCallback1 != null) {
					lCallback1.notifyAllHandleEventPhases(templateViewerController);
				}
				
				//Once GridModel is re-created, we need to re-init action data
				mLinkParameters = GridViewerController.this.mGridIterator.getLinkParameters();
				mLinkDefaultIndex = GridViewerController.this.mGridIterator.getDefaultLinkIndex();
				mSelectorParameters = GridViewerController.this.mGridIterator.getSelectorParameter();
				
				// New selector parameters can trigger different info windows, so the listener is
				// registered again for the current set.
				registerInfoWindowListener();
				
				mDrillPathsMap = GridViewerController.this.mGridIterator.getDrillPathsMap();

                if(lCompletionRunnable1 != null) {
                    lCompletionRunnable1.run();
                }
			}
		};
		lAsyncTask.execute(iEventInfo);
	}
	
    /**
     * Reports reposition inside the new frame; other documents only react when a fit mode is in
     * use, by refitting the frame to the content.
     */
    public void updateGridFrame(){
        if(templateViewerController.getRootViewerController().isReport()){
			updateGridView();
        }else{
            //non-report
			if (mWidthMode == WidthHeightMode.WHM_FIT ||
					mHeightMode == WidthHeightMode.WHM_FIT) {
				adjustFrameForFitMode();
			}
		}
	}

	/**
	 * Example: content width 1000 and data frame width 400 allow offsets 0 to 600; a stored x
	 * offset of 700 is pulled back to 600 before the window is recomputed and the viewer animates
	 * there. Negative ranges are clamped to 0.
	 */
	private void updateGridView(){
		if(!isEmptyGrid()){
			//After grid update, the current position will be changed, based on the old position and the new frame, reposition the grid 
			Point lOffset = this.mGridViewer.getDataViewContentOffset();
			Point lFrameSize = this.getDataviewFrameSize();
			Point lContentSize = this.getDataviewContentSize();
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
			this.updateCurrentWindowWithOffset(lOffset.x, lOffset.y, true, false);

			this.mGridViewer.setDataViewContentOffset(lOffset, true);//Will animate to the new position
		}
	}

    /**
     * Depth-first search for the JSON object whose "k" equals the key. At each level only the
     * first present child array is followed, in the order sections, subsections, objects, panels;
     * the has("k") test keeps an object without "k" from matching through optString's empty
     * default.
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
     * The response's data.layouts array is searched layout by layout; the first layout containing
     * this grid's key also supplies the xtabStyles applied with the partial update. Parsing errors
     * are printed and leave the node unchanged beyond what was already applied.
     */
    private void updateRWGridWithJSON(String response){
        try {
            JSONObject jObject = new JSONObject(response);
            jObject = jObject.optJSONObject("data") ;
            // jObject is reused: it first holds the response root, then the data object, then the
            // matched grid object.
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
	 * An axis missing from the selection JSON keeps its previous map; an axis present replaces its
	 * map wholesale.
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
		// With row marking on, the client adds a checkbox column before the row headers, so a
		// backend row depth of 0 becomes client depth 1; column depths are unchanged.
		return (axis == 0 && shouldMarkRow()) ? (depthBackend+1) : depthBackend;
	}

	/**
	 * Element ids are grouped by client depth and each id is stored once per depth even if the
	 * JSON repeats it.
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
     * Must be called with dataModelLock held. It builds a fresh iterator and measurers and copies
     * the action maps before clearing isLoadingGridData, so a thread polling that flag sees
     * complete measurers when it resumes.
     */
    private void handleGridDataReady(){

        mGridIterator = new GridIterator((RWGrid)this.rwNode,this);
        createMeasurers();

		// createMeasurers has already used the reset flag while recording unzoomed widths, so it
		// is cleared for later measurements.
		needResetNoPinchZoomColWidth = false;


		mLinkParameters = this.mGridIterator.getLinkParameters();
        mLinkDefaultIndex = this.mGridIterator.getDefaultLinkIndex();
        mSelectorParameters = this.mGridIterator.getSelectorParameter();
        mDrillPathsMap = this.mGridIterator.getDrillPathsMap();
        // Clearing the incremental flag too lets scrolling request blocks again after a rebuild.
        isLoadingGridData = false;
		mHandlingGridMeasurers = false;
		// Marked rows and selections come from the new slice, replacing any local marking state.
		mMarkedRows = this.mGridIterator.getMarkedRows();
		updateHighlighElements(this.mGridIterator.getSelectionJson());
		
		//transaction
		mRequiredFailedRows = null;
		
		mSelectedCellView = null;
		
		
		registerInfoWindowListener();
  		addGridPropertyToTrackData();
    }


	/**
	 * Blocks the calling thread, polling every 100 ms, until the first slice is handled or fails;
	 * an interrupted sleep stops waiting early. The scale ratio is recorded so doGridUpdate can
	 * detect a later zoom change.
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

		// Without measurers (data failed to load) no views are created and mIsViewContentCreated
		// stays false.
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

	/**
	 * align refreshes the frame and, once views exist, applies any pending update; a full update
	 * repositions through handleEvent, so only smaller updates reposition here.
	 */
	@Override
	public void align() {
		actualFrame = new RectF(this.gridGraphViewerController.getGridFrame());
		if (mIsViewContentCreated) {
			int result = this.doGridUpdate(null);
			if (result != GridUpdate_LEVEL_ALL) {
				updateGridView();
			}
		}
	}

	/* ===========================================================
	 * Member variables
	 * =========================================================== */
/***
 * MACROS to mark mGridUpdateLevel :
 */
       static final int GridUpdate_LEVEL_NONE = 0;
       /**
        * Update levels: SIZE only resizes the frame and repositions the viewport, ALL rebuilds
        * measurers and views through handleEvent.
        */
       static final int GridUpdate_LEVEL_SIZE = 1; 
       static final int GridUpdate_LEVEL_ALL = 2;

/**
 * A grid with rows but no columns, or columns but no rows, is not empty by this test. Requires
 * mGridIterator to exist.
 */
public boolean isEmptyGrid()
{
   return !mGridIterator.isValidGrid() || ( (mGridIterator.getRowCount()==0) &&
                                    (mGridIterator.getColCount()==0) );
}

	/**
	 * onDeviceDidRotate:		when detect that the device is rotated, call the subgraphs of the hierarchy to do whatever they want for this rotation.
	 */


    public void onDeviceDidRotate(Runnable completionRunnable)
	{
		// Before any data is loaded there is nothing to update, so the completion runnable runs at
		// once; every other path either runs it or hands it to doGridUpdate.
		if (mGridIterator == null)
		{
			if (completionRunnable != null)
			{
				completionRunnable.run();
			}
		}
		else
		{
			// Reloading modes and scenarios decides whether the rotation needs a resize or a full
			// rebuild.
			loadNonSharedProperties();
			// With an invalid frame the grid is not updated, but the runnable still runs so the
			// rotation sequence continues.
			if(templateViewerController.isFrameValid)
			{
				doGridUpdate(completionRunnable);
			}
			else 
			{
				if (completionRunnable != null)
				{
					completionRunnable.run();
				}
			}
	
			// Open popovers reposition after the grid, whether or not the grid was updated.
			rotateDeviceForPopoverController();
	
			if (mActionPopoverController != null && mActionPopoverController.isShowing())
			{
				mActionPopoverController.handleRotation();
			}
		}

	}

	/**
	 * getLockRowHeader:		lock rowheader or not
	 */	
	public boolean getLockRowHeader()
	{
		// These lock flags come straight from the iterator, so both getters need mGridIterator
		// loaded.
		return mGridIterator.mLockRowHeaders;
	}

	/**
	 * getLockColHeader:		lock colHeader or not
	 */	
	public boolean getLockColHeader()
	{
		return mGridIterator.mLockColHeaders;
	}

    /**
	 * loadNonSharedProperties:		before do gridUpdate(), need to load the non-shared properties
	 */	
	private void loadNonSharedProperties()
	{
		
		// Old scenarios are kept so the change test below compares them with the freshly loaded
		// ones.
		int lOldRowScenario = mRowScenario;
		int lOldColScenario = mColScenario;
		// Defaults to a resize; the test below upgrades it to a full rebuild.
		mGridUpdateLevel = GridUpdate_LEVEL_SIZE ;
		hLoadModeAndScenarioProperties();
		
		// Any change of row or column scenario forces a full update, and so does the fit-to-window
		// column scenario on either side of the change; otherwise a rotation only resizes.
		if (lOldRowScenario != mRowScenario || lOldColScenario != mColScenario
				|| lOldColScenario == RowColScenario.RCS_FITTOWINDOW || mColScenario == RowColScenario.RCS_FITTOWINDOW)
			mGridUpdateLevel = GridUpdate_LEVEL_ALL;
		
		// Fresh frame for doGridUpdate to sync to the viewer.
		actualFrame = new RectF(gridGraphViewerController.getGridFrame());
	}

  /**
	 * doGridUpdate(rotate): do gridUpdate after notification of rotating
	 * @param completionRunnable
     * @return the update level that was applied
     */	
    private int doGridUpdate(Runnable completionRunnable)
    {
        // A level is consumed once: it is copied and reset to none before acting, so a second call
        // without new properties does nothing. Example: a scale ratio change from 1.0 to 1.5
        // forces ALL, which rebuilds through handleEvent and passes the completion runnable along
        // in the event info.
        int lGridUpdateLevel;
        if (isEmptyGrid()) {
            if (completionRunnable != null) {
                completionRunnable.run();
            }
            lGridUpdateLevel = GridUpdate_LEVEL_NONE;
        }
        else {
            // A zoom changes every measured size, so it always forces a full rebuild regardless of
            // the level set by rotation.
            if (mOldScaleRatio != templateViewerController.getScaleRatio()) {
                mGridUpdateLevel = GridUpdate_LEVEL_ALL;
                mOldScaleRatio = templateViewerController.getScaleRatio();
            }

            gridGraphViewerController.syncActualFrameToViewer(mGridViewer, actualFrame);
            // The applied level is returned so align can skip its own reposition after a full
            // rebuild.
            lGridUpdateLevel = mGridUpdateLevel;
            mGridUpdateLevel = GridUpdate_LEVEL_NONE;

            if (lGridUpdateLevel == GridUpdate_LEVEL_SIZE) {
                updateGridFrame();
                if (completionRunnable != null) {
                    completionRunnable.run();
                }
            }
            else if (lGridUpdateLevel == GridUpdate_LEVEL_ALL) {
                HashMap<String, Object> eventInfo = null;
                if (completionRunnable != null) {
                    eventInfo = new HashMap<String, Object>();
                    // This literal must equal ROTATE_COMPLETION_RUNNABLE, which handleEvent uses
                    // to find the runnable.
                    eventInfo.put("ROTATE_COMPLETION_RUNNABLE", completionRunnable);
                }
                handleEvent(eventInfo);
            }
            else {
                if (completionRunnable != null) {
                    completionRunnable.run();
                }
            }
        }
        return lGridUpdateLevel;
    }

	 /**
	 * updateGridContainerBorderInfo: update GridContainerBorder's info.
	 */	 		
	 public void updateGridContainerBorderInfo()
	 {
		 // The container border exists only when no viz container is needed, so it is refreshed
		 // only then.
		 if(!templateViewerController.needVizContainer())
		 {
			 mGridIterator.updateGridContainerBorderFormatInfo(mGridContainerBorder);
		 }
	 }

	 /**
	 * updateGridBorderInfo: update GridBorder's info.
	 */	 		
	 public void updateGridBorderInfo()
	 {
		 mGridIterator.updateGridBorderFormatInfo(mGridBorder);
	 }

	 /**
	 * Create BorderDrawable for mGridContainer and mGridBorder
	 */	 		
	void hCreateBorders()
	{
		// Borders are created once and kept across rebuilds; creating them needs mGridViewer's
		// context, so createViewer must have run.
		if ( (mGridContainerBorder == null) && (!templateViewerController.needVizContainer()))
        {
            mGridContainerBorder = new BorderDrawable(mGridViewer.getContext());
			updateGridContainerBorderInfo();
        }

		// The grid border is always created, and the total border widths rely on it.
		if (mGridBorder == null)
		{
			mGridBorder = new BorderDrawable(mGridViewer.getContext());
			updateGridBorderInfo();
		}
	}

    /**
     * getDataviewFrameSize: get size of gridViewer that contain the main body view
     * @return the size that the main viewer contain
     */
	public Point getDataviewFrameSize()
	{
		// Example: a 500x300 frame with 2-pixel total borders on each side gives 496x296; a locked
		// 120-pixel row header leaves 376 for data, while an unlocked header scrolls with the data
		// and is counted in the content size instead.
		RectF lActualFrame = getActualFrame(); 
		
		Rect lFrame = new Rect(0, 0, (int)(lActualFrame.width()), (int)(lActualFrame.height()));
		lFrame.left += getTotalLeftBorderWidth();
		lFrame.top += getTotalTopBorderWidth();
		lFrame.right -= getTotalRightBorderWidth();
		lFrame.bottom -= getTotalBottomBorderWidth();

        // Lock row header
		int lRowHeaderFrameWidth = Math.min(getRowHeaderWidth(), lFrame.width());
		if(!getLockRowHeader())
		{
			lRowHeaderFrameWidth = 0;
		}

        // Lock col header
		int lColHeaderFrameHeight = Math.min(getColHeaderHeight(), lFrame.height());
		if(!getLockColHeader())
		{
			lColHeaderFrameHeight = 0;
		}

		int lDataFrameWidth = lFrame.width() - lRowHeaderFrameWidth;
		int lDataFrameHeight = lFrame.height() - lColHeaderFrameHeight;

		return new Point(lDataFrameWidth, lDataFrameHeight);
	}	

    /**
     * getDataviewContentSize: get size of the main body view
     * @return the size that the main body view contain
     */
	public Point getDataviewContentSize()
	{
		// Mirrors getDataviewFrameSize: headers that are not locked scroll with the data, so their
		// size is added to the scrollable content.
		int lDataWidth = getDataWidth();
		// Lock row header
		if(!getLockRowHeader())
		{
			lDataWidth += getRowHeaderWidth();
		}

		int lDataHeight = getDataHeight();
		// Lock col header
		if(!getLockColHeader())
		{
			lDataHeight += getColHeaderHeight();
		}

		return new Point(lDataWidth, lDataHeight);
	}	

    // Frame inside all borders
	public Rect getContentFrame()
	{
		// Same border subtraction as getDataviewFrameSize without removing headers; the
		// fit-to-window column scenario spreads this width over the columns.
		RectF lActualFrame = getActualFrame();
		
		Rect lFrame = new Rect(0, 0,(int)lActualFrame.width(),(int)(lActualFrame.height()));
		lFrame.left += getTotalLeftBorderWidth();
		lFrame.top += getTotalTopBorderWidth();
		lFrame.right -= getTotalRightBorderWidth();
		lFrame.bottom -= getTotalBottomBorderWidth();

		return lFrame;
	}

	/**
	 * Get frame of grid border on viewer
	 */
	public Rect GetGridBorderViewFrame()
	{
		RectF lActualFrame = getActualFrame(); 
		
		// The container border is subtracted only when it exists, that is, when no viz container
		// is needed.
		int lWidth = (int)(lActualFrame.width());
		if(!templateViewerController.needVizContainer())
			lWidth -= mGridContainerBorder.getLeftBorderWidth()+mGridContainerBorder.getRightBorderWidth();
		
		int lHeight = (int)(lActualFrame.height());
		if(!templateViewerController.needVizContainer())
			lHeight -= mGridContainerBorder.getTopBorderWidth()+mGridContainerBorder.getBottomBorderWidth();
		
		// The grid border box is no larger than the content plus grid border widths, so a small
		// grid keeps its border tight around the cells instead of filling the frame.
		int lRectWidth = Math.min(lWidth, getRowHeaderWidth()+getDataWidth()+mGridBorder.getLeftBorderWidth()+mGridBorder.getRightBorderWidth());
		int lRectHeight = Math.min(lHeight, getColHeaderHeight()+getDataHeight()+mGridBorder.getTopBorderWidth()+mGridBorder.getBottomBorderWidth());
		int lLeft = 0;
		if(!templateViewerController.needVizContainer())
			lLeft = mGridContainerBorder.getLeftBorderWidth(); // without a grid container border the left offset stays zero
		int lTop = 0;
		if(!templateViewerController.needVizContainer())
			lTop = mGridContainerBorder.getTopBorderWidth(); // without a grid container border the top offset stays zero
		return new Rect(lLeft, lTop, lLeft + lRectWidth, lTop + lRectHeight);
	}

	/**
	 * get frame of container border based on viewer	
	 */
	public Rect GetGridContainerBorderViewFrame()
	{
		RectF lActualFrame = getActualFrame(); 
		return new Rect(0, 0, (int)(lActualFrame.width()), (int)(lActualFrame.height()));
	}

	/**
	 * get frame of container border based on itself
	 */
	public Rect GetGridContainerBorderFrame()
	{
		return GetGridContainerBorderViewFrame();
	}

	/**
	 * Get frame of grid border based on itself	
	 */
	public Rect GetGridBorderFrame()
	{
		// Same size as the view frame but moved to origin 0,0, for drawing inside the border view
		// itself.
		Rect lFrame = GetGridBorderViewFrame();
		lFrame.offset(-lFrame.left, -lFrame.top);
		
		return lFrame;
	}

	/* ===========================================================
	 * variable accessors
	 * =========================================================== */

/**
 * getRwNode
 */
public RWNode getRwNode() {
	return rwNode;
}

/**
 * setRwNode
 * @param rwNode
 */
public void setRwNode(RWNode rwNode) {
	this.rwNode = rwNode;
}

/**
 * getCommander
 */
public Commander getCommander() {
	return commander;
}

/**
 * setCommander
 * @param commander
 */
public void setCommander(Commander commander) {
	this.commander = commander;
}

/**
 * getGridGraphViewerController
 */
public GridGraphViewerController getGridGraphViewerController() {
	return gridGraphViewerController;
}

/**
 * setGridGraphViewerController
 * @param gridGraphViewerController
 */
public void setGridGraphViewerController(
		GridGraphViewerController gridGraphViewerController) {
	this.gridGraphViewerController = gridGraphViewerController;
}

/**
 * Returns whether transactions are enabled
 */
public boolean isTransactionEnabled(){
	return mIsTransactionEnabled;
}

/**
 * Sets whether transactions are enabled
 */
public void setTransactionEnabled(boolean isTransactionEnabled){
	mIsTransactionEnabled = isTransactionEnabled;
}

	/**
	 * getRowHeaderCount
	 */
    public int getRowHeaderCount()
    {
    	return mRowHeaderCount;
    }

	/**
	 * getColHeaderCount
	 */
    public int getColHeaderCount()
    {
    	return mColHeaderCount;
    }

public int getRowHeaderWidth() {
	return mRowHeaderWidth;
}

public int getColHeaderHeight() {
	return mColHeaderHeight;
}

public int getDataWidth() {
	return mDataWidth;
}

public int getDataHeight() {
	return mDataHeight;
}

public String getDataSetEmptyMessage(){
	// Message text for an empty data set, or an empty string before a node is set.
	return (rwNode == null) ? "" : (((RWGridImpl)rwNode).getDSErrmsg());
}

/**
 * getFirstRowIndex
 */
    public int getFirstRowIndex()
    {
        return mFirstRowIndex;
    }

    public TemplateViewerController getTemplateViewerController() {
		return templateViewerController;
	}

	public void setTemplateViewerController(TemplateViewerController templateViewerController) {
		this.templateViewerController = templateViewerController;
	}

public RectF getActualFrame() {
	return actualFrame;
}

public void setActualFrame(RectF actualFrame) {
	this.actualFrame = actualFrame;
}

public boolean isAutoRefresh() {
	return mIsAutoRefresh;
}

/**
 * shouldMarkChange
 */
public boolean shouldMarkChange() {
	return mShouldMarkChange;
}

/**
 * shouldMarkRow
 */
public boolean shouldMarkRow() {
	return mShouldMarkRow;
}

public Point getDefaultSizeForMarkRow() {
	return mDefaultSizeForMarkRow;
}

	/**
	 * Init arrays for new measurers
	 */

	private void hInitArraysForNewMeasure()
	{
		// Temporary rows sized to the incoming block, headers included, matching the iterator's
		// row order.
		mSpanMeasurers = new ArrayList<GridCellMeasurer>();
		
		mGridCellMeasurersForTempResult = new ArrayList<ArrayList<GridCellMeasurer>>();
		for (int i=0; i < mNewRowCount; i++)
			mGridCellMeasurersForTempResult.add(new ArrayList<GridCellMeasurer>());
	}

	private void hCreateRowHeaderAndDataNewMeasurersAtEnd()
	{
		// Appends a block: each cell gets a measurer, cells starting in a row are added to the end
		// of their column list, and sizes are grown with the width flag set so
		// handleGridDataResponse reframes everything if a column widened.
		int lRowCount = mNewRowCount;
		ArrayList<GridCell> lCellList;
		int i, j, iColSize;
		for (i=0; i < lRowCount; i++)
		{
			
			lCellList = mIncrementalGridIterator.getCellsForCurrentRow();
			if (lCellList == null)
				break;
			
			// The block repeats the column header rows first; their measurers already exist, so
			// those rows are skipped but still advance the iterator.
			if (i < mColHeaderCount)
			{
				//column headers are already exist, do nothing here
			}
			else
			{
				iColSize = lCellList.size();
				GridCellMeasurer lGridCellMeasurer;
				for (j=0; j < iColSize; j++)
				{
					lGridCellMeasurer = new GridCellMeasurer(lCellList.get(j), this);
					hLoadControlInfoForMeasurer(lGridCellMeasurer);
					mGridCellMeasurersForTempResult.get(i).add(lGridCellMeasurer);
					// Cells continuing a row span from an earlier row are only framed, not listed
					// in their column, so each cell appears once per column list.
					if (lGridCellMeasurer.mGridCell.rowOffset == 0)
					{
						mGridCellMeasurersForRowHeaderAndData.get(lGridCellMeasurer.mGridCell.col).add(lGridCellMeasurer);
						if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
							mSpanMeasurers.add(lGridCellMeasurer);
						updateRowHeightAndColWidth(lGridCellMeasurer, true);
					}
				}
			}
			// Stops early when the iterator runs out, so a short final block leaves unused
			// temporary rows.
			if (!mIncrementalGridIterator.nextRow())
				break;
		}
	}

	private void hCreateRowHeaderAndDataNewMeasurersAtFront()
	{
		// Prepends a block: column lists are ordered by row, so new measurers are gathered per
		// column first and then inserted before the existing ones.
		int lRowCount = mNewRowCount;
		ArrayList<GridCell> lCellList;
		int i, j, iColSize;
		// One temporary list per column collects the block's measurers in row order.
		ArrayList<ArrayList<GridCellMeasurer>> lTempGridCellColumns = new ArrayList<ArrayList<GridCellMeasurer>>();
		for (i = 0; i < mColCount; i++)
			lTempGridCellColumns.add(new ArrayList<GridCellMeasurer>());
		for (i=0; i < lRowCount; i++)
		{
			
			lCellList = mIncrementalGridIterator.getCellsForCurrentRow();
			if (lCellList == null)
				break;
			
			if (i < mColHeaderCount)
			{
				//column headers are already exist, do nothing here
			}
			else
			{
				iColSize = lCellList.size();
				GridCellMeasurer lGridCellMeasurer;
				for (j=0; j < iColSize; j++)
				{
					lGridCellMeasurer = new GridCellMeasurer(lCellList.get(j), this);
					hLoadControlInfoForMeasurer(lGridCellMeasurer);
					mGridCellMeasurersForTempResult.get(i).add(lGridCellMeasurer);
					if (lGridCellMeasurer.mGridCell.rowOffset == 0)
					{
						lTempGridCellColumns.get(lGridCellMeasurer.mGridCell.col).add(lGridCellMeasurer);
						if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
							mSpanMeasurers.add(lGridCellMeasurer);
						updateRowHeightAndColWidth(lGridCellMeasurer, true);
					}
				}
			}
			if (!mIncrementalGridIterator.nextRow())
				break;
		}
		//add lTempGridCellColumns to mGridCellMeasurersForRowHeaderAndData
		for (i = 0; i < mColCount; i++)
		{
			iColSize = lTempGridCellColumns.get(i).size();
			LinkedList<GridCellMeasurer> lMeasurerColumn = mGridCellMeasurersForRowHeaderAndData.get(i);
			ArrayList<GridCellMeasurer> lTempColumn = lTempGridCellColumns.get(i);
			// Adding in reverse with addFirst keeps ascending order: rows 10, 11, 12 are inserted
			// as 12, then 11, then 10, ending as 10, 11, 12 before the old rows.
			for (j = iColSize - 1; j >= 0; j--)
				lMeasurerColumn.addFirst(lTempColumn.get(j));
		}
	}

	private void hCalculateWidthHeightInfoForNewMeasurers()
	{
		int i;
        
        // Header sizes are recomputed from scratch because block measuring may have widened a
        // header column or row.
        mRowHeaderWidth = 0;
        for (i = 0; i < mRowHeaderCount; i++)
            mRowHeaderWidth += mColWidth[i];
        
        mColHeaderHeight = 0;
        for (i = 0; i < mColHeaderCount; i++)
            mColHeaderHeight += mRowHeight[i];

        mDataWidth = 0;
        for (i = mRowHeaderCount; i < mColCount; i++)
            mDataWidth += mColWidth[i];

        // Only the newly appended rows are added to the data height; with 2 header rows,
        // mLastRowIndex 50 and a 52-row block, absolute rows 52 to 101 are summed. This runs
        // before createNewMeasurers advances mLastRowIndex.
        for (i = mLastRowIndex + mColHeaderCount; i < mLastRowIndex + mNewRowCount; i++)
            mDataHeight += mRowHeight[i];

        mColWidthOffset[0] = 0;
        for (i = 0; i < mColCount; i++) {
            mColWidthOffset[i+1] = mColWidthOffset[i] + mColWidth[i];
        }

        // Offsets are rebuilt through the last loaded row so frames and window lookups cover the
        // new block.
        mRowHeightOffset[0] = 0;
        for (i = 0; i < mLastRowIndex + mNewRowCount; i++) {
            mRowHeightOffset[i+1] = mRowHeightOffset[i] + mRowHeight[i];
        }
	}

	private void hCalculateWidthHeightInfoForImageCallBack()
	{
		int i;
        
        // Unlike the block variant, data height is recomputed from scratch over every row measured
        // so far, since an image or HTML update can change any of them.
        mRowHeaderWidth = 0;
        for (i = 0; i < mRowHeaderCount; i++)
            mRowHeaderWidth += mColWidth[i];
        
        mColHeaderHeight = 0;
        for (i = 0; i < mColHeaderCount; i++)
            mColHeaderHeight += mRowHeight[i];

        mDataWidth = 0;
        for (i = mRowHeaderCount; i < mColCount; i++)
            mDataWidth += mColWidth[i];

        mDataHeight = 0;
        // Absolute count of rows that have ever been measured, header rows included.
        final int lRowTotalCount = mLastRowIndexMeasured + mColHeaderCount;
        for (i = mColHeaderCount; i < lRowTotalCount; i++)
            mDataHeight += mRowHeight[i];

        mColWidthOffset[0] = 0;
        for (i = 0; i < mColCount; i++) {
            mColWidthOffset[i+1] = mColWidthOffset[i] + mColWidth[i];
        }

        mRowHeightOffset[0] = 0;
        for (i = 0; i < lRowTotalCount; i++) {
            mRowHeightOffset[i+1] = mRowHeightOffset[i] + mRowHeight[i];
        }
	}

	private void hCreateNewMeasurers(boolean atEnd)
	{
		// Span cells are measured after the block's single cells so they only make up the
		// remaining shortfall.
		hInitArraysForNewMeasure();
		//create Measurers
		if (atEnd)
			hCreateRowHeaderAndDataNewMeasurersAtEnd();
		else
			hCreateRowHeaderAndDataNewMeasurersAtFront();
		hMeasureSpanCells();
		
		// Totals are extended only for rows beyond any measured before; a block refetched after
		// being dropped, or any front block, was already counted.
		if (atEnd && mLastRowIndex >= mLastRowIndexMeasured)
			hCalculateWidthHeightInfoForNewMeasurers();
	}

	private void hSetFrameForNewMeasurers(boolean atEnd)
	{	
		// Assigns frames to the block's measurers, continuing below the rows already laid out.
		int lStartX = 0;
		int lStartY = 0;
		int i, j, iRowSize, iColSize, k, l;
		GridCellMeasurer lMeasurer;
		
		
		int lStartRow;
		// A front block starts one block before mFirstRowIndex; an end block starts at
		// mLastRowIndex.
		if (atEnd)
			lStartRow = mLastRowIndex;
		else
			lStartRow = mFirstRowIndex - 50;
		
		// get start position
		for (i=(getLockColHeader() ?  mColHeaderCount : 0); i < mColHeaderCount + lStartRow; i++)
			lStartY += mRowHeight[i];
		
		iRowSize = mGridCellMeasurersForTempResult.size();
		ArrayList<GridCellMeasurer> lMeasurerRow;
		int lWidth, lHeight;
		// Row 0 to mColHeaderCount - 1 of the block are the repeated headers and already have
		// frames, so framing starts after them.
		for (i=mColHeaderCount; i < iRowSize; i++) {
			lMeasurerRow = mGridCellMeasurersForTempResult.get(i);
			iColSize = lMeasurerRow.size();
			for (j=0; j < iColSize; j++) {
				lMeasurer = lMeasurerRow.get(j);

				// deal with lockRowHeader scenario
				if (mGridIterator.mLockRowHeaders && lMeasurer.mGridCell.col == mRowHeaderCount)
					lStartX = 0;

                // Calculate the width and height considering the span
				lWidth = mColWidth[lMeasurer.mGridCell.col];
				for (k = lMeasurer.mGridCell.col + 1, l=1; l < lMeasurer.mGridCell.colSpan; l++, k++)
					lWidth += mColWidth[k];
				// Row i of the block is absolute row i + lStartRow; with 2 headers and lStartRow
				// 50, block row 2 is absolute row 52, the first new data row.
				lHeight = mRowHeight[lMeasurer.mGridCell.row];
				// Continuation cells of a row span only advance x; their starting cell's frame
				// already covers the full span height.
				if (lMeasurer.mGridCell.rowOffset == 0) {
					for (k = lMeasurer.mGridCell.row + 1, l=1; l < lMeasurer.mGridCell.rowSpan; l++, k++)
						lHeight += mRowHeight[k];
					// set frame
					lMeasurer.setFrame(lStartX, lStartY, lStartX + lWidth, lStartY + lHeight);
				}
				lStartX += lWidth;
			}
			lStartX = 0;
			// y advances by the height of the absolute row just framed.
			lStartY += mRowHeight[i + lStartRow];
        }
		
        mGridCellMeasurersForTempResult.clear();
	}

	private void createNewMeasurers(boolean atEnd)
	{
		// The iterator starts at the block's first data row; a front block starts one block size
		// before the first loaded row.
		mIncrementalGridIterator = new GridIterator((RWGrid)rwNode, atEnd ? mLastRowIndex : mFirstRowIndex - 50, this);
		// Includes the repeated header rows, so block loops skip the first mColHeaderCount rows.
		mNewRowCount = mIncrementalGridIterator.getRowCount();
		mIncrementalGridIterator.firstRow();
		hCreateNewMeasurers(atEnd);
		hSetFrameForNewMeasurers(atEnd);
		if (atEnd) {
			// Example: 2 header rows and a 52-row block advance mLastRowIndex by 50.
			mLastRowIndex += (mNewRowCount - mColHeaderCount);
			if (mLastRowIndex > mLastRowIndexMeasured) 
				mLastRowIndexMeasured = mLastRowIndex;
		}
		else
			mFirstRowIndex -= (mNewRowCount - mColHeaderCount);
	}

	private void handleGridDataResponse(String response, boolean atEnd)
	{
		// Runs on the callback thread with dataModelLock held by the caller; the block is merged
		// into the node, measured and framed, then visible views refresh.
		try {
			updateRWGridWithJSON(response);
			createNewMeasurers(atEnd);
			// A column widened by the block shifts every cell to its right, so all frames, not
			// only the new ones, are recomputed.
			if(mWidthUpdated)
				updateAllMeasurersFrame();
			mGridViewer.updateViewsForCurrentWindow();
			// The flag is cleared once every step succeeds; an exception skips straight to the
			// print and clears it there.
			mHandlingGridMeasurers = false;
		} catch (Exception e) {
			e.printStackTrace();
			mHandlingGridMeasurers = false;
		}
	}

    /**
     * Rows per incremental block; requests, removals and the thresholds below all step by this
     * size.
     */
    private final static int BLOCK_SIZE = 50;

    /**
     * This method returns the measurer frame list reference. The list is grouped by x value (column value).
     */
    public ArrayList<ArrayList<GridCellMeasurer>> getColHeaderMeasurers() {
        return mGridCellMeasurersForColHeader;
    }

    /**
     * This method returns the measurer frame list reference. The list is grouped by y value (row value).
     */
    public ArrayList<LinkedList<GridCellMeasurer>> getRowHeaderAndDataMeasurers() {
        return mGridCellMeasurersForRowHeaderAndData;
    }

    private void requestMeasurersAtEnd(int iStartRowIndex, int iRequestNumber) {
        try {
            // Claims the newest task id, so only this response can be applied until another
            // request or rebuild starts.
            mTaskId++;
            mIncreamentalTaskId = mTaskId;
            mHandlingGridMeasurers = true;
            mWidthUpdated = false;

            final long startTime = System.currentTimeMillis();

            final int rowPosition = iStartRowIndex;
            final int maxRows = iRequestNumber;
            RequestHelper.getGridDataBySlice(
                    (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), rwNode.getRWDocModel().getMessageID(),
                    (RWTemplateDef) rwNode.getNodeDef(),
                    ((RWGrid) rwNode).getSliceID(),
                    rowPosition, maxRows, templateViewerController,
                    new RequestTransport.Callback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            if (success) {
                                long l = System.currentTimeMillis() - startTime;
                                synchronized (dataModelLock) {
                                    // Drops the response if a newer request or a full rebuild
                                    // started since this request was sent.
                                    if (mTaskId == mIncreamentalTaskId) {
                                        handleGridDataResponse(response, true);
                                        currentStartRow = rowPosition;
                                        currentNumberOfRows = maxRows;

                                        // After a block lands, another is requested at once if
                                        // rows remain and the bottom of the view is still near the
                                        // loaded end.
                                        if (mLastRowIndex + mColHeaderCount < mTotalRowCount) {
                                            if (shouldRequestMeasurersAtEnd(mDataViewCurrentWindow.bottom)) {
                                                requestMeasurersAtEnd(mLastRowIndex + 1, BLOCK_SIZE);
                                            }
                                        }
                                    } else {
                                        // A dropped stale response still clears the flag so
                                        // scrolling can request again.
                                        mHandlingGridMeasurers = false;
                                    }
                                }
                            } else {
                                mHandlingGridMeasurers = false;
                            }
                        }

                        @Override
                        public void reportProgress(int progress) {
                        }
                    });
        } catch (Exception e) {
            // A request that throws is treated like a failed one so scrolling can retry.
            mHandlingGridMeasurers = false;
        }
    }

    private void requestMeasurersAtFront(int iStartRowIndex, int iRequestNumber) {
        try {
            mTaskId++;
            mIncreamentalTaskId = mTaskId;
            mHandlingGridMeasurers = true;
            mWidthUpdated = false;

            final long startTime = System.currentTimeMillis();

            final int rowPosition = iStartRowIndex;
            final int maxRows = iRequestNumber;
            RequestHelper.getGridDataBySlice(
                    (MstrApplication) getCommander().getDocumentViewerActivity().getApplication(), rwNode.getRWDocModel().getMessageID(),
                    (RWTemplateDef) rwNode.getNodeDef(),
                    ((RWGrid) rwNode).getSliceID(),
                    rowPosition, maxRows, templateViewerController,
                    new RequestTransport.Callback() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            if (success) {
                                long l = System.currentTimeMillis() - startTime;

                                synchronized (dataModelLock) {
                                    if (mTaskId == mIncreamentalTaskId) {
                                        handleGridDataResponse(response, false);
                                        currentStartRow = rowPosition;
                                        currentNumberOfRows = maxRows;

                                        // Mirrors the end chaining: keeps fetching earlier blocks
                                        // while the top of the view stays near the first loaded
                                        // row.
                                        if (mFirstRowIndex > 0) {
                                            if (shouldRequestMeasurersAtFront(mDataViewCurrentWindow.top)) {
                                                requestMeasurersAtFront(mFirstRowIndex - BLOCK_SIZE + 1, BLOCK_SIZE);
                                            }
                                        }

                                    } else {
                                        mHandlingGridMeasurers = false;
                                    }
                                }
                            } else {
                                mHandlingGridMeasurers = false;
                            }
                        }

                        @Override
                        public void reportProgress(int progress) {
                        }
                    });
        }
        catch (Exception e) {
        }   
    }

    /**
     * Example: with mFirstRowIndex 0, measurers of data rows 0 to 49 are dropped from the front of
     * every column and mFirstRowIndex becomes 50.
     */
    private void removeMeasurersAtFront() {
        int iEndIndex = mFirstRowIndex + BLOCK_SIZE;
        int iColCount = mGridCellMeasurersForRowHeaderAndData.size();
        for (int col = 0; col < iColCount; col++) {
            LinkedList<GridCellMeasurer> lColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(col);
            while (!lColumnMeasurers.isEmpty()) {
                GridCellMeasurer lMeasurer = lColumnMeasurers.peekFirst();
                // Column lists are in row order, so the scan stops at the first measurer at or
                // after the new first row.
                if (lMeasurer.mGridCell.row - mColHeaderCount >= iEndIndex) {
                    break;
                }

                lColumnMeasurers.pollFirst();
            }
        }

        mFirstRowIndex = iEndIndex;
    }

    private void removeMeasurersAtEnd() {
        // Example: mLastRowIndex 150 gives (149 / 50) * 50 = 100 and mLastRowIndex 120 also gives
        // 100; data rows from 100 on are dropped and mLastRowIndex becomes 100.
        int iEndIndex = calculateLastBlockStartIndex(mLastRowIndex);
        int iColCount = mGridCellMeasurersForRowHeaderAndData.size();
        for (int col = 0; col < iColCount; col++) {
            LinkedList<GridCellMeasurer> lColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(col);
            while (!lColumnMeasurers.isEmpty()) {
                GridCellMeasurer lMeasurer = lColumnMeasurers.peekLast();
                if (lMeasurer.mGridCell.row - mColHeaderCount < iEndIndex) {
                    break;
                }

                lColumnMeasurers.pollLast();
            }
        }

        mLastRowIndex = iEndIndex;
    }

    private int calculateLastBlockStartIndex(int iLastRowIndex) {
        return ((iLastRowIndex - 1) / BLOCK_SIZE) * BLOCK_SIZE;
    }

    /**
     * Thresholds use absolute rows. Example with 2 header rows and mFirstRowIndex 0: the first
     * block is dropped only once the top row passes 102, leaving a block of margin above the view.
     */
    private boolean shouldRemoveMeasurersAtFront(int iTopRowIndex) {
        return (iTopRowIndex - BLOCK_SIZE > mFirstRowIndex + BLOCK_SIZE + mColHeaderCount);
    }

    /**
     * Example with 2 header rows and mFirstRowIndex 50: an earlier block is requested once the top
     * row falls below 102.
     */
    private boolean shouldRequestMeasurersAtFront(int iTopRowIndex) {
        return (iTopRowIndex - BLOCK_SIZE < mFirstRowIndex + mColHeaderCount);
    }

    /**
     * Drops the last block once the bottom row is more than one block above where that block
     * starts.
     */
    private boolean shouldRemoveMeasurersAtEnd(int iBottomRowIndex) {
        return (iBottomRowIndex + BLOCK_SIZE < calculateLastBlockStartIndex(mLastRowIndex) + mColHeaderCount);
    }

    /**
     * Example with 2 header rows and mLastRowIndex 50: the next block is requested once the bottom
     * row plus 50 passes 52.
     */
    private boolean shouldRequestMeasurersAtEnd(int iBottomRowIndex) {
        return (iBottomRowIndex + BLOCK_SIZE > mLastRowIndex + mColHeaderCount);
    }

    /**
     * Recomputes every measurer's frame from the current size and offset arrays, after widths or
     * heights changed. Header cells take x from the column offset of the first cell in their row
     * and y from summed header heights; row header and data cells take y from row offsets and x
     * summed column by column.
     */
    private void updateAllMeasurersFrame() {
        mWidthUpdated = false;
        int lStartX = 0;
        int lStartY = 0;

        //Column header measurers in each row
        int lRows = mGridCellMeasurersForColHeader.size();
        for (int i = 0; i < lRows; i++) {
            ArrayList<GridCellMeasurer> lMeasurerRow = mGridCellMeasurersForColHeader.get(i);
            int lRowSize = lMeasurerRow.size();
            for (int j = 0; j < lRowSize; j++) {
                GridCellMeasurer lMeasurer = lMeasurerRow.get(j);
                // Header rows can start after the row header columns, so x starts at the first
                // cell's own column offset.
                if (j == 0) {
                    lStartX = mColWidthOffset[lMeasurer.mGridCell.col];
                }

                // When locking row headers, the column headers after the row header columns start at zero
                if (mGridIterator.mLockRowHeaders && lMeasurer.mGridCell.col == mRowHeaderCount) {
                    lStartX = 0;
                }
                
                int lWidth = this.mColWidth[lMeasurer.mGridCell.col];
                for (int k = lMeasurer.mGridCell.col + 1, colspan = 1; colspan < lMeasurer.mGridCell.colSpan; colspan++, k++) {
                    lWidth += this.mColWidth[k];
                }
                

                int lHeight = this.mRowHeight[lMeasurer.mGridCell.row];
                if (lMeasurer.mGridCell.rowOffset == 0) {
                    for (int k = lMeasurer.mGridCell.row + 1, rowspan = 1; rowspan < lMeasurer.mGridCell.rowSpan; rowspan++, k++) {
                        lHeight += this.mRowHeight[k];
                    }

                    lMeasurer.setFrame(lStartX, lStartY, lWidth + lStartX, lHeight + lStartY);
                }
                    
                lStartX += lWidth;
            }

            // Header rows are absolute rows 0 to mColHeaderCount - 1, so summing mRowHeight by
            // header index gives each header row's y.
            lStartY = lStartY + this.mRowHeight[i];
        }

        // Row header  & Data measurers in each column
        lStartX = 0;
        int lCols = mGridCellMeasurersForRowHeaderAndData.size();
        for (int i = 0; i < lCols; i++) {
            LinkedList<GridCellMeasurer> lMeasurerCol = mGridCellMeasurersForRowHeaderAndData.get(i);
            int lColSize = lMeasurerCol.size();
            for (int j = 0; j < lColSize; j++) {
                GridCellMeasurer lMeasurer = lMeasurerCol.get(j);
                // Offsets are absolute, so a locked header area is subtracted to place the first
                // data row at y 0 in the scrolling pane.
                lStartY = mRowHeightOffset[lMeasurer.mGridCell.row];
                // When locking column headers, the rows below the column headers start at zero
                if (mGridIterator.mLockColHeaders && (mColHeaderCount != 0)) {
                    lStartY -= mRowHeightOffset[mColHeaderCount];
                }

                int lWidth = this.mColWidth[lMeasurer.mGridCell.col];
                for (int k = lMeasurer.mGridCell.col + 1, colspan = 1; colspan < lMeasurer.mGridCell.colSpan; colspan++, k++) {
                    lWidth += this.mColWidth[k];
                }

                int lHeight = this.mRowHeight[lMeasurer.mGridCell.row];
                if (lMeasurer.mGridCell.rowOffset == 0) {
                    for (int k = lMeasurer.mGridCell.row + 1, rowspan = 1; rowspan < lMeasurer.mGridCell.rowSpan; rowspan++, k++) {
                        lHeight += this.mRowHeight[k];
                    }

                    lMeasurer.setFrame(lStartX, lStartY, lWidth + lStartX, lHeight + lStartY);
                }
            }
            // x advances one column at a time for the column just framed; span widths are already
            // included in each cell's own frame.
            lStartX = lStartX + this.mColWidth[i];

            // When locking row headers, the columns after the row header columns start at zero
            if (getLockRowHeader() && ((i + 1) == mRowHeaderCount)) {
                lStartX = 0;
            }
        }
    }

    /**
     * An empty grid is still marked as measured so callers proceed without views. Otherwise order
     * matters: borders first (the fit-to-window width uses the border-reduced content frame), then
     * properties and the fit-mode frame, then measuring and framing, then the frame is trimmed to
     * content and the first window computed at offset 0,0.
     */
    public void createMeasurers() {
        if (isEmptyGrid()) {
            mIsMeasurerCreated = true;
            return;
        }

        hCreateBorders();
        hInitProperties();
        // The parent may enlarge the frame for fit modes before measuring, and actualFrame follows
        // it.
        preAdjustFrameForFitMode();
        hCreateMeasurers();
        hSetFrameForMeasurers();
        mIsMeasurerCreated = true;

        // Runs after frames exist because it reads the final offset arrays to shrink the frame.
        postAdjustFrameForFitMode();

        // Create current visible window
        updateCurrentWindowWithOffset(0, 0, false, false);

    }

    /**
     * Only document grids adjust; reports keep their frame.
     */
    private void preAdjustFrameForFitMode() {
        if (!templateViewerController.getRootViewerController().isReport()) {
            if ((mWidthMode == WidthHeightMode.WHM_FIT) || (mHeightMode == WidthHeightMode.WHM_FIT)) {
                gridGraphViewerController.preAdjustGridFrameForFitMode((mWidthMode == WidthHeightMode.WHM_FIT), (mHeightMode == WidthHeightMode.WHM_FIT));
                actualFrame.set(gridGraphViewerController.getGridFrame());
            }
        }
    }

    /**
     * Shrinks the frame to the content when content is smaller. Example: total column offset 300,
     * left and right borders 2 each at scale 1 gives 304; a 500-wide frame gets its right edge at
     * left + 304 and the parent is told to re-lay out.
     */
    private void postAdjustFrameForFitMode() {
        if (!templateViewerController.getRootViewerController().isReport()) {
            boolean lNeedAdjust = false;

            if (mWidthMode == WidthHeightMode.WHM_FIT && mColWidthOffset.length > 0) {
                int lContentWidth = mColWidthOffset[mColWidthOffset.length - 1] +
                        Math.round((getTotalLeftBorderWidth() + getTotalRightBorderWidth()) * templateViewerController.getScaleRatio());

                if (lContentWidth < actualFrame.width()) {
                    actualFrame.right = actualFrame.left + lContentWidth;
                    lNeedAdjust = true;
                }
            }

            if (mHeightMode == WidthHeightMode.WHM_FIT && mRowHeightOffset.length > 0) {
                // Clamped because rows beyond the measured slice may not have offsets yet.
                int lLastRowIndex = mColHeaderCount + mLastRowIndexMeasured;
                if (lLastRowIndex >= mRowHeightOffset.length) {
                    lLastRowIndex = mRowHeightOffset.length - 1;
                }
                int lContentHeight = mRowHeightOffset[lLastRowIndex] +
                        Math.round((getTotalTopBorderWidth() + getTotalBottomBorderWidth()) * templateViewerController.getScaleRatio()) ;

                if (lContentHeight < actualFrame.height()) {
                    actualFrame.bottom = actualFrame.top + lContentHeight;
                    lNeedAdjust = true;
                }
            }

            // The parent is informed only when a dimension actually shrank.
            if (lNeedAdjust) {
                gridGraphViewerController.postAdjustGridFrameForFitMode();
            }
        }
    }

    /**
     * For fit modes, the measured frame in backend pixels is compared with the new pixel frame
     * converted back; if either side differs, the template stores the new frame and measures
     * again. The info-window check avoids requesting this twice in a fit-to-page info window.
     */
    private void doSecondMeasureIfNeeded() {
        if (!templateViewerController.getRootViewerController().isReport() && !templateViewerController.isAlreadyRequestedMeasureInFitToPageInfoWindow()) {
            if (mWidthMode == WidthHeightMode.WHM_FIT || mHeightMode == WidthHeightMode.WHM_FIT) {   
                // fit to page: need do another measure
                RectF lRect = templateViewerController.getMeasuredFrame();

                RectF newRect = new RectF(lRect.left, lRect.top,
                        lRect.left + FormatUtils.pixelsToBackendPixelsScaled(actualFrame.width(), templateViewerController),
                        lRect.top + FormatUtils.pixelsToBackendPixelsScaled(actualFrame.height(), templateViewerController));

                // Skipping an unchanged frame keeps a second measure from triggering itself
                // repeatedly.
                if (newRect.width() != lRect.width() || newRect.height() != lRect.height()) {
                    templateViewerController.setMeasuredFrame(newRect);
                    templateViewerController.requestMeasure();
                }
            }
        }
    }

    /**
     * Converts a pixel scroll offset to the window of visible cell indices under the lock, then,
     * while scrolling and with no load in progress, trims or fetches blocks at each edge. The
     * viewer refresh happens outside the lock.
     */
    public void updateCurrentWindowWithOffset(int iOffsetX, int iOffsetY, boolean iShouldUpdateView, boolean isScrolling) {
        synchronized (dataModelLock) {
            // Left and top use the low-bound search, right and bottom the high-bound search, so a
            // cell touching an edge exactly is counted on the side it lies on.
            mDataViewCurrentWindow.left = this.hGetOffsetPositionInArray(this.mColWidthOffset, iOffsetX, true);
            if (mDataViewCurrentWindow.left < mRowHeaderCount )
                mDataViewCurrentWindow.left = mRowHeaderCount;                                                                      //valid item from rowheadercount

            // The far edge is the offset plus the frame width, rounded to whole pixels.
            mDataViewCurrentWindow.right = this.hGetOffsetPositionInArray(this.mColWidthOffset, Math.round(iOffsetX + actualFrame.width()), false);
            if (mDataViewCurrentWindow.right  < mDataViewCurrentWindow.left )
                mDataViewCurrentWindow.right  = mDataViewCurrentWindow.left;                                                              //valid item from leftoffset

            mDataViewCurrentWindow.top = this.hGetOffsetPositionInArray(this.mRowHeightOffset, iOffsetY, true);
            if (mDataViewCurrentWindow.top <  mColHeaderCount)
                mDataViewCurrentWindow.top = mColHeaderCount;                                                                       //valid item from colheadercount

            // Same conversion on rows; indices are absolute, header rows included.
            mDataViewCurrentWindow.bottom = this.hGetOffsetPositionInArray(this.mRowHeightOffset, Math.round(iOffsetY + actualFrame.height()), false);
            if (mDataViewCurrentWindow.bottom < mDataViewCurrentWindow.top )
                mDataViewCurrentWindow.bottom = mDataViewCurrentWindow.top;                                                            //valid item from topoffest

            // Skipped during block handling or full loads, so only one block request is
            // outstanding at a time.
            if (isScrolling && !mHandlingGridMeasurers && !isLoadingGridData) {
                // Dropping happens before requesting at the same edge, so bounds used by the
                // request are current.
                if (shouldRemoveMeasurersAtFront(mDataViewCurrentWindow.top)) {
                    removeMeasurersAtFront();
                }

                if (mFirstRowIndex > 0) {
                    if (shouldRequestMeasurersAtFront(mDataViewCurrentWindow.top)) {
                        requestMeasurersAtFront(mFirstRowIndex - BLOCK_SIZE + 1, BLOCK_SIZE);
                    }
                }

                if (shouldRemoveMeasurersAtEnd(mDataViewCurrentWindow.bottom)) {
                    removeMeasurersAtEnd();
                }

                if (mLastRowIndex + mColHeaderCount < mTotalRowCount) {
                    if (shouldRequestMeasurersAtEnd(mDataViewCurrentWindow.bottom)) {
                        requestMeasurersAtEnd(mLastRowIndex + 1, BLOCK_SIZE);
                    }
                }
            }

            // The software-layer decision is made once, on the first window computation.
            if (mFirstTime) {
                calcShouldUseSoftwareLayer();
            }

            mFirstTime = false;
        }

        // Views exist only after populateViewerContent or a rebuild, so earlier calls only compute
        // the window.
        if (iShouldUpdateView && mIsViewContentCreated) {
            mGridViewer.updateViewsForCurrentWindow();
        }
        
    }

    public boolean getShouldUseSoftwareLayer() {
        return mShouldUseSoftwareLayer;
    }

    /**
     * Example: 2 row header columns, window columns 2 to 5, 3 header rows and window rows 3 to 12
     * give (2 + 3 + 1) * (3 + 9 + 1) = 78 cells.
     */
    private int calculateInitialScreenCellNumber() {
        return (getRowHeaderCount() + mDataViewCurrentWindow.right - mDataViewCurrentWindow.left + 1) *
                (getColHeaderCount() + mDataViewCurrentWindow.bottom - mDataViewCurrentWindow.top + 1);
    }

    private void calcShouldUseSoftwareLayer() {
        if (calculateInitialScreenCellNumber() >= 0) {
            mShouldUseSoftwareLayer = true;
        }
    }

    /**
     * Returns the index of the item containing the offset in an ascending offset array. With
     * offsets [0, 100, 250, 400]: 150 gives 1; exactly 100 gives 1 as a low bound and 0 as a high
     * bound; 500 gives 2, the last item; a negative offset gives 0.
     */
    private int hGetOffsetPositionInArray(int[] iArray, int iOffset, boolean iIsLowBound) {
        int lArraySize = iArray.length;

        for (int iIndex = 0; iIndex < lArraySize; iIndex++) {
            if (iArray[iIndex] > iOffset) {
                // return the position that is true low bound or high bound
                return (0 >= iIndex - 1 ? 0 : iIndex - 1);
            } else if (iArray[iIndex] < iOffset) {
                continue;
            } else {
                return (iIsLowBound) ? iIndex : (0 >= iIndex - 1 ? 0 : iIndex - 1);
            }
        }

        // Offsets past the end map to the last item, which is at length - 2 because the array
        // holds one more entry than items.
        return (0 >= lArraySize - 2 ? 0 : lArraySize - 2);
    }

    /**
     * Initialize properties before creating measurers.
     */
    private void hInitProperties() {
        // Counts are read even for an empty grid, which then stops before sizes are allocated.
        mFirstSliceRowCount = mGridIterator.getRowCount();
        mColCount = mGridIterator.getColCount();
        mTotalRowCount = mGridIterator.getTotalRowCount();

        if (isEmptyGrid()) {
            return;
        }

        mRowHeaderCount = mGridIterator.getRowHeaderCount();
        mColHeaderCount = mGridIterator.getColHeaderCount();
        mHiddenRowHeaderCount = mGridIterator.getHiddenRowHeaderCount();
        mHiddenColHeaderCount = mGridIterator.getHiddenColHeaderCount();

        // Initialize parameters
        mFirstRowIndex = 0;
        // mLastRowIndex counts data rows in the first slice; e.g. a 52-row slice with 2 header
        // rows gives 50.
        mLastRowIndex = mFirstSliceRowCount - mColHeaderCount;
        mLastRowIndexMeasured = mLastRowIndex;
        
        mRowHeaderWidth = 0;
        mColHeaderHeight = 0;

        mDataWidth = 0;
        mDataHeight = 0;

        mImageInGrid = 0;
        mHtmlInGrid = 0;

        hLoadModeAndScenarioProperties();

        // At zoom factor 1 the arrays are rebuilt; while zoomed they are kept, unless a reset is
        // flagged, so unzoomed widths survive a zoomed rebuild.
        if(this.templateViewerController.getPinchZoomFactor() == 1.0F || this.needResetNoPinchZoomColWidth){
        	this.mNoPinchZoomColWidth = new int[mColCount];
        }
        
        mColWidth = new int[mColCount];

        // Sized for every row of the grid, not just the first slice, so later blocks can be
        // measured into it.
        mRowHeight = new int[mTotalRowCount];

        // In the fixed row scenario data rows start at the default height and header rows at 0;
        // header heights then grow from measured content.
        if (mRowScenario == RowColScenario.RCS_FIXED) {
            int iDefaultHeight = FormatUtils.backendPixelsToPixelsScaledInt(mGridIterator.getRowHeight(), getTemplateViewerController());
            for (int i = 0; i < mTotalRowCount; i++) {
                mRowHeight[i] = iDefaultHeight;
            }
            
            for (int i = 0; i < mColHeaderCount; i++) {
                mRowHeight[i] = 0;
            }
        }

        // Fixed columns take backend widths scaled to pixels; columnWidthIndex lags colIndex by
        // one when the checkbox column is added, so backend widths still map to the grid's own
        // columns.
        if (mColScenario == RowColScenario.RCS_FIXED) {
            int colIndex = 0;
            
            // extra width for the row mark column
            if (mShouldMarkRow) {
                mColWidth[colIndex] = this.mDefaultSizeForMarkRow.x;
                colIndex++;
            }
            
            int columnWidthIndex = 0;
            for (; colIndex < mColCount; colIndex++) {
                mColWidth[colIndex] = FormatUtils.backendPixelsToPixelsScaledInt(mGridIterator.getColWidth(columnWidthIndex), getTemplateViewerController());
            
                columnWidthIndex++;
            }
        } else if (mColScenario == RowColScenario.RCS_FITTOWINDOW) {       // spread columns evenly over the content frame
        	// Example: a 1003-pixel content frame over 4 columns gives 250 each with remainder 3,
        	// so widths become 251, 251, 251, 250 and add up exactly to the frame.
        	Rect contentFrame = getContentFrame();
        	int lColWidth = contentFrame.width() / mColCount;
        	int lRemainder = contentFrame.width() % mColCount;

        	for (int i = 0; i < mColCount; i++) {
        		mColWidth[i] = lColWidth;
        	}
        	for (int i = 0; i < lRemainder; i++) {
        		mColWidth[i]++;
        	}
        }

        // Measurer creation reads the iterator from its first row, header rows first.
        mGridIterator.firstRow();
    }

    private void hLoadModeAndScenarioProperties() {
        // Modes come from the grid definition and are then overridden by the document context
        // below.
        mWidthMode = mGridIterator.widthMode();
        mHeightMode = mGridIterator.heightMode();

        // Outside the info window, fit-to-page mode at the root forces both modes to fixed, which
        // also skips the fit adjustments.
        if (templateViewerController.getRootViewerController().isFitToPageMode() && !templateViewerController.isInFitToPageInfoWindow()) {
            mWidthMode = WidthHeightMode.WHM_FIXED;
            mHeightMode = WidthHeightMode.WHM_FIXED;
        }

        // Inside a grid-graph, both modes are fixed regardless of the definition or fit-to-page.
        if (gridGraphViewerController.getGridGraphMode() == EnumRWUnitTypes.RWUNIT_GRIDGRAPH) {
            mWidthMode = WidthHeightMode.WHM_FIXED;
            mHeightMode = WidthHeightMode.WHM_FIXED;
        }

        // Scenarios are reloaded on every call, so loadNonSharedProperties can compare old and new
        // values.
        mRowScenario = mGridIterator.rowScenario();
        mColScenario = mGridIterator.colScenario();

        // Check valid fittopage's widthmode
        if (mColScenario == RowColScenario.RCS_FITTOWINDOW && mWidthMode == WidthHeightMode.WHM_FIT) {
            // A fit-to-window column scenario under a fit width mode is measured as fit-to-content
            // instead.
            mColScenario = RowColScenario.RCS_FITTOCONTENT;
        }
    }

	private void hCreateMeasurers()
	{
		// Column header measurers come first: the iterator yields header rows first, and data
		// cells look up their metric header when loading control info.
		hInitArraysForMeasure();
		hCreateColHeaderMeasurers();
		hCreateRowHeaderAndDataMeasurers();
		hMeasureSpanCells();
		hCalculateWidthHeightInfo();
	}

	private void hInitArraysForMeasure()
	{
		// One more entry than items, for the prefix-sum end.
		mColWidthOffset = new int[mColCount + 1];
		// Sized to all rows; only the first slice's entries are filled at first.
		mRowHeightOffset = new int[mTotalRowCount + 1];

		mGridCellMeasurersForColHeader = new ArrayList<ArrayList<GridCellMeasurer>>();
		for (int i = 0; i < mColHeaderCount; i++)
		{
			mGridCellMeasurersForColHeader.add(new ArrayList<GridCellMeasurer>());
		}

		mGridCellMeasurersForRowHeaderAndData = new ArrayList<LinkedList<GridCellMeasurer>>();
		for (int i = 0; i < mColCount; i++)
		{
			mGridCellMeasurersForRowHeaderAndData.add(new LinkedList<GridCellMeasurer>());
		}

		mGridCellMeasurersForRowHeaderWhenHidden = new ArrayList<LinkedList<GridCellMeasurer>>();
		for (int i = 0; i < mHiddenRowHeaderCount; i++)
		{
			mGridCellMeasurersForRowHeaderWhenHidden.add(new LinkedList<GridCellMeasurer>());
		}

		mGridCellMeasuresForColHeaderWhenHidden = new ArrayList<ArrayList<GridCellMeasurer>>();
		for (int i = 0; i < mHiddenColHeaderCount; i++)
		{
			mGridCellMeasuresForColHeaderWhenHidden.add(new ArrayList<GridCellMeasurer>());
		}

		mSpanMeasurers = new ArrayList<GridCellMeasurer>();

		mGridCellMeasurersForTempResult = new ArrayList<ArrayList<GridCellMeasurer>>();
		for (int i = 0; i < mFirstSliceRowCount; i++)
		{
			mGridCellMeasurersForTempResult.add(new ArrayList<GridCellMeasurer>());
		}
	}

	private void hCreateColHeaderMeasurers()
	{
		// Visible headers consume the first mColHeaderCount iterator rows; hidden headers are read
		// per data column instead and the iterator is left at the first data row.
		if (mGridIterator.showColHeader())
		{
			for (int i = 0; i < mColHeaderCount; i++)
			{
				// A grid with fewer rows than its header count stops early.
				ArrayList<GridCell> lCellList = mGridIterator.getCellsForCurrentRow();
				if (lCellList == null)
				{
					// no more rows available
					return;
				}
				int lCellCount = lCellList.size();
				for (int j = 0; j < lCellCount; j++)
				{
					GridCellMeasurer lGridCellMeasurer = new GridCellMeasurer(lCellList.get(j), this);
					hLoadControlInfoForMeasurer(lGridCellMeasurer);
					mGridCellMeasurersForTempResult.get(i).add(lGridCellMeasurer);
					if (lGridCellMeasurer.mGridCell.rowOffset == 0)
					{
						mGridCellMeasurersForColHeader.get(i).add(lGridCellMeasurer);
						if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
						{
							mSpanMeasurers.add(lGridCellMeasurer);
						}
						updateRowHeightAndColWidth(lGridCellMeasurer, false);
					}

					// whether the grid has image in it
					if (lGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeImage
							|| (lGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink && lGridCellMeasurer.mGridCell.isURLShowAsImage))
					{
						mImageInGrid = 1;
					}
					// whether the grid has html web view in it
					if (lGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink
							&& lGridCellMeasurer.mGridCell.isURLShowAsImage == false)
					{
						mHtmlInGrid = 1;
					}
				}
				if (!mGridIterator.nextRow())
				{
					return;
				}
			}
		}
		else
		{
			// Handle the case where the col headers are hidden.
			// Preprocess an array of cells for each col data
			ArrayList<ArrayList<GridCell>> hiddenColCells = new ArrayList<ArrayList<GridCell>>();
			// One list per data column holding that column's hidden header cells by level.
			for (int i = 0; i < mGridIterator.getColDataCount(); i++)
			{
				ArrayList<GridCell> gridCells = mGridIterator.getHiddenColHeaderCells(i);
				hiddenColCells.add(gridCells);
			}

			// Create measurers for each hidden col header level across all col data
			for (int i = 0; i < mHiddenColHeaderCount; i++)
			{
				for (int j = 0; j < hiddenColCells.size(); j++)
				{
					// Columns can have fewer hidden levels than others; missing levels are
					// skipped.
					if (i < hiddenColCells.get(j).size())
					{
						// do this check for the hidden empty col headers
						GridCell lGridCell = hiddenColCells.get(j).get(i);
						// Hidden header measurers get control info but no size or frame, since
						// they are never drawn.
						GridCellMeasurer lGridCellMeasurer = new GridCellMeasurer(lGridCell, this);
						hLoadControlInfoForMeasurer(lGridCellMeasurer);

						if (lGridCellMeasurer.mGridCell.rowOffset == 0)
						{
							mGridCellMeasuresForColHeaderWhenHidden.get(i).add(lGridCellMeasurer);
							if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
							{
								mSpanMeasurers.add(lGridCellMeasurer);
							}
						}

						// whether the grid has image in it
						if (lGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeImage
								|| (lGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink && lGridCellMeasurer.mGridCell.isURLShowAsImage))
						{
							mImageInGrid = 1;
						}
						// whether the grid has html web view in it
						if (lGridCellMeasurer.mGridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink
								&& lGridCellMeasurer.mGridCell.isURLShowAsImage == false)
						{
							mHtmlInGrid = 1;
						}
					}
				}
			}
		}
	}

	private void hCreateRowHeaderAndDataMeasurers()
	{
		// Rows after the headers in the first slice; temporary rows are offset by the header count
		// so framing sees rows in absolute order.
		int lRowCount = mFirstSliceRowCount - mColHeaderCount;
		for (int i = 0; i < lRowCount; i++)
		{
			ArrayList<GridCell> lCellList = mGridIterator.getCellsForCurrentRow();
			if (lCellList == null)
			{
				break; // no more rows available
			}
			int lCellCount = lCellList.size();
			for (int j = 0; j < lCellCount; j++)
			{
				GridCellMeasurer lGridCellMeasurer = new GridCellMeasurer(lCellList.get(j), this);
				hLoadControlInfoForMeasurer(lGridCellMeasurer);
				// Every cell is kept for framing, including span continuations that are not added
				// to column lists.
				mGridCellMeasurersForTempResult.get(mColHeaderCount + i).add(lGridCellMeasurer);
				if (lGridCellMeasurer.mGridCell.rowOffset == 0)
				{
					mGridCellMeasurersForRowHeaderAndData.get(lGridCellMeasurer.mGridCell.col).add(lGridCellMeasurer);
					if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
					{
						mSpanMeasurers.add(lGridCellMeasurer);
					}
					updateRowHeightAndColWidth(lGridCellMeasurer, false);
				}
			}

			// With row headers hidden the iterator supplies them separately; only span-starting
			// cells are kept for lookups.
			if (!mGridIterator.showRowHeader())
			{
				lCellList = mGridIterator.getHiddenRowHeaderCellsForCurrentRow();
				lCellCount = lCellList.size();
				for (int j = 0; j < lCellCount; j++)
				{
					// Only keep cells that start their row span
					GridCellMeasurer lGridCellMeasurer = new GridCellMeasurer(lCellList.get(j), this);
					if (lGridCellMeasurer.mGridCell.rowOffset == 0)
					{
						mGridCellMeasurersForRowHeaderWhenHidden.get(lGridCellMeasurer.mGridCell.col).add(lGridCellMeasurer);
					}
				}
			}

			if (!mGridIterator.nextRow())
			{
				break;
			}
		}
	}

	private void updateRowHeightAndColWidth(GridCellMeasurer gridCellMeasurer, boolean setWidthFlag)
	{
		// Measured first, then the row height and column width each grow only if the measured size
		// exceeds them.
		Point size = hMeasureGridCellMeasurer(gridCellMeasurer);
		// See shouldUpdateRowHeight for which cells may set a row height.
		if (shouldUpdateRowHeight(gridCellMeasurer))
		{
			if (size.y > mRowHeight[gridCellMeasurer.mGridCell.row])
			{
				mRowHeight[gridCellMeasurer.mGridCell.row] = size.y;
			}
		}

		// Sizes only ever grow, and only single-column cells in the fit-to-content col scenario
		// widen a column.
		if (gridCellMeasurer.mGridCell.colSpan == 1 && mColScenario == RowColScenario.RCS_FITTOCONTENT && size.x > mColWidth[gridCellMeasurer.mGridCell.col])
		{
			mColWidth[gridCellMeasurer.mGridCell.col] = size.x;
			// At zoom factor 1 the width is stored as is; while zoomed and reset is flagged it is
			// divided by the factor, e.g. 300 pixels at factor 1.5 becomes 200.
			if (templateViewerController.getPinchZoomFactor() == 1.0f)
			{
				// store width without pinch zoom
				mNoPinchZoomColWidth[gridCellMeasurer.mGridCell.col] = size.x;
			}
			else if (needResetNoPinchZoomColWidth)
			{
				// update no pinch zoom col width according to new col width
				mNoPinchZoomColWidth[gridCellMeasurer.mGridCell.col] = Math.round(size.x / templateViewerController.getPinchZoomFactor());
			}
			if (setWidthFlag)
			{
				mWidthUpdated = true;
			}
		}
	}

	public boolean needResetNoPinchzoomColWidth()
	{
		return needResetNoPinchZoomColWidth;
	}

	public void setNeedResetNoPinchZoomColWidth(boolean needReset)
	{
		needResetNoPinchZoomColWidth = needReset;
	}

	public int getNoPinchZoomColWidth(int col)
	{
		// Columns beyond the recorded array report -1 instead of throwing.
		if (col >= mNoPinchZoomColWidth.length)
		{
			return -1;
		}
		else
		{
			return mNoPinchZoomColWidth[col];
		}
	}

	private boolean shouldUpdateRowHeight(GridCellMeasurer gridCellMeasurer)
	{
		GridCell gridCell = gridCellMeasurer.mGridCell;

		// Only single-row cells set a row height. Outside the fit-to-content row scenario, image
		// cells in data rows do not make their row taller.
		return (gridCell.rowSpan == 1
				&& (mRowScenario == RowColScenario.RCS_FITTOCONTENT || gridCell.row < mColHeaderCount || (gridCell.mCellDisplayType != GridCell.CellDisplayTypeImage && !(gridCell.mCellDisplayType == GridCell.CellDisplayTypeHTMLLink && gridCell.isURLShowAsImage))));
	}

	private void hMeasureSpanCells()
	{
		// Spans are measured only after every single cell, so each span adds just what the single
		// cells did not already provide.
		int lCount = mSpanMeasurers.size();
		for (int i = 0; i < lCount; i++)
		{
			GridCellMeasurer lGridCellMeasurer = mSpanMeasurers.get(i);
			hMeasureSpanCell(lGridCellMeasurer);
		}
		mSpanMeasurers.clear();
	}

	private boolean hMeasureSpanCell(GridCellMeasurer iGridCellMeasurer)
	{
		boolean lUpdated = false;
		Point lSize = hMeasureGridCellMeasurer(iGridCellMeasurer);

		// Row spans only grow rows in the fit-to-content row scenario or in header rows.
		if (iGridCellMeasurer.mGridCell.rowSpan > 1 && (mRowScenario == RowColScenario.RCS_FITTOCONTENT || iGridCellMeasurer.mGridCell.row < mColHeaderCount))
		{
			int lTotalHeight = mRowHeight[iGridCellMeasurer.mGridCell.row];
			for (int j = 1; j < iGridCellMeasurer.mGridCell.rowSpan; j++)
			{
				lTotalHeight += mRowHeight[iGridCellMeasurer.mGridCell.row + j];
			}

			if (lSize.y > lTotalHeight)
			{
				lUpdated = true;
				// Example: a 3-row span needing 70 over rows totalling 60 gives delta 10, quotient
				// 3, remainder 1, so the rows grow by 4, 3 and 3 and the total becomes exactly 70.
				int lDelta = lSize.y - lTotalHeight;
				int lQuotient = lDelta / iGridCellMeasurer.mGridCell.rowSpan;
				int lRemainder = lDelta - iGridCellMeasurer.mGridCell.rowSpan * lQuotient;
				for (int k = 0; k < iGridCellMeasurer.mGridCell.rowSpan; k++)
				{
					mRowHeight[iGridCellMeasurer.mGridCell.row + k] += lQuotient;
				}

				for (int k = 0; k < lRemainder; k++)
				{
					mRowHeight[iGridCellMeasurer.mGridCell.row + k]++;
				}
			}
		}

		// Column spans grow columns only in the fit-to-content column scenario and flag widths as
		// updated so all frames are recomputed.
		if (iGridCellMeasurer.mGridCell.colSpan > 1 && mColScenario == RowColScenario.RCS_FITTOCONTENT)
		{
			int lTotalWidth = mColWidth[iGridCellMeasurer.mGridCell.col];
			for (int j = 1; j < iGridCellMeasurer.mGridCell.colSpan; j++)
			{
				lTotalWidth += mColWidth[iGridCellMeasurer.mGridCell.col + j];
			}
			if (lSize.x > lTotalWidth)
			{
				lUpdated = true;
				mWidthUpdated = true;

				int lDelta = lSize.x - lTotalWidth;
				int lQuotient = lDelta / iGridCellMeasurer.mGridCell.colSpan;
				int lRemainder = lDelta - iGridCellMeasurer.mGridCell.colSpan * lQuotient;

				for (int k = 0; k < iGridCellMeasurer.mGridCell.colSpan; k++)
				{
					mColWidth[iGridCellMeasurer.mGridCell.col + k] += lQuotient;
				}

				for (int k = 0; k < lRemainder; k++)
				{
					mColWidth[iGridCellMeasurer.mGridCell.col + k]++;
				}
			}
		}
		return lUpdated;
	}

	private void hCalculateWidthHeightInfo()
	{
		// These sums add onto the zeros set by hInitProperties, so this must follow it exactly
		// once per rebuild.
		for (int i = 0; i < mRowHeaderCount; i++)
		{
			mRowHeaderWidth += mColWidth[i];
		}

		for (int i = 0; i < mColHeaderCount; i++)
		{
			mColHeaderHeight += mRowHeight[i];
		}

		for (int i = mRowHeaderCount; i < mColCount; i++)
		{
			mDataWidth += mColWidth[i];
		}

		// Data height covers only the first slice; blocks extend it later.
		for (int i = mColHeaderCount; i < mFirstSliceRowCount; i++)
		{
			mDataHeight += mRowHeight[i];
		}

		mColWidthOffset[0] = 0;
		for (int i = 0; i < mColCount; i++)
		{
			mColWidthOffset[i + 1] = mColWidthOffset[i] + mColWidth[i];
		}

		mRowHeightOffset[0] = 0;
		// Offsets cover only the first slice; block handling extends them.
		for (int i = 0; i < mFirstSliceRowCount; i++)
		{
			mRowHeightOffset[i + 1] = mRowHeightOffset[i] + mRowHeight[i];
		}
	}

	private void hSetFrameForMeasurers()
	{
		// Frames are laid out row by row from 0,0, with x and y restarting at 0 after locked
		// header areas so locked and scrolling panes each have their own origin.
		int lStartX = 0, lStartY = 0;
		int lRows = mGridCellMeasurersForTempResult.size();

		for (int i = 0; i < lRows; i++)
		{
			ArrayList<GridCellMeasurer> lMeasurerRow = mGridCellMeasurersForTempResult.get(i);
			int lRowSize = lMeasurerRow.size();

			for (int j = 0; j < lRowSize; j++)
			{
				GridCellMeasurer lMeasurer = lMeasurerRow.get(j);
				int lWidth = mColWidth[lMeasurer.mGridCell.col];
				for (int k = lMeasurer.mGridCell.col + 1, m = 1; m < lMeasurer.mGridCell.colSpan; m++, k++)
				{
					lWidth += mColWidth[k];
				}

				int lHeight = mRowHeight[lMeasurer.mGridCell.row];
				// Span continuation cells are skipped for framing but still advance x below.
				if (lMeasurer.mGridCell.rowOffset == 0)
				{
					for (int k = lMeasurer.mGridCell.row + 1, m = 1; m < lMeasurer.mGridCell.rowSpan; m++, k++)
					{
						lHeight += mRowHeight[k];
					}

					lMeasurer.setFrame(lStartX, lStartY, lStartX + lWidth, lStartY + lHeight);
				}
				// Width includes the span, so x moves past every column the cell covers.
				lStartX += lWidth;

				// When the cell ends exactly at the last row header column and headers are locked,
				// data cells restart at x 0.
				if (mGridIterator.mLockRowHeaders && lMeasurer.mGridCell.col + lMeasurer.mGridCell.colSpan == mRowHeaderCount)
				{
					lStartX = 0;
				}
			}
			lStartX = 0;
			lStartY += mRowHeight[i];

			// After the last header row, data rows restart at y 0 when column headers are locked.
			if (mGridIterator.mLockColHeaders && i == mColHeaderCount - 1)
			{
				lStartY = 0;
			}
		}

		// Temporary rows are only needed for framing and are dropped here.
		mGridCellMeasurersForTempResult.clear();
	}

	private Point hMeasureGridCellMeasurer(GridCellMeasurer iGridCellMeasurer)
	{
		// Returns (0, 0) when wrapping under a zero column width, so such a cell does not enlarge
		// anything.
		Point lPoint = new Point(0, 0);

		// If the wordwrap style is enabled, then we have to layout the cell with the given col width constraint. Col width can get bigger as we measure more cells.
		// If the wrap style is disabled, then we can always layout the cell with a large col width constraint, which gives us a deterministic result.

		if (iGridCellMeasurer.mGridCell.mCellFormats.mIsWordwrap && (mColScenario == RowColScenario.RCS_FIXED || mColScenario == RowColScenario.RCS_FITTOWINDOW))
		{
			int lConstraintWidth = mColWidth[iGridCellMeasurer.mGridCell.col]; // This is the width constraint for this measurer
			if (iGridCellMeasurer.mGridCell.colSpan > 1)
			{
				int i = iGridCellMeasurer.mGridCell.col + 1;
				for (int j = 1; j < iGridCellMeasurer.mGridCell.colSpan; j++)
				{
					lConstraintWidth += mColWidth[i];
					i++;
				}
			}

			// Wrapped cells keep the current width and only report the height needed at that
			// width.
			if (lConstraintWidth > 0)
			{
				lPoint.x = lConstraintWidth;
				lPoint.y = iGridCellMeasurer.measureHeightwithWidth(lPoint.x);
			}
		}
		else
		{
			// This is a deterministic measurement.  The resulting x,y is independent of the current col width
			lPoint = iGridCellMeasurer.measureSize();
			// rotated text: swap width and height
			if (iGridCellMeasurer.mGridCell.mCellFormats.mTextDirection != 0)
			{
				// Rotated text swaps dimensions, e.g. 80 by 20 becomes 20 by 80.
				int lTemp = lPoint.x;
				lPoint.x = lPoint.y;
				lPoint.y = lTemp;
			}
		}
		return lPoint;
	}

	// Load the control properties (if any)
	private void hLoadControlInfoForMeasurer(GridCellMeasurer measurer)
	{
		// Control info applies only to editable, non-subtotal cells of a transaction-enabled grid.
		if (!mIsTransactionEnabled || !measurer.mGridCell.isEditable || measurer.mGridCell.isSubtotal)
			return;

		// Header cells look up attribute controls by attribute id, then form id.
		if (measurer.mGridCell.mCellType == GridCell.CellCategoryHeader)
		{
			Map<String, ControlProperty> formMap = mAttributePropertyMap.get(measurer.mGridCell.id);
			if (formMap != null)
			{
				ControlProperty controlProperty = formMap.get(measurer.mGridCell.formId);
				if (controlProperty != null)
				{
					measurer.setControlProperty(controlProperty);
				}
			}
		}
		else if (measurer.mGridCell.mCellType == GridCell.CellCategoryData)
		{
			// Data cells find the object id of their metric: first among column header measurers
			// (visible or hidden) with the same metric index, then among other columns of the same
			// row.
			boolean match = false;
			String oid = null;

			ArrayList<ArrayList<GridCellMeasurer>> tempColCellMeasures;
			if (mGridIterator.showColHeader())
			{
				tempColCellMeasures = mGridCellMeasurersForColHeader;
			}
			else
			{
				tempColCellMeasures = mGridCellMeasuresForColHeaderWhenHidden;
			}
			int tempColHeaderCount;
			if (mGridIterator.showColHeader())
			{
				tempColHeaderCount = mColHeaderCount;
			}
			else
			{
				tempColHeaderCount = mHiddenColHeaderCount;
			}

			// First search the col headers for the matching metric
			for (int i = 0; i < tempColHeaderCount; i++)
			{
				ArrayList<GridCellMeasurer> arrayList = tempColCellMeasures.get(i);

				for (int j = 0; j < arrayList.size(); j++)
				{
					GridCellMeasurer lCellMeasurer = arrayList.get(j);
					if (lCellMeasurer.mGridCell.metricIndex == measurer.mGridCell.metricIndex)
					{
						match = true;
						oid = lCellMeasurer.mGridCell.oid;
						break;
					}
				}
				if (match == true)
				{
					break;
				}
			}

			// The row search covers metrics placed in row headers, which share the data cell's
			// row.
			if (!match)
			{
				// then search the other columns of the same row for the matching metric
				for (int colIndex = 0; colIndex < mGridCellMeasurersForRowHeaderAndData.size(); colIndex++)
				{
					// The cell's own column is skipped since it cannot be its own metric header.
					if (colIndex == measurer.mGridCell.col)
						continue;

					LinkedList<GridCellMeasurer> column = mGridCellMeasurersForRowHeaderAndData.get(colIndex);
					// The viewer's row search finds the measurer for this row within a column
					// list.
					int index = mGridViewer.searchMeasureTargetRow(column, measurer.mGridCell.row, false);
					if (index != -1 && index < column.size())
					{
						GridCellMeasurer lCellMeasurer = column.get(index);

						if (lCellMeasurer.mGridCell.metricIndex == measurer.mGridCell.metricIndex)
						{
							match = true;
							oid = lCellMeasurer.mGridCell.oid;
							break;
						}
					}
				}
			}

			// A metric without a control in the map leaves the measurer without control info.
			if (match)
			{
				ControlProperty controlProperty = mMetricPropertyMap.get(oid);
				if (controlProperty == null)
				{
					return;
				}
				else
				{
					measurer.setControlProperty(controlProperty);
				}
			}
		}
	}

    private boolean hLoadControlInfo() {
        RWNode rwNode = getRwNode();

        // Returns whether a transaction definition exists, and loads its maps and options when it
        // does.
        boolean ret = false;
        RWTransactionDef definition = TransactionHelper.getTransactionDefinition(rwNode);
        if(definition != null)
        {
            // Get Attribute Property map
            mAttributePropertyMap = definition.getAttributePropertyMap();
            mMetricPropertyMap = definition.getMetricPropertyMap();
            mIsAutoRefresh = definition.isAutoRefresh();
            mShouldMarkChange = definition.shouldMarkChange();
            mShouldMarkRow = definition.shouldMarkRow();
            if(mShouldMarkRow)
            {
                // An unattached CheckBox measured with unspecified specs gives its natural size
                // for the mark-row column.
                CheckBox tempCheckBox = new CheckBox(commander.getDocumentViewerActivity());
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                tempCheckBox.measure(widthMeasureSpec, heightMeasureSpec);
                mDefaultSizeForMarkRow = new Point(tempCheckBox.getMeasuredWidth(), tempCheckBox.getMeasuredHeight());
            }
            // Set to some default value
            if(mAttributePropertyMap == null)
            {
                mAttributePropertyMap = new HashMap<String, HashMap<String, ControlProperty>>();
            }

            if(mMetricPropertyMap == null)
            {
                mMetricPropertyMap = new HashMap<String, ControlProperty>();
            }
            ret = true;
        }

        return ret;
    }

    private void addGridPropertyToTrackData()
    {
        // Each usage label is recorded once per layout and node key, and only when the grid
        // actually uses the feature.
        if(getCommander() != null)
        {
            String category = "Grid";
            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "HTML Tag/CSS")
                    && mHtmlInGrid != 0)
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "HTML Tag/CSS", 1L, false);
            }

            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Image In Grid")
                    && mImageInGrid != 0)
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Image In Grid", 1L, false);
            }

            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Remove Extra Column")
                    && ((RWGridImpl)rwNode).removeExtraColumn())
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Remove Extra Column", 1L, false);
            }

            if(!commander.isEventDataAdded(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Lock Header")
                    && (((RWGridImpl)rwNode).lockColHeader() || ((RWGridImpl)rwNode).lockRowHeader()))
            {
                getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, "Lock Header", 1L, false);
            }
        }
    }

    private void addDICTypeToTrackData()
    {
        if(getCommander() != null)
        {
            String category = "Transaction";
            String subCategory = null;
            String labelSuffix = "DIC";
            // If any event with the DIC label is already recorded for this node, none are added;
            // otherwise one event is added per attribute and metric control.
            if (!getCommander().isEventDataOfLabelPrefixAdded(getRwNode().getParentLayoutKey(),
                                                              getRwNode().getKey(),
                                                              category,
                                                              subCategory,
                                                              labelSuffix))
            {
                HashMap<String, ControlProperty> subMap;
                ControlProperty controlProperty;

                // Each attribute entry holds a form map, so controls are visited per form.
                if(mAttributePropertyMap != null)
                {
                    for(Iterator<HashMap<String, ControlProperty>> attributePropertyMapIterator = mAttributePropertyMap.values().iterator(); attributePropertyMapIterator.hasNext();)
                    {
                        subMap = attributePropertyMapIterator.next();

                        if(subMap != null)
                        {
                            for (Iterator<ControlProperty> subMapIterator = subMap.values().iterator(); subMapIterator
                                    .hasNext();)
                            {
                                controlProperty = subMapIterator.next();
                                addTrackDataForCategoryAndControl(category, controlProperty);
                            }
                        }
                    }
                }

                if(mMetricPropertyMap != null)
                {
                    for(Iterator<ControlProperty> metricPropertyMapIterator = mMetricPropertyMap.values().iterator(); metricPropertyMapIterator.hasNext();)
                    {
                        controlProperty = metricPropertyMapIterator.next();
                        addTrackDataForCategoryAndControl(category, controlProperty);
                    }
                }
            }
        }
    }

    private void addTrackDataForCategoryAndControl(String category, ControlProperty controlProperty)
    {
        // Control types not listed below are recorded as "none".
        String label = "none";

        // map the control type code to its tracking label
        switch(controlProperty.getControlType())
        {
        case EnumControlType.CT_TEXTBOX:
            label = "DIC-Text Field";
            break;
        case EnumControlType.CT_TEXTAREA:
            label = "DIC-Text Area";
            break;
        case EnumControlType.CT_TOGGLE:
            label = "DIC-Toggle";
            break;
        case EnumControlType.CT_SWITCH:
            label = "DIC-Switch";
            break;
        case EnumControlType.CT_SLIDER:
            label = "DIC-Slider";
            break;
        case EnumControlType.CT_LIST:
            {
                // Sub-type 0 is a pull-down, and any other value is a radio button list.
                int subType = ((ControlPropertyList)controlProperty).getSubType();
                // List controls are split by their sub-type into two labels.
                if (subType == 0)
                {
                    label = "DIC-Pull Down List";
                }
                else
                {
                    label = "DIC-Radio Button List";
                }

                break;
            }
        case EnumControlType.CT_DATE_PICKER:
            label = "DIC-Calendar";
            break;
        case EnumControlType.CT_TIME_PICKER:
            label = "DIC-Time Picker";
            break;
        case EnumControlType.CT_STEPPER:
            label = "DIC-Stepper";
            break;
        case EnumControlType.CT_SIGNATURE:
            label = "DIC-Signature Capture";
            break;
        case EnumControlType.CT_BARCODE:
            label = "DIC-Barcoder";
            break;
        case EnumControlType.CT_STARRATING:
            label = "DIC-Star Rating";
            break;
        case EnumControlType.CT_LIKERTSCALE:
            label = "DIC-Likert Scale";
            break;
        default:
            label = "none";
            break;
        }

        getCommander().addTrackEventData(getRwNode().getParentLayoutKey(), getRwNode().getKey(), category, null, label, 1L, false);
    }

    private boolean isHighlightedElement (String elementID, int axis, int depth)
    {
        SparseArray<List<String>> lHighlightedElements ;
        // Axis 0 reads the row selection map and any other axis the column map; ids are compared
        // with equals.
        if( axis == 0){ // row header
            lHighlightedElements = mRowHighlightedElements;
        }else {
            lHighlightedElements =  mColHighlightedElements;
        }

        List<String> lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
        if(lHighlightedElementsInCurrentDepth != null)
        {
            int lNum = lHighlightedElementsInCurrentDepth.size();
            String tmpElementId;
            for(int i=0; i<lNum; i++){
                tmpElementId = lHighlightedElementsInCurrentDepth.get(i);
                if(tmpElementId.equals(elementID))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isOnlyTargetInfoWindow(RWSelectorParameter selectorParameter) {
        return InfoWindowViewerController.isAndOnlyIsTargettingInfoWindow(templateViewerController, selectorParameter);
    }

    private void registerInfoWindowListener() {
        InfoWindowViewerController controller;
        // Registers mInfoWindowListener on every info window targeted by this grid's selectors;
        // requires mSelectorParameters to be loaded.
        mAllInfoWidowControllers = InfoWindowViewerController.getAllTriggeredInfoWindows(templateViewerController,new ArrayList(mSelectorParameters.values()));
        for(int i =0; i< mAllInfoWidowControllers.size();i++)
        {
            controller = mAllInfoWidowControllers.get(i);
            controller.registerInfoWindowListener(mInfoWindowListener);
        }

    }

    /**
     * Clear highlight of cell views
     */
    private void unhighlightGridCellView(GridCellView iGridCellView) {
        int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
        int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
        List<String> lHighlightedElementsInCurrentDepth;
        SparseArray<List<String>> lHighlightedElements;
        List<GridCellView> lHighlightedCellsInCurrentDepth;
        SparseArray<List<GridCellView>> lHighlightedCells;
        int axis;
        int depth;
        // Same axis rule as highlightSelection: row header columns from the header title row down
        // are the row axis, header rows are the column axis.
        if (col < mRowHeaderCount && row >= mColHeaderCount - 1) //selection by row
        {
            axis = 0;
            depth = col;
            lHighlightedElements =  mRowHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) return;
            lHighlightedCells =  mRowHighlightedCells;

            lHighlightedCellsInCurrentDepth = lHighlightedCells.get(depth);
            if(lHighlightedCellsInCurrentDepth == null) return;
        } else if ( row < mColHeaderCount) //selection by column
        {
            axis = 1;
            depth = row;
            lHighlightedElements =  mColHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) return;

            lHighlightedCells =  mColHighlightedCells;
            lHighlightedCellsInCurrentDepth = lHighlightedCells.get(depth);
            if(lHighlightedCellsInCurrentDepth == null) return;

        } else {
            return;
        }

        //unhighlight current selection
        int lSize = lHighlightedCellsInCurrentDepth.size();
        // Each cleared view also clears matching cells in other header columns or rows, through
        // highlightOtherFormCellForCellView.
        for(int i=0; i< lSize; i++) {
            lHighlightedCellsInCurrentDepth.get(i).setSelectionHighlight(false);
            lHighlightedCellsInCurrentDepth.get(i).invalidate();
            highlightOtherFormCellForCellView(lHighlightedCellsInCurrentDepth.get(i), lHighlightedElements, axis);
        }

        lHighlightedCellsInCurrentDepth.clear();
        // Removing the depth entry means the element is no longer reapplied when views are
        // recycled.
        lHighlightedElements.remove(depth);
    }

    /**
     * While click or touch down action, it will try to locate the touched cell view and set the corresponding cell view as highlighted.
     */
    private void highlightSelection(GridCellView iGridCellView) {
        int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
        int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
        List<GridCellMeasurer> lMeasurersInCurrentDepth;
        List<String> lHighlightedElementsInCurrentDepth;
        SparseArray<List<String>> lHighlightedElements;
        String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;
        List<GridCellView> lHighlightedCellsInCurrentDepth;
        SparseArray<List<GridCellView>> lHighlightedCells;
        int axis;
        boolean isDeselect = false;
        int depth;
        // The last header row of a row header column is the title cell; tapping it counts as a
        // deselect on the row axis.
        if (col < mRowHeaderCount && row >= mColHeaderCount - 1) //selection by row
        {
            isDeselect = (row == mColHeaderCount - 1);
            axis = 0;
            depth = col;
            lHighlightedElements =  mRowHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) {
                lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
            }
            lHighlightedCells =  mRowHighlightedCells;
        } else if ( row < mColHeaderCount) //selection by column
        {
            // On the column axis the corner cells left of the data columns act as deselect.
            isDeselect = (col < mRowHeaderCount);
            axis = 1;
            depth = row;
            lHighlightedElements =  mColHighlightedElements;
            lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
            if(lHighlightedElementsInCurrentDepth == null) {
                lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
            }
            lHighlightedCells =  mColHighlightedCells;

        } else {
          return;
        }

        // Previous highlights at this depth are cleared first, so at most one element is selected
        // per depth.
        lHighlightedCellsInCurrentDepth = lHighlightedCells.get(depth);

        //unhighlight current selection
        if (null != lHighlightedCellsInCurrentDepth)
        {
          for (GridCellView lCellView : lHighlightedCellsInCurrentDepth)
          {
            lCellView.setSelectionHighlight(false);
            lCellView.invalidate();
            highlightOtherFormCellForCellView(lCellView,
                                              lHighlightedElements,
                                              axis);
          }
          lHighlightedCellsInCurrentDepth.clear();
        }
        else
        {
          lHighlightedCellsInCurrentDepth = new ArrayList<>();
          lHighlightedCells.put(depth, lHighlightedCellsInCurrentDepth);
        }

        if(!isDeselect)
        {
            boolean alreadyChosen = false;
            RWSelectorParameter selectorParameter = getSelectorParameter(iGridCellView.mGridCellMeasurer.mGridCell);
            // handleSelection calls this only with a selector parameter, which this line
            // dereferences. Tapping an already selected element deselects it only for show-all
            // selectors or selectors aimed solely at info windows; otherwise the tap reselects it.
            if((selectorParameter.isShowAll() || isOnlyTargetInfoWindow(selectorParameter)) && isHighlightedElement(elementID, axis,depth)){
                alreadyChosen = true;
                lHighlightedElementsInCurrentDepth.clear();
            }else {
                lHighlightedElementsInCurrentDepth.clear();
                lHighlightedElementsInCurrentDepth.add(elementID);
            }

            GridCellMeasurer lMeasure;
            // Row selections scan the column list at index depth, which equals the tapped column;
            // column selections scan the header row at depth.
            if(axis == 0) {
                lMeasurersInCurrentDepth = mGridCellMeasurersForRowHeaderAndData.get(depth);
            } else {
                lMeasurersInCurrentDepth = mGridCellMeasurersForColHeader.get(depth);
            }

            int lSize = lMeasurersInCurrentDepth.size();
            for(int i=0; i< lSize; i++) {
                lMeasure = lMeasurersInCurrentDepth.get(i);
                // Only measurers with an attached view can be highlighted; off-screen cells pick
                // up the highlight later through applySelectionHighlight.
                if(lMeasure.mParentView != null) {
                    GridCellView lCurrentCellView = lMeasure.mParentView;
                    String lCurrentElementID = lMeasure.mGridCell.mElementID;

                    if(elementID.equals(lCurrentElementID))
                    {
                        lCurrentCellView.setSelectionHighlight(!alreadyChosen);
                        lCurrentCellView.invalidate();
                        if(alreadyChosen)
                        {
                            lHighlightedCellsInCurrentDepth.remove(lCurrentCellView);
                        }
                        else{
                            lHighlightedCellsInCurrentDepth.add(lCurrentCellView);
                        }

                        highlightOtherFormCellForCellView(lCurrentCellView, lHighlightedElements, axis);
                    }
                }
            }
        }
        else {
            lHighlightedElementsInCurrentDepth.clear();
        }
    }

    private void highlightOtherFormCellForCellView (GridCellView iGridCellView,
                                                    SparseArray<List<String>> highlightedElements,
                                                    int axis) {
        int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
        int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
        String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;
        // Other row header columns in the same row holding the same element id mirror the tapped
        // view's highlight and their depth entries are updated to match; a column with no measurer
        // at that row ends the scan.
        if(axis == 0) {
            LinkedList<GridCellMeasurer> currentColumnMeasurers ;
            for(int i=0; i<mRowHeaderCount; i++){
                if(i != col && i < mGridCellMeasurersForRowHeaderAndData.size()){
                    currentColumnMeasurers =  mGridCellMeasurersForRowHeaderAndData.get(i);
                    GridCellMeasurer gridCellMeasurer;
                    int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, row, true);
                    if (index != -1) {
                        gridCellMeasurer = currentColumnMeasurers.get(index);
                    } else {
                        return;
                    }

                    if(gridCellMeasurer != null && elementID.equals(gridCellMeasurer.mGridCell.mElementID))
                    {
                        boolean shouldHighlight = iGridCellView.isHighlight();
                        List<String> highlightedElementsList = highlightedElements.get(i);
                        if (highlightedElementsList == null){
                            highlightedElementsList = new ArrayList<>();
                            highlightedElements.put(i, highlightedElementsList);
                        }
                        if (shouldHighlight) {
                            highlightedElementsList.add(elementID);
                        } else {
                            highlightedElementsList.remove(elementID);
                        }
                        GridCellView lCurrentCellView = gridCellMeasurer.mParentView;
                        if (lCurrentCellView != null) {
                            lCurrentCellView.setSelectionHighlight(shouldHighlight);
                            lCurrentCellView.invalidate();
                        }
                    }
                }
            }
        } else {
            ArrayList<GridCellMeasurer> currentRowMeasurers;
            // For column headers, every other header row is scanned for cells with the same
            // element id.
            for(int i=0; i<mColHeaderCount; i++)
            {
                if(i != row) {
                    currentRowMeasurers = mGridCellMeasurersForColHeader.get(i);
                    int lMeasureNum = currentRowMeasurers.size();
                    for (int j = 0; j < lMeasureNum; j++) {
                        GridCellMeasurer gridCellMeasurer = currentRowMeasurers.get(j);
                        if (elementID.equals(gridCellMeasurer.mGridCell.mElementID)) {
                            boolean shouldHighlight = iGridCellView.isHighlight();
                            List<String> highlightedElementsList = highlightedElements.get(i);
                            if (highlightedElementsList == null){
                                highlightedElementsList = new ArrayList<>();
                                highlightedElements.put(i, highlightedElementsList);
                            }
                            if (shouldHighlight) {
                                highlightedElementsList.add(elementID);
                            } else {
                                highlightedElementsList.remove(elementID);
                            }
                            GridCellView lCurrentCellView = gridCellMeasurer.mParentView;
                            if (lCurrentCellView != null) {
                                lCurrentCellView.setSelectionHighlight(shouldHighlight);
                                lCurrentCellView.invalidate();
                            }
                        }
                    }
                }
            }
        }
    }

    public int getSelectionColor(){
        return mGridIterator.getSelectionColor();
    }

    public void clearHighlightBeforeReuseCellView(GridCellView iGridCellView){
        // Called before a view is reused for another cell, so highlight state follows cells, not
        // recycled views.
        clearHighlightForSelection(iGridCellView);
        clearHighlightForSort(iGridCellView);
    }

    private void clearHighlightForSort(GridCellView iGridCellView) {
        if(isCurrentSortCells(iGridCellView)){
            if(iGridCellView.isHighlight()){
                iGridCellView.setActionPopoverHighlight(false);
            }
        }
    }

    /**
     * Only header-category cells are handled. Unlike highlightSelection, the header title row and
     * the corner are excluded. The element ID is kept so the highlight can come back when a view
     * shows that cell again.
     */
    private void clearHighlightForSelection(GridCellView iGridCellView) {
        // The element id stays recorded, so applySelectionHighlight can restore the highlight when
        // the cell is shown again.
        if(iGridCellView.mGridCellMeasurer.mGridCell.mCellType == GridCell.CellCategoryHeader)
        {
            int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
            int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
            SparseArray<List<GridCellView>> lHighlightedCells;
            int depth;
            if(col < mRowHeaderCount && row > mColHeaderCount-1) {
                lHighlightedCells = mRowHighlightedCells;
                depth = col;
            } else if(row < mColHeaderCount && col >= mRowHeaderCount) {
                lHighlightedCells = mColHighlightedCells;
                depth = row;
            } else {
                return;
            }

            if(iGridCellView.isHighlight())
            {
                iGridCellView.setSelectionHighlight(false);
                List<GridCellView> lCurrentHighlightedCells = lHighlightedCells.get(depth);
                if(lCurrentHighlightedCells != null)
                {
                    lCurrentHighlightedCells.remove(iGridCellView);
                }
            }
        }
    }

    public void applyHighlightAfterReuseCellView(GridCellView iGridCellView)
    {
        // Sort highlight is applied before selection highlight after a view is bound to a new
        // cell.
        applySortHighlight(iGridCellView);
        applySelectionHighlight(iGridCellView);
    }

    private void applySelectionHighlight(GridCellView iGridCellView) {
        if(iGridCellView.mGridCellMeasurer.mGridCell.mCellType == GridCell.CellCategoryHeader)
        {
            List<GridCellView> lCurrentHighlightedCells;
            List<String> lHighlightedElementsInCurrentDepth;
            SparseArray<List<String>> lHighlightedElements;
            int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
            int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
            String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;
            int depth;
            SparseArray<List<GridCellView>> lHighlightedCells;
            if(col < mRowHeaderCount && row > mColHeaderCount-1) {
                //selection by row
                depth = col;
                lHighlightedElements = mRowHighlightedElements;
                lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
                if(lHighlightedElementsInCurrentDepth == null) {
                    lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                    lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
                }
                lHighlightedCells = mRowHighlightedCells;
            } else if(row < mColHeaderCount && col >= mRowHeaderCount) {
                //selection by column
                depth = row;
                lHighlightedElements = mColHighlightedElements;
                lHighlightedElementsInCurrentDepth = lHighlightedElements.get(depth);
                if (lHighlightedElementsInCurrentDepth == null) {
                    lHighlightedElementsInCurrentDepth = new ArrayList<String>();
                    lHighlightedElements.put(depth, lHighlightedElementsInCurrentDepth);
                }
                lHighlightedCells = mColHighlightedCells;
            } else {
                return;
            }

            // Only views not yet highlighted are processed, so repeated binding does not add a
            // view twice.
            if(lHighlightedElementsInCurrentDepth.contains(elementID) && !iGridCellView.isHighlight())
            {
                lCurrentHighlightedCells = lHighlightedCells.get(depth);
                if(lCurrentHighlightedCells == null) {
                    lCurrentHighlightedCells = new ArrayList<GridCellView>();
                    lHighlightedCells.put(depth, lCurrentHighlightedCells);
                }

                // A selection aimed only at info windows is forgotten instead of restored on
                // reuse.
                if(isOnlyTargetInfoWindow(getSelectorParameter(iGridCellView.mGridCellMeasurer.mGridCell)))
                {
                    lHighlightedElementsInCurrentDepth.remove(elementID);
                }
                else
                {
                    iGridCellView.setSelectionHighlight(true);
                    lCurrentHighlightedCells.add(iGridCellView);
                }
            }
        }
    }

	private void applySortHighlight(GridCellView iGridCellView) {
		// The sorted cell is redrawn highlighted only while the action popover shows, and becomes
		// the popover trigger.
		if (this.isCurrentSortCells(iGridCellView)) {
			if (this.mActionPopoverController!=null && this.mActionPopoverController.isShowing() ) {
				iGridCellView.setActionPopoverHighlight(true);
				if (mCurrentSortCellViews ==null) {
					mCurrentSortCellViews = new ArrayList<GridCellView>();
				}
				mCurrentSortCellViews.add(iGridCellView);
				mActionPopoverTriggerView = iGridCellView;
			}
		}
	}

    ////////////////////////////// 
    // DrillLink
    ////////////////////////////// 
    
    private String getMetricId(GridCell iGridCell) {
    	// Returns the object id of the metric header for a data cell, found in row headers or
    	// column headers depending on where the grid places metrics; null when none is found.
    	String lMetricId = null; 
		RWGridImpl gridImpl = (RWGridImpl)this.rwNode;
    	if ( gridImpl.hasMetricsInRowHeader() ) {
    		int lHeaderColCount = mRowHeaderCount;
    		ArrayList<LinkedList<GridCellMeasurer>> lArray = mGridCellMeasurersForRowHeaderAndData;
        	
    		// With row headers hidden, the hidden lists and hidden count are searched instead.
    		if ( ! mGridIterator.showRowHeader()) {
    			lHeaderColCount = mHiddenRowHeaderCount;
    			lArray = mGridCellMeasurersForRowHeaderWhenHidden;    			
    		};
    		
    		LinkedList<GridCellMeasurer> lCellMeasurers;
    		for (int col = 0; col < lHeaderColCount; col++) {
    			
    			lCellMeasurers = lArray.get(col);
    			
    			int lFoundIndex = this.mGridViewer.searchMeasureTargetRow(lCellMeasurers, iGridCell.row, true);
    			if (lFoundIndex != -1) {
    				GridCellMeasurer lCellMeasurer = lCellMeasurers.get(lFoundIndex);
    				// A header cell with an empty id is treated as a metric header here.
    				if (lCellMeasurer.mGridCell.id.equals("")) {
        				return lCellMeasurer.mGridCell.oid;    					
    				}
    			}
    		} 
    	}
    	else if ( gridImpl.hasMetricsInColumnHeader()) {
    		if (this.mGridIterator.showColHeader()) {
				ArrayList<GridCellMeasurer>         arrayList = null;
				GridCellMeasurer                     lCellMeasurer    = null;
				int r, c;
				for(r=0; r<mColHeaderCount; r++)
				{
					arrayList = mGridCellMeasurersForColHeader.get(r);
					
					for(c=0; c<arrayList.size(); c++)
					{
						lCellMeasurer = arrayList.get(c);
						// The header cell must span the data cell's column.
						if ((lCellMeasurer.mGridCell.col <= iGridCell.col) && (lCellMeasurer.mGridCell.col + lCellMeasurer.mGridCell.colSpan-1 >= iGridCell.col) && (lCellMeasurer.mGridCell.id.equals(""))) {
		    				return lCellMeasurer.mGridCell.oid;    					
						}						
					}
				}
    		}
    		else {
    			// Hidden column headers are indexed by data column, so the row header column count
    			// is subtracted.
    			ArrayList<GridCell> lHiddenCellList = this.mGridIterator.getHiddenColHeaderCells(iGridCell.col - this.mRowHeaderCount);
    			for (int i = 0; i < lHiddenCellList.size(); i++) {
    				GridCell lCell = lHiddenCellList.get(i);
    				if (lCell.id.equals("")) {
        				return lCell.oid;    					
    				}
    			}
    		}
    	}
    	
    	return lMetricId;
    }

    private String getLinkMapKey(GridCell iGridCell) {
    	// Attribute headers key by attribute id, metric headers by object id, data cells by their
    	// metric's object id.
    	String result = null;
    	if (iGridCell.isAttributeHeader()) {
    		result = iGridCell.id; // element
    	}
    	else if (iGridCell.isMetricHeader()) {
    		result = iGridCell.oid; // metric
    	}
    	else {
    		result = this.getMetricId(iGridCell);
    		if (result == null) {
    			result = null;
    		}
    	}
    	
    	return result;
    }

    private ArrayList<RWLinkParameter> getLinkParameters(GridCell iGridCell) {
    	// Returns null when the cell has no key or no links under it.
    	String lKey = this.getLinkMapKey(iGridCell);
    	
    	ArrayList<RWLinkParameter> result = null;
    	if (lKey != null) {
    		result = this.mLinkParameters.get(lKey);
    	}
    	return result;
    }

    public int getDefaultLinkIndex(GridCell iGridCell) {
    	String lKey = this.getLinkMapKey(iGridCell);
    	
    	int result = -1;
    	
    	// Returns -1 when the cell has no default link.
    	if (lKey != null && this.mLinkDefaultIndex.containsKey(lKey)) {
    		result = this.mLinkDefaultIndex.get(lKey);
    	}
    	
    	return result;
    }

    public RWLinkParameter getLinkWithIndex(GridCell iGridCell, int iIndex) {
    	ArrayList<RWLinkParameter> lLinkWithIndexes = this.getLinkParameters(iGridCell);
    	
    	RWLinkParameter result = null;
    	if (lLinkWithIndexes != null) {
    		// Out-of-range indexes give null rather than throwing.
    		if (iIndex < lLinkWithIndexes.size()) {
    			result = lLinkWithIndexes.get(iIndex);
    		}
    	}
    	return result;
    }

    public void handleLinkDrilling(GridCell iGridCell) {
    	// A -1 default index makes getLinkWithIndex return null for the link passed on.
    	int lDefaultIndex = this.getDefaultLinkIndex(iGridCell); 
    	this.handleLinkDrillingWithIndex(iGridCell, lDefaultIndex);
    }

    /*
     * get linkDrill cell answer value
     */
    private String getLinkDrillAnswerValue(GridCell iGridCell)
    {
    	// Non-image cells answer with their string value; image header cells walk their parent
    	// chain for the element with the same id and answer with its name, else fall back to the
    	// string value.
    	String lStringValue = null;
		// get cell value from selected cell for link drill answer

    	if (iGridCell.mCellDisplayType != GridCell.CellDisplayTypeImage)
    		lStringValue = iGridCell.mStringValue;
    	else
    	{
    		ArrayList<Pair<Integer, Integer>> lParentIndexPairList = iGridCell.getParentIndex();
    		// Only header cells with exactly one parent are walked.
    		if ((lParentIndexPairList.size() == 1))
    		{
    			int lParentRowIndex = lParentIndexPairList.get(0).first;
    			int lParentColIndex = lParentIndexPairList.get(0).second;
    			RWGridImpl     gridImpl  = (RWGridImpl)this.rwNode;
    			if (iGridCell.row < mColHeaderCount && iGridCell.col >= mRowHeaderCount)
    			{
    				RWGridHeaderRow lGridHeaderRow; 
    				RWGridHeader    lGridHeader;
    				RWGridTitle     lTitle;   					
    				// The walk ends at the top of the chain where a parent index is -1.
    				while (lParentColIndex!=-1 && lParentRowIndex!=-1)
    				{
    					lGridHeaderRow = gridImpl.getColHeaders(lParentRowIndex);
    					lGridHeader = lGridHeaderRow.get(lParentColIndex);
    					lTitle      = gridImpl.getColTitle(lGridHeader.getTitleIndex());
    					int lElementIndex  = lGridHeader.getElementIndex();
    					String lElementID = "";
    					if (lElementIndex != -1)
    						lElementID = lTitle.getElement(lElementIndex).getElementID();

    					if (lElementID.equals(iGridCell.mElementID) 
										&&(lGridHeader.getBaseFormType() != 4)) {
    						return lTitle.getElement(lElementIndex).getName();
    					}

    					lParentColIndex = lGridHeader.getParentColIndex();
    					lParentRowIndex = lGridHeader.getParentRowIndex();
    				}
    			}
    			else if (iGridCell.row >= mColHeaderCount && iGridCell.col < mRowHeaderCount )
    			{
    				RWGridHeaderRow lGridHeaderRow; 
    				RWGridHeader    lGridHeader;
    				RWGridTitle     lTitle; 
    				while (lParentColIndex!=-1 && lParentRowIndex!=-1)
    				{
    					lGridHeaderRow = gridImpl.getRowHeadersAt(lParentRowIndex);
    					lGridHeader = lGridHeaderRow.get(lParentColIndex);
    					lTitle      = gridImpl.getRowTitle(lGridHeader.getTitleIndex());

    					int lElementIndex  = lGridHeader.getElementIndex();
    					String lElementID  = "";
    					if ( lElementIndex != -1) {
	    					lElementID = lTitle.getElement(lGridHeader.getElementIndex()).getElementID();
    					}

    					if (lElementID.equals(iGridCell.mElementID) 
										&&(lGridHeader.getBaseFormType() != 4)) {
    						return lTitle.getElement(lGridHeader.getElementIndex()).getName();
    					}

    					lParentColIndex = lGridHeader.getParentColIndex();
    					lParentRowIndex = lGridHeader.getParentRowIndex();
    				}
    			}
    		}
    		lStringValue = iGridCell.mStringValue;
    	}		
		return lStringValue;
    }

	private void handleLinkDrillingWithIndex(GridCell iGridCell, int iIndex) {    	
    	// The link at the given position and the clicked elements feed the answer builder.
    	RWLinkParameter lRWLinkParameter = this.getLinkWithIndex(iGridCell, iIndex);
    	
		Map<String, String> lLinkDrillElementIDList = this.getLinkDrillElementID(iGridCell, lRWLinkParameter);

		// A builder failure is printed and the link drill is still executed.
		try {
			RWLinkParameter.linkdrillAnswerBuilder(lRWLinkParameter, lLinkDrillElementIDList, this.commander.getDocumentViewerActivity().getMessageID());
		} catch (XMLBuilderException e) {
			e.printStackTrace();
		}    	
    	
    	this.commander.handleLinkDrill(lRWLinkParameter);
    }

    private Map<String, String> getElementListForHeader(int rowIndex, int colIndex, boolean iIsColHeader) {
    	// Walks from the given header up its parent chain, collecting element id to name pairs;
    	// ancestors are visited later, so an ancestor overwrites a child with the same id.
    	Map<String, String> result = new HashMap<String, String>();
		RWGridImpl     gridImpl  = (RWGridImpl)this.rwNode;
		
		RWGridHeaderRow lGridHeaderRow; 
		RWGridHeader    lGridHeader;
		RWGridTitle     lTitle;   						
		
		int lParentRowIndex = rowIndex;
		int lParentColIndex = colIndex;
		
		// walk up the parent headers, collecting their element ids
		while (lParentColIndex!=-1 && lParentRowIndex!=-1) {
			
			if (iIsColHeader) {
				lGridHeaderRow = gridImpl.getColHeaders(lParentRowIndex);	
			}
			else {
				lGridHeaderRow = gridImpl.getRowHeadersAt(lParentRowIndex);
			}

			// A missing header row or a parent column outside it ends the walk early.
			if (lGridHeaderRow == null || lGridHeaderRow.getWidth() <= lParentColIndex) {
				break;
			}
			
			lGridHeader   = lGridHeaderRow.get(lParentColIndex);
			if (iIsColHeader) {
				lTitle      = gridImpl.getColTitle(lGridHeader.getTitleIndex());
			}
			else {
				lTitle      = gridImpl.getRowTitle(lGridHeader.getTitleIndex());
			}

			if (lTitle != null) {
				int lElementIndex  = lGridHeader.getElementIndex();
				String lElementID = "";
				if (lElementIndex != -1) {
					lElementID = lTitle.getElement(lElementIndex).getElementID();
				}
				
				String lElementValue = "";
				if (lElementIndex != -1) {
					lElementValue = lTitle.getElement(lElementIndex).getName();
				}
				
				// Blank ids and headers with base form type 4 are not collected.
				if (!lElementID.trim().equals("") && (lGridHeader.getBaseFormType() != 4)) {
					result.put(lElementID, lElementValue);
				}	
			}
			
			lParentColIndex = lGridHeader.getParentColIndex();
			lParentRowIndex = lGridHeader.getParentRowIndex();
		}		
    	
    	return result;
    }

    private Map<String, String> getLinkDrillElementID(GridCell _gridCell, RWLinkParameter linkParameter) {    	
		Map<String, String>     result  = new HashMap<String, String>();	
    	
		// When the node's slice starts after row 1, element ids come from the loaded measurers
		// instead of parent index pairs.
		if ((( RWGridImpl)this.rwNode).getStartRow() > 1) {
	    	result = getLinkDrillELementIdMap(_gridCell);		
		} else {
			ArrayList<Pair<Integer, Integer>> lParentIndexPairList = _gridCell.getParentIndex();

			// Two parents are the row header (first pair) and column header (second pair); column
			// header entries are merged last and win on equal ids.
			if (lParentIndexPairList.size() == 2) {
				// cell with both a left and a top parent header
				int leftHeaderRowIndex = lParentIndexPairList.get(0).first;
				int leftHeaderColIndex = lParentIndexPairList.get(0).second;
				int topHeaderRowIndex = lParentIndexPairList.get(1).first;
				int topHeaderColIndex = lParentIndexPairList.get(1).second;
				
				Map<String, String> leftHeaderElementList = getElementListForHeader(leftHeaderRowIndex, leftHeaderColIndex, false);
				Map<String, String> topHeaderElementList = getElementListForHeader(topHeaderRowIndex, topHeaderColIndex, true);
				
				result.putAll(leftHeaderElementList);
				result.putAll(topHeaderElementList);
				
			} else if (lParentIndexPairList.size() == 1) {
				// header cell with a single parent
				int parentRowIndex = lParentIndexPairList.get(0).first;
				int parentColIndex = lParentIndexPairList.get(0).second;
				
				// A single parent is read on the column or row axis depending on which header area
				// the cell lies in.
				if (_gridCell.row < mColHeaderCount && _gridCell.col >= mRowHeaderCount) {
					result.putAll(getElementListForHeader(parentRowIndex, parentColIndex, true));
				}
				else if (_gridCell.row >= mColHeaderCount && _gridCell.col < mRowHeaderCount )			
				{
					result.putAll(getElementListForHeader(parentRowIndex, parentColIndex, false));
				}
			}
		}
		
		// The clicked cell's own element is added unless a header already supplied it.
		if (_gridCell.mElementID != null && _gridCell.mElementID.length() > 0 && !result.containsKey(_gridCell.mElementID)) {
			result.put(_gridCell.mElementID, _gridCell.mStringValue);
		}
		
		if (linkParameter != null && linkParameter.containsAnyValuePromptInLink()) {
			// overwrite elements in the link answer with the value prompt cell
			resolveDynamicAnswerForValuePrompt(linkParameter.getBaseFormID(), _gridCell, result);			
		}
		
		return result;
    }

	/**
     * Puts the value of the cell whose form matches the value prompt base form
     * into the clicked elements.
     *  
     * @param baseFormId
     * @param gridCell
     * @param clickedElements
     */
    private void resolveDynamicAnswerForValuePrompt(String baseFormId, GridCell gridCell, Map<String, String> clickedElements) {

    	// Nothing is resolved without a base form, a map to fill or an element id.
    	if (baseFormId == null || clickedElements == null || gridCell.mElementID == null) {
    		return;
    	}
    	
		// The clicked cell itself has the prompt's form, so its value is used directly.
		if (baseFormId.equals(gridCell.formId)) {
			clickedElements.put(gridCell.mElementID, gridCell.mStringValue);
			return;
		}
		
		// Data-column cells search the column headers; row header cells search other row header
		// columns in the same row. The first cell with the prompt's form and the same element id
		// overwrites the map entry.
		if(gridCell.col >= mRowHeaderCount) {
			
			int r,c;
			ArrayList<GridCellMeasurer> arrayList = null;
			GridCellMeasurer lCellMeasurer = null;
			for(r=0; r<mColHeaderCount; r++)
			{
				arrayList = mGridCellMeasurersForColHeader.get(r);
				
				for(c=0; c<arrayList.size(); c++)
				{
					lCellMeasurer = arrayList.get(c);
					
					GridCell lCell = lCellMeasurer.mGridCell;
					if ( baseFormId.equals(lCell.formId) && gridCell.mElementID.equals(lCell.mElementID)) {
						clickedElements.put(lCell.mElementID, lCell.mStringValue);
						return;
					}
				}
			}
		}
		else {
    		for (int col = 0; col < mRowHeaderCount; col++) {
    			
    			LinkedList<GridCellMeasurer> lCellMeasurers = this.mGridCellMeasurersForRowHeaderAndData.get(col);
    			
    			int lFoundIndex = this.mGridViewer.searchMeasureTargetRow(lCellMeasurers, gridCell.row, true);
    			if (lFoundIndex != -1) {
    				GridCellMeasurer lCellMeasurer = lCellMeasurers.get(lFoundIndex);
    				GridCell lCell = lCellMeasurer.mGridCell;
					if ( baseFormId.equals(lCell.formId) && gridCell.mElementID.equals(lCell.mElementID)) {
						clickedElements.put(lCell.mElementID, lCell.mStringValue);
						break;
					}
    			}
    		}
		}
    }    

    private String getSelectionKey(GridCell iGridCell) {
    	// Data cells return null, so getSelectorParameter yields no selector for them.
    	String result = null;
    	if (iGridCell.isAttributeHeader()) {
    		result = iGridCell.id; // element
    	}
    	else if (iGridCell.isMetricHeader()) {
    		result = iGridCell.oid; // metric
    	}
    	return result;
    }

    private RWSelectorParameter getSelectorParameter(GridCell cell) {
    	RWSelectorParameter result = null;
    	String key = this.getSelectionKey(cell);
    	// No key means the cell drives no selector.
    	if (key == null) {
    		result = null;
    	}
    	else {
    		result = this.mSelectorParameters.get(key);
    	}
    	return result;
    }

    ////////////////////////////// 
    // Selection
    ///////////////////////////////
	public void handleSelection(GridCellView iGridCellView) {
		// Decides from the tapped cell's position and current selection whether to select all,
		// dismiss an info window, or highlight a new element, then runs a selection manipulation
		// when the cell has a selector.
		int row = iGridCellView.mGridCellMeasurer.mGridCell.row;
		int col = iGridCellView.mGridCellMeasurer.mGridCell.col;
		String elementID = iGridCellView.mGridCellMeasurer.mGridCell.mElementID;

		boolean selectAll = false;
		boolean dismiss = false;
		boolean highlight = false;

		RWSelectorParameter selectorParameter = this.getSelectorParameter(iGridCellView.mGridCellMeasurer.mGridCell);

		// A visible info window other than the one this selector triggers is dismissed.
		Object topVisibleInfoWindow = this.templateViewerController.getRootViewerController().getTopVisableInfoWindow();
		
		InfoWindowViewerController infoWindow = InfoWindowViewerController.getFirstTriggeredInfoWindow(templateViewerController, selectorParameter);
		if(null != topVisibleInfoWindow && topVisibleInfoWindow != infoWindow) {
			dismiss = true;
		}

		if  (col < mRowHeaderCount && row >= (this.mColHeaderCount - 1)) {
			// The row header title row selects all on that row axis.
			if (row == (mColHeaderCount-1)) {
				selectAll = true;
			}
			else {
				highlight = true;
				// Re-tapping a selected element selects all for show-all and info-window-only
				// selectors; otherwise, if its own info window is showing and either another
				// window was visible or the same cell was tapped, the tap just dismisses and
				// stops.
				if (this.isHighlightedElement(elementID, 0, col)) {
					if (this.isOnlyTargetInfoWindow(selectorParameter)) {
						// in case that its target is infowindow
						if (infoWindow==null || infoWindow.isInfoWindowVisible()) {
							selectAll = true;
						}
					}
					else if(selectorParameter.isShowAll()) {
						selectAll = true;
					}
					else {
						// && binds before ||, so this reads: no info window, or a visible window
						// owned by this controller.
						if ((infoWindow==null || infoWindow.isInfoWindowVisible() && infoWindow.getParentController() == this)
								&& (dismiss || this.mSelectedCellView == iGridCellView)) {
							this.dismissInfoWindow();
							return;
						}
					}
				}
			}
		}
		else if (row < mColHeaderCount) {
			// Corner cells above the row headers select all.
			if (col < mRowHeaderCount) {
				selectAll = true;
			}
			else {
				highlight = true;
				if (this.isHighlightedElement(elementID, 1, row)) {
					if (this.isOnlyTargetInfoWindow(selectorParameter)) {
						// in case that its target is infowindow
						if (infoWindow==null || infoWindow.isInfoWindowVisible()) {
							selectAll = true;
						}
					}
					else if(selectorParameter.isShowAll()) {
						selectAll = true;
					}
					else {
						if ((infoWindow==null || infoWindow.isInfoWindowVisible() && infoWindow.getParentController() == this
								) && (dismiss|| this.mSelectedCellView == iGridCellView)) {
							this.dismissInfoWindow();
							return;
						}
					}
				}
			}
		}
		
		if (selectAll) {
			// This element id stands for select-all in the manipulation.
			elementID = "OA:(All)";
		}
		
		if (selectorParameter != null ) {
			// Selecting all or switching targets closes any open info window before the new
			// selection.
			if (selectAll || dismiss) {
				this.dismissInfoWindow();
			}
			
			// infowindow is either dismissed or need to show
			if (highlight) {
				// Only a specific element becomes the selected view whose info window close will
				// unhighlight it.
				this.mSelectedCellView = iGridCellView;
			}
			
			this.highlightSelection(iGridCellView);
			
			HashMap<String, Object> eventInfo = new HashMap<String, Object>();
			Rect lRect = new Rect(0, 0, iGridCellView.mGridCellMeasurer.getFrame().width(), 
											iGridCellView.mGridCellMeasurer.getFrame().height());
			
			// The cell's own size is passed as the anchor rect so a target info window can pop up
			// next to it.
			GridSelectionManipulation lManipulation = new GridSelectionManipulation(
					selectorParameter, elementID, eventInfo, this.templateViewerController,null
			);
			
			if (infoWindow!=null || selectorParameter.getTargetInfoWindowKey()!=null) {
				lManipulation.setPopupAnchorView(iGridCellView);
				lManipulation.setPopupAnchorRect(lRect);
			}
				

			this.commander.execute(lManipulation);
		}
		else {
			// Cells without a selector can still close a foreign info window.
			if (dismiss) {
				this.dismissInfoWindow();
			}
		}
	}

    public BorderDrawable getGridContainerBorder() {
    	return mGridContainerBorder;
    }

    public BorderDrawable getGridBorder() {
    	return mGridBorder;
    }

    public int getTotalLeftBorderWidth() {
    	// With a viz container only the grid border counts; otherwise the container border is
    	// added on each side.
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getLeftBorderWidth();
    	}
    	else {
    		return this.mGridContainerBorder.getLeftBorderWidth() + this.mGridBorder.getLeftBorderWidth();
    	}
    }

    public int getTotalTopBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getTopBorderWidth();        
    	}
    	else {
    		return this.mGridContainerBorder.getTopBorderWidth() + this.mGridBorder.getTopBorderWidth();    		
    	}
    }

    public int getTotalRightBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getRightBorderWidth();
    	}
    	else {
    		return this.mGridContainerBorder.getRightBorderWidth() + this.mGridBorder.getRightBorderWidth();
    	}
    }

    public int getTotalBottomBorderWidth() {
    	if (this.templateViewerController.needVizContainer()) {
    		return this.mGridBorder.getBottomBorderWidth();
    	}
    	else {
    		return this.mGridContainerBorder.getBottomBorderWidth() + this.mGridBorder.getBottomBorderWidth();
    	}
    }

	public boolean needIncrementalFetch()	{
		// True while rows beyond the loaded range exist; compares absolute counts.
		return mLastRowIndex + mColHeaderCount < mTotalRowCount;
	}

	public boolean isScrolledToLastRow()
	{
		// The window bottom is a 0-based absolute row, so + 1 gives rows reached.
		return (mDataViewCurrentWindow.bottom + 1) >= mTotalRowCount;
	}

	public boolean isScrolledToLastCol()
	{
		// The window right is a 0-based column index, so + 1 gives columns reached.
		return (mDataViewCurrentWindow.right + 1) >= mColCount;
	}

	/**********************************************************
	 * 
	 * Adjust measurer position & frame, in different fit mode
	 * Handle scroll
	 * 
	 ***********************************************************/
    public void handleScroll() {
    	this.adjustFrameForFitMode();
    }

	public void adjustFrameForFitMode() {
		// Pre-adjust, post-adjust and an optional second measure, in that order, refit the frame
		// after content or scroll changes.
		this.preAdjustFrameForFitMode();
		this.postAdjustFrameForFitMode();
		
		// Second measurement if it needs to auto fit
		this.doSecondMeasureIfNeeded();
	}

	public void onCellImageReturn(final GridCellMeasurer iGridCellMeasurer) {
		// Only a loaded bitmap can change the cell's size.
		if (iGridCellMeasurer.getBitmap() != null) {
            this.onCellSizeChanged(iGridCellMeasurer);
		}
	}

	public void onCellSizeChanged(final GridCellMeasurer iGridCellMeasurer) {
		boolean lWidthHeightUpdated;		
		
		synchronized(dataModelLock)	{
			// Sizes are updated under the lock; only if a size grew are totals, offsets and all
			// frames recomputed.
			lWidthHeightUpdated = this.hUpdateRowWColHForImageReturn(iGridCellMeasurer);
			if (lWidthHeightUpdated) {
				this.hCalculateWidthHeightInfoForImageCallBack();
				this.updateAllMeasurersFrame();
			}
		}
		
		// Viewer work is skipped until views exist.
		if (this.mIsViewContentCreated)	{
		    if (lWidthHeightUpdated) {	
		        //Update offset
		        this.getTemplateViewerController().getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() { 
                    // Re-setting the current offset on the UI thread makes the scroll view pick up
                    // the new content size.
                    public void run() {
                        Point lOffset = mGridViewer.getDataViewContentOffset();
                        mGridViewer.setDataViewContentOffset(lOffset, true);
                    }
                });
                
		        // Notify viewer to refresh it       
                Point lOffset = this.mGridViewer.getDataViewContentOffset();    
                // The frame is refitted before the window is recomputed at the same offset.
                this.adjustFrameForFitMode();
		        this.updateCurrentWindowWithOffset(lOffset.x, lOffset.y, true, false);
		    }
		    else if (iGridCellMeasurer.mParentView!=null) {
		    	// A size that did not change only needs the cell's own view redrawn.
		    	this.getTemplateViewerController().getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() { 
                    public void run() {
                    	if (iGridCellMeasurer.mParentView!=null) {
                    		iGridCellMeasurer.mParentView.invalidate();
                    	}
                    }
                });    
		    }
		}
	}

    private void cancelImageServices(){
        // Cancels image loads on every column header, row header and data measurer.
        cancelImageServicesForColHeader();
        cancelImageServicesForRowHeaderAndDataCell();
    }

    private void cancelImageServicesForColHeader(){
        ArrayList<ArrayList<GridCellMeasurer>> lMeasurers = getColHeaderMeasurers();
        if(lMeasurers == null || lMeasurers.isEmpty()){
            return;
        }
        
        int lRows = lMeasurers.size();
        for(int i=0; i<lRows; i++){
            ArrayList<GridCellMeasurer> lRowMeasurers  = lMeasurers.get(i);
            int lRowSize = lRowMeasurers.size();
            for(int j=0; j<lRowSize; j++){
                GridCellMeasurer lGridCellMeasurer = lRowMeasurers.get(j);
                lGridCellMeasurer.cancelImageService();
            }
        }
    }

    private void cancelImageServicesForRowHeaderAndDataCell(){
        ArrayList<LinkedList<GridCellMeasurer>> lMeasurers = getRowHeaderAndDataMeasurers();
        if(lMeasurers == null || lMeasurers.isEmpty()){
            return;
        }
        
        int lRows = lMeasurers.size();
        for(int i=0; i<lRows; i++){
            LinkedList<GridCellMeasurer> lColMeasurers  = lMeasurers.get(i);
            int lColSize = lColMeasurers.size();
            for(int j=0; j<lColSize; j++){
                GridCellMeasurer lGridCellMeasurer = lColMeasurers.get(j);
                lGridCellMeasurer.cancelImageService();
            }
        }
    }

    private void getStringOrImage(GridCellMeasurer measurer, List<String>values, List<Parcelable> images){
        // One entry is added to both lists per cell, a value or an image with null in the other,
        // keeping them parallel.
        if(measurer.mGridCell.isCellShowAsImage()){
            values.add(null);
            images.add(measurer.mBitmap);
        }
        else{
            values.add(measurer.mGridCell.mStringValue);
            images.add(null);
        }
    }

    /**
     * A metric header is a header-category cell whose id is empty.
     */
    private boolean isMetricHeader(GridCell cell){
        return cell.mCellType == GridCell.CellCategoryHeader && cell.id.equals("");
    }

    private void getAllInfoString(GridCellMeasurer measurer, List<String>titles, List<String>values, List<Parcelable> images){
        // Titles, values and images are filled as parallel lists describing the cell and the
        // headers around it, with the cell's own entries placed first.
        Map<String, String> idToNameMap = new HashMap<String, String>();
        // Attribute names are looked up by attribute id and form id joined with three underscores.
        boolean hideType = false;     // when set, only the cell's value is shown as title, without a type name
        List<String> mainTitles = new ArrayList<String>();
        List<String>mainValues = new ArrayList<String>();
        List<Parcelable> mainImages = new ArrayList<Parcelable>();
        RWGridTitle title;
        int rowTitleCount = mGridIterator.getRowTitleCount();
        int i;
        for(i = 0; i < rowTitleCount; i++){
            title = mGridIterator.getRowTitle(i);
            if(title.getId() != null && !title.getId().equals("")){
                idToNameMap.put(title.getId() + "___" + title.getFormID(), title.getName());
            }
        }
        
        int colTitleCount = mGridIterator.getColTitleCount();
        for(i = 0; i < colTitleCount; i++){
            title = mGridIterator.getColTitle(i);
            if(title.getId() != null && !title.getId().equals("")){
                idToNameMap.put(title.getId() + "___" + title.getFormID(), title.getName());
            }
        }
        
        String mainTitle = null;
        // Data cells collect the row header cells of their row and the column header cells
        // spanning their column; a metric header supplies the main title instead of an entry.
        if(measurer.mGridCell.mCellType == GridCell.CellCategoryData){
            int headerColCount;
            ArrayList<LinkedList<GridCellMeasurer>> headerArray;
            if(mGridIterator.showRowHeader()){
                headerColCount = mRowHeaderCount;
                headerArray = mGridCellMeasurersForRowHeaderAndData;
            }
            else{
                headerColCount = mHiddenRowHeaderCount;
                headerArray = mGridCellMeasurersForRowHeaderWhenHidden;
            }
            
            for(int colIndex = 0; colIndex < headerColCount; colIndex++){
                LinkedList<GridCellMeasurer> currentColumnMeasurers = headerArray.get(colIndex);
                int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, measurer.mGridCell.row, true);
                if(index != -1){
                    GridCellMeasurer lCellMeasurer = currentColumnMeasurers.get(index);
                    if(lCellMeasurer.mGridCell.mCellType != GridCell.CellCategoryEmpty){
                        if(isMetricHeader(lCellMeasurer.mGridCell)){
                            mainTitle = lCellMeasurer.mGridCell.mStringValue;
                        }
                        else{
                            String attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                            titles.add(idToNameMap.get(attributeId));
                            getStringOrImage(lCellMeasurer, values, images);
                        }    
                    }
                }
            }
            
            if(mGridIterator.showColHeader()){
                for(i = 0; i < mColHeaderCount; i++){
                    ArrayList<GridCellMeasurer> arrayList = mGridCellMeasurersForColHeader.get(i);
                    for(int j = 0; j < arrayList.size(); j++){
                        GridCellMeasurer lCellMeasurer = arrayList.get(j);
                        if(lCellMeasurer.mGridCell.col <= measurer.mGridCell.col &&
                           lCellMeasurer.mGridCell.col + lCellMeasurer.mGridCell.colSpan - 1>= measurer.mGridCell.col &&
                           lCellMeasurer.mGridCell.mCellType != GridCell.CellCategoryEmpty){
                            if(isMetricHeader(lCellMeasurer.mGridCell)){
                                mainTitle = lCellMeasurer.mGridCell.mStringValue;
                            }
                            else{
                                String attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                                titles.add(idToNameMap.get(attributeId));
                                getStringOrImage(lCellMeasurer, values, images);
                            }
                        }
                    }
                }
            }
            else{
                ArrayList<GridCell> hiddenHeaderCells = mGridIterator.getHiddenColHeaderCells(measurer.mGridCell.col-mRowHeaderCount);
                for(int j = 0; j < hiddenHeaderCells.size(); j++){
                    GridCell lCell = hiddenHeaderCells.get(j);
                    if(lCell.mCellType != GridCell.CellCategoryEmpty){
                        if(isMetricHeader(lCell)){
                            mainTitle = lCell.mStringValue;
                        }
                        else{
                            String attributeId = lCell.id + "___" + lCell.formId;
                            titles.add(idToNameMap.get(attributeId));
                            values.add(lCell.mStringValue);
                            images.add(null);
                        }
                    }
                }
            }
        }
        else if(measurer.mGridCell.mCellType == GridCell.CellCategoryHeader){
            // A metric header shows only its own value, with "Metric" as a placeholder main title.
            if(isMetricHeader(measurer.mGridCell)){
                mainTitle = "Metric";   // metricheader will use name only, no type
                hideType = true;
            }
            else{
                String attributeId = measurer.mGridCell.id + "___" + measurer.mGridCell.formId;
                mainTitle = idToNameMap.get(attributeId);
                // Row header cells list the header columns to their left; entries of the same
                // attribute go to the main group, others to the general lists.
                if(measurer.mGridCell.col < mRowHeaderCount){
                    for(int colIndex = 0; colIndex < measurer.mGridCell.col; colIndex++){
                        LinkedList<GridCellMeasurer> currentColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(colIndex);
                        int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, measurer.mGridCell.row, true);
                        if(index != -1){
                            GridCellMeasurer lCellMeasurer = currentColumnMeasurers.get(index);
                            if(lCellMeasurer.mGridCell.id != null && !lCellMeasurer.mGridCell.id.equals("")){
                                attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                                if(lCellMeasurer.mGridCell.id.equals(measurer.mGridCell.id)){
                                    mainTitles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, mainValues, mainImages);
                                }
                                else{
                                    titles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, values, images);
                                }
                            }
                        }
                    }
                }
                else{
                    // Column header cells list header cells above them that span their column.
                    for(i = 0; i < mColHeaderCount; i++){
                        ArrayList<GridCellMeasurer> arrayList = mGridCellMeasurersForColHeader.get(i);
                        for(int j = 0; j < arrayList.size(); j++){
                            GridCellMeasurer lCellMeasurer = arrayList.get(j);
                            if(lCellMeasurer.mGridCell.col <= measurer.mGridCell.col &&
                               lCellMeasurer.mGridCell.col + lCellMeasurer.mGridCell.colSpan - 1>= measurer.mGridCell.col &&
                               lCellMeasurer.mGridCell.row < measurer.mGridCell.row &&
                               lCellMeasurer.mGridCell.id != null && !lCellMeasurer.mGridCell.id.equals("")){
                                attributeId = lCellMeasurer.mGridCell.id + "___" + lCellMeasurer.mGridCell.formId;
                                if(lCellMeasurer.mGridCell.id.equals(measurer.mGridCell.id)){
                                    mainTitles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, mainValues, mainImages);
                                }
                                else{
                                    titles.add(idToNameMap.get(attributeId));
                                    getStringOrImage(lCellMeasurer, values, images);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if(measurer.mGridCell.mCellType == GridCell.CellCategoryTitle){
            // A title-category cell with no id leaves mainTitle null, and the null is still added
            // as its title.
            if(measurer.mGridCell.id != null && !measurer.mGridCell.id.equals("")){
                mainTitle = "Attribute";
                hideType = true;
            }
        }
        else{
            mainTitle = "Empty";
        }
        
        // With the type hidden, the cell value itself becomes the title and the value is left
        // empty.
        if(hideType){
            mainTitles.add(measurer.mGridCell.mStringValue);
            mainValues.add("");
            mainImages.add(null);
        }
        else{
            mainTitles.add(mainTitle);
            if(measurer.mGridCell.isCellShowAsImage()){
                mainValues.add(null);
                mainImages.add(measurer.mBitmap);
            }
            else{
                mainValues.add(measurer.mGridCell.mStringValue);
                mainImages.add(null);
            }    
        }
        
        // Main entries are inserted at the front in reverse, so they keep their order: main titles
        // [A, B] end up as the first two list items A, B.
        for(i = 0; i < mainTitles.size(); i++){
            titles.add(0, mainTitles.get(mainTitles.size() - i - 1));
            values.add(0, mainValues.get(mainTitles.size() - i - 1));
            images.add(0, mainImages.get(mainTitles.size() - i - 1));
        }
    }

    private void handleSort(GridCell iGridCell, int sortCode){
        // The sort id and form id identify what is sorted; the metadata is stored even when the id
        // is empty, so the highlight follows this cell.
        String id = iGridCell.getSortId();
        String formId = iGridCell.getSortFormId();
        
        if(mCurrentSortCellMetaData == null){
            mCurrentSortCellMetaData = new SortCellMetaData();
        }
        mCurrentSortCellMetaData.id = id;
        mCurrentSortCellMetaData.formId = formId;
        mCurrentSortCellMetaData.sortCode = sortCode;
        mCurrentSortCellMetaData.ordinal = iGridCell.rowOrdinal;
        
        // Cells without a sort id record the request but execute no sort.
        if(!id.isEmpty()){
            GridSortManipulation lManipulation = new GridSortManipulation(((RWTemplateDef)rwNode.getNodeDef()).getNodeKey() // node key
                                                      , id // sort obj id
                                                      , formId // sort form id
                                                      , iGridCell.col < mRowHeaderCount ? 0 : 1 // axis
                                                      , iGridCell.rowOrdinal // ordinal
                                                      , iGridCell.unitIndex // unit index
                                                      , sortCode // sort order
                                                      , null
                                                      , templateViewerController
                                                      , null);
            commander.execute(lManipulation);
        }
    }

    private ArrayList<String> getELementIdArray(GridCell iGridCell){
        ArrayList<String> elementIdArray = new ArrayList<String>();
        // Row header cells take element ids of header columns to their left in the same row;
        // column header cells take ids of header cells above them that span their column.
        if(iGridCell.col < mRowHeaderCount){
            for(int colIndex = 0; colIndex < iGridCell.col; colIndex++){
                LinkedList<GridCellMeasurer> currentColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(colIndex);
                int index = mGridViewer.searchMeasureTargetRow(currentColumnMeasurers, iGridCell.row, true);
                if(index != -1){
                    GridCell lCell = currentColumnMeasurers.get(index).mGridCell;
                    if(lCell.mElementID != null && !lCell.mElementID.equals("")){
                        elementIdArray.add(lCell.mElementID);
                    }
                }
            }
        }
        else{
            for(int i = 0; i < mColHeaderCount; i++){
                ArrayList<GridCellMeasurer> arrayList = mGridCellMeasurersForColHeader.get(i);
                for(int j = 0; j < arrayList.size(); j++){
                    GridCell lCell = arrayList.get(j).mGridCell;
                    if(lCell.col <= iGridCell.col &&
                          lCell.col + lCell.colSpan - 1>= iGridCell.col &&
                          lCell.row < iGridCell.row &&
                        lCell.mElementID != null && !lCell.mElementID.equals("")){
                        elementIdArray.add(lCell.mElementID);
                    }
                }
            }    
        }
        return elementIdArray;
    }

    private boolean hUpdateRowWColHForImageReturn(GridCellMeasurer iGridCellMeasurer) {
        // Decides which size measures apply: width in the fit-to-content column scenario, height
        // in the fit-to-content row scenario or header rows; single cells grow directly and spans
        // go through hMeasureSpanCell.
        boolean lUpdated = false;

        boolean lNormalMeasureNeeded = false;
        boolean lSpanMeasureNeeded = false;
        if(mColScenario == RowColScenario.RCS_FITTOCONTENT)
        {
            if(iGridCellMeasurer.mGridCell.colSpan == 1){
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        if(mRowScenario == RowColScenario.RCS_FITTOCONTENT || iGridCellMeasurer.mGridCell.row < mColHeaderCount )
        {
            if(iGridCellMeasurer.mGridCell.rowSpan == 1)
            {
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        // Single cells grow the column or row only when the new size exceeds it.
        if(lNormalMeasureNeeded)
        {
            Point lSize = hMeasureGridCellMeasurer(iGridCellMeasurer);
            if(iGridCellMeasurer.mGridCell.colSpan == 1 && lSize.x > mColWidth[iGridCellMeasurer.mGridCell.col])
            {
                mColWidth[iGridCellMeasurer.mGridCell.col] = lSize.x;
                lUpdated = true;
            }
            if(iGridCellMeasurer.mGridCell.rowSpan == 1 && lSize.y > mRowHeight[iGridCellMeasurer.mGridCell.row])
            {
                mRowHeight[iGridCellMeasurer.mGridCell.row] = lSize.y;
                lUpdated = true;
            }
        }

        if(lSpanMeasureNeeded)
        {
            if(hMeasureSpanCell(iGridCellMeasurer))
            {
                lUpdated = true;
            }
        }
        return lUpdated;
    }

    public void onHtmlViewUpdated(GridCellView view){
        // Same flow as onCellSizeChanged, but the size is the view's current frame instead of a
        // fresh measurement.
        boolean lWidthHeightUpdated;
        synchronized(dataModelLock){
            lWidthHeightUpdated = hUpdateRowWColHForHtmlViewUpdate(view);
            if(lWidthHeightUpdated){
                hCalculateWidthHeightInfoForImageCallBack();
                // Update measurers frame for scroll action
                updateAllMeasurersFrame();
            }    
        }

        // Offset re-set and window recompute run only when a size grew and views exist.
        if(mIsViewContentCreated && lWidthHeightUpdated){
            getTemplateViewerController().getCommander().getDocumentViewerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Use this method to re-layout the Scroll View to update scroller
                    Point lOffset = mGridViewer.getDataViewContentOffset();
                    mGridViewer.setDataViewContentOffset(lOffset, true);
                }
            });

            Point lOffset = mGridViewer.getDataViewContentOffset();

            // Re-adjust scale and content size after each content update
            // update content size first
            adjustFrameForFitMode();
            // re-adjust the current visiable windows
            updateCurrentWindowWithOffset(lOffset.x, lOffset.y, true, false);
        }
    }

    /**
     * Same rules as hUpdateRowWColHForImageReturn, measured from the measurer's current frame.
     */
    private boolean hUpdateRowWColHForHtmlViewUpdate(GridCellView view) {
        boolean lUpdated = false;

        boolean lNormalMeasureNeeded = false;
        boolean lSpanMeasureNeeded = false;
        if(mColScenario == RowColScenario.RCS_FITTOCONTENT)
        {
            if(view.mGridCellMeasurer.mGridCell.colSpan == 1){
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        if(mRowScenario == RowColScenario.RCS_FITTOCONTENT || view.mGridCellMeasurer.mGridCell.row < mColHeaderCount )
        {
            if(view.mGridCellMeasurer.mGridCell.rowSpan == 1)
            {
                lNormalMeasureNeeded = true;
            }
            else{
                lSpanMeasureNeeded = true;
            }
        }

        if(lNormalMeasureNeeded)
        {
            Rect frame = view.mGridCellMeasurer.getFrame();
            Point lSize = new Point(frame.width(), frame.height());
            if(view.mGridCellMeasurer.mGridCell.colSpan == 1 && lSize.x > mColWidth[view.mGridCellMeasurer.mGridCell.col])
            {
                mColWidth[view.mGridCellMeasurer.mGridCell.col] = lSize.x;
                lUpdated = true;
            }
            if(view.mGridCellMeasurer.mGridCell.rowSpan == 1 && lSize.y > mRowHeight[view.mGridCellMeasurer.mGridCell.row])
            {
                mRowHeight[view.mGridCellMeasurer.mGridCell.row] = lSize.y;
                lUpdated = true;
            }
        }

        if(lSpanMeasureNeeded)
        {
            if(hMeasureSpanCellForHtml(view))
            {
                lUpdated = true;
            }
        }
        return lUpdated;
    }

    /**
     *
     * @param view -- cell contains HTML table string.
     * @return true if a row height or column width was updated
     */
    private boolean hMeasureSpanCellForHtml(GridCellView view) {
        // Like hMeasureSpanCell but sized from the measurer's frame; row spans grow rows only in
        // the fit-to-content row scenario, without the header-row exception.
        GridCellMeasurer iGridCellMeasurer = view.mGridCellMeasurer;
        boolean lUpdated = false;
        Rect frame = view.mGridCellMeasurer.getFrame();
        Point lSize = new Point(frame.width(), frame.height());
        if(iGridCellMeasurer.mGridCell.rowSpan > 1  && mRowScenario == RowColScenario.RCS_FITTOCONTENT)
        {
            int lTotalHeight = mRowHeight[iGridCellMeasurer.mGridCell.row];
            for(int j = 1 ; j < iGridCellMeasurer.mGridCell.rowSpan; j++){
                lTotalHeight += mRowHeight[iGridCellMeasurer.mGridCell.row+j];
            }
            if(lSize.y > lTotalHeight)
            {
                lUpdated = true;
                int lDelta = lSize.y - lTotalHeight;
                int lQuot = lDelta/iGridCellMeasurer.mGridCell.rowSpan;
                int lRem = lDelta - iGridCellMeasurer.mGridCell.rowSpan * lQuot;
                int k;
                for(k=0; k< iGridCellMeasurer.mGridCell.rowSpan; k++){
                    mRowHeight[iGridCellMeasurer.mGridCell.row+k] += lQuot;
                }
                for(k = 0; k< lRem; k++){
                    mRowHeight[iGridCellMeasurer.mGridCell.row+k]++;
                }
            }
        }
        if(iGridCellMeasurer.mGridCell.colSpan > 1 && mColScenario == RowColScenario.RCS_FITTOCONTENT)
        {
            int lTotalWidth = mColWidth[iGridCellMeasurer.mGridCell.col];
            for(int j = 1 ; j < iGridCellMeasurer.mGridCell.colSpan; j++){
                lTotalWidth += mColWidth[iGridCellMeasurer.mGridCell.col+j];
            }
            if(lSize.x > lTotalWidth)
            {
                lUpdated = true;
                mWidthUpdated = true;
                int lDelta = lSize.x - lTotalWidth;
                int lQuot = lDelta/iGridCellMeasurer.mGridCell.colSpan;
                int lRem = lDelta - iGridCellMeasurer.mGridCell.colSpan * lQuot;
                int k;
                for(k=0; k< iGridCellMeasurer.mGridCell.colSpan; k++){
                    mColWidth[iGridCellMeasurer.mGridCell.col+k] += lQuot;
                }
                for(k = 0; k< lRem; k++){
                    mColWidth[iGridCellMeasurer.mGridCell.col+k]++;
                }
            }
        }
        return lUpdated;
    }

    public boolean widthExpandable(){
        // Width can grow from content only in the fit-to-content column scenario.
        return (mColScenario == RowColScenario.RCS_FITTOCONTENT);
    }

    public boolean heightExpandable(){
        // Height can grow from content only in the fit-to-content row scenario.
        return (mRowScenario == RowColScenario.RCS_FITTOCONTENT);
    }

    public Bitmap getFailedImagePlaceHolder() {
        // Drawn once and cached: a 14 by 14 black outline with a red cross.
        if (mFailedImagePlaceHolder == null) {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            mFailedImagePlaceHolder = Bitmap.createBitmap(14, 14, conf);

            Canvas canvas = new Canvas(mFailedImagePlaceHolder);

            Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            redPaint.setStyle(Paint.Style.STROKE);
            redPaint.setColor(Color.RED);
            redPaint.setStrokeWidth(2);

            Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blackPaint.setStyle(Paint.Style.STROKE);
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStrokeWidth(2);

            //TODO: convert from dp to px
            canvas.drawRect(0, 0, 14, 14, blackPaint);
            canvas.drawLine(4, 4, 10, 10, redPaint);
            canvas.drawLine(4, 10, 10, 4, redPaint);
        }

        return mFailedImagePlaceHolder;
    }

    // ------------------------------------------------------------------------------------------
    // Nested Classes

    // The controller scenarios used to interpret the row and col scenario based on provided grid
    // definition.
    public interface RowColScenario {
        // The width of the column is set to fit to window.
        public static final int RCS_FITTOWINDOW = 1;

        // The width of the column fits its content.
        public static final int RCS_FITTOCONTENT = 2;

        // The width of the column is fixed.
        public final static int RCS_FIXED = 3;
    }

    // RWGrid definition - How to set the size of columns.
    private interface WidthHeightMode {
        // The width of the column is fixed (e.g. pixels).
        int WHM_FIXED = 0;

        // The width of the column set as Percentage (e.g. 20%).
        int WHM_PERCENT = 1;

        // The width of the column fits its content.
        int WHM_FIT = 2;
    }

    // The level of updating Grid content to tell whether there is a need to update the grid.
    private interface GridUpdateLevel {
        // No update needed
        int GUL_NONE = 0;

        // Do a frame and selection update.
        int GUL_FRAME_UPDATE = 1;

        // Recreate the grid contents.
        int GUL_RECREATE_ALL = 2;
    }

    /**
     * Collects element id to value pairs for link drilling from loaded measurers: row header cells
     * left of the clicked column in its row, and column header cells above it spanning its column.
     * Cells with two parents collect both.
     */
    private HashMap<String, String> getLinkDrillELementIdMap(GridCell iGridCell) {
        HashMap<String, String> refereslineELs = new HashMap<String, String>();
        // Row header is found from 0 to mRowHeaderCount
        // Columns headers for the data grid are found from mRowHeaderCount on

        // Find Row Header

        // check all the CEs for row header only if current click cell is row header or
        // data header cell
        if (iGridCell.col < mRowHeaderCount || iGridCell.getParentIndex().size() == 2) {

            for (int i = 0; i < iGridCell.col; i++) {
                if (i < mGridCellMeasurersForRowHeaderAndData.size()) {
                    LinkedList<GridCellMeasurer> lGridCellMarkAryy = mGridCellMeasurersForRowHeaderAndData
                        .get(i);

                    int lIndex = mGridViewer.searchMeasureTargetRow(lGridCellMarkAryy,
                        iGridCell.row, true);

                    if (lIndex != -1) {
                        GridCell lCell = lGridCellMarkAryy.get(lIndex).mGridCell;
                        if (lCell.mElementID != null && !lCell.mElementID.equals("")) {

                            refereslineELs.put(lCell.mElementID, lCell.mStringValue);
                        }
                    }
                }
            }
        }

        // check column headers only if current click cell is column header or data
        // header cell

        if (iGridCell.col >= mRowHeaderCount || iGridCell.getParentIndex().size() == 2) {
            for (int i = 0; i < mColHeaderCount; i++) {// all levels of column headers
                ArrayList<GridCellMeasurer> lGridCellMeasurererAry = mGridCellMeasurersForColHeader
                    .get(i);

                for (int j = 0; j < lGridCellMeasurererAry.size(); j++) {

                    GridCell lCell = lGridCellMeasurererAry.get(j).mGridCell;
                    // header cells spanning the clicked column above its row
                    if (lCell.col <= iGridCell.col && lCell.col + lCell.colSpan - 1 >= iGridCell.col
                        && lCell.row < iGridCell.row && lCell.mElementID != null
                        && !lCell.mElementID.equals("")) {
                        refereslineELs.put(lCell.mElementID, lCell.mStringValue);
                    }
                }
            }
        }

        return refereslineELs;
    }

    private boolean isRepresentSameAttribute(String elemIdA, String elemIdB) {
        // Two nulls match, one null does not. Otherwise ids match if equal or, when both contain
        // ':' with text after it, if either suffix contains the other: "a:xyz" and "b:xy" match
        // because "xyz" contains "xy".
        boolean result = false;
        if (elemIdA == null || elemIdB == null) {
            result = (elemIdA == null && elemIdB == null);
        } else if (elemIdA.equals(elemIdB)) {
            result = true;
        } else {
            final int separator = ':';
            int separatorIdxA = elemIdA.indexOf(separator);
            int separatorIdxB = elemIdB.indexOf(separator);
            if (separatorIdxA == -1 || separatorIdxB == -1 || separatorIdxA + 1 >= elemIdA.length()
                || separatorIdxB + 1 >= elemIdB.length()) {
                // fallback to compare the whole string;
                result = (elemIdA.equals(elemIdB));
            } else {
                String subA = elemIdA.substring(separatorIdxA + 1);
                String subB = elemIdB.substring(separatorIdxB + 1);
                // the parts after the separator represent the same attribute if either
                // one contains the other
                result = (subA.contains(subB)) || (subB.contains(subA));
            }
        }
        return result;
    }

    public void handleDrillAnywhere(final GridCell iGridCell, final int iIndex) {

        // The clicked element is appended after its ancestors' ids.
        final String id = iGridCell.mElementID;
        // Drill paths are keyed like selectors, so data cells find none and return.
        final String indexKeyId = getSelectionKey(iGridCell);
        ArrayList<String> lElementIds = getELementIdArray(iGridCell);
        if (lElementIds == null) {
            // if the drill cell contains no attributes in it, it's offset elements is empty
            // but for the final drill paths required we need add at least one element to drill on
            lElementIds = new ArrayList<String>();
        }

        lElementIds.add(id);
        // 1. Find the drill path.
        if (!mDrillPathsMap.containsKey(indexKeyId)) {
            return;
        }
        RWDrillPath iDrillPath = null;
        List<RWDrillPath> lDrillPaths = mDrillPathsMap.get(indexKeyId);

        // A valid position picks that path; -1 picks the first high-importance path and may leave
        // none.
        if (iIndex >= 0 && lDrillPaths.size() > iIndex || iIndex == -1 && lDrillPaths.size() > 0) {
            if (iIndex >= 0) {
                iDrillPath = lDrillPaths.get(iIndex);
            } else if (iIndex == -1) {
                for (RWDrillPath dp : lDrillPaths) {
                    if (dp != null && dp.getDrillImportance() == RWDrillPath.EnumDSSDrillImportance.DssDrillImportanceHigh) {
                        iDrillPath = dp;
                        break;
                    }
                }
            }
        } else {
            return;
        }

        // 2. Transform offset elements

        int lUnitId = 1;
        // Each offset element is the axis prefix, then the unit number followed by "A", then the
        // element id.
        String unitIdWithFormat = "%dA";
        String prefix;
        if (iGridCell.col < mRowHeaderCount) {
            // check column to decide which format to use
            prefix = "1A";
        } else {
            prefix = "2A";
        }

        ArrayList<String> lOffsetElements = new ArrayList<String>();
        String elemId = null;


        String previousElemId = null;

        for (final String iElementsI : lElementIds) {

            elemId = iElementsI;

            // The unit number increases when consecutive ids represent different attributes.
            // Example on a row header: ids "x:aa", "y:bb", "z:bb" become "1A1Ax:aa", "1A2Ay:bb",
            // "1A2Az:bb".
            if (previousElemId !=null && elemId !=null ) {
                if(!isRepresentSameAttribute(elemId, previousElemId)) {
                    lUnitId ++;
                }
            }

            lOffsetElements.add(prefix + String.format(unitIdWithFormat, lUnitId) + iElementsI);
            previousElemId = iElementsI;
        }

        // Reversed so the clicked element comes first.
        Collections.reverse(lOffsetElements);

        // 3. The origin node key, from which the drill out is triggered.
        final String lViewerKey = rwNode.getNodeDef().getNodeKey();

        // 4. Trigger Manipulation_ER
        final DrillDownManipulation lManipulation = new DrillDownManipulation(iDrillPath,
            lOffsetElements, lViewerKey, null, getTemplateViewerController(), null);
        commander.execute(lManipulation);
    }

    /**
     * Checks whether the given cell view shows the currently sorted cell.
     */
    private boolean isCurrentSortCells(GridCellView iGridCellView) {
        // True only for sortable header cells matching the stored sort metadata.
        boolean rst = false;
        if (mCurrentSortCellMetaData != null && iGridCellView != null
            && hasSort(iGridCellView.mGridCellMeasurer.mGridCell)) {
            GridCell cell = iGridCellView.mGridCellMeasurer.mGridCell;
            rst = isCurrentCell(cell);
        }
        return rst;
    }

    private boolean hasSort(GridCell cell) {
        // Only attribute and metric headers can be sorted.
        return cell != null && (cell.isAttributeHeader() || cell.isMetricHeader());
    }

    private GridActionPopoverController.GridActionPopoverModel getCellActionPopoverModel(
        GridCellView cellView) {
        // Builds the popover content for a cell: drill paths, sort state, link names with offline
        // flags, and the cell's text or image.
        GridActionPopoverController.GridActionPopoverModel model = new GridActionPopoverController.GridActionPopoverModel();

        GridCell cell = cellView.mGridCellMeasurer.mGridCell;
        boolean hasLinks = cell.isHyperLink(false);
        // action type bit 8 marks the sort action
        boolean hasSort = hasSort(cell) && (cell.actionType & 8) != 0;

        // Drill paths are looked up with the selector key; title cells never offer drilling.
        String indexKeyId = getSelectionKey(cell);

        // If there are drill paths associated with this cell, add the Drill Paths menu item.
        if (mDrillPathsMap.containsKey(indexKeyId) && cell.mCellType != GridCell.CellCategoryTitle) {
            ArrayList<RWDrillPath> drillPaths = mDrillPathsMap.get(indexKeyId);
            if (drillPaths != null && drillPaths.size() > 0) {
                model.setOnlyDrillWithin(false);
                model.setDrillPaths(drillPaths);
            }
        }

        if (hasSort) {
            model.setHasSort(hasSort);
            // The stored sort code is shown only for the sorted cell; others show -1.
            if (isCurrentCell(cell)) {
                model.setCurrentSortCode(mCurrentSortCellMetaData.sortCode);
            } else {
                model.setCurrentSortCode(-1);
            }
        }

        // Links are offered only when the cell is a hyperlink and the link drill feature is
        // available.
        if (hasLinks
            && MstrApplication.getInstance().getSecurityHandler()
            .isFeatureAvailable(MSTRFeature.LinkDrill)) {
            ArrayList<RWLinkParameter> linkParameter = getLinkParameters(cell);
            ArrayList<String> linkNamesArray = new ArrayList<String>();
            // The offline flags array is parallel to the link names, one entry per link.
            boolean[] offlineEnable = new boolean[linkParameter.size()];
            int index = 0;
            MstrApplication app = MstrApplication.getInstance();
            for (RWLinkParameter link : linkParameter) {
                linkNamesArray.add(link.getName());
                offlineEnable[index] = link.isOfflineEnable(app);
                index++;
            }
            String[] linkNames = linkNamesArray.toArray(new String[] {});
            model.setLinkNames(linkNames);
            model.setLinkOfflineEnable(offlineEnable);
        }

        GridCellMeasurer measurer = cellView.mGridCellMeasurer;
        if (measurer.mGridCell.isCellShowAsImage()) {
            model.setInfoImage(measurer.mBitmap);
        } else {
            model.setInfoTitle(measurer.mGridCell.mStringValue);
        }

        return model;
    }

    private boolean isEmptyCell(GridCellView cellView) {
        GridCell cell = cellView.mGridCellMeasurer.mGridCell;
        // A cell counts as empty if its category is empty, or if it is of the title category
        // with no id.
        return (cell.mCellType == GridCell.CellCategoryEmpty || (cell.mCellType == GridCell.CellCategoryTitle
            && cell.id.equals("")));
    }

    public void updateGridActionPopover(final GridCellView cellView) {
        // do not show empty data cells
        if (isEmptyCell(cellView)) {
            // Empty cells never move the popover.
            return;
        }

        // already triggered popover for this cell
        if (mActionPopoverTriggerView == cellView) {
            // Tapping the current trigger again does nothing.
            return;
        }

        // Cells with neither info text nor image are ignored.
        final GridActionPopoverController.GridActionPopoverModel model = getCellActionPopoverModel(cellView);
        if (isEmptyCellModelInfo(model)) {
            return;
        }

        // new trigger for the action popover
        // un highlight the old trigger view if needed
        if (mActionPopoverTriggerView != null) {
            // The old trigger is unhighlighted before the controller check, so with no popover the
            // highlight is cleared and the trigger stays unchanged.
            mActionPopoverTriggerView.setActionPopoverHighlight(false);
            mActionPopoverTriggerView.invalidate();

        }
        if (mActionPopoverController == null) {
            return;
        }

        // A showing popover is refreshed with the new cell; the highlight moves either way.
        if (mActionPopoverController.isShowing()) {
            mActionPopoverController.updateGridActionPopover(cellView, model,
                MstrApplication.getInstance().isAppOnline());
        }
        mActionPopoverTriggerView = cellView;
        mActionPopoverTriggerView.setActionPopoverHighlight(true);
        mActionPopoverTriggerView.invalidate();

    }

    private boolean isEmptyCellModelInfo(GridActionPopoverController.GridActionPopoverModel model) {
        return (model == null || (model.isEmptyInfoTitle() && model.isEmptyInfoImage()));
    }

    public void showGridActionPopover(GridCellView cellView) {
        // do not show empty data cells
        if (isEmptyCell(cellView)) {
            return;
        }
        final GridActionPopoverController.GridActionPopoverModel model = getCellActionPopoverModel(cellView);

        if (isEmptyCellModelInfo(model)) {
            return;
        }

        // The trigger is highlighted before the popover exists; the detach handler removes the
        // highlight.
        mActionPopoverTriggerView = cellView;
        mActionPopoverTriggerView.setActionPopoverHighlight(true);
        mActionPopoverTriggerView.invalidate();

        // A new controller is created for each show.
        mActionPopoverController = new GridActionPopoverController();
        // The popover is attached to the nearest root or popover container found by getRootViewer.
        ViewGroup rootView = getRootViewer();
        GridActionPopover actionPopover = mActionPopoverController.createView(rootView);
        // Attaching registers the popover with the root controller and activity; detaching
        // unregisters it, clears trigger and sort highlights, and nulls the controller and
        // trigger.
        actionPopover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (commander != null) {
                    RootViewerController rootViewerController = commander.getRootViewerController();
                    if (rootViewerController != null) {
                        rootViewerController
                            .registerGridActionPopoverController(mActionPopoverController);
                    }

                    if (commander.getDocumentViewerActivity() != null) {
                        commander.getDocumentViewerActivity().setGridActionMenuShowing(
                            mActionPopoverController);
                    }
                }

                // While the popover shows, the grid's parent is told not to intercept touches.
                mGridViewer.requestDisallowInterceptTouchEvent(false);
                mGridViewer.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (commander != null) {
                    RootViewerController rootViewerController = commander.getRootViewerController();
                    if (rootViewerController != null) {
                        rootViewerController
                            .unRegisterGridActionPopoverController(mActionPopoverController);
                    }
                    if (commander.getDocumentViewerActivity() != null) {
                        commander.getDocumentViewerActivity().setGridActionMenuShowing(null);
                    }
                }


                // when the popover controller is destroyed,
                // the call to update grid action popover can proceed
                if (mActionPopoverTriggerView != null) {
                    mActionPopoverTriggerView.setActionPopoverHighlight(false);
                    mActionPopoverTriggerView.invalidate();
                }
                if (mCurrentSortCellViews != null) {
                    for (GridCellView gridCellView : mCurrentSortCellViews) {
                        gridCellView.setActionPopoverHighlight(false);
                        gridCellView.invalidate();
                    }
                    mCurrentSortCellViews.clear();
                }
                // Nulling the controller makes updateGridActionPopover return early until a new
                // popover is shown.
                mActionPopoverController = null;
                mActionPopoverTriggerView = null;
            }
        });
        // Actions use the current trigger view, so a trigger moved by updateGridActionPopover
        // receives them; the position indexes that action's list.
        actionPopover.setOnActionClickListener(new GridActionPopover.OnActionClickListener() {

            @Override
            public void onActionClick(int action, int position) {
                // The position is the index into the list of that action's items.
                switch (action) {
                    case GridActionPopover.GRID_ACTION_DRILL:
                        handleDrillAnywhere(mActionPopoverTriggerView.mGridCellMeasurer.mGridCell,
                            position);
                        break;
                    case GridActionPopover.GRID_ACTION_LINK:
                        handleLinkDrillingWithIndex(
                            mActionPopoverTriggerView.mGridCellMeasurer.mGridCell, position);
                        break;
                    case GridActionPopover.GRID_ACTION_SORT:
                        handleSort(mActionPopoverTriggerView.mGridCellMeasurer.mGridCell, position);
                        break;
                    default:
                        break;
                }
            }
        });
        // The popover is added before the content update, which is posted to run after the view is
        // attached.
        mActionPopoverController.addViewToParent(actionPopover, rootView);
        actionPopover.post(new Runnable() {
            @Override
            public void run() {
                mActionPopoverController.updateGridActionPopover(mActionPopoverTriggerView, model,
                    MstrApplication.getInstance().isAppOnline());
            }
        });
    }

    // Walks up from the grid to the root viewer container, or to the popover container
    // (tablet) or popover view (phone), whichever comes first.
    public ViewGroup getRootViewer() {
        // Returns null when no qualifying ancestor exists.
        final boolean isTablet = MstrApplication.getInstance().isTablet();
        ViewGroup parent = mGridViewer;
        while (parent != null
            && !(parent instanceof RootViewerContainer)
            && ((isTablet && !(parent instanceof PopoverBackgroundContainerView)) || (!isTablet && !(parent instanceof PopoverView)))) {
            parent = (ViewGroup) parent.getParent();
        }
        return parent;
    }

    public AbstractPopoverController getPopoverController() {
        return mPopoverController;
    }

    @Override
    public void setPopoverController(AbstractPopoverController popoverController) {
        mPopoverController = popoverController;
    }

    @Override
    public void rotateDeviceForPopoverController() {
        // Only popovers registered through setPopoverController are rotated here.
        if (mPopoverController != null) {
            mPopoverController.handleRotation();
        }
    }

    public void dismissInfoWindow() {
        // Closes every info window triggered by this grid.
        InfoWindowViewerController.dismissAllTriggeredInfoWindows(templateViewerController,
            (RWGrid) rwNode, false);
    }

    @Override
    public void markRow(int row, int rowStatus) {
        // A header row marks or unmarks all rows: visible rows update their views, and each row
        // without a visible view goes through markRow for its own row.
        if (row < mColHeaderCount) {
            // a header row marks or unmarks all rows, kept under key -1
            if (rowStatus == 1) {
                mMarkedRows.put(-1, true);
            } else {
                mMarkedRows.put(-1, false);
            }
            // The first column's measurers are used to find each row's view.
            final LinkedList<GridCellMeasurer> measurers = mGridCellMeasurersForRowHeaderAndData
                .get(0);
            // marked row as value
            for (int i = mColHeaderCount; i < mTotalRowCount; i++) {
                boolean isVisibleCell = false;
                // Rows are searched by absolute index, from the first data row to the end of the
                // grid.
                final int index = mGridViewer.searchMeasureTargetRow(measurers, i, false);
                if (index >= 0 && index < measurers.size()) {
                    // current visible
                    GridCellView parent = measurers.get(index).mParentView;
                    if (parent != null) {
                        parent.markSelf(rowStatus == 1);
                        isVisibleCell = true;
                    }
                }

                // current row is invisible, execute the logic at the same time.
                if (!isVisibleCell) {
                    markRow(i, rowStatus);
                }
            }
            return;
        }
        // Example: with 2 header rows, absolute row 5 is ordinal 3.
        final int rowOrdinal = row - getColHeaderCount();
        // Status 1 marks; the manipulation receives 2 for marked and 1 otherwise.
        if (rowStatus == 1) {
            mMarkedRows.put(rowOrdinal, true);
        } else {
            mMarkedRows.put(rowOrdinal, false);
        }
        // execute transaction custom notification
        TransactionMarkRowManipulation lManipulation = new TransactionMarkRowManipulation(getRwNode().getKey(),
            rowOrdinal,
            rowStatus == 1 ? 2 : 1, "", ((RWGrid) getRwNode())
            .getSliceID(), null, getTemplateViewerController(), null);
        getCommander().execute(lManipulation);
    }

    @Override
    public void markRowWhenDataChange(int row, int rowSpan) {
        // Marks rowSpan rows starting at the first-column measurer for the given row; rows with
        // views redraw, others go through markRow.
        final LinkedList<GridCellMeasurer> measurers = mGridCellMeasurersForRowHeaderAndData.get(0);
        int index = mGridViewer.searchMeasureTargetRow(measurers, row, false);
        for (int i = index; i < index + rowSpan; i++) {
            // current visible
            GridCellView parent = measurers.get(i).mParentView;
            if (parent != null) {
                parent.markSelf(true);
            } else {
                markRow(i + 1, 1);
            }
        }
    }

    public SparseBooleanArray getMarkedRows() {
        return mMarkedRows;
    }

    public void showRequiredFailedRows(List<Integer> failedRows) {
        // The failed rows are kept and each row value is used as a position in every non-empty
        // column list; only cells with control info and an attached view show the required icon.
        this.mRequiredFailedRows = failedRows;
        // Before measurers exist no columns are scanned.
        int colCount = mGridCellMeasurersForRowHeaderAndData != null ? mGridCellMeasurersForRowHeaderAndData
            .size() : 0;
        for (Integer i : failedRows) {
            for (int j = 0; j < colCount; j++) {
                if (mGridCellMeasurersForRowHeaderAndData.get(j).isEmpty()) {
                    continue;
                }
                GridCellMeasurer measurer = mGridCellMeasurersForRowHeaderAndData.get(j).get(i);
                if (measurer.getControlProperty() != null && measurer.mParentView != null) {
                    measurer.mParentView.showRequiredIcon();
                }
            }
        }
    }

    public List<Integer> getRequiredFailedRows() {
        return mRequiredFailedRows;
    }

    // handle network status changes:
    // 1. update the grid viewer
    // 2. update action/link popover controller
    @Override
    public void onNetworkConnectivityChanged(boolean iOnline) {
        // Both the viewer and an open action popover react to connectivity, for example to enable
        // or disable offline links.
        if (mGridViewer != null) {
            mGridViewer.handleNetworkConnectivityChanged(iOnline);
        }

        if (mActionPopoverController != null) {
            mActionPopoverController.handleNetworkConnectivityChanged(iOnline);
        }
    }

    @Override
    public void destroyController() {
        // Unregisters from the application before the base teardown.
        MstrApplication.getInstance().unRegisterNetworkConnectivityListener(this);
        super.destroyController();
    }

    public Parcelable[] getImages() {
        return mImages;
    }

    public boolean hasTransactionInfo(GridCell gridCell) {
        // Type 0 cells are looked up in the attribute map by id and form id, type 1 cells in the
        // metric map by object id; other types report no transaction info.
        if (gridCell.mCellType == 0) {
            if (mAttributePropertyMap != null && mAttributePropertyMap.containsKey(gridCell.id)) {
                Map<String, ControlProperty> formMap = mAttributePropertyMap.get(gridCell.id);
                if (formMap != null) {
                    ControlProperty controlProperty = formMap.get(gridCell.formId);
                    if (controlProperty != null)
                        return true;
                }
            }
        } else if (gridCell.mCellType == 1) {
            if (mMetricPropertyMap != null && mMetricPropertyMap.containsKey(gridCell.oid)) {
                return true;
            }
        }

        return false;
    }

    public boolean isCurrentCell(GridCell cell) {
        boolean rst = false;
        // Matches the stored sort id, form id and ordinal; cells with a null sort id or form id
        // never match.
        if (mCurrentSortCellMetaData != null && cell != null) {
            String thisId = cell.getSortId(), thisFormId = cell.getSortFormId();
            int thisOrdinal = cell.rowOrdinal;
            if (thisId != null && thisFormId != null) {
                rst = thisId.equals(mCurrentSortCellMetaData.id)
                    && thisFormId.equals(mCurrentSortCellMetaData.formId)
                    && thisOrdinal == mCurrentSortCellMetaData.ordinal;
            }
        }
        return rst;
    }
}
