/*
 * Holds one grid header cell parsed from JSON through fromJson: element, unit and title indexes,
 * spans, style index, parent position and type codes. Absent keys read as 0, except the spans,
 * which default to 1, and the metric index and parent indices, which default to -1.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RWGridHeader implements Serializable {
	
	private int index;
	private int titleUnitIndex;
	private int unitIndex;
	private int colSpan;
	private int rowSpan;
	private int cssIndex;
	private int parentRowIndex= -1;
	private int parentColIndex= -1;
	private int headerType;
	private int depth;
	private int ordinal;
	private int metricIndex;
	private int modified;
	private int baseFormType;
	private int at;
	private int formIndex;
	private int actionType;
	
	static RWGridHeader fromJson(JSONObject json) {
		RWGridHeader rtn = new RWGridHeader();
		rtn.populate(json);
		return rtn;
	}

	private void populate(JSONObject json) {
		if (json != null) {
			index = json.optInt("idx");
			titleUnitIndex = json.optInt("tui");
			unitIndex = json.optInt("ui");
			// A header with no cs or rs spans a single column and a single row.
			colSpan = json.optInt("cs", 1);
			rowSpan = json.optInt("rs", 1);
			cssIndex = json.optInt("cni");
			// Parent indices stay -1 unless pi is present, and a missing ri or ci inside it also
			// gives -1.
			if (json.has("pi")) {
				JSONObject parentJson = json.optJSONObject("pi");
				parentRowIndex = parentJson.optInt("ri", -1);
				parentColIndex = parentJson.optInt("ci", -1);
			}
			headerType = json.optInt("stt");
			depth = json.optInt("dpt");
			ordinal = json.optInt("o");
			formIndex = json.optInt("fi");
			actionType = json.optInt("at");
			metricIndex = json.optInt("mix", -1);
			modified = json.optInt("mdf");
			baseFormType  = json.optInt("ts");
		}
	}

	/**
	 * Returns the same field as getTitleUnitIndex.
	 */
	public int getTitleIndex() {
		return titleUnitIndex;
	}
	
	public int getTitleUnitIndex() {
		return titleUnitIndex;
	}

	public int getElementIndex() {
		return index;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public int getColSpan() {
		return colSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public int getCSSIndex() {
		return cssIndex;
	}

	public int getUnitIndex() {
		return unitIndex;
	}

	public int getHeaderType() {
		return headerType;
	}

	public int getActionType() {
		return actionType;
	}

	public int getMetricIndex() {
		return metricIndex;
	}

	/**
	 * Only mdf exactly 1 counts as modified.
	 */
	public boolean isModified() {		
		return modified == 1;
	}
	
	public int getBaseFormType() {
		return baseFormType;
	}

	public int getFormIndex() {
		return formIndex;
	}
	
	public int getParentRowIndex(){
		return parentRowIndex;
	}
	
	public int getParentColIndex(){
		return parentColIndex;
	}
}
