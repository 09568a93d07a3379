/*
 * Holds text-area settings: display flag, width, length limit, and collapsed-icon and preview
 * options, read after the shared settings.
 */
package com.ralrerix.android.model.transaction.control;

import org.json.JSONObject;

public class ControlPropertyTextArea extends ControlProperty {
  private boolean showByDefault;
  private int widthMode;
  private double controlWidth;
  private int maxLength;

  private boolean showCollapsedIcon;
  private boolean showPreview;
  private int previewLength;

  public boolean isShowByDefault() {
    return showByDefault;
  }

  public int getWidthMode() {
    return widthMode;
  }

  public double getControlWidth() {
    return controlWidth;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public boolean isShowCollapsedIcon() {
    return showCollapsedIcon;
  }

  public boolean isShowPreview() {
    return showPreview;
  }

  public int getPreviewLength() {
    return previewLength;
  }

  public ControlPropertyTextArea() {
    this.mControlType = EnumControlType.CT_TEXTAREA;
  }

  @Override
  public void loadProperty(JSONObject ctrlObj) {
    super.loadProperty(ctrlObj);
    // Depends on mDisplayMode from super.loadProperty, so it must stay after that call; only mode
    // 1 gives true.
    this.showByDefault = (mDisplayMode == 1);
    this.widthMode = ctrlObj.optInt(ControlPropertyNameConstants.WM);
    this.controlWidth = ctrlObj.optDouble(ControlPropertyNameConstants.W);
    // A missing "ml" yields 0, as does a missing "pl" below.
    this.maxLength = ctrlObj.optInt(ControlPropertyNameConstants.ML);

    // Booleans are true only for JSON true or the string "true", so a 1 in "siwc" or "sp" reads as
    // false.
    this.showCollapsedIcon = ctrlObj.optBoolean(ControlPropertyNameConstants.SIWC);
    this.showPreview = ctrlObj.optBoolean(ControlPropertyNameConstants.SP);
    this.previewLength = ctrlObj.optInt(ControlPropertyNameConstants.PL);
  }
}
