/*
 * Loads a switch control's style flag and its two values.
 */
package com.ralrerix.android.model.transaction.control;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlPropertySwitch extends ControlProperty {
  private boolean mIsCheckBox;

  public boolean isCheckBox() {
    return mIsCheckBox;
  }

  private ArrayList<String> mValueList;

  public ArrayList<String> getValueList() {
    return mValueList;
  }

  public ControlPropertySwitch() {
    this.mControlType = EnumControlType.CT_SWITCH;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    // An "stl" of 1 means checkbox style; anything else gives false.
    this.mIsCheckBox = ctrlObj.optInt(ControlPropertyNameConstants.STL) == 1;

    JSONArray arr = ctrlObj.optJSONArray(ControlPropertyNameConstants.VLS);

    if (mValueList == null) {
      mValueList = new ArrayList<String>();
    }
    // Requires "vls" with at least two object entries: the first two "v" values are taken by index
    // and later entries are ignored, so [{"v":"Off"},{"v":"On"}] gives [Off, On].
    mValueList.add(arr.optJSONObject(0).optString(ControlPropertyNameConstants.V));
    mValueList.add(arr.optJSONObject(1).optString(ControlPropertyNameConstants.V));
  }
}
