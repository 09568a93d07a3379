/*
 * A text-field row whose input is masked as a password. It runs the parent init first so editView
 * exists, then sets the password input type. Setting a password input type gives a TextView a
 * monospace font, so the typeface is then set back to sans-serif.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;

import java.util.Map;

public class AuthenticationPasswordTextField extends AuthenticationTextField {

    public AuthenticationPasswordTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthenticationPasswordTextField(Context context) {
        super(context);
    }

    @Override
    public void init(Map configurationItem){
        super.init(configurationItem);
        editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
