/*
 * Runs a change-password prompt through the mobile login flow inherited from MobileLoginFragment.
 * The constructor sets the prompt type, and getPromptParameters feeds the prompt view its
 * configuration, project and error message. When the user submits, the new password is kept and a
 * ChangePasswordModule is started with this fragment as its listener. On success the project
 * credentials take the new password and the preferences database is saved before the fragment is
 * dismissed. Failure shows an error dialog, and cancel detaches the listener before dismissing.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.infrastructure.AuthenticationSettings;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.model.config.ProjectCredentials;
import com.ralrerix.android.ui.controller.authentication.module.ChangePasswordModule;
import com.ralrerix.android.ui.controller.authentication.module.MobileLoginModule;
import com.ralrerix.android.ui.view.authentication.MobileLoginView;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordFragment extends MobileLoginFragment {

    /* ************************************************************************
     * Members
     * ************************************************************************
     */
    protected int projectIndex;
    protected int serverIndex;
    protected String newPassword;

    /* ************************************************************************
     * Lifecycle
     * ************************************************************************
     */

    public ChangePasswordFragment() {
        // Set in the constructor, so the prompt type is already in place when any inherited
        // lifecycle code reads it.
        promptType = MobileLoginManager.CHANGE_PASSWORD_PROMPT_TYPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* ************************************************************************
     * Methods
     * ************************************************************************
     */
    @Override
    protected HashMap<String, Object> getPromptParameters() {
        AuthenticationSettings authenticationSettings = AuthenticationSettings.sharedAuthenticationSettings();
        final Map authenticationSetting = authenticationSettings.defaultChangePasswordConfiguration();

        // An anonymous HashMap subclass filled by an instance initializer. getArguments() must be
        // non-null here; a missing errorMessage key just stores null.
        return new HashMap<String, Object>() {
            {
                put("configuration", authenticationSetting);
                put("projectInfo", projectSettings);
                put("name", projectSettings.getName());
                put("errorMessage", getArguments().getString("errorMessage"));
            }
        };
    }

    @Override
    public void mobileLoginDidSucceed(MobileLoginModule loginModule, Map successInfo) {
        // update local credentials
        ProjectCredentials credential = projectSettings.getCredentials();
        // newPassword was captured when the prompt submitted its parameters, so it holds the value
        // the server just accepted.
        credential.setPassword(newPassword);

        PreferencesDBAdapter preferencesDB = MstrApplication.getInstance().getPreferencesDB();
        // When no preferences database is available, saving is skipped, but the fragment is still
        // dismissed.
        if (preferencesDB != null) {
            preferencesDB.saveChanges();
        }

        // true reports a completed change; the cancel path passes false.
        getLoginActivity().dismissFragment(true);
    }

    @Override
    public void mobileLoginDidFail(MobileLoginModule loginModule, Map failureInfo) {
        showErrorDialog(failureInfo);
    }

    @Override
    public void willHandlePreMobileLogin(MobileLoginModule loginModule, Map preLoginInfo) {
    }

    @Override
    public void willHandlePostMobileLogin(MobileLoginModule loginModule, Map postLoginInfo) {
        // Hides the progress bar shown when the module was started, once the module has finished.
        getLoginActivity().dismissProgressBar();
    }

    @Override
    public void loginPromptViewDidInputAuthenticationParameters(MobileLoginView promptView, Map parameters) {
        // Kept in a field because the success callback has no access to the submitted parameters.
        newPassword = (String) parameters.get("newPassword");
        parameters.put("projectInfo", projectSettings);
        // The module is created once and reused for later submissions. Its listener is set again
        // on every submission because cancel clears it.
        if (mobileLoginModule == null) {
            mobileLoginModule = new ChangePasswordModule();
        }

        mobileLoginModule.setMobileLoginModuleListener(this);

        // start authentication, show progress view
        getLoginActivity().showProgressBar();

        mobileLoginModule.startMobileLogin(parameters);
    }

    @Override
    public void loginPromptViewDidCancel(MobileLoginView promptView) {
        // Detaching stops late module callbacks from reaching this fragment after it has been
        // dismissed.
        if (mobileLoginModule != null) {
            mobileLoginModule.setMobileLoginModuleListener(null);
        }

        getLoginActivity().dismissFragment(false);
    }
}
