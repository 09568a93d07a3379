/*
 * Adds the numeric bounds and step of a stepper control after the shared settings.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertyStepper extends ControlProperty {

  private double maxValue;
  private double minValue;
  private double interval;

  public double getMaxValue() {
    return maxValue;
  }

  public double getMinValue() {
    return minValue;
  }

  public double getInterval() {
    return interval;
  }

  public ControlPropertyStepper() {
    this.mControlType = EnumControlType.CT_STEPPER;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    // optDouble yields NaN for a missing or non-numeric key, so a control with only "max": 10 gets
    // minValue and interval NaN.
    this.maxValue = ctrlObj.optDouble(ControlPropertyNameConstants.MAX);
    this.minValue = ctrlObj.optDouble(ControlPropertyNameConstants.MIN);
    this.interval = ctrlObj.optDouble(ControlPropertyNameConstants.ITV);
  }
}
