/*
 * Parses text-field settings: width, length bounds, password flag, optional numeric bounds with
 * their enabling flags, and a validation mode with its regular expression.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertyTextField extends ControlProperty {
  private int mWidthMode;
  private double mControlWidth;
  private int maxLength;
  private int minLength;
  private boolean isPassword;
  /**
   * The flags come from "emax" and "emin" and are loaded separately from the values in "max" and
   * "min", so a value can be present while its flag is false.
   */
  private boolean hasMaxValueLimitation;
  private boolean hasMinValueLimitation;

  private double maxValue;
  private double minValue;

  private int validationType;
  private String regularExpression;

  public int getWidthMode() {
    return mWidthMode;
  }

  public double getControlWidth() {
    return mControlWidth;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public int getMinLength() {
    return minLength;
  }

  public boolean isPassword() {
    return isPassword;
  }

  public boolean hasMaxValueLimitation() {
    return hasMaxValueLimitation;
  }

  public boolean hasMinValueLimitation() {
    return hasMinValueLimitation;
  }

  public double getMaxValue() {
    return maxValue;
  }

  public double getMinValue() {
    return minValue;
  }

  public int getValidationType() {
    return validationType;
  }

  public String getRegularExpression() {
    return regularExpression;
  }

  public ControlPropertyTextField() {
    this.mControlType = EnumControlType.CT_TEXTBOX;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    this.mWidthMode = ctrlObj.optInt(ControlPropertyNameConstants.WM);
    this.mControlWidth = ctrlObj.optDouble(ControlPropertyNameConstants.W);
    // Missing length limits read as 0.
    this.maxLength = ctrlObj.optInt(ControlPropertyNameConstants.ML);
    this.minLength = ctrlObj.optInt(ControlPropertyNameConstants.MNL);
    this.isPassword = ctrlObj.optBoolean(ControlPropertyNameConstants.PSW);
    this.hasMaxValueLimitation = ctrlObj.optBoolean(ControlPropertyNameConstants.EMAX);
    this.hasMinValueLimitation = ctrlObj.optBoolean(ControlPropertyNameConstants.EMIN);
    // Missing bounds read as NaN; {"emax": true} alone gives hasMaxValueLimitation true with
    // maxValue NaN.
    this.maxValue = ctrlObj.optDouble(ControlPropertyNameConstants.MAX);
    this.minValue = ctrlObj.optDouble(ControlPropertyNameConstants.MIN);

    // validationType is 0 and the expression an empty string when "vm" or "rgx" is absent.
    this.validationType = ctrlObj.optInt(ControlPropertyNameConstants.VM);
    this.regularExpression = ctrlObj.optString(ControlPropertyNameConstants.RGX);
  }

}
