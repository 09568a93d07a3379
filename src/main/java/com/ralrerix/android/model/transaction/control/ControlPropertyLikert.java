/*
 * Loads the labels for both ends of a Likert scale and its ordered name/value choices from the
 * control JSON.
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlPropertyLikert extends ControlProperty {
  /**
   * Each pair is (name from "n", value from "v"), kept in array order.
   */
  private ArrayList<Pair<String, String>> valueList;
  private String labelForLowest;
  private String labelForHighest;

  public String getLabelForLowest() {
    return labelForLowest;
  }

  public String getLabelForHighest() {
    return labelForHighest;
  }

  public ArrayList<Pair<String, String>> getValueList() {
    return valueList;
  }

  public ControlPropertyLikert() {
    this.mControlType = EnumControlType.CT_LIKERTSCALE;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    this.labelForHighest = ctrlObj.optString(ControlPropertyNameConstants.MAXT);
    this.labelForLowest = ctrlObj.optString(ControlPropertyNameConstants.MINT);

    JSONArray arr = ctrlObj.optJSONArray(ControlPropertyNameConstants.VLS);

    // The list is created once and entries are appended, so calling loadProperty twice on one
    // instance keeps the first batch as well.
    if (valueList == null) {
      valueList = new ArrayList<Pair<String, String>>();
    }

    // A missing "vls" array gives zero iterations and an empty list rather than null.
    int lSize = arr == null ? 0 : arr.length();
    for (int i = 0; i < lSize; i++) {
      // Each entry must be a JSON object; for example {"n":"Agree","v":"4"} becomes the pair
      // (Agree, 4), and a missing key gives an empty string.
      JSONObject obj = arr.optJSONObject(i);
      Pair<String, String> pair = new Pair<String, String>(obj.optString(ControlPropertyNameConstants.N), obj.optString(ControlPropertyNameConstants.V));
      valueList.add(pair);
    }
  }
}
