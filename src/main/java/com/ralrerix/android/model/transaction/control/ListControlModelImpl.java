/*
 * List control model that answers each IListControlModel query by reading the matching field of
 * the wrapped ControlPropertyList, through a single casting helper.
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.List;

public class ListControlModelImpl extends ControlModelImpl implements IListControlModel {

	public ListControlModelImpl(ControlProperty property) {
		super(property);
	}

	/**
	 * Every getter goes through this cast, so a property that is not a ControlPropertyList fails
	 * with ClassCastException on the first call.
	 */
	private ControlPropertyList getListProperty() {
		return (ControlPropertyList) this.getProperty();
	}

	@Override
	public int getSubtype() {
		return getListProperty().getSubType();
	}

	@Override
	public int getInputType() {
		int inputType = getListProperty().getInputType();
		return inputType;
	}

	@Override
	public double getMaxValue() {
		return getListProperty().getMaxValue();
	}

	@Override
	public double getMinValue() {
		return getListProperty().getMinValue();
	}

	@Override
	public double getInterval() {
		return getListProperty().getInterval();
	}

	@Override
	public List<Pair<String, String>> getValueList() {
		return getListProperty().getValueList();
	}

	/**
	 * The interface calls this the unset value, but it returns the property's unset label.
	 */
	@Override
	public String getUnsetValue() {
		return getListProperty().getUnsetLabel();
	}

	/**
	 * The column count is the property's number of items per row.
	 */
	@Override
	public int getNumColumns() {
		return getListProperty().getItemsPerRow();
	}

	@Override
	public String getKey() {
		return getListProperty().getKey();
	}
}
