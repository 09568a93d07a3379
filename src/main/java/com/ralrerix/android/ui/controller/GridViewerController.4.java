package com.ralrerix.android.ui.controller;
import android.graphics.Point;
import com.ralrerix.android.model.transaction.control.ControlProperty;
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
import java.util.Map;

public class GridViewerController extends IBasicViewerController.DefaultBasicViewerController implements IPopoverControllerRotationDelegate, IMarkRowDelegate, NetworkConnectivityReceiver.NetworkConnectivityListener
{

	private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasuresForColHeaderWhenHidden;
	private GridIterator mGridIterator;
	GridViewer mGridViewer;

	private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderAndData;
	private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForTempResult;
	private ArrayList<LinkedList<GridCellMeasurer>> mGridCellMeasurersForRowHeaderWhenHidden;
	private ArrayList<ArrayList<GridCellMeasurer>> mGridCellMeasurersForColHeader;
	private ArrayList<GridCellMeasurer> mSpanMeasurers;

	private int mColCount;
	private int mColHeaderCount;
	private int mColHeaderHeight;
	int mColScenario;
	private int mDataHeight;
	private int mDataWidth;
	private int mFirstSliceRowCount;
	private int mHiddenColHeaderCount;
	private int mHiddenRowHeaderCount;
	private int mHtmlInGrid;
	private int mImageInGrid;
	private int mRowHeaderCount;
	private int mRowHeaderWidth;
	int mRowScenario;
	private int mTotalRowCount;

	private int[] mColWidthOffset;
	private int[] mRowHeightOffset;
	private int[] mColWidth; // this one is for storing updated col width after
								// pinch zoom
	private int[] mNoPinchZoomColWidth;
	private int[] mRowHeight;

	private boolean mIsTransactionEnabled;
	private HashMap<String, ControlProperty> mMetricPropertyMap;

	private HashMap<String, HashMap<String, ControlProperty>> mAttributePropertyMap;

	protected TemplateViewerController templateViewerController;
	private boolean needResetNoPinchZoomColWidth = false;

	/**
	 * whether the grid column width has been updated
	 */
	private boolean mWidthUpdated;

	/**
	 * Order matters: spanning cells are measured only after every single-span cell has set its row
	 * and column sizes, and offsets are summed last from the final sizes.
	 */
	private void hCreateMeasurers()
	{
		hInitArraysForMeasure();
		hCreateColHeaderMeasurers();
		hCreateRowHeaderAndDataMeasurers();
		hMeasureSpanCells();
		hCalculateWidthHeightInfo();
	}

	private void hInitArraysForMeasure()
	{
		// One extra slot so the last offset holds the total width or height.
		mColWidthOffset = new int[mColCount + 1];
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
		// One temp row per row of the first slice, col headers first.
		for (int i = 0; i < mFirstSliceRowCount; i++)
		{
			mGridCellMeasurersForTempResult.add(new ArrayList<GridCellMeasurer>());
		}
	}

	private void hCreateColHeaderMeasurers()
	{
		if (mGridIterator.showColHeader())
		{
			for (int i = 0; i < mColHeaderCount; i++)
			{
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
					// Every cell goes into the temp rows for framing, but only the first row of a
					// row span is kept and measured.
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
					if (lGridCellMeasurer.mGridCell.mCellDisplayType == 1
							|| (lGridCellMeasurer.mGridCell.mCellDisplayType == 2 && lGridCellMeasurer.mGridCell.isURLShowAsImage))
					{
						mImageInGrid = 1;
					}
					// whether the grid has html web view in it
					if (lGridCellMeasurer.mGridCell.mCellDisplayType == 2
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
					// A column can have fewer hidden header levels than mHiddenColHeaderCount.
					if (i < hiddenColCells.get(j).size())
					{
						// do this check for the hidden empty col headers
						GridCell lGridCell = hiddenColCells.get(j).get(i);
						GridCellMeasurer lGridCellMeasurer = new GridCellMeasurer(lGridCell, this);
						hLoadControlInfoForMeasurer(lGridCellMeasurer);

						// Hidden col header cells are not measured here. Only their spans reach
						// the span pass.
						if (lGridCellMeasurer.mGridCell.rowOffset == 0)
						{
							mGridCellMeasuresForColHeaderWhenHidden.get(i).add(lGridCellMeasurer);
							if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
							{
								mSpanMeasurers.add(lGridCellMeasurer);
							}
						}

						// whether the grid has image in it
						if (lGridCellMeasurer.mGridCell.mCellDisplayType == 1
								|| (lGridCellMeasurer.mGridCell.mCellDisplayType == 2 && lGridCellMeasurer.mGridCell.isURLShowAsImage))
						{
							mImageInGrid = 1;
						}
						// whether the grid has html web view in it
						if (lGridCellMeasurer.mGridCell.mCellDisplayType == 2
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
		// Data rows follow the col header rows in the first slice, so the temp row index is
		// shifted by mColHeaderCount.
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
				mGridCellMeasurersForTempResult.get(mColHeaderCount + i).add(lGridCellMeasurer);
				if (lGridCellMeasurer.mGridCell.rowOffset == 0)
				{
					// Measurers are kept per column by the cell's col, which must be below
					// mColCount.
					mGridCellMeasurersForRowHeaderAndData.get(lGridCellMeasurer.mGridCell.col).add(lGridCellMeasurer);
					if (lGridCellMeasurer.mGridCell.rowSpan > 1 || lGridCellMeasurer.mGridCell.colSpan > 1)
					{
						mSpanMeasurers.add(lGridCellMeasurer);
					}
					updateRowHeightAndColWidth(lGridCellMeasurer, false);
				}
			}

			if (!mGridIterator.showRowHeader())
			{
				// Hidden row header cells are only collected, not measured or given control info.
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
		Point size = hMeasureGridCellMeasurer(gridCellMeasurer);
		if (shouldUpdateRowHeight(gridCellMeasurer))
		{
			// Row and column sizes are indexed directly by the cell's row and col, so those arrays
			// must already cover every index.
			if (size.y > mRowHeight[gridCellMeasurer.mGridCell.row])
			{
				mRowHeight[gridCellMeasurer.mGridCell.row] = size.y;
			}
		}

		// Sizes only ever grow, and only single-column cells in col scenario 2 widen a column.
		if (gridCellMeasurer.mGridCell.colSpan == 1 && mColScenario == 2 && size.x > mColWidth[gridCellMeasurer.mGridCell.col])
		{
			mColWidth[gridCellMeasurer.mGridCell.col] = size.x;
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

	/**
	 * Returns -1 for a column past the end of the array. A negative column is not checked.
	 */
	public int getNoPinchZoomColWidth(int col)
	{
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

		// Only single-row cells set a row height. Outside row scenario 2, image cells in data rows
		// do not make their row taller.
		return (gridCell.rowSpan == 1
				&& (mRowScenario == 2 || gridCell.row < mColHeaderCount || (gridCell.mCellDisplayType != 1 && !(gridCell.mCellDisplayType == 2 && gridCell.isURLShowAsImage))));
	}

	private void hMeasureSpanCells()
	{
		int lCount = mSpanMeasurers.size();
		for (int i = 0; i < lCount; i++)
		{
			GridCellMeasurer lGridCellMeasurer = mSpanMeasurers.get(i);
			hMeasureSpanCell(lGridCellMeasurer);
		}
		mSpanMeasurers.clear();
	}

	/**
	 * Grows the rows or columns under a spanning cell until their sum fits the cell, and returns
	 * whether anything grew. It runs after all single cells are measured, so it adds only the
	 * shortfall. Example: 10 pixels short over a span of 3 gives quotient 3 and remainder 1, so
	 * the rows grow by 4, 3 and 3.
	 */
	private boolean hMeasureSpanCell(GridCellMeasurer iGridCellMeasurer)
	{
		boolean lUpdated = false;
		Point lSize = hMeasureGridCellMeasurer(iGridCellMeasurer);

		if (iGridCellMeasurer.mGridCell.rowSpan > 1 && (mRowScenario == 2 || iGridCellMeasurer.mGridCell.row < mColHeaderCount))
		{
			int lTotalHeight = mRowHeight[iGridCellMeasurer.mGridCell.row];
			for (int j = 1; j < iGridCellMeasurer.mGridCell.rowSpan; j++)
			{
				lTotalHeight += mRowHeight[iGridCellMeasurer.mGridCell.row + j];
			}

			if (lSize.y > lTotalHeight)
			{
				lUpdated = true;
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

		if (iGridCellMeasurer.mGridCell.colSpan > 1 && mColScenario == 2)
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

	/**
	 * Adds onto the current totals rather than assigning them.
	 */
	private void hCalculateWidthHeightInfo()
	{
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

		for (int i = mColHeaderCount; i < mFirstSliceRowCount; i++)
		{
			mDataHeight += mRowHeight[i];
		}

		// Offsets are prefix sums with one more slot than columns. Example: widths 50 and 80 give
		// offsets 0, 50 and 130.
		mColWidthOffset[0] = 0;
		for (int i = 0; i < mColCount; i++)
		{
			mColWidthOffset[i + 1] = mColWidthOffset[i] + mColWidth[i];
		}

		mRowHeightOffset[0] = 0;
		for (int i = 0; i < mFirstSliceRowCount; i++)
		{
			mRowHeightOffset[i + 1] = mRowHeightOffset[i] + mRowHeight[i];
		}
	}

	/**
	 * Every cell of the first slice, continuation cells included, is walked in row order. The
	 * temporary rows are cleared afterwards, so this can only run once per measure pass.
	 */
	private void hSetFrameForMeasurers()
	{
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
				// Continuation cells of a row span get no frame, but their width still advances x
				// so later cells stay aligned.
				if (lMeasurer.mGridCell.rowOffset == 0)
				{
					for (int k = lMeasurer.mGridCell.row + 1, m = 1; m < lMeasurer.mGridCell.rowSpan; m++, k++)
					{
						lHeight += mRowHeight[k];
					}

					lMeasurer.setFrame(lStartX, lStartY, lStartX + lWidth, lStartY + lHeight);
				}
				lStartX += lWidth;

				// The cell ends at the last row header column. With locked row headers the data
				// starts again at x 0 in its own pane.
				if (mGridIterator.mLockRowHeaders && lMeasurer.mGridCell.col + lMeasurer.mGridCell.colSpan == mRowHeaderCount)
				{
					lStartX = 0;
				}
			}
			lStartX = 0;
			lStartY += mRowHeight[i];

			// With locked col headers the first data row starts again at y 0, below the frozen
			// header pane.
			if (mGridIterator.mLockColHeaders && i == mColHeaderCount - 1)
			{
				lStartY = 0;
			}
		}

		mGridCellMeasurersForTempResult.clear();
	}

	private Point hMeasureGridCellMeasurer(GridCellMeasurer iGridCellMeasurer)
	{
		Point lPoint = new Point(0, 0);

		// If the wordwrap style is enabled, then we have to layout the cell with the given col width constraint. Col width can get bigger as we measure more cells.
		// If the wrap style is disabled, then we can always layout the cell with a large col width constraint, which gives us a deterministic result.

		if (iGridCellMeasurer.mGridCell.mCellFormats.mIsWordwrap && (mColScenario == 3 || mColScenario == 1))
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
		if (!mIsTransactionEnabled || !measurer.mGridCell.isEditable || measurer.mGridCell.isSubtotal)
			return;

		if (measurer.mGridCell.mCellType == 1)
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
		else if (measurer.mGridCell.mCellType == 2)
		{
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

			if (!match)
			{
				// then search the other columns of the same row for the matching metric
				for (int colIndex = 0; colIndex < mGridCellMeasurersForRowHeaderAndData.size(); colIndex++)
				{
					if (colIndex == measurer.mGridCell.col)
						continue;

					LinkedList<GridCellMeasurer> column = mGridCellMeasurersForRowHeaderAndData.get(colIndex);
					// Columns later than this cell may not hold this row yet, so an index of -1 or
					// one past the end is skipped.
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

}
