/*
 * Holds one grid node's model, parsed from a JSON object: row and column headers, titles, cell
 * values, column widths, CSS style keys, paging counts, visualization and info-window properties,
 * marked rows and an optional dataset. populate fills the fields, and partialUpdate clears them
 * with reset before it populates again. Rows and columns are walked with a row cursor and a column
 * cursor; cell and row-header reads use the cursor position, and firstRow creates the single
 * header-row object that later row moves overwrite. Style lookups fall back to the parent layout's
 * node style when the JSON carried none. The title-based maps key drill paths, link parameters and
 * selector parameters by title id, or by element oid for titles whose id is empty.
 */
package com.ralrerix.android.model;

import android.util.SparseBooleanArray;

import com.ralrerix.android.model.rw.RWDocModel;
import com.ralrerix.android.model.rw.RWGrid;
import com.ralrerix.android.model.rw.RWLayout;
import com.ralrerix.android.model.rw.RWNodeFormat;
import com.ralrerix.android.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RWGridImpl extends RWNodeImpl implements RWGrid{
	
	private static final long serialVersionUID = 4136809876852307470L;
	/**
	 * False when populate is given null or when the JSON holds an "eg" key; getters still answer
	 * from whatever was parsed.
	 */
	private boolean valid = true;
	private String mDatasetErrmsg;
	private RWGridHeaders rowHeaders;
	private RWGridHeaders colHeaders;
	private int windowID;
	private int sliceID;
	/**
	 * Widths read from the titles object's "cws" array, kept apart from gridColWidths, which sets
	 * the column count.
	 */
	private ColumnWidth[] titleColWidths;
	private ColumnWidth[] gridColWidths;
	private boolean showTitles;
	private boolean removeExtraColumn;
	private int rowSubPos;
	private int colSubPos;
	private RWGridTitles rowTitles;
	private RWGridTitles colTitles;
	private RWGridValues gridValues;
	private boolean autoFitContent;
	private boolean autoFitWindow;
	private boolean clipOverflow;
	private double rowHeight;
	private String[] cssKeys;
	private int incrementalFetchColBegin;
	private int incrementalFetchColCount;
	private int incrementalFetchColsPerPage;
	private int incrementalFetchRowBegin;
	private int incrementalFetchRowCount;
	private int incrementalFetchRowsPerPage;
	private String graphData;
	
	/**
	 * Set from the parsed values and column widths; the cursor methods test against these as
	 * exclusive upper bounds.
	 */
	private int rowSize;
	private int colSize;
	private int rowCursor;
	private int colCursor;
	/**
	 * One object reused for every row: updateHeaders overwrites it in place, so a caller that
	 * keeps it sees it change on the next row move.
	 */
	private RWGridHeaderRow currentRowHeaders;
	private RWXTabStyles styles;
	
	private boolean lockRowHeader;
	private boolean lockColHeader;
	private boolean mergeRowHeader;
	private boolean mergeColHeader;
	private int mColScenario;
	private int mRowScenario;
	private SparseBooleanArray mMarkedRows;

	private String visulizationStyle;
	private JSONObject visProps;
	private JSONObject iwProps;

	private JSONArray thProps;

	private JSONObject selectionJson;

	private int lockedHeaderValue;

	private RWGridHeaderRow hiddenRowHeaders;
	
	/**
	 * -1 means no explicit color, so getSelectionColor looks the color up in the styles instead.
	 */
	private int mSelectionColor = -1;

	private JSONObject mDataset;

	private boolean mIsReport;

	/**
	 * Returns the explicit color when one is set; otherwise it reads "SelectorSelectionColor" from
	 * the "sc_" + nodeKey style, loading styles first if needed, and gives 0 when that style is
	 * missing.
	 */
	@Override
	public int getSelectionColor(){
		if(mSelectionColor!=-1){
			return mSelectionColor;
		}else{
			if ( styles == null ) {
				initStyles();
			}
			JSONObject style = styles.getStyle("sc_" + nodeKey);
			return style == null ? 0 : style.optInt("SelectorSelectionColor");
		}
	}
	
	@Override
	public void populate(JSONObject json) {
		// The base class parses the common node fields first; the grid-specific keys follow.
		super.populate(json);
		if (json == null) {
			this.valid = false;
		} else {
			// The error text is read even when there is no "eg" key, and optString then leaves it
			// as an empty string.
			this.valid = ! json.has("eg");
			mDatasetErrmsg = json.optString("eg");
			windowID = json.optInt("wid");
			sliceID = json.optInt("sid");
			mIsReport = json.optBoolean("isReport");
			// The grid content may be nested as the first entry of "children"
			JSONObject gridJson = json;  
			if ( json.has("children") ) {
				JSONArray children = json.optJSONArray( "children" );
				// From here on gridJson refers to the first child, while the visualization, style
				// and dataset keys below are still read from the outer object.
				gridJson = children.optJSONObject(0);
			}
			visulizationStyle=json.optString("visName");
			JSONObject xTabStylesJson = json.optJSONObject("xtabStyles");
			if ( xTabStylesJson != null ) {
				// Styles supplied here are used directly, so the later property getters skip
				// initStyles and the layout lookup.
				styles = RWXTabStyles.fromJson(xTabStylesJson);
			}
			this.visProps=json.optJSONObject("vp");
			this.iwProps=json.optJSONObject("infoWindow");
			this.thProps=json.optJSONArray("th");
			
			// The heat map style skips grid parsing, so headers, titles, values and sizes keep
			// their reset or initial values and rowSize and colSize stay 0.
			if ( valid && needPopulateGrid(visulizationStyle)) {
				populateGrid(gridJson);
			}
			// Read whether or not the grid was valid; getDataset serves arrays from it by key.
			this.mDataset=json.optJSONObject("dcv");
		} 
	}
	
	private boolean needPopulateGrid(String visulizationStyle) {
		return !"HeatMapVisualizationStyle".equals(visulizationStyle);
	}

	/**
	 * Order matters: populateValues must run before colSize and rowSize are computed, because both
	 * come from the width array and values it sets.
	 */
	private void populateGrid(JSONObject json) {
		populateHeaders(json.optJSONObject("ghs"));
		populateTitles(json.optJSONObject("gts"));
		populateValues(json.optJSONObject("gvs"));
		autoFitContent = json.optBoolean("afc");
		autoFitWindow = json.optBoolean("afw");
		clipOverflow = json.optBoolean("co");
		rowHeight = json.optDouble("rh");
		this.lockedHeaderValue=json.optInt("lhv");
		populateCss(json.optJSONArray("css"));
		populateIncrementalFetch(json.optJSONObject("rw"));
		// The column count is the number of value-column widths, not the header count; with no
		// "gvs" object it is 0 and firstColumn returns false.
		colSize = gridColWidths == null ? 0 : gridColWidths.length;
		rowSize = gridValues != null ? gridValues.getSize() : 0;
		// Defaults of 2 rows and 1 column scenario apply when the keys are absent; reset sets the
		// same values.
		mRowScenario = 2;
		if(json.has("RowScenario")) {
			mRowScenario = json.optInt("RowScenario");
		}
		mColScenario = 1;
		if(json.has("ColumnScenario")) {
			mColScenario = json.optInt("ColumnScenario");
		}
		JSONArray marked=json.optJSONArray("marked");
		if(marked!=null){
			int markedCount = marked.length();
			mMarkedRows = new SparseBooleanArray(markedCount);
			for( int i = 0; i < markedCount ; i++) {
				// An entry with no "o" key is recorded under ordinal -1, so it never matches a
				// real row.
				int rowOrdinal=marked.optJSONObject(i).optInt("o", -1);
				mMarkedRows.put(rowOrdinal, true);
			}
		}
	}

	/**
	 * Missing "rhs" or "chs" objects are still passed to RWGridHeaders.fromJson; selectionJson is
	 * replaced only when the "selection" key is present.
	 */
	private void populateHeaders(JSONObject json) {
		if ( json != null ) {
			JSONObject rowHeadersJson = json.optJSONObject("rhs");
			rowHeaders = RWGridHeaders.fromJson(rowHeadersJson);
			JSONObject colHeadersJson = json.optJSONObject("chs");
			colHeaders = RWGridHeaders.fromJson(colHeadersJson);
			if(json.has("selection")){
				selectionJson=json.optJSONObject("selection");
			}
		}
	}

	private void populateTitles(JSONObject json) {
		if ( json != null ) {
			showTitles = json.optBoolean("show");
			removeExtraColumn = json.optBoolean("rec");
			rowSubPos = json.optInt("rowSubPos");
			colSubPos = json.optInt("colSubPos");
			
			JSONArray rowJson = json.optJSONArray("row");
			rowTitles = RWGridTitles.fromJson(rowJson);
			
			JSONArray colJson = json.optJSONArray("col");
			colTitles = RWGridTitles.fromJson(colJson);
			titleColWidths= ColumnWidth.fromJsonArray(json.optJSONArray("cws"));
		}
	}

	private void populateValues(JSONObject json) {
		if ( json != null ) {
			gridValues = RWGridValues.fromJson( json );
			gridColWidths = ColumnWidth.fromJsonArray( json.optJSONArray("cws") );
		}
	}

	/**
	 * An empty or missing array leaves cssKeys null, so getCellStyleCount reports 0.
	 */
	private void populateCss(JSONArray jsonArray) {
		if ( jsonArray != null && jsonArray.length() != 0) {
			cssKeys = new String[jsonArray.length()];
			for ( int i=0; i < cssKeys.length; i++ ) {
				cssKeys[i] = jsonArray.optJSONObject(i).optString("n");
			}
		}
	}

	/**
	 * For each axis, "bb", "bc" and "tc" fill the begin, per-page and total fields; a missing axis
	 * object leaves its three fields as they were.
	 */
	private void populateIncrementalFetch(JSONObject json) {
		if ( json != null ) {
			JSONObject rowJson = json.optJSONObject("row");
			if ( rowJson != null ) {
				incrementalFetchRowBegin = rowJson.optInt("bb");
				incrementalFetchRowsPerPage = rowJson.optInt("bc");
				incrementalFetchRowCount = rowJson.optInt("tc");
			}
			JSONObject colJson = json.optJSONObject("col");
			if ( colJson != null ) {
				incrementalFetchColBegin = colJson.optInt("bb");
				incrementalFetchColsPerPage = colJson.optInt("bc");
				incrementalFetchColCount = colJson.optInt("tc");
			}
		}
	}

	/**
	 * Must run before getRowHeader or getRowHeaders: it creates currentRowHeaders once, sized to
	 * the overall header width or, when that is 0, to the width of the first header row, and then
	 * loads row 0 into it.
	 */
	@Override
	public boolean firstRow() {
		rowCursor = 0;
		if(currentRowHeaders == null && rowSize > 0) {
			if(getRowHeaderWidth() > 0) {
				currentRowHeaders = new RWGridHeaderRow(getRowHeaderWidth());
			} else {
				currentRowHeaders = new RWGridHeaderRow(rowHeaders.getRow(rowCursor).getWidth());
			}
		}
		updateHeaders();
		return rowSize > 0 ? true : false;
	}

	/**
	 * The cursor is advanced even past the end, so after the last false return it equals rowSize;
	 * headers are refreshed only for rows in range.
	 */
	@Override
	public boolean nextRow() {
		rowCursor++;
		boolean rc = false;
		if ( rowCursor < rowSize ) {
			updateHeaders();
			rc = true;
		} else {
			rc = false;
		}
		return rc;
	}

	/**
	 * Only the upper bound is checked, and currentRowHeaders is not refreshed, so header reads
	 * after this call still show the previous row.
	 */
	@Override
	public boolean moveToRow(int row) {
		boolean rc;
		if ( row >= rowSize ) {
			rc = false;
		} else {
			rowCursor = row;
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Does nothing when there are no row headers or they are hidden; otherwise it copies the
	 * header row at the cursor into the shared currentRowHeaders.
	 */
	private void updateHeaders() {
		if ( rowHeaders == null || rowHeaders.size() == 0 ) {
			return;
		}
		if(rowHeaders.isShowing()) {
			RWGridHeaderRow row = rowHeaders.getRow(rowCursor);
			currentRowHeaders.set(row);  // "this" will be changed!
		}
	}

	/**
	 * Column moves keep no header state; only colCursor and colSize are involved.
	 */
	@Override
	public boolean firstColumn() {
		colCursor = 0;
		return colSize > 0 ? true : false;
	}

	@Override
	public boolean nextColumn() {
		colCursor++;
		return colCursor < colSize ? true : false;
	}

	@Override
	public boolean moveToColumn(int column) {
		boolean rc = false;
		if ( column >= colSize ) {
			rc = false;
		} else {
			colCursor = column;
			rc = true;
		}
		return rc;
	}

	@Override
	public int getRowOrdinal() {
		return rowCursor;
	}

	@Override
	public int getColOrdinal() {
		return colCursor;
	}

	@Override
	public int getRowTitleCount() {
		return rowTitles == null ? 0 : rowTitles.size();
	}

	@Override
	public int getColTitleCount() {
		return colTitles == null ? 0 : colTitles.size();
	}
	
	@Override
	public RWGridTitle getRowTitle(int index) {
		return rowTitles == null ? null : rowTitles.get(index);
	}

	@Override
	public RWGridTitle getColTitle(int index){
		return colTitles == null ? null : colTitles.get(index);
	}

	/**
	 * Reads at both cursors, so the caller must have placed them with the row and column methods.
	 */
	@Override
	public RWGridCellValue getCellValue() {
		return gridValues.get(rowCursor,colCursor);
	}

	/**
	 * Always returns column 0 of the given row, for example row 3 gives the value at (3, 0).
	 */
	@Override
	public RWGridCellValue getCellValue( int row ) {
		return ( row < 0 || row > rowSize ) ? null : gridValues.get( row, 0);
	}
	
	/**
	 * An out-of-range row or column is logged and gives null instead of an exception.
	 */
	@Override
	public RWGridCellValue getCellValue(int row, int col) {
		RWGridCellValue rc = null;
		try{		
			rc =  gridValues.get( row, col);
		}catch(IndexOutOfBoundsException ex){
			ex.printStackTrace();
		}
		return rc;
	}

	@Override
	public boolean removeExtraColumn() {
		return removeExtraColumn;
	}

	@Override
	public int getRowCount() {
		return rowSize;
	}

	@Override
	public int getColCount() {
		return colSize;
	}
	
	@Override
	public int getRowHeaderCount() {
		return rowHeaders == null ? 0 : rowHeaders.size();
	}
	
	@Override
	public int getColHeaderCount() {
		return colHeaders == null ? 0 : colHeaders.size();
	}
	
	@Override
	public int getRowHeaderWidth() {
		return rowHeaders == null ? 0 : rowHeaders.getWidth();
	}

	@Override
	public int getColHeaderWidth() {
		return colHeaders == null ? 0 : colHeaders.getWidth();
	}
	
	@Override
	public RWGridHeaderRow getColHeaders( int index ) {
		return colHeaders == null ? null : colHeaders.getRow(index);
	}

	@Override
	public RWGridHeaderRow getRowHeadersAt( int index ) {
		return ( index < 0 || index > rowSize ) ? null : rowHeaders.getRow( index );
	}
	
	@Override
	public RWGridHeaderRow getRowHeaders() {
		return currentRowHeaders;
	}

	/**
	 * Indexes the shared row from the last firstRow, nextRow or updateHeaders call, not the row at
	 * any given ordinal.
	 */
	@Override
	public RWGridHeader getRowHeader(int index) {
		return currentRowHeaders.get(index);
	}
	
	@Override
	public int getCellStyleCount() {
		return cssKeys == null ? 0 : cssKeys.length;
	}

	/**
	 * Resolves the node style through the document model: the layout is found by parentLayoutKey,
	 * then the node style by nodeKey.
	 */
	private void initStyles() {
		if ( styles == null ) {
			RWDocModel doc = docDef.getDocModel();
			RWLayout layout = doc.getData().getLayout(parentLayoutKey);
			styles = layout.getNodeStyle(nodeKey);
		}
	}


	/**
	 * Returns null when either the style for the CSS key or the named formatting set inside it is
	 * missing.
	 */
	private JSONObject getFormattingSet(String cssKey, String formattingSetName) {
		JSONObject style = styles.getStyle(cssKey);
		return style == null ? null : style.optJSONObject(formattingSetName);
	}

	/**
	 * Falls back to the property's default string in two cases: no formatting set, or getLong
	 * throwing JSONException because the key is missing or not numeric. For example, a set that
	 * lacks the property name makes getLong throw, and the default is parsed instead.
	 */
	@Override
	public long getCellLongProperty(int index, String formattingSetName, int propertyIndex) {
		if ( styles == null ) {
			initStyles();
		}
		long value;
		try {
			JSONObject formattingSet = getFormattingSet(cssKeys[index], formattingSetName);
			if (formattingSet == null) {
				value = Integer.parseInt(DefaultPropertyValues.getPropertyDefaultValue(propertyIndex));
			} else {
				value = formattingSet.getLong(DefaultPropertyValues.getPropertyName(propertyIndex));
			}
		} catch (JSONException e) {
			value = Integer.parseInt(DefaultPropertyValues.getPropertyDefaultValue(propertyIndex));
		}
		return value;
	}

	/**
	 * Same lookup and fallback as the long variant; the default string is parsed as a double.
	 */
	@Override
	public double getCellDoubleProperty(int index, String formattingSetName, int propertyIndex) {
		if ( styles == null ) {
			initStyles();
		}
		double value;
		try {
			JSONObject formattingSet = getFormattingSet(cssKeys[index], formattingSetName);
			if (formattingSet == null) {
				value = Double.parseDouble(DefaultPropertyValues.getPropertyDefaultValue(propertyIndex));
			} else {
				value = formattingSet.getDouble(DefaultPropertyValues.getPropertyName(propertyIndex));
			}
		} catch (JSONException e) {
			value = Double.parseDouble(DefaultPropertyValues.getPropertyDefaultValue(propertyIndex));
		}
		return value;
	}

	/**
	 * Same lookup and fallback; the default string is returned unparsed.
	 */
	@Override
	public String getCellStringProperty(int index, String formattingSetName, int propertyIndex) {
		if ( styles == null ) {
			initStyles();
		}
		String value;
		try {
			JSONObject formattingSet = getFormattingSet(cssKeys[index], formattingSetName);
			if (formattingSet == null) {
				value = DefaultPropertyValues.getPropertyDefaultValue(propertyIndex);
			} else {
				value = formattingSet.getString(DefaultPropertyValues.getPropertyName(propertyIndex));
			}
		} catch (JSONException e) {
			value = DefaultPropertyValues.getPropertyDefaultValue(propertyIndex);
		}
		return value;
	}	
	
	/**
	 * Same lookup and fallback; the default string goes through Boolean.parseBoolean, so any text
	 * other than "true", in any case, reads as false.
	 */
	@Override
	public boolean getCellBoolProperty(int index, String formattingSetName, int propertyIndex) {
		if ( styles == null ) {
			initStyles();
		}
		boolean value;
		try {
			JSONObject formattingSet = getFormattingSet(cssKeys[index], formattingSetName);
			if (formattingSet == null) {
				value = Boolean.parseBoolean(DefaultPropertyValues.getPropertyDefaultValue(propertyIndex));
			} else {
				value = formattingSet.getBoolean(DefaultPropertyValues.getPropertyName(propertyIndex));
			}
		} catch (JSONException e) {
			value = Boolean.parseBoolean(DefaultPropertyValues.getPropertyDefaultValue(propertyIndex));
		}
		return value;
	}	
	
	@Override
	public boolean showRowHeader() {
		return rowHeaders == null ? false : rowHeaders.isShowing();
	}
	
	@Override
	public boolean showColHeader() {
		return colHeaders == null ? false : colHeaders.isShowing();
	}

	@Override
	public boolean lockRowHeader() {
		return rowHeaders == null ? false : rowHeaders.isLocked();
	}
	
	@Override
	public boolean lockColHeader() {
		return colHeaders == null ? false : colHeaders.isLocked();
	}

	@Override
	public boolean mergeRowHeader() {
		return rowHeaders == null ? false : rowHeaders.isMerged();
	}

	@Override
	public boolean mergeColHeader() {
		return colHeaders == null ? false : colHeaders.isMerged();
	}

	/**
	 * A format without "WidthMode" gives 0; the stored long is cast to int.
	 */
	@Override
	public int widthMode() {
		return nodeDef.getFormat().hasProperty("WidthMode") ? (int)nodeDef.getFormat().getLongProperty("WidthMode") : 0;
	}
	
	@Override
	public int heightMode() {
		return nodeDef.getFormat().hasProperty("HeightMode") ? (int)nodeDef.getFormat().getLongProperty("HeightMode") : 0;
	}

	@Override
	public int rowScenario() {
		return mRowScenario;
	}

	@Override
	public int colScenario() {
		return mColScenario;
	}

	@Override
	public int getSliceID() {
		return sliceID;
	}
	
	@Override
	public String getGraphData() {
		return graphData;
	}
	
	@Override
	public void setGraphData(String data) {
		graphData = data;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	/**
	 * reset clears the parsed grid fields before populate runs. Fields that reset does not touch,
	 * such as the visualization properties, dataset, error text and selectionJson, keep earlier
	 * values unless populate assigns them again.
	 */
	@Override
	public void partialUpdate(JSONObject json) {
		reset();
		populate(json);
	}

	/**
	 * Pushes the new styles into the parent layout, then re-reads this node's style, replacing any
	 * styles taken from populate.
	 */
	public void updateXTabStyles(JSONObject json) {
		RWDocModel doc = docDef.getDocModel();
		RWLayout layout = doc.getData().getLayout(parentLayoutKey);
		layout.updateXTabStyles(json);
		styles = layout.getNodeStyle(nodeKey);
	}
	
	/**
	 * Row titles are processed before column titles, so a column entry with the same key replaces
	 * a row entry.
	 */
	@Override
	public Map<String, ArrayList<RWDrillPath>> getDrillPathsMap() {
		Map<String, ArrayList<RWDrillPath>> drillPathsMap = new HashMap<String, ArrayList<RWDrillPath>>();
		if ( rowTitles != null ) {
			for (int i = 0; i < rowTitles.size(); i++) {
				RWGridTitle title = rowTitles.get(i);
				ArrayList<ArrayList<RWDrillPath>> drillPathsArray = title.getDrillPathsArray();
				if (drillPathsArray == null || drillPathsArray.size() == 0) {
					continue;
				}
				// An empty id marks a title that carries several elements: element j gets the j-th
				// drill path list. For example, 3 elements and 2 non-empty lists map elements 0
				// and 1, and element 2 gets no entry.
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ) {
						Element element = title.getElement(j);
						if (j < drillPathsArray.size()) {
							ArrayList<RWDrillPath> drillPaths = drillPathsArray.get(j);
							if(drillPaths != null && drillPaths.size() > 0 ) {
								drillPathsMap.put(element.getOid(),drillPaths);
							}
						}
					}
				} else {
					// A title with an id maps only the first drill path list.
					drillPathsMap.put(title.getId(),drillPathsArray.get(0));
				}
			}
		}
		
		if ( colTitles != null ) {	
			for ( int i = 0; i < colTitles.size(); i++ ) {
				RWGridTitle title = colTitles.get(i);
				ArrayList<ArrayList<RWDrillPath>> drillPathsArray = title.getDrillPathsArray();
				if (drillPathsArray == null || drillPathsArray.size() == 0) {
					continue;
				}
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ) {
						Element element = title.getElement(j);
						if (j < drillPathsArray.size()) {
							ArrayList<RWDrillPath> drillPaths = drillPathsArray.get(j);
							if(drillPaths != null && drillPaths.size() > 0 ) {
								drillPathsMap.put(element.getOid(),drillPaths);
							}
						}
					}
				} else {
					drillPathsMap.put(title.getId(),drillPathsArray.get(0));
				}
			}
		}
		
		return drillPathsMap;
	}

	/**
	 * Each key maps to a default link index, and missing ones become 0: a multi-element title with
	 * elements A, B, C and indexes [2] gives A=2, B=0, C=0.
	 */
	@Override
	public Map<String, Integer> getDefaultLinkIndexMap() {
		Map<String, Integer> defaultIndex = new HashMap<String, Integer>();
		if ( rowTitles != null ) {
			for ( int i = 0; i < rowTitles.size(); i++ ) {
				RWGridTitle title = rowTitles.get(i);
				ArrayList<Integer> cellDefaultLinks = title.getDefaultLinkIndex();
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ){
						Element element = title.getElement(j);
						if( j < cellDefaultLinks.size() ) {
							defaultIndex.put(element.getOid(), cellDefaultLinks.get(j));
						} else {
							defaultIndex.put(element.getOid(), 0);
						}
					}
				} else {
					Integer cellDefaultIndex = 0;
					if (cellDefaultLinks.size() > 0) {
						cellDefaultIndex = cellDefaultLinks.get(0);
					}
					defaultIndex.put(title.getId(), cellDefaultIndex);
				}
			}
		}
		if ( colTitles != null ) {
			for ( int i = 0; i < colTitles.size(); i++ ) {
				RWGridTitle title = colTitles.get(i);		
				ArrayList<Integer> cellDefaultLinks = title.getDefaultLinkIndex();
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ){
						Element element = title.getElement(j);
						if( j < cellDefaultLinks.size() ) {
							defaultIndex.put(element.getOid(), cellDefaultLinks.get(j));
						} else {
							defaultIndex.put(element.getOid(), 0);
						}
					}
				} else {
					Integer cellDefaultIndex = 0;
					if (cellDefaultLinks.size() > 0) {
						cellDefaultIndex = cellDefaultLinks.get(0);
					}
					defaultIndex.put(title.getId(), cellDefaultIndex);
				}
			}
		}
		return defaultIndex;
	}
	
	/**
	 * Same keying as the drill path map, but an element beyond the parameter lists is mapped to
	 * null instead of being skipped, so containsKey still reports it.
	 */
	@Override
	public Map<String, ArrayList<RWLinkParameter>> getLinkParametersMap() {
		Map<String, ArrayList<RWLinkParameter>> linkParameters = new HashMap<String, ArrayList<RWLinkParameter>>();
		if ( rowTitles != null ) {	
			for ( int i = 0; i < rowTitles.size(); i++ ) {
				RWGridTitle title = rowTitles.get(i);
				ArrayList<ArrayList<RWLinkParameter>> cellLinkParameters = title.getLinkParametersForGrid();
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ) {
						Element element = title.getElement(j);
						if( j < cellLinkParameters.size() ) {
							linkParameters.put(element.getOid(),cellLinkParameters.get(j));
						} else {
							linkParameters.put(element.getOid(), null);
						}						
					}
				} else {
					ArrayList<RWLinkParameter> parameter = null;
					if(cellLinkParameters.size() > 0 ) {
						parameter = cellLinkParameters.get(0);
					}
					linkParameters.put(title.getId(), parameter);
				}			
			}
		}
		if ( colTitles != null ) {	
			for ( int i = 0; i < colTitles.size(); i++ ) {
				RWGridTitle title = colTitles.get(i);		
				ArrayList<ArrayList<RWLinkParameter>> cellLinkParameters = title.getLinkParametersForGrid();
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ) {
						Element element = title.getElement(j);
						if( j < cellLinkParameters.size() ) {
							linkParameters.put(element.getOid(),cellLinkParameters.get(j));
						} else {
							linkParameters.put(element.getOid(), null);
						}						
					}
				} else {
					ArrayList<RWLinkParameter> parameter = null;
					if(cellLinkParameters.size() > 0 ) {
						parameter = cellLinkParameters.get(0);
					}
					linkParameters.put(title.getId(), parameter);
				}			
			}
		}
		return linkParameters;
	}

	
	/**
	 * Builds one flat list by concatenating each title's parameters in title order; the positions
	 * depend on every title's list length.
	 */
	@Override
	public ArrayList<RWLinkParameter> getLinkParameters() {
		ArrayList<RWLinkParameter> linkParameters = new ArrayList<RWLinkParameter>();	
		// row titles come first
		if ( rowTitles != null ) {	
			for ( int i = 0; i < rowTitles.size(); i++ ) {
				RWGridTitle title = rowTitles.get(i);
				ArrayList<RWLinkParameter> cellLinkParameters = title.getLinkParameters();
				linkParameters.addAll(cellLinkParameters);
			}
		}
		// placeholder entry for the extra column when it is not removed
		if( ! removeExtraColumn ) {
			linkParameters.add(null);
		}
		if ( colTitles != null ) {	
			for ( int i = 0; i < colTitles.size(); i++ ) {
				RWGridTitle title = colTitles.get(i);			
				ArrayList<RWLinkParameter> cellLinkParameters = title.getLinkParameters();
				linkParameters.addAll(cellLinkParameters);
			}
		}
		
		return linkParameters;
	}
	
	/**
	 * Every element of a multi-element title shares that title's single selector parameter object.
	 */
	@Override
	public Map<String, RWSelectorParameter> getSelectorParameterMap() {
		Map<String, RWSelectorParameter> selectorParameters = new HashMap<String, RWSelectorParameter>();
		if ( rowTitles != null ) {	
			for ( int i = 0; i < rowTitles.size(); i++ ) {
				RWGridTitle title = rowTitles.get(i);
				RWSelectorParameter cellSelectorParameter = title.getSelectorParameter();
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ) {
						Element element = title.getElement(j);
						selectorParameters.put(element.getOid(),cellSelectorParameter);
					}
				} else {					
					selectorParameters.put(title.getId(),cellSelectorParameter);
				}			
			}
		}
		if ( colTitles != null ) {	
			for ( int i = 0; i < colTitles.size(); i++ ) {
				RWGridTitle title = colTitles.get(i);
				RWSelectorParameter cellSelectorParameter = title.getSelectorParameter();
				if( title.getId().equals("") ) {
					int nMetric = title.getElementCount();
					for ( int j = 0; j < nMetric; j++ ) {
						Element element = title.getElement(j);
						selectorParameters.put(element.getOid(),cellSelectorParameter);
					}
				} else {					
					selectorParameters.put(title.getId(),cellSelectorParameter);
				}							
			}
		}
		return selectorParameters;
	}

	
	/**
	 * Each title's parameter is repeated once per spanned column, so spans of 2 and 3 give 5
	 * entries, the first two from the first title.
	 */
	@Override
	public ArrayList<RWSelectorParameter> getSelectorParameter() {
		ArrayList<RWSelectorParameter> selectorParameters = new ArrayList<RWSelectorParameter>();	
		if ( rowTitles != null ) {	
			for ( int i = 0; i < rowTitles.size(); i++ ) {
				RWGridTitle title = rowTitles.get(i);
				RWSelectorParameter cellSelectorParameter = title.getSelectorParameter();
				for( int j = 0; j < title.getColSpan(); j++ ) {
					selectorParameters.add(cellSelectorParameter);
				}
			}
		}
		if ( colTitles != null ) {	
			for ( int i = 0; i < colTitles.size(); i++ ) {
				RWGridTitle title = colTitles.get(i);
				RWSelectorParameter cellSelectorParameter = title.getSelectorParameter();
				for( int j = 0; j < title.getColSpan(); j++ ) {
					selectorParameters.add(cellSelectorParameter);
				}
			}
		}		
		return selectorParameters;
	}	

	/**
	 * Restores the defaults that the field initializers and populateGrid use, including scenarios
	 * 2 and 1.
	 */
	private void reset() {
		valid = true;
		windowID = 0;
		sliceID = 0;
		rowHeaders = null;
		colHeaders = null;
		rowTitles = null;
		colTitles = null;
		titleColWidths = null;
		gridValues = null;
		gridColWidths = null;		
		autoFitContent = false;
		autoFitWindow = false;
		clipOverflow = false;
		rowHeight = 0;
		cssKeys = null;
		incrementalFetchColBegin = 0;
		incrementalFetchColCount = 0;
		incrementalFetchColsPerPage = 0;
		incrementalFetchRowBegin = 0;
		incrementalFetchRowCount = 0;
		incrementalFetchRowsPerPage = 0;
		graphData = null;
		showTitles = false;
		removeExtraColumn = false;
		rowSubPos = 0;
		colSubPos = 0;
		rowSize = 0;
		colSize = 0;
		rowCursor = 0;
		colCursor = 0;
		currentRowHeaders = null;
		styles = null;
		lockRowHeader = false;
		lockColHeader = false;
		mergeRowHeader = false;
		mergeColHeader = false;		
		mRowScenario = 2;
		mColScenario = 1;
		mMarkedRows = null;
		
	}

	@Override
	public  String getVisualizationStyle(){
		return visulizationStyle;
	}
	
	@Override
	public JSONObject getVisualizationProperties(){
		return visProps;
	}
	
	@Override
	public JSONObject getInfoWindowProperties(){
		return iwProps;
	}
	
	@Override
	public JSONArray getThresholdProperties(){
		return thProps;
	}
	
	/**
	 * Rounds half up for non-negative heights: 20.5 gives 21 and 20.4 gives 20. A missing "rh" key
	 * makes optDouble return NaN, and the int cast turns that into 0.
	 */
	@Override
	public int getRowHeight() {
		return (int) (rowHeight + 0.5);
	}

	/**
	 * Indexes at or beyond the header's width list give 0; the assert is checked only when
	 * assertions are enabled.
	 */
	@Override
	public int getColWidthFromRowHeader(int iColIndex) {
		assert iColIndex > -1;
		int lRowSize = rowHeaders.getColWidthSize();
		return iColIndex < lRowSize ? rowHeaders.getColWidth(iColIndex) : 0;
	}

	@Override
	public int getColWidthFromColHeader(int iColIndex) {
		assert iColIndex > -1;
		int lRowSize = colHeaders.getColWidthSize();
		return iColIndex < lRowSize ? colHeaders.getColWidth(iColIndex) : 0;
	}

	@Override
	public boolean hasMetricsInColumnHeader() {
		return colHeaders.hasMetrics();
	}

	@Override
	public boolean hasMetricsInRowHeader() {
		return rowHeaders.hasMetrics();
	}

	@Override
	public boolean lastMetricUnitInColumnHeader() {
		return this.colHeaders.lastMetricUnit();
	}

	@Override
	public boolean lastMetricUnitInRowHeader() {
		return this.rowHeaders.lastMetricUnit();
	}

	/**
	 * This is the server-reported total from the row "tc" key, which can exceed getRowCount when
	 * only one page of rows is loaded.
	 */
	@Override
	public int getTotalRowCount() {
		return this.incrementalFetchRowCount;
	}

	public int getStartRow() {
		return this.incrementalFetchRowBegin;
	}

	public int getNunberOfRows() {
		return this.incrementalFetchRowsPerPage;
	}

	@Override
	public JSONObject getModelData() {
		return null;
	}

	@Override
	public boolean hasGridContainerBorderProperty(String propertyName) {
		return this.nodeDef.getFormat().hasProperty(propertyName);
	}
	
	@Override
	public int getGridContainerBorderProperty(String propertyName) {
		return FormatUtils.getBackendDimensionProperty( null, this.nodeDef.getFormat(), propertyName );
	}
	
	/**
	 * Reads the property from the "r-cssDefault_" + node key style; a missing style, formatting
	 * set or property, or a non-numeric value, leaves the border at 0.
	 */
	@Override
	public int getGridBorderProperty(String formattingSetName, String propertyName) {
		int border = 0;
		if ( styles == null ) {
			initStyles();
		}		
		try{
			String lCssStyleName = "r-cssDefault_" + nodeDef.getNodeKey();
			JSONObject formattingSet = getFormattingSet(lCssStyleName, formattingSetName);
			if ( formattingSet != null ) {
				border = (int)formattingSet.getLong(propertyName);
			}
		} catch (JSONException e) {
			// do nothing, leave at default of 0 for border value
		}		
		return border;
	}

	/**
	 * Kept apart from currentRowHeaders and filled from the header row at the cursor even when row
	 * headers are hidden; without row headers a new empty row is created on each call.
	 */
	@Override
	public RWGridHeaderRow getHiddenRowHeaders() {
		if(rowHeaders==null){
			hiddenRowHeaders = new RWGridHeaderRow(0);
		}else{
			RWGridHeaderRow row = rowHeaders.getRow(rowCursor);
			if(hiddenRowHeaders==null){
				hiddenRowHeaders = new RWGridHeaderRow(row.getWidth());
			}
			hiddenRowHeaders.set(row);
		}
		return hiddenRowHeaders;
	}

	public boolean isReport() {
		return mIsReport;
	}

	/**
	 * Returns null when no "dcv" object was parsed or the key is missing or does not hold an
	 * array.
	 */
	public JSONArray getDataset(String key) {
		JSONArray dataArray= null;
		if(mDataset!=null){
			dataArray = mDataset.optJSONArray(key);
		}
		return dataArray;
	}

	@Override
	public RWGridHeaders getAllRowHeaders() {
		return rowHeaders;
	}

	public String getDSErrmsg(){
		return mDatasetErrmsg;
	}
	
	@Override
	public SparseBooleanArray getMarkedRows(){
		return mMarkedRows;
	}
	
	@Override
	public JSONObject getSelectionJson(){
		return selectionJson;
	}
	
	private String modelDataString;
	
	/**
	 * Package-private; the string is later rewritten in place by getModelDataAsString.
	 */
	void setModelDataString(String data) {
		modelDataString = data;
	}
	
	/******
	 * Return a string that contains JSON describing the actual data displayed by this grid node.
	 * @return A string containing JSON that gives the model representation of the actual data displayed.  
	 *   Control characters are replaced by unicode escape sequences.
	 */
	@Override
	public String getModelDataAsString() {
		// Data is loaded on first use, which may set modelDataString through the setter.
		if ( ! dataLoaded ) {
			loadData();
		}
		if(modelDataString!=null){
			// The escaped text replaces the stored string, so each call returns the escaped form.
			parseEscapeCharacters();
		}
		return modelDataString;
	}
	
	private void parseEscapeCharacters() {
		StringBuilder out = new StringBuilder();

		final int length = modelDataString.length();
		for (int i = 0; i < length; i++) {
			char c = modelDataString.charAt(i);
			switch (c) {
			// Quote, backslash and slash are copied unchanged, just like ordinary characters.
			case '"':
			case '\\':
			case '/':
				out.append(c);
				break;
			case '\b':
			case '\f':
			case '\n':
			case '\r':
			case '\t':
				// Don't escape these characters as they are explicitly escaped
				// in JSON
				out.append(c);
				break;
			default:
				if (c <= 0x1F) {
					out.append(String.format("\\u%04x", (int) c)); // Unicode escape
				}
				else {
					out.append(c);
				}
			}
		}
		modelDataString = out.toString();
		
	}
	
	/**
	 * The "FillColor" property of the node format is used when present; otherwise the default fill
	 * color applies.
	 */
	@Override
	public int getBackgroundColor(){
		RWNodeFormat format = this.nodeDef.getFormat();
		int backgroundColor = format.hasProperty("FillColor") 
				? FormatUtils.getColorProperty(null, format, "FillColor")
				: FormatUtils.getDefaultFillColor();
		return backgroundColor;
	}
}
