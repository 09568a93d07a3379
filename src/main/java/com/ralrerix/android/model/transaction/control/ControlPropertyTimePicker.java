/*
 * Adds an integer step read from "itv" for time pickers; optInt truncates 7.5 to 7 and gives 0
 * when the key is absent.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertyTimePicker extends ControlProperty {

  private int interval;

  public int getInterval() {
    return interval;
  }

  public ControlPropertyTimePicker() {
    this.mControlType = EnumControlType.CT_TIME_PICKER;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    this.interval = ctrlObj.optInt(ControlPropertyNameConstants.ITV);
  }
}
