/*
 * Describes a transaction unit's definition: unit and field-group identity, tree type, refresh and
 * marking flags, and control properties per attribute form, per metric or for a whole field group,
 * filled from JSON by populate.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.model.transaction.control.ControlProperty;

import java.util.HashMap;

import org.json.JSONObject;

public interface RWTransactionDef {
	
	/**
	 * Mark type values; RWTransactionDefImpl reports shouldMarkRow only for MARK_ROW_SELECT.
	 */
	public static interface EnumMarkType {
		public static final int RESERVED = 0;
		public static final int NO_MARK_ROW = 1;
		public static final int MARK_ROW_SELECT = 2;
	}
	
	String getUnitKey();
	void setUnitKey(String unitKey);
	int getUnitType();
	void setUnitType(int unitType);
	
	void setFieldGroup(boolean fieldGroup);
	String getFieldGroupKey();
	void setFieldGroupKey(String fieldGroupKey);
	int getTreeType();
	void setTreeType(int treeType);
	boolean isAutoRefresh();
	boolean shouldMarkChange();
	boolean shouldMarkRow();
	
	HashMap<String, HashMap<String, ControlProperty>> getAttributePropertyMap();
	HashMap<String, ControlProperty> getMetricPropertyMap();
	ControlProperty getControlProperty();
	
	void populate(JSONObject transaction);

}
