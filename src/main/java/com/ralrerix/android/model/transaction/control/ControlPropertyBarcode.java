/*
 * Adds the barcode match flag and match key to the shared control settings.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertyBarcode extends ControlProperty {
  private boolean matchValueEnabled;
  private String key;

  public boolean isMatchValueEnabled() {
    return matchValueEnabled;
  }

  public String getMatchKey() {
    return key;
  }

  public ControlPropertyBarcode() {
    this.mControlType = EnumControlType.CT_BARCODE;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);

    // optBoolean gives true only for JSON true or the string "true"; anything else, including 1,
    // gives false.
    this.matchValueEnabled = ctrlObj.optBoolean(ControlPropertyNameConstants.EM);
    // Reads the same "k" key as the base control key, so the match key equals getControlKey()
    // right after loading.
    this.key = ctrlObj.optString(ControlPropertyNameConstants.K);
  }
}
