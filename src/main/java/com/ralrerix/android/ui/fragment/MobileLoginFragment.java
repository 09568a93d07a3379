/*
 * Base for login screens. It reads server and project indexes from serialized arguments, resolves
 * the matching server and project settings, and asks the shared MobileLoginManager for a prompt
 * view and login module of the given promptType. setupWithParameters must be called before the
 * fragment is created, since onCreate reads the "parameters" argument. Subclasses supply the
 * prompt content by overriding getPromptParameters; the base returns null, which leaves the view
 * unconfigured. Login failures become localized messages in a dialog posted to the main thread,
 * and configuration changes rebuild the prompt while keeping entered values and the progress
 * indicator.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.infrastructure.ErrorHandler;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.CredentialsHelper;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.controller.authentication.module.MobileLoginModule;
import com.ralrerix.android.ui.controller.authentication.module.MobileLoginModuleListener;
import com.ralrerix.android.ui.view.authentication.AuthenticationPasswordTextField;
import com.ralrerix.android.ui.view.authentication.CustomizableAuthenticationView;
import com.ralrerix.android.ui.view.authentication.MobileLoginPromptViewListener;
import com.ralrerix.android.ui.view.authentication.MobileLoginView;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines the method signature for various mobile login action
 */
public abstract class MobileLoginFragment extends MSTRBaseFragment implements MobileLoginModuleListener, MobileLoginPromptViewListener {

    protected MobileLoginModule mobileLoginModule;
    protected MobileLoginView loginPromptView;

    /**
     * Shallow copy of the argument map, so adding or removing entries here does not change the map
     * stored in the arguments.
     */
    protected Map loginPromptParameters;
    /**
     * Passed to the manager in onCreateView to pick the prompt view and login module; it stays 0
     * unless a subclass assigns it first.
     */
    protected int promptType;

    protected MobileServerSettings serverSettings;
    protected MobileProjectSettings projectSettings;

    /**
     * Read in onCreate; a subclass that wants the action bar must set this to true before onCreate
     * runs.
     */
    protected boolean showActionBar = false;

    /**
     * Setup login with given parameters
     *
     * @param parameters the parameters for this certain login action
     */
    public boolean setupWithParameters(HashMap<String, Object> parameters) {
        // Stored as a Serializable argument so it survives recreation of the fragment; the method
        // always returns true.
        Bundle args = new Bundle();
        args.putSerializable("parameters", parameters);
        setArguments(args);
        return true;
    }


    protected LoginActivity getLoginActivity() {
        return (LoginActivity) getActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isAppInAbnormalState()) {
            return;
        }
        HashMap<String, Object> parameters = (HashMap<String, Object>) getArguments().getSerializable("parameters");
        loginPromptParameters = (HashMap<String, Object>) parameters.clone();

        // hide the action bar unless it is requested
        if (!showActionBar) {
            // The action bar is fetched once for the null check, because an activity without one
            // returns null here.
            ActionBar bar = getLoginActivity().getActionBar();
            if (bar != null) {
                getLoginActivity().getActionBar().hide();
            }
        }

        // Both indexes must be present as Integer values under these keys, since each is unboxed
        // straight into an int.
        int serverIndex = ((Integer) loginPromptParameters.get("com.ralrerix.android.webapp.serverIndex"));
        int projectIndex = ((Integer) loginPromptParameters.get("com.ralrerix.android.webapp.projectIndex"));

        serverSettings = mobileConfig.getMobileServer(serverIndex);
        // projectSettings is null whenever no server matches the index, so code using it must
        // handle a null server and a null project.
        projectSettings = serverSettings != null ? serverSettings.getProject(projectIndex) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (isAppInAbnormalState()) {
            return null;
        }
        MobileLoginManager manager = MobileLoginManager.sharedLoginManager();
        // The view and module are created fresh on each onCreateView from the same promptType, so
        // both always match the same prompt kind.
        loginPromptView = manager.newMobileLoginPromptView(getLoginActivity(), promptType);
        mobileLoginModule = manager.newMobileLoginModule(promptType);

        HashMap<String, Object> promptParameters = getPromptParameters();
        // The prompt is configured only when the subclass returns parameters; with the base
        // implementation the empty view is returned as is.
        if (promptParameters != null) {
            loginPromptView.setupWithParameters(promptParameters, this);
        }
        return loginPromptView;
    }

    /**
     * Getter for the login prompt parameters
     *
     * @return HashMap<String, Object> for fulfilling a certain authentication
     */
    protected HashMap<String, Object> getPromptParameters() {
        return null;
    }


    /**
     * Known error codes replace the message with the LOGIN_FAILED text, a space and a specific
     * localized string. Any other code keeps the server message unchanged, including 0 and even
     * when that message is null. For example, PasswordInvalid gives the LOGIN_FAILED text followed
     * by a space and the PASSWORD_INVALID text.
     */
    String formatErrorMessage(int errorCode, String message) {
        String prefix = getString(R.string.LOGIN_FAILED) + " ";
        String errorMessage = message;
        switch (errorCode) {
            case CredentialsHelper.WebDavResourceNotFound:
                errorMessage = prefix + getString(R.string.WEB_DAV_RESOURCE_NOT_FOUND);
                break;
            case CredentialsHelper.FacebookAuthenticationError:
                errorMessage = prefix + getString(R.string.FACEBOOK_AUTHENTICATION_ERROR);
                break;
            case CredentialsHelper.UsherAuthenticationError:
                errorMessage = prefix + getString(R.string.USHER_AUTHENTICATION_ERROR);
                break;
            case CredentialsHelper.WebAuthenticationError:
                errorMessage = prefix + getString(R.string.WEB_AUTHENTICATION_ERROR);
                break;
            case CredentialsHelper.SSOFormAuthenticationError:
                errorMessage = prefix + getString(R.string.SSO_FORM_AUTHENTICATION_ERROR);
                break;
            case CredentialsHelper.MissingCertificateError:
                errorMessage = prefix + getString(R.string.MISSING_CERTIFICATE_ERROR);
                break;
            case CredentialsHelper.InvalidCertificateError:
                errorMessage = prefix + getString(R.string.INVALID_CERTIFICATE_ERROR);
                break;
            case -2147216963:
                errorMessage = prefix + getString(R.string.PASSWORD_HAS_EXPIRED);
                break;
            case CredentialsHelper.PasswordInvalid:
                errorMessage = prefix + getString(R.string.PASSWORD_INVALID);
                break;
            case CredentialsHelper.PasswordMustChange:
                errorMessage = prefix + getString(R.string.PASSWORD_MUST_CHANGE);
                break;
            case CredentialsHelper.ProjectLDAPPrivilegeError:
                errorMessage = prefix + getString(R.string.PROJECT_LDAP_PRIVILEGE_ERROR);
                break;
            case CredentialsHelper.NotAllowStandardAuthentication:
                errorMessage = prefix + getString(R.string.NOT_ALLOW_STANDARD_AUTHENTICATION);
                break;
            case CredentialsHelper.UserNotLinkedError:
                errorMessage = prefix + getString(R.string.USER_NOT_LINKED_ERROR);
                break;
            case CredentialsHelper.UserPrivilegeMissingError:
                errorMessage = prefix + getString(R.string.USER_PRIVILEGE_MISSING_ERROR);
                break;
            case CredentialsHelper.UserDisabledError:
                errorMessage = prefix + getString(R.string.USER_DISABLED_ERROR);
                break;
            case CredentialsHelper.SearchEngineNotStarted:
                errorMessage = prefix + getString(R.string.SEARCH_ENGINE_NOT_STARTED);
                break;
            case CredentialsHelper.ProjectSearchDisabled:
                errorMessage = prefix + getString(R.string.PROJECT_SEARCH_DISABLED);
                break;
            default:
                break;
        }
        return errorMessage;
    }

    /**
     * Show login error dialog. It should be called if the login attempt fail for some reasons.
     *
     * @param resultMap a map of data contains specific information of error issues
     */
    public void showErrorDialog(Map resultMap) {
        // The result map carries the code as a Long and the message as a String under these keys.
        Long errorCodeLong = (Long) resultMap.get("errorCode");
        String foundationErrMsg = (String) resultMap.get("errorMessage");

        // Manually handled specific error messages
        int errorCode = errorCodeLong != null ? errorCodeLong.intValue() : 0;
        // A missing code becomes 0, which reaches the default case and keeps the original message.
        final String errorMessage = formatErrorMessage(errorCode, foundationErrMsg);

        // Posting to the main looper lets this be called from a background thread, since dialogs
        // must be shown on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                ErrorHandler.showDialogWithOKButton(getActivity(), errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clear the password field on return to the login prompt view
                        if (loginPromptView instanceof CustomizableAuthenticationView) {
                            CustomizableAuthenticationView loginPrompt = (CustomizableAuthenticationView) loginPromptView;

                            // Only customizable prompts expose a keyed password field; for other
                            // prompt types, closing the dialog changes nothing.
                            AuthenticationPasswordTextField pwordTextField = (AuthenticationPasswordTextField) loginPrompt.getParametersView().findViewByKey("password");
                            if (pwordTextField != null) {
                                pwordTextField.getEditView().setText("");
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LoginActivity activity = getLoginActivity();
        // Skipped when the fragment is no longer attached or no prompt view was created, as
        // happens when onCreateView returned early.
        if (activity != null && loginPromptView != null) {
            // The spinner state is captured before the rebuild and shown again after it, so a
            // login in progress still displays its indicator.
            boolean indicatorSpinning = activity.isProgressBarSpinning();

            // Entered values are read before the views are removed and written back after setup,
            // so a rotation does not clear what the user typed.
            Map<String, Object> parameters = loginPromptView.getAuthenticationParameters();

            loginPromptView.removeAllViews();
            // Calls getPromptParameters again, so the rebuilt prompt uses the subclass's
            // parameters laid out for the new configuration.
            loginPromptView.setupWithParameters(getPromptParameters(), this);

            if (indicatorSpinning) {
                activity.showProgressBar();
            }

            loginPromptView.setAuthenticationParameters(parameters);
        }
    }
}
