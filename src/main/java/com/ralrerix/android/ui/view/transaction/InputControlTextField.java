/*
 * Concrete text-input control built around a single EditText: it configures the field from the
 * delegate, runs validation and commits values on IME actions and focus changes, and lays the
 * field out inside its padding with an optional validation message below it and a flag view over
 * the whole area. The two-argument constructor reads the inline flag, sets the padding and calls
 * initializeControl. Later calls to initializeControl reload the text without rebuilding the
 * field. onMeasure fills in textFieldRect, which the base class needs to size an inline error
 * message.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.model.transaction.EditTextValidator;
import com.ralrerix.android.model.transaction.IEditTextValidatorDelegate;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;
import com.ralrerix.android.ui.controller.transaction.TransactionManager;
import com.ralrerix.android.utils.FormatUtils;

public class InputControlTextField extends InputControlTextEditor implements IEditTextValidatorDelegate,
        TextView.OnEditorActionListener, View.OnFocusChangeListener {
    private EditText mTextField;

    /**
     * Passed to the validator before each validation triggered by an editor action.
     */
    private Context mContext;

    @Override
    public EditText getTextEditor() {
        return mTextField;
    }

    // A bare control with no delegate: the two-argument constructor reads the delegate at once.
    public InputControlTextField(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Non-inline controls get a 15dp horizontal and 5dp vertical margin around the field; inline
     * controls fill their bounds.
     */
    public InputControlTextField(Context context, IInputControlTextFieldDelegate delegate) {
        super(context);
        mContext = context;
        setDelegate(delegate);
        boolean isInline = delegate.isInline();
        mIsInline = isInline;
        if (!isInline) {
            layoutHorizontalPadding = FormatUtils.dpsToPixelsInt(15.f, getContext());
            layoutVerticalPadding = FormatUtils.dpsToPixelsInt(5.f, getContext());
        }
        else {
            layoutHorizontalPadding = 0;
            layoutVerticalPadding = 0;
        }
        initializeControl();
    }

    @Override
    public void initializeControl() {
        // The first call builds and wires the field; later calls only refresh its text and clear
        // any error.
        boolean isInitialization = (mTextField == null);

        if (isInitialization) {
            mIsNumeric = getDelegate().isNumeric();

            mTextField = new EditText(getContext());
            mTextField.setHint(getDelegate().getPlaceholder());
            mTextField.setHintTextColor(Color.argb(76, 0, 0, 0));//semi-transparent black

            setupKeyboardType();
            applyFormats();

            // Inline controls also set the next and previous navigation flags, so the keyboard can
            // move between neighbouring controls.
            if (mIsInline) {
                mTextField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NAVIGATE_NEXT | EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS);
            } else {
                mTextField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }

            mTextField.setOnEditorActionListener(this);
            mTextField.setOnFocusChangeListener(this);
            setupValidator();
        }

        String text = null;
        // A focused numeric field shows the raw value and an unfocused one shows the delegate's
        // original value; in both cases mCurrentRawValue is reset to the delegate's raw value,
        // dropping any uncommitted raw text.
        if (mIsNumeric) {
            if (mTextField.isFocused()) {
                text = getDelegate().getRawValue();
            } else {
                text = getDelegate().getOriginalValue();
            }
            mCurrentRawValue = getDelegate().getRawValue();
        } else {
            text = getDelegate().getOriginalValue();
        }

        // Loading the value this way keeps it from raising a validation error.
        setTextWithoutValidation(mTextField, text);

        // setTextWithoutValidation has set mFromUser back to true, so this clear is not swallowed
        // and hides any error shown earlier.
        clearErrorMessage();

        dismissKeyboard();

        if (isInitialization) {
            // The field is added as a child only once.
            addView(mTextField);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;

        if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS || actionId == EditorInfo.IME_ACTION_DONE) {
            EditTextValidator validator = getDelegate().getValidator();
            if (validator != null) {
                validator.setContext(mContext);
            }
            String input = v.getText().toString();

            if (validator != null && !validator.validate(input)) {
                validator.displayErrorMessage();
                result = true;
            } else if(actionId == EditorInfo.IME_ACTION_DONE) {
                dismissKeyboard();
                onValidationSuccess(input);
                result = true;

                if(!mIsInline) {
                    // Non-inline controls close themselves after done; the data-input delegate is
                    // cast to TransactionManager here.
                    TransactionManager manager = (TransactionManager)getDelegate().getDataInputControlDelegate();
                    manager.dismissControlAnimated(true);
                }
            } else if(mIsInline) {
                //inline controls commit the value on next/previous actions as well
                onValidationSuccess(input);
            }
        }

        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (mIsNumeric) {
                showRawValueOnFocus();
            }

            // A red background means the last validation failed, so the message is shown again
            // when the field regains focus.
            if(redLineDrawable == mTextField.getBackground()) {
                setErrorMessageVisibility(true);
            }

            moveToLastCharacter();
        } else {
            EditTextValidator validator = getDelegate().getValidator();
            String input = mTextField.getText().toString();

            if (validator != null && !validator.validate(input)) {
                // Invalid numeric input is kept as the raw value, so isValid and the next focus
                // work with what the user typed.
                if (mIsNumeric) {
                    mCurrentRawValue = input;
                }
                validator.displayErrorMessage();
            } else {
                onValidationSuccess(input);
            }

            // Returns the cursor to the start so the beginning of the text is visible while
            // unfocused.
            moveToFirstCharacter();
        }
    }

    private void setupKeyboardType() {
        // A numeric non-password field uses the phone keypad, while a numeric password field uses
        // a signed decimal number keypad.
        if (mIsNumeric) {
            if (getDelegate().isPassword()) {
                mTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            } else {
                mTextField.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        } else {
            if (getDelegate().isPassword()) {
                mTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                mTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }
    }

    /**
     * Apply text properties set in UI design
     */
    private void applyFormats() {
        // Formatting is applied only when the delegate is a TransactionViewerController; otherwise
        // the field keeps its defaults.
        IDataInputControlDelegate delegate = getDelegate().getDataInputControlDelegate();
        if (delegate instanceof TransactionViewerController) {
            TransactionViewerController transactionViewerController = (TransactionViewerController) delegate;
            FormatUtils.applyTextFormat(transactionViewerController.getParentController(), transactionViewerController.getTextFormat(), mTextField);

            int gravity;
            // Alignment 1 centres the text, 2 right-aligns it, and any other value left-aligns it;
            // both of the last two are centred vertically.
            switch (getDelegate().getHorizontalAlignment()) {
                case 1:
                    gravity = Gravity.CENTER;
                    break;
                case 2:
                    gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    break;
                default:
                    gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    break;
            }
            mTextField.setGravity(gravity);

            int paddingTop = FormatUtils.dpsToPixelsInt(TOP_PADDING, getContext());
            int paddingBottom = FormatUtils.dpsToPixelsInt(BOTTOM_PADDING, getContext());
            mTextField.setPadding(mTextField.getPaddingLeft(), paddingTop, mTextField.getPaddingRight(), paddingBottom);

            mTextField.setHorizontallyScrolling(false);
            // Height left for text after the field padding and both vertical margins. Example: a
            // 60px control with 5px and 8px padding and a 10px margin leaves 60 - 13 - 20 = 27;
            // with a 20px line height one line fits and no spacing is added.
            int availableHeight = getDelegate().rectOfControl().height() - paddingTop - paddingBottom - layoutVerticalPadding * 2;
            int lineHeight = mTextField.getLineHeight();
            int fillingLines = availableHeight / lineHeight;

            if (fillingLines == 0) {
                fillingLines = 1;
            }
            mTextField.setMaxLines(fillingLines);

            if(fillingLines > 1) {
                float newSpacing = availableHeight - fillingLines * lineHeight;
                newSpacing = newSpacing / fillingLines;
                mTextField.setLineSpacing(newSpacing, 1);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!mTextField.isFocused()) {
            moveToFirstCharacter();
        }

        if (!mIsInline && mValidationView != null && mValidationView.getVisibility() != View.GONE) {
            mTextField.layout(l + layoutHorizontalPadding, t + layoutVerticalPadding, l + layoutHorizontalPadding + mTextField.getMeasuredWidth(), t + layoutVerticalPadding + mTextField.getMeasuredHeight());
            mValidationView.layout(l + layoutHorizontalPadding, t + layoutVerticalPadding + mTextField.getMeasuredHeight(), l + layoutHorizontalPadding + mValidationView.getMeasuredWidth(), t + layoutVerticalPadding + mTextField.getMeasuredHeight() + mValidationView.getMeasuredHeight());
        } else {
            mTextField.layout(l + layoutHorizontalPadding, t + layoutVerticalPadding, l + layoutHorizontalPadding + mTextField.getMeasuredWidth(), t + layoutVerticalPadding + mTextField.getMeasuredHeight());
        }

        if (mFlagView != null) {
            mFlagView.layout(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect rect = getDelegate().rectOfControl();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = rect.height();
        rect.right = width;
        rect.bottom = height;
        setMeasuredDimension(width, height);

        // Formats are reapplied on each measure, since the available height decides the line
        // count.
        applyFormats();

        // The field size is the control size minus the margin on both sides; e.g. a width of 400
        // with a 30px margin gives 340. Afterwards it is updated only when the size changes.
        if (textFieldRect == null) {//this will be called just for the first time
            textFieldRect = new Rect(0, 0, width - layoutHorizontalPadding * 2, height - layoutVerticalPadding * 2);
        } else if (rect.width() - layoutHorizontalPadding * 2 != textFieldRect.width() || rect.height() - layoutVerticalPadding * 2 != textFieldRect.height()) {
            textFieldRect.right = rect.width() - layoutHorizontalPadding * 2;
            textFieldRect.bottom = rect.height() - layoutVerticalPadding * 2;
        }

        int widthSpec = MeasureSpec.makeMeasureSpec(textFieldRect.width(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(textFieldRect.height(), MeasureSpec.EXACTLY);
        mTextField.measure(widthSpec, heightSpec);

        // A visible non-inline message increases the measured height to the field's height plus
        // the message's height.
        if (!mIsInline && mValidationView != null && mValidationView.getVisibility() != View.GONE) {
            int validationWidthSpec = MeasureSpec.makeMeasureSpec(textFieldRect.width(), MeasureSpec.EXACTLY);
            int validationHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mValidationView.measure(validationWidthSpec, validationHeightSpec);
            setMeasuredDimension(width, mTextField.getMeasuredHeight() + mValidationView.getMeasuredHeight());
        }

        if (mFlagView != null) {
            widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
            mFlagView.measure(widthSpec, heightSpec);
        }
    }

    @Override
    public void onDocumentDidZoom(float oldScaleRatio, float newScaleRatio) {
        if (oldScaleRatio == 0f) {
            return;
        }

        float needScaleFactor = newScaleRatio / oldScaleRatio;
        scaleTextSize(mTextField, needScaleFactor);

    }

    @Override
    public void setPaddingAfterSettingDrawable() {
        int paddingTop = FormatUtils.dpsToPixelsInt(TOP_PADDING, getContext());
        int paddingBottom = FormatUtils.dpsToPixelsInt(BOTTOM_PADDING, getContext());
        mTextField.setPadding(mTextField.getPaddingLeft(), paddingTop, mTextField.getPaddingRight(), paddingBottom);
    }
}
