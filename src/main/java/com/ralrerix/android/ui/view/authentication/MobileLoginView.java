package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * abstract class which helps present view to user and get input from user
 */
public abstract class MobileLoginView extends LinearLayout {
    /**
     * construct an authentication view but does not initialize it
     *
     * @param context
     *            caller's context
     */
    public MobileLoginView(Context context) {
        super(context);
    }

    /**
     * initialize the authentication view, including setting the title, header and footer, add the UI component, and set the customized setting
     *
     * @param promptViewParameters
     *            parameters for the authentication view
     * @param listener
     *            the view's listener, used to handle user input
     */
    public abstract void setupWithParameters(Map<String, Object> promptViewParameters,
                                             MobileLoginPromptViewListener listener);

    /**
     * get input from user
     *
     * @return input from user
     */
    public Map<String, Object> getAuthenticationParameters() {
        // The default has no input to report. Subclasses return their collected values.
        return null;
    }

    /**
     * use the given parameters to fill in this authentication view
     *
     * @param objects
     *            parameters to show in the view
     */
    public void setAuthenticationParameters(Map<String, Object> objects) {
    }

    /**
     * Set by setupWithParameters. It stays null until then, so callers check it before use.
     */
    protected MobileLoginPromptViewListener listener;
}
