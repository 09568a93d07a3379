package com.ralrerix.android.ui.view.authentication;

import java.util.Map;

/**
 * This interface defines the callback for user input.
 */
public interface MobileLoginPromptViewListener {
    /**
     * When user finished input the authentication parameter (the user presses the login button), this method will be called
     * 
     * @param view
     *            the authentication view the parameters were entered in
     * @param newParameters
     *            the parameters the user input in the authentication view
     */
    public void loginPromptViewDidInputAuthenticationParameters(MobileLoginView view, Map newParameters);

    /**
     * When user cancelled authentication (the user press the Cancel Button or press the Back Button), this method will be called
     * 
     * @param view
     *            the authentication view who wants to cancel
     */
    public void loginPromptViewDidCancel(MobileLoginView view);
}
