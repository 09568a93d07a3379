/*
 * A settings row with a title above a single-line, borderless text field. Every edit runs
 * validate, which shows the returned message as the field's error or clears an error already
 * shown. Subclasses extend validate, and callers use the no-argument validate to get that message,
 * or null when the text is acceptable. Tapping the row focuses the field and asks for the soft
 * keyboard.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.websdk.R;

public class SettingEditText extends LinearLayout implements TextWatcher, View.OnClickListener {
    
    private TextView titleView;
    protected EditText editText;
    
    public SettingEditText(Context context) {
        this(context, null);
    }

    public SettingEditText(Context context, AttributeSet attrs) {
        super(context, attrs); 
        
        setOrientation(LinearLayout.VERTICAL);
        
        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        
        addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The backspace-blocking field is used so that deleting in an empty field is dropped.
        editText = new BackspaceInterceptorEditText(context);
        editText.setSingleLine();
        editText.setGravity(Gravity.LEFT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setTextColor(context.getResources().getColor(R.color.setting_item_dark));
        editText.addTextChangedListener(this);
        // Removing the background and padding lets the field sit flush under the title.
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        addView(editText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    
        setOnClickListener(this);
        
        int padding = (int) context.getResources().getDimension(R.dimen.setting_item_padding);
        setPadding(padding, padding, padding, padding);
    }
        
    public void setTitle(String title) {
        titleView.setText(title);
    }
    
    public String getTitle() {
        return titleView.getText().toString();
    }
    
    public void setText(String text) {
        editText.setText(text);
    }
    
    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        titleView.setEnabled(enabled);
        editText.setEnabled(enabled);
    }
    
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}
    
    @Override
    public void afterTextChanged(Editable text) {
        String error = validate(text);
        
        if (error != null) {
            editText.setError(error);
        } else if (editText.getError() != null) {
            editText.setError(null);
        }
    }
    
    protected String validate(Editable text) {
        String errorString = null;
        
        String source = text.toString();
                
        // Whitespace-only text counts as empty; for example, "  " trims to length 0 and returns
        // the empty-text message.
        if (source == null || source.trim().length() == 0) {
            errorString = getContext().getString(R.string.SETTINGS_EMPTY_TEXT);
        }
        
        return errorString;
    }
    
    public String validate() {
        return validate(editText.getText());
    }

    @Override
    public void onClick(View v) {
        // A tap while the field already has focus does nothing, so the keyboard is not requested
        // again.
        if (!editText.hasFocus()) {
            editText.requestFocus();
            showKeyboard();
        }
    }
    
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
