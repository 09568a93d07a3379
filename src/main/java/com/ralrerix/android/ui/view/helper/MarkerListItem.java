/*
 * Holds one marker-list row: a key, a display name, a metric label and a sort value that decides
 * ordering when items are compared.
 */
package com.ralrerix.android.ui.view.helper;

public class MarkerListItem implements Comparable<MarkerListItem> {

	private Integer key;
	private Object value;
	
	private String name;
	private String metricVal;
	
	public MarkerListItem(Integer key, Object value, String name, String metricVal) {
		this.key = key;
		this.value = value;
		
		this.name = name;
		this.metricVal = metricVal;
	}
	
	/**
	 * Ordering uses this item's value type and casts the other item's value to the same type, so
	 * one list should hold a single value type; other types compare as equal (0).
	 */
	@Override
	public int compareTo(MarkerListItem another) {
		int result = 0;
		if (value instanceof String) {
			result = value.toString().compareTo((String) another.value);
		} else if (value instanceof Integer) {
			result = ((Integer) value).compareTo((Integer) another.value);
		} else if (value instanceof Double) {
			result = ((Double) value).compareTo((Double) another.value);
		}
		return result;
	}
	
	public Integer getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
	
	public String getMetricVal() {
		return metricVal;
	}
	
	public Object getValue() {
		return value;
	}
}
