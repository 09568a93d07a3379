/*
 * Adds date bounds and an include-time flag for date-picker controls, read after the shared
 * settings.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertyCalendar extends ControlProperty {
  private String minValue;
  private String maxValue;
  private boolean shouldInclueTime;

  public String getMaxValue() {
    return maxValue;
  }

  public String getMinValue() {
    return minValue;
  }

  public boolean isShouldInclueTime() {
    return shouldInclueTime;
  }

  public ControlPropertyCalendar() {
    this.mControlType = EnumControlType.CT_DATE_PICKER;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);

    // The bounds are kept as raw strings, empty when absent; no date parsing happens here.
    maxValue = ctrlObj.optString(ControlPropertyNameConstants.MAX);
    minValue = ctrlObj.optString(ControlPropertyNameConstants.MIN);
    // False unless "ict" holds true or the string "true".
    shouldInclueTime = ctrlObj.optBoolean(ControlPropertyNameConstants.ICT);
  }
}
