/*
 * Base editable controller that forwards layout and value queries to its delegate. A change writes
 * the display string to the frontend and the raw string to the backend. It then shows the
 * modification flag. The value is written without comparing it to the current one.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.graphics.Rect;

import com.ralrerix.android.model.transaction.control.IControlModel;

public abstract class DefaultEditableController extends AbstractEditableController {

    public DefaultEditableController(IControlModel model, IDataInputControlDelegate delegate) {
        super(model, delegate);
    }

    @Override
    public int getDataType() {
        return this.getModel().getDataType();
    }

    @Override
    public void textFont() {
    }

    @Override
    public void getTextStyle() {
    }

    @Override
    public String getValueFormatString() {
        return null;
    }


    @Override
    public Rect alignedRectOfControl(int measuredWidth, int measuredHeight) {
        return getDelegate().alignedRectOfControl(measuredWidth, measuredHeight);
    }

    @Override
    public boolean needsResize() {
        return getDelegate().needsResize();
    }

    @Override
    public void onValueChanged(String formatValue, String rawValue) {
        delegate.writeToFrontend(formatValue);
        delegate.writeToBackend(rawValue);
        this.showModificationFlag();
    }

    @Override
    public String getRawValue() {
        return delegate.getRawValue();
    }

    @Override
    public String getFormatString() {
        return delegate.getFormatString();
    }
}
