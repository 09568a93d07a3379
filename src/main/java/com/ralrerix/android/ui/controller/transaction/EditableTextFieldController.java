/*
 * Edits text fields and text areas, deciding at view creation whether the control is a text area,
 * whether it is inline, whether it is numeric and which validator applies. Those flags drive
 * rectOfControl, isPassword, isNumeric and getValidator. All four rely on onCreateView having run
 * first, since the fields stay false or null until it does. Committed edits go to the delegate
 * through onEndEditing, which writes only when the value changed.
 */
package com.ralrerix.android.ui.controller.transaction;

import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.model.transaction.EditTextValidator;
import com.ralrerix.android.model.transaction.control.IControlModel;
import com.ralrerix.android.model.transaction.control.ITextAreaControlModel;
import com.ralrerix.android.model.transaction.control.ITextFieldControlModel;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.view.transaction.IInputControlTextFieldDelegate;
import com.ralrerix.android.ui.view.transaction.InputControlTextArea;
import com.ralrerix.android.ui.view.transaction.InputControlTextField;
import com.ralrerix.android.utils.FormatUtils;

/**
 * Editable Text Controller
 * This Controller manages the operations of a text field.
 */
public class EditableTextFieldController extends AbstractEditableController implements IInputControlTextFieldDelegate {

    /**
     * Taken from the model in onCreateView and exposed through getValidator.
     */
    private EditTextValidator mValidator;
    /**
     * For text areas this comes from the model's show style, and for text fields from the type of
     * the delegate.
     */
    private boolean mIsInline;
    private boolean mIsTextArea;
    private boolean mIsNumeric;

    @Override
    public Rect rectOfControl() {
        // Inline controls keep the superclass rect. Other controls get a fixed height in dp, with
        // the text area much taller than the text field.
        if(mIsInline)
            return super.rectOfControl();

        return mIsTextArea ?new Rect(0, 0, 0, FormatUtils.dpsToPixelsInt(400.0F, null)) : new Rect(0, 0, 0, FormatUtils.dpsToPixelsInt(61.0F, null));
    }

    public EditableTextFieldController(IControlModel model, IDataInputControlDelegate delegate) {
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
    public void onValueChanged(String formatValue, String rawValue) {
        
    }

    @Override
    public boolean shouldEndEditing(String text) {
        return false;
    }

    @Override
    public void showAlert() {
    }

    @Override
    public void onEndEditing(String newValue, String rawValue) {
        // Numeric controls compare against the raw value and others against the displayed value,
        // so the old value must not be null. Only a real change writes to the frontend and backend
        // and shows the flag.
        String oldValue = mIsNumeric ? delegate.getRawValue() : delegate.getValue();
        if (!oldValue.equals(newValue)) {
            delegate.writeToFrontend(newValue);
            delegate.writeToBackend(rawValue);

            this.showModificationFlag();
        }
    }

    @Override
    public void onTextChange(String newText) {

    }

    @Override
    public boolean isInline() {
        return mIsInline;
    }

    @Override
    public boolean isPassword() {
        // Text areas never mask input. Text fields read the setting from their model.
        return mIsTextArea ? false : ((ITextFieldControlModel) this.getModel()).isPassword();
    }

    @Override
    public EditTextValidator getValidator() {
        return mValidator;
    }

    @Override
    public String getPlaceholder() {
        return delegate.getPlaceholder();
    }

    @Override
    public Rect alignedRectOfControl(int measuredWidth, int measuredHeight) {
        return delegate.alignedRectOfControl(measuredWidth, measuredHeight);
    }

    @Override
    public boolean needsResize() {
        return delegate.needsResize();
    }

    @Override
    public View onCreateView() {
        // Sets every flag before the view is built, because the view's constructor receives this
        // controller and may query them.
        mIsTextArea = this.getModel() instanceof ITextAreaControlModel;
        if (mIsTextArea) {
            mValidator = ((ITextAreaControlModel) this.getModel()).getValidator();
            // Inline only when the default render style maps to the inline show style.
            mIsInline = this.getModel().getControlShowStyle(EnumDataInputControlRenderStyle.kDataInputControlRenderStyleDefault) == EnumDataInputControlShowStyle.kDataInputControlShowStyleInline;
            mIsNumeric = TransactionHelper.isNumericType(this.getDataType());
            return new InputControlTextArea(delegate.getCommander().getDocumentViewerActivity(), this);
        } else {
            mValidator = ((ITextFieldControlModel) this.getModel()).getValidator();
            // A text field counts as inline only when its delegate is a
            // TransactionViewerController.
            mIsInline = delegate instanceof TransactionViewerController;
            mIsNumeric = TransactionHelper.isNumericType(this.getDataType());
            return new InputControlTextField(delegate.getCommander().getDocumentViewerActivity(), this);
        }

    }

    @Override
    public String getRawValue() {
        return delegate.getRawValue();
    }

    @Override
    public String getFormatString() {
        return delegate.getFormatString();
    }

    @Override
    public int getMaxLength() {
        return ((ITextAreaControlModel)this.getModel()).getMaxLength();
    }

    @Override
    public boolean isNumeric() {
        return mIsNumeric;
    }
}
