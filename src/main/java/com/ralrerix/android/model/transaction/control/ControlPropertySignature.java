/*
 * Adds a guide-line flag for signature controls, read from "sgl" after the shared settings; it is
 * false unless the key holds true or the string "true".
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertySignature extends ControlProperty {
  private boolean showGuideLine;

  public boolean isShowGuideLine() {
    return showGuideLine;
  }

  public ControlPropertySignature() {
    this.mControlType = EnumControlType.CT_SIGNATURE;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    this.showGuideLine = ctrlObj.optBoolean(ControlPropertyNameConstants.SGL);
  }
}
