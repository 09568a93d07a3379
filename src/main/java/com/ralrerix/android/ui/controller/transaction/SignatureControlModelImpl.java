/*
 * Control model for signature controls that reads the guide-line flag from its control property.
 */
package com.ralrerix.android.ui.controller.transaction;

import com.ralrerix.android.model.transaction.control.ControlModelImpl;
import com.ralrerix.android.model.transaction.control.ControlProperty;
import com.ralrerix.android.model.transaction.control.ControlPropertySignature;
import com.ralrerix.android.model.transaction.control.ISignatureControlModel;

public class SignatureControlModelImpl extends ControlModelImpl
        implements ISignatureControlModel {

    public SignatureControlModelImpl(ControlProperty aProperty) {
        super(aProperty);
    }

    @Override
    public boolean isShowGuideLine() {
        // Assumes the property passed to the constructor is a ControlPropertySignature; any other
        // type makes this cast throw.
        return ((ControlPropertySignature) getProperty()).isShowGuideLine();
    }
}
