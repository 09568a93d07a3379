/*
 * Android application object that holds process-wide state for the app and coordinates its
 * long-lived services. onCreate registers the singleton, creates the security handler, and starts
 * a background task that builds the key manager, HTTP and WebView managers and DB manager. Until
 * that task finishes, getConfigObject and getPreferencesDB return null. Activities report
 * lifecycle changes through setForeground and setLastStopped. Moving to the background stops the
 * reconciler and network manager and may schedule a delayed key-manager unload and an extension
 * snackbar on the UI handler. Returning to the foreground restarts those services and cancels the
 * scheduled work, while config edits go through saveConfig, which diffs against the stored JSON
 * and applies side effects in updateAfterConfigChange.
 */
package com.ralrerix.android;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrerix.android.db.MstrDBManager;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.infrastructure.DataService;
import com.ralrerix.android.infrastructure.ErrorReporter;
import com.ralrerix.android.infrastructure.ImageService;
import com.ralrerix.android.infrastructure.Reconciler;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.RequestServiceManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileGeneralSettings;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.MstrMobilePasswordSettings;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.MstrNetworkManager;
import com.ralrerix.android.network.WebViewManager;
import com.ralrerix.android.ui.activity.MSTRNonStartupBaseActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;
import com.ralrerix.android.ui.activity.Snacktivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.MSTRKeyManager;
import com.ralrerix.android.utils.MSTRSecurityHandler;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import com.ralrerix.android.utils.SecurityFramework;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MAIN mstr application that out lives all the other components.
 */
public class MstrApplication extends MultiDexApplication {

    /**
     * Local broadcast action sent from onPostExecute of the background init task, and only when
     * the security framework is Default, so receivers know the DB and config are ready.
     */
    public static final String ACTION_MSTR_DISKOBJECTS_READY = "mstrDiskObjectsReady";
    public static final String KEY_MANAGER_FILE_NAME = "mstrKeys";

    /**
     * Protected so subclasses can supply their own handler; it must exist before the background
     * init task runs, because that task calls getSecurityHandler().
     */
    protected MSTRSecurityHandler mSecurityHandler;

    /**
     * Assigned at the start of onCreate; getInstance returns null before that point.
     */
    private static MstrApplication singleton = null;

    private final String TAG = "MSTR Android";
    private Context mAppContext = null;
    private Configuration mDevCfg = null;
    private MstrDBManager mDBManager = null;
    private MSTRKeyManager mKeyManager = null;
    private HttpClientManager mHttpClientMgr = null;
    private WebViewManager mWebViewMgr = null;
    /**
     * The three members below are created lazily in sendToBackground and then reused, so
     * removeCallbacks and unregisterReceiver can find the same instances that were posted or
     * registered.
     */
    private Runnable mClearKeyManager;
    private Runnable mCreateAndShowExtension;
    private BroadcastReceiver mExtensionReceiver;
    /**
     * Activity that was stopped last with a snackbar scheduled; it is the context that launches
     * Snacktivity and the one whose LocalBroadcastManager the extension receiver is registered
     * with.
     */
    private MSTRNonStartupBaseActivity lastActivity;
    /**
     * Lead time in ms: the snackbar is posted this long before the key manager is unloaded, and
     * timeouts of 5000 ms or less get no snackbar.
     */
    private static final long MS_BEFORE_DPC_TIMEOUT = 5000;
    /**
     * Used both as the "action" extra given to Snacktivity and as the local broadcast action that
     * mExtensionReceiver listens for.
     */
    private static final String SNACKBAR_ACTION = "extend";

    private BroadcastReceiver screenReceiver;

    /** The maximum memory class, see getMemoryClass(). */
    private static int MEMORY_CLASS = -1;

    // Max widths and heights for bitmap that can be drawn by hardware-accelerated
    // rendering engines
    public int maxHardwareBitmapWidth = 0;
    public int maxHardwareBitmapHeight = 0;

    /**
     * serverUrl and serverBaseUrl are always set together in updateCurrentServerAndProject, from
     * getServerUrl(false) and getServerUrl(true).
     */
    private String serverUrl;
    private String serverBaseUrl;
    /**
     * Cached by getAppFilePath on the first call.
     */
    private String appFilePath;
    private MobileProjectSettings currentProject;
    private MobileServerSettings currentServer;
    /**
     * Filled lazily by getSubscriptionsInfo; reset to null wherever subscriptions or config may
     * change, so the next read fetches again from the transport.
     */
    private JSONObject subscriptionsInfo;

    /**
     * startReconciler cancels the old instance before replacing it, so this field refers to at
     * most one running reconciler.
     */
    private Reconciler reconciler;

    private boolean diskObjectsInitialized;

    /**
     * Weak so that the application does not keep a finished startup activity alive.
     */
    private WeakReference<MstrStartupActivity> mstrStartupActivity;
    private HttpBinaryRequestTransport transport;

    /**
     * Weak so that a destroyed activity can be collected; setLastStopped compares by identity
     * against what it holds.
     */
    private WeakReference<MSTRNonStartupBaseActivity> foregroundActivityReference;
    /**
     * Created in onCreate, so runnables posted to it run on the main thread's looper.
     */
    private Handler mUIThreadHandler;

    private Boolean isTablet;

    /**
     * Indicates whether the app is in background or foreground
     */
    private boolean isInBackground;

    /**
     * Network manager will monitor and react to network connectivity change if this is enabled in app config
     */
    private MstrNetworkManager networkManager;

    // Network connect listeners to listen to network connectivity change
    private List<NetworkConnectivityReceiver.NetworkConnectivityListener> listeners = new ArrayList<>();

    // Whether the config should be updated when the app resumes
    private boolean needUpdateConfigWhenResume = false;

    public WeakReference<MstrStartupActivity> getMstrStartupActivity() {
        return mstrStartupActivity;
    }

    public void setMstrStartupActivity(WeakReference<MstrStartupActivity> mstrStartupActivity) {
        this.mstrStartupActivity = mstrStartupActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so code reached later in onCreate can already use getInstance().
        singleton = this;

        mAppContext = getApplicationContext();

        // Used as default config. Consumer should load the correct values.
        mDevCfg = new Configuration();
        mDevCfg.setToDefaults();

        Log.i(TAG, "Loaded default Android device config.");

        // The handler must be created before the background task is started, because
        // doInBackground reads the security framework from it.
        initializeSecurityHandler();
        initializeDiskObjectsOnBackgroundThread();

        // register a broadcast receiver

        screenReceiver = new BroadcastReceiver() {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            @Override
            public void onReceive(Context context, Intent intent) {
                // On each screen-on event, if the keyguard is still showing, keys are loaded and
                // the general settings ask for the DPC when locked, the keys are unloaded. The
                // user then has to pass the DPC again.
                if (km.isKeyguardLocked() && getKeyManager().isLoaded()
                        && getConfigObject().getGeneralSettingsObj().shouldShowDPCWhenLocked()) {
                    getKeyManager().unLoad();
                }

            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);

        // Clears pending requests through whichever request path RequestServiceManager.ENABLE
        // selects.
        if (RequestServiceManager.ENABLE) {
            RequestServiceManager.getInstance().cancelAllRequests();
        } else {
            ImageService.cancleAllServices();
            DataService.cancleAllServices();
        }

        mUIThreadHandler = new Handler();

        ErrorReporter.getInstance();

        // Runs synchronously on the main thread before onCreate returns, because openContainer
        // calls Thread.run rather than start.
        openContainer();
    }

    public static MstrApplication getInstance() {
        return singleton;
    }

    public boolean isAppOnline() {
        // Offline mode wins over connectivity: with offline mode on, this returns false even when
        // a network is connected.
        return !isOfflineMode() && isNetworkConnected();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public HttpBinaryRequestTransport getBinaryTransport() {
        return transport;
    }

    public void initBinaryTransport() {
        // First call creates the transport; later calls keep the same instance and only let it
        // rebuild its controller, for example after onDestroy has destroyed it.
        if (transport == null) {
            transport = new HttpBinaryRequestTransport(this);
        } else {
            // transport exists or created before, init new controller if necessary
            transport.initControllerIfNecessary();
        }
    }

    /**
     * Returns the URL of the current server and project if available, otherwise this method just returns null.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns the Base URL of the current server and project if available, otherwise this method just returns null.
     */
    public String getServerBaseUrl() {
        return serverBaseUrl;
    }

    public MobileProjectSettings getCurrentProject() {
        return currentProject;
    }

    public MobileServerSettings getCurrentServer() {
        return currentServer;
    }

    /**
     * Returns the application file path.
     */
    public String getAppFilePath() {
        if (appFilePath == null) {
            // getExternalFilesDir returns null when external storage is unavailable; in that case
            // the internal files dir is used instead. The result is cached, so the choice is made
            // only once per process.
            File externalPath = getApplicationContext().getExternalFilesDir(null);
            if (externalPath != null) {
                appFilePath = externalPath.getAbsolutePath();
            } else {
                appFilePath = getApplicationContext().getFilesDir().getAbsolutePath();
            }
        }
        return appFilePath;
    }

    /**
     * Returns the image file path.
     */
    public String getImageFilePath() {
        return getAppFilePath() + "/images";
    }

    /**
     * Starts the reconciler that runs in the background doing offline processing.
     */
    public void startReconciler() {
        // Cancels the previous reconciler before creating a new one, so repeated calls never leave
        // two running.
        if (reconciler != null) {
            reconciler.cancel();
        }

        reconciler = new Reconciler(this);
        reconciler.start();
    }

    /**
     * Cancel reconciler that runs in the background doing offline processing.
     */
    public void cancelReconciler() {
        if (reconciler != null) {
            reconciler.cancel();
        }
    }

    /**
     * Runs the reconciler service once, notifying the given listener.
     * 
     * @param reconcileListener
     */
    public void reconcileSubscriptions(ReconcilerService.ReconcileListener reconcileListener) {
        // Drops the cached subscription list so the next getSubscriptionsInfo call fetches fresh
        // data.
        subscriptionsInfo = null;
        ReconcilerService.addReconcileListener(reconcileListener);
        ReconcilerService.startService(this, ReconcilerService.RECONCILE_SUBSCRIPTIONS);
        ReconcilerService.removeReconcileListener(reconcileListener);

    }

    /**
     * unloading the key manager only we are sure it has been initialized
     */
    private void unLoadKeyManager() {
        // The isInitialized guard keeps unLoad from being called on a key manager that has not
        // finished setting up.
        if (getKeyManager().isInitialized()) {
            getKeyManager().unLoad();
        }
    }

    /**
     * Returns the html file path.
     */
    public String getHtmlFilePath() {
        return getAppFilePath() + "/html";
    }

    /**
     * Tears down the session: keys, reconciler, cached URLs and subscriptions, request count,
     * network manager, transport controller, current server and project, cached config and any DPC
     * timers.
     */
    public void onDestroy() {
        this.unLoadKeyManager();
        this.cancelReconciler();

        // clean the base URL
        serverBaseUrl = null;
        serverUrl = null;
        subscriptionsInfo = null;
        RequestHelper.resetRequestCount();
        if (networkManager != null) {
            networkManager.onDestroy();
        }
        if (transport != null) {
            transport.destroyController();
        }
        // Passing null for the server also clears both URL fields, and the project is cleared
        // along with it.
        this.updateCurrentServerAndProject(null, null);

        // clear data cached in PreferencesDB
        PreferencesDBAdapter db = getPreferencesDB();
        if (db != null) {
            db.clearConfigObject();
        }

        clearDPCTimeoutState();
    }

    public Intent getMainIntent(Context context) {
        Intent intent = new Intent(context, NativeMainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing NativeMainActivity in the task and
        // finishes the activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public void updateCurrentServerAndProject(MobileServerSettings server, MobileProjectSettings project) {
        // A null server clears both URLs; the project is stored as given, even if the server is
        // null.
        if (server != null) {
            serverUrl = server.getServerUrl(false);
            serverBaseUrl = server.getServerUrl(true);
        } else {
            serverUrl = null;
            serverBaseUrl = null;
        }

        currentProject = project;
        currentServer = server;
    }

    public void registerNetworkConnectivityListener(NetworkConnectivityReceiver.NetworkConnectivityListener listener) {
        // Duplicate registrations are ignored, so each listener is notified at most once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterNetworkConnectivityListener(NetworkConnectivityReceiver.NetworkConnectivityListener listener) {
        listeners.remove(listener);
    }

    public void notifyNetworkConnectivityListeners() {
        if (listeners != null && listeners.size() > 0) {
            for (NetworkConnectivityReceiver.NetworkConnectivityListener listener : listeners) {
                // isAppOnline is evaluated again for each listener, so a state change during the
                // loop can give listeners different values.
                listener.onNetworkConnectivityChanged(isAppOnline());
            }
        }
    }

    protected void sendToBackground(final MSTRNonStartupBaseActivity caller) {
        // Called only from setLastStopped when the foreground activity stops; the reconciler and
        // network monitoring are paused until bringToForeground.
        ReconcilerService.pushToBackground(this);

        if (networkManager != null) {
            networkManager.onStop();
        }

        this.cancelReconciler();

        MobileGeneralSettings gnl = getConfigObject().getGeneralSettingsObj();
        Setting<Integer> dpcTimeoutSetting = gnl.getIntegerSetting("dbwt");
        Setting<Boolean> dpcDisabled = gnl.getBooleanSetting("dtm");
        // The setting holds seconds; for example a value of 300 gives 300000 ms, and a missing
        // value gives -1, which skips all scheduling below.
        long dpcTimeout = dpcTimeoutSetting.hasValue() ? dpcTimeoutSetting.getValue() * 1000 : -1;

        // Nothing is scheduled unless there is a non-negative timeout and dpcDisabled is present
        // and explicitly false.
        if (dpcTimeout < 0 || !dpcDisabled.hasValue() || dpcDisabled.getValue()) {
            return;
        }

        if (mClearKeyManager == null) {
            mClearKeyManager = new Runnable() {
                public void run() {
                    getKeyManager().unLoad();
                }
            };
        }

        // The earlier post is removed first so that repeated backgrounding does not queue several
        // unloads.
        mUIThreadHandler.removeCallbacks(mClearKeyManager);
        // unload the key manager once the timeout elapses
        mUIThreadHandler.postDelayed(mClearKeyManager, dpcTimeout);

        // The snackbar is skipped when the caller has not started an activity, or when the timeout
        // leaves no lead time. For example, 300000 ms shows the snackbar at 295000 ms and unloads
        // at 300000 ms, while 5000 ms only unloads.
        if (!caller.hasStartedActivity() || dpcTimeout <= MS_BEFORE_DPC_TIMEOUT) {
            return;
        }

        // show a snackbar offering to extend the session shortly before it expires
        lastActivity = caller;
        if (mCreateAndShowExtension == null) {
            mCreateAndShowExtension = new Runnable() {
                public void run() {
                    if (lastActivity != null) {
                        Intent i = new Intent(lastActivity, Snacktivity.class);
                        i.putExtra("action", SNACKBAR_ACTION);
                        i.putExtra("message", String.format(getString(R.string.YOUR_X_APP_SESSION_WILL_EXPIRE_SOON),
                                getString(R.string.APP_NAME)));
                        i.putExtra("button", getString(R.string.EXTEND));
                        i.putExtra("exit_animation", R.anim.fade_out);
                        ActivityOptions animations = ActivityOptions.makeCustomAnimation(lastActivity, R.anim.fade_in, R.anim.hold);
                        lastActivity.startActivity(i, animations.toBundle());
                    }
                }
            };
        }

        // when the extend broadcast is received, reset timers. unregister when
        // app returns to a foreground state
        if (mExtensionReceiver == null) {
            // The timeout is captured once, when the receiver is first built, and later
            // backgroundings reuse that receiver. An extension therefore restarts both timers with
            // that first value.
            final long dpcTimeout1 = dpcTimeout;
            mExtensionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (dpcTimeout1 != 0) {
                        // reset handlers
                        mUIThreadHandler.removeCallbacks(mClearKeyManager);
                        mUIThreadHandler.postDelayed(mClearKeyManager, dpcTimeout1);

                        mUIThreadHandler.removeCallbacks(mCreateAndShowExtension);
                        mUIThreadHandler.postDelayed(mCreateAndShowExtension, dpcTimeout1 - MS_BEFORE_DPC_TIMEOUT);
                    }
                }
            };
        }
        // Registered on every qualifying backgrounding and unregistered in clearDPCTimeoutState,
        // which runs on foreground and in onDestroy.
        LocalBroadcastManager.getInstance(lastActivity).registerReceiver(mExtensionReceiver,
                new IntentFilter(SNACKBAR_ACTION));

        mUIThreadHandler.removeCallbacks(mCreateAndShowExtension);
        // The snackbar runnable is posted once, MS_BEFORE_DPC_TIMEOUT before the unload, after any
        // earlier copy is removed.
        mUIThreadHandler.postDelayed(mCreateAndShowExtension, dpcTimeout - MS_BEFORE_DPC_TIMEOUT);
    }

    protected void bringToForeground() {
        // Mirrors sendToBackground: it resumes the reconcile service, network manager and
        // reconciler, then cancels the pending unload, snackbar and extension receiver.
        ReconcilerService.bringToForeground(this);
        if (networkManager != null) {
            networkManager.onResume();
        }
        this.startReconciler();
        clearDPCTimeoutState();
    }

    private void clearDPCTimeoutState() {
        // Null checks are needed because these members only exist after a backgrounding that
        // reached the point where each one is created.
        if (mClearKeyManager != null) {
            mUIThreadHandler.removeCallbacks(mClearKeyManager);
        }
        if (mCreateAndShowExtension != null) {
            mUIThreadHandler.removeCallbacks(mCreateAndShowExtension);
        }
        if (lastActivity != null && mExtensionReceiver != null) {
            LocalBroadcastManager.getInstance(lastActivity).unregisterReceiver(mExtensionReceiver);
        }
    }

    /**
     * Saves config in database if it's changed, and does UI updates if necessary based on config changes.
     * 
     * @return true if config has actually been changed and saved
     */
    public boolean saveConfig() {
        // Stays null if the stored string does not parse. In that case the save can still happen,
        // but updateAfterConfigChange is skipped.
        JSONObject oldConfig = null;

        try {
            oldConfig = new JSONObject(getPreferencesDB().getConfigurationString());
        } catch (JSONException ignored) {
        }

        // Returns false without writing when the in-memory config matches the stored one.
        if (!getConfigObject().isConfigChanged(oldConfig)) {
            return false;
        }

        boolean result = getPreferencesDB().saveChanges();
        if (result && oldConfig != null) {
            updateAfterConfigChange(oldConfig);
        }

        return result;
    }

    /**
     * Update the application after the configuration is changed.
     * 
     * @param oldConfig
     *            the old configuration settings in JSON format.
     */
    public void updateAfterConfigChange(JSONObject oldConfig) {
        // When caches are cleared, clearCaches restarts the reconciler itself, but only if a
        // transport exists.
        subscriptionsInfo = null;
        if (getConfigObject().shouldClearCaches(oldConfig)) {
            clearCaches();
        } else {
            startReconciler();
        }

        JSONObject newConfig = getConfigObject().getJson();
        try {
            // Compares the "nt" value under "gnl" in the old and new JSON. If either is missing,
            // the JSONException is swallowed and the HTTP params stay as they are, while the steps
            // after the try still run.
            int currentTimeout = oldConfig.getJSONObject("gnl").getInt("nt");
            int netTimeout = newConfig.getJSONObject("gnl").getInt("nt");
            if (netTimeout != currentTimeout) {
                this.getHttpClientMgr().updateHttpParams(netTimeout);
            }
        } catch (JSONException e) {

        }
        // Starts, keeps or stops the network manager to match the new config.
        startNetworkMonitoringIfEnabled();

        MLog.setLevel(getConfigObject().getLoggingLevel().getValue());

        transport.onConfigChanged(oldConfig, newConfig);

        // Other components hear about a folder-caching change only through this local
        // "FolderCachingChanged" broadcast.
        if (getConfigObject().isFolderCachingChanged(oldConfig)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("FolderCachingChanged"));
        }
    }

    /**
     * Clear all cache files and update app to re-download all files.
     */
    public void clearCaches() {
        // Without a transport nothing happens, and the reconciler is not restarted either.
        if (transport != null) {
            transport.clearCaches();
            startReconciler();
        }
    }

    /**
     * Returns an instance of MSTRSecurityHandler
     */
    public MSTRSecurityHandler getSecurityHandler() {
        return mSecurityHandler;
    }

    /**
     * Initializes the mSecurityHandler member varible
     */
    public void initializeSecurityHandler() {
        mSecurityHandler = new MSTRSecurityHandler();
    }

    /**
     * Method tells whether third party proxy is enabled in this application context or not. Default implementation in
     * MstrApplication returns false (disabled). Override this to provide specific functionality on other platforms.
     */
    public boolean isThirdPartyProxyEnabled() {
        return false;
    }

    private void openContainer() {
        // Opens the tag container; run() executes it on the calling thread.
        Thread lThread = new Thread(new Runnable() {
            public void run() {
                Commander.openTagContainer(getContext());
            }
        });
        lThread.run();
    }

    /**
     * Returns the memory class of the application.
     */
    public static int getMemoryClass() {
        // Computed once per process from the VM heap limit in MB; for example, a maxMemory of
        // 268435456 bytes gives 256.
        if (MEMORY_CLASS < 0) {
            MEMORY_CLASS = (int) ((Runtime.getRuntime().maxMemory()) / (1024 * 1024));
        }

        return MEMORY_CLASS;
    }

    /**
     * Initialize the key manager and network components on an AsyncTask so that this work is kept off the UI thread.
     */
    private void initializeDiskObjectsOnBackgroundThread() {
        // doInBackground runs on a worker thread and onPostExecute on the main thread. Until the
        // task finishes, mKeyManager and mDBManager are null, and config lookups return null.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mKeyManager = new MSTRKeyManager(MstrApplication.this);

                // Under any framework other than Default, network and DB components are not set up
                // here and no ready broadcast is sent. Other code is then expected to call
                // initializeNetworkComponents and setDiskObjectsInitialized.
                if (getSecurityHandler().SecurityFramework() == SecurityFramework.Default) {
                    initializeNetworkComponents();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (getSecurityHandler().SecurityFramework() == SecurityFramework.Default) {
                    LocalBroadcastManager.getInstance(MstrApplication.this).sendBroadcast(
                            new Intent(ACTION_MSTR_DISKOBJECTS_READY));
                    diskObjectsInitialized = true;
                }
            }
        }.execute();
    }

    public void initializeNetworkComponents() {
        // Order matters: the HTTP client manager must exist before its timeout is set from the DB
        // manager, and the DB manager must be initialized before config is read.
        this.initializeHttpClientManager(true);
        this.initializeWebViewManager();

        // get config, create DB folders, etc.
        mDBManager = new MstrDBManager(mAppContext);
        mDBManager.init();

        mHttpClientMgr.setNetworkTimeout(mDBManager.getNetworkTimeout());
        MobileConfig config = getConfigObject();
        if (config != null) {
            MLog.setLevel(config.getLoggingLevel().getValue());
        }
    }

    public void setDiskObjectsInitialized(boolean initialized) {
        diskObjectsInitialized = initialized;
    }

    public boolean areDiskObjectsInitialized() {
        return diskObjectsInitialized;
    }

    /**
     * Returns an application context.
     */
    public Context getContext() {
        return mAppContext;
    }

    /**
     * Initialize HTTP client manager.
     */
    public void initializeHttpClientManager(boolean bootstrap) {
        // createHttpClientManager is the override point, so subclasses can swap the implementation
        // while this method stays the single place that stores it.
        mHttpClientMgr = createHttpClientManager(bootstrap);

        Log.i(TAG, "Created HTTP client manager");
    }

    /**
     * Initialize WebView manager.
     */
    public void initializeWebViewManager() {
        mWebViewMgr = createWebViewManager();
        mWebViewMgr.initializeWebViewManager();

        Log.i(TAG, "Created WebView manager");
    }

    /**
     * Creates an instance of HttpClientManager. To be overridden by applications that wish to override the client
     * manager with their own implementation.
     */
    public HttpClientManager createHttpClientManager(boolean bootstrap) {
        return new HttpClientManager(this, bootstrap);
    }

    /**
     * Creates an instance of WebViewManager.
     */
    protected WebViewManager createWebViewManager() {
        return new WebViewManager();
    }

    /**
     * @return the devCfg
     */
    public Configuration getDevCfg() {
        return mDevCfg;
    }

    /**
     * @return the mKeyManager
     */
    public MSTRKeyManager getKeyManager() {
        return mKeyManager;
    }

    /**
     * @return the mDBManager
     */
    public MstrDBManager getDBManager() {
        return mDBManager;
    }

    /**
     * Return the preferences DB adapter
     * 
     * @return null if the DB manager is not initialized
     */
    public PreferencesDBAdapter getPreferencesDB() {
        // Null until initializeNetworkComponents has created the DB manager.
        return mDBManager == null ? null : mDBManager.getPreferencesDB();
    }

    /**
     * Return the MSTR configuration settings, if it is available.
     * 
     * @return null if db is not ready or config is not available.
     */
    public MobileConfig getConfigObject() {
        PreferencesDBAdapter db = this.getPreferencesDB();
        if (db == null) {
            Log.d(TAG, "MstrApplication:getConfigObject - no configuration is available, returned NULL");
        }
        // Logs and returns null before the DB is ready, so callers of this method must handle
        // null.
        return db != null ? db.getConfigObject() : null;
    }

    /**
     * Set the task servlet name
     * 
     * @param name
     */
    public void setTaskServletName(String name) {
        // Saved sessions are cleared before the servlet name changes, and the reconciler is
        // restarted so it works against the new name.
        SessionManager.getInstance().cleanSavedSessions();
        this.getPreferencesDB().setTaskServletName(name);
        startReconciler();

    }

    /**
     * @return the mHttpClientMgr
     */
    public HttpClientManager getHttpClientMgr() {
        return mHttpClientMgr;
    }

    public boolean useBinaryFormat() {
        // Defaults to binary format (true) while the DB manager is missing or not yet initialized.
        return (mDBManager != null && mDBManager.isInitialized()) ? mDBManager.getPreferencesDB().useBinaryFormat()
                : true;
    }

    public void setBinaryFormat(boolean value) {
        this.getPreferencesDB().setBinaryMode(value);
    }

    public MstrMobilePasswordSettings getPasswordSettings() {
        // Returns null when either the preferences DB or its config object is unavailable.
        MstrMobilePasswordSettings results = null;
        PreferencesDBAdapter prefs = getPreferencesDB();
        if (prefs != null) {
            MobileConfig cfg = prefs.getConfigObject();
            if (cfg != null) {
                results = cfg.getPasswordSettings();
            } else {
                results = null;
            }
        }
        return results;
    }

    public boolean isTablet() {
        // not caching, the value is cached in Android SDK
        return getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    public void setLastStopped(MSTRNonStartupBaseActivity caller) {
        // Only a stop of the recorded foreground activity sends the app to the background. If
        // another activity has already called setForeground, stopping the previous one is ignored.
        MSTRNonStartupBaseActivity foreground = foregroundActivityReference != null ? foregroundActivityReference.get()
                : null;
        if (caller == foreground) {
            isInBackground = true;
            sendToBackground(caller);
        }
    }

    public void setForeground(MSTRNonStartupBaseActivity foreground) {
        // bringToForeground runs only on a real transition out of the background; switching
        // between foreground activities just replaces the reference.
        foregroundActivityReference = new WeakReference<>(foreground);
        if (isInBackground) {
            bringToForeground();
        }
        isInBackground = false;
    }

    /**
     * If should show the lock screen
     */
    public boolean shouldShowDPC() {
        // The DPC is shown when the general settings are not in test mode and the key manager has
        // no keys loaded.
        return !(getConfigObject().getGeneralSettingsObj().isTestMode()) && !(mKeyManager.isLoaded());
    }

    public MstrNetworkManager getNetworkManager() {
        return networkManager;
    }

    public void startNetworkMonitoringIfEnabled() {
        MobileConfig config = getConfigObject();
        // Monitoring is on when "mns" is absent, because the default is true. An existing manager
        // is kept rather than started again, and turning it off destroys the manager and clears
        // the field.
        if (config.getGeneralSettingsObj().optBoolean("mns", true)) {
            if (networkManager == null) {
                networkManager = new MstrNetworkManager(this);
                networkManager.onStart();
            }
        } else if (networkManager != null) {
            networkManager.onDestroy();
            networkManager = null;
        }
    }

    public boolean isOfflineMode() {
        MobileConfig config = getConfigObject();
        // Reports online mode (false) when no config is available.
        return config != null ? config.getGeneralSettingsObj().isOfflineMode() : false;
    }

    public void setOfflineMode(boolean offline) {
        // Does nothing if the value is unchanged. Otherwise it persists the change and notifies
        // the connectivity listeners, whose isAppOnline result depends on it.
        if (isOfflineMode() != offline) {
            getConfigObject().getGeneralSettingsObj().setIsOfflineMode(offline);
            getPreferencesDB().saveChanges();
            notifyNetworkConnectivityListeners();
        }
    }

    public void toggleOfflineMode() {
        setOfflineMode(!isOfflineMode());
    }

    public JSONObject getSubscriptionsInfo() {
        // Fetched lazily from the transport. A fetch or parse failure leaves the field null, so
        // the next call tries again.
        if (subscriptionsInfo == null && transport != null) {
            try {
                subscriptionsInfo = new JSONObject(transport.getSubscriptionListJSON());
            } catch (Exception ignored) {
            }
        }
        return subscriptionsInfo;
    }

    /**
     * @return the mWebViewMgr
     */
    public WebViewManager getWebViewManager() {
        return mWebViewMgr;
    }

    /**
     * Return the needUpdateConfigWhenResume flag
     */
    public boolean needUpdateConfigWhenResume() {
        // The flag is only stored here and does nothing on its own; other code reads it when the
        // app resumes.
        return needUpdateConfigWhenResume;
    }

    /**
     * Set the need update config flag
     *
     * @param needUpdate
     */
    public void setNeedUpdateConfigWhenResume(boolean needUpdate) {
        needUpdateConfigWhenResume = needUpdate;
    }

}
