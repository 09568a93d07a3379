package com.ralrerix.android.ui.controller;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.model.rw.RWTemplateDef;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Controller for grid view. Add additional function to render grid view and control the view.
 */
public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener {

    /**
     * Rows fetched or dropped per incremental step. Front requests, end requests, removals and
     * calculateLastBlockStartIndex all align to it.
     */
    private final static int BLOCK_SIZE = 50;

    /**
     * Static, so every instance shares one lock. It serializes slice responses against window
     * updates across all grids.
     */
    private static Object dataModelLock = new Object();

    protected RectF actualFrame;

    private boolean isLoadingGridData;

    /**
     * The viewer of the view
     */
    GridViewer mGridViewer;

    private GridIterator mGridIterator;
    private int[] mColWidth;
    private int[] mColWidthOffset;

    private int[] mNoPinchZoomColWidth;

    private int[] mRowHeight;
    private int[] mRowHeightOffset;

    private int mColCount;
    private int mColHeaderCount;
    private int mHiddenColHeaderCount;
    private int mColHeaderHeight;

    private int mRowHeaderCount;
    private int mHiddenRowHeaderCount;
    private int mRowHeaderWidth;

    /**
     * Current part of data view window
     */
    public Rect mDataViewCurrentWindow;

    /**
     * The width of the data part of the grid report
     */
    private int mDataWidth;

    /**
     * The height of the data part of the grid report
     */
    private int mDataHeight;

    /**
     * The template viewer controller that manages this controller
     */
    protected TemplateViewerController templateViewerController;

    /**
     * The whole node object for the current node who this controller controls
     */
    protected RWNode rwNode;

    private int mTotalRowCount; // original total row count of slice hold by rwgrid
    private int mFirstSliceRowCount; // row count from first slice

    private int mFirstRowIndex;
    private int mLastRowIndex;
    private int mLastRowIndexMeasured;

    private int mIncreamentalTaskId;

    private boolean mWidthUpdated;
    private boolean mHandlingGridMeasurers;

    private boolean mIsMeasurerCreated;
    private boolean mIsViewContentCreated;

    private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
    private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader;
    
    private int mImageInGrid;
    private int mHtmlInGrid;

    private int mTaskId;

    /**
     * Grid layout width mode
     */
    int mWidthMode;

    /**
     * Grid layout height mode
     */
    int mHeightMode;

    /**
     * Grid layout scenario.
     */
    int mRowScenario;
    int mColScenario;

    /**
     * Shall the app use software layer to accelerate
     */
    private boolean mShouldUseSoftwareLayer;
    private boolean mFirstTime;

    private boolean mShouldMarkRow;
    private Point mDefaultSizeForMarkRow;

    private boolean needResetNoPinchZoomColWidth = false;

    /**
     * controller that holds information and state regarding the grid graph
     */
    protected GridGraphViewerController gridGraphViewerController;

    private int currentStartRow;
    private int currentNumberOfRows;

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
   
    /**
     * Requests the next block below mLastRowIndex. mHandlingGridMeasurers stays true, so scrolling
     * does not page measurers while this runs.
     */
    private void requestMeasurersAtEnd(int iStartRowIndex, int iRequestNumber) {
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
                                    // The response is applied only while both task counters still
                                    // match. Otherwise only the busy flag is cleared.
                                    if (mTaskId == mIncreamentalTaskId) {
                                        handleGridDataResponse(response, true);
                                        currentStartRow = rowPosition;
                                        currentNumberOfRows = maxRows;

                                        // mLastRowIndex counts data rows and mTotalRowCount
                                        // includes header rows, hence the header offset. Requests
                                        // keep chaining while rows remain and the window bottom is
                                        // still within a block of the loaded end.
                                        if (mLastRowIndex + mColHeaderCount < mTotalRowCount) {
                                            if (shouldRequestMeasurersAtEnd(mDataViewCurrentWindow.bottom)) {
                                                requestMeasurersAtEnd(mLastRowIndex + 1, BLOCK_SIZE);
                                            }
                                        }
                                    } else {
                                        mHandlingGridMeasurers = false;
                                    }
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

    /**
     * Requests the block above mFirstRowIndex. With mFirstRowIndex 100 it asks for 50 rows
     * starting at 51.
     */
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

                                        if (mFirstRowIndex > 0) {
                                            if (shouldRequestMeasurersAtFront(mDataViewCurrentWindow.top)) {
                                                requestMeasurersAtFront(mFirstRowIndex - BLOCK_SIZE + 1, BLOCK_SIZE);
                                            }
                                        }

                                    } else {
                                        mHandlingGridMeasurers = false;
                                    }
                                }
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
     * Each column list must stay ordered by ascending row, because trimming stops at the first
     * cell that is kept. Measurer rows include header rows, so the header count is subtracted
     * before comparing with data-row indexes. With mFirstRowIndex 0 and 2 header rows, cells in
     * grid rows below 52 are dropped and mFirstRowIndex becomes 50.
     */
    private void removeMeasurersAtFront() {
        int iEndIndex = mFirstRowIndex + BLOCK_SIZE;
        int iColCount = mGridCellMeasurersForRowHeaderAndData.size();
        for (int col = 0; col < iColCount; col++) {
            LinkedList<GridCellMeasurer> lColumnMeasurers = mGridCellMeasurersForRowHeaderAndData.get(col);
            while (!lColumnMeasurers.isEmpty()) {
                GridCellMeasurer lMeasurer = lColumnMeasurers.peekFirst();
                if (lMeasurer.mGridCell.row - mColHeaderCount >= iEndIndex) {
                    break;
                }

                lColumnMeasurers.pollFirst();
            }
        }

        mFirstRowIndex = iEndIndex;
    }

    /**
     * Trims from the tail of each ordered column list down to the start of the last loaded block.
     * With mLastRowIndex 120, cells with data row 100 or more are dropped and mLastRowIndex
     * becomes 100.
     */
    private void removeMeasurersAtEnd() {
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
    
    /**
     * Start of the block that holds the last row. 120 gives 100, 100 gives 50, and 1 gives 0.
     */
    private int calculateLastBlockStartIndex(int iLastRowIndex) {
        return ((iLastRowIndex - 1) / BLOCK_SIZE) * BLOCK_SIZE;
    }

    /**
     * Window rows include header rows and mFirstRowIndex does not. With mFirstRowIndex 0 and 2
     * header rows, removal starts once the window top passes grid row 102, which keeps at least a
     * block above the window.
     */
    private boolean shouldRemoveMeasurersAtFront(int iTopRowIndex) {
        return (iTopRowIndex - BLOCK_SIZE > mFirstRowIndex + BLOCK_SIZE + mColHeaderCount);
    }

    /**
     * True once the window top comes within one block of the first loaded data row.
     */
    private boolean shouldRequestMeasurersAtFront(int iTopRowIndex) {
        return (iTopRowIndex - BLOCK_SIZE < mFirstRowIndex + mColHeaderCount);
    }

    /**
     * True once the window bottom is more than a block above the start of the last loaded block.
     * Dropping that block then still leaves a block of margin.
     */
    private boolean shouldRemoveMeasurersAtEnd(int iBottomRowIndex) {
        return (iBottomRowIndex + BLOCK_SIZE < calculateLastBlockStartIndex(mLastRowIndex) + mColHeaderCount);
    }

    /**
     * True once the window bottom comes within one block of the last loaded data row.
     */
    private boolean shouldRequestMeasurersAtEnd(int iBottomRowIndex) {
        return (iBottomRowIndex + BLOCK_SIZE > mLastRowIndex + mColHeaderCount);
    }

    /**
     * Frame positions come from the width and height arrays. Those arrays must cover every col +
     * colSpan - 1 and row + rowSpan - 1 a measurer refers to.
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
                // Each header row restarts x at the offset of its first measurer's column.
                if (j == 0) {
                    lStartX = mColWidthOffset[lMeasurer.mGridCell.col];
                }

                // When locking row headers, the column headers after the row header columns start at zero
                if (mGridIterator.mLockRowHeaders && lMeasurer.mGridCell.col == mRowHeaderCount) {
                    lStartX = 0;
                }
                
                int lWidth = this.mColWidth[lMeasurer.mGridCell.col];
                // A spanning cell gets the summed width of all the columns it covers.
                for (int k = lMeasurer.mGridCell.col + 1, colspan = 1; colspan < lMeasurer.mGridCell.colSpan; colspan++, k++) {
                    lWidth += this.mColWidth[k];
                }
                

                int lHeight = this.mRowHeight[lMeasurer.mGridCell.row];
                // Only the cell's first row (rowOffset 0) gets a frame. Continuation rows still
                // advance x, so later cells in the row stay aligned.
                if (lMeasurer.mGridCell.rowOffset == 0) {
                    for (int k = lMeasurer.mGridCell.row + 1, rowspan = 1; rowspan < lMeasurer.mGridCell.rowSpan; rowspan++, k++) {
                        lHeight += this.mRowHeight[k];
                    }

                    lMeasurer.setFrame(lStartX, lStartY, lWidth + lStartX, lHeight + lStartY);
                }
                    
                lStartX += lWidth;
            }

            // This relies on list index i being header row i.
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
                // Y comes straight from the row offsets, so rows can be removed from either end of
                // a list without shifting the others.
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
            // This relies on list index i being column i, because x accumulates per list.
            lStartX = lStartX + this.mColWidth[i];

            // When locking row headers, the columns after the row header columns start at zero
            if (getLockRowHeader() && ((i + 1) == mRowHeaderCount)) {
                lStartX = 0;
            }
        }
    }


    /**
     * Order matters. The frame is pre-adjusted before measuring, and frames need the properties
     * and measurers. The post adjustment needs the computed offsets. An empty grid is only marked
     * as created.
     */
    public void createMeasurers() {
        if (isEmptyGrid()) {
            mIsMeasurerCreated = true;
            return;
        }

        hCreateBorders();
        hInitProperties();
        // Sets actualFrame from the graph controller before the widths are derived from it.
        preAdjustFrameForFitMode();
        hCreateMeasurers();
        hSetFrameForMeasurers();
        mIsMeasurerCreated = true;

        postAdjustFrameForFitMode();

        // Create current visible window
        updateCurrentWindowWithOffset(0, 0, false, false);

    }

    private void preAdjustFrameForFitMode() {
        if (!templateViewerController.getRootViewerController().isReport()) {
            // 2: fit to page layout
            if ((mWidthMode == 2) || (mHeightMode == 2)) {
                gridGraphViewerController.preAdjustGridFrameForFitMode((mWidthMode == 2), (mHeightMode == 2));
                actualFrame.set(gridGraphViewerController.getGridFrame());
            }
        }
    }

    /**
     * Only shrinks the frame to the content plus scaled borders, never grows it. The height uses
     * the last measured row, clamped to the offsets array.
     */
    private void postAdjustFrameForFitMode() {
        if (!templateViewerController.getRootViewerController().isReport()) {
            boolean lNeedAdjust = false;

            if (mWidthMode == 2 && mColWidthOffset.length > 0) {
                int lContentWidth = mColWidthOffset[mColWidthOffset.length - 1] +
                        Math.round((getTotalLeftBorderWidth() + getTotalRightBorderWidth()) * templateViewerController.getScaleRatio());

                if (lContentWidth < actualFrame.width()) {
                    actualFrame.right = actualFrame.left + lContentWidth;
                    lNeedAdjust = true;
                }
            }

            if (mHeightMode == 2 && mRowHeightOffset.length > 0) {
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

            if (lNeedAdjust) {
                gridGraphViewerController.postAdjustGridFrameForFitMode();
            }
        }
    }

    /**
     * Converts the adjusted frame back to backend pixels. A new measure is requested only when the
     * size changed, so an unchanged frame does not trigger another round.
     */
    private void doSecondMeasureIfNeeded() {
        if (!templateViewerController.getRootViewerController().isReport() && !templateViewerController.isAlreadyRequestedMeasureInFitToPageInfoWindow()) {
            if (mWidthMode == 2 || mHeightMode == 2) {   
                // fit to page: need do another measure
                RectF lRect = templateViewerController.getMeasuredFrame();

                RectF newRect = new RectF(lRect.left, lRect.top,
                        lRect.left + FormatUtils.pixelsToBackendPixelsScaled(actualFrame.width(), templateViewerController),
                        lRect.top + FormatUtils.pixelsToBackendPixelsScaled(actualFrame.height(), templateViewerController));

                if (newRect.width() != lRect.width() || newRect.height() != lRect.height()) {
                    templateViewerController.setMeasuredFrame(newRect);
                    templateViewerController.requestMeasure();
                }
            }
        }
    }

    /**
     * Maps pixel scroll offsets to cell index ranges. Left and top never fall inside the headers,
     * right is never before left, and bottom is never above top.
     */
    public void updateCurrentWindowWithOffset(int iOffsetX, int iOffsetY, boolean iShouldUpdateView, boolean isScrolling) {
        synchronized (dataModelLock) {
            mDataViewCurrentWindow.left = this.hGetOffsetPositionInArray(this.mColWidthOffset, iOffsetX, true);
            if (mDataViewCurrentWindow.left < mRowHeaderCount )
                mDataViewCurrentWindow.left = mRowHeaderCount;                                                                      //valid item from rowheadercount

            mDataViewCurrentWindow.right = this.hGetOffsetPositionInArray(this.mColWidthOffset, Math.round(iOffsetX + actualFrame.width()), false);
            if (mDataViewCurrentWindow.right  < mDataViewCurrentWindow.left )
                mDataViewCurrentWindow.right  = mDataViewCurrentWindow.left;                                                              //valid item from leftoffset

            mDataViewCurrentWindow.top = this.hGetOffsetPositionInArray(this.mRowHeightOffset, iOffsetY, true);
            if (mDataViewCurrentWindow.top <  mColHeaderCount)
                mDataViewCurrentWindow.top = mColHeaderCount;                                                                       //valid item from colheadercount

            mDataViewCurrentWindow.bottom = this.hGetOffsetPositionInArray(this.mRowHeightOffset, Math.round(iOffsetY + actualFrame.height()), false);
            if (mDataViewCurrentWindow.bottom < mDataViewCurrentWindow.top )
                mDataViewCurrentWindow.bottom = mDataViewCurrentWindow.top;                                                            //valid item from topoffest

            // Measurers are paged only while scrolling and with no slice request or data load
            // pending. Removal runs before the request checks, so those checks see the updated
            // indexes.
            if (isScrolling && !mHandlingGridMeasurers && !isLoadingGridData) {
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

            if (mFirstTime) {
                calcShouldUseSoftwareLayer();
            }

            mFirstTime = false;
        }

        // The view update runs outside the lock.
        if (iShouldUpdateView && mIsViewContentCreated) {
            mGridViewer.updateViewsForCurrentWindow();
        }
        
    }

    public boolean getShouldUseSoftwareLayer() {
        return mShouldUseSoftwareLayer;
    }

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
     * Linear scan of an ascending offsets array whose last entry holds the total size. It returns
     * the cell that contains the offset. With {0,100,200,300}: 150 gives 1, and 100 gives 1 as a
     * low bound but 0 as a high bound. 350 gives 2, a negative offset gives 0, and an empty array
     * gives 0.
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
                // An exact boundary belongs to the next cell for a low bound and to the previous
                // cell for a high bound.
                return (iIsLowBound) ? iIndex : (0 >= iIndex - 1 ? 0 : iIndex - 1);
            }
        }

        // Past the end, this is the last cell, since the offsets array has one more entry than
        // cells.
        return (0 >= lArraySize - 2 ? 0 : lArraySize - 2);
    }
    
    /**
     * Initialize properties before creating measurers.
     */
    private void hInitProperties() {
        // These counts are stored before the empty check, so an empty grid still records them.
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
        // The first slice includes the header rows. 52 rows with 2 header rows gives a last data
        // row index of 50.
        mLastRowIndex = mFirstSliceRowCount - mColHeaderCount;
        mLastRowIndexMeasured = mLastRowIndex;
        
        mRowHeaderWidth = 0;
        mColHeaderHeight = 0;

        mDataWidth = 0;
        mDataHeight = 0;

        mImageInGrid = 0;
        mHtmlInGrid = 0;

        hLoadModeAndScenarioProperties();

        // Reallocated only at zoom 1.0 or when a reset is pending. Otherwise the earlier unzoomed
        // widths are kept.
        if(this.templateViewerController.getPinchZoomFactor() == 1.0F || this.needResetNoPinchZoomColWidth){
        	this.mNoPinchZoomColWidth = new int[mColCount];
        }
        
        mColWidth = new int[mColCount];

        // Sized for every row of the grid, not just the first slice, so later blocks can be
        // indexed directly.
        mRowHeight = new int[mTotalRowCount];

        // 3: fixed row height
        if (mRowScenario == 3) {
            int iDefaultHeight = FormatUtils.backendPixelsToPixelsScaledInt(mGridIterator.getRowHeight(), getTemplateViewerController());
            for (int i = 0; i < mTotalRowCount; i++) {
                mRowHeight[i] = iDefaultHeight;
            }
            
            // Header rows get no default height here.
            for (int i = 0; i < mColHeaderCount; i++) {
                mRowHeight[i] = 0;
            }
        }

        // 3: fixed column width
        if (mColScenario == 3) {
            int colIndex = 0;
            
            // extra width for the row mark column
            if (mShouldMarkRow) {
                mColWidth[colIndex] = this.mDefaultSizeForMarkRow.x;
                colIndex++;
            }
            
            // Iterator widths are indexed without the mark column, so this index lags colIndex by
            // one when a mark column is present.
            int columnWidthIndex = 0;
            for (; colIndex < mColCount; colIndex++) {
                mColWidth[colIndex] = FormatUtils.backendPixelsToPixelsScaledInt(mGridIterator.getColWidth(columnWidthIndex), getTemplateViewerController());
            
                columnWidthIndex++;
            }
        } else if (mColScenario == 1) {       // spread columns evenly over the content frame
        	Rect contentFrame = getContentFrame();
        	// The remainder goes to the leading columns. A width of 103 over 4 columns gives 26,
        	// 26, 26, 25.
        	int lColWidth = contentFrame.width() / mColCount;
        	int lRemainder = contentFrame.width() % mColCount;

        	for (int i = 0; i < mColCount; i++) {
        		mColWidth[i] = lColWidth;
        	}
        	for (int i = 0; i < lRemainder; i++) {
        		mColWidth[i]++;
        	}
        }

        // Leaves the iterator at its first row for the measurer pass that follows in
        // createMeasurers.
        mGridIterator.firstRow();
    }

    private void hLoadModeAndScenarioProperties() {
        mWidthMode = mGridIterator.widthMode();
        mHeightMode = mGridIterator.heightMode();

        // Outside the info window, fit-to-page mode at the root forces both modes to 0, which also
        // skips the fit adjustments.
        if (templateViewerController.getRootViewerController().isFitToPageMode() && !templateViewerController.isInFitToPageInfoWindow()) {
            mWidthMode = 0;
            mHeightMode = 0;
        }

        if (gridGraphViewerController.getGridGraphMode() == 527) {
            mWidthMode = 0;
            mHeightMode = 0;
        }

        mRowScenario = mGridIterator.rowScenario();
        mColScenario = mGridIterator.colScenario();

        // Check valid fittopage's widthmode
        if (mColScenario == 1 && mWidthMode == 2) {
            mColScenario = 2;
        }
    }
    
}
