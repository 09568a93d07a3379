/*
 * Base class for login calls. It builds the login parameter map from the project and server
 * settings, sends it through RequestHelper, and routes the reply to the subclass's handleData or
 * handleError. start runs the subclass's run either on a pool thread or on the calling thread.
 * sendRequest posts the send to the main thread and blocks until the callback answers, so it has
 * to run off the main thread. handleErrorResponse turns a failure reply into an error map and
 * marks the stored credentials invalid.
 */
package com.ralrerix.android.infrastructure;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.MobileLoginCustomAuthenticationParameters;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.ProjectCredentials;
import com.ralrerix.android.network.CredentialsHelper;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginService {

    protected abstract void run();

    public boolean async; //whether to make call asynchronous or not
    /**
     * Must be set before constructParameters or handleErrorResponse is called, because both
     * dereference it without a null check.
     */
    public MobileProjectSettings projectSettings;

    public ServiceHandler handler;
    /**
     * Written by the main-thread callback and read by the waiting thread after it acquires the
     * semaphore; the release/acquire pair makes the write visible to that thread.
     */
    private String response;
    private boolean success;

    public LoginService() {
        async = true;
    }

    public abstract void handleData(String data);

    public abstract void handleError(String data);

    /**
     * Collects server credentials, project identity and credentials, device type, app version,
     * locales, host url and time zone into one map keyed by the login request's parameter names.
     */
    public Map<String, Object> constructParameters() {

        MobileServerSettings mobileServerSettings = projectSettings.getServerSettings();

        final MstrApplication application = MstrApplication.getInstance();

        final Map<String, Object> mobileLoginParameters = new HashMap<String, Object>();

        // WebServer Information
        MobileCredentials credentials;
        credentials = mobileServerSettings.getCredentials();
        mobileLoginParameters.put("wsuid", credentials.getUid());
        mobileLoginParameters.put("wspwd", credentials.getPassword());

        mobileLoginParameters.put("wsam", credentials.getAuthMode());

        // Project Credentials
        ProjectCredentials projectCredentials = projectSettings.getCredentials();

        // Project Information
        mobileLoginParameters.put("server", projectSettings.getServerName());
        mobileLoginParameters.put("project", projectSettings.getName());
        mobileLoginParameters.put("projectID", projectSettings.getID());
        mobileLoginParameters.put("userid", projectCredentials.getUid());
        mobileLoginParameters.put("password", projectCredentials.getPassword());
        mobileLoginParameters.put("wsSize", 10);

        //add authentication custom parameters if necessary
        MobileLoginCustomAuthenticationParameters authInfo = projectCredentials.getCustomAuthenticationParameters();
        // "svp" is added only when custom authentication parameters exist with at least one server
        // key, and it then carries their whole JSON.
        if (authInfo != null) {
            String[] keys = authInfo.getServerParamKeys();
            if (keys != null && keys.length > 0) {
                String sp = authInfo.getJson().toString();
                mobileLoginParameters.put("svp", sp);
            }
        }

        mobileLoginParameters.put("authMode", projectCredentials.getAuthMode());

        // clientType
        mobileLoginParameters.put("clientType",
                application.isTablet() ? 4 : 3);

        // clientVersion
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), 0);
            mobileLoginParameters.put("clientVersion", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The language from FormatUtils drives the metadata, display and warehouse locales, while
        // messagesLocale uses the device default.
        Locale locale = FormatUtils.getCurrentLocale();
        String languageLocale = locale.getLanguage();
        mobileLoginParameters.put("metadataLocale", languageLocale);
        mobileLoginParameters.put("displayLocale", languageLocale);
        mobileLoginParameters.put("warehouseDataLocale", languageLocale);

        final Locale defaultLocale = Locale.getDefault();
        mobileLoginParameters.put("messagesLocale", defaultLocale.getLanguage());
        // The country is appended when present: language "en" with country "US" gives "en_US", and
        // with no country it gives "en".
        mobileLoginParameters.put("numberLocale",
                (languageLocale + (locale.getCountry().isEmpty() ? "" : ("_" + locale.getCountry()))));
        mobileLoginParameters.put("numberLocaleOverride", "true");

        // Host URL
        mobileLoginParameters.put("hostUrl",
                mobileServerSettings.getServerUrl(false));

        // Time Zone
        final TimeZone timeZone = TimeZone.getDefault();
        mobileLoginParameters.put("timeZone", timeZone.getID());

        return mobileLoginParameters;
    }

    public void start() {
        // In synchronous mode on the main thread, the call only logs and never runs, so no result
        // handler is invoked at all.
        if (!async) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Log.e("Service", "Run Service on main thread");
            } else {
                run();
            }
        } else {
            // Asynchronous mode uses the shared thread pool executor, so several logins can run at
            // the same time.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    run();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Parses message, status and code from the JSON reply and wraps a non-empty message in the
     * FAILED_TO_LOGIN_X format. Returns errorCode and errorMessage, plus statusCode when the JSON
     * parsed. Example: {"status":401,"message":"Bad"} gives statusCode 401, errorCode 0 and the
     * formatted "Bad".
     */
    public Map handleErrorResponse(String resp) {
        final MstrApplication application = MstrApplication.getInstance();

        String messageStr;
        long statusCode = 0L;
        long errorCode = 0L;

        Map errorData = new HashMap<String, Object>();

        if (resp != null && !resp.isEmpty()) {
            try {
                final JSONObject result = new JSONObject(resp);
                // Missing fields fall back to an empty message and zero codes; an empty message is
                // left unformatted.
                messageStr = result.optString("message", "");
                statusCode = result.optLong("status", 0);
                errorCode = result.optLong("code", 0);

                errorData.put("statusCode", statusCode);

            } catch (JSONException e) {
                // Unparseable JSON leaves both codes at 0 and omits statusCode from the map.
                messageStr = "Failed to parse response";
                e.printStackTrace();
            }
        } else {

            messageStr = application.getString(R.string.EMPTY_RESPONSE);
        }

        if (!messageStr.isEmpty()) {
            String formatStr = application.getString(R.string.FAILED_TO_LOGIN_X);
            messageStr = String.format(formatStr, messageStr);
        }

        errorData.put("errorCode", errorCode);
        errorData.put("errorMessage", messageStr);

        boolean needSaveSettings = false;
        // Project login errors are checked first, so they take precedence over a 401 status. Only
        // this branch sets a reason, and only for the two codes listed.
        if (CredentialsHelper.isProjectLoginError(errorCode)) {
            // project login error: mark project credentials invalid
            needSaveSettings = true;
            projectSettings.setCredentialsInvalid(true);
            if (errorCode == -2147216963) {
                projectSettings.setCredentialsInvalidReason(5L);
            } else if (errorCode == CredentialsHelper.PasswordMustChange) {
                projectSettings.setCredentialsInvalidReason(MobileCredentials.CREDENTIALS_INVALID_REASON_PASSWORD_MUST_CHANGE);
            }
        } else if ((statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || CredentialsHelper.isMobileServerLoginError(errorCode)) {
            // web server login error: mark server credentials invalid
            final MobileServerSettings mobileServerSettings = projectSettings.getServerSettings();
            mobileServerSettings.setCredentialsInvalid(true);
            needSaveSettings = true;
        }

        // Settings changes are saved only when one of the branches set the flag and the
        // preferences database exists.
        if (needSaveSettings) {
            final MstrApplication mstrApplication = MstrApplication.getInstance();
            PreferencesDBAdapter pref = mstrApplication.getPreferencesDB();
            if (pref != null)
                pref.saveChanges();
        }

        return errorData;
    }

    /**
     * Blocks the calling thread until the response callback or a send failure releases the
     * semaphore, then calls handleData on success and handleError otherwise. If called on the main
     * thread, it would wait for a posted task that can never run there.
     */
    public void sendRequest(final String taskId, final Map<String, Object> bodyParameters) {

        // send request on the main thread
        final Semaphore waitLock = new Semaphore(0);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    // The send starts on the main looper; the worker thread resumes only when
                    // returnResponse releases the lock.
                    RequestHelper.sendRequest(MstrApplication.getInstance(), taskId, bodyParameters,
                            null, false, new RequestTransport.Callback() {

                    @Override
                        public void returnResponse(String _response, boolean _success) {

                            response = _response;
                            success = _success;
                            waitLock.release();
                        }

                        @Override
                        public void reportProgress(int progress) {

                        }

                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a send failure, the handler, if set, receives an errorMessage map, and
                    // handleError(null) still follows after the release.
                    if(handler!=null)
                        handler.onFailure(new HashMap<String, Object>() {{
                            put("errorMessage", "Failed to send Request");
                        }});
                    response = null;
                    success = false;
                    waitLock.release();
                }
            }
        });

        try {
            waitLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            // No response arrived: report the failure, so the caller still gets its callback.
            handleError(null);
            return;
        }

        if (success) {
            handleData(response);
        } else {
            handleError(response);
        }


    }
}
