/*
 * Holds one drill path read from JSON. populate copies the name, set name, key, index, raw type,
 * raw importance and within flag, and getDrillType and getDrillImportance turn the stored integers
 * into the two nested enums. Setters let callers change the name, set name, key, index and within
 * flag after parsing.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RWDrillPath implements Serializable {
	private String mName;
	private String mSetName;
	private String mDrillPathKey;
	private int mDrillPathIndex;
	private int mDrillType;
	
	private int mDrillImportance;
	public enum EnumDSSDrillImportance {
        DssDrillImportanceReserved (0),
        DssDrillImportanceHigh (1),
        DssDrillImportanceMedium (2),
        DssDrillImportanceLow (3),
        DssDrillImportanceOthers (4);
		
        private EnumDSSDrillImportance(int value) {
	            this.value = value;
	        }
		private int value;
        public int getValue() {
            return value;
        }
		
		/**
		 * Searches the constants in order by numeric value and returns null when none matches, for
		 * example for 7.
		 */
		public static EnumDSSDrillImportance getEnumViaValue(int value) {
            EnumDSSDrillImportance[] values = EnumDSSDrillImportance.values();
            for (int i = 0; values != null && i < values.length; i++) {
                if (values[i].getValue() == value) {
                    return values[i];
                }
            }
            return null;
        }
    }
	
	public enum EnumDSSDrillType {
		DssDrillReserved(0),
		DssDrillUp(1),
        DssDrillDown(2),
        DssDrillTemplate(3),
        DssDrillAcross(4),
        DssDrillOthers(5);

        private EnumDSSDrillType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
        /**
         * Same lookup as for importance: a value with no matching constant, such as 6, gives null.
         */
        public static EnumDSSDrillType getEnumViaValue(int value) {
            EnumDSSDrillType[] values = EnumDSSDrillType.values();
            for (int i = 0; values != null && i < values.length; i++) {
                if (values[i].getValue() == value) {
                    return values[i];
                }
            }
            return null;
        }
    }
	
	private boolean mIsWithin;

	/**
	 * A null argument leaves every field unchanged. Missing keys give empty strings, 0 or false.
	 */
	public void populate(JSONObject json) {
		if (json != null) {
			mName = json.optString("n");
			mSetName = json.optString("sn");
			mDrillPathKey = json.optString("k");
			mDrillPathIndex = json.optInt("dpi");
			mDrillType = json.optInt("t");
			mDrillImportance = json.optInt("im");
			mIsWithin = json.optBoolean("within");
		}
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getSetName() {
		return mSetName;
	}

	public void setSetName(String mSetName) {
		this.mSetName = mSetName;
	}

	public String getDrillPathKey() {
		return mDrillPathKey;
	}

	public void setDrillPathKey(String drillPathKey) {
		mDrillPathKey = drillPathKey;
	}

	public int getDrillPathIndex() {
		return mDrillPathIndex;
	}

	public void setDrillPathIndex(int drillPathIndex) {
		mDrillPathIndex = drillPathIndex;
	}

	public boolean isIsWithin() {
		return mIsWithin;
	}

	public void setIsWithin(boolean isWithin) {
		mIsWithin = isWithin;
	}

	/**
	 * Maps the raw t value through this switch, not through getEnumViaValue. 3 yields
	 * DssDrillAcross and 4 yields DssDrillTemplate, although those constants carry the values 4
	 * and 3. 0, or anything above 4, falls to DssDrillOthers.
	 */
	public EnumDSSDrillType getDrillType(){
		EnumDSSDrillType ret;

		switch(mDrillType){
			case 1:
				ret = EnumDSSDrillType.DssDrillUp;
				break;
			case 2:
				ret = EnumDSSDrillType.DssDrillDown;
				break;
			case 3:
				ret = EnumDSSDrillType.DssDrillAcross;
				break;
			case 4:
				ret = EnumDSSDrillType.DssDrillTemplate;
				break;
			default:
				ret = EnumDSSDrillType.DssDrillOthers;
		}
		
		return ret;
	}
	
	/**
	 * Raw values 1 to 3 map to High, Medium and Low. 0 gives DssDrillImportanceOthers, even though
	 * getEnumViaValue would map it to the reserved constant, and so does any other value.
	 */
	public EnumDSSDrillImportance getDrillImportance(){
		EnumDSSDrillImportance ret;
		switch(mDrillImportance){
			case 1:
				ret = EnumDSSDrillImportance.DssDrillImportanceHigh;
				break;
			case 2:
				ret = EnumDSSDrillImportance.DssDrillImportanceMedium;
				break;
			case 3:
				ret = EnumDSSDrillImportance.DssDrillImportanceLow;
				break;
			default:
				ret = EnumDSSDrillImportance.DssDrillImportanceOthers;
					
		}
		return ret;
	}
}
