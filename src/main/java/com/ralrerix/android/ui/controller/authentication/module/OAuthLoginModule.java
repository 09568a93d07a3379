package com.ralrerix.android.ui.controller.authentication.module;

import android.os.AsyncTask;

import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * This OAuthLoginModule extends MobileLoginModule to request an OAuth client id and code from the server.
 * It does the following:
 * - call webserver task usherQR to get a JSON object containing clientID and code
 * - if success, call onSuccess, with a map containing clientID and code
 * - if the JSON response lacks them, call onFailure callback with the server message
 */
public class OAuthLoginModule extends MobileLoginModule {

    @Override
    public void startMobileLogin(Map mobileLoginParameters) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.willHandlePreMobileLogin(this, mobileLoginParameters);
        }

        // Only "serverInfo" is read, and it must be non-null. Unlike AuthenticationModule, there
        // is no fallback to the project's server.
        final MobileServerSettings serverSettings = (MobileServerSettings) mobileLoginParameters.get("serverInfo");

        new AsyncTask<Void, Void, String>() {
            private SynchronousHttpRequest request;

            protected String doInBackground(Void...voids) {
                String serverUrl = serverSettings.getServerUrl(false);
                MobileCredentials serverCreds = serverSettings.getCredentials();
                String username = serverCreds.getUid();
                String password = serverCreds.getPassword();
                HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
                httpReq.addParam("taskId", "usherQR");
                httpReq.addParam("wsuid", username);
                httpReq.addParam("wspwd", password);
                httpReq.addParam("wsam", Integer.toString(serverCreds.getAuthMode()));
                httpReq.addParam("timeZone", TimeZone.getDefault().getID());
                request = new SynchronousHttpRequest(httpReq, null);
                // Returns the raw body without checking whether the request succeeded. The outcome
                // is decided by the JSON content alone.
                return request.execute();
            }

            public void onPostExecute(String result) {
                HashMap parameters = new HashMap();
                JSONObject jsonObject = null;

                try {
                    // A null or non-JSON result is caught here and leaves jsonObject null.
                    jsonObject = new JSONObject(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // When the response does not parse, onFailure runs with "Server Error", so the
                // listener still gets a result and the post-login callback.
                if (jsonObject != null) {
                    // Both keys must be present. Their values are taken as strings.
                    if (jsonObject.has("clientID") && jsonObject.has("code")) {
                        parameters.put("clientID", jsonObject.optString("clientID"));
                        parameters.put("code", jsonObject.optString("code"));
                        onSuccess(parameters);
                    } else {
                        // Uses the server's "message" when present, otherwise "Server Error".
                        String errorMessage = jsonObject.optString("message", "Server Error");
                        parameters.put("errorMessage", errorMessage);
                        onFailure(parameters);
                    }
                } else {
                    parameters.put("errorMessage", "Server Error");
                    onFailure(parameters);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The success map holds "clientID" and "code". The post-login callback gets null rather than
     * the parameter map.
     */
    public void onSuccess(Map success) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.mobileLoginDidSucceed(this, success);
            mobileLoginModuleListener.willHandlePostMobileLogin(this, null);
        }
   }

    public void onFailure(Map error) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.mobileLoginDidFail(this, error);
            mobileLoginModuleListener.willHandlePostMobileLogin(this, null);
        }
    }
}
