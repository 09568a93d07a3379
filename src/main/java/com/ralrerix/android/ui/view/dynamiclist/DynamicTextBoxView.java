/*
 * A list-item view for a value prompt: a title over a single text box, plus hint, error and length
 * messages under it. layoutViews reads the character limits, the title and any stored value from
 * the item's controller. It then fills the box, validates it, picks the keyboard and attaches
 * listeners. Losing focus, pressing Done or Next, and pressing Back while the keyboard is up each
 * run validateInput. validateInput caches the last checked text, reports each fresh result to
 * promptValidationListener and passes changed values to notifyChange. updateViewFormat restyles
 * the title, input and divider by focus and validity; TextBoxEdit supplies the pre-IME Back hook.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.prompt.Prompt;
import com.ralrerix.android.model.prompt.ValuePrompt;
import com.ralrerix.android.model.prompt.ValuePromptBase;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.model.DynamicListDataItem;
import com.ralrerix.android.websdk.R;

public class DynamicTextBoxView extends DynamicValueItemView {

  // View part variables
  private View mBaseView;
  protected TextBoxEdit mEditText;
  private TextView mTitle;

  // Value part variables
  private String mValue = null;
  /**
   * Text last passed through the prompt's validation; null until the first check, so the first
   * validateInput always calls the model.
   */
  private String mLastValidateInput = null;
  /**
   * -1 means not yet read; getDataType fills it in lazily from a ValuePrompt.
   */
  protected int mDataType = -1; // default is not set
  /**
   * Starts true, so a box that has never been validated gets the normal divider rather than the
   * error one.
   */
  private boolean mIsAnswerValid = true;
  /**
   * How close to the maximum length the "count of max" message starts to appear; with a max of 20
   * and a threshold of 5 it appears from 15 characters on.
   */
  private int mDisplayMaxLengthThreshold = 5;
  private Runnable mHelperTextAnimation = null;

  /**
   * A minimum of 0 and a maximum of Integer.MAX_VALUE count as no limit (see isMinCharLengthSet
   * and isMaxCharLengthSet).
   */
  private int mMinCharLength = 0;
  private int mMaxCharLength = Integer.MAX_VALUE;

  // final values
  private static final String POSITIVE_INFINITY_PATTERN = "∞";
  private static final String NEGATIVE_INFINITY_PATTERN = "-∞";
  private static final long TWO_SECONDS = 2 * 1000;

  public DynamicTextBoxView(Context context) {
    super(context);
    // The threshold comes from a string resource; Integer.valueOf throws NumberFormatException if
    // that text is not an integer.
    mDisplayMaxLengthThreshold =
        Integer.valueOf(context.getResources().getString(
            R.string.prompt_threshold_to_display_max_length_));
  }

  @Override
  protected View inflateView() {
    // Inflated once and cached, so later calls return the same view; the context must be an
    // Activity or the cast throws.
    if (mBaseView == null) {
      mBaseView =
          ((Activity) getContext()).getLayoutInflater().inflate(
              R.layout.dynamic_list_item_text, this, false);
    }
    return mBaseView;
  }

  @Override
  public void layoutViews() {
    DynamicListDataItem dataItem = getDataItem();
    // Only a ValuePromptBase supplies limits; otherwise the fields keep their defaults or the
    // values from an earlier call.
    if (dataItem != null && dataItem instanceof ValuePromptBase) {
      Point charLengthLimits = ((ValuePromptBase) dataItem).getCharLengthLimit();
      mMinCharLength = charLengthLimits.x;
      mMaxCharLength = charLengthLimits.y;
    }

    mTitle = (TextView) findViewById(R.id.texttitle);
    if (mTitle != null) {
      mTitle.setText(getDataItem().getTitle());
    }

    mEditText = (TextBoxEdit) findViewById(R.id.dynamic_list_text);

    if (mEditText != null) {
      setHintMessageForNumber();
      ValueInputController dataController =
          (ValueInputController) getDataItem().getChildDataController();
      // set default value
      if (dataController != null && dataController.getValue() != null
          && !dataController.getValue().isEmpty()) {
        // Only a non-empty controller value replaces mValue; an empty or null one leaves the
        // previous mValue in place.
        mValue = dataController.getValue();
      }

      // The helper equals treats null and "" as equal, so a null value over an empty box causes no
      // rewrite; clearing and then appending leaves the cursor after the text.
      if (!equals(mValue, mEditText.getText().toString())) {
        mEditText.setText("");
        // Prompt Exception, prompt could be blank
        if (mValue != null) {
          mEditText.append(mValue);
        }
      }
      // Validation runs after the text is set, so the cache, messages and divider match what is
      // shown.
      validateInput();

      setUpKeyboard();
      setUpListeners();
    }
  }

  protected int getDataType() {
    // If the item is not a ValuePrompt the field stays -1, and each call checks again.
    if (mDataType == -1 && getDataItem() instanceof ValuePrompt) {
      ValuePrompt<?> valuePrompt = ((ValuePrompt<?>) getDataItem());
      mDataType = valuePrompt.getValueType();
    }

    return mDataType;
  }

  protected void setUpListeners() {
    if (mEditText != null) {
      mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Losing focus validates and hides the keyboard; gaining focus applies the focused
          // style, keeping the last validity, and shows the keyboard.
          if (!hasFocus) {
            validateInput();
            hideKeyboard(mEditText);
          } else {
            updateViewFormat(true, mIsAnswerValid);
            updateMessageForChar(true);
            showKeyboard(mEditText);
          }
        }
      });

      mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // Done and Next are consumed here; other actions return false and keep their default
          // handling.
          if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            validateInput();
            hideKeyboard(mEditText);
            handled = true;
          }
          return handled;
        }
      });

      // The watcher is only attached when a length limit exists, and it refreshes the counters on
      // every keystroke.
      if (isMinCharLengthSet() || isMaxCharLengthSet()) {
        mEditText.addTextChangedListener(new TextWatcher() {

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateMessageForChar(true);
          }

          @Override
          public void afterTextChanged(Editable s) {}
        });
      }

      // A click on a box that already has focus fires no focus change, so the click repeats the
      // focused styling and keyboard request.
      mEditText.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          updateViewFormat(true, mIsAnswerValid);
          updateMessageForChar(true);
          showKeyboard(mEditText);
        }
      });
    }
  }

  public void hideKeyboard(View view) {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    // Hiding also removes the pre-IME listener, so Back gets its default handling again once the
    // keyboard is down.
    if (view instanceof EditText) {
      ((EditText) view).setCursorVisible(false);
      if (view instanceof TextBoxEdit) {
        ((TextBoxEdit) view).setOnKeyPreImeListener(null);
      }
    }
  }

  public void showKeyboard(View view) {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    if (view instanceof EditText) {
      final EditText editText = (EditText) view;
      editText.setCursorVisible(true);

      if (editText instanceof TextBoxEdit) {
        ((TextBoxEdit) editText).setOnKeyPreImeListener(new TextBoxEdit.OnKeyPreImeListener() {
          @Override
          public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            boolean ret = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              validateInput();
              hideKeyboard(editText);
              ret = true;
            }
            return ret;
          }
        });
      }
    }
  }

  // Set different keyboard type for different data type
  protected void setUpKeyboard() {
    // Any item that is not a char-type ValuePromptBase gets the number keyboard.
    if (this.isCharType()) {
      setUpKeyboardForChar();
    } else {
      setUpKeyboardForNumber();
    }
  }

  protected void validateInput() {
    if (mEditText != null) {
      String newText = mEditText.getText().toString();
      // Input was already validated. No need to validate it again, but update min/max message.
      if (mLastValidateInput != null && equals(newText, mLastValidateInput)) {
        updateMessageForChar(false);
      } else { // Input need be validate.
        // The cast requires the data item to be a ValuePromptBase; any other item throws
        // ClassCastException here.
        ValuePromptBase promptModel = (ValuePromptBase) getDataItem();
        Prompt.ValuePromptValidateResult result = promptModel.validateInput(newText);

        Resources resources = getResources();
        if (!result.valid) {
          // Show error message
          switch (result.invalidateReason) {
            case EnumLessThanDefinedMinValue:
            case EnumGreaterThanDefinedMaxValue:
              // Length errors on char prompts are shown by the length messages; numbers get a min
              // or max sentence instead.
              if (result.isChar) {
                updateMessageForChar(false);
              } else {
                handleNotInRangeErrorForNumber(result.invalidateReason
                    == Prompt.EnumValuePromptInvalidReason.EnumLessThanDefinedMinValue);
              }
              break;
            case EnumInvalidNumber:
              updateErrorMessage(resources.getString(R.string.INPUT_NUMBER));
              break;
            case EnumLessThanDataTypeMinValue:
              updateErrorMessage(resources.getString(R.string.VALUE_TOO_SMALL));
              break;
            case EnumGreaterThanDataTypeMaxValue:
              updateErrorMessage(resources.getString(R.string.VALUE_TOO_BIG));
              break;
            case EnumDecimalInInteger:
              updateErrorMessage(resources.getString(R.string.DECIMAL_NOT_ALLOWED));
              break;
          }
        } else {
          // clear the error message
          updateErrorMessage("");
          updateMessageForChar(false);
        }

        // cache the result
        mLastValidateInput = newText;
        mIsAnswerValid = result.valid;
        updateValue(newText);
        // The listener hears only fresh validations, not the cached repeat above.
        if (promptValidationListener != null) {
          promptValidationListener.onPromptValidated(this, result.valid);
        }
      }
      // Both branches end with the unfocused style, even when Done or Next leaves the box focused.
      updateViewFormat(false, mIsAnswerValid);
    }
  }

  protected void setUpKeyboardForNumber() {
    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
  }

  protected void setUpKeyboardForChar() {
    if (mEditText == null) {
      // The lookup is repeated here because this can be called before layoutViews has set the
      // field.
      mEditText = (TextBoxEdit) findViewById(R.id.dynamic_list_text);
    }

    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
  }

  protected void updateValue(String newText) {
    // Null text is ignored, and because equals treats null and "" alike, going from no value to ""
    // sends no change.
    if (newText != null && !equals(newText, mValue)) {
      mValue = newText;
      notifyChange(mValue);
    }
  }

  public void updateView(final boolean showKeyBoard, Activity iActivity) {
    if (mEditText == null) {
      mEditText = (TextBoxEdit) findViewById(R.id.dynamic_list_text);
    }

    // Posted so it runs after pending layout; focus and the keyboard are requested only when asked
    // for and the box is empty, otherwise the keyboard is hidden.
    post(new Runnable() {
      @Override
      public void run() {
        if (showKeyBoard && isEmpty(mEditText.getText().toString())) {
          mEditText.requestFocus();
          showKeyboard(mEditText);
        } else {
          hideKeyboard(mEditText);
        }
      }
    });
  }

  // String2Double, need to handle the infinity
  private Double string2Double(String strValue) {
    // Null gives null, the two infinity patterns give the matching infinities, and any other text
    // goes to Double.valueOf, which throws NumberFormatException if it cannot be parsed.
    Double value = null;
    if (strValue == null) {} else if (strValue.equals(POSITIVE_INFINITY_PATTERN)) {
      value = Double.POSITIVE_INFINITY;
    } else if (strValue.equals(NEGATIVE_INFINITY_PATTERN)) {
      value = Double.NEGATIVE_INFINITY;
    } else {
      value = Double.valueOf(strValue.toString());
    }

    return value;
  }

  private static boolean equals(String str1, String str2) {
    // True for the same reference, equal contents, or both null or empty; for example,
    // equals(null, "") is true.
    return (str1 == str2)
        || (((str1 != null) && (str2 != null) && str1.equals(str2)) || (isEmpty(str1) && isEmpty(str2)));
  }

  private static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  private void setViewVisibility(View v, int visiblity) {
    if (v != null) {
      int currentVisibility = v.getVisibility();
      // Visibility is only set when it actually changes.
      if (currentVisibility != visiblity) {
        v.setVisibility(visiblity);
      }
    }
  }

  // Only non-char prompts get a min/max hint
  private void setHintMessageForNumber() {
    if (!this.isCharType()) {
      DynamicListDataItem dataItem = getDataItem();
      if (mEditText != null && dataItem != null && dataItem instanceof ValuePromptBase) {
        String minStr = ((ValuePromptBase) dataItem).getMinString();
        String maxStr = ((ValuePromptBase) dataItem).getMaxString();

        // With no bounds the hint is left unchanged; with min "1" and max "10" the MIN_TO_MAX
        // format gets both, and with only one bound the matching one-sided format is used.
        if (isEmpty(minStr) && isEmpty(maxStr)) {
          // do nothing.
        } else {
          String hint;
          if (!isEmpty(minStr) && !isEmpty(maxStr)) {
            hint = String.format(getResources().getString(R.string.MIN_TO_MAX), minStr, maxStr);
          } else if (isEmpty(minStr)) {
            hint =
                String.format(getResources().getString(R.string.LESS_THAN_OR_EQUAL_MAX), maxStr);
          } else {
            hint = String.format(getResources().getString(R.string.MORE_THAN_OR_EQUAL_MIN), minStr);
          }

          mEditText.setHint(hint);
        }
      }
    }
  }

  // Update the view format depends on the focus
  // * Update the text color and size of the titles
  // * Update the text color and size of the input area
  // * Update the divider area's color and height
  private void updateViewFormat(boolean isFocused, boolean isAnswerValid) {
    Resources resources = getResources();

    // Title
    TextView title = (TextView) findViewById(R.id.texttitle);
    // Focus swaps the emphasis: a focused title is small and gray with large black input, and an
    // unfocused one is large and black with small gray input.
    int titleColorId =
        (isFocused) ? R.color.prompt_edit_gray_text_color
            : R.color.prompt_edit_black_text_color;
    int titleSizeId =
        (isFocused) ? R.dimen.prompt_edit_small_text_size
            : R.dimen.prompt_edit_large_text_size;
    title.setTextColor(resources.getColor(titleColorId));
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSizeId));

    // Input area
    EditText inputArea = (EditText) findViewById(R.id.dynamic_list_text);
    int inputColorId =
        (isFocused) ? R.color.prompt_edit_black_text_color
            : R.color.prompt_edit_gray_text_color;
    int inputSizeId =
        (isFocused) ? R.dimen.prompt_edit_large_text_size
            : R.dimen.prompt_edit_small_text_size;
    inputArea.setTextColor(resources.getColor(inputColorId));
    inputArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(inputSizeId));

    // Divider area
    View editDivider = findViewById(R.id.edit_divider);
    // A focused box always gets the focus divider; only an unfocused one shows the valid or error
    // color and height.
    int colorId =
        (isFocused) ? R.color.prompt_edit_divider_focus_color
            : ((isAnswerValid) ? R.color.prompt_edit_divider_lost_focus_color
                : R.color.prompt_edit_divider_error_color);
    int dividerHeightId =
        (isFocused) ? R.dimen.prompt_edit_divider_focus_height
            : ((isAnswerValid) ? R.dimen.prompt_edit_divider_lost_focus_height : R.dimen.prompt_edit_divider_error_height);

    editDivider.setBackgroundColor(resources.getColor(colorId));
    LinearLayout.LayoutParams dividerParams =
        (LinearLayout.LayoutParams) editDivider.getLayoutParams();
    // The height is changed through the layout params, which must be LinearLayout params or the
    // cast above throws.
    dividerParams.height = resources.getDimensionPixelSize(dividerHeightId);
    editDivider.setLayoutParams(dividerParams);
  }

  // just for number type
  private void handleNotInRangeErrorForNumber(boolean belowMin) {
    // If the bound string is empty, the message stays empty and edit_msg is left as it was.
    String helperMessage = "";
    if (belowMin) {
      String strMin = getMinString();
      if (strMin != null && strMin.length() > 0) {
        helperMessage = String.format(getResources().getString(R.string.THE_MIN_NUM_IS), strMin);
      }
    } else {
      String strMax = getMaxString();
      if (strMax != null && strMax.length() > 0) {
        helperMessage = String.format(getResources().getString(R.string.THE_MAX_NUM_IS), strMax);
      }
    }

    if (helperMessage != null && helperMessage.length() > 0) {
      TextView helperText = (TextView) findViewById(R.id.edit_msg);
      helperText.setTextColor(getResources().getColor(R.color.prompt_err_msg_text_color));
      helperText.setText(helperMessage);
      setViewVisibility(helperText, View.VISIBLE);
    }
  }

  // For normal error message, just for number
  private void updateErrorMessage(String errorMessage) {

    TextView editMsg = (TextView) findViewById(R.id.edit_msg);
    // An empty or null message makes the view INVISIBLE, so it keeps its space in the layout.
    setViewVisibility(editMsg, (errorMessage != null && errorMessage.length() > 0) ? View.VISIBLE
        : View.INVISIBLE);
    editMsg.setTextColor(getResources().getColor(R.color.prompt_err_msg_text_color));

    if (errorMessage == null) {
      errorMessage = "";
    }

    // The text is set only when it differs from the message currently shown.
    if (!equals(editMsg.getText().toString(), errorMessage)) {
      editMsg.setText(errorMessage);
    }
  }

  private void updateMessageForChar(boolean isFocused) {
    ValuePromptBase promptModel = (ValuePromptBase) getDataItem();

    // Only char prompts get length messages; for number prompts this does nothing.
    if (promptModel.isCharType()) {
      TextView helperText = (TextView) findViewById(R.id.edit_msg);
      TextView maxLengthText = (TextView) findViewById(R.id.max_char_length_msg);
      int errorTextColor = getResources().getColor(R.color.prompt_err_msg_text_color);
      int helperTextColor = getResources().getColor(R.color.prompt_helper_msg_text_color);

      // Update some more to go content.
      int inputTextLen = 0;
      String input = String.valueOf(mEditText.getText());
      if (input != null) {
        inputTextLen = input.length();
      }

      int visibility = View.INVISIBLE;
      // For example, with a minimum of 10 and 7 typed, SOME_MORE_TO_GO gets 3, in helper color
      // while focused and error color when not.
      if (isMinCharLengthSet() && inputTextLen < mMinCharLength) {
        String someMoreToGo =
            String.format(getContext().getString(R.string.SOME_MORE_TO_GO), mMinCharLength
                - inputTextLen);
        helperText.setText(someMoreToGo);
        helperText.setTextColor((isFocused) ? helperTextColor : errorTextColor);
        visibility = View.VISIBLE;
      }
      setViewVisibility(helperText, visibility);

      // Update exceed max text message
      visibility = View.GONE;
      // For example, with a max of 20, a threshold of 5 and 16 typed, 20 - 16 = 4 is within the
      // threshold, so "16 of 20" is built. Above 20 it is shown in error color even when
      // unfocused; otherwise it is visible only while focused. It uses GONE, unlike the helper's
      // INVISIBLE.
      if (isMaxCharLengthSet() && (mMaxCharLength - inputTextLen) <= mDisplayMaxLengthThreshold) {
        boolean exceedMax = inputTextLen > mMaxCharLength;
        String maxText =
            String.format(getContext().getString(R.string.SOME_OUT_OF_MAX), inputTextLen,
                mMaxCharLength);
        maxLengthText.setText(maxText);
        maxLengthText.setTextColor(exceedMax ? errorTextColor : helperTextColor);
        visibility = (exceedMax || isFocused) ? View.VISIBLE : View.GONE;
      }
      this.setViewVisibility(maxLengthText, visibility);
    }
  }

  private boolean isMinCharLengthSet() {
    return mMinCharLength > 0;
  }

  private boolean isMaxCharLengthSet() {
    // A maximum counts as set anywhere from 0 to Integer.MAX_VALUE - 1.
    return mMaxCharLength >= 0 && mMaxCharLength < Integer.MAX_VALUE;
  }

  private boolean isCharType() {
    DynamicListDataItem dataItem = getDataItem();
    // Items that are not ValuePromptBase are treated as non-char, so they get the number keyboard
    // and hint.
    return (dataItem instanceof ValuePromptBase) ? ((ValuePromptBase) dataItem).isCharType()
        : false;
  }

  /**
   * TextBoxEdit class to intercept key events before the IME
   */
  public static class TextBoxEdit extends EditText {

    /**
     * When null, pre-IME keys get the default EditText handling.
     */
    private OnKeyPreImeListener onKeyPreImeListener;

    public TextBoxEdit(Context context) {
      super(context);
    }

    public TextBoxEdit(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public TextBoxEdit(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      boolean ret = false;

      // A set listener replaces the superclass handling completely, and its return value says
      // whether the key was consumed.
      if (onKeyPreImeListener != null) {
        ret = onKeyPreImeListener.onKeyPreIme(keyCode, event);
      } else {
        ret = super.onKeyPreIme(keyCode, event);
      }

      return ret;
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
      onKeyPreImeListener = listener;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
      // The current text is read before the superclass restores state and set back afterwards.
      Editable text = getText();
      super.onRestoreInstanceState(state);
      setText(text);
    }

    /**
     * Callback for keys delivered before the input method sees them; return true to consume the
     * key.
     */
    public interface OnKeyPreImeListener {
      boolean onKeyPreIme(int keyCode, KeyEvent event);
    }
  }
}
