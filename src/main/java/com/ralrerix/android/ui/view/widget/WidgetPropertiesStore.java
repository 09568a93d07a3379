/*
 * Wraps a JSON object of widget properties, kept by reference from the constructor, and reads
 * typed values from it. The plain getters fall back to the org.json opt defaults (empty string, 0,
 * false or null) when a key is absent, while the WithDefault getters return the caller's value.
 */
package com.ralrerix.android.ui.view.widget;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetPropertiesStore {
	
	private JSONObject widgetProp;
	
	public WidgetPropertiesStore(JSONObject visProp) {
		widgetProp = visProp;
	}
	
	public String getWidgetPropertyString(String key) {
		return widgetProp.optString(key);
	}
	
	public int getWidgetPropertyInt(String key) {
		return widgetProp.optInt(key);
	}
	
	public boolean getWidgetPropertyBoolean(String key) {
		return widgetProp.optBoolean(key);
	}
	
	public String getWidgetPropertyStringWithDefault(String key, String dValue) {
		return widgetProp.has(key)?widgetProp.optString(key):dValue;
	}
	
	public int getWidgetPropertyIntWithDefault(String key, int dValue) {
		// has() only checks that the key is present, so a key holding non-numeric text yields 0
		// here, not dValue.
		return widgetProp.has(key)?widgetProp.optInt(key):dValue;
	}
	
	public boolean getWidgetPropertyBooleanWithDefault(String key, boolean dValue) {
		return widgetProp.has(key)?widgetProp.optBoolean(key):dValue;
	}
	
	public JSONArray getWidgetPropertyArray(String key) {
		return widgetProp.optJSONArray(key);
	}

	public JSONObject getWidgetPropertyObject(String key) {
		return widgetProp.optJSONObject(key);
	}
	
	/**
	 * True only when the constructor got null; every getter dereferences widgetProp, so check this
	 * first.
	 */
	public boolean isEmptyProps() {
		return widgetProp == null?true:false;
	}
}
