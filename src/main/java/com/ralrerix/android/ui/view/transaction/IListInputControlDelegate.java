/*
 * Supplies a list input control with value bounds, interval, dataset, key, text format, value
 * pairs, input type, column count, subtype and unset value on top of the base delegate.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import com.ralrerix.android.model.rw.RWNodeFormat;

import java.util.List;

import org.json.JSONArray;

/*
 *  Delegate interface for ListInputControl
 */
public interface IListInputControlDelegate extends IInputControlBaseDelegate {

	public double getMinValue();
	public double getMaxValue();
	public JSONArray getDataset();
	public String getKey();
	public double getInterval();
	public RWNodeFormat getTextFormat();
	public List<Pair<String, String>> getValueList();
	public int getInputType();
	public int getNumberColumns();
	public int getSubtype();
	public String getUnsetValue();
}
