/*
 * A single-line text entry row for one authentication setting, built from a configuration map: the
 * label becomes the hint of an inflated BackAwareEditText, and a non-blank default value becomes
 * its text. It reports the keyboard state to an optional listener: focus gained counts as shown,
 * while focus lost, IME back or the Done action count as hidden. getValue returns the current
 * text.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.AuthenticationSettings;
import com.ralrerix.android.websdk.R;

import java.util.Map;

public class AuthenticationTextField extends AuthenticationParameterView {
    /**
     * Null until init runs; setDescription, setEnabled and getValue all use it, so init must come
     * first.
     */
    protected BackAwareEditText editView;
    
    /**
     * May be set before or after init, because each callback reads this field when the event
     * fires.
     */
    protected OnKeyboardStatusListener keyboardStatusListener;
    
    public interface OnKeyboardStatusListener {
        public abstract void onKeyboardStatusChange(View v, boolean isKeyboardShown);
    }

    public AuthenticationTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthenticationTextField(Context context) {
        super(context);
    }

    public void setOnKeyboardStatusListener(OnKeyboardStatusListener listener) {
        keyboardStatusListener = listener;
    }

    /**
     * get the text field of authentication view
     * 
     * @return the text field of authentication view
     */
    public BackAwareEditText getEditView() {
        return editView;
    }

    @Override
    public void init(Map configurationItem) {
        // Only the first call builds the row; later calls, even with another map, do nothing.
        if(editView == null){
            String key = AuthenticationSettings.authenticationItemKey(configurationItem);
            String label = AuthenticationSettings.authenticationItemLabel(configurationItem);
            AuthenticationSettings.authenticationItemPlaceholderText(configurationItem);
            String defaultValue = AuthenticationSettings.authenticationItemDefaultValue(configurationItem);
            
            this.setOrientation(LinearLayout.VERTICAL);
            this.key = key;
            
            editView = (BackAwareEditText)inflate(getContext(), R.layout.authentication_text_field, null);
            editView.setHint(label);
            setDescription(defaultValue);
            LayoutParams textLayoutParams = new LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            // Spans two table columns so the field takes the full width of the row.
            textLayoutParams.span = 2;
            this.addView(editView, textLayoutParams);
            editView.setBackPressedListener(new BackAwareEditText.BackPressedListener() {

                @Override
                public void onImeBack(BackAwareEditText ctrl) {
                    if (keyboardStatusListener != null) {
                        keyboardStatusListener.onKeyboardStatusChange(ctrl, false);
                    }
                }
            });
            editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (keyboardStatusListener != null) {
                        if (hasFocus) {
                            keyboardStatusListener.onKeyboardStatusChange(v, true);
                        } else {
                            keyboardStatusListener.onKeyboardStatusChange(v, false);
                        }
                    }
                }
            });
            editView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false lets the editor still run its default handling of the
                    // action.
                    if (keyboardStatusListener != null && actionId == EditorInfo.IME_ACTION_DONE) {
                        keyboardStatusListener.onKeyboardStatusChange(v, false);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * set custom text of the authentication view, use to according to backend's current setting to setting this view
     * 
     * @param description
     *            custom text, default is ""
     */
    public void setDescription(String description){
        // Null or blank input such as "  " leaves the current text as it is.
        if (description != null && description.trim().length() != 0) {
            editView.setText(description);
        }
    }
    
    @Override 
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // text fields never create a label view
        if (labelView != null) {
            labelView.setEnabled(enabled);
        }
        editView.setEnabled(enabled);
    }
    
    @Override
    public String getValue() {
        return editView.getText().toString();
    }
}
