/*
 * Keeps one shared set of visualization properties, copied from a JSON object into a string map.
 * newInstance replaces the shared object and getInstance returns the last one built, or null
 * before the first call.
 */
package com.ralrerix.android.ui.view.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetVizHelper {
	private static WidgetVizHelper instance = null;
	private Map<String, String> vizProp;

	private WidgetVizHelper(JSONObject visProp) {
		if (visProp != null) {
	      	Iterator<?> keys = visProp.keys();
	    	vizProp = new HashMap<String, String>();
	    	String key = "";
	    	String value = "";
	      	while(keys.hasNext()) {
	      		key = keys.next().toString();
	      		try {
					value = visProp.getString(key).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	      		vizProp.put(key, value);
	      	}
		}
	}

	public static WidgetVizHelper getInstance() {
		return instance;
	}

	public static WidgetVizHelper newInstance(JSONObject visProp) {
		instance = new WidgetVizHelper(visProp);
		return instance;
	}
	
	public String getVisProperty(String propName) {
		// A missing map or missing key both give an empty string, so callers never get null.
		return (vizProp == null) ? "" : ((vizProp.get(propName) != null) ? vizProp.get(propName) : ""); 
	}
}
