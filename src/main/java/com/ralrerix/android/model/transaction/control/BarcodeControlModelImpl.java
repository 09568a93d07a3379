/*
 * Exposes a control's barcode settings by casting the stored property, so the model must be built
 * with a ControlPropertyBarcode or each getter throws ClassCastException.
 */
package com.ralrerix.android.model.transaction.control;

public class BarcodeControlModelImpl extends ControlModelImpl implements
    IBarcodeControlModel {

    public BarcodeControlModelImpl(ControlProperty property) {
        super(property);
    }

    @Override
    public boolean isMatchValueEnabled() {
        return ((ControlPropertyBarcode) getProperty()).isMatchValueEnabled();
    }

    @Override
    public String getMatchKey() {
        return ((ControlPropertyBarcode) getProperty()).getMatchKey();

    }

}
