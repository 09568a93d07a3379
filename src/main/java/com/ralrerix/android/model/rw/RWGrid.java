/*
 * Exposes a grid node's rendering data: model and visualization JSON, row and column titles and
 * headers, sizes, borders, colors and display modes, selector, link and drill maps, and cell
 * values with typed cell properties. Cells are read by row and column, by a single index, or
 * through a no-argument getCellValue alongside methods named for moving to and stepping through
 * rows and columns.
 */
package com.ralrerix.android.model.rw;

import android.util.SparseBooleanArray;

import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.model.RWGridCellValue;
import com.ralrerix.android.model.RWGridHeader;
import com.ralrerix.android.model.RWGridHeaderRow;
import com.ralrerix.android.model.RWGridHeaders;
import com.ralrerix.android.model.RWGridTitle;
import com.ralrerix.android.model.RWLinkParameter;
import com.ralrerix.android.model.RWSelectorParameter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RWGrid extends RWNode {

    public JSONObject getVisualizationProperties();

    public JSONObject getInfoWindowProperties();

    public JSONObject getSelectionJson();

    public JSONObject getModelData();

    public String getModelDataAsString();

    public boolean isValid();

    public int getCellStyleCount();

    public int getColHeaderWidth();

    public int getRowHeaderWidth();

    public int getRowCount();

    public int getRowHeight();

    public int getSliceID();

    /**
     * The graph data string is the only value in this interface that has both a getter and a
     * setter.
     */
    public String getGraphData();

    public void setGraphData(String value);

    /**
     * Android's SparseBooleanArray maps int keys to booleans without boxing, so row numbers can be
     * used directly as keys.
     */
    public SparseBooleanArray getMarkedRows();

    public String getVisualizationStyle();

    public int getGridBorderProperty(String style, String key);

    public int getGridContainerBorderProperty(String key);

    public JSONArray getThresholdProperties();

    public RWGridTitle getRowTitle(int index);

    public int getRowTitleCount();

    public RWGridTitle getColTitle(int index);

    public int getColTitleCount();

    public RWGridHeaderRow getColHeaders(int index);

    public int getColHeaderCount();

    public RWGridHeader getRowHeader(int index);

    public int getRowHeaderCount();

    public boolean hasGridContainerBorderProperty(String key);

    public ArrayList<RWSelectorParameter> getSelectorParameter();

    public Map<String, RWSelectorParameter> getSelectorParameterMap();

    public ArrayList<RWLinkParameter> getLinkParameters();

    public Map<String, ArrayList<RWLinkParameter>> getLinkParametersMap();

    public Map<String, Integer> getDefaultLinkIndexMap();

    /**
     * These four return boolean results that callers should check before reading a cell, since the
     * interface gives no other signal of success.
     */
    public boolean moveToColumn(int column);

    public boolean moveToRow(int row);

    public boolean nextRow();

    public boolean nextColumn();

    /**
     * Three overloads of getCellValue: by row and column, by one flat index, and with no
     * arguments.
     */
    public RWGridCellValue getCellValue(int row, int column);

    public RWGridCellValue getCellValue(int index);

    public RWGridCellValue getCellValue();

    /**
     * The four typed property getters take the same index, key and type arguments and differ only
     * in their return type.
     */
    public String getCellStringProperty(int index, String key, int type);

    public double getCellDoubleProperty(int index, String key, int type);

    public long getCellLongProperty(int index, String key, int type);

    public boolean getCellBoolProperty(int index, String key, int type);

    public int rowScenario();

    public int colScenario();

    public boolean firstRow();

    public boolean firstColumn();

    /**
     * Row headers come in several forms: all of them together, one row, one row level by index,
     * and the hidden ones.
     */
    public RWGridHeaders getAllRowHeaders();

    public RWGridHeaderRow getRowHeaders();

    public RWGridHeaderRow getRowHeadersAt(int rowLevelIndex);

    public RWGridHeaderRow getHiddenRowHeaders();

    public int getRowOrdinal();

    public int getColOrdinal();

    public int getColWidthFromRowHeader(int rowIndex);

    public int getColWidthFromColHeader(int colIndex);

    public boolean hasMetricsInRowHeader();

    public boolean hasMetricsInColumnHeader();

    public boolean lastMetricUnitInRowHeader();

    public boolean lastMetricUnitInColumnHeader();

    public boolean removeExtraColumn();

    public int getTotalRowCount();

    public Map<String, ArrayList<RWDrillPath>> getDrillPathsMap();

    public boolean showRowHeader();

    public boolean showColHeader();

    public int getSelectionColor();

    public int getBackgroundColor();

    public boolean mergeRowHeader();

    public boolean mergeColHeader();

    /**
     * Height and width modes are ints, unlike the boolean show, merge and lock flags around them.
     */
    public int heightMode();

    public int widthMode();

    public boolean lockRowHeader();

    public boolean lockColHeader();

    public int getColCount();
}
