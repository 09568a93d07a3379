/*
 * Multi-line text input control that hosts an EditText and, when not inline, a validation view
 * beneath it, sized from the delegate's control rect. The constructor picks padding from inline
 * mode and the owning controller's border. It then calls initializeControl, which builds the
 * EditText once and refreshes its text on every call; a focused numeric field shows the raw value.
 * onMeasure derives the text field rect from the control rect minus padding. applyFormats fits the
 * line count and spacing to that height, and onLayout stacks the text and validation views. Losing
 * focus or pressing next/previous runs the delegate's validator: invalid text shows its error,
 * valid text goes to onValidationSuccess. Inline fields also listen for blank-space taps while
 * focused.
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
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.TransactionViewerController;
import com.ralrerix.android.ui.controller.transaction.IDataInputControlDelegate;
import com.ralrerix.android.utils.FormatUtils;

public class InputControlTextArea extends InputControlTextEditor 
	implements TextView.OnEditorActionListener, View.OnFocusChangeListener, Commander.BlankSpaceTapListener {
	
	/**
	 * Variables
	 */
    private EditText mTextArea;
    
    @Override
	public EditText getTextEditor() {
		return mTextArea;
	}
    
    /**
     * -- Constructors
     */

    // A bare control with no delegate: the two-argument constructor reads the delegate at once.
    public InputControlTextArea(Context context) {
    	// Leaves the delegate, padding and EditText unset; initializeControl reads the delegate,
    	// so a delegate must be set before it is called.
    	super(context);
    }

    public InputControlTextArea(Context context, IInputControlTextFieldDelegate delegate) {
    	super(context);
    	
    	// The delegate must be set first because inline mode and the padding choice below are read
    	// from it.
    	setDelegate(delegate);
    	
    	mIsInline = delegate.isInline();
    	
        // Non-inline controls get 15 dp horizontal and 5 dp vertical padding around the EditText.
        if (!mIsInline) {
        	layoutHorizontalPadding = FormatUtils.dpsToPixelsInt(15.f, getContext());
        	layoutVerticalPadding = FormatUtils.dpsToPixelsInt(5.f, getContext());
        } else {
        	IDataInputControlDelegate dataInputControlDelegate = getDelegate().getDataInputControlDelegate();
        	if (dataInputControlDelegate instanceof TransactionViewerController) {
        		// for inline controls that belong to TransactionViewerController, pad only if there is a border 
        		TransactionViewerController tvc = (TransactionViewerController) dataInputControlDelegate;
        		// A bordered inline control gets 10 dp on every side so text clears the border;
        		// borderless or other owners get none.
        		if (tvc.hasBorder()) {
        			layoutHorizontalPadding = FormatUtils.dpsToPixelsInt(10f, getContext());
        			layoutVerticalPadding = FormatUtils.dpsToPixelsInt(10f, getContext());
        		} else {
        			layoutHorizontalPadding = 0;
        			layoutVerticalPadding = 0;
        		}
        	} else {
        		layoutHorizontalPadding = 0;
        		layoutVerticalPadding = 0;
        	}
        }
    
        // Called last so mIsInline and both paddings are known when applyFormats runs.
        initializeControl();
    }
    
    @Override
	public void initializeControl() {
        final boolean isInitialization = mTextArea == null;
       
        if (isInitialization) {
        	// Numeric mode is read only once; later refreshes keep the first answer.
        	mIsNumeric = getDelegate().isNumeric();
        	
        	mTextArea = new EditText(getContext());
        	mTextArea.setHint(getDelegate().getPlaceholder());
        	mTextArea.setHintTextColor(Color.argb(0x4C, 0x00, 0x00, 0x00)); // 76 alpha
        	
        	setupKeyboardType();
        	
        	// Allow multiple lines.
        	mTextArea.setSingleLine(false);

        	if (mIsInline) {
        		// Inline fields are formatted here already; onMeasure calls applyFormats again on
        		// every measure pass.
        		applyFormats();
        		// The navigate flags let the keyboard offer Next and Previous, which
        		// onEditorAction handles.
        		mTextArea.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NAVIGATE_NEXT
        				| EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS);
        	} else {
        		mTextArea.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        	}
        	
        	mTextArea.setOnEditorActionListener(this);
        	mTextArea.setOnFocusChangeListener(this);
        	
        	setupValidator();
        }
        
        String text;
        // A focused numeric field shows the unformatted raw value for editing; otherwise the
        // original value is shown.
        if (mIsNumeric) {
        	if (mTextArea.isFocused()) {
        		text = getDelegate().getRawValue();
        	} else {
        		text = getDelegate().getOriginalValue();
        	}
        	// The raw value is refreshed on every call, focused or not.
        	mCurrentRawValue = getDelegate().getRawValue();
        } else {
        	text = getDelegate().getOriginalValue();
        }
        setTextWithoutValidation(mTextArea, text);

        clearErrorMessage();
        
        dismissKeyboard();
        
        if (isInitialization) {
            addView(mTextArea);
        }
	}
	
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// An unfocused field shows the start of its text.
		if (!mTextArea.isFocused()) {
			moveToFirstCharacter();
		}
		
		if (!mIsInline) {
			if (mValidationView != null && mValidationView.getVisibility() != GONE) {

				// The validation view sits right under the text: with 10 px vertical padding and a
				// 100 px tall text area, the text spans 10 to 110 and validation starts at 110.
				mTextArea.layout(layoutHorizontalPadding, layoutVerticalPadding
						, layoutHorizontalPadding + mTextArea.getMeasuredWidth(), layoutVerticalPadding
						+ mTextArea.getMeasuredHeight());

				mValidationView.layout(layoutHorizontalPadding, layoutVerticalPadding + mTextArea.getMeasuredHeight(), layoutHorizontalPadding 
						+ mValidationView.getMeasuredWidth(), layoutVerticalPadding + mTextArea.getMeasuredHeight() + mValidationView.getMeasuredHeight());
			} else {
				mTextArea.layout(layoutHorizontalPadding, layoutVerticalPadding , layoutHorizontalPadding + mTextArea.getMeasuredWidth(), layoutVerticalPadding + mTextArea.getMeasuredHeight());
			}
		} else {
			/* TextArea doesn't need to adjust in-line */
			mTextArea.layout(layoutHorizontalPadding, layoutVerticalPadding , layoutHorizontalPadding + mTextArea.getMeasuredWidth(), layoutVerticalPadding + mTextArea.getMeasuredHeight());
		}
		
		if (mFlagView != null) {
			// The flag view covers the whole control, from the origin to its width and height.
			mFlagView.layout(0, 0, r - l, b - t);
		}
	}
	
	/**
	 * Override to do Measure
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width comes from the measure spec, but the height always comes from the delegate's
		// rect.
		Rect innerViewRect = getDelegate().rectOfControl();
		
		final int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int suggestedHeight = innerViewRect.height();
	    innerViewRect.right = suggestedWidth;
	    innerViewRect.bottom = suggestedHeight;
	    setMeasuredDimension(suggestedWidth, suggestedHeight);
	    
	    /**
	     * Apply Formats, measure and adjust
	     */
	    applyFormats();

	    if (textFieldRect == null) {
			// Example: 300x100 with 15 px horizontal and 5 px vertical padding gives a 270x90 text
			// field rect.
			textFieldRect = new Rect(0, 0, suggestedWidth - (layoutHorizontalPadding * 2), suggestedHeight - (layoutVerticalPadding * 2));
		} else {
			// Recomputed only when the delegate's rect, less padding, no longer matches, such as
			// after a zoom changes the rect.
			if ((innerViewRect.width() - (layoutHorizontalPadding * 2) != textFieldRect.width())
					|| (innerViewRect.height() - (layoutVerticalPadding * 2) != textFieldRect.height())) {
				// adjust in case if the measured width and height is not matching with innerViewRect
				textFieldRect.right =  innerViewRect.width() - (layoutHorizontalPadding * 2);
				textFieldRect.bottom = innerViewRect.height() - (layoutVerticalPadding * 2);
			}
		}
	    
		if (mIsInline) {
			// Inline fields have no validation view, so the EditText fills the rect exactly.
			int measureWidth = MeasureSpec.makeMeasureSpec(textFieldRect.width(), MeasureSpec.EXACTLY);
			int measureHeight = MeasureSpec.makeMeasureSpec(textFieldRect.height(), MeasureSpec.EXACTLY);
	    	/* First, set the width and height TextArea */
			mTextArea.measure(measureWidth, measureHeight);
		} else {			
			/* First, set the Validation Text View's width and height */
			int validationTextHeight = 0;
			if ((mValidationView != null) && (mValidationView.getVisibility() != View.GONE)) {
				int measureWidth = MeasureSpec.makeMeasureSpec(textFieldRect.width(), MeasureSpec.EXACTLY);
				int measureHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				mValidationView.measure(measureWidth, measureHeight);
				
				validationTextHeight = mValidationView.getMeasuredHeight();
			}
			
			/* Second, set Text Field's width and height */
			int measureWidth = MeasureSpec.makeMeasureSpec(textFieldRect.width(), MeasureSpec.EXACTLY);
			// AT_MOST lets the EditText shrink to leave room for the message: 90 px of rect with a
			// 20 px message allows at most 70 px.
			int measureHeight = MeasureSpec.makeMeasureSpec(textFieldRect.height() - validationTextHeight, MeasureSpec.AT_MOST);
	    	mTextArea.measure(measureWidth, measureHeight);
		}
		
		/* Flag View covers the whole control */
		if (mFlagView != null) {
			int measureWidth = MeasureSpec.makeMeasureSpec(innerViewRect.width(), MeasureSpec.EXACTLY);
			int measureHeight = MeasureSpec.makeMeasureSpec(innerViewRect.height(), MeasureSpec.EXACTLY);
			mFlagView.measure(measureWidth, measureHeight);
		}
	}

	/**
	 * The method called when the zooming is done to handle the zooming on the component
	 * @param oldRatio
	 * @param newRatio
	 */
	@Override
	public void onDocumentDidZoom(float oldRatio, float newRatio) {
		
		if (oldRatio != 0) {
			// Update text size
			float scaleFactorDiff = newRatio / oldRatio;
			// Only the text size is scaled here; the box size follows the delegate's rect in
			// onMeasure.
			scaleTextSize(mTextArea, scaleFactorDiff);
			
		}
	}
	
	/**
	 * Set the EditText View's input type based on the control's datatype
	 */
	private void setupKeyboardType() {
		if (mIsNumeric) {
    		// Signed decimal numbers, so minus signs and decimal points can be typed.
    		mTextArea.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL 
    				| InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    	} else {
    		mTextArea.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    				| InputType.TYPE_CLASS_TEXT);
    	}
    }
	
    private void applyFormats() {
		IDataInputControlDelegate namedControlDelegate = getDelegate().getDataInputControlDelegate();
		// Formats, gravity, padding and line fitting apply only when the data delegate is a
		// TransactionViewerController; otherwise nothing changes.
		if (namedControlDelegate instanceof TransactionViewerController) {
			TransactionViewerController controller = (TransactionViewerController) namedControlDelegate;
			FormatUtils.applyTextFormat(controller.getParentController(), controller.getTextFormat(), mTextArea);
			
			int gravity;
			int textAlignment = getDelegate().getHorizontalAlignment();
			
			// Alignment code 1 centres, 2 right-aligns, and any other value left-aligns.
			switch (textAlignment) {
				case 1: // center
				{
					gravity = Gravity.CENTER;
					break;
				}
				case 2: // right
				{
					gravity = Gravity.RIGHT;
					break;
				}
				default:
				{
					gravity = Gravity.LEFT;
					break;
				}
			}
			
			// Text in a text area starts at the top.
			gravity = Gravity.TOP | gravity;
			mTextArea.setGravity(gravity);
			
			int verticalPaddingTop = FormatUtils.dpsToPixelsInt(2.3f, getContext());
			int verticalPaddingBottom = FormatUtils.dpsToPixelsInt(3.3f, getContext());
			
			mTextArea.setPadding(mTextArea.getPaddingLeft(), verticalPaddingTop, mTextArea.getPaddingRight(), verticalPaddingBottom);
			
			mTextArea.setHorizontallyScrolling(false);
			
			// Height left for text lines after the EditText's own padding and the layout padding
			// on both sides.
			int heightTextArea = getDelegate().rectOfControl().height() - verticalPaddingTop - verticalPaddingBottom - (layoutVerticalPadding * 2);
			int lineHeight = mTextArea.getLineHeight();
			// Example: 95 px of height with 30 px lines gives 3 lines and 5 px left over.
			int lineCount = heightTextArea / lineHeight;
			// A rect shorter than one line still allows one line.
			if (lineCount == 0) {
				lineCount = 1;
			}
			
			mTextArea.setMaxLines(lineCount);
			
			if (lineCount > 1) {
				// The leftover height is spread as extra spacing: 5 px over 3 lines adds about
				// 1.67 px per line.
				float lineSpacing = heightTextArea - (lineCount * lineHeight);
				mTextArea.setLineSpacing(lineSpacing / lineCount, 1);
			}	
		}
	}
     
	// -- OnEditorActionListener
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		
		// Other actions return false and keep their default handling.
		if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_PREVIOUS)) {
			/**
			 * IME_ACTION_PREVIOUS = Previous
			 * IME_ACTION_NEXT = Next
			 */
			
			EditTextValidator validator = getDelegate().getValidator();
			
			String text = v.getText().toString();
			// Returning true consumes the action, so focus does not move away from invalid text.
			if (validator != null && (!validator.validate(text))) {
				validator.displayErrorMessage();
				result = true;
			} else if (mIsInline) {
				onValidationSuccess(text);
			}
		}
		
		return result;
	}
	
	// -- OnFocusChangeListener

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (mIsInline) {
				// Registered while focused and unregistered on focus loss, so only the focused
				// inline field gets blank-space taps.
				getDelegate().getCommander().registerAsBlankSpaceTapsListener(this, null);
			}
			
			if (mIsNumeric) {
	        	showRawValueOnFocus();
			}
		
			// Show the error message again while the field is still marked invalid
			if (redLineDrawable == mTextArea.getBackground()) {
				setErrorMessageVisibility(true);
			}
			
			moveToLastCharacter();
		} else {
			if (mIsInline) {
				getDelegate().getCommander().unregisterAsBlankSpaceTapsListener(this, null);
			}
			
			EditTextValidator validator = getDelegate().getValidator();
			
			String text = mTextArea.getText().toString(); 
			if (validator != null && (!validator.validate(text))) {
				
				if (mIsNumeric) {
					// The invalid entry is kept as the current raw value so the user's text is not
					// lost.
					mCurrentRawValue = text;
				}
				
				validator.displayErrorMessage();
			} else {
				onValidationSuccess(text);
			}
			
			moveToFirstCharacter();
		}
	}
	
	/**
	 * BlankSpaceTapListener 
	 */

	@Override
	public void onBlankSpaceTapped() {
		// Tapping blank space while an inline field is focused triggers isValid(true).
		isValid(true);
	}
	
	public void onCancelEditing() {
		dismissKeyboard();
	}

	@Override
	public void setPaddingAfterSettingDrawable() {
		// A new background drawable can replace the view's padding, so inline fields get back the
		// 2.3 dp top and 3.3 dp bottom padding that applyFormats sets.
		if (mIsInline) {
			int verticalPaddingTop = FormatUtils.dpsToPixelsInt(2.3f, getContext());
			int verticalPaddingBottom = FormatUtils.dpsToPixelsInt(3.3f, getContext());
			mTextArea.setPadding(mTextArea.getPaddingLeft(), verticalPaddingTop, mTextArea.getPaddingRight(), verticalPaddingBottom);
		}
	}
	
}
