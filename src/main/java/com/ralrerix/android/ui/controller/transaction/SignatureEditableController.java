/*
 * Editable controller for signature controls: it builds an InputControlSignature view with itself
 * as the view's delegate and answers the guide-line query from its signature model.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.view.View;

import com.ralrerix.android.model.transaction.control.ISignatureControlModel;
import com.ralrerix.android.ui.view.transaction.InputControlSignature;

public class SignatureEditableController extends DefaultEditableController
        implements ISignatureInputControlDelegate {

    public SignatureEditableController(ISignatureControlModel model, IDataInputControlDelegate aDelegate) {
        super(model, aDelegate);
    }

    @Override
    public View onCreateView() {
        return new InputControlSignature(delegate.getCommander().getDocumentViewerActivity(), this);
    }

    @Override
    public boolean isShowGuideLine() {
        // The constructor only accepts an ISignatureControlModel, which is what this cast expects
        // back from getModel.
        return ((ISignatureControlModel) getModel()).isShowGuideLine();
    }
}
