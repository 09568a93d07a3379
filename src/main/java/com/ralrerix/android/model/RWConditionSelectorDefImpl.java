/*
 * Condition selector definition that adds its source object and number formatting to the base
 * selector fields, all read from JSON.
 */
package com.ralrerix.android.model;

import com.ralrerix.android.model.rw.RWConditionSelectorDef;
import com.ralrerix.android.model.rw.RWNodeFormat;

import org.json.JSONObject;

class RWConditionSelectorDefImpl extends RWSelectorDefImpl implements RWConditionSelectorDef {

	private String srcObjectID;
	private int srcObjectType;
	private RWNodeFormatImpl numFormat;
	private int formatCategory;
	private int decimalPlaces;
	private String formatMask;

	@Override
	void populate(JSONObject json) {
		// The base selector fields are filled first, and then the extra fields are read from the
		// same object.
		super.populate(json);
		srcObjectID = json.optString("srcid");
		srcObjectType = json.optInt("srct");
		JSONObject jsonNumFormat = json.optJSONObject("numFmts");
		// When "numFmts" is absent, numFormat and formatMask stay null and the category and
		// decimal places stay 0.
		if (jsonNumFormat != null) {
			numFormat = new RWNodeFormatImpl();
			numFormat.populate(jsonNumFormat);
			// The same numFmts object is parsed into numFormat and also read directly for these
			// three values.
			formatCategory = jsonNumFormat.optInt("cat");
			decimalPlaces = jsonNumFormat.optInt("dp");
			formatMask = jsonNumFormat.optString("fm");
		}
	}

	public String getSrcObjectID() {
		return this.srcObjectID;
	}
	
	public int getSrcObjectType() {
		return this.srcObjectType;
	}

	@Override
	public RWNodeFormat getNumFormat() {
		return this.numFormat;
	}

	@Override
	public int getFormatCategory() {
		return this.formatCategory;
	}

	@Override
	public int getDecimalPlaces() {
		return this.decimalPlaces;
	}

	@Override
	public String getFormatMask() {
		return this.formatMask;
	}
	
	/**
	 * Every instance of this class reports itself as a metric condition selector.
	 */
	public boolean isMetricConditionSelector() {
		return true;
	}

}
