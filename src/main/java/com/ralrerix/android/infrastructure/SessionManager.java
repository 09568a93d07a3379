/*
 * Keeps one server session state per project in memory, gets new ones from the server, and closes
 * them on the server. Stored states are keyed by project id, server name and port. A LoginTask
 * thread or validate() fetches a state through SessionService, and handleSessionState stores it.
 * Every put or remove also rewrites a shared-preferences cache of state strings per server URL,
 * which cleanSavedSessions later reads to close those sessions. A per-project semaphore in
 * lockTable makes LoginTask and isSessionAlive run one at a time for each project, and a shared
 * progress dialog shows while a LoginTask runs.
 */
package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.infrastructure.gcm.RegistrationIntentService;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.CredentialsHelper;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.utils.GooglePlayServicesUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    /**
     * Age in seconds (2 * 60 = 120) after which isSessionAlive checks a stored session with the
     * server before reporting it alive.
     */
    static final double TIME_LIMIT_IN_SECS_TO_REVALIDATE_SESSION = 2 * 60;

    /**
     * Shared-preferences key for the JSON object that maps each server URL to the joined session
     * states of that server.
     */
    private static final String SESSION_CLEANUP_CACHE = "session_cleanup_cache";

    /**
     * Receives the result map: "sessionState" on success, "errorMessage" on failure, and from a
     * login response also "isCompatible".
     */
    public interface GetSessionInfoCallback{
        public void returnResponse(Map hashTable);
    }


    /**
     * Lets the dialog helpers show, dismiss and cancel a task's progress dialog without knowing
     * the task type.
     */
    private interface GetSessionTaskInterface{
        public Activity getActivity();
        public void setDialog(ProgressDialog dialog);
        public ProgressDialog getDialog();
        public void cancel();
    }

    /**
     * Gets a session for one project on its own thread, while holding that project's lock and
     * showing a wait dialog. On failure it can prompt for login. The lock taken in run is released
     * in postHandle, in onFailure, or in isCancelled once the task is cancelled.
     */
    private class LoginTask extends Thread
                            implements ServiceHandler
                                       ,GetSessionTaskInterface {
        private MobileProjectSettings project;
        private GetSessionInfoCallback callback;
        private Activity activity;
        private boolean cancelled;
        private boolean promptUserIfFailed = false;
        private ProgressDialog dialog;

        /**
         * Semaphore from addLock in run; it is null until run reaches that call, or if the wait
         * was interrupted.
         */
        Semaphore sem;

        public LoginTask(MobileProjectSettings project, Activity activity, GetSessionInfoCallback callback, boolean promptUserIfFailed){
            super("LoginTask");
            this.project = project;
            this.activity = activity;
            this.callback = callback;
            this.promptUserIfFailed = promptUserIfFailed;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void setDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public ProgressDialog getDialog() {
            return dialog;
        }

        @Override
        public void cancel(){
            // Clearing the callback means a response that arrives later is not delivered to the
            // caller.
            this.callback = null;
            this.cancelled = true;
            dismissWaitingDialog(this);
        }

        public void onSuccess(String response) {
            if (!isCancelled()) {
                // The response is parsed and, if valid, stored. A map with "errorMessage" means
                // the JSON could not be parsed, so the failure path handles it.
                Map hashTable = handleSessionState(response, project, false);
                if (hashTable.containsKey("errorMessage")) {
                    onFailure(hashTable);
                } else {
                    postHandle(hashTable);
                }
                // The compatibility check runs after the callback has been delivered, whether the
                // response was valid or not.
                boolean isCompatible = true;

                if (hashTable.containsKey("isCompatible")) {
                    isCompatible = (Boolean) hashTable.get("isCompatible");
                }

                // isIncompatibleWarned is set only when the toast actually runs, and
                // cleanSavedSessions resets it. So the warning shows at most once between
                // cleanups, unless several are queued before the first one runs.
                if (!isCompatible && !isIncompatibleWarned) {
                    Runnable toastRunnable = new Runnable() {
                        public void run() {
                            Context context = MstrApplication.getInstance().getContext();
                            Toast.makeText(context, context.getResources().getString(R.string.COMPATIBILITY_ERROR_DETAILS), Toast.LENGTH_SHORT).show();
                            isIncompatibleWarned = true;
                        }
                    };

                    // Toasts must be shown on the main thread, so a call from this worker thread
                    // is posted to the main looper.
                    if (Utils.isMainThread()) {
                        toastRunnable.run();
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(toastRunnable);
                    }
                }
            }
        }

        public void onFailure(Map hashTable) {
            if (!isCancelled()) {
                dismissWaitingDialog(this);
                final Semaphore waitObject = new Semaphore(0);
                // The login prompt is shown only when the caller allowed it and the stored
                // credentials for the project or its server are not valid. Otherwise the incoming
                // failure map goes to the callback unchanged.
                final int errorCode = CredentialsHelper.checkProjectAndParentServerValidity(project);
                final boolean showLogin = promptUserIfFailed && (errorCode != CredentialsHelper.CREDENTIALS_VALID);
                if (showLogin) {
                    MobileLoginManager loginManager = MobileLoginManager.sharedLoginManager();
                    int result = 0;
                    SessionWrapper sessionWrapper = null;
                    HashMap<String, Object> options = new HashMap<String, Object>();
                    options.put("projectInfo", project);
                    options.put("context",activity);
                    result = loginManager.showPromptWithParameters(options);
                    if (result == MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_ANSWERED) {
                        // Login succeeded; if no session was stored yet, validate to obtain one
                        sessionWrapper = getSessionWrapper(project);
                        if (sessionWrapper == null || sessionWrapper.isEmpty()){
                            // validate runs asynchronously and does not take the project lock, so
                            // this thread can wait on waitObject while it still holds the lock
                            // without blocking validate. The callback releases waitObject whatever
                            // the outcome, and the stored state is then read again.
                            validate(project, false, new GetSessionInfoCallback() {
                                public void returnResponse(Map hashTable) {
                                    waitObject.release();
                                }
                            });
                            try {
                                waitObject.acquire();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                waitObject.release();
                            }
                            sessionWrapper = getSessionWrapper(project);
                        }
                        // If there is still no usable state after validation, the user is prompted
                        // a second time.
                        if (sessionWrapper == null || sessionWrapper.isEmpty()) {
                            result = loginManager.showPromptWithParameters(options);
                            if (result == MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_ANSWERED) {
                                sessionWrapper = getSessionWrapper(project);
                            }
                        }
                    }
                    // The failure map is replaced. It holds the new state if one was stored, a
                    // localized message if the prompt was cancelled, and a fixed message
                    // otherwise.
                    hashTable = new HashMap();
                    if (sessionWrapper != null && !sessionWrapper.isEmpty()) {
                        hashTable.put("sessionState", sessionWrapper.getSessionState());
                    } else if (result == MobileLoginManager.MOBILE_LOGIN_PROMPT_STATUS_CANCELLED) {
                        hashTable.put("errorMessage",application.getString(R.string.AUTH_REQUIRED_TO_PROCEED));
                    } else {
                        hashTable.put("errorMessage", "Invalid Project Credential");
                    }
                }
                // The lock is released before the callback, so the callback may start another
                // request for the same project without waiting.
                unLock(project, sem);
                if (callback != null){
                    callback.returnResponse(hashTable);
                }
            }
        }

        /**
         * Shared success path: dismisses the dialog, frees the project lock, and delivers the map
         * if the task was not cancelled.
         */
        public void postHandle(Map map){
            dismissWaitingDialog(this);
            unLock(project, sem);
            if (callback != null){
                callback.returnResponse(map);
            }
        }

        /**
         * The stored state is checked again after the lock is taken. If another task stored a
         * session while this one waited, it is returned without a server request. Otherwise
         * SessionService runs with async false and this task as its handler.
         */
        public void run(){
            showWaitingDialog(this);
            sem = addLock(project);
            boolean sessionAlive = false;
            String sessionState = null;
            SessionWrapper sessionWrapper = getSessionWrapper(project);
            if (sessionWrapper != null && sessionWrapper.getSessionState().length() > 0){
                sessionState = sessionWrapper.getSessionState();
            }
            if (sessionState == null || sessionState.length() == 0 || sessionAlive){
                SessionService service = new SessionService();
                service.async = false;
                service.handler = this;
                service.projectSettings = project;
                service.start();
            }else{
                Map hashTable = new HashMap();
                hashTable.put("sessionState", sessionState);
                postHandle(hashTable);
            }
        }

        /**
         * Calling this on a cancelled task also releases the project lock, so callers that stop on
         * cancel never leave the lock held.
         */
        public boolean isCancelled(){
            if (cancelled){
                unLock(project, sem);
            }
            return cancelled;
        }

        private Context getContext() {
            if (activity != null) {
                return activity;
            }
            return MstrApplication.getInstance();
        }
    }

    /**
     * Holds one session state together with the time it was last set; isSessionAlive uses that
     * time.
     */
    private static class SessionWrapper{
        private Date sessionTime;
        private String sessionState;
        SessionWrapper(String sessionState){
            setSessionState(sessionState);
        }
        /**
         * A null state becomes "", and every call resets the timestamp. So re-setting the same
         * state marks the session as fresh.
         */
        private void setSessionState(String sessionState){
            if (sessionState == null){
                this.sessionState = "";
            }else{
                this.sessionState = sessionState;
            }
            sessionTime = new Date();
        }
        String getSessionState(){
            return sessionState;
        }
        Date getSessionTime(){
            // Returns a copy, so callers cannot change the stored timestamp.
            return (Date)sessionTime.clone();
        }
        boolean isEmpty() {
            return !(sessionState != null && !sessionState.isEmpty());
        }
    }

    private static final String TAG = "SessionManager";
    private static final boolean DEBUG = false;

    /**
     * Created when the class is loaded, so the constructor reads MstrApplication.getInstance() at
     * that moment.
     */
    private static SessionManager instance = new SessionManager();

    /**
     * The one dialog being shown across all tasks. createWaitingDialog replaces it and
     * dismissWaitingDialog clears it.
     */
    private ProgressDialog dialog;
    /**
     * Project key to session. Every access is guarded by synchronized on this map.
     */
    private Map<String, SessionWrapper> sessionTable;
    /**
     * Project key to the semaphore that serializes LoginTask and isSessionAlive for that project.
     */
    private Map<String, Semaphore> lockTable;
    private MstrApplication application;

    private boolean isIncompatibleWarned = false;

    public static SessionManager getInstance(){
        return instance;
    }
    private SessionManager(){
        sessionTable = new HashMap<>();
        lockTable = new HashMap<>();
        application = MstrApplication.getInstance();
    }

    /**
     * Ignores null arguments. After storing, it rewrites the cleanup cache so it matches the
     * table.
     */
    private void putSessionWrapper(MobileProjectSettings projectSettings, SessionWrapper qsi){
        if (projectSettings == null || qsi == null){
            return;
        }
        synchronized (sessionTable){
            sessionTable.put(getProjectKey(projectSettings), qsi);
        }
        saveSessions();
    }

    private SessionWrapper getSessionWrapper(MobileProjectSettings projectSettings){
        SessionWrapper result;
        synchronized (sessionTable){
            result = sessionTable.get(getProjectKey(projectSettings));
        }
        return result;
    }

    /**
     * Removes the entry only if it still holds exactly this state, so a newer session stored for
     * the project in the meantime is kept. The cleanup cache is rewritten even when nothing was
     * removed.
     */
    public void removeLocalSession(MobileProjectSettings project, String session){
        if (project == null || session == null){
            return;
        }
        String key = getProjectKey(project);
        synchronized (sessionTable){
            SessionWrapper sessionWrapper = sessionTable.get(key);
            if (sessionWrapper != null && sessionWrapper.getSessionState().equals(session)){
                sessionTable.remove(key);
            }
        }
        saveSessions();
    }

    /**
     * Removes the sessions of the given projects from the table and returns them so they can be
     * closed on the server. Projects with no entry are skipped.
     */
    private ArrayList<SessionWrapper> removeLocalSessions(MobileProjectSettings[] projects){
        ArrayList<SessionWrapper> result = new ArrayList<SessionWrapper>();
        if (projects != null){
            for (MobileProjectSettings project : projects) {
                SessionWrapper session = getSessionWrapper(project);
                if (session != null) {
                    result.add(session);
                    removeLocalSession(project, session.getSessionState());
                }
            }
        }
        return result;
    }

   /**
    * Example: project id P1 on server srv, port 8080, gives the key "P1@srv:8080". Projects with
    * the same id on different servers or ports get separate sessions and locks.
    */
   private String getProjectKey(MobileProjectSettings project){
       String projectID  = project.getID();
        String serverName = project.getServerName();
        String serverPort = project.getServerPort();
        return (projectID + "@" + serverName + ":" + serverPort);
    }

   /**
    * Synchronized on the manager, so two tasks cannot swap the shared dialog at the same time.
    * Cancelling the previous dialog fires its cancel listener, so the task that owned it is
    * cancelled too. With no activity, no dialog is created and the task keeps its old dialog
    * field.
    */
   private synchronized void createWaitingDialog(final GetSessionTaskInterface task){
        if (task != null){
            if (dialog != null){
                dialog.cancel();
                dialog = null;
            }
            Activity contextView = task.getActivity();

            if (contextView != null){
                dialog = new ProgressDialog(contextView);
                dialog.setTitle(contextView.getString(R.string.LOGIN));
                dialog.setMessage(contextView.getString(R.string.WAIT));
                dialog.setIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                task.setDialog(dialog);
                // Cancelling with the back button cancels the task, which frees its lock and drops
                // its callback. A FolderBrowseActivity is also told that the dialog was cancelled.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialogInterface){
                        if (task != null){
                            task.cancel();
                        }
                        Activity activity = task.getActivity();
                        if (activity != null && activity instanceof FolderBrowseActivity){
                            FolderBrowseActivity folderBrowseActivity = (FolderBrowseActivity) activity;
                            folderBrowseActivity.postCancelDialog();
                        }
                    }
                });
            }
        }
    }

    /**
     * The dialog is built and shown on the activity's UI thread. It is shown only if the activity
     * is not finishing; exceptions from building or showing it are printed and ignored.
     */
    private void showWaitingDialog(final GetSessionTaskInterface task){
        Activity contextView = task.getActivity();
        if (contextView != null){
            contextView.runOnUiThread(new Runnable(){
                public void run(){
                    try{
                        createWaitingDialog(task);
                        Activity contextView = task.getActivity();
                        ProgressDialog dialog = task.getDialog();
                        if (dialog != null && contextView != null && !contextView.isFinishing()){
                            dialog.show();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does nothing for tasks without an activity, because no dialog was ever created for them.
     */
    private void dismissWaitingDialog(final GetSessionTaskInterface task){
        if (task == null || task.getActivity() == null){
            return;
        }
        Activity contextView = task.getActivity();
        contextView.runOnUiThread(new Runnable(){
            public void run(){
                ProgressDialog dialog = task.getDialog();
                if (dialog != null){
                    dialog.dismiss();
                    // The shared field is cleared only if it still points to this task's dialog,
                    // so a newer task's dialog stays tracked.
                    if (dialog == SessionManager.this.dialog){
                        SessionManager.this.dialog = null;
                    }
                }
            }
        });
    }

    /**
     * Gives one Semaphore(1) per project key, created on first use, and blocks until it is
     * acquired. A semaphore that unLock took out of the table while this waited on it is given
     * back, and the current one is taken instead. Returns null when interrupted; unLock ignores
     * null.
     */
    private Semaphore addLock(MobileProjectSettings project){
        // Lookup and creation happen inside the lock on lockTable, so concurrent callers for one
        // key share a single semaphore.
        String key = getProjectKey(project);
        Semaphore sem = null;
        synchronized (lockTable) {
            sem = lockTable.get(key);
            if (sem == null){
                sem = new Semaphore(1);
                lockTable.put(key, sem);
            }
        }
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            sem = null;
            lockTable.remove(key);
        }
        // If unLock removed this semaphore from the table during the wait, holding it no longer
        // excludes anyone. It is released and the call starts over on the table's current
        // semaphore.
        if (sem != null) {
            boolean dropped;
            synchronized (lockTable) {
                dropped = lockTable.get(key) != sem;
            }
            if (dropped) {
                sem.release();
                return addLock(project);
            }
        }
        return sem;
    }

    /**
     * Drops the table entry only if it still maps to this same semaphore, and releases it only
     * then, so a waiter that wakes on it finds it gone and moves to the next addLock's fresh
     * Semaphore(1).
     */
    private void unLock(MobileProjectSettings project, Semaphore sem){
        // A null semaphore, from an interrupted addLock, is ignored.
        if (sem != null){
            String key = getProjectKey(project);
            synchronized (lockTable) {
                Semaphore semInTable = lockTable.get(key);
                if (semInTable == sem) {
                    lockTable.remove(key);
                }
                sem.release();
            }
        }
    }

    /**
     * Does nothing without a callback. With no project, an error map is delivered at once on the
     * calling thread. A stored non-empty state is delivered later, posted to the main looper.
     * Otherwise a LoginTask fetches one and calls back from its own thread or the service's.
     */
    public void getSession(MobileProjectSettings projectInfo, Activity activity,
            GetSessionInfoCallback callback, boolean promptUserIfLoginFailed){
        if (callback != null) {
            if (projectInfo == null){
                Map map = new HashMap(){{
                    put("errorMessage", "Project info is required");
                }};
                callback.returnResponse(map);
            } else {
                String sessionState = null;
                SessionWrapper sessionWrapper = getSessionWrapper(projectInfo);
                boolean sessionAlive = false;
                if (sessionWrapper != null && sessionWrapper.getSessionState().length() > 0){
                    sessionState = sessionWrapper.getSessionState();
                }
                // sessionAlive is never set here, so a LoginTask starts only when no non-empty
                // state is stored for the project.
                if (sessionState == null || sessionState.length() == 0 || sessionAlive){
                    LoginTask task = new LoginTask(projectInfo, activity, callback, promptUserIfLoginFailed);
                    task.start();
                }else {
                    final String fSessionState = sessionState;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Map map = new HashMap() {{
                                put("sessionState", fSessionState);
                            }};
                            callback.returnResponse(map);
                        }
                    });

                }
            }
        }
    }

    /**
     * Takes the project lock so it does not overlap a LoginTask for the same project. The lock is
     * held during the network call as well.
     */
    public boolean isSessionAlive(MobileProjectSettings project){
        boolean result;
        if (project == null){
            result = false;
        }else{
            final Semaphore sem = addLock(project);
            result = false;
            SessionWrapper sessionWrapper = getSessionWrapper(project);
            String sessionState = null;
            if (sessionWrapper != null && sessionWrapper.getSessionState().length() > 0){
                result = true;
                sessionState = sessionWrapper.getSessionState();
                // 120 s becomes 120000 ms. A session set 90 s ago is reported alive with no
                // request. One set 180 s ago (180000 > 120000) is checked on the server first.
                double timeLimit = TIME_LIMIT_IN_SECS_TO_REVALIDATE_SESSION * 1000;   // in milliseconds
                Date now = new Date();
                Date sessionTime = sessionWrapper.getSessionTime();
                if (now.getTime() - sessionTime.getTime() > timeLimit){
                    // send request to server
                    HttpReq httpReq = new HttpReq("", project.getServerSettings().getServerUrl(false), "", "", "");
                    httpReq.addParam("taskId", "keepSessionAlive");
                    httpReq.addParam("sessionState", sessionState);
                    String taskResultStr = new SynchronousHttpRequest(httpReq, MstrApplication.getInstance()).execute();
                    // Only the exact body "true" keeps the session. Anything else, including a
                    // failed request, removes the stored state and returns false.
                    if (!("true".equals(taskResultStr))){
                        result = false;
                        removeLocalSession(project, sessionState);
                        sessionState = null;
                    }else{
                        // Re-setting the same state restarts the 120 s window, but the cleanup
                        // cache is not rewritten because the state did not change.
                        sessionWrapper.setSessionState(sessionState);
                    }
                }
            }
            unLock(project, sem);
            return result;
        }
        return result;
    }

    /**
     * Reads only the in-memory table; it makes no request, takes no lock and does no age check.
     */
    public String getSessionLocally(MobileProjectSettings project){
        String result;
        if (project == null){
            result = null;
        }else{
            result = null;
            SessionWrapper sessionWrapper = getSessionWrapper(project);
            if (sessionWrapper != null && sessionWrapper.getSessionState().length() > 0){
                result = sessionWrapper.getSessionState();
            }
        }
        return result;
    }

    public void closeSession(MobileProjectSettings project){
        MobileProjectSettings[] projects = {project};
        closeSessions(projects);
    }

    public void closeSession(MobileServerSettings mobileServerSettings){
        // Sessions of every project on the server are removed locally first, and then closed in
        // one request.
        ArrayList<SessionWrapper> sessions = removeLocalSessions(mobileServerSettings.getProjects());
        if (sessions.size() != 0){
            closeSessions(sessions, mobileServerSettings);
        }
    }

    /**
     * All the removed sessions are closed on the server of the first project. Callers should pass
     * projects from a single server.
     */
    public void closeSessions(MobileProjectSettings[] projects){
        if (projects != null && projects.length != 0){
            ArrayList<SessionWrapper> sessions = removeLocalSessions(projects);
            closeSessions(sessions, projects[0].getServerSettings());
        }
    }

    /**
     * Same as closing a server's sessions, but it waits for the reply and returns the response
     * body. It returns null when the server had no stored sessions, and no request is sent then.
     */
    public String closeSessionSynchronously(MobileServerSettings mobileServerSettings){

        ArrayList<SessionWrapper> sessions = removeLocalSessions(mobileServerSettings.getProjects());
        if (sessions.size() == 0) {
            return null;
        }

        String serverUrl = mobileServerSettings.getServerUrl(false);
        String sessionParamString = getSessionParamString(sessions);

        return sendCloseSessionRequest(serverUrl, sessionParamString, true);
    }

    /**
     * Returns null for a null server, otherwise the stored sessions of its projects in order,
     * which may be empty. Nothing is removed.
     */
    private ArrayList<SessionWrapper> getSessionWrappers(MobileServerSettings mobileServerSettings){
        ArrayList<SessionWrapper> result;
        if (mobileServerSettings == null){
            result = null;
        }else{
            result = new ArrayList<SessionWrapper>();
            MobileProjectSettings[] projects = mobileServerSettings.getProjects();
            if (projects != null){
                for(MobileProjectSettings project : projects){
                    SessionWrapper session = getSessionWrapper(project);
                    if (session != null){
                        result.add(session);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears the in-memory table, then asks each server in the saved cache to close the states it
     * lists, then deletes the cache.
     */
    public synchronized void cleanSavedSessions() {

        synchronized(sessionTable){
            sessionTable.clear();
        }

        // If session cleanup cache exists, close those sessions
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        String sessionCleanupCacheString = preferences.getString(SESSION_CLEANUP_CACHE, "");
        if (sessionCleanupCacheString.length() > 0) {

            JSONObject sessionCleanupCache = null;
            try {
                sessionCleanupCache = new JSONObject(sessionCleanupCacheString);
            } catch (JSONException e) {}
            // If the saved string is not valid JSON, sessionCleanupCache stays null here.
            Iterator<?> keys = sessionCleanupCache.keys();
            // For each server in the session cache, create a URL and request params
            // Use URL and request params to close each session
            while( keys.hasNext() ){
                String serverUrl = (String) keys.next();
                String sessionParams = null;
                try {
                    sessionParams = sessionCleanupCache.getString(serverUrl);
                } catch (Exception e) {}
                // A server URL whose value cannot be read as a string is skipped. The cache is
                // still removed below.
                if (sessionParams != null) {
                    sendCloseSessionRequest(serverUrl, sessionParams, false);
                }
            }
        }

        preferences
                .edit()
                .remove(SESSION_CLEANUP_CACHE)
                .apply();

        isIncompatibleWarned = false;
    }

    /**
     * Rebuilt from scratch on each call, so servers with no stored sessions drop out of the cache.
     * Synchronized on the manager, like cleanSavedSessions, so a rebuild and a cleanup never
     * overlap.
     */
    public synchronized void saveSessions() {

        // For each server, create a request param string from the session state params of all sessions on that server
        // Save the session state params in shared preferences using the URL as a key
        // We can use them to cancel all sessions for a specific server later when the app is reopened if they app was killed
        MobileServerSettings[] servers = application.getConfigObject().getServerList();
        JSONObject sessionCleanupCache = new JSONObject();
        for (int i=0; i<servers.length; i++) {

            MobileServerSettings server = servers[i];
            ArrayList<SessionWrapper> sessionWrappers = getSessionWrappers(server);
            if ( sessionWrappers == null || sessionWrappers.size() <= 0) {
                continue;
            }
            String serverUrl = server.getServerUrl(false);
            String sessionParams = getSessionParamString(sessionWrappers);
            try {
                // Servers that share the same URL string share one key, and the later one
                // overwrites the earlier.
                sessionCleanupCache.put(serverUrl, sessionParams);
            } catch (JSONException e) {
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SESSION_CLEANUP_CACHE, sessionCleanupCache.toString());
        editor.apply();
    }

    /**
     * Runs closeSession for each server on a cached thread pool and blocks for up to 3600 s until
     * all of them finish. If the wait is interrupted, the error is logged and the method returns.
     */
    public void closeAllSessions(){

        MobileConfig localStore = application.getConfigObject();
        MobileServerSettings[] servers = localStore.getConnectivitySettingsObj().getServerList();
        ExecutorService es = Executors.newCachedThreadPool();
        for (final MobileServerSettings server : servers){
            es.execute(new Runnable(){
                public void run(){closeSession(server);}
            });
        }  //for each server use a separate thread to close all its sessions
        es.shutdown();
        try {
            es.awaitTermination(3600, TimeUnit.SECONDS); // time out 3600 seconds
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Joins the non-empty states with a backslash followed by a pipe. Example: states "A", "" and
     * "B" give A\|B, and an empty list gives "".
     */
    private String getSessionParamString(ArrayList<SessionWrapper> sessionWrappers) {

        StringBuilder taskParam = new StringBuilder();
        for (int j=0; j<sessionWrappers.size(); j++) {
            String sesState = sessionWrappers.get(j).getSessionState();
            if (sesState != null && sesState.length() > 0) {
                if (taskParam.length() > 0){
                    taskParam.append("\\|");
                }
                taskParam.append(sesState);
            }
        }

        return taskParam.toString();
    }

    /**
     * Ignores a null server and a null or empty list. The request is sent with executeSilently, so
     * its result is not read.
     */
    private void closeSessions(ArrayList<SessionWrapper> sessionWrappers, MobileServerSettings mobileServerSettings){
        if (mobileServerSettings == null || sessionWrappers == null || sessionWrappers.size() == 0){
            return;
        }

        String serverUrl = mobileServerSettings.getServerUrl(false);
        String sessionParamString = getSessionParamString(sessionWrappers);
        
        sendCloseSessionRequest(serverUrl, sessionParamString, false);
    }

    /**
     * No request is made, and null is returned, when the URL or the joined states are null or
     * empty. Only the synchronous form returns the response body; the silent form returns null.
     */
    private String sendCloseSessionRequest(String serverUrl, String sessionParamString, boolean isSync) {

        if (serverUrl != null && serverUrl.length() > 0 &&
            sessionParamString != null && sessionParamString.length() > 0) {

            String taskResultStr = null;
            HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
            httpReq.addParam("taskId", "closeSessions");
            httpReq.addParam("sessionStates", sessionParamString);
            if (isSync){
                taskResultStr = new SynchronousHttpRequest(httpReq, null).execute();
            }else{
                new SynchronousHttpRequest(httpReq, null).executeSilently();
            }
            return taskResultStr;
        }

        return null;
    }

    /**
     * When the JSON cannot be parsed, only "errorMessage" is set and nothing is stored. Otherwise
     * a missing "sessionState" reads as "", so an empty wrapper may be stored. Push registration
     * and the reconciler start after every parsed response, including when remove is true and
     * nothing is stored.
     */
    private Map handleSessionState(final String response,
            MobileProjectSettings projectSettings, boolean remove){
        HashMap<String, Object> hashtable = new HashMap<String, Object>();
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            hashtable.put( "errorMessage", "Failed to parse response");
            return hashtable;
        }
        getSharePermission(projectSettings, json);
        String sessionState = json.optString("sessionState");
        if (!remove){
            SessionWrapper sessionWrapper = new SessionWrapper(sessionState);
            putSessionWrapper(projectSettings, sessionWrapper);
        }

        hashtable.put("sessionState", sessionState);
        // "isCompatible" defaults to true when the response omits it.
        hashtable.put("isCompatible", json.optBoolean("isCompatible", true));

        sendGCMTokenIfNecessary(sessionState, projectSettings);

        application.startReconciler();

        return hashtable;
    }

    /**
     * If the config holds another object for this project id, that object receives the
     * email-screen privilege, so the stored config reflects it. The privilege is false when the
     * response lacks it, and the change is then saved through the preferences database.
     */
    private void getSharePermission(MobileProjectSettings project, JSONObject json) {
        if (project != null) {
            MobileConfig mobileConfig = MstrApplication.getInstance().getConfigObject();
            if (mobileConfig != null) {
                MobileProjectSettings tmp = mobileConfig.getProject(project.getID());
                if (tmp != null && tmp != project) {
                    project = tmp;
                }
            }
            project.setEmailScreenPrivilege(json.optBoolean("hasEmailScreenPriv"));
            PreferencesDBAdapter preferencesDBAdapter = MstrApplication.getInstance().getPreferencesDB();
            if (preferencesDBAdapter != null) {
                preferencesDBAdapter.saveChanges();
            }
        }
    }

    /**
     * Starts the registration service only when push notifications are enabled in the config and
     * the Play services check passes. It passes the server URL, project id, user id and new
     * session state.
     */
    private void sendGCMTokenIfNecessary(String sessionState, MobileProjectSettings projectSettings) {
        boolean isPushNotificationEnabled = application.getConfigObject()
                                                       .getGeneralSettingsObj()
                                                       .isPushNotificationEnabled();

        if (isPushNotificationEnabled) {
            if (GooglePlayServicesUtils.checkPlayServices(application)) {
                Intent registration = new Intent(application, RegistrationIntentService.class);
                registration.putExtra("serverUrl", projectSettings.getServerSettings().getServerUrl(false));
                registration.putExtra("projectID", projectSettings.getID());
                registration.putExtra("sessionState", sessionState);
                registration.putExtra("userID", projectSettings.getUserID());
                application.startService(registration);
            }
        }
    }

    /**
     * Does nothing without a callback. On success the response goes through handleSessionState,
     * where remove set to true skips storing the session. A failure map goes to the callback
     * unchanged.
     */
    public void validate(final MobileProjectSettings projectSettings,
            final boolean remove, final GetSessionInfoCallback callback) {
        if (callback != null) {
            final SessionService service = new SessionService();
            service.projectSettings = projectSettings;
            service.async = true;
            service.handler = new ServiceHandler() {
                @Override
                public void onSuccess(String response) {
                    callback.returnResponse(handleSessionState(response,
                            projectSettings, remove));
                }

                @Override
                public void onFailure(Map hashTable) {
                    callback.returnResponse(hashTable);
                }

            };
            service.start();
        }
    }

    /**
     * Counts every entry in the table, including entries whose state is empty.
     */
    public int getSessionCount(){
        int sessionCount;
        synchronized (sessionTable) {
            sessionCount = sessionTable.size();
        }
        return sessionCount;
    }

}
