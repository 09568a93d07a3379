/*
 * Checks the entered username and password against a server or against a project, and reports the
 * result to the listener set on the base class. startMobileLogin stores the parameter map, fires
 * the pre-login callback and picks a path from the "isServerError" flag. The server path puts the
 * credentials into cloned server settings and runs a CheckServerLatencyTask. The project path puts
 * the credentials and any extra login parameters into cloned project settings and asks
 * SessionManager to validate them. Both paths end in onSuccess or onFailure, which send the result
 * callback and then the post-login callback with the stored map.
 */
package com.ralrerix.android.ui.controller.authentication.module;

import android.os.AsyncTask;

import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.MobileLoginCustomAuthenticationParameters;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.ProjectCredentials;
import com.ralrerix.android.network.RequestTransport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This AuthenticationModule extends MobileLoginModule to handle standard authentication.
 * It does the following:
 * - if the login parameters flag a server error, it checks username and password on server level via a latency
 * check. If auth passes, call onSuccess, else call onFailure callback.
 * - otherwise it uses the validation process to check credentials for the connected project. If the user name and
 * password pass validation, call onSuccess callback, else call onFailure callback.
 */
public class AuthenticationModule extends MobileLoginModule {

    /**
     * Each startMobileLogin sets this, and the asynchronous callbacks read it later, so a second
     * start before the first result arrives makes the earlier result report the newer map.
     */
    private Map mobileLoginParameters;

    @Override
    public void startMobileLogin(Map parameters) {
        mobileLoginParameters = parameters;
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.willHandlePreMobileLogin(this, mobileLoginParameters);
        }

        // A missing "isServerError" key selects project authentication.
        if (isServerError()) {
            handleServerAuthentication();
        } else {
            handleProjectAuthentication();
        }
    }

    private boolean isServerError() {
        // True only when the key exists and its value is Boolean true; a value of another type
        // fails the cast.
        return mobileLoginParameters.containsKey("isServerError") && (Boolean) mobileLoginParameters.get
                ("isServerError");
    }

    void onSuccess() {
        if (mobileLoginModuleListener != null) {
            // The result callback comes before the post-login callback, and no module-specific
            // info is sent on success.
            mobileLoginModuleListener.mobileLoginDidSucceed(this, null);
            mobileLoginModuleListener.willHandlePostMobileLogin(this, mobileLoginParameters);
        }
    }

    void onFailure(Map error) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.mobileLoginDidFail(this, error);
            mobileLoginModuleListener.willHandlePostMobileLogin(this, mobileLoginParameters);
        }
    }

    /**
     * Subclasses can override this to supply a different latency task.
     */
    protected CheckServerLatencyTask newLatencyTask() {
        return new CheckServerLatencyTask();
    }

    private void handleServerAuthentication() {
        CheckServerLatencyTask checkServerLatencyTask = newLatencyTask();

        MobileServerSettings server = (MobileServerSettings) mobileLoginParameters.get("serverInfo");
        // "serverInfo" is used when present; otherwise "projectInfo" must be present, or reading
        // its server settings fails.
        if (server == null) {
            MobileProjectSettings projectSettings = (MobileProjectSettings) mobileLoginParameters.get
                    ("projectInfo");
            server = projectSettings.getServerSettings();
        }

        // Work on a copy of the server settings carrying the entered credentials
        MobileServerSettings server1 = (MobileServerSettings) server.clone();
        setServerCredentials(server1);

        checkServerLatencyTask.setServerSettings(server1);
        checkServerLatencyTask.setCallback(new RequestTransport.Callback() {

            @Override
            public void returnResponse(String response, boolean success) {
                // Any unsuccessful response maps to one fixed message, and the response body is
                // not passed on.
                if (!success) {
                    onFailure(new HashMap() {
                        {
                            put("errorMessage", "Invalid UserName/Password");
                        }
                    });
                } else {
                    onSuccess();
                }
            }

            @Override
            public void reportProgress(int i) {
            }
        });
        // Runs on the shared thread pool rather than the serial default executor; doInBackground
        // ignores the single null argument, and the callback above runs later on the main thread.
        checkServerLatencyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

    /**
     * A missing "username" or "password" key sets a null value on the credentials object that the
     * settings return.
     */
    private void setServerCredentials(MobileServerSettings server) {
        MobileCredentials credentials = server.getCredentials();

        String username = (String) mobileLoginParameters.get("username");
        credentials.setUid(username);

        String password = (String) mobileLoginParameters.get("password");
        credentials.setPassword(password);
    }

    void handleProjectAuthentication() {
        MobileProjectSettings project = (MobileProjectSettings) mobileLoginParameters.get("projectInfo");

        MobileProjectSettings project1 = (MobileProjectSettings) project.clone();
        setProjectCredentials(project1);

        SessionManager
                .getInstance()
                .validate(project1, false, new SessionManager.GetSessionInfoCallback() {
                    @Override
                    public void returnResponse(Map sessionStateInfo) {
                        String sessionState = (String)sessionStateInfo.get("sessionState");
                        // Success depends only on a non-null "sessionState" string; otherwise the
                        // whole returned map becomes the error info.
                        if (sessionState != null) {
                            onSuccess();
                        } else {
                            onFailure(sessionStateInfo);
                        }
                    }
                });
    }

    private void setProjectCredentials(MobileProjectSettings project) {
        String username = (String) mobileLoginParameters.get("username");
        String password = (String) mobileLoginParameters.get("password");
        ProjectCredentials credentials = project.getCredentials();
        credentials.setUid(username);
        credentials.setPassword(password);

        Map<String, String> additionalLoginParameters = (Map<String, String>)mobileLoginParameters.get("additionalMobileLoginParameters");
        // An absent or empty map leaves the custom authentication parameters untouched.
        if (additionalLoginParameters != null && additionalLoginParameters.size() > 0) {
            MobileLoginCustomAuthenticationParameters parameters = credentials.getCustomAuthenticationParameters();
            if (parameters == null) {
                // Creates an empty container when the credentials have none, so the extra
                // parameters are not dropped.
                parameters = new MobileLoginCustomAuthenticationParameters(new JSONObject());
                credentials.setCustomAuthenticationParameters(parameters);
            }
            for (Map.Entry<String, String> entry : additionalLoginParameters.entrySet()) {
                // The value is passed first and the key second, so {"token": "abc"} becomes
                // setServerParamForKey("abc", "token").
                parameters.setServerParamForKey(entry.getValue(), entry.getKey());
            }
        }
    }
}
