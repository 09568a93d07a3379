/*
 * Holds one transaction unit's definition read from server JSON. setFieldGroup must be called
 * before populate, because it decides what populate reads. A field group keeps only sci and turns
 * the whole dic object into one ControlProperty. Other units read txar, sci and tca and build
 * per-attribute-form and per-metric property maps from dic. The maps stay null until a populate
 * finds att or mtx; later calls add keys to them, and a repeated key takes the newer property.
 */
package com.ralrerix.android.model.transaction;

import com.ralrerix.android.model.transaction.control.ControlProperty;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RWTransactionDefImpl implements RWTransactionDef {

	private boolean isFieldGroup;
	private String unitKey;
	private int unitType;
	private String fgk;
	private int tt;
	private boolean txar;
	private boolean sci;
	/**
	 * Mark type from tca; optInt gives 0, RESERVED, when the key is absent, so shouldMarkRow is
	 * then false.
	 */
	private int tca;
	
	private HashMap<String, HashMap<String, ControlProperty>> mAttributePropertyMap;
	private HashMap<String, ControlProperty> mMetricPropertyMap;
	private ControlProperty mControlProperty;
	
	public String getUnitKey() {
		return unitKey;
	}
	
	public void setUnitKey(String unitKey) {
		this.unitKey = unitKey;
	}
	
	public int getUnitType() {
		return unitType;
	}
	
	public void setUnitType(int unitType) {
		this.unitType = unitType;
	}
	
	public void setFieldGroup(boolean fieldGroup) {
		this.isFieldGroup = fieldGroup;
	}
	
	public String getFieldGroupKey() {
		return fgk;
	}
	
	public void setFieldGroupKey(String fieldGroupKey) {
		this.fgk = fieldGroupKey;
	}
	
	public int getTreeType() {
		return tt;
	}
	
	public void setTreeType(int treeType) {
		tt = treeType;
	}
	
	public HashMap<String, HashMap<String, ControlProperty>> getAttributePropertyMap() {
		return mAttributePropertyMap;
	}
	
	public HashMap<String, ControlProperty> getMetricPropertyMap() {
		return mMetricPropertyMap;
	}

	@Override
	public ControlProperty getControlProperty() {
		return mControlProperty;
	}

	@Override
	public boolean isAutoRefresh() {
		return txar;
	}

	@Override
	public boolean shouldMarkChange() {
		return sci;
	}

	@Override
	public boolean shouldMarkRow() {
		return tca == EnumMarkType.MARK_ROW_SELECT;
	}

	@Override
	public void populate(JSONObject transaction) {
		// A null object leaves every field as it was.
		if (transaction != null) {
			if (!isFieldGroup) {
				// opt getters give false or 0 for missing keys, so each populate overwrites these
				// flags even when the JSON leaves them out.
				this.txar = transaction.optBoolean(RWTransactionConstants.TXAR);
				this.sci = transaction.optBoolean(RWTransactionConstants.SCI);
				this.tca = transaction.optInt(RWTransactionConstants.TCA);
			} else if (isFieldGroup) {
				this.sci = transaction.optBoolean(RWTransactionConstants.SCI);
			}
			populateDIC(transaction.optJSONObject(RWTransactionConstants.DIC));
		}

	}
	
	private void populateDIC(JSONObject dicJson) {
		if (!isFieldGroup) {
			if (dicJson == null) {
				return;
			}
			JSONObject attJson = dicJson.optJSONObject(RWTransactionConstants.ATT);
			if (attJson != null) {
				populateAttributeProperty(attJson);
			}
			
			JSONObject mtxJson = dicJson.optJSONObject(RWTransactionConstants.MTX);
			if (mtxJson != null) {
				populateMetricProperty(mtxJson);
			}
		} else {
			// For a field group the dic value is passed on even when absent, in which case it is
			// null.
			populateFieldGroupProperty(dicJson);
		}
	}

	private void populateAttributeProperty(JSONObject attJson) {
		if (mAttributePropertyMap == null) {
			mAttributePropertyMap = new HashMap<String, HashMap<String, ControlProperty>>();
		}

		Iterator<String> it_key = attJson.keys();
		while (it_key.hasNext()) {
			String attKey = it_key.next();
			// Starting from any map already stored for the attribute keeps the forms added by
			// earlier populate calls.
			HashMap<String, ControlProperty> map = mAttributePropertyMap.get(attKey);

			JSONObject formJson = attJson.optJSONObject(attKey);
			Iterator<String> it = formJson.keys();
			while (it.hasNext()) {
				String formKey = it.next();
				ControlProperty property = ControlProperty.newControlProperty(formJson.optJSONObject(formKey));
				// The map is created only when a form exists, so a new attribute with no forms is
				// stored with a null map.
				if (map == null) {
					map = new HashMap<String, ControlProperty>();
				}
				map.put(formKey, property);
			}
			mAttributePropertyMap.put(attKey, map);
		}
	}
	
	private void populateMetricProperty(JSONObject mtxJson) {
		if (mMetricPropertyMap == null) {
			mMetricPropertyMap = new HashMap<String, ControlProperty>();
		}
		
		Iterator<String> it = mtxJson.keys();
		while (it.hasNext()) {
			String metricKey = it.next();
			ControlProperty property = ControlProperty.newControlProperty(mtxJson.optJSONObject(metricKey));
			mMetricPropertyMap.put(metricKey, property);
		}
	}
	
	private void populateFieldGroupProperty(JSONObject dicJson) {
		ControlProperty property = ControlProperty.newControlProperty(dicJson);
		// Replaces any property from an earlier populate.
		mControlProperty = property;
	}
}
