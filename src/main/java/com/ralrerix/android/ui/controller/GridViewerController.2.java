package com.ralrerix.android.ui.controller;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWNode;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.transaction.IMarkRowDelegate;
import com.ralrerix.android.ui.controller.transaction.IPopoverControllerRotationDelegate;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.ui.view.grid.GridCellMeasurer;
import com.ralrerix.android.ui.view.grid.GridIterator;
import com.ralrerix.android.ui.view.grid.GridViewer;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener 
{
	/* ===========================================================
	 * Member variables
	 * =========================================================== */
/***
 * MACROS to mark mGridUpdateLevel :
 */
       static final int GridUpdate_LEVEL_NONE = 0;
       static final int GridUpdate_LEVEL_SIZE = 1; 
       static final int GridUpdate_LEVEL_ALL = 2;
/**
 * RW Node, will be concrete subclass of RWGrid (like RWGridImpl)
 */
	protected RWNode rwNode;

/**
 * GridGraphViewerController
 */
	protected GridGraphViewerController gridGraphViewerController;
	
/**
 * returned by getActualFrame, synchronized to the viewer in syncActualFrameToViewer
 */
	protected RectF actualFrame;
	
/**
 * commander
 */
	protected Commander commander;
	
	
/**
 * TemplateViewerController
 */
	protected TemplateViewerController templateViewerController;
	
/**
 * GridViewer
 */
	GridViewer mGridViewer;

/**
 * Row/Column scenario
 */
	int mRowScenario;
	int mColScenario;

/**
 * if RW node grid updated, it force to UpdateGrid
 * 0: no need to updateGrid
 * 1: need updateGridFrame
 * 2: need full updateGrid
 */
	int mGridUpdateLevel;

/**
 * GridIterator	
 */
	private GridIterator mGridIterator;
	private GridIterator mIncrementalGridIterator; //when fetching more data
	
/**
 * widths and heights
 */
	private int mRowHeaderWidth;
	private int mColHeaderHeight;
	private int mDataWidth;
	private int mDataHeight;
	private int[] mRowHeight;
	private int[] mRowHeightOffset;
	private int[] mColWidth;
	private int[] mColWidthOffset;
	private int mColCount;
	private int mColHeaderCount;
	private int mRowHeaderCount;
	
/**
 * Measurers for row-header and data areas, one list per column.
 * Measurers spanning more than 1 row or column are also kept in mSpanMeasurers.
 */
	private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
	private ArrayList<GridCellMeasurer> mSpanMeasurers;
	private boolean mHandlingGridMeasurers;
	/**
	 * Measurers for temporary result, grouped by row, used to set the frames of new measurers.
	 */
	private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForTempResult;
	private int mNewRowCount;
	private int mFirstRowIndex;
	private int mLastRowIndex; 
	private int mLastRowIndexMeasured;
	private boolean mWidthUpdated;
	
	
	/**
	 * Border drawable for the grid container
	 */
	private BorderDrawable mGridContainerBorder;
	
	/**
	 * Border drawable for the grid
	 */
	private BorderDrawable mGridBorder;
	
	/**
	 * Last known scale ratio, to detect scale changes and force a full grid update
	 */
	private float mOldScaleRatio;
	
	/**
	 * Whether transactions are enabled
	 */
	private boolean mIsTransactionEnabled;
	
	/**
	 * Indicate whether change needs to be marked
	 */
	private boolean mShouldMarkChange;
	
	/**
	 * Indicate whether row needs to be marked
	 */
	private boolean mShouldMarkRow;
	
	/**
	 * Default size for mark row
	 */
	private Point mDefaultSizeForMarkRow;
	
	public GridActionPopoverController mActionPopoverController;

	/**
	 * If auto refresh is on or off
	 */
	private boolean mIsAutoRefresh = false;
	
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
		if (mGridIterator == null)
		{
			if (completionRunnable != null)
			{
				completionRunnable.run();
			}
		}
		else
		{
			loadNonSharedProperties();
			// With an invalid frame no update is done, but the completion runnable still runs so
			// callers waiting on rotation are released.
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
	
			// Popovers are rotated after the grid update has been started, whatever level it used.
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
		
		int lOldRowScenario = mRowScenario;
		int lOldColScenario = mColScenario;
		mGridUpdateLevel = GridUpdate_LEVEL_SIZE ;
		hLoadModeAndScenarioProperties();
		
		// Any change of row or column scenario forces a full update, and so does column scenario 1
		// on either side of the change; otherwise a rotation only resizes.
		if (lOldRowScenario != mRowScenario || lOldColScenario != mColScenario
				|| lOldColScenario == 1 || mColScenario == 1)
			mGridUpdateLevel = GridUpdate_LEVEL_ALL;
		
		// The frame is copied, so later changes to actualFrame do not write back into the grid
		// graph controller's frame.
		actualFrame = new RectF(gridGraphViewerController.getGridFrame());
	}

  /**
	 * doGridUpdate(rotate): do gridUpdate after notification of rotating
	 * @param completionRunnable
     * @return the update level that was applied
     */	
    private int doGridUpdate(Runnable completionRunnable)
    {
        int lGridUpdateLevel;
        if (isEmptyGrid()) {
            if (completionRunnable != null) {
                completionRunnable.run();
            }
            lGridUpdateLevel = GridUpdate_LEVEL_NONE;
        }
        else {
            // A changed scale ratio invalidates every measured size, so it overrides a SIZE level
            // with a full update.
            if (mOldScaleRatio != templateViewerController.getScaleRatio()) {
                mGridUpdateLevel = GridUpdate_LEVEL_ALL;
                mOldScaleRatio = templateViewerController.getScaleRatio();
            }

            gridGraphViewerController.syncActualFrameToViewer(mGridViewer, actualFrame);
            // The pending level is read into a local and cleared before acting on it, so the next
            // rotation starts from NONE whichever branch runs.
            lGridUpdateLevel = mGridUpdateLevel;
            mGridUpdateLevel = GridUpdate_LEVEL_NONE;

            if (lGridUpdateLevel == GridUpdate_LEVEL_SIZE) {
                updateGridFrame();
                if (completionRunnable != null) {
                    completionRunnable.run();
                }
            }
            else if (lGridUpdateLevel == GridUpdate_LEVEL_ALL) {
                // On a full update the completion runnable is not run here; it is handed to
                // handleEvent under the ROTATE_COMPLETION_RUNNABLE key. Every other branch runs it
                // directly.
                HashMap<String, Object> eventInfo = null;
                if (completionRunnable != null) {
                    eventInfo = new HashMap<String, Object>();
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
		// Each border is created only once; the container border only when no viz container is
		// used.
		if ( (mGridContainerBorder == null) && (!templateViewerController.needVizContainer()))
        {
            mGridContainerBorder = new BorderDrawable(mGridViewer.getContext());
			updateGridContainerBorderInfo();
        }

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
		RectF lActualFrame = getActualFrame(); 
		
		Rect lFrame = new Rect(0, 0, (int)(lActualFrame.width()), (int)(lActualFrame.height()));
		lFrame.left += getTotalLeftBorderWidth();
		lFrame.top += getTotalTopBorderWidth();
		lFrame.right -= getTotalRightBorderWidth();
		lFrame.bottom -= getTotalBottomBorderWidth();

        // Lock row header
		int lRowHeaderFrameWidth = Math.min(getRowHeaderWidth(), lFrame.width());
		// An unlocked row header scrolls with the data, so it takes no fixed width from the
		// visible data area. Example: a 400 wide frame with 2 pixel borders leaves 396; a locked
		// 120 wide header leaves 276 for data.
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
		
		int lWidth = (int)(lActualFrame.width());
		if(!templateViewerController.needVizContainer())
			lWidth -= mGridContainerBorder.getLeftBorderWidth()+mGridContainerBorder.getRightBorderWidth();
		
		int lHeight = (int)(lActualFrame.height());
		if(!templateViewerController.needVizContainer())
			lHeight -= mGridContainerBorder.getTopBorderWidth()+mGridContainerBorder.getBottomBorderWidth();
		
		// The border frame is the smaller of the space left inside the container border and the
		// full grid plus its own border. Example: 300 available against 120 header + 400 data + 2
		// border gives 300.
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
		Rect lFrame = GetGridBorderViewFrame();
		// Same size as the view frame, moved to the origin.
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
	// Gives an empty string when there is no node; otherwise the node is cast to RWGridImpl.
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
		mSpanMeasurers = new ArrayList<GridCellMeasurer>();
		
		mGridCellMeasurersForTempResult = new ArrayList<ArrayList<GridCellMeasurer>>();
		for (int i=0; i < mNewRowCount; i++)
			mGridCellMeasurersForTempResult.add(new ArrayList<GridCellMeasurer>());
	}
	
	private void hCreateRowHeaderAndDataNewMeasurersAtEnd()
	{
		int lRowCount = mNewRowCount;
		ArrayList<GridCell> lCellList;
		int i, j, iColSize;
		for (i=0; i < lRowCount; i++)
		{
			
			lCellList = mIncrementalGridIterator.getCellsForCurrentRow();
			// The loop can stop before mNewRowCount rows if the iterator runs out.
			if (lCellList == null)
				break;
			
			// The first mColHeaderCount rows of the incremental iterator repeat the column
			// headers, which already have measurers, so their temp row lists stay empty.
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
					// Only the piece at a cell's origin row is registered per column and in the
					// span list; continuation pieces of a row span go only into the temp result,
					// where they still take up horizontal space when frames are set.
					if (lGridCellMeasurer.mGridCell.rowOffset == 0)
					{
						mGridCellMeasurersForRowHeaderAndData.get(lGridCellMeasurer.mGridCell.col).add(lGridCellMeasurer);
						if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
							mSpanMeasurers.add(lGridCellMeasurer);
						updateRowHeightAndColWidth(lGridCellMeasurer, true);
					}
				}
			}
			if (!mIncrementalGridIterator.nextRow())
				break;
		}
	}
	
	private void hCreateRowHeaderAndDataNewMeasurersAtFront()
	{
		int lRowCount = mNewRowCount;
		ArrayList<GridCell> lCellList;
		int i, j, iColSize;
		// New measurers are gathered per column first, then put in front of the existing ones.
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
			// Walking backwards with addFirst keeps the new rows in order: temp [a, b, c] becomes
			// [a, b, c, old...].
			for (j = iColSize - 1; j >= 0; j--)
				lMeasurerColumn.addFirst(lTempColumn.get(j));
		}
	}
	
	private void hCalculateWidthHeightInfoForNewMeasurers()
	{
		int i;
        
        mRowHeaderWidth = 0;
        for (i = 0; i < mRowHeaderCount; i++)
            mRowHeaderWidth += mColWidth[i];
        
        mColHeaderHeight = 0;
        for (i = 0; i < mColHeaderCount; i++)
            mColHeaderHeight += mRowHeight[i];

        mDataWidth = 0;
        for (i = mRowHeaderCount; i < mColCount; i++)
            mDataWidth += mColWidth[i];

        // mDataHeight is not reset here: only the appended data rows are added. mNewRowCount
        // counts the repeated column header rows too, so they are skipped. Example: mLastRowIndex
        // 50, 1 header row, 51 new rows adds heights at indexes 51 to 100.
        for (i = mLastRowIndex + mColHeaderCount; i < mLastRowIndex + mNewRowCount; i++)
            mDataHeight += mRowHeight[i];

        mColWidthOffset[0] = 0;
        // Prefix sums, so mColWidthOffset needs mColCount + 1 slots. Example: widths 80, 60, 40
        // give offsets 0, 80, 140, 180.
        for (i = 0; i < mColCount; i++) {
            mColWidthOffset[i+1] = mColWidthOffset[i] + mColWidth[i];
        }

        mRowHeightOffset[0] = 0;
        // mRowHeightOffset needs at least mLastRowIndex + mNewRowCount + 1 slots.
        for (i = 0; i < mLastRowIndex + mNewRowCount; i++) {
            mRowHeightOffset[i+1] = mRowHeightOffset[i] + mRowHeight[i];
        }
	}
	
	private void hCalculateWidthHeightInfoForImageCallBack()
	{
		int i;
        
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
        // Unlike the incremental version, this rebuilds every total from scratch over all rows
        // measured so far.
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
		hInitArraysForNewMeasure();
		//create Measurers
		if (atEnd)
			hCreateRowHeaderAndDataNewMeasurersAtEnd();
		else
			hCreateRowHeaderAndDataNewMeasurersAtFront();
		hMeasureSpanCells();
		
		// Totals are recalculated only when appending rows that lie at or beyond
		// mLastRowIndexMeasured; prepended rows leave them unchanged.
		if (atEnd && mLastRowIndex >= mLastRowIndexMeasured)
			hCalculateWidthHeightInfoForNewMeasurers();
	}
	
	private void hSetFrameForNewMeasurers(boolean atEnd)
	{	
		int lStartX = 0;
		int lStartY = 0;
		int i, j, iRowSize, iColSize, k, l;
		GridCellMeasurer lMeasurer;
		
		
		int lStartRow;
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
		// Temp row i holds absolute row i + lStartRow, which is why the y step below indexes
		// mRowHeight that way.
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
				lHeight = mRowHeight[lMeasurer.mGridCell.row];
				// A continuation piece of a row span gets no frame, but its width still advances x
				// so later cells in the row land after it.
				if (lMeasurer.mGridCell.rowOffset == 0) {
					for (k = lMeasurer.mGridCell.row + 1, l=1; l < lMeasurer.mGridCell.rowSpan; l++, k++)
						lHeight += mRowHeight[k];
					// set frame
					lMeasurer.setFrame(lStartX, lStartY, lStartX + lWidth, lStartY + lHeight);
				}
				lStartX += lWidth;
			}
			lStartX = 0;
			lStartY += mRowHeight[i + lStartRow];
        }
		
        // Cleared so the next fetch starts from an empty temp result.
        mGridCellMeasurersForTempResult.clear();
	}
	
	private void createNewMeasurers(boolean atEnd)
	{
		// The incremental iterator starts at the current last row when appending, or 50 rows
		// before the first row when prepending.
		mIncrementalGridIterator = new GridIterator((RWGrid)rwNode, atEnd ? mLastRowIndex : mFirstRowIndex - 50, this);
		mNewRowCount = mIncrementalGridIterator.getRowCount();
		mIncrementalGridIterator.firstRow();
		hCreateNewMeasurers(atEnd);
		// Frames are set before the row indexes advance, because hSetFrameForNewMeasurers reads
		// the old mLastRowIndex and mFirstRowIndex.
		hSetFrameForNewMeasurers(atEnd);
		if (atEnd) {
			// The fetched row count includes the repeated column header rows, so they are
			// subtracted. Example: 51 rows with 1 header row moves the index by 50.
			mLastRowIndex += (mNewRowCount - mColHeaderCount);
			if (mLastRowIndex > mLastRowIndexMeasured) 
				mLastRowIndexMeasured = mLastRowIndex;
		}
		else
			mFirstRowIndex -= (mNewRowCount - mColHeaderCount);
	}
	
	private void handleGridDataResponse(String response, boolean atEnd)
	{
		try {
			updateRWGridWithJSON(response);
			createNewMeasurers(atEnd);
			// If widths changed while measuring, frames of all measurers are recomputed, not just
			// the new ones.
			if(mWidthUpdated)
				updateAllMeasurersFrame();
			mGridViewer.updateViewsForCurrentWindow();
			// The flag is cleared only after every step succeeds; an exception skips straight to
			// the print.
			mHandlingGridMeasurers = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
