/*
 * Turns a report grid into rows of display cells and then into one string map per data row for a
 * list widget. A row cursor counts column-header rows first and data rows after them, and it
 * drives the grid's own row and column cursor. initModel caches the header flags and counts,
 * builds a fixed map from field names to cell positions, and computes a sort permutation; then it
 * parks the cursor on the first data row. getCellsForCurrentRow builds header or body cells for
 * whatever row the cursor is on. getDataForListWidget walks every data row and reads fields out of
 * those cells by position.
 */
package com.ralrerix.android.ui.model;

import com.ralrerix.android.model.RWGridCellValue;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.ui.view.grid.GridCell;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ListWidgetModel {
    /**
     * With a null grid the constructor skips initModel, so the count getters return 0, but the
     * cursor and cell methods dereference the grid directly.
     */
    private RWGrid mRWGrid = null;
    private boolean mShowRowHeaders = false;
    private boolean mShowColHeaders = false;
    private boolean mShowExtraColumn = false;
    private Map<String, Integer> colIndexMap;
    
    // Track current row index
    private int mRowIndex = 0;
    /**
     * Cached by initModel; getRowCount is the sum of this and the header count, and isEmptyData
     * reads this cached value.
     */
    private int mRowDataCount = 0;
    /**
     * Number of leading model rows that are column-header rows; model row r maps to grid data row
     * r minus this value.
     */
    private int mColHeaderCount = 0;
    private int mTotalRowCount = 0;
    /**
     * After initModel, entry i holds the data-row index with the i-th smallest sort value.
     */
    private int[] sortingMap;
    
    public ListWidgetModel(RWGrid rwGrid) {
		mRWGrid = rwGrid;
		if (mRWGrid != null) {
			initModel();
		}
    }
    
    /**
     * The order of steps matters: getShowExtraColumn and getColHeaderCount read the two header
     * flags set just above, and mTotalRowCount needs both mRowDataCount and mColHeaderCount
     * already cached.
     */
    private void initModel() {
		if (mRWGrid != null) {
		    mRowIndex = -1;
		    
		    mShowRowHeaders = mRWGrid.showRowHeader();
		    mShowColHeaders = mRWGrid.showColHeader();
		    mShowExtraColumn = getShowExtraColumn();
		    
		    mRowDataCount = getRowDataCount();
		    mColHeaderCount = getColHeaderCount();
		    mTotalRowCount = getRowCount();
		    
		    initColIndece();
		    createSortingMap();
		    // createSortingMap leaves the cursor on the last data row it read, so it is reset
		    // here.
		    moveToFirstDataRow();	// initially move to the first data row to be displayed
		}
    }
    
    private boolean moveToFirstDataRow() {
    	return moveToRow(mColHeaderCount);
    }
    
    /**
     * Re-reads every cached count and rebuilds the maps, for use after the grid's contents change.
     */
    public void refreshModel() {
		if (mRWGrid != null) {
		    initModel();
		}
    }
    
    /**
     * Reads each data row's sort value into both arrays, sorts one copy, then replaces each sorted
     * value with the first row index that holds it. Example: values [3, 1, 2] sort to [1, 2, 3]
     * and become [1, 2, 0]. Equal values both resolve to the first matching row, so [2, 2] becomes
     * [0, 0]. A row with no sort value contributes -1.
     */
    private void createSortingMap() {
    	sortingMap = new int[mRowDataCount];
    	int[] tempArray = new int[mRowDataCount];
    	if (firstRow() && mRowDataCount > 0) {
			for (int i = 0; i < mRowDataCount; i++) {
				// Offsetting by mColHeaderCount puts the cursor on data row i, so
				// getCellsForCurrentRow builds body cells.
				if (moveToRow(i + mColHeaderCount)) {
					ArrayList<GridCell> lCellList = getCellsForCurrentRow();
					if (lCellList == null) {
					    break;
					}
					int sort = getSortingFromCellList(lCellList);
					tempArray[i] = sort;
					// A break leaves later entries at 0, so the loops below still compare against
					// zeros for those rows.
					sortingMap[i] = sort;
				}
			}
	    	Arrays.sort(sortingMap);
	    	for (int i = 0; i < mRowDataCount; i++) {
	    		for (int j = 0; j < mRowDataCount; j++) {
	    			if (tempArray[j] == sortingMap[i]) {
	    				sortingMap[i] = j;
	    				break;
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Positions are indexes into a row's cell list, which starts with any row-header cells, not
     * grid column numbers. getCellStringValue only works with keys put here.
     */
    private void initColIndece() {
    	// Mapping column number to element
    	colIndexMap = new HashMap<String, Integer>();
    	colIndexMap.put("placePicUrlIdx", 0);
    	colIndexMap.put("placeDescIdx", 1);
    	colIndexMap.put("placeAddIdx", 2);
    	colIndexMap.put("yelpRatingUrlIdx", 3);
    	colIndexMap.put("sortingIdx", 4);
    	colIndexMap.put("wereHereIdx", 5);
    	colIndexMap.put("likesIdx", 6);
    	colIndexMap.put("topGenderIdx", 7);
    	colIndexMap.put("topGenderPercentIdx", 8);
    	colIndexMap.put("topRelationshipIdx", 9);
    	colIndexMap.put("topRelationshipPercentIdx", 10);
    	colIndexMap.put("averageAgeIdx", 11);
    }

    /**
     * True only when both header kinds are shown, the grid has at least one data or row-header
     * column, and the grid does not ask to remove the extra column.
     */
    private boolean getShowExtraColumn() {
        boolean ret = false;
		if (mShowRowHeaders && mShowColHeaders) {
		    if ((getColDataCount() + getRowHeaderCount()) != 0) {
		    	if (!mRWGrid.removeExtraColumn()) {
		    	    ret = true;
		    	}
		    }
		}
		return ret;
    }
    
    /**
     * Returns false when the model has no rows at all.
     */
    public boolean firstRow() {
		mRowIndex = 0;
		mRWGrid.firstColumn();
		mRWGrid.firstRow();
		return (mRowIndex < mTotalRowCount) ? true : false;
    }
    
    /**
     * The grid row moves only past index mColHeaderCount, because header rows have no grid row and
     * firstRow or moveToFirstDataRow already put the grid on data row 0. Example: with 2 header
     * rows, indices 0 and 1 are headers, index 2 uses grid row 0, and index 3 advances to grid row
     * 1.
     */
    public boolean nextRow() {
		mRowIndex++;
		mRWGrid.firstColumn();
		if (mRowIndex > mColHeaderCount) {
		    mRWGrid.nextRow();
		}
		return (mRowIndex < mTotalRowCount) ? true : false;
    }
    
    /**
     * For a header row the grid row stays where it is. The result only checks the upper bound, so
     * a negative index returns true.
     */
    public boolean moveToRow(int iRowIndex) {
		mRowIndex = iRowIndex;
		mRWGrid.firstColumn();
		if (mRowIndex >= mColHeaderCount) {
		    mRWGrid.moveToRow(mRowIndex - mColHeaderCount);
		}
		return (mRowIndex < mTotalRowCount) ? true : false;
    }
    
    public boolean isValidGrid() {
		return mRWGrid.isValid();
    }
    
    public int getRowCount() {
		return (mRWGrid == null) ? 0 : (mRowDataCount + mColHeaderCount);
    }
    
    public int getColCount() {
		int ret = 0;
		if (mRWGrid != null) {
		    ret = getColDataCount() + getRowHeaderCount();
		    if (mShowExtraColumn) {
		        ret++;
		    }
		}
		return ret;
    }
    
    public int getRowHeaderCount() {
		return (mRWGrid != null && mShowRowHeaders) ? mRWGrid.getRowHeaderWidth() : 0;
    }
    
    /**
     * When column headers are shown but the grid has no header rows, one row is still reserved as
     * long as row headers exist.
     */
    public int getColHeaderCount() {
		int lColHeaderCount = 0;
		if (mRWGrid != null && mShowColHeaders) {
		    lColHeaderCount = mRWGrid.getColHeaderCount();
		    if ((lColHeaderCount == 0) && (getRowHeaderCount() > 0)) {
		    	lColHeaderCount = 1;
		    }
		}
		return lColHeaderCount;
    }
    
    public int getRowDataCount() {
		return (mRWGrid == null) ? 0 : mRWGrid.getRowCount();
    }
    
    public int getColDataCount() {
		return (mRWGrid == null) ? 0 : mRWGrid.getColCount();
    }
    
    public int getRowTitleCount() {
		return (mRWGrid == null) ? 0 : mRWGrid.getRowTitleCount();
    }
    
    public int getColTitleCount() {
		return (mRWGrid == null) ? 0 : mRWGrid.getColTitleCount();
    }
    
    public RWGrid getRWGrid() {
		return mRWGrid;
    }
    
    public boolean isEmptyData() {
		return (mRowDataCount == 0 && getColDataCount() == 0) ? true : false;
    }
    
    /**
     * Builds the cells for header row mRowIndex, or returns null when there is no grid or column
     * headers are hidden. Each cell's column index is the running total of the spans before it.
     */
    public ArrayList<GridCell> getHeaderRowArray() {
	    ArrayList<GridCell> lCellResult = null;
	    if (mRWGrid == null) {
	    	return null;
	    }
	    if (!mShowColHeaders) {
	    	return null;
	    }
	
	    lCellResult = new ArrayList<GridCell>();
	    RWGridHeaderRow lGridColHeader = null;
	    int lGridColHeaderElementCount = 0;
	
	    RWGridHeader lColHeaderCell = null;
	    RWGridTitle lColTitle = null;
	    GridCell lGridCell = null;
	    int lColIndex = 0;
	    int lColTitleIndex = 0;
	
	    // Row title
	    if (mShowRowHeaders) {
	    	int lRowTitleCount = getRowTitleCount();
	    	int lColTitleCount = getColTitleCount();
	    	int lRowTitleNeeded = lRowTitleCount;
	    	boolean lColTitleLastCellFromRowTitle = false;
	    	lColTitleIndex = mRowIndex;
	    	assert (mRowIndex <= lColTitleCount);
	
	    	// Without the extra column, the corner area holds one cell fewer. With 0 or 1 column
	    	// titles, no column-title cell is added. With more, one fewer row title is drawn, and
	    	// on the last header row the last row title takes the column title's place. Example: 2
	    	// row titles and 3 column titles give row title 0 and then column title r on header
	    	// rows 0 and 1, and row titles 0 and 1 on header row 2.
	    	if (!mShowExtraColumn) {
	    		if (lColTitleCount == 0 || lColTitleCount == 1) {
	    			lColTitleIndex = -1;
	    		} else if (lColTitleCount > 1) {
	    			lRowTitleNeeded = lRowTitleNeeded - 1;
	    			if (mRowIndex == (lColTitleCount - 1)) {
	    				lColTitleIndex = -1;
	    				lColTitleLastCellFromRowTitle = true;
	    			}
	    		}
	    	}
	    	RWGridTitle lRowTitle = null;
	    	for (int i = 0; i < lRowTitleNeeded; i++) {
	    		lRowTitle = mRWGrid.getRowTitle(i);
	    		lGridCell = new GridCell(1, mRowIndex, lColIndex, lRowTitle.getRowSpan(), lRowTitle.getColSpan(), mRowIndex, lRowTitle.getName(), lRowTitle.getActionType(), -1, "", -1, -1, -1);
	    		lCellResult.add(lGridCell);
	    		lColIndex += lRowTitle.getColSpan();
	    	}
	
	    	if (lColTitleLastCellFromRowTitle) {
	    		lRowTitle = mRWGrid.getRowTitle(lRowTitleCount - 1);
	    		lGridCell = new GridCell(1, mRowIndex, lColIndex, lRowTitle.getRowSpan(), lRowTitle.getColSpan(), 0, lRowTitle.getName(), lRowTitle.getActionType(), -1, "", -1, -1, -1);
	    		lCellResult.add(lGridCell);
	    		lColIndex += lRowTitle.getColSpan();
	    	} else if (lColTitleIndex != -1) {
	    		lColTitle = mRWGrid.getColTitle(mRowIndex);
	    		lGridCell = new GridCell(1, mRowIndex, lColIndex, lColTitle.getRowSpan(), lColTitle.getColSpan(), 0, lColTitle.getName(), lColTitle.getActionType(), -1, "", -1, -1, -1);
	    		lCellResult.add(lGridCell);
	    		lColIndex += lColTitle.getColSpan();
	    	}
	    }
	
	    String lTitleStr = "";
	    int lElementIndex;
	
	    // Having column headers
	    if (getColTitleCount() > 0) {
	    	lGridColHeader = mRWGrid.getColHeaders(mRowIndex);
	    	lGridColHeaderElementCount = lGridColHeader.getWidth();
	
	    	for (int i = 0; i < lGridColHeaderElementCount; i++) {
	    		lColHeaderCell = lGridColHeader.get(i);
	    		lColTitle = mRWGrid.getColTitle(lColHeaderCell.getTitleIndex());
	    		lElementIndex = lColHeaderCell.getElementIndex();
	    		if (lElementIndex == -1) {
	    			lTitleStr = "";
	    		} else {
	    			lTitleStr = lColTitle.getElement(lElementIndex).getName();
	    		}
	    		lGridCell = new GridCell(1, mRowIndex, lColIndex, lColHeaderCell.getRowSpan(), lColHeaderCell.getColSpan(), 0, lTitleStr, lColTitle.getActionType(), -1, "", -1, -1, -1);
	    		lCellResult.add(lGridCell);
	    		lColIndex += lColHeaderCell.getColSpan();
	    	}
	    }
	
	    return (lCellResult);
    }

    /**
     * Builds the cells for data row mRowIndex - mColHeaderCount: first the row-header cells, then
     * one single-span cell per grid column. It reads the grid's current row, so moveToRow or
     * nextRow must have positioned it.
     */
    public ArrayList<GridCell> getBodyRowArray() {
    	RWGridHeaderRow lGridRowHeader = null;
    	int lRowHeaderElementCount = 0;
    	
    	RWGridHeader lRowHeaderCell = null;
    	RWGridCellValue lDataCell = null;
    	GridCell lGridCell = null;
    	
	    int lRowIndex = mRowIndex - mColHeaderCount;
	    int lColIndex = 0;

    	ArrayList<GridCell> lCellResult = new ArrayList<GridCell>();
    	
    	// Step 1 - process row headers
    	RWGridTitle lRowTitle;
    	int lElementIndex;
    	String lTitleStr;
    	
    	// A null header row means the row gets no header cells, and data cells then start at
    	// column 0.
    	lGridRowHeader = mRWGrid.getRowHeaders();
    	if (lGridRowHeader != null) {
		    lRowHeaderElementCount = lGridRowHeader.getWidth();
    	}
    	
    	for (int i = 0; i < lRowHeaderElementCount; i++) {
			lRowHeaderCell = lGridRowHeader.get(i);
			if (lRowHeaderCell != null) {
				lRowTitle = mRWGrid.getRowTitle(lRowHeaderCell.getTitleUnitIndex());
				lElementIndex = lRowHeaderCell.getElementIndex();
				if (lElementIndex == -1) {
				    lTitleStr = "";
				} else {
				    lTitleStr = lRowTitle.getElement(lElementIndex).getName();
				}
				// The sixth argument is this data row's index minus the header cell's ordinal.
				lGridCell = new GridCell(2, mRowIndex, lColIndex, lRowHeaderCell.getRowSpan(), lRowHeaderCell.getColSpan(), (lRowIndex - lRowHeaderCell.getOrdinal()), lTitleStr, lRowTitle.getActionType(), -1, "", -1, -1, -1);
				lCellResult.add(lGridCell);
				lColIndex += lRowHeaderCell.getColSpan();
		    }
    	}
	
    	// Step 2 - process cell values
    	if (mRWGrid.firstColumn()) {
    		do {
    			lDataCell = mRWGrid.getCellValue();
    			lGridCell = new GridCell(2, mRowIndex, lColIndex, 1, 1, 0, lDataCell.getValue(), lDataCell.getActionType(), -1, "", -1, -1, -1);
    			lCellResult.add(lGridCell);
    			lColIndex += 1;
    		} while (mRWGrid.nextColumn());
    	}
	    
    	return (lCellResult);
    }

    /**
     * Rows below mColHeaderCount are header rows, so the same cursor serves both kinds of row.
     */
    public ArrayList<GridCell> getCellsForCurrentRow() {
    	return ((mRowIndex < mColHeaderCount) ? getHeaderRowArray() : getBodyRowArray());
    }
    
    /**
     * Returns one map per data row in grid order, not in sortingMap order. It stops at the first
     * row whose cells are null and leaves the cursor past the last row.
     */
    public ArrayList<Map<String, String>> getDataForListWidget() {
    	ArrayList<GridCell> lCellList = null;
    	ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
    	
    	if (firstRow()) {
		    moveToFirstDataRow();	// initially move to the first data row to be displayed
		    do {
				lCellList = getCellsForCurrentRow();
				
				if (lCellList == null) {
				    break;
				}
				
				Map<String, String> itemData = getItemData(lCellList);
				
				if (itemData != null) {
	                listData.add(itemData);
				}
		    } while (nextRow());
    	}
    	return listData;
    }

    private int getSortingFromCellList(ArrayList<GridCell> lCellList) {
		String sorting = getCellStringValue("sortingIdx", lCellList);
		// A non-empty value must be integer text, because Integer.parseInt throws
		// NumberFormatException otherwise.
		return (!sorting.equals("")) ? Integer.parseInt(sorting) : -1;
    }

	/**
	 * Every key is always present in the result. An empty cell gets a placeholder such as "###",
	 * "##%", "##", "null" or an empty string. The icon keys hold a drawable resource id as decimal
	 * text.
	 */
	private Map<String, String> getItemData(ArrayList<GridCell> lCellList) {
    	Map<String, String> itemData = new HashMap<String, String>();
    	String placePicUrl = getCellStringValue("placePicUrlIdx", lCellList);
    	if (!placePicUrl.equals("")) {
            itemData.put("place_picture_url", placePicUrl);
    	} else {
    		itemData.put("place_picture_url", "");
    	}
    	String sorting = getCellStringValue("sortingIdx", lCellList);
    	if (!sorting.equals("")) {
            itemData.put("index_of_place", sorting + ". ");
    	} else {
            itemData.put("index_of_place", "#.");
    	}
    	String placeDesc = getCellStringValue("placeDescIdx", lCellList);
    	if (!placeDesc.equals("")) {
            itemData.put("place_desc", placeDesc);
    	} else {
            itemData.put("place_desc", "null");
    	}
    	String placeAdd = getCellStringValue("placeAddIdx", lCellList);
    	if (!placeAdd.equals("")) {
            itemData.put("place_address", placeAdd);
    	} else {
            itemData.put("place_address", "null");
    	}
    	String wereHere = getCellStringValue("wereHereIdx", lCellList);
    	if (!wereHere.equals("")) {
            itemData.put("were_here", wereHere);
    	} else {
            itemData.put("were_here", "###");
    	}
    	String likes = getCellStringValue("likesIdx", lCellList);
    	if (!likes.equals("")) {
            itemData.put("likes", likes);
    	} else {
            itemData.put("likes", "###");
    	}
    	String topGender = getCellStringValue("topGenderIdx", lCellList);
    	// Only exact upper-case matches pick an icon; any other value falls back to the first icon
    	// and sets gender_type to "null".
    	if (topGender.equals("MALE")) {
            itemData.put("image_gender", Integer.toString(R.drawable.mstr_icon_guys));
            itemData.put("gender_type", topGender);
    	} else if (topGender.equals("FEMALE")) {
            itemData.put("image_gender", Integer.toString(R.drawable.mstr_icon_girls));
            itemData.put("gender_type", topGender);
    	} else {
            itemData.put("image_gender", Integer.toString(R.drawable.mstr_icon_guys));
            itemData.put("gender_type", "null");
    	}
    	String topGenderPercent = getCellStringValue("topGenderPercentIdx", lCellList);
    	if (!topGenderPercent.equals("")) {
            itemData.put("gender_percent", topGenderPercent);
    	} else {
            itemData.put("gender_percent", "##%");
    	}
    	String topRelationship = getCellStringValue("topRelationshipIdx", lCellList);
    	// Same pattern as gender: the four exact labels choose their icon, and anything else uses
    	// the single icon with type "null".
    	if (topRelationship.equals("SINGLE")) {
            itemData.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single));
            itemData.put("relationship_type", topRelationship);
    	} else if (topRelationship.equals("IN A REL.")) {
            itemData.put("image_relationship", Integer.toString(R.drawable.mstr_icon_inarel));
            itemData.put("relationship_type", topRelationship);
    	} else if (topRelationship.equals("ENGAGED")) {
            itemData.put("image_relationship", Integer.toString(R.drawable.mstr_icon_engaged));
            itemData.put("relationship_type", topRelationship);
    	} else if (topRelationship.equals("MARRIED")) {
            itemData.put("image_relationship", Integer.toString(R.drawable.mstr_icon_married));
            itemData.put("relationship_type", topRelationship);
    	} else {
            itemData.put("image_relationship", Integer.toString(R.drawable.mstr_icon_single));
            itemData.put("relationship_type", "null");
    	}
    	String topRelationshipPercent = getCellStringValue("topRelationshipPercentIdx", lCellList);
    	if (!topRelationshipPercent.equals("")) {
            itemData.put("relationship_percent", topRelationshipPercent);
    	} else {
            itemData.put("relationship_percent", "##%");
    	}
    	String averageAge = getCellStringValue("averageAgeIdx", lCellList);
    	if (!averageAge.equals("")) {
            itemData.put("average_age", averageAge);
    	} else {
            itemData.put("average_age", "##");
    	}
    	//rating_url
    	String yelpRatingUrl = getCellStringValue("yelpRatingUrlIdx", lCellList);
    	if (!yelpRatingUrl.equals("")) {
            itemData.put("rating_url", yelpRatingUrl);
    	} else {
            itemData.put("rating_url", "");
    	}
    	
    	return itemData;
	}
	
	/**
	 * Returns an empty string when the mapped position lies past the end of a short row.
	 */
	private String getCellStringValue(String key, ArrayList<GridCell> lCellList) {
		String cellStringValue = "";
		int lCellCount = lCellList.size();
		int colIndex = colIndexMap.get(key);
		if (colIndex >= 0 && colIndex < lCellCount) {
			GridCell gridCell = lCellList.get(colIndex);
			if (gridCell != null) {
				cellStringValue = gridCell.mStringValue;
			}
		}
		return cellStringValue;
	}

	/**
	 * Builds one row-header cell for grid data row row and header element col, and includes the
	 * element's identifier that body cells leave empty. Returns null when col is outside the
	 * header width or when the header cell or its title is missing.
	 */
	public GridCell getRowHeaderCell(int row, int col) {
	    int lRowIndex = row;

	    GridCell lGridCell = null;
	
	    // Process row headers
	    RWGridTitle lRowTitle;
	    int lElementIndex;
	    String lTitleStr;
	    String lElementIndentifierStr;
	
	    RWGridHeaderRow lGridRowHeader = mRWGrid.getRowHeadersAt(row);
	    int lRowHeaderElementCount = lGridRowHeader.getWidth();
	
	    RWGridHeader lRowHeaderCell = null;
	    if ((col > -1) && (col < lRowHeaderElementCount)) {
	    	lRowHeaderCell = lGridRowHeader.get(col);
	    } else {
	    	return null;
	    }

	    if (lRowHeaderCell != null) {
	    	lRowTitle = mRWGrid.getRowTitle(lRowHeaderCell.getTitleIndex());
	    	if (lRowTitle != null) {
	    		lElementIndex = lRowHeaderCell.getElementIndex();
	    		if (lElementIndex == -1) {
	    		    lTitleStr = "";
	    		} else {
	    		    lTitleStr = lRowTitle.getElement(lElementIndex).getName();
	    		}
	    		// Element index -1 means there is no element, so the identifier is empty, matching
	    		// the empty title.
	    		lElementIndentifierStr = (lElementIndex == -1) ? "" : lRowTitle.getElement(lElementIndex).getElementID();
	    		lGridCell = new GridCell(1, row, col, lRowHeaderCell.getRowSpan(), lRowHeaderCell.getColSpan(), (lRowIndex - lRowHeaderCell.getOrdinal()), lTitleStr, lRowTitle.getActionType(), -1, lElementIndentifierStr, -1, -1, -1); // contains a link
	    	}
	    }
	
	    return lGridCell;
	}
	
    public ArrayList<RWLinkParameter> getLinkParameters() {
    	return mRWGrid.getLinkParameters();
    }

}
