/*
 * Holds a list control's display flag, layout, numeric range and step, name/value choices and
 * unset label, all read after the shared settings from the base loadProperty.
 */
package com.ralrerix.android.model.transaction.control;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlPropertyList extends ControlProperty {
  private boolean showByDefault;
  private int subType;
  private int inputType;
  private int widthMode;
  private double controlWidth;
  private int itemsPerRow;
  /**
   * optDouble yields NaN for a missing "max", "min", "itv" or "w", and any comparison with NaN is
   * false.
   */
  private double maxValue;
  private double minValue;
  private double interval;
  private ArrayList<Pair<String, String>> valueList;
  private String unsetLabel;
  private String key;

  public boolean isShowByDefault() {
    return showByDefault;
  }

  public int getSubType() {
    return subType;
  }

  public int getInputType() {
    return inputType;
  }

  public int getWidthMode() {
    return widthMode;
  }

  public double getControlWidth() {
    return controlWidth;
  }

  public int getItemsPerRow() {
    return itemsPerRow;
  }

  public double getMaxValue() {
    return maxValue;
  }

  public double getMinValue() {
    return minValue;
  }

  public double getInterval() {
    return interval;
  }

  public ArrayList<Pair<String, String>> getValueList() {
    return valueList;
  }

  public String getUnsetLabel() {
    return unsetLabel;
  }

  public ControlPropertyList() {
    this.mControlType = EnumControlType.CT_LIST;
  }

  public String getKey() {
    return key;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    // Derived from mDisplayMode set by super.loadProperty, so it must stay after that call; only
    // mode 1 gives true.
    showByDefault = (mDisplayMode == 1);
    subType = ctrlObj.optInt(ControlPropertyNameConstants.ST);
    // Shares the "ipt" key with isDDIC(): a value of 2 sets both.
    inputType = ctrlObj.optInt(ControlPropertyNameConstants.IPT);
    widthMode = ctrlObj.optInt(ControlPropertyNameConstants.WM);
    controlWidth = ctrlObj.optDouble(ControlPropertyNameConstants.W);
    itemsPerRow = ctrlObj.optInt(ControlPropertyNameConstants.IPR);
    maxValue = ctrlObj.optDouble(ControlPropertyNameConstants.MAX);
    minValue = ctrlObj.optDouble(ControlPropertyNameConstants.MIN);
    interval = ctrlObj.optDouble(ControlPropertyNameConstants.ITV);
    // Reads "k" again, so getKey() matches getControlKey() after loading.
    key = ctrlObj.optString(ControlPropertyNameConstants.K);
    JSONArray arr = ctrlObj.optJSONArray(ControlPropertyNameConstants.VLS);

    // Created once and appended to, so a repeated load adds the new pairs after the old ones.
    if (valueList == null) {
      valueList = new ArrayList<Pair<String, String>>();
    }

    int lSize = (arr == null) ? 0 : arr.length();
    for (int i = 0; i < lSize; i++) {
      // Each entry must be an object; [{"n":"Small","v":"S"},{"n":"Large","v":"L"}] yields (Small,
      // S) then (Large, L).
      JSONObject obj = arr.optJSONObject(i);
      Pair<String, String> pair = new Pair<String, String>(obj.optString(ControlPropertyNameConstants.N), obj.optString(ControlPropertyNameConstants.V));
      valueList.add(pair);
    }
    // Empty string when "ust" is absent.
    unsetLabel = ctrlObj.optString(ControlPropertyNameConstants.UST);
  }
}
