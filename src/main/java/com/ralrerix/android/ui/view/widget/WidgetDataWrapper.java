package com.ralrerix.android.ui.view.widget;

import com.ralrerix.android.model.Element;
import com.ralrerix.android.model.RWGridCellValue;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridImpl;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWSelectorParameter;
import com.ralrerix.android.model.rw.RWGrid;

import java.util.ArrayList;

/**
 * Presents one or more grids as one table. With a single grid every call goes to the first grid;
 * otherwise global row r lives in grid r / mNumRowsPerGrid at local row r % mNumRowsPerGrid, e.g.
 * with 50 rows per grid, row 120 is row 20 of grid 2. Header and title layout is always read from
 * the first grid.
 */
public class WidgetDataWrapper {
	// for now we always use first rw grid in the array
	// first rw grid always exists, so no null returned from this grid
	public ArrayList<RWGrid> mGrids;
	public boolean mShowRowHeaders;
	public boolean mShowColHeaders;
	public boolean mShowExtraColumn; //whether show extra column
	public enum EnumAxisType {EnumAxisTypeRow, EnumAxisTypeCol};
	
	private boolean mUsingSingleGrid; //in case of long lat true, we have just one grid
	private int mNumRowsPerGrid; //in case of long lat, we will have multiple grids, cell data in each row is not complete 
	
	private int mRowIndex; //IMPORTANT!!! we use this to always keep track of current row index, since each grid has different cached row index. 
	
	public WidgetDataWrapper(RWGrid iRWGrid, boolean bIsOneGrid, int nNumRowsPerGrid) {
		mUsingSingleGrid = bIsOneGrid;
		mNumRowsPerGrid = nNumRowsPerGrid;
		
		mGrids = new ArrayList<RWGrid>();
		mGrids.add(iRWGrid);
		
		doInit();
	}
	
	/**
	 * The list is kept as given, not copied, and must hold at least one grid. When bIsOneGrid is
	 * false, nNumRowsPerGrid must be above zero or the row-to-grid division fails.
	 */
	public WidgetDataWrapper(ArrayList<RWGrid> iRWGrids, boolean bIsOneGrid, int nNumRowsPerGrid) {
		mGrids = iRWGrids;
		mUsingSingleGrid = bIsOneGrid;
		mNumRowsPerGrid = nNumRowsPerGrid;
		
		doInit();
	}
	
	// init generic widget properties
	private void doInit() {
		// If the first grid is null, all flags stay false and mRowIndex stays 0.
		RWGrid aGrid = mGrids.get(0);
		if (aGrid != null) {
			// -1 means no current row until firstRow or moveToRow is called.
			mRowIndex = -1;
			mShowRowHeaders = aGrid.showRowHeader();
			mShowColHeaders = aGrid.showColHeader();
			// Must follow the two header flags, because getShowExtraColumn reads them.
			mShowExtraColumn = getShowExtraColumn(aGrid);
		}
	}
	
	private boolean getShowExtraColumn(RWGrid iGrid) {
		return (mShowRowHeaders && mShowColHeaders && !iGrid.removeExtraColumn());
	}
	
	/**
	 * The width of the first row-header row, i.e. the number of header columns, not a row count.
	 */
	public int getRowHeaderCount() {
		RWGrid aGrid = mGrids.get(0);
		RWGridHeaderRow aRow = aGrid.getRowHeadersAt(0);
		return aRow.getWidth();
	}
	
	public int getColHeaderCount() {
		RWGrid aGrid = mGrids.get(0);
		return aGrid.getColHeaderCount();
	}
	
	public int getRowTitleCount() {
		RWGrid aGrid = mGrids.get(0);
		return aGrid.getRowTitleCount();
	}
	
	public int getColTitleCount() {
		RWGrid aGrid = mGrids.get(0);
		return aGrid.getColTitleCount();
	}

	/**
	 * The metrics unit is the last title on whichever axis holds the metrics; its element count is
	 * the metric count.
	 */
	public int getMetricCount() {
		if (isMetricInRow()) {
			RWGridTitle gTitle = getRowHeaderUnit(0, getRowTitleCount()-1);
			return gTitle.getElementCount();
		} else {
			RWGridTitle gTitle = getColHeaderUnit(0, getColTitleCount()-1);
			return gTitle.getElementCount();
		}
	}
	
	public boolean isMetricInRow() {
		RWGrid aGrid = mGrids.get(0);
		return aGrid.hasMetricsInRowHeader();	
	}
	
	/**
	 * In multi-grid mode the row counts of all grids are summed.
	 */
	public int getDataRowCount() { 
		RWGrid aGrid = mGrids.get(0);
		int nRows;
		if (mUsingSingleGrid) {
			nRows = aGrid.getRowCount();
		} else {
			int nGrids = mGrids.size();
			nRows = aGrid.getRowCount();
			for (int i=1; i<nGrids; i++) {
				RWGrid aGrid1 = mGrids.get(i);
				nRows += aGrid1.getRowCount();
			}
		}
		return nRows;
	}
	
	/**
	 * Column-header rows come before data rows, e.g. 2 header rows and 10 data rows give 12.
	 */
	public int getTotalRowCount() { 
		return getDataRowCount()+getColHeaderCount();
	}

	public int getDataColCount() {
		RWGrid aGrid = mGrids.get(0);
		return aGrid.getColCount();
	}
	
	public int getTotalColumnCount() { //hopefully this number will stay the same among all different grids
		return getDataColCount()+getRowHeaderCount();
	}
	
	public String getRowHeaderElementString(int rIndex, int cIndex) {
		Element aElement = getRowHeaderElement(rIndex, cIndex);
		return aElement.getName();
	}
	
	public String getColHeaderElementString(int rIndex, int cIndex){
		Element aElement = getColHeaderElement(rIndex, cIndex);
		return aElement.getName();
	}
	
	//When a row unit spans several header columns, join the element names of the spanned cells.
	public String getRowElementCompleteString(int rIndex, int uIndex) {
		// startCol is the sum of the column spans of the units before uIndex; e.g. spans 1, 2, 3
		// with uIndex 2 start at column 3 and join columns 3, 4 and 5 with spaces.
		int startCol = 0;
		String completeString = "";
		
		for (int i = 0; i < uIndex; i++) {
			RWGridTitle aTitle = getRowHeaderUnit(rIndex, i);
			int cSpan = aTitle.getColSpan();
			startCol += cSpan;
		}
		
		RWGridTitle aTitle = getRowHeaderUnit(rIndex, uIndex);
		int cSpan = aTitle.getColSpan();
		for (int j = 0; j < cSpan; j++) {
			if (j == 0) {
				completeString = getRowHeaderElementString(rIndex, startCol+j);
			} else {
				completeString = completeString + " " + getRowHeaderElementString(rIndex, startCol+j);
			}
		}
		
		return completeString;
	}
	
	//When a column unit spans several header rows, join the element names of the spanned cells.
	public String getColElementCompleteString(int rIndex, int uIndex) {
		// startRow is the sum of the row spans of the units before uIndex.
		int startRow = 0;
		String completeString = "";
		
		for (int i = 0; i < uIndex; i++) {
			RWGridTitle aTitle = getColHeaderUnit(rIndex, i);
			int rSpan = aTitle.getRowSpan();
			startRow += rSpan;
		}
		
		RWGridTitle aTitle = getColHeaderUnit(rIndex, uIndex);
		int rSpan = aTitle.getRowSpan();
		for (int j = 0; j < rSpan; j++) {
			if (j == 0) {
				completeString = getColHeaderElementString(rIndex, startRow+j);
			} else {
				completeString = completeString + " " + getColHeaderElementString(rIndex, startRow+j);
			}
		}
		
		return completeString;
	}
	
	public Element getRowHeaderElement(int rIndex, int cIndex){
		RWGridHeader aHeader = getRowHeader(rIndex, cIndex);
		RWGridTitle aTitle = getRowHeaderTitle(rIndex, cIndex);
		
		int elemIndex = aHeader.getElementIndex();
		return aTitle.getElement(elemIndex);
	}
	
	public Element getColHeaderElement(int rIndex, int cIndex){
		RWGridHeader aHeader = getColHeader(rIndex, cIndex);
		RWGridTitle aTitle = getColHeaderTitle(rIndex, cIndex);
		
		int elemIndex = aHeader.getElementIndex();
		return aTitle.getElement(elemIndex);
	}
	
	public RWGridHeader getRowHeader(int rIndex, int cIndex){
		RWGrid aGrid;
		int gIndex = 0;
		int grIndex = rIndex;
		if (mUsingSingleGrid) { //for all other grids, index are all the same
			aGrid = mGrids.get(0);
		} else {	
			gIndex = rIndex/mNumRowsPerGrid; // in case of long lat, each grid has mNumRowsPerGrid rows
			grIndex = rIndex % mNumRowsPerGrid;
			aGrid = mGrids.get(gIndex);
		}
		
		RWGridHeaderRow aRow = ((RWGridImpl)aGrid).getAllRowHeaders().getRow(grIndex);    
		return aRow.get(cIndex);
	}
	
	public RWGridHeader getColHeader(int rIndex, int cIndex){
		RWGrid aGrid;
		int gIndex = 0;
		int grIndex = rIndex;
		// Column headers are always read from the first grid, whatever the row index.
		aGrid = mGrids.get(gIndex);
		
		RWGridHeaderRow aRow = aGrid.getColHeaders(cIndex);
		return  aRow.get(grIndex);
	}
	
	public RWGridTitle getRowHeaderUnit(int rIndex, int uIndex) {
		RWGrid aGrid;
		int gIndex = 0;
		if (mUsingSingleGrid) { //for all other grids, index are all the same
			aGrid = mGrids.get(0);
		} else {	
			gIndex = rIndex/mNumRowsPerGrid; // in case of long lat, each grid has mNumRowsPerGrid rows
			aGrid = mGrids.get(gIndex);
		}	
		return aGrid.getRowTitle(uIndex);
	}
	
	public RWGridTitle getColHeaderUnit(int rIndex, int uIndex) {
		RWGrid aGrid;
		int gIndex = 0;
		aGrid = mGrids.get(gIndex);	
		return aGrid.getColTitle(uIndex);
	}
	
	public RWGridTitle getRowHeaderTitle(int rIndex, int cIndex){ 
		int uIndex = colIndexToUnitIndex(EnumAxisType.EnumAxisTypeRow, cIndex);
		return getRowHeaderUnit(rIndex, uIndex);
	}
	
	public RWGridTitle getColHeaderTitle(int rIndex, int cIndex){
		int uIndex = colIndexToUnitIndex(EnumAxisType.EnumAxisTypeCol, cIndex);
		return getColHeaderUnit(rIndex, uIndex);
	}
	
	public RWGridCellValue getMetricCell(int rIndex, int mIndex){
		RWGrid aGrid;
		int gIndex = 0;
		int grIndex = rIndex;
		if (mUsingSingleGrid) { //for all other grids, index are all the same
			aGrid = mGrids.get(0);
		} else {
			gIndex = rIndex/mNumRowsPerGrid; // in case of long lat, each grid has mNumRowsPerGrid rows
			grIndex = rIndex % mNumRowsPerGrid;
			aGrid = mGrids.get(gIndex);
		}
		
		// The local row is used, so the cell comes from the grid that holds the global row.
		return aGrid.getCellValue(grIndex, mIndex);
	}
	
	public String getMetricCellDisplayString(int rIndex, int mIndex){
		RWGridCellValue aCell = getMetricCell(rIndex, mIndex);
		return aCell.getValue();
	}
	
	public float getMetricCellRealValue(int rIndex, int mIndex) {
		RWGridCellValue aCell = getMetricCell(rIndex, mIndex);
		// Throws NumberFormatException for a non-numeric real value and NullPointerException for a
		// null one.
		return Float.parseFloat(aCell.getRealValue());
	}
	
	public boolean isSubtotalRow(int rIndex){ 
		// True as soon as any header cell in the row has type 1 or 2; false when none does,
		// including when there are no header columns.
		boolean isSubtotal = true;
		int rCount = getRowHeaderCount();
		
		for (int i=0; i<rCount; i++) {
			RWGridHeader aHeader = getRowHeader(rIndex, i);
			if (aHeader.getHeaderType()==1 || aHeader.getHeaderType()==2) { 
				return isSubtotal;
			}
		}
		return false;
	}
	
	public boolean isSubtotalColumn(int rIndex) {
		boolean isSubtotal = true;
		int rCount = getColHeaderCount();
		
		for (int i=0; i<rCount; i++) {
			RWGridHeader aHeader = getColHeader(rIndex, i);
			if (aHeader.getHeaderType()==1 || aHeader.getHeaderType()==2) { 
				return isSubtotal;
			}
		}
		return false;
	}
	
	/**
	 * Only header type 2 counts here, unlike isSubtotalRow, which also accepts type 1.
	 */
	public boolean isSubtotalForRowHeader(int rIndex, int cIndex){  
		RWGridHeader aHeader = getRowHeader(rIndex, cIndex);
		return (aHeader.getHeaderType()==2);
	}
	
	public boolean isSubtotalForColumnHeader(int rIndex, int cIndex) {
		RWGridHeader aHeader = getColHeader(rIndex, cIndex);
		return (aHeader.getHeaderType()==2);
	}
	
	public int getThresholdColor(int mIndex, double mValue) {
		int nSize = 0;
		return nSize;
	}
	
	public String formatMetricValue(int mIndex, double mValue) {
		return "";
	}
	
	/**
	 * Only the row axis in multi-grid mode can pick a grid other than the first.
	 */
	public ArrayList<RWLinkParameter> getLinkParameters(EnumAxisType axisType, int rowIndexInGrid){
		RWGrid aGrid;
		int gIndex = 0;
		if (axisType == EnumAxisType.EnumAxisTypeRow && !mUsingSingleGrid) {  //this is for Long lat, for others, index are all the same
			gIndex = rowIndexInGrid/mNumRowsPerGrid; 
		}
			
		aGrid =  mGrids.get(gIndex);
		return aGrid.getLinkParameters();
	}
	
	public ArrayList<RWSelectorParameter> getSelectorParameter(EnumAxisType axisType, int rowIndexInGrid){
		RWGrid aGrid;
		int gIndex = 0;
		if (axisType == EnumAxisType.EnumAxisTypeRow && !mUsingSingleGrid) { //this is for Long lat, for others, index are all the same 
			gIndex = rowIndexInGrid/mNumRowsPerGrid; 
		}
			
		aGrid = mGrids.get(gIndex);
		return aGrid.getSelectorParameter();
	}
	
	public boolean isTemplateEmpty(){
		return ((getRowHeaderCount() == 0) && (getColHeaderCount() == 0));
	}
	
	public boolean isTemplateValid(){
		RWGrid aGrid = mGrids.get(0);
		return aGrid.isValid();
	}
	
	public String getTemplateInvalidMsg(){
		RWGrid aGrid = mGrids.get(0);
		return ((RWGridImpl)aGrid).getDSErrmsg();
	}
	
	/**
	 * Uses the header of row 0, so every row is assumed to share row 0's column-to-unit layout.
	 */
	public int colIndexToUnitIndex(EnumAxisType type, int cIndex){
		RWGridHeader aHeader;
		if (type==EnumAxisType.EnumAxisTypeRow) {
			aHeader = getRowHeader(0, cIndex);  //here header, title for thumbnail image are all the same, for geochart)
		} else {
			aHeader = getColHeader(0, cIndex);
		}
		return aHeader.getTitleIndex();
	}
	
	public RWGrid getRWGridWithRowIndex(int rIndex) {
		int gIndex = 0;
		if (!mUsingSingleGrid) {  //this is for Long lat, for others, index are all the same
			gIndex = rIndex/mNumRowsPerGrid; 
		} 
		return mGrids.get(gIndex);
	}
	
	/**
	 * The unit's sub-form count, never below 1: a null or empty array gives 1.
	 */
	public int getTemplateUnitFormNumber(EnumAxisType type, int uIndex) {
		RWGridTitle aTitle;
		if (type==EnumAxisType.EnumAxisTypeRow) {
			aTitle = getRowHeaderUnit(0, uIndex); // here all row header are the same for all grid
		}	else {
			aTitle = getColHeaderUnit(0, uIndex); // here all col header are the same for all grid	
		}
		
		int nImageFormNumber = 1;
		if (aTitle.getSubForms()!=null) {
			nImageFormNumber = aTitle.getSubForms().length;
			if (nImageFormNumber<=0) {
				nImageFormNumber = 1;
			}
		}
		return nImageFormNumber;
	}
	
	/**
	 * Returns false only when the total row count is 0.
	 */
	public boolean firstRow() {
		mRowIndex = 0;
		int gIndex = 0;
		if (!mUsingSingleGrid) {  //this is for Long lat, for others, index are all the same
			gIndex = mRowIndex/mNumRowsPerGrid; 
		}
		
		RWGrid aGrid = mGrids.get(gIndex);
		aGrid.firstColumn();
		aGrid.firstRow();
		return (mRowIndex < getTotalRowCount());
	}
	
	/**
	 * mRowIndex counts column-header rows first. firstRow already put the grid on its first data
	 * row, so the cursor advances only past the header rows; e.g. with 2 header rows, indices 0 to
	 * 2 leave it on grid row 0 and index 3 moves it to row 1.
	 */
	public boolean nextRow() {
		mRowIndex++;
		int gIndex = 0;
		int nDataRow = mRowIndex - getColHeaderCount();
		if (!mUsingSingleGrid && nDataRow > 0) { //for other grid, index are all the same
			gIndex = nDataRow/mNumRowsPerGrid; 
		}
		
		RWGrid aGrid = mGrids.get(gIndex);
		aGrid.firstColumn();
		if (nDataRow > 0) {
			if (!mUsingSingleGrid && nDataRow % mNumRowsPerGrid == 0)
				aGrid.firstRow();
			else
				aGrid.nextRow();  // as we do first row at the init, here is diff from next row
		}
		
		return (mRowIndex < getTotalRowCount());
	}
	
	/**
	 * Header rows only reset the column; data rows map to grid rows by subtracting the header
	 * count, e.g. 2 header rows and row 5 give grid row 3.
	 */
	public boolean moveToRow(int iRowIndex) {
		mRowIndex = iRowIndex;
		int gIndex = 0;
		int nDataRow = mRowIndex - getColHeaderCount();
		int grIndex = nDataRow;
		if (!mUsingSingleGrid && nDataRow > 0) { //for other grid, index are all the same
			gIndex = nDataRow/mNumRowsPerGrid; 
			grIndex = nDataRow % mNumRowsPerGrid;
		}
		
		RWGrid aGrid = mGrids.get(gIndex);
		aGrid.firstColumn();
		if (nDataRow >= 0) {
			aGrid.moveToRow(grIndex);
		}
		return (mRowIndex < getTotalRowCount());
	}
	
	/**
	 * The first data row comes right after the column-header rows.
	 */
	public boolean moveToFirstDataRow() {
		return moveToRow(getColHeaderCount());
	}
}
