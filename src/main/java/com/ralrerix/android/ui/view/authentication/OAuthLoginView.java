/*
 * Builds a login prompt that shows the project name and one sign-in button, and reports the user's
 * choice to a MobileLoginPromptViewListener. setupWithParameters must run first. It stores the
 * listener, inflates the layout into this view and wires the button, which reports an empty
 * parameter map. The back key reports a cancel.
 */
package com.ralrerix.android.ui.view.authentication;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Map;

public class OAuthLoginView extends MobileLoginView {
    Button loginButton;

    public OAuthLoginView(Context context) {
        super(context);
    }

    @Override
    public void setupWithParameters(Map<String, Object> promptParameters, MobileLoginPromptViewListener listener) {
        this.listener = listener;
        inflate(getContext(), R.layout.oauth_login_view, this);

        // The "projectInfo" entry must be present and must be a MobileProjectSettings. Its name
        // becomes the title, so a missing entry fails at the setText call below.
        MobileProjectSettings projInfo = (MobileProjectSettings) promptParameters.get("projectInfo");
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View button) {
                if (OAuthLoginView.this.listener != null)
                    OAuthLoginView.this.listener.loginPromptViewDidInputAuthenticationParameters(OAuthLoginView.this,
                            new HashMap<String, Object>());
            }
        });
        String signInWithUsher = getResources().getString(R.string.SIGN_IN_WITH_USHER);
        // The string resource holds a "%@" placeholder, which is filled with a fixed provider
        // name.
        loginButton.setText(signInWithUsher.replace("%@", "Usher"));
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(projInfo.getName());

        // When Utils.hasKitKat() holds and the host is an Activity, the content is pushed down by
        // the action bar height and the status bar spacer is made visible.
        if (Utils.hasKitKat()) {
            LinearLayout container = (LinearLayout) findViewById(R.id.container);
            Context ctx = getContext();
            if (ctx instanceof Activity) {
                int actionBarHeight = Utils.getActionBarHeight((Activity) ctx);
                container.setPadding(0, actionBarHeight, 0, 0);
                View paddingFStatusBar = findViewById(R.id.padding_for_status_bar);
                paddingFStatusBar.setVisibility(View.VISIBLE);
            }
        }

        // Lets the view take focus in touch mode, which it needs to receive the key events handled
        // in onKeyUp.
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // A back key release that was not canceled is consumed and reported as a cancel. Every
        // other key returns false, so it passes on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
            result = true;
            if (listener != null)
                listener.loginPromptViewDidCancel(this);
        }
        return result;
    }

    public void setErrorMessage(String errorMessage) {

    }
}
