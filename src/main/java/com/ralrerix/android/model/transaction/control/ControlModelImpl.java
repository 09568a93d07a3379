/*
 * Base model that holds one ControlProperty and answers type queries from it; subclasses cast the
 * same property to reach their own settings, and setProperty can swap it later.
 */
package com.ralrerix.android.model.transaction.control;

import com.ralrerix.android.ui.controller.transaction.TransactionHelper;

public class ControlModelImpl implements IControlModel {
    private ControlProperty mProperty;

    public ControlModelImpl(ControlProperty controlProperty) {
        setProperty(controlProperty);
    }

    public ControlProperty getProperty() {
        return mProperty;
    }

    public void setProperty(ControlProperty property) {
        this.mProperty = property;
    }

    @Override
    public int getControlShowStyle(int formShowStyle) {
        // The show style is worked out by TransactionHelper from this property and the form's
        // style passed in.
        return TransactionHelper.controlShowStyle(getProperty(), formShowStyle);
    }

    @Override
    public int getControlType() {
        return getProperty().getControlType();
    }

    @Override
    public int getDataType() {
        return mProperty.getDataType();
    }
}
