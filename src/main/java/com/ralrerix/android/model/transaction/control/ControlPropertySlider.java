/*
 * Holds slider settings: display flag, layout, input type, numeric range and step, plain value
 * labels and the label width share, all loaded after the shared settings.
 */
package com.ralrerix.android.model.transaction.control;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlPropertySlider extends ControlProperty {
  private boolean mShowByDefault;
  private int mWidthMode;
  private double mControlWidth;
  private int mInputType;
  private double maxValue;
  private double minValue;
  private double interval;
  /**
   * Only the "v" strings are kept; the "n" names that list controls read are not read here.
   */
  private ArrayList<String> mValueList;
  private int labelDisplayWidthPercentage;

  public boolean isShowByDefault() {
    return mShowByDefault;
  }

  public int getWidthMode() {
    return mWidthMode;
  }

  public double getControlWidth() {
    return mControlWidth;
  }

  public int getInputType() {
    return mInputType;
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

  public ArrayList<String> getValueList() {
    return mValueList;
  }

  public int getLabelDisplayWidthPercentage() {
    return labelDisplayWidthPercentage;
  }

  public ControlPropertySlider() {
    this.mControlType = EnumControlType.CT_SLIDER;
  }

  @Override
  public void loadProperty(final JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    // Must follow super.loadProperty because it derives from mDisplayMode set there; only mode 1
    // gives true.
    this.mShowByDefault = (mDisplayMode == 1);
    this.mWidthMode = ctrlObj.optInt(ControlPropertyNameConstants.WM);
    this.mControlWidth = ctrlObj.optDouble(ControlPropertyNameConstants.W);
    this.mInputType = ctrlObj.optInt(ControlPropertyNameConstants.IPT);
    // Missing bounds or step come back as NaN.
    this.maxValue = ctrlObj.optDouble(ControlPropertyNameConstants.MAX);
    this.minValue = ctrlObj.optDouble(ControlPropertyNameConstants.MIN);
    this.interval = ctrlObj.optDouble(ControlPropertyNameConstants.ITV);

    JSONArray arr = ctrlObj.optJSONArray(ControlPropertyNameConstants.VLS);

    if (mValueList == null) {
      mValueList = new ArrayList<String>();
    }

    // The null check sits in the loop condition, so a missing "vls" leaves the list empty; a list
    // reused across loads keeps its earlier entries.
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject obj = arr.optJSONObject(i);
      // Each entry must be an object; {"v":"Low"} adds "Low", and a missing "v" adds an empty
      // string.
      mValueList.add(obj.optString(ControlPropertyNameConstants.V));
    }
    // A present but non-numeric "ldw" also gives 20.
    labelDisplayWidthPercentage = ctrlObj.optInt(ControlPropertyNameConstants.LDW, 20); // 20 is default
  }
}
