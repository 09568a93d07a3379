/*
 * Registers this device's push token with servers on a background thread. A plain intent registers
 * one project described by its extras. With REFRESH_TOKEN set, the token-sent flags are reset
 * first and the token is sent again for every saved project. Sending is done by
 * GCMUtils.sendTokenToServer with the default shared preferences.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.utils.GCMUtils;

import java.util.Map;
import java.util.Set;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public static final String SERVER_URL = "serverUrl";
    public static final String PROJECT_ID = "projectID";
    public static final String USER_ID = "userID";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String SESSION_STATE = "sessionState";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A refresh request ignores all other extras.
        boolean refresh = intent.getBooleanExtra(REFRESH_TOKEN, false);

        if (refresh) {
            refreshToken();
        } else {
            String serverUrl = intent.getStringExtra(SERVER_URL);
            String projectId = intent.getStringExtra(PROJECT_ID);
            String sessionState = intent.getStringExtra(SESSION_STATE);
            String userid = intent.getStringExtra(USER_ID);

            // The user ID may be null, but without a server URL, project ID and session state the
            // request is dropped silently.
            if (serverUrl != null && projectId != null && sessionState != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                GCMUtils.sendTokenToServer(this, sharedPreferences, serverUrl, projectId, userid, sessionState, false);
            }
        }
    }

    /**
     * 1. no configuration saved: reset all tokenSentToServer flags
     * 2. configuration saved: reset the flag of every saved project and, if push notification is enabled,
     * send the token again using the locally saved session state.
     */
    private void refreshToken() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        MobileConfig mobileConfig = MstrApplication.getInstance().getConfigObject();
        // case 1
        if (mobileConfig == null) {
            // With no config there is no project list, so every stored key carrying the flag
            // prefix is cleared instead.
            Map<String, ?> data = sharedPreferences.getAll();

            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (key.startsWith("tokenSentToServer:")) {
                    sharedPreferences.edit().putBoolean(key, false).commit();
                }
            }
        // case 2
        } else {
            //reset token sent to server flag
            boolean pushNotificationEnabled = mobileConfig.getGeneralSettingsObj().isPushNotificationEnabled();
            for (MobileServerSettings server : mobileConfig.getServerList()) {
                MobileProjectSettings[] projects = server.getProjects();
                // A server whose project array is null contributes nothing.
                if (projects != null) {
                    for (MobileProjectSettings project : projects) {
                        String userid = project.getUserID();
                        // The flag is cleared for every project whether or not push notifications
                        // are enabled, and is committed before any send for that project.
                        sharedPreferences.edit().putBoolean(GCMUtils.getTokenSentKey(project.getID(), userid), false).commit();

                        //do send token if enabled push notification
                        if (pushNotificationEnabled) {
                            // Projects with no locally saved session are skipped and keep their
                            // flag false.
                            String state = SessionManager.getInstance().getSessionLocally(project);
                            if (state != null) {
                                GCMUtils.sendTokenToServer(this, sharedPreferences, server.getServerUrl(false), project.getID(), userid, state, false);
                            }
                        }
                    }
                }
            }
        }
    }
}
