/*
 * Walks an RWGrid row by row and turns each display row into a list of GridCell objects. A display
 * row is either a column header row or a body row. Callers position the iterator with firstRow,
 * nextRow or moveToRow and then call getCellsForCurrentRow, which uses mRowIndex to choose the
 * header builder or the body builder. Each move also moves the RWGrid's own row and column
 * cursors, so the iterator and the grid share position state and must be moved only through this
 * class. doInit reads the display flags and builds pools of formats and paints indexed by cell
 * style. Every built cell takes its formatting from those pools by style index.
 */
package com.ralrerix.android.ui.view.grid;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.model.RWGridCellValue;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.ui.BorderDrawable;
import com.ralrerix.android.ui.controller.GridViewerController;
import com.ralrerix.android.ui.controller.TemplateViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.utils.TextFontUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is an interface for Grid Data Model which provides iterator to
 * iterate over the grid
 *
 */
public class GridIterator {
    /**
     * Source model for every count, title, header and cell value; when null, the count methods
     * return 0 and doInit is never run.
     */
    public RWGrid mRWGrid;

    /**
     * Supplies the mark-row setting, the template controller used for pixel scaling and the
     * context used for loading typefaces.
     */
    public GridViewerController mGridViewerController;

    public boolean mLockRowHeaders;

    public boolean mLockColHeaders;

    public boolean mMergeRowHeaders;

    public boolean mMergeColHeaders;

    /**
     * One GridCellFormats per grid cell style, at the same index as the style; cells built here
     * hold references to these pooled objects rather than copies.
     */
    public ArrayList<GridCellFormats> mCellFormatsPool;

    /**
     * TextPaint objects built from mCellFormatsPool, one per index in the same order, so both
     * pools are read with the same style index.
     */
    public ArrayList<TextPaint> mTextPaintPool;

    /**
     * Added to the row number of body cells and of the empty column header placeholders so that
     * rows of later pages get their absolute position.
     */
    private int mRowOffset;

    /**
     * Current display row, counting the column header rows first; for example, with 2 header rows,
     * display row 2 is the first data row.
     */
    private int mRowIndex;

    /**
     * Set by getCellsInColumnRange and reset to -1 by doInit.
     */
    private int mStartColumn;

    private int mEndColumn;

    /**
     * Cached from RWGrid.showRowHeader in doInit; the counts and builders use this copy, not the
     * live grid value.
     */
    private boolean mShowRowHeaders;

    private boolean mShowColHeaders;

    /**
     * Cached result of getShowExtraColumn; getRowHeaderCount and both needExtraColumn checks
     * depend on it, so doInit must set it before mRowHeaderCount.
     */
    private boolean mShowExtraColumn;

    // number of cells made up by row headers
    private int mRowHeaderCount;

    /**
     * Number of extra header rows taken up so far by column titles that span more than one row;
     * subtracting it from mRowIndex gives the index of the column title to draw.
     */
    private int mColTitleRowSpanAccumulator;

    /**
     * How many rows of the current multi-row column title have been drawn; it is passed into the
     * title cell and returns to 0 once the title's row span is used up.
     */
    private int mColTitleCurrentRowSpanTimes;

    /**
     * doInit resets mRowOffset to 0, so the offset must be assigned after doInit has run, as it is
     * here.
     */
    public GridIterator(RWGrid iRWGrid, int iRowOffset, GridViewerController gridViewerController) {
        mRWGrid = iRWGrid;
        mGridViewerController = gridViewerController;
        if (null != mRWGrid) {
            doInit();
        }
        mRowOffset = iRowOffset;
    }

    /**
     * Same as the main constructor with a row offset of 0.
     */
    public GridIterator(RWGrid iRWGrid, GridViewerController gridViewerController) {
        this(iRWGrid, 0, gridViewerController);
    }

    /**
     * Rebuilds both pools and the cached flags from the current grid; doInit also returns
     * mRowIndex, both span counters and mRowOffset to 0.
     */
    public void reInit() {
        mCellFormatsPool.clear();
        mTextPaintPool.clear();
        if (null != mRWGrid) {
            doInit();
        }
    }

    /**
     * @return true if the underlying grid is valid
     */
    public boolean isValidGrid() {
        return mRWGrid.isValid();
    }

    /**
     * @return total count of Rows for a grid i.e from all its pages
     */
    public int getTotalRowCount() {
        // Adds the visible column header rows to the data rows of all pages; the data part comes
        // from RWGrid.getTotalRowCount.
        return (null == mRWGrid) ? 0 : (mRWGrid.getTotalRowCount() + getColHeaderCount());
    }

    /**
     * @return count of Rows for a grid i.e corresponding to the current page of
     * the grid
     */
    public int getRowCount() {
        // Adds the visible column header rows to the data rows of the current page only.
        return (null == mRWGrid) ? 0 : (getRowDataCount() + getColHeaderCount());
    }

    /**
     * @return count of Columns of the grid
     */
    public int getColCount() {
        // Adds the visible row header columns, including any mark-row column, to the data columns.
        return (null == mRWGrid) ? 0 : (getColDataCount() + getRowHeaderCount());
    }

    // return the row header width of the grid, regardless of the display settings
    public int getHiddenRowHeaderCount() {
        return (null == mRWGrid) ? 0 : mRWGrid.getRowHeaderWidth();
    }

    //get the RowHeaderCount according to the property of "Display Row Title" set in grid properly.
    public int getRowHeaderCount() {
        // Starts from the row header width and drops one column unless the extra title column is
        // needed, then adds one column for the mark-row cell. For example, width 3 with no extra
        // column and row marking on gives 3 - 1 + 1 = 3.
        if (null == mRWGrid || !mShowRowHeaders) {
            return 0;
        }
        int lRowHeaderExtra = mRWGrid.getRowHeaderWidth()
                + (needExtraColumnInRowTitle() ? 0 : -1);
        return lRowHeaderExtra + (mGridViewerController.shouldMarkRow() ? 1 : 0);
    }

    //get Hidden Col Header Count
    public int getHiddenColHeaderCount() {
        // Ignores mShowColHeaders, but a grid with no column header rows still reports one row
        // when getRowHeaderCount is above zero. getRowHeaderCount does depend on mShowRowHeaders.
        if (null == mRWGrid) {
            return 0;
        }

        int lColHeaderCount = mRWGrid.getColHeaderCount();
        if (0 == lColHeaderCount && 0 < this.getRowHeaderCount()) {
            lColHeaderCount = 1;
        }
        return lColHeaderCount;
    }

    //get the ColHeaderCount according to the property of "Display Column Title" set in grid properly.
    public int getColHeaderCount() {
        // Returns 0 when column headers are hidden. If the grid has no column header rows but has
        // row headers, it returns 1, so the row titles still get a header row to sit in.
        if (null == mRWGrid || !mShowColHeaders) {
            return 0;
        }

        int lColHeaderCount = mRWGrid.getColHeaderCount();
        if (0 == lColHeaderCount && 0 < mRWGrid.getRowHeaderWidth()) {
            lColHeaderCount = 1;
        }
        return lColHeaderCount;
    }

    /**
     * @return count of Rows of the grid excluding row Header title rows
     */
    public int getRowDataCount() {
        return (null == mRWGrid) ? 0 : mRWGrid.getRowCount();
    }

    /**
     * @return count of Cols of the grid excluding column Header title rows
     */
    public int getColDataCount() {
        return (null == mRWGrid) ? 0 : mRWGrid.getColCount();
    }

    /**
     * @return count of row titles
     */
    public int getRowTitleCount() {
        return (null == mRWGrid) ? 0 : mRWGrid.getRowTitleCount();
    }

    /**
     * @return count of column titles
     */
    public int getColTitleCount() {
        return (null == mRWGrid) ? 0 : mRWGrid.getColTitleCount();
    }

    /**
     * @return the Row Header Title at the given index
     */
    public RWGridTitle getRowTitle(int index) {
        return (null == mRWGrid) ? null : mRWGrid.getRowTitle(index);
    }

    /**
     * @return the Col Header Title at the given index
     */
    public RWGridTitle getColTitle(int index) {
        return (null == mRWGrid) ? null : mRWGrid.getColTitle(index);
    }

    /**
     * Moves iterator to first row in the grid
     *
     * @return true if row exists; false otherwise.
     */
    public boolean firstRow() {
        // Resets both the iterator's row and the grid's row and column cursors; returns false for
        // a grid that has no rows to display.
        mRowIndex = 0;
        mRWGrid.firstColumn();
        mRWGrid.firstRow();
        return mRowIndex < getRowCount();
    }

    /**
     * Moves iterator to the next row in the grid
     *
     * @return true if row exists; false otherwise.
     */
    public boolean nextRow() {
        // The grid's data cursor advances only once mRowIndex is past the header rows. With 2
        // header rows, rows 1 and 2 leave the grid on its first data row, which display row 2
        // shows, and row 3 moves the grid to its second data row.
        mRowIndex++;
        mRWGrid.firstColumn();
        if (mRowIndex > getColHeaderCount()) {
            mRWGrid.nextRow();
        }
        return mRowIndex < getRowCount();
    }

    /**
     * Moves iterator to row at the specified position
     *
     * @return true if row exists; false otherwise.
     */
    public boolean moveToRow(int iRowIndex) {
        // A row inside the header leaves the grid's row cursor where it was. A body row maps to
        // data row mRowIndex minus the header count, so with 2 header rows display row 5 moves the
        // grid to data row 3.
        mRowIndex = iRowIndex;
        mRWGrid.firstColumn();
        if (mRowIndex >= getColHeaderCount()) {
            mRWGrid.moveToRow(mRowIndex - getColHeaderCount());
        }
        return mRowIndex < getRowCount();
    }

    public RWGrid getRWGrid() {
        return mRWGrid;
    }

    /**
     * @return true if the grid has no data rows and no data columns; otherwise return false.
     */
    public boolean isEmptyData() {
        // True only when both counts are 0; a grid with rows but no data columns is not treated as
        // empty.
        return getRowDataCount() == 0 && getColDataCount() == 0;
    }

    public boolean showExtraColumn() {
        return mShowExtraColumn;
    }

    public int widthMode() {
        return mRWGrid.widthMode();
    }

    public int heightMode() {
        return mRWGrid.heightMode();
    }

    public int rowScenario() {
        return mRWGrid.rowScenario();
    }

    public int colScenario() {
        return mRWGrid.colScenario();
    }

    /**
     * True when the extra column is shown and any row or column titles exist. It is also true when
     * there are no row titles and at least one column header row remains after discounting one row
     * when metrics are in the column header. When false, getRowHeaderCount drops one column and
     * the body builder skips header cells that have no title.
     */
    public boolean needExtraColumnInRowTitle() {
        return mShowExtraColumn && (mRWGrid.getRowTitleCount() > 0 || mRWGrid.getColTitleCount() > 0)
                || (getRowTitleCount() == 0 && getColHeaderCount() - (mRWGrid.hasMetricsInColumnHeader() ? 1 : 0) > 0);
    }

    /**
     * Requires locked column headers, the extra column, and both row and column titles. When true,
     * the body and hidden row header builders widen the last row header cell by one column to fill
     * the extra column.
     */
    public boolean needExtraColumnInRowHeader() {
        return mRWGrid.lockColHeader() && mShowExtraColumn && mRWGrid.getRowTitleCount() > 0 && mRWGrid.getColTitleCount() > 0;
    }

    /**
     * @return an Array of GridCells that form the Header Row of the Grid for the current page
     */
    public ArrayList<GridCell> getHeaderRowArray() {
        // List of GridCells that form the result
        ArrayList<GridCell> lCellResult = null;
        // Returns null, not an empty list, when there is no grid or the column headers are hidden.
        // Otherwise the result starts as an empty list that later steps fill from column 0.
        if (null == mRWGrid) {
            // no header row if there is no grid
            return null;
        } else if (!mShowColHeaders) {
            // no header row if column headers are hidden
            return null;
        } else {
            lCellResult = new ArrayList<>();
        }

        int lColumnIndex = 0;

        // The mark-row cell takes column 0, so every title and header cell in this row starts one
        // column further right.
        if (mGridViewerController.shouldMarkRow()) {
            // create the cell to put the select icon
            createMarkRowCell(true, lCellResult);

            lColumnIndex++;
        }

        if (mShowRowHeaders) {
            // Creating the cells from the RowTitles
            int lRowTitleCount = getRowTitleCount();
            // lColTitleIndex starts as the current row and is later read only as a flag: -1 means
            // that no column title cell is drawn in this row.
            int lColTitleCount = getColTitleCount();
            int lRowTitleNeeded = lRowTitleCount;
            int lColTitleIndex = mRowIndex;
            // Java assertions run only when enabled, so this check does not stop the build in
            // normal runs.
            assert (mRowIndex <= lColTitleCount);

            boolean lColTitleLastCellFromRowTitle = false;
            int lColTitleLastCellFormCount = 1;
            // Without the extra column there is no free corner cell, so one of three layouts
            // chooses what fills the slot next to the row titles. If the last metric unit is in
            // the row header, the last row title slot is given up to the column title. If metrics
            // are in the column header and there is one column title, no column title is drawn.
            // Otherwise the trailing row titles move into that slot.
            if (!mShowExtraColumn) {
                if (mRWGrid.hasMetricsInRowHeader() && mRWGrid.lastMetricUnitInRowHeader()) {
                    if (lColTitleCount > 0) {
                        --lRowTitleNeeded;
                    }
                } else if (mRWGrid.hasMetricsInColumnHeader() && lColTitleCount == 1) {
                    lColTitleIndex = -1;
                } else {
                    --lRowTitleNeeded;
                    if (lRowTitleCount >= 2) {
                        RWGridTitle lastRowTitle = mRWGrid.getRowTitle(lRowTitleCount - 1);
                        // Trailing row titles that share the last title's id are grouped together.
                        // For ids A, B, B the count of plain titles drops from 3 to 1 (A), and the
                        // two B cells form the group drawn at the end; the loop stops at the first
                        // id that differs.
                        for (int i = lRowTitleCount - 2; i >= 0; --i) {
                            RWGridTitle lRowTitle = mRWGrid.getRowTitle(i);
                            if (lastRowTitle.getId().equals(lRowTitle.getId())) {
                                --lRowTitleNeeded;
                                ++lColTitleLastCellFormCount;
                            } else {
                                break;
                            }
                        }
                    }
                    // The grouped row titles replace the column title only on the last column
                    // title row, or on any row when there are no column titles. Earlier header
                    // rows draw the column title in that slot instead.
                    if ((mRowIndex >= lColTitleCount - 1 || lColTitleCount == 0) && lRowTitleCount > 0) {
                        lColTitleIndex = -1;
                        lColTitleLastCellFromRowTitle = true;
                    }
                }
            }
            // Plain row titles are laid out left to right. Each cell advances lColumnIndex by its
            // column span, so cells that follow start after the whole span.
            for (int i = 0; i < lRowTitleNeeded; i++) {
                RWGridTitle lRowTitle = mRWGrid.getRowTitle(i);
                GridCell lGridCell = new GridCell(
                        GridCell.CellCategoryTitle, mRowIndex, lColumnIndex,
                        lRowTitle.getRowSpan(), lRowTitle.getColSpan(), mRowIndex,
                        lRowTitle.getName(), lRowTitle.getActionType(),
                        lRowTitle.getBaseFormType(), null, -1, -1, -1);
                lGridCell.id = lRowTitle.getId();
                lGridCell.formId = lRowTitle.getFormID();
                setGridCellFormats(lGridCell, lRowTitle.getCSSIndex());
                lCellResult.add(lGridCell);
                lColumnIndex += lRowTitle.getColSpan();
            }
            // Draws the grouped trailing row titles. The span counters are updated here in the
            // same way as for column titles, so a multi-row title keeps the following rows in
            // step.
            if (lColTitleLastCellFromRowTitle) {
                for (int i = 0; i < lColTitleLastCellFormCount; ++i) {
                    RWGridTitle lRowTitle = mRWGrid.getRowTitle(lRowTitleCount - lColTitleLastCellFormCount + i);
                    GridCell lGridCell = new GridCell(
                            GridCell.CellCategoryTitle, mRowIndex, lColumnIndex,
                            lRowTitle.getRowSpan(), lRowTitle.getColSpan(), mColTitleCurrentRowSpanTimes, lRowTitle.getName(),
                            lRowTitle.getActionType(), lRowTitle.getBaseFormType(), null,
                            -1, -1, -1);
                    lGridCell.id = lRowTitle.getId();
                    lGridCell.formId = lRowTitle.getFormID();
                    setGridCellFormats(lGridCell, lRowTitle.getCSSIndex());
                    lCellResult.add(lGridCell);
                    lColumnIndex += lRowTitle.getColSpan();
                    ++mColTitleCurrentRowSpanTimes;
                    // Example with a row span of 2: the first row sets the counter to 1, which is
                    // below 2, so the accumulator grows. The next row then maps back to the same
                    // title and the counter reaches 2, which resets it to 0. This depends on each
                    // header row being built once, in order from row 0, after doInit.
                    if (mColTitleCurrentRowSpanTimes < lRowTitle.getRowSpan()) {
                        ++mColTitleRowSpanAccumulator;
                    } else {
                        mColTitleCurrentRowSpanTimes = 0;
                    }
                }
            } else if (lColTitleIndex != -1) {
                // Subtracts the rows already taken by multi-row titles. With one title spanning 2
                // rows, display row 2 gives 2 - 1 = 1, which is the second column title.
                int lRowIndex = mRowIndex - mColTitleRowSpanAccumulator;
                // Display Column Titles
                if (lRowIndex < lColTitleCount) {
                    RWGridTitle lColTitle = mRWGrid.getColTitle(lRowIndex);
                    GridCell lGridCell = new GridCell(
                            GridCell.CellCategoryTitle, mRowIndex, lColumnIndex,
                            lColTitle.getRowSpan(), lColTitle.getColSpan(), mColTitleCurrentRowSpanTimes, lColTitle.getName(),
                            lColTitle.getActionType(), lColTitle.getBaseFormType(), null,
                            -1, -1, -1);
                    lGridCell.id = lColTitle.getId();
                    lGridCell.formId = lColTitle.getFormID();
                    setGridCellFormats(lGridCell, lColTitle.getCSSIndex());
                    lCellResult.add(lGridCell);
                    lColumnIndex += lColTitle.getColSpan();
                    ++mColTitleCurrentRowSpanTimes;
                    if (mColTitleCurrentRowSpanTimes < lColTitle.getRowSpan()) {
                        ++mColTitleRowSpanAccumulator;
                    } else {
                        mColTitleCurrentRowSpanTimes = 0;
                    }
                }
            }
        }

        // With column titles present, the header cells come from the grid's column header row at
        // mRowIndex, and each cell's title gives its text, ids and form.
        if (getColTitleCount() > 0) {
            RWGridHeaderRow lGridColHeader = mRWGrid
                    .getColHeaders(mRowIndex);
            int lColHeaderElementCount = lGridColHeader.getWidth();
            // Display Column headers
            for (int i = 0; i < lColHeaderElementCount; i++) {
                // getTitleIndex picks the column title this header cell belongs to; cells whose
                // title lookup is null are skipped without advancing lColumnIndex.
                RWGridHeader lColHeaderCell = lGridColHeader.get(i);

                RWGridTitle lColTitle = mRWGrid.getColTitle(lColHeaderCell.getTitleIndex());
                if (null != lColTitle) {

                    int lElementIndex = lColHeaderCell.getElementIndex();
                    String lCellString = "";

                    if (lElementIndex >= lColTitle.getElementCount()) {
                        // the element index may exceed the title's element count;
                        // such an element is not read
                        boolean debug = false;
                        if (debug) {
                            Log.e("GridIterator", "Element index exceeds max limit");
                        }
                    }

                    // Element index -1, or one at or beyond the title's element count, yields an
                    // empty string rather than a lookup.
                    if (lElementIndex != -1 && lElementIndex < lColTitle.getElementCount()) {
                        lCellString = lColTitle.getElement(lElementIndex).getName();
                    }

                    String lElementID = "";
                    if (lElementIndex != -1 && lElementIndex < lColTitle.getElementCount()) {
                        lElementID = lColTitle.getElement(lElementIndex).getElementID();
                    }
                    int lActionType;
                    // The bit with value 4 is cleared from the action type when the text is null
                    // or empty; for example, action type 5 becomes 1.
                    if (lCellString == null || lCellString.isEmpty()) {
                        lActionType = lColHeaderCell.getActionType() & (~4);
                    } else {
                        lActionType = lColHeaderCell.getActionType();
                    }

                    GridCell lGridCell = new GridCell(
                            GridCell.CellCategoryHeader, mRowIndex, lColumnIndex,
                            lColHeaderCell.getRowSpan(), lColHeaderCell.getColSpan(), 0,
                            lCellString, lActionType, lColHeaderCell.getBaseFormType(), lElementID,
                            lColHeaderCell.getUnitIndex(), lColHeaderCell.getOrdinal(),
                            lColHeaderCell.getMetricIndex());

                    lGridCell.id = lColTitle.getId();
                    // Uses the subform at the header's form index when the title's subform array
                    // is long enough, otherwise the title's own form id.
                    if (lColTitle.getSubForms().length > lColHeaderCell.getFormIndex()) {
                        lGridCell.formId = lColTitle.getSubForms()[lColHeaderCell.getFormIndex()];
                    } else {
                        lGridCell.formId = lColTitle.getFormID();
                    }

                    lGridCell.oid = (lElementIndex == -1 || lElementIndex >= lColTitle.getElementCount()) ? "" : lColTitle
                            .getElement(lElementIndex).getOid();

                    // Header type 1 marks the cell as a subtotal.
                    lGridCell.isSubtotal = lColHeaderCell.getHeaderType() == 1;

                    lGridCell.isModified = lColHeaderCell.isModified();

                    lGridCell.mRawValue = (lElementIndex == -1 || lElementIndex >= lColTitle.getElementCount()) ? "" :
                            lColTitle.getElement(lElementIndex).getRawValue();

                    setGridCellFormats(lGridCell, lColHeaderCell.getCSSIndex());
                    lCellResult.add(lGridCell);
                    // Columns advance by the header cell's span, so the next header cell starts
                    // after every column this one covers.
                    lColumnIndex += lColHeaderCell.getColSpan();

                    // if this is a pivot, then 1 index is the r index, and the other is the c index (and visa versa)
                    lGridCell.addParentIndexPair(new Pair<>(lColHeaderCell.getParentRowIndex(), lColHeaderCell.getParentColIndex()));
                }
            }
        } else if (mRWGrid.getColHeaderWidth() > 0 && getColDataCount() > 0) {
            // Without column titles but with column header width and data columns, empty
            // placeholder cells keep the header row's layout. Their row includes mRowOffset,
            // unlike the title cells above.
            RWGridHeaderRow lGridColHeader = mRWGrid
                    .getColHeaders(mRowIndex);
            int lColHeaderElementCount = lGridColHeader.getWidth();
            int lColHeaderIndex = 0;
            // Display Column headers
            for (int i = 0; i < lColHeaderElementCount; i++) {
                RWGridHeader lColHeaderCell = lGridColHeader.get(i);
                if (null != lColHeaderCell) {
                    int lColSpanOfCell;
                    // getColTitleCount is always 0 in this branch, so the last placeholder always
                    // stretches over the remaining data columns. For example, with 5 data columns
                    // and 2 already covered, the last cell spans 3.
                    if (i == lColHeaderElementCount - 1 && getColTitleCount() == 0) {
                        lColSpanOfCell = this.getColDataCount() - lColHeaderIndex;
                    } else {
                        lColSpanOfCell = lColHeaderCell.getColSpan();
                    }
                    GridCell lGridCell = new GridCell(
                            GridCell.CellCategoryEmpty, mRowIndex + mRowOffset, lColumnIndex,
                            lColHeaderCell.getRowSpan(), lColSpanOfCell,
                            mRowIndex - lColHeaderCell.getOrdinal(), "", 0,
                            lColHeaderCell.getBaseFormType(), null,
                            lColHeaderCell.getUnitIndex(),
                            lColHeaderCell.getOrdinal(),
                            lColHeaderCell.getMetricIndex());
                    lGridCell.id = "";
                    lGridCell.formId = "";

                    setGridCellFormats(lGridCell, lColHeaderCell.getCSSIndex());
                    lCellResult.add(lGridCell);
                    lColumnIndex += lColHeaderCell.getColSpan();
                    lColHeaderIndex += lColHeaderCell.getColSpan();

                    // if this is a pivot, then 1 index is the r index, and the other is the c index (and visa versa)
                    lGridCell.addParentIndexPair(new Pair<>(lColHeaderCell.getParentRowIndex(), lColHeaderCell.getParentColIndex()));
                }
            }
        }
        // The mark-row cell takes its formats from the cell right after it. That requires at least
        // one more cell in the list.
        if (mGridViewerController.shouldMarkRow()) {
            updateMarkRowCell(lCellResult, false);
        }
        return lCellResult;
    }

    /**
     * @return an Array of GridCells that form the Body Row of the Grid for the
     * current page
     */
    public ArrayList<GridCell> getBodyRowArray() {
        int lRowIndex;
        int lColIndex = 0;

        // Data row number including the page offset. With 2 header rows, mRowIndex 5 and offset
        // 100, this gives 103, and each header cell subtracts its ordinal from it.
        lRowIndex = mRowIndex - this.getColHeaderCount() + mRowOffset;

        ArrayList<GridCell> lCellResult = new ArrayList<>();
        if (mGridViewerController.shouldMarkRow()) {
            // create the cell to put the select icon
            createMarkRowCell(false, lCellResult);

            lColIndex++;
        }

        RWGridCellValue lDataCell;
        GridCell lGridCell;
        RWGridTitle lRowTitle;
        RWGridHeader lRowHeaderCell;

        // create a structure for row headers
        RWGridHeaderRow lGridRowHeader = mRWGrid.getRowHeaders();
        // Row headers for the grid's current data row, which nextRow or moveToRow has already
        // selected.
        int lRowHeaderElementCount = lGridRowHeader.getWidth();
        boolean lHeaderElementWithDataRow = false;
        boolean lIncColSpanForLastColumn = needExtraColumnInRowHeader();
        int colCount = getColCount();
        // lColIndex counts display columns, while i counts header slots. The two differ once the
        // mark-row column or a skipped title-less cell comes into play.
        for (int i = 0; i < lRowHeaderElementCount; i++) {
            lRowHeaderCell = lGridRowHeader.get(i);

            if (null != lRowHeaderCell) {

                lRowTitle = mRWGrid.getRowTitle(lRowHeaderCell.getTitleIndex());
                int lColSpan = lRowHeaderCell.getColSpan();
                boolean headerCellisSubtotal = (lRowHeaderCell.getHeaderType() == 1);
                // cellColumn is the last row header slot that this cell covers. With a width of 3,
                // a cell at slot 1 with span 2 ends at slot 2, so it reaches the end of the row
                // headers.
                int cellColumn = i + lColSpan - 1;
                boolean cellPlusColSpanReachEndofRowHeaders = (cellColumn == lRowHeaderElementCount - 1);
                // The extra column is added to the last header cell, or to a subtotal cell whose
                // span reaches the end of the row headers.
                if (lIncColSpanForLastColumn && (i == lRowHeaderElementCount - 1
                        || (cellPlusColSpanReachEndofRowHeaders && headerCellisSubtotal))) {
                    lColSpan++;
                }
                // When the covered slot is at or beyond the total column count, the span is reset
                // to 1, which also undoes any widening above.
                if (cellColumn >= colCount) {
                    lColSpan = 1;
                }

                // A header cell without a title is dropped unless the extra column is needed, in
                // which case it becomes an empty cell. A dropped cell does not advance lColIndex.
                if (null == lRowTitle) {
                    if (!needExtraColumnInRowTitle()) {
                        continue;
                    }
                    lGridCell = new GridCell(GridCell.CellCategoryEmpty,
                            mRowIndex + mRowOffset, lColIndex,
                            lRowHeaderCell.getRowSpan(), lColSpan, lRowIndex
                            - lRowHeaderCell.getOrdinal(), "", 0,
                            lRowHeaderCell.getBaseFormType(), null,
                            lRowHeaderCell.getUnitIndex(),
                            lRowHeaderCell.getOrdinal(),
                            lRowHeaderCell.getMetricIndex());

                    lGridCell.id = "";
                    lGridCell.formId = "";
                } else {
                    // An element index of -1 gives empty text, id, oid and raw value for this
                    // header cell.
                    int lElementIndex = lRowHeaderCell.getElementIndex();
                    String lCellString = lElementIndex == -1 ? "" : lRowTitle.getElement(
                            lElementIndex).getName();

                    String lElementID = lElementIndex == -1 ? "" : lRowTitle.getElement(
                            lElementIndex).getElementID();

                    int lActionType;
                    if (lCellString == null || lCellString.isEmpty()) {
                        lActionType = lRowHeaderCell.getActionType() & (~4);
                    } else {
                        lActionType = lRowHeaderCell.getActionType();
                    }
                    lGridCell = new GridCell(GridCell.CellCategoryHeader,
                            mRowIndex + mRowOffset, lColIndex,
                            lRowHeaderCell.getRowSpan(), lColSpan, lRowIndex
                            - lRowHeaderCell.getOrdinal(), lCellString,
                            lActionType, lRowHeaderCell.getBaseFormType(),
                            lElementID, lRowHeaderCell.getUnitIndex(),
                            lRowHeaderCell.getOrdinal(),
                            lRowHeaderCell.getMetricIndex());

                    lGridCell.id = lRowTitle.getId();
                    if (lRowTitle.getSubForms().length > lRowHeaderCell.getFormIndex()) {
                        lGridCell.formId = lRowTitle.getSubForms()[lRowHeaderCell.getFormIndex()];
                    } else {
                        lGridCell.formId = lRowTitle.getFormID();
                    }

                    lGridCell.oid = lElementIndex == -1 ? "" : lRowTitle.getElement(
                            lElementIndex).getOid();
                    lGridCell.isModified = lRowHeaderCell.isModified();
                    lGridCell.mRawValue = lElementIndex == -1 ? "" : lRowTitle.getElement(
                            lElementIndex).getRawValue();
                    // A subtotal header marks every data cell in this row as a subtotal, and it
                    // also changes the mark-row cell.
                    if (headerCellisSubtotal) {
                        lGridCell.isSubtotal = true;
                        lHeaderElementWithDataRow = true;
                    }
                }

                // if this is a pivot, then 1 index is the r index, and the other is the c index (and visa versa)
                lGridCell.addParentIndexPair(new Pair<>(lRowHeaderCell.getParentRowIndex(), lRowHeaderCell.getParentColIndex()));

                // Formats are applied after the parent index pair is added, and the same step
                // serves both the empty and the titled header cells.
                setGridCellFormats(lGridCell, lRowHeaderCell.getCSSIndex());
                lCellResult.add(lGridCell);
                lColIndex += lColSpan;
            }
        }

        // create a structure for cell values
        if (mRWGrid.firstColumn()) {
            // firstColumn returns false when there are no data columns, which leaves the row with
            // header cells only. Each data cell is 1 by 1, and lColIndex moves on by one per
            // value.
            do {
                lDataCell = mRWGrid.getCellValue();
                String lCellString = lDataCell.getValue();
                int lActionType;
                // The same rule as for headers: an empty value loses the bit with value 4 from its
                // action type.
                if (lCellString == null || lCellString.isEmpty()) {
                    lActionType = lDataCell.getActionType() & (~4);
                } else {
                    lActionType = lDataCell.getActionType();
                }
                // Data cells record two parent pairs, the left parent first and the top parent
                // second.
                lGridCell = new GridCell(GridCell.CellCategoryData, mRowIndex
                        + mRowOffset, lColIndex, 1, 1, 0, lCellString,
                        lActionType, lDataCell.getBaseFormType(), null, -1,
                        -1, lDataCell.getMetricIndex());

                lGridCell.isModified = lDataCell.isModified();

                lGridCell.mRawValue = lDataCell.getRawValue();

                if (lHeaderElementWithDataRow) {
                    lGridCell.isSubtotal = true;
                }

                // if this is a pivot, then 1 index is the r index, and the other is the c index (and visa versa)
                lGridCell.addParentIndexPair(new Pair<>(lDataCell.getLeftParentRowIndex(), lDataCell.getLeftParentColIndex()));
                lGridCell.addParentIndexPair(new Pair<>(lDataCell.getTopParentRowIndex(), lDataCell.getTopParentColIndex()));

                setGridCellFormats(lGridCell, lDataCell.getCSSIndex());
                lCellResult.add(lGridCell);
                lColIndex++;
            } while (mRWGrid.nextColumn());
        }
        // In a subtotal row, updateMarkRowCell turns the mark cell into an empty cell so that no
        // mark is drawn there.
        if (mGridViewerController.shouldMarkRow()) {
            updateMarkRowCell(lCellResult, lHeaderElementWithDataRow);
        }
        return lCellResult;
    }

    /**
     * Builds the mark-row cell at column 0 with no text. Its formats are set later by
     * updateMarkRowCell, after the rest of the row exists. The header version uses the plain row
     * index, and the body version adds mRowOffset.
     */
    private void createMarkRowCell(boolean isInHeader, ArrayList<GridCell> cellResult) {
        GridCell lGridCell = null;
        if (isInHeader) {
            lGridCell = new GridCell(GridCell.CellCategoryTitle,
                    mRowIndex, 0, 1, 1, mRowIndex, null, -1, -1, null, -1, -1, -1);
        } else {
            lGridCell = new GridCell(GridCell.CellCategoryHeader,
                    mRowIndex + mRowOffset, 0, 1, 1, 0, null, -1,
                    -1, "", -1, -1, -1);
        }

        lGridCell.id = "";

        cellResult.add(lGridCell);
    }

    /**
     * Takes index 0 as the mark cell and index 1 as the first real cell of the row.
     */
    private void updateMarkRowCell(ArrayList<GridCell> cellResult, boolean hasSubtotalInRow) {
        GridCell markRowCell = cellResult.get(0);
        GridCell followingCell = cellResult.get(1);
        if (hasSubtotalInRow) {
            markRowCell.mCellType = GridCell.CellCategoryEmpty;
        }
        copyGridCellFormats(markRowCell, followingCell);
    }

    /**
     * The source formats belong to the shared pool, so they are cloned before the padding is
     * overwritten. The TextPaint is shared by reference.
     */
    private void copyGridCellFormats(GridCell toCell, GridCell fromCell) {
        toCell.mCellFormats = fromCell.mCellFormats.clone();
        toCell.mTextPaint = fromCell.mTextPaint;

        // Sets all four padding entries to 1 pixel so that the mark cell uses the neighbour's
        // colours and fonts with minimal padding.
        toCell.mCellFormats.mPadding[0] =
                toCell.mCellFormats.mPadding[1] =
                        toCell.mCellFormats.mPadding[2] =
                                toCell.mCellFormats.mPadding[3] = 1; // 1 pixel padding on each side
    }

    /**
     * @return an Array of GridCells that forms the entire current row
     */
    public ArrayList<GridCell> getCellsForCurrentRow() {
        // getColHeaderCount is 0 when column headers are hidden or there is no grid, so the null
        // return of getHeaderRowArray cannot be reached through this branch.
        if (mRowIndex < getColHeaderCount()) {
            return getHeaderRowArray();
        } else {
            return getBodyRowArray();
        }
    }

    /**
     * Stores the requested range in mStartColumn and mEndColumn, then builds the current row
     * exactly as getCellsForCurrentRow does.
     */
    public ArrayList<GridCell> getCellsInColumnRange(int iStartColumn, int iEndColumn) {
        mStartColumn = iStartColumn;
        mEndColumn = iEndColumn;

        return getCellsForCurrentRow();
    }

    // get cells of the higher level hierarchy
    public ArrayList<GridCell> getHiddenColHeaderCells(int colIndex) {
        ArrayList<GridCell> colHeaders = new ArrayList<>();
        // Uses the hidden header count, so column header rows are returned even when their display
        // is turned off.
        int colHeaderCount = getHiddenColHeaderCount();
        if (this.getColTitleCount() > 0) {
            // Header positions start at column 0 without the mark-row or row header columns, so
            // colIndex is an index into the data columns. All cells get mRowIndex as their row.
            for (int row = 0; row < colHeaderCount; row++) {
                int lColIndex = 0;
                RWGridHeaderRow lGridColHeader = mRWGrid.getColHeaders(row);
                int lColHeaderElementCount = lGridColHeader.getWidth();
                for (int i = 0; i < lColHeaderElementCount; i++) {
                    RWGridHeader lColHeaderCell = lGridColHeader.get(i);
                    RWGridTitle lColTitle = mRWGrid.getColTitle(lColHeaderCell.getTitleIndex());
                    if (null != lColTitle) {
                        int lElementIndex = lColHeaderCell.getElementIndex();

                        String lCellString = (lElementIndex == -1 || lElementIndex >= lColTitle.getElementCount()) ? "" : lColTitle.getElement(
                                lElementIndex).getName();

                        String lElementID = (lElementIndex == -1 || lElementIndex >= lColTitle.getElementCount()) ? "" : lColTitle.getElement(
                                lElementIndex).getElementID();
                        GridCell lGridCell = new GridCell(
                                GridCell.CellCategoryHeader,
                                mRowIndex, lColIndex, lColHeaderCell.getRowSpan(),
                                lColHeaderCell.getColSpan(),
                                0, lCellString, lColHeaderCell.getActionType(),
                                lColHeaderCell.getBaseFormType(), lElementID,
                                lColHeaderCell.getUnitIndex(),
                                lColHeaderCell.getOrdinal(),
                                lColHeaderCell.getMetricIndex());
                        lGridCell.id = lColTitle.getId();
                        lGridCell.formId = lColTitle.getFormID();
                        lGridCell.oid = (lElementIndex == -1 || lElementIndex >= lColTitle.getElementCount()) ? "" : lColTitle
                                .getElement(lElementIndex).getOid();

                        lGridCell.isSubtotal = lColHeaderCell.getHeaderType() == 1;

                        lGridCell.isModified = lColHeaderCell.isModified();
                        setGridCellFormats(lGridCell,
                                lColHeaderCell.getCSSIndex());
                        //If the colIndex is within the range from lColIndex up to lColHeaderCell.getColSpan()+ lColIndex then
                        // add the hidden header to the return array.
                        if (lColIndex <= colIndex && (lColHeaderCell.getColSpan() + lColIndex) > colIndex) {
                            // Keeps a cell only when its span covers colIndex. With spans 2 and 3
                            // covering columns 0-1 and 2-4, colIndex 3 picks the second cell, so
                            // each header row adds at most one cell.
                            colHeaders.add(lGridCell);
                        }
                        lColIndex += lColHeaderCell.getColSpan();
                    }
                }
            }
        }

        return colHeaders;
    }

    // Hidden Row Headers are the higher level attribute elements
    public ArrayList<GridCell> getHiddenRowHeaderCellsForCurrentRow() {
        // Same data row number as in getBodyRowArray, including the page offset.
        int lRowIndex;
        int lColIndex = 0;

        lRowIndex = mRowIndex - this.getColHeaderCount() + mRowOffset;

        ArrayList<GridCell> lCellResult = new ArrayList<>();
        GridCell lGridCell;
        RWGridTitle lRowTitle;
        RWGridHeader lRowHeaderCell;

        // Unlike the body builder, this one adds no mark-row cell, keeps title-less header cells
        // as empty cells, applies no limit from the column count and leaves action types unmasked.
        RWGridHeaderRow lGridRowHeader = mRWGrid.getHiddenRowHeaders();
        int lRowHeaderElementCount = lGridRowHeader.getWidth();
        boolean lIncColSpanForLastColumn = needExtraColumnInRowHeader();

        for (int i = 0; i < lRowHeaderElementCount; i++) {
            lRowHeaderCell = lGridRowHeader.get(i);

            if (null != lRowHeaderCell) {
                lRowTitle = mRWGrid.getRowTitle(lRowHeaderCell.getTitleIndex());

                int lColSpan = lRowHeaderCell.getColSpan();
                // Only the last hidden header cell is widened for the extra column; subtotal cells
                // are not widened here.
                if (lIncColSpanForLastColumn && i == lRowHeaderElementCount - 1) {
                    lColSpan++;
                }
                if (null == lRowTitle) {
                    lGridCell = new GridCell(GridCell.CellCategoryEmpty,
                            mRowIndex + mRowOffset, lColIndex,
                            lRowHeaderCell.getRowSpan(), lColSpan, lRowIndex
                            - lRowHeaderCell.getOrdinal(), "", 0,
                            lRowHeaderCell.getBaseFormType(), null,
                            lRowHeaderCell.getUnitIndex(),
                            lRowHeaderCell.getOrdinal(),
                            lRowHeaderCell.getMetricIndex());

                    lGridCell.id = "";
                    lGridCell.formId = "";
                } else {
                    int lElementIndex = lRowHeaderCell.getElementIndex();

                    String lCellString = lElementIndex == -1 ? "" : lRowTitle.getElement(
                            lElementIndex).getName();

                    String lElementID = lElementIndex == -1 ? "" : lRowTitle.getElement(
                            lElementIndex).getElementID();
                    lGridCell = new GridCell(GridCell.CellCategoryHeader,
                            mRowIndex + mRowOffset, lColIndex,
                            lRowHeaderCell.getRowSpan(),
                            lColSpan,
                            lRowIndex - lRowHeaderCell.getOrdinal(), lCellString,
                            lRowHeaderCell.getActionType(),
                            lRowHeaderCell.getBaseFormType(), lElementID,
                            lRowHeaderCell.getUnitIndex(),
                            lRowHeaderCell.getOrdinal(),
                            lRowHeaderCell.getMetricIndex());
                    lGridCell.id = lRowTitle.getId();
                    lGridCell.formId = lRowTitle.getFormID();
                    lGridCell.oid = lElementIndex == -1 ? "" : lRowTitle
                            .getElement(lElementIndex).getOid();
                    lGridCell.isModified = lRowHeaderCell.isModified();
                    if (lRowHeaderCell.getHeaderType() == 1) {
                        lGridCell.isSubtotal = true;
                    }

                }
                setGridCellFormats(lGridCell, lRowHeaderCell.getCSSIndex());
                lCellResult.add(lGridCell);
                lColIndex += lColSpan;
            }
        }
        return lCellResult;
    }

    /**
     * The order matters. The show flags must be set before getShowExtraColumn reads them,
     * mShowExtraColumn before getRowHeaderCount uses it, and the format pool before the text paint
     * pool is built from it.
     */
    private void doInit() {
        if (null != mRWGrid) {
            // Start from the first row
            mRowIndex = 0;

            // Start from the first column
            mStartColumn = -1;

            // End to the last column
            mEndColumn = -1;

            mColTitleRowSpanAccumulator = 0;
            mColTitleCurrentRowSpanTimes = 0;

            mRowOffset = 0;

            // Later reads of these flags go through these cached fields; changes on the grid take
            // effect only after reInit.
            mShowRowHeaders = mRWGrid.showRowHeader();
            mShowColHeaders = mRWGrid.showColHeader();
            mMergeRowHeaders = mRWGrid.mergeRowHeader();
            mMergeColHeaders = mRWGrid.mergeColHeader();
            mLockRowHeaders = mRWGrid.lockRowHeader();
            mLockColHeaders = mRWGrid.lockColHeader();
            mShowExtraColumn = getShowExtraColumn();
            // Cached for getColWidth. This count includes the mark-row column if row marking was
            // on at this point.
            mRowHeaderCount = getRowHeaderCount();

            // Both pools are rebuilt as new lists, one entry per grid cell style.
            initCellFormatPool();
            initTextPaintPool();
        }
    }

    /**
     * False if either header type is hidden or there are no column titles. Otherwise it is true
     * when there are no row titles and a column header row remains after discounting one metric
     * row, and in all other cases it follows the inverse of removeExtraColumn. For example, with
     * no row titles, 2 column header rows and metrics in the column header, 2 - 1 > 0 gives true.
     */
    private boolean getShowExtraColumn() {
        return !(!mShowRowHeaders || !mShowColHeaders || getColTitleCount() == 0) &&
                (getRowTitleCount() == 0 && getColHeaderCount() - (mRWGrid.hasMetricsInColumnHeader() ? 1 : 0) > 0 ? true : !mRWGrid.removeExtraColumn());
    }

    private void initCellFormatPool() {
        mCellFormatsPool = new ArrayList<>();
        TemplateViewerController lTemplateViewerController = mGridViewerController.getTemplateViewerController();
        // Each style index i becomes one GridCellFormats whose properties are read from the grid
        // by property group and property id.
        int lCellStyleCount = mRWGrid.getCellStyleCount();
        for (int i = 0; i < lCellStyleCount; i++) {
            GridCellFormats lCellFormats = new GridCellFormats();
            mCellFormatsPool.add(i, lCellFormats);

            // setup background related properties
            lCellFormats.mBackGroundColor = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingPatterns", 4));

            // Background styles outside 0 to 2 become style 0. Style 1 gets alpha 0, so the
            // background is transparent, and the other styles are opaque.
            int lBackgroundStyle = (int) mRWGrid.getCellLongProperty(i, "FormattingPatterns", 3);
            if (lBackgroundStyle < 0 || lBackgroundStyle > 2) {
                // fail-safe, if value is invalid, fall back to style 0
                lBackgroundStyle = 0;
            }
            lCellFormats.mBackGroundAlpha = (lBackgroundStyle == 1) ? 0.0f : 1.0f;
            lCellFormats.mBackGroundStyle = lBackgroundStyle;
            lCellFormats.mGradientColor = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingPatterns", 28));
            lCellFormats.mGradientAngle = (int) mRWGrid.getCellLongProperty(i, "FormattingPatterns", 27);
            lCellFormats.mGradientXOffset = (int) mRWGrid.getCellLongProperty(i, "FormattingPatterns", 29);
            lCellFormats.mGradientYOffset = (int) mRWGrid.getCellLongProperty(i, "FormattingPatterns", 30);

            // setup font related properties
            lCellFormats.mFontColor = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingFont", 17));
            lCellFormats.mFontSize = (int) mRWGrid.getCellLongProperty(i, "FormattingFont", 22);
            lCellFormats.mIsBold = mRWGrid.getCellBoolProperty(i, "FormattingFont", 23);
            lCellFormats.mIsItalic = mRWGrid.getCellBoolProperty(i, "FormattingFont", 24);
            lCellFormats.mIsUnderline = mRWGrid.getCellBoolProperty(i, "FormattingFont", 25);
            lCellFormats.mIsStrikeOut = mRWGrid.getCellBoolProperty(i, "FormattingFont", 26);
            lCellFormats.mFontName = mRWGrid.getCellStringProperty(i, "FormattingFont", 21);

            // setup border related properties
            lCellFormats.mBorderStyle = new int[4];
            // The border style, border colour and padding arrays each hold four entries, filled in
            // the same index order. copyGridCellFormats later overwrites all four padding entries.
            lCellFormats.mBorderColor = new int[4];
            lCellFormats.mPadding = new int[4];

            // Padding is converted from backend pixels to scaled device pixels, while border
            // styles are stored as raw integers.
            lCellFormats.mBorderStyle[0] = (int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 10);
            lCellFormats.mBorderColor[0] = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 14));
            lCellFormats.mPadding[0] = FormatUtils.backendPixelsToPixelsScaledInt(mRWGrid.getCellLongProperty(i, "FormattingPadding", 37), lTemplateViewerController);

            lCellFormats.mBorderStyle[1] = (int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 12);
            lCellFormats.mBorderColor[1] = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 16));
            lCellFormats.mPadding[1] = FormatUtils.backendPixelsToPixelsScaledInt(mRWGrid.getCellLongProperty(i, "FormattingPadding", 39), lTemplateViewerController);

            lCellFormats.mBorderStyle[2] = (int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 11);
            lCellFormats.mBorderColor[2] = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 15));
            lCellFormats.mPadding[2] = FormatUtils.backendPixelsToPixelsScaledInt(mRWGrid.getCellLongProperty(i, "FormattingPadding", 38), lTemplateViewerController);

            lCellFormats.mBorderStyle[3] = (int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 9);
            lCellFormats.mBorderColor[3] = FormatUtils.addAlphaToColor((int) mRWGrid.getCellLongProperty(i, "FormattingBorder", 13));
            lCellFormats.mPadding[3] = FormatUtils.backendPixelsToPixelsScaledInt(mRWGrid.getCellLongProperty(i, "FormattingPadding", 36), lTemplateViewerController);

            // setup alignment related properties
            lCellFormats.mIsWordwrap = mRWGrid.getCellBoolProperty(i, "FormattingAlignment", 47);

            int lVA = (int) mRWGrid.getCellLongProperty(i, "FormattingAlignment", 0);
            // Values 1, 2 and 3 map to top, centre and bottom; anything else gets centre.
            switch (lVA) {
                case 1:
                    lCellFormats.mVerticalAlignment = GridCellFormats.CVA_TOP;
                    break;
                case 2:
                    lCellFormats.mVerticalAlignment = GridCellFormats.CVA_CENTER;
                    break;
                case 3:
                    lCellFormats.mVerticalAlignment = GridCellFormats.CVA_BOTTOM;
                    break;
                default:
                    lCellFormats.mVerticalAlignment = GridCellFormats.CVA_CENTER;
                    break;
            }

            int lHA = (int) mRWGrid.getCellLongProperty(i, "FormattingAlignment", 42);
            // Values 3 and 7 both map to centre, 4 maps to right, and every other value to left.
            switch (lHA) {
                case 3:
                case 7:
                    lCellFormats.mHorizontalAlignment = GridCellFormats.CHA_CENTER;
                    break;
                case 4:
                    lCellFormats.mHorizontalAlignment = GridCellFormats.CHA_RIGHT;
                    break;
                default:
                    lCellFormats.mHorizontalAlignment = GridCellFormats.CHA_LEFT;
                    break;
            }

            // Only -90, 0 and 90 are recognised: -90 maps to TD_270, 90 to TD_90, and every other
            // value to TD_0.
            int lTD = (int) mRWGrid.getCellLongProperty(i, "FormattingAlignment", 1);
            switch (lTD) {
                case -90:
                    lCellFormats.mTextDirection = GridCellFormats.TD_270;
                    break;
                case 0:
                    lCellFormats.mTextDirection = GridCellFormats.TD_0;
                    break;
                case 90:
                    lCellFormats.mTextDirection = GridCellFormats.TD_90;
                    break;
                default:
                    lCellFormats.mTextDirection = GridCellFormats.TD_0;
                    break;
            }
        }
    }

    /**
     * Builds one TextPaint for each format, at the same index, so that setGridCellFormats can pair
     * a format with its paint by index.
     */
    private void initTextPaintPool() {
        mTextPaintPool = new ArrayList<>();
        int lFormatCount = mCellFormatsPool.size();
        for (int i = 0; i < lFormatCount; i++) {
            TextPaint lTextPaint = new TextPaint();
            mTextPaintPool.add(i, lTextPaint);

            // Set the required attributes
            lTextPaint.setAntiAlias(true);

            GridCellFormats lCellFormats = mCellFormatsPool.get(i);
            lTextPaint.setColor(lCellFormats.mFontColor);
            lTextPaint.setStrikeThruText(lCellFormats.mIsStrikeOut);
            lTextPaint.setTextSize(FormatUtils.backendPointsToPixelScaled(lCellFormats.mFontSize, mGridViewerController.getTemplateViewerController()));
            // The style adds up Android's constants: NORMAL is 0, bold adds 1 (BOLD) and italic
            // adds 2 (ITALIC), so bold plus italic gives 3, which is BOLD_ITALIC.
            int lStyle = Typeface.NORMAL;
            if (lCellFormats.mIsBold) {
                lStyle++;
            }
            if (lCellFormats.mIsItalic) {
                lStyle += 2;
            }

            // The base typeface is looked up by font name and then given the bold and italic style
            // computed above.
            lTextPaint.setTypeface(Typeface.create(TextFontUtils.getTypeface(mGridViewerController.getCommander().getRootViewerController().getContext(), lCellFormats.mFontName), lStyle));
            lTextPaint.setUnderlineText(lCellFormats.mIsUnderline);
        }

    }

    /**
     * iIndex must be a valid cell style index below the pool size; cells with the same index share
     * the same format and paint objects.
     */
    private void setGridCellFormats(GridCell ioGridCell, int iIndex) {
        ioGridCell.mCellFormats = mCellFormatsPool.get(iIndex);
        ioGridCell.mTextPaint = mTextPaintPool.get(iIndex);

        // A colour carried by the cell gets its own copy of the paint, so the shared pooled paint
        // used by other cells keeps its colour.
        if (ioGridCell.colorInStringValue != null) {
            // Use the color found in the string instead of the textpaint's

            ioGridCell.mTextPaint = new TextPaint(ioGridCell.mTextPaint);
            ioGridCell.mTextPaint.setColor(ioGridCell.colorInStringValue);
        }
    }

    public Map<String, ArrayList<RWDrillPath>> getDrillPathsMap() {
        return mRWGrid.getDrillPathsMap();
    }

    public Map<String, Integer> getDefaultLinkIndex() {
        return mRWGrid.getDefaultLinkIndexMap();
    }

    public Map<String, ArrayList<RWLinkParameter>> getLinkParameters() {
        return mRWGrid.getLinkParametersMap();
    }

    public Map<String, RWSelectorParameter> getSelectorParameter() {
        return mRWGrid.getSelectorParameterMap();
    }

    public int getRowHeight() {
        return mRWGrid.getRowHeight();
    }

    public int getColWidth(int iColIndex) {
        // if marked row is showing, iColIndex = iColIndex - 1;
        int realRowHeaderCount = mRowHeaderCount - (mGridViewerController.shouldMarkRow() ? 1 : 0);
        // realRowHeaderCount removes the mark-row column from the cached count. Indexes below it
        // are row header columns, and the rest map to column header widths. For example, a count
        // of 3 with marking gives 2, and index 4 reads column header width 2.
        return iColIndex < realRowHeaderCount ? mRWGrid.getColWidthFromRowHeader(iColIndex)
                : mRWGrid.getColWidthFromColHeader(iColIndex - realRowHeaderCount);
    }

    public void updateGridContainerBorderFormatInfo(BorderDrawable drawable) {
        updateGridContainerBorderFormatInfo(drawable, mRWGrid);
    }

    /**
     * Fills a BorderDrawable from the grid's container properties; the fill colour is the grid's
     * background colour, and colours pass through addAlphaToColor.
     */
    public static void updateGridContainerBorderFormatInfo(BorderDrawable drawable, RWGrid iRWGrid) {
        // Get the background data
        drawable.setBackground(iRWGrid.getGridContainerBorderProperty("FillStyle"), iRWGrid.getBackgroundColor(),
                FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("GradientColor")), iRWGrid.getGridContainerBorderProperty("GradientAngle"),
                iRWGrid.getGridContainerBorderProperty("GradientXOffset"), iRWGrid.getGridContainerBorderProperty("GradientYOffset"));

        // The presence of the Border3DWeight property alone selects the 3D path.
        boolean is3DBorder = iRWGrid.hasGridContainerBorderProperty("Border3DWeight");
        drawable.set3DBorder(is3DBorder);

        // Always marks the border width as not specified before either path runs.
        drawable.setHasSpecifiedBorderWidth(false);

        // The 3D path uses one weight for all four sides, converted without a controller, and
        // colours in left, top, right, bottom order. The flat path sets style and colour per side
        // in the same order.
        if (is3DBorder) {
            // We need to use Border3DWeight
            int lBorderWeight = FormatUtils.backendPixelsToPixelsInt(iRWGrid.getGridContainerBorderProperty("Border3DWeight"), null);
            drawable.setBorderWidth(lBorderWeight, lBorderWeight, lBorderWeight, lBorderWeight);
            drawable.setBorderColor(FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("Border3DLeftColor")),
                    FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("Border3DTopColor")),
                    FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("Border3DRightColor")),
                    FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("Border3DBottomColor")));
        } else {
            drawable.setBorderStyle(iRWGrid.getGridContainerBorderProperty("LeftStyle"), iRWGrid.getGridContainerBorderProperty("TopStyle"),
                    iRWGrid.getGridContainerBorderProperty("RightStyle"), iRWGrid.getGridContainerBorderProperty("BottomStyle"));
            drawable.setBorderColor(FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("LeftColor")),
                    FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("TopColor")),
                    FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("RightColor")),
                    FormatUtils.addAlphaToColor(iRWGrid.getGridContainerBorderProperty("BottomColor")));
        }
    }

    /**
     * The inner grid border uses a fixed background call and the per-side styles and colours from
     * the FormattingBorder group.
     */
    public void updateGridBorderFormatInfo(BorderDrawable iDrawable) {
        iDrawable.setBackground(1, 0,
                0, 0, 0, 0);
        iDrawable.setBorderStyle(
                mRWGrid.getGridBorderProperty("FormattingBorder", "LeftStyle"),
                mRWGrid.getGridBorderProperty("FormattingBorder", "TopStyle"),
                mRWGrid.getGridBorderProperty("FormattingBorder", "RightStyle"),
                mRWGrid.getGridBorderProperty("FormattingBorder", "BottomStyle"));
        iDrawable.setBorderColor(FormatUtils.addAlphaToColor(mRWGrid.getGridBorderProperty("FormattingBorder", "LeftColor")),
                FormatUtils.addAlphaToColor(mRWGrid.getGridBorderProperty("FormattingBorder", "TopColor")),
                FormatUtils.addAlphaToColor(mRWGrid.getGridBorderProperty("FormattingBorder", "RightColor")),
                FormatUtils.addAlphaToColor(mRWGrid.getGridBorderProperty("FormattingBorder", "BottomColor")));
    }

    public int getSelectionColor() {
        return FormatUtils.addAlphaToColor(mRWGrid.getSelectionColor());
    }

    /**
     * Reads the grid directly rather than the cached mShowRowHeaders, so it can differ from what
     * the builders use until reInit runs.
     */
    public boolean showRowHeader() {
        return mRWGrid.showRowHeader();
    }

    public boolean showColHeader() {
        return mRWGrid.showColHeader();
    }

    public SparseBooleanArray getMarkedRows() {
        return mRWGrid.getMarkedRows();
    }

    public JSONObject getSelectionJson() {
        return mRWGrid.getSelectionJson();
    }


}
