/*
 * Holds the settings of a toggle control read from JSON. The constructor fixes the control type to
 * CT_TOGGLE. loadProperty lets the base class read the shared fields, then appends name/value
 * pairs from the "vls" array and reads the unset label from "ust".
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlPropertyToggle extends ControlProperty {
	private ArrayList<Pair<String, String>> valueList;
	private String unsetLabel;
	
	public ArrayList<Pair<String, String>> getValueList() {
		return this.valueList;
	}

	public String getUnsetLabel() {
		return this.unsetLabel;
	}

	public ControlPropertyToggle() {
		mControlType = EnumControlType.CT_TOGGLE;
	}

	@Override
	public void loadProperty(JSONObject propertyData) {
		super.loadProperty(propertyData);

		// value list as name/value pairs
		JSONArray jsonArray = propertyData.optJSONArray("vls");
		// The list is created only on the first load, so a later loadProperty call adds to the
		// pairs already held instead of replacing them.
		if (valueList == null) {
			valueList = new ArrayList<Pair<String, String>>(); 
		}
		// A missing "vls" array gives zero iterations, which leaves an empty list that is not
		// null.
		int lSize = (jsonArray == null) ? 0 : jsonArray.length();
		for (int i = 0; i < lSize; i++) {
			JSONObject lJsonObject = jsonArray.optJSONObject(i);
			Pair<String, String> lPair = new Pair<String, String>(lJsonObject.optString("n"), lJsonObject.optString("v"));
			valueList.add(lPair);
		}

		unsetLabel = propertyData.optString("ust");
	}
}
