/*
 * Holds the settings all form controls share, parsed from a control's JSON object, and builds the
 * matching subclass for it. newControlProperty reads the type code, creates the subclass, whose
 * constructor fixes mControlType, and then calls loadProperty; each subclass override first calls
 * this base loadProperty and then reads its own keys. Missing keys fall back to the org.json
 * defaults: 0 for ints, false for booleans and an empty string for strings.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlProperty {
  protected int mControlType;
  protected int mDisplayMode;
  protected String mControlKey;
  protected int mDataType;
  protected boolean mIsRequired;
  /**
   * Starts false and is overwritten on every loadProperty call.
   */
  protected boolean mIsDDIC = false;

  public int getControlType() {
    return mControlType;
  }

  public void setControlType(int mControlType) {
    this.mControlType = mControlType;
  }

  public int getDisplayMode() {
    return mDisplayMode;
  }

  public void setDisplayMode(int mDisplayMode) {
    this.mDisplayMode = mDisplayMode;
  }

  public String getControlKey() {
    return mControlKey;
  }

  public void setControlKey(String mControlId) {
    this.mControlKey = mControlId;
  }

  public int getDataType() {
    return mDataType;
  }

  public void setDataType(int mDataType) {
    this.mDataType = mDataType;
  }

  public boolean isRequired() {
    return mIsRequired;
  }

  public void setRequired(boolean mIsRequired) {
    this.mIsRequired = mIsRequired;
  }

  // Creates the property subclass matching the control type stored under "t".
  public static ControlProperty newControlProperty(final JSONObject ctrlObj) {
    // A missing or non-numeric "t" yields 0, which falls to the default branch unless a type
    // constant equals 0.
    int controlType = ctrlObj.optInt(ControlPropertyNameConstants.T);
    ControlProperty controlProperty;
    switch (controlType) {
      case EnumControlType.CT_TEXTBOX:
        controlProperty = new ControlPropertyTextField();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_SWITCH:
        controlProperty = new ControlPropertySwitch();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_LIST:
        controlProperty = new ControlPropertyList();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_SLIDER:
        controlProperty = new ControlPropertySlider();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_DATE_PICKER:
        controlProperty = new ControlPropertyCalendar();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_TIME_PICKER:
        controlProperty = new ControlPropertyTimePicker();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_TOGGLE:
        controlProperty = new ControlPropertyToggle();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_TEXTAREA:
        controlProperty = new ControlPropertyTextArea();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_SIGNATURE:
        controlProperty = new ControlPropertySignature();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_STARRATING:
        controlProperty = new ControlPropertyStar();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_STEPPER:
        controlProperty = new ControlPropertyStepper();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_BARCODE:
        controlProperty = new ControlPropertyBarcode();
        controlProperty.loadProperty(ctrlObj);
        break;
      case EnumControlType.CT_LIKERTSCALE:
        controlProperty = new ControlPropertyLikert();
        controlProperty.loadProperty(ctrlObj);
        break;
      default:
        // The base class never reads "t", so here mControlType stays 0 until setControlType is
        // called; only the shared fields get loaded.
        controlProperty = new ControlProperty();
        controlProperty.loadProperty(ctrlObj);
    }

    return controlProperty;
  }

  public boolean isDDIC() {
    return mIsDDIC;
  }

  /**
   * Called by the factory right after construction; because "k" is read into mControlKey here,
   * subclasses that read "k" again get the same string.
   */
  public void loadProperty(final JSONObject ctrlObj) {
    this.mDisplayMode = ctrlObj.optInt(ControlPropertyNameConstants.DM);
    this.mControlKey = ctrlObj.optString(ControlPropertyNameConstants.K);
    this.mDataType = ctrlObj.optInt(ControlPropertyNameConstants.DT);
    // Only a "req" value of exactly 1 marks the control required; 0, 2 or a missing key leave it
    // optional.
    this.mIsRequired = ctrlObj.optInt(ControlPropertyNameConstants.REQ) == 1;
    // An "ipt" of 2 sets the DDIC flag; ControlPropertyList and ControlPropertySlider read the
    // same key as their input type, so for them inputType 2 and isDDIC true go together.
    this.mIsDDIC = ctrlObj.optInt(ControlPropertyNameConstants.IPT) == 2;
  }

}
