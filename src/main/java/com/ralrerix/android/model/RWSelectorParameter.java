/*
 * Holds the selector settings parsed from one JSON object by populate, which must run before the
 * getters return anything but null or false. getTargetKeysWithInfoWindowKey joins the info-window
 * key and the target keys into one string.
 */
package com.ralrerix.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RWSelectorParameter implements Serializable {

	private String mTargetKeys;
	private String mControlKey;
	private boolean mIsShowAll;
	private String mKeyContext;
	private String mTargetInfoWindowKey;

	/**
	 * A null argument leaves every field as it was; absent keys become "" or false, except the
	 * info-window key, which stays null.
	 */
	public void populate(JSONObject json) {
		if(json !=null) {
			mTargetKeys = json.optString("tks");
			mControlKey = json.optString("ckey");
			mIsShowAll = json.optBoolean("all");
			mKeyContext = json.optString("ck");
			mTargetInfoWindowKey = json.optString("infowindowTarget",null);
		if("".equals(mTargetInfoWindowKey))
			mTargetInfoWindowKey = null;
			
		}
	}

	public String getTargetKeys() {
		return mTargetKeys;
	}

	public String getControlKey() {
		return mControlKey;
	}

	public boolean isShowAll() {
		return mIsShowAll;
	}

	public String getKeyContext() {
		return mKeyContext;
	}
	public String getTargetInfoWindowKey(){
		return mTargetInfoWindowKey;
	}
	
	public String getTargetKeysWithInfoWindowKey(){
		if(mTargetInfoWindowKey!=null)
			return mTargetInfoWindowKey+ ((mTargetKeys != null && mTargetKeys.length() > 0) ? "\u001e"+mTargetKeys : "");
		else
			return mTargetKeys;
	}

}
