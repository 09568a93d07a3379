/*
 * Logs the user out on a background thread, then sends the activity back to its startup screen or
 * shows a failure toast. When the app is offline nothing is changed and the toast appears.
 * Otherwise each configured server first has push tokens removed for its projects, if push is
 * enabled, and then its session closed; after that cookies are cleared, stored project and server
 * credentials are wiped, and caches are cleared if the settings ask for it. showLogoutDialog is
 * the entry point: it asks for confirmation and starts the task on the thread-pool executor.
 */
package com.ralrerix.android.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.ui.activity.MSTRNonStartupBaseActivity;
import com.ralrerix.android.utils.GCMUtils;
import com.ralrerix.android.websdk.R;

import java.util.List;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

    /** class name */
    private static final String LOG_TAG = "LogoutTask";

    // activity
    private MSTRNonStartupBaseActivity activity;

    public LogoutTask(MSTRNonStartupBaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        MstrApplication application = MstrApplication.getInstance();
        // Offline returns false before anything is touched, and onPostExecute turns that into the
        // failure toast.
        if(!application.isAppOnline()){
            return false;
        }
        MobileConfig mobileConfig = application.getConfigObject();

        // Read once and applied to every server in the loop.
        boolean shouldRemoveGCMToken = mobileConfig.getGeneralSettingsObj().isPushNotificationEnabled();
        // Close session synchronously.
        for (MobileServerSettings server : mobileConfig.getServerList()) {
            // Token removal uses the project's local session state, so it runs before this
            // server's session is closed.
            if(shouldRemoveGCMToken){
                // Remove GCM token for the projects of this server.
                MobileProjectSettings[] projects = server.getProjects();
                if(projects != null){
                    for(MobileProjectSettings project : projects) {
                        // The result is ignored, so a failed token removal does not stop the
                        // logout.
                        removeGCMToken(project);
                    }
                }
            }

            SessionManager.getInstance().closeSessionSynchronously(server);
        }

        // Reset the cookie jar.
        HttpClientManager.getClient().getCookieStore().clear();

        // Remove all the credentials.
        removeProjectCredentials(mobileConfig, application);

        // Clear caches if it should auto clear during logout
        boolean shouldClearCacheOnLogout = mobileConfig.getGeneralSettingsObj().shouldClearCacheOnLogout();
        // When the setting is off, cached content survives the logout.
        if (shouldClearCacheOnLogout) {
            application.getBinaryTransport().clearCaches();
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Redirect back to startup activity.
        if (result) {
            // Runs on the UI thread after doInBackground returns true.
            activity.redirectToStarupActivity();
        } else {
            Toast.makeText(activity, R.string.LOGOUT_FAILURE_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    private void removeProjectCredentials(MobileConfig mobileConfig, MstrApplication application) {
        // Each flag turns true if any project needs it, so the DB save and the cookie clear happen
        // at most once each.
        boolean needSaveDB = false;
        boolean needRemoveCookie = false;
        List<MobileProjectSettings> projects = mobileConfig.getProjects();
        for (MobileProjectSettings project : projects) {
            if (project.removeCredentials()) {
                needSaveDB = true;
            }

            // Depending on the project's authentication kind, either the server's stored
            // credentials are removed too or a cookie clear is flagged; other kinds need neither.
            if (project.isWindowsAuthentication()) {
                MobileServerSettings serverSettings = project.getServerSettings();
                if (serverSettings.removeCredentials()) {
                    needSaveDB = true;
                }
            } else if (project.isTrustedAuthentication()) {
                needRemoveCookie = true;
            }
        }

        if (needSaveDB) {
            // Save changes to db.
            PreferencesDBAdapter dbAdapter = application.getPreferencesDB();
            // Without a preferences DB the credential removal is not saved.
            if (dbAdapter != null) {
                dbAdapter.saveChanges();
            }
        }

        if (needRemoveCookie) {
            // Remove all cookies in the HTTP client.
            HttpClientManager httpClientManager = application.getHttpClientMgr();
            if(httpClientManager != null){
                httpClientManager.clearCookies();
            }
        }
    }

    private boolean removeGCMToken(MobileProjectSettings mobileProject) {
        // A project with no local session counts as success and nothing is sent.
        boolean result = true;

        String sessionState = SessionManager.getInstance().getSessionLocally(mobileProject);
        if (sessionState != null) {
            result = GCMUtils.sendTokenToServer(activity, PreferenceManager.getDefaultSharedPreferences(activity),
                    mobileProject.getServerSettings().getServerUrl(false), mobileProject.getID(), mobileProject.getUserID(),
                    sessionState, true);
        }

        return result;
    }

    /**
     * Show the logout confirmation dialog.
     */
    public static void showLogoutDialog(final MSTRNonStartupBaseActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.LOGOUT)
        .setMessage(R.string.LOG_OUT_CONFIRM)
        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logout operation.
                LogoutTask logoutTask = new LogoutTask(activity);
                // The thread-pool executor lets the logout run without queueing behind tasks on
                // AsyncTask's serial default executor.
                logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        })
        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing No only closes the dialog; no task is started.
                dialog.cancel();
            }
        }).show();
    }

}
