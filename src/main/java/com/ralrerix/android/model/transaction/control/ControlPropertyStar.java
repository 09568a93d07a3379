/*
 * Loads star-rating settings: a checkbox-style flag from "stl" and the name/value pairs of the
 * choices.
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlPropertyStar extends ControlProperty {


  public boolean isCheckBox() {
    return mIsCheckBox;
  }

  private boolean mIsCheckBox;
  private ArrayList<Pair<String, String>> mValueList;



  public ArrayList<Pair<String, String>> getValueList() {
    return mValueList;
  }

  public ControlPropertyStar() {
    this.mControlType = EnumControlType.CT_STARRATING;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    // Only an "stl" of 1 selects checkbox style; a missing key or any other value gives false.
    this.mIsCheckBox = ctrlObj.optInt(ControlPropertyNameConstants.STL) == 1;

    JSONArray arr = ctrlObj.optJSONArray(ControlPropertyNameConstants.VLS);

    // Created once and appended to, so repeated loads accumulate pairs; a missing "vls" leaves it
    // empty.
    if (mValueList == null) {
      mValueList = new ArrayList<Pair<String, String>>();
    }

    int lSize = arr == null ? 0 : arr.length();
    for (int i = 0; i < lSize; i++) {
      // Each entry must be an object, read as the pair (n, v).
      JSONObject obj = arr.optJSONObject(i);
      Pair<String, String> pair = new Pair<String, String>(obj.optString(ControlPropertyNameConstants.N), obj.optString(ControlPropertyNameConstants.V));
      mValueList.add(pair);
    }
  }
}
