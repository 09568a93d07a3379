/*
 * Base text-input control that ties a validator to an EditText, shows or hides an error message
 * and a red underline, passes validated values to the delegate, and scales text when the document
 * zooms. Subclasses supply the EditText through getTextEditor, build it in initializeControl, and
 * restore its padding after the error icon changes. Numeric controls keep an unformatted value in
 * mCurrentRawValue: it is written into the field when the field gains focus, and after a
 * successful validation while unfocused the formatted string is shown instead. The mFromUser flag
 * is shared state that lets programmatic text changes skip one validator callback. The error
 * message is placed in one of two ways: for inline controls the root viewer controller places it,
 * otherwise it is added as a child below this control's views.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.transaction.EditTextValidator;
import com.ralrerix.android.model.transaction.IEditTextValidatorDelegate;
import com.ralrerix.android.model.transaction.control.EnumDataType;
import com.ralrerix.android.ui.controller.IViewerController;
import com.ralrerix.android.ui.controller.PanelStackViewerController;
import com.ralrerix.android.ui.controller.PanelViewerController;
import com.ralrerix.android.ui.controller.RootViewerController;
import com.ralrerix.android.ui.controller.transaction.AbstractEditableController;
import com.ralrerix.android.ui.controller.transaction.TransactionHelper;
import com.ralrerix.android.ui.view.PanelViewer;
import com.ralrerix.android.utils.DateTimeFormatComparator;
import com.ralrerix.android.websdk.R;

public abstract class InputControlTextEditor extends InputControlBase implements IEditTextValidatorDelegate {
    /**
     * Top and bottom text padding in dp; the shown subclass converts them to pixels with
     * FormatUtils.dpsToPixelsInt.
     */
    protected final float TOP_PADDING = 2.3f;
    protected final float BOTTOM_PADDING = 3.3f;
    /**
     * Size of the text field inside the layout padding; updateErrorMessageLocation uses its width,
     * so it must be set (the subclass does this in onMeasure) before an inline error is shown.
     */
    protected Rect textFieldRect;
    /**
     * Holds the editor's original background, saved the first time the error icon is shown and
     * restored when the error is cleared.
     */
    protected Drawable blueLineDrawable;
    /**
     * Red-tinted copy of the original background; a subclass compares the current background
     * against it to tell whether an error is showing.
     */
    protected Drawable redLineDrawable;
    protected boolean mIsInline;
    /**
     * Pixel margins between this control's bounds and the text field, applied on both sides.
     */
    protected int layoutHorizontalPadding;
    protected int layoutVerticalPadding;
    protected boolean mIsNumeric;

    /**
     * Current raw value, to be displayed at text field when editing. In some cases, the raw value may contain more
     * precision than its formatted string.
     * It is initialized in {@link #initializeControl()} and subsequently modified when user finishes editing.
     */
    protected String mCurrentRawValue;
    /**
     * Inflated lazily by showErrorMessageView and null until the first error, which is why
     * clearErrorMessage checks it.
     */
    protected LinearLayout mValidationView;
    protected AbstractEditableController mEditableController;
    /**
     * False only while setTextWithoutValidation is running, or until the next display or clear
     * callback consumes it.
     */
    protected boolean mFromUser;


    public InputControlTextEditor(Context context) {
        super(context);
    }

    @Override
    public IInputControlTextFieldDelegate getDelegate() {
        return (IInputControlTextFieldDelegate) super.getDelegate();
    }

    /**
     * The validator is registered as a text-change listener on the editor and given this control
     * as its delegate, so its error reports arrive in displayErrorMessage and clearErrorMessage.
     */
    protected void setupValidator() {
        EditTextValidator validator = getDelegate().getValidator();
        if (validator != null) {
            getTextEditor().addTextChangedListener(validator);
            validator.setDelegate(this);
        }
    }

    protected void moveToFirstCharacter() {
        // Posted so the selection is applied after text set earlier in the same message queue, for
        // example the posted text from showRawValueOnFocus.
        getTextEditor().post(new Runnable() {
            @Override
            public void run() {
                getTextEditor().setSelection(0);
            }
        });
    }

    protected void moveToLastCharacter() {
        getTextEditor().post(new Runnable() {
            @Override
            public void run() {
                getTextEditor().setSelection(getTextEditor().getEditableText().length());
            }
        });
    }

    protected void dismissKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getTextEditor().getWindowToken(), 0);
    }


    // ********************************** Validation common code ****************************************************
    public boolean isValid() {
        return isValid(true);
    }

    /**
     * With shouldDismissKeyboardAnyway false, the keyboard is still hidden on success but stays up
     * on failure.
     */
    public boolean isValid(boolean shouldDismissKeyboardAnyway) {

        if(shouldDismissKeyboardAnyway) {
            dismissKeyboard();
        }

        EditText editText = getTextEditor();
        EditTextValidator validator = getDelegate().getValidator();

        String currentString;

        // While unfocused, a numeric field shows formatted text, so the raw value is validated
        // instead: the stored one, or the delegate's if nothing is stored yet.
        if (mIsNumeric) {
            if (editText.hasFocus()) {
                currentString = editText.getText().toString();
            } else if (mCurrentRawValue == null) {
                currentString = getDelegate().getRawValue();
            } else {
                currentString = mCurrentRawValue;
            }
        } else {
            currentString = editText.getText().toString();
        }

        boolean valid = false;
        // A missing validator counts as valid input.
        if (validator != null && !validator.validate(currentString)) {
            validator.displayErrorMessage();
        } else {
            onValidationSuccess(currentString);
            dismissKeyboard();
            valid = true;
        }

        return valid;
    }

    /**
     * If the validator calls displayErrorMessage or clearErrorMessage during this setText, that
     * call only resets the flag and shows nothing.
     */
    protected void setTextWithoutValidation(EditText editText, String text) {
        mFromUser = false;
        editText.setText(text);
        mFromUser = true;
    }

    @Override
    public void displayErrorMessage(String error) {
        // A callback caused by programmatic text is swallowed, and the flag is reset so the next
        // one is handled.
        if (!mFromUser) {
            mFromUser = true;
            return;
        }
        showErrorMessageView(error);
        showErrorIcon(true);
    }

    @Override
    public void clearErrorMessage() {
        if (!mFromUser) {
            mFromUser = true;
            return;
        }
        if (mValidationView != null) {
            setErrorMessageVisibility(false);
            showErrorIcon(false);
        }
    }

    public void setEditableController(AbstractEditableController editableController) {
        mEditableController = editableController;
    }

    public AbstractEditableController getEditableController() {
        return mEditableController;
    }

    /**
     * Inflates the message view on first use, then places it according to mIsInline and sets its
     * visibility.
     */
    private void showErrorMessageView(String errorMessage) {
        if (mValidationView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            mValidationView = (LinearLayout) inflater.inflate(R.layout.validation,null);
        }

        if (mIsInline) {
            setupErrorMessage(errorMessage);
        } else {
            // The view is attached only once; after the first add its parent is non-null.
            if (mValidationView.getParent() == null) {
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Each child other than a FlagMarkView gets id 1, and the BELOW rule points at id
                // 1, so the message is laid out below a child that carries that id.
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    if (!(v instanceof FlagMarkView)) {
                        v.setId(1);
                        relativeParams.addRule(RelativeLayout.BELOW, v.getId());
                    }
                }
                addView(mValidationView, relativeParams);
            }

            TextView messageView = (TextView) mValidationView.findViewById(R.id.validation_message);
            messageView.setText(errorMessage);
        }

        // The message stays visible only while the editor is focused; otherwise it is prepared but
        // set to GONE until focus returns.
        setErrorMessageVisibility(getTextEditor().isFocused());
    }

    private void setupErrorMessage(String errorMessage) {
        TextView messageView = (TextView) mValidationView.findViewById(R.id.validation_message);
        messageView.setText(errorMessage);

        updateErrorMessageLocation();
    }

    /**
     * Measures the message at the text field's width with unbounded height, then passes it to the
     * root viewer controller for placement; nothing is placed unless the grandparent is a
     * PanelViewer.
     */
    private void updateErrorMessageLocation() {
        int widthSpec = MeasureSpec.makeMeasureSpec(textFieldRect.width(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mValidationView.measure(widthSpec, heightSpec);

        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(mValidationView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        View transactionViewer = (View)getParent();
        ViewGroup parentContainer = (ViewGroup)transactionViewer.getParent();
        if(parentContainer instanceof PanelViewer) {
            PanelViewerController panelViewerController = ((PanelViewer)parentContainer).getPanelViewerController();
            RootViewerController rootVC = panelViewerController.getRootViewerController();
            IViewerController rootMost = panelViewerController.getRootMostController();

            boolean infoWindow = false;
            if(rootMost != null && (rootMost instanceof PanelStackViewerController)) {
                PanelStackViewerController psvc = (PanelStackViewerController) rootMost;
                if(psvc.isPanelStackAsInfoWindow()) {
                    infoWindow = true;
                    // When the panel stack acts as an info window, FrameLayout params replace the
                    // default RelativeLayout params.
                    layoutParams = new FrameLayout.LayoutParams(mValidationView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            if(rootVC != null) {
                rootVC.setupDICTextErrorMessage(mValidationView, layoutParams, transactionViewer, infoWindow);
            }
        }

    }

    /**
     * The inline message is brought to front and repositioned on every show, because the field may
     * have moved; for non-inline controls the parent is raised so the message below the field is
     * not covered.
     */
    protected void setErrorMessageVisibility(boolean visible) {
        if (visible) {
            mValidationView.setVisibility(View.VISIBLE);
            if (mIsInline) {
                mValidationView.bringToFront();
                updateErrorMessageLocation();
            } else {
                ((View) getParent()).bringToFront();
            }
        } else {
            mValidationView.setVisibility(View.GONE);
        }
    }

    private void showErrorIcon(boolean show) {
        EditText editText = getTextEditor();

        if (show) {
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.mstr_txn_input_validation), null);
            editText.setCompoundDrawablePadding(10);

            // Done once, so blueLineDrawable captures the background before it is first replaced;
            // the red version is a separate drawable built from the background's constant state
            // and then tinted.
            if (redLineDrawable == null) {
                blueLineDrawable = editText.getBackground();
                redLineDrawable = blueLineDrawable.getConstantState().newDrawable();
                redLineDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }

            editText.setBackgroundDrawable(redLineDrawable);

        } else {
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            editText.setBackgroundDrawable(blueLineDrawable);
        }
        // Changing compound drawables and backgrounds can change the editor's padding, so the
        // subclass reapplies it.
        setPaddingAfterSettingDrawable();
    }

    public abstract void setPaddingAfterSettingDrawable();

    /**
     * A value that does not parse as a double is returned unchanged, as it is when the format is
     * null or empty; e.g. "abc" stays "abc".
     */
    private String applyFormatForValue(String value) {
        String formatString = getDelegate().getFormatString();
        if (formatString != null && !formatString.isEmpty()) {
            try {
                double d = Double.parseDouble(value);
                value = TransactionHelper.valueWithFormat(d, getDelegate().getDataType(), formatString);
            } catch (NumberFormatException e) {
                //do nothing
            }
        }
        return value;
    }

    // ********************************* Ended Validation common code ************************************************

    /**
     * Shows the raw value in the text editor; called from
     * {@link android.view.View.OnFocusChangeListener#onFocusChange} when the editor gains focus.
     */
    protected void showRawValueOnFocus() {
        // Posting lets the text swap happen after the focus callback returns, so a later posted
        // moveToLastCharacter places the cursor at the end of the raw text.
        getTextEditor().post(new Runnable() {
            @Override
            public void run() {
                setTextWithoutValidation(getTextEditor(), mCurrentRawValue == null ? getDelegate().getRawValue() : mCurrentRawValue);
            }
        });
    }

    /**
     * Numeric values are stored as the new raw value and sent to the delegate as both the display
     * and the backend string.
     */
    protected void onValidationSuccess(String value) {
        if (mIsNumeric) {
            mCurrentRawValue = value;
            getDelegate().onEndEditing(mCurrentRawValue, mCurrentRawValue);
            // While focused the user keeps editing the raw text; the formatted string replaces it
            // only when the field is unfocused.
            if (!getTextEditor().hasFocus()) {
                String formattedString = applyFormatForValue(mCurrentRawValue);
                setTextWithoutValidation(getTextEditor(), formattedString);
            }
        } else {
            String backendString = value;
            if (getEditableController() != null) {
                int dataType = getEditableController().getDataType();
                // Time, date and timestamp values are converted by DateTimeFormatComparator before
                // being passed on as the backend string; other types pass the input through
                // unchanged.
                if (dataType == EnumDataType.DssDataTypeTime || dataType == EnumDataType.DssDataTypeDate || dataType == EnumDataType.DssDataTypeTimeStamp) {
                    DateTimeFormatComparator dfc = DateTimeFormatComparator.getInstance();
                    Context _context = MstrApplication.getInstance().getContext();
                    dfc.setContext(_context);
                    // Only the date type requests the server form of the output string.
                    boolean forServer = dataType == EnumDataType.DssDataTypeDate ? true : false;
                    backendString = dfc.getOutputDateTimeString(value, forServer);
                }
            }
            getDelegate().onEndEditing(value, backendString);
        }
    }

    /**
     * Scales font size and padding by the factor, then fits whole lines into the layout height.
     * Example: 20px text at factor 1.5 becomes 30px and padding of 10 becomes 15; with a layout
     * height of 100 the available height is 70, a 30px line height gives 2 lines, and the spacing
     * is (70 - 60) / 2 = 5.
     */
    protected void scaleTextSize(TextView textView, float needScaleFactor) {
        // A factor of 1 means no change, and negative factors are ignored.
        if (needScaleFactor == 1f || needScaleFactor < 0f) {
            return;
        }

        float textSize = textView.getTextSize();
        textSize *= needScaleFactor;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int paddingLeft = Math.round(textView.getPaddingLeft() * needScaleFactor);
        int paddingTop = Math.round(textView.getPaddingTop() * needScaleFactor);
        int paddingRight = Math.round(textView.getPaddingRight() * needScaleFactor);
        int paddingBottom = Math.round(textView.getPaddingBottom() * needScaleFactor);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        int layoutHeight = textView.getLayoutParams().height;
        int availableHeight = layoutHeight - textView.getPaddingTop() - textView.getPaddingBottom();
        int lineHeight = textView.getLineHeight();
        // Integer division rounds down; if less than one line fits, one line is still allowed.
        int fillingLines = availableHeight / lineHeight;
        if (fillingLines == 0) {
            fillingLines = 1;
        }
        textView.setMaxLines(fillingLines);

        // Leftover height is shared as extra spacing per line only when there is more than one
        // line.
        if(fillingLines > 1) {
            float newSpacing = availableHeight - fillingLines * lineHeight;
            newSpacing = newSpacing / fillingLines;
            textView.setLineSpacing(newSpacing, 1);
        }
    }

    public abstract EditText getTextEditor();

    public abstract void initializeControl();

}
