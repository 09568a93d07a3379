/*
 * Shows a mobile-login prompt for either the parent server's credentials or the project's
 * credentials, runs the login, and stores what the user entered. onCreate picks the mode once from
 * CredentialsHelper's validity check and records it in isServerError. getPromptParameters builds
 * the prompt configuration for that mode, and the input callback packs the entered values into
 * loginParameters before starting the login module. The module's success and failure callbacks
 * save those values through CredentialsHelper, then close the fragment, hand off to a password
 * change, or show an error. Cancelling the prompt asks the user to confirm before the fragment is
 * dismissed.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralrerix.android.infrastructure.AuthenticationSettings;
import com.ralrerix.android.infrastructure.MobileLoginManager;
import com.ralrerix.android.network.CredentialsHelper;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.controller.authentication.module.MobileLoginModule;
import com.ralrerix.android.ui.view.authentication.MobileLoginView;
import com.ralrerix.android.websdk.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuthenticationFragment extends MobileLoginFragment
{

    /**
     * Set in onCreate when the validity check reports a server or default-server credentials
     * error. It decides which settings feed the prompt, what loginParameters carries, and which
     * credentials updateCredential writes. It stays false when the app is in an abnormal state.
     */
    protected boolean isServerError;

    int serverIndex;

    int projectIndex;

    /**
     * Holds the values from the last prompt submission plus mode and settings context. It is null
     * until loginPromptViewDidInputAuthenticationParameters runs, and updateCredential saves
     * nothing while it is null.
     */
    Map<String, Object> loginParameters;

    public AuthenticationFragment()
    {
        this.promptType = MobileLoginManager.AUTHENTICATION_PROMPT_TYPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // In an abnormal state the prompt parameters and indexes are left unset and the prompt
        // falls back to project mode.
        if (!this.isAppInAbnormalState())
        {
            this.loginPromptParameters.put("projectInfo", projectSettings);
            // the indexes onNeedChangePassword passes on: this prompt's server and project
            serverIndex = serverSettings.getIndex();
            projectIndex = projectSettings.getIndex();
            // The returned state is only read through CredentialsHelper's predicates. Either
            // server-level error switches the prompt to server mode.
            int state = CredentialsHelper.checkProjectAndParentServerValidity(projectSettings);
            this.isServerError = CredentialsHelper.isServerCredentialsError(state)
                    || CredentialsHelper.isDefaultServerCredentialsError(state);
        }
    }

    @Override
    protected HashMap<String, Object> getPromptParameters()
    {
        Map<String, Object> configuration;
        String name;
        AuthenticationSettings authenticationSettings = AuthenticationSettings.sharedAuthenticationSettings();
        // In server mode the configuration comes from the server's settings entry. Its parameter
        // list is replaced with two fixed fields whose labels and defaults come from string
        // resources.
        if (isServerError)
        {
            name = serverSettings.getName();
            configuration = authenticationSettings.serverAuthenticationSettings(name);

            final LoginActivity activity = this.getLoginActivity();

            // "Key" names the entry the prompt view returns, and it matches the "username" and
            // "password" lookups in the input callback.
            HashMap<String, Object> username = new HashMap<String, Object>()
            {
                {
                    put("Key", "username");
                    put("Type", 0);
                    put("Configuration", new HashMap<String, String>()
                    {
                        {
                            put("Label", activity.getString(R.string.SERVER_DEFAULT_USERNAME));
                            put("Placeholder Text", "");
                            put("Default Value", activity.getString(R.string.SERVER_DEFAULT_USERNAME_DEFAULT));
                        }
                    });
                }
            };

            HashMap<String, Object> userpass = new HashMap<String, Object>()
            {
                {
                    put("Key", "password");
                    put("Type", 1);
                    put("Configuration", new HashMap<String, String>()
                    {
                        {
                            put("Label", activity.getString(R.string.SERVER_DEFAULT_PASSWORD));
                            put("Placeholder Text", "");
                            put("Default Value", activity.getString(R.string.SERVER_DEFAULT_PASSWORD_DEFAULT));
                        }
                    });
                }
            };

            // Overwrites any "Authentication Parameters" entry already in the returned
            // configuration map with exactly these two fields.
            configuration.put("Authentication Parameters", new Object[] { username, userpass });

        }
        else
        {
            name = projectSettings.getName();
            configuration = authenticationSettings.projectAuthenticationSettings(name);
        }

        // Passes the same mode flag and settings objects to the view so it can render the matching
        // prompt.
        HashMap<String, Object> promptParameter = new HashMap<String, Object>()
        {
            {
                put("isServerError", AuthenticationFragment.this.isServerError);
                put("configuration", configuration);
                put("projectInfo", projectSettings);
                put("serverInfo", serverSettings);
                put("name", name);
            }
        };
        return promptParameter;
    }

    @Override
    public void mobileLoginDidSucceed(MobileLoginModule module, Map successInfo)
    {
        // Saves the credentials before dismissing. Passing true here distinguishes success from
        // cancelLogin, which passes false.
        this.updateCredential();
        this.getLoginActivity().dismissFragment(true);
    }

    void updateCredential()
    {
        if (this.loginParameters != null)
        {

            if (this.isServerError)
            {
                String username = (String) loginParameters.get("username");
                String password = (String) loginParameters.get("password");
                CredentialsHelper.setServerCredentials(serverSettings, username, password);
            }
            else
            {
                String username = (String) loginParameters.get("username");
                String password = (String) loginParameters.get("password");
                Map customParameter = (Map) loginParameters
                        .get("additionalMobileLoginParameters");
                // In project mode the extra prompt fields are passed along too. This is null when
                // the prompt returned only username and password.
                CredentialsHelper.setProjectCredentials(projectSettings, username, password, customParameter);
            }
        }

    }

    @Override
    public void mobileLoginDidFail(MobileLoginModule module, Map failureInfo)
    {

        // Credentials are saved even on failure, before the error is examined.
        this.updateCredential();

        // The cast requires any errorCode to be a Long. When the code is absent it is null, and
        // the flow falls through to the error dialog.
        Long errorCode = ((Long) failureInfo.get("errorCode"));
        String errorMessage = (String) failureInfo.get("errorMessage");

        if (errorCode != null)
        {
            // These two codes go to the password-change flow with the stored indexes and skip the
            // error dialog. Any other code, or no code, shows the dialog.
            if (errorCode == -2147216960L || errorCode == -2147216963L)
            {
                LoginActivity activity = this.getLoginActivity();
                activity.onNeedChangePassword(this.serverIndex, this.projectIndex, errorMessage);
                return;
            }
        }

        showErrorDialog(failureInfo);
    }

    @Override
    public void willHandlePreMobileLogin(MobileLoginModule module, Map preLoginInfo)
    {

    }

    @Override
    public void willHandlePostMobileLogin(MobileLoginModule module, Map postLoginInfo)
    {
        // Hides the progress bar that was shown when the input was submitted.
        this.getLoginActivity().dismissProgressBar();
    }

    public void showDialog()
    {
        final LoginActivity loginActivity = this.getLoginActivity();
        // The dialog is built and shown through runOnUiThread, so showDialog can be called from
        // any thread.
        loginActivity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(loginActivity)
                        .setMessage(loginActivity.getApplication().getString(R.string.AUTH_REQUIRED_TO_PROCEED))
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // "No" abandons the login through cancelLogin.
                                cancelLogin();
                            }
                        })
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // "Login" only closes the dialog and leaves the fragment in place.
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = alertDialogBuilder.create();
                // Outside touches are ignored. A cancel, such as the back button, reaches
                // onCancel, which finishes the whole host activity rather than only this fragment.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        AuthenticationFragment.this.getActivity().finish();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void loginPromptViewDidInputAuthenticationParameters(MobileLoginView promptView, final Map parameters)
    {

        // Replaced on every submission, so the credentials saved later come from the latest input.
        this.loginParameters = new HashMap<String, Object>()
        {
            {
                put("username", parameters.get("username"));
                put("password", parameters.get("password"));

                put("isServerError", AuthenticationFragment.this.isServerError);
                put("projectInfo", projectSettings);
                put("serverInfo", serverSettings);
            }
        };

        // More than two entries means extra fields came back. For example, {username, password,
        // domain} yields an additional map holding only domain. Each value is stored as its
        // toString text.
        if (parameters.size() > 2)
        {
            Map<String, String> additionalMobileLoginParameters = new HashMap();
            Iterator iter = parameters.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry item = (Map.Entry) iter.next();

                String key = item.getKey().toString();
                if (key.equals("username") || key.equals("password"))
                {
                    continue;
                }

                String value = item.getValue().toString();
                additionalMobileLoginParameters.put(key, value);
            }

            this.loginParameters.put("additionalMobileLoginParameters",
                    additionalMobileLoginParameters);
        }

        // The listener is set before the start call so that the pre/post, success and failure
        // callbacks reach this fragment.
        if (this.mobileLoginModule != null)
        {
            mobileLoginModule.setMobileLoginModuleListener(this);
            mobileLoginModule.startMobileLogin(this.loginParameters);
        }

        this.getLoginActivity().showProgressBar();
    }

    @Override
    public void loginPromptViewDidCancel(MobileLoginView promptView)
    {
        // Cancelling the prompt does not close it directly. The user first confirms through the
        // dialog.
        this.showDialog();
    }

    public void cancelLogin()
    {
        // Detaching the listener first means later success or failure callbacks no longer come to
        // this fragment.
        if (this.mobileLoginModule != null)
        {
            this.mobileLoginModule.setMobileLoginModuleListener(null);
        }
        this.getLoginActivity().dismissFragment(false);
    }

}
