/*
 * Gates app launch behind a passcode and configuration check before handing off to
 * NativeMainActivity. It waits for the application's disk objects (the "mstrDiskObjectsReady"
 * broadcast), then SetStoreState picks a GuiState in the background and render either shows a
 * passcode fragment or starts launchMainTask. Each passcode fragment reports back through
 * onDPCFragmentCompletion, which moves guiState on and renders again. Intents whose data uses the
 * app's external URL scheme either forward a notification event to the main activity or fetch a
 * new mobile configuration, with optional confirmation and credential dialogs. The shared fields
 * guiState, mPendingIntent, launchMainTask, mainCanceled and isIntentForNewConfig carry the
 * outcome between the background tasks, dialog callbacks and startMainActivity.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.MstrDBManager;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.infrastructure.gcm.AlertNotificationCancelledReceiver;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileGeneralSettings;
import com.ralrerix.android.model.config.MstrMobilePasswordSettings;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.fragment.DPCCreateFragment;
import com.ralrerix.android.ui.fragment.DPCEnterFragment;
import com.ralrerix.android.ui.fragment.DPCFragment;
import com.ralrerix.android.ui.view.DummyTinyViewForGettingInfo;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.GooglePlayServicesUtils;
import com.ralrerix.android.utils.MSTRFeature;
import com.ralrerix.android.utils.MSTRKeyManager;
import com.ralrerix.android.utils.MstrWebEvents;
import com.ralrerix.android.utils.SynchronousRequestUtils;
import com.ralrerix.android.websdk.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Acts as the listener for both passcode fragments, so each fragment completion drives the next
 * step of the guiState machine.
 */
public class MstrStartupActivity extends Activity implements DPCFragment.DPCFragmentListener
{
    /**
     * These extras are tested with hasExtra, so only their presence matters;
     * EXTRA_MAIN_ALREADY_INITIALIZED is instead read as a boolean in render.
     */
    public static final String EXTRA_RESETTING_DPC = "resettingFromSettings";
    public static final String EXTRA_RESETTING_DPC_AFTER_EXPIRY = "resettingAfterExpiry";
    public static final String EXTRA_DPC_NON_REUSE_NOT_SATISFIED = "dpcNonReuseNotSatisfied";
    public static final String EXTRA_MAIN_ALREADY_INITIALIZED = "mainAlreadyInitialized";
    /**
     * Put on the main activity intent only when a configuration was just reloaded; OLD_CONFIG
     * carries the configuration string captured before the new one was applied, or an empty string
     * if there was none.
     */
    public static final String LOADING_CONFIG = "fromConfiguration";
    public static final String OLD_CONFIG = "oldConfig";

    /**
     * The same storage type is used when loading the "mstrKeys" store and when building the enter
     * fragment, so both read the same files.
     */
    private static final MSTRKeyManager.StoreType CURRENT_STORAGE_TYPE = MSTRKeyManager.StoreType.SQLCIPHER;

    /**
     * Decides what render shows. SetStoreState writes it on a worker thread, while fragment
     * callbacks and back presses write it on the UI thread.
     */
    private GuiState guiState = GuiState.NO_GUI;
    /**
     * Both fragments are created lazily in render and then reused; createFrag is set back to null
     * to force a fresh create fragment after a reuse rejection.
     */
    private DPCEnterFragment enterFrag;
    private DPCCreateFragment createFrag;
    private MSTRKeyManager km;
    private MstrDBManager mDBManager;

    /**
     * Registered only when disk objects were not ready in onCreate; otherwise it stays null.
     */
    private BroadcastReceiver diskObjectReceiver = null;

    /**
     * Computed by isNewConfig. When true, render may start main even without an initialized key
     * store, and loadMobileConfiguration may reset the databases to defaults.
     */
    private boolean isIntentForNewConfig;
    /**
     * Set once the stored passcode no longer meets the current requirements, so back cannot skip
     * creating a compliant passcode.
     */
    private boolean disableBackButton;
    /**
     * Set when the user backs out. Both startMainActivity() and handleMobileURI check it, so no
     * main activity is started afterwards.
     */
    private boolean mainCanceled;
    /**
     * True when DPC is enabled but no "mstrKeys" files exist yet. It is captured in
     * startRenderOrDPC and later consulted before resetting databases.
     */
    private boolean isDPCAndPasscodeNotset = false;

    /**
     * Built by startMainActivity(boolean). When it is non-null, launchMain skips all URI handling
     * and starts it directly, which is how launch resumes after a passcode detour.
     * resetStateOnNewIntent clears it.
     */
    private Intent mPendingIntent;
    /**
     * Only the most recently created task counts as current. launchMain compares its own task
     * against this field to drop stale runs.
     */
    private AsyncTask<Void, Void, Void> launchMainTask;
    /**
     * Replaced on each early onNewIntent so that only the latest pending intent is handled once
     * disk objects are ready.
     */
    private BroadcastReceiver broadcastReceiverNewIntent;

    /**
     * Snapshot of the intent taken in launchMain. Its extras and action are copied into the main
     * intent, and it is passed along with a configuration load.
     */
    private Intent mIntent;
    /**
     * Text of the configuration before a reload, forwarded as OLD_CONFIG.
     */
    String mOldConfig;
    /**
     * Read from resources in onCreate before any URI check compares against it.
     */
    String mExternalUriScheme;

    private static final String TAG = "MstrStartup";

    private static final String URI_PARAM_NAME_URL = "url";
    private static final String ENCODING_UTF8 = "UTF8";

    /**
     * Kept in a field so that resetStateOnNewIntent can dismiss it when a different configuration
     * arrives.
     */
    private AlertDialog applyUrlDialog;
    /**
     * Built once and then reshown on later refusals instead of being recreated.
     */
    private AlertDialog notAllowExternalUrlDialog;

    /**
     * GET_OLD shows the enter fragment, and GET_NEW and CONFIRM_NEW use the create fragment.
     * NO_GUI means no passcode UI, so render finishes this activity or launches main.
     */
    private enum GuiState
    {
        NO_GUI,
        GET_OLD,
        GET_NEW,
        CONFIRM_NEW
    }

    /*
     * Lifecycle Callbacks
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Logged before super.onCreate so the lifecycle trace starts at the earliest point.
        MSTRNonStartupBaseActivity.logLifecycle("onCreate", this);

        super.onCreate(savedInstanceState);
        // The security framework is initialized first because the later feature checks in
        // launchMain go through the same security handler.
        MstrApplication.getInstance().getSecurityHandler().initializeSecurityFramework(this);
        // A weak reference lets the application point to the newest startup instance without
        // keeping it alive; launchMain finishes any instance that is no longer the one referenced.
        getMstrApp().setMstrStartupActivity(new WeakReference<>(this));

        // trigger the finish event when the activity intent is recreated
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // A launcher MAIN intent reaching an instance that is not the task root means other
            // activities already sit below it in the task, so finishing returns to them instead of
            // rerunning startup.
            finish();
            return;
        }

        // Needed by isMstrProtocolURI, which postInitialization reaches through isNewConfig.
        mExternalUriScheme = getString(R.string.external_url_scheme);
        setContentView(R.layout.dpc);
        // Add custom fonts
        Typeface tf = Typeface.createFromAsset(getAssets(), "MyriadPro-Light.otf");

        // Copyright Text - centered
        TextView copyRightText = (TextView)this.findViewById(R.id.splashCopyright);
        copyRightText.setTypeface(tf);

        // Legal text - left
        TextView legalText = (TextView)this.findViewById(R.id.splashLegal);
        legalText.setTypeface(tf);

        // Status message
        TextView statMessage = (TextView)this.findViewById(R.id.status_msg);
        statMessage.setTypeface(tf);

        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String copyrightYear2015 = "2015";
        // Only the literal "2015" in the resource text is replaced, for example with the current
        // year from Calendar; if the text lacks that literal, it is shown unchanged.
        copyRightText.setText(getString(R.string.SPLASH_COPYRIGHT).replace(copyrightYear2015, currentYear));

        // Allocate our own dummy view to get info about the device and display
        DummyTinyViewForGettingInfo dummyv = new DummyTinyViewForGettingInfo(this, null);
        // The application reference is assigned before the view is attached, so it is available as
        // soon as the view joins the hierarchy.
        dummyv.myApplication = getMstrApp();
        // A 1x1 size keeps the helper view practically invisible on the splash screen.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
        this.addContentView(dummyv, lp);

        // postInitialization reads the key and database managers from the application, so it must
        // wait until disk objects are ready; otherwise it runs from the local broadcast.
        if (getMstrApp().areDiskObjectsInitialized())
        {
            postInitialization();
        }
        else
        {
            diskObjectReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    postInitialization();
                }
            };

            // This is the same action onNewIntent listens for, so both paths resume on one signal.
            IntentFilter filter = new IntentFilter("mstrDiskObjectsReady");
            LocalBroadcastManager.getInstance(this).registerReceiver(diskObjectReceiver, filter);
        }

        // Runs whether or not initialization has completed, because it only needs the launch
        // intent.
        removeAlertEventsIfExisting();
    }

    /**
     * Forwards an "alertEvents" extra unchanged to AlertNotificationCancelledReceiver as an
     * explicit broadcast; an intent without that extra sends nothing.
     */
    private void removeAlertEventsIfExisting() {
        String eventList = getIntent().getStringExtra("alertEvents");

        if (eventList != null) {
            Intent intent = new Intent(this, AlertNotificationCancelledReceiver.class);
            intent.putExtra("alertEvents", eventList);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause()
    {
        MSTRNonStartupBaseActivity.logLifecycle("onPause", this);

        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        MSTRNonStartupBaseActivity.logLifecycle("onRestart", this);

        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        MSTRNonStartupBaseActivity.logLifecycle("onResume", this);

        super.onResume();
    }

    @Override
    protected void onStop()
    {
        MSTRNonStartupBaseActivity.logLifecycle("onStop", this);

        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        MSTRNonStartupBaseActivity.logLifecycle("onBackPressed", this);

        // if we were confirming a new pass code and backed out, go back to getting a new one

        if (guiState == GuiState.CONFIRM_NEW)
        {
            // guiState is moved back before the default back handling, so a later render shows the
            // create step again.
            setGUIState(GuiState.GET_NEW);
            super.onBackPressed();
        }

        // normal back
        else if (isResettingDPC())
        {
            // don't cancel the main thread task when resetting from settings passcode change
            super.onBackPressed();
        }
        else if (disableBackButton || isResettingDPCAfterExpiry())
        {
            // Back is refused while a compliant passcode must be created, or while resetting after
            // expiry; only a toast is shown and nothing changes.
            Toast.makeText(this.getApplicationContext(), R.string.err_passcode_back_disabled, Toast.LENGTH_LONG).show();
        }
        else
        {
            // if we back, we cancel the launch task and leave
            mainCanceled = true;
            if (launchMainTask != null)
            {
                // Cancelling with interruption marks the task cancelled, which makes launchMain
                // return early at its current-task check.
                launchMainTask.cancel(true);
            }
            // Closes this activity and the ones below it that share its affinity, so the app exits
            // instead of returning to a half-started state.
            finishAffinity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A final copy is needed so the anonymous receiver below can capture this particular
        // intent.
        final Intent newIntent = intent;

        MSTRNonStartupBaseActivity.logLifecycle("onNewIntent", this);

        super.onNewIntent(intent);

        if (!getMstrApp().areDiskObjectsInitialized())
        {
            if (broadcastReceiverNewIntent != null)
            {
                // The earlier receiver is dropped so that only the most recent intent is processed
                // once disk objects become ready.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverNewIntent);
            }

            broadcastReceiverNewIntent = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    postOnNewIntent(newIntent);
                }
            };

            IntentFilter filter = new IntentFilter("mstrDiskObjectsReady");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverNewIntent, filter);
        }
        else
        {
            postOnNewIntent(intent);
        }
    }

    /**
     * setIntent must come first because isNewConfig and the later checks read getIntent(). An
     * intent for the same configuration only replaces the intent and leaves the state and UI as
     * they are.
     */
    private void postOnNewIntent(Intent intent)
    {
        // keep the new intent as the current one
        setIntent(intent);

        // reset the state of this activity
        // but we still need to check isNewConfig(), don't reset state if it's the same config
        isIntentForNewConfig = isNewConfig();
        if (isIntentForNewConfig)
        {
            resetStateOnNewIntent();
            // change the state
            startRenderOrDPC();
        }
    }

    /**
     * Tears down the visible passcode UI and the pending launch so a new configuration starts from
     * NO_GUI. commitAllowingStateLoss avoids an exception if state was already saved.
     */
    private void resetStateOnNewIntent()
    {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.dpc_fragment_container);
        if (fragment != null)
        {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        findViewById(R.id.dpc_alignment).setVisibility(View.INVISIBLE);
        if (applyUrlDialog != null && applyUrlDialog.isShowing())
        {
            applyUrlDialog.dismiss();
        }

        guiState = GuiState.NO_GUI;
        mPendingIntent = null;
    }

    @Override
    protected void onDestroy()
    {
        // Both receivers are unregistered here regardless of which of them was registered.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(diskObjectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverNewIntent);
    }

    /**
     * Set the DPC state
     */
    @Override
    public void onDPCFragmentCompletion(JSONObject response)
    {
        // GET_NEW always moves on to CONFIRM_NEW, since the response is not read in that case.
        // GET_OLD moves on only on a "success" response, and a failed old passcode exits the app.
        // NO_GUI only logs.
        switch (guiState) {
            case GET_NEW:
                //Get a new pass code
                guiState = GuiState.CONFIRM_NEW;
                break;

            case GET_OLD:
                //Get old pass code
                if (response.optBoolean("success", false)) {
                    // During a reset, a correct old passcode leads to choosing a new one instead
                    // of checking the stored requirements.
                    if (isResettingDPC() || isResettingDPCAfterExpiry()) {
                        guiState = GuiState.GET_NEW;
                    } else {
                        setStateIfLoaded();
                    }
                } else {
                    finishAffinity();
                }
                break;

            case CONFIRM_NEW:
                //confirm new passcode was entered
                if (isDPCNonReuseNotSatisfied()) {
                    // When the new passcode broke the non-reuse rule, the extra is consumed and
                    // createFrag is cleared, so render builds a fresh create fragment and the loop
                    // runs once more.
                    getIntent().removeExtra(EXTRA_DPC_NON_REUSE_NOT_SATISFIED);
                    guiState = GuiState.GET_NEW;
                    createFrag = null;
                } else {
                    if (isResettingDPC()) {
                        // The reset extras are removed so that setStateIfLoaded and later back
                        // presses no longer treat this as a reset; only one of the two is removed.
                        getIntent().removeExtra(EXTRA_RESETTING_DPC);
                    } else if (isResettingDPCAfterExpiry()) {
                        getIntent().removeExtra(EXTRA_RESETTING_DPC_AFTER_EXPIRY);
                    }
                    setStateIfLoaded();
                }
                break;

            case NO_GUI:
                //do nothing in this state
                Log.e(TAG, "Incorrect state: MstrStartupActvity.onDPCStateComplete");
                break;
        }

        // render changes fragments and views, so it is posted to the UI thread whichever thread
        // delivered the completion.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MstrStartupActivity.this.render();
            }
        });
    }

    /*
     * State DPC State Transitions
     */

    private void postInitialization()
    {
        // Both managers must be set before startRenderOrDPC, isNewConfig and every later step that
        // uses them.
        km = getMstrApp().getKeyManager();
        mDBManager = getMstrApp().getDBManager();
        isIntentForNewConfig = isNewConfig();
        startRenderOrDPC();
    }

    private void startRenderOrDPC()
    {
        // trigger rendering of DPC views
        isDPCAndPasscodeNotset = mDBManager.isDPCEnabled() && !km.areAnyManagerFilesFound("mstrKeys");

        // For a new configuration with DPC enabled, render runs with the current guiState. After a
        // reset that is NO_GUI, so launchMainTask starts even if the key store is not initialized.
        if (isIntentForNewConfig && mDBManager.isDPCEnabled())
        {
            //if we are going to be reloading config
            // render without checking isLoaded, reloading the settings should clear the fragments, so we shouldn't be able to do anything, even if loaded
            render();
        }
        else
        {
            // Runs on the thread pool rather than the default serial executor, so it does not wait
            // behind a running launchMainTask.
            new SetStoreState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Reads the "url" parameter from the intent data, then "configurationID" from that URL's own
     * query, and compares it with the stored ID. For example, stored "A" and new "B" give true,
     * and "A" and "A" give false. A missing url parameter, a malformed URL or a non-config intent
     * gives false. A missing configurationID compares as null, which is unequal to any stored ID.
     */
    private boolean isNewConfig()
    {
        boolean result = false;
        if (isMobileConfigViewIntent())
        {
            final String url = SynchronousRequestUtils.findParam(
                    SynchronousRequestUtils.getUriParams(getIntent().getDataString()), URI_PARAM_NAME_URL);
            if (url == null) return result;
            try
            {
                // Get the configuration id from the new configuration
                URI uri = new URI(url);
                List<NameValuePair> params = URLEncodedUtils.parse(uri, ENCODING_UTF8);
                String newConfigID = SynchronousRequestUtils.findParam(params, "configurationID");

                boolean ret = !mDBManager.getConfigID().equals(newConfigID);
                if (ret)
                {
                    Debug.LogConfiguration(TAG, "Old configID=" + mDBManager.getConfigID());
                    Debug.LogConfiguration(TAG, "New configID=" + newConfigID);
                }
                return ret;
            }
            catch (URISyntaxException e)
            {
                Log.w(TAG, "URISyntaxException: " + url, e);
            }
        }
        return result;
    }

    /**
     * Simple set guiState method
     *
     * @param newState - new state
     */
    private void setGUIState(GuiState newState)
    {
        guiState = newState;
    }

    /**
     * Passing null removes the passcode, and the database reverts to DEFAULT_DB_PASSWORD.
     * Otherwise the passcode is changed first and the database password is then read back from km.
     */
    private void updateAfterPasscodeChange(String newPasscode)
    {
        km.changePasscode(newPasscode);
        mDBManager.changePasscode(newPasscode != null ? km.getDatabasePassword() : MstrDBManager.DEFAULT_DB_PASSWORD);
    }

    /**
     * Tries to load the key store into memory
     * Deletes all files if the key store is corrupt
     *
     * @param password passcode to attempt to load with
     * @return true if the keystore was loaded, false if not
     */
    private boolean loadFromDiskAndExitIfEOF(String password)
    {
        // Returns true only when loadFromDisk reports success. On EOFException the store files
        // under "mstrKeys" are unloaded and deleted, and the error dialog closes the app when
        // dismissed. Any other IOException is only logged, and the result stays false.
        boolean loaded = false;
        //attempt to load key store, warn of key store corruption, try to recreate key store
        try
        {
            loaded = km.loadFromDisk(CURRENT_STORAGE_TYPE, "mstrKeys", password);
        }
        catch (EOFException e)
        {
            // key table is corrupt, delete keystore and exit
            showErrorDialog("KeyStore corrupt. Removing", getFinishDialog());
            km.unLoad();
            km.deleteAllManagerFiles("mstrKeys");

        }
        catch (IOException ex)
        {
            Log.d(TAG, "Failed to load keystore from disk: " + ex.getMessage(), ex);
        }

        return loaded;
    }

    /**
     * Checks whether the intent data uses the external url scheme of the app
     */
    private boolean isMstrProtocolURI(Intent intent)
    {
        boolean ret = false;
        if (intent != null)
        {
            Uri data = intent.getData();
            if (data != null)
                ret = mExternalUriScheme.equals(intent.getData().getScheme());
        }
        return ret;
    }

    //for mobile notification
    private boolean isMobileURI(List<NameValuePair> uriParams)
    {
        return SynchronousRequestUtils.findParam(uriParams, "evt") != null;
    }

    /**
     * Calls the Main Activity or warns the user that an error has occurred
     */
    private void launchMain(AsyncTask<Void, Void, Void> task)
    {
        if(km.isInitialized()) {
            // Preferences can only be opened once the key store is initialized; otherwise database
            // setup is left for after the passcode flow.
            initializeDatabases();
        }

        getMstrApp().initializeHttpClientManager(false);

        // This path runs when render starts main again after the passcode detour that
        // startMainActivity(boolean) began; the stored intent is used and URI handling is skipped.
        if (mPendingIntent != null) {
            startMainActivity();
            return;
        }

        mIntent = getIntent();
        boolean startMain = true;
        boolean configChanged = false;
        boolean allowExternalUrl = MstrApplication.getInstance().
                getSecurityHandler().isFeatureAvailable(MSTRFeature.ExternalUrl);
        boolean allowApplyUrl = MstrApplication.getInstance().
                getSecurityHandler().isFeatureAvailable(MSTRFeature.ApplyUrl);
        // A configuration URL supplied through restrictions bypasses both feature checks.
        if (mIntent.getBooleanExtra("ConfigurationURLFromRestrictions", false)) {
            allowExternalUrl = true;
            allowApplyUrl = true;
        }

        // The refusal dialog is built lazily on the UI thread; its OK button continues into main
        // without a configuration change, so the URI is simply ignored.
        Runnable notAllowExternalUrlDialogRunnable = new Runnable() {
            @Override
            public void run() {
                if (MstrStartupActivity.this.notAllowExternalUrlDialog == null) {
                    MstrStartupActivity.this.notAllowExternalUrlDialog = new AlertDialog.Builder(
                            MstrStartupActivity.this).create();
                    MstrStartupActivity.this.notAllowExternalUrlDialog.setMessage(getResources().getString(
                            R.string.FEATURE_NOT_AVAILABLE_MSG));

                    MstrStartupActivity.this.notAllowExternalUrlDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            MstrStartupActivity.this.getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    MstrStartupActivity.this.startMainActivity(false);
                                }
                            });
                    MstrStartupActivity.this.notAllowExternalUrlDialog.setCanceledOnTouchOutside(false);

                }
                MstrStartupActivity.this.notAllowExternalUrlDialog.show();
            }

        };

        if (mIntent != null && isMstrProtocolURI(mIntent))
        {
            //change parsing to support utf-8 format
            List<NameValuePair> uriParams = SynchronousRequestUtils.getUriParams(mIntent.getDataString());

            // Data with the app scheme but no parsable parameters needs both features to be
            // allowed; if both are, startMain stays true and main starts without a configuration
            // change.
            if (uriParams == null) {
                if (!allowApplyUrl || !allowExternalUrl) {
                    runOnUiThread(notAllowExternalUrlDialogRunnable);
                    return;
                }
            }
            else {

                if (isMobileURI(uriParams)) {
                    // mobile notification
                    if (!allowExternalUrl) {
                        runOnUiThread(notAllowExternalUrlDialogRunnable);
                        return;
                    }
                    // When handleMobileURI returns true it has already started main and finished
                    // this activity, so nothing more may start here.
                    if (!handleMobileURI(uriParams)) {
                        startMain =true;
                    } else {
                        startMain = false;
                    }
                } else if (isMobileConfigViewIntent()) {
                    // only the current, non-cancelled launch task may apply the configuration
                    if (task != launchMainTask || (task != null && task.isCancelled())) {
                        return;
                    }

                    // Stops an older startup activity from applying a configuration after a newer
                    // instance has registered itself with the application.
                    if (this != getMstrApp().getMstrStartupActivity().get())   //check to run most recent only
                    {
                        finish();
                        return;
                    }

                    if (!allowApplyUrl) {
                        runOnUiThread(notAllowExternalUrlDialogRunnable);
                        return;
                    }
                    // From here, main receives LOADING_CONFIG even when no URL is found and the
                    // flow falls through to startMainActivity(true).
                    configChanged = true;

                    MobileConfig config = ((MstrApplication)getApplication()).getConfigObject();
                    // Captured before any new configuration is applied so main can receive the
                    // previous state.
                    mOldConfig = (config != null) ? config.toString() : "";

                    final String mobileConfigURL = SynchronousRequestUtils.findParam(uriParams, URI_PARAM_NAME_URL);
                    if (mobileConfigURL != null && !isFinishing()) {
                        // The flow continues from the dialog or the credential prompt on the UI
                        // thread, so this task stops here.
                        showApplyUrlDialogIfNecessary(mobileConfigURL, uriParams);
                        return;
                    }
                }
            }

        }

        if (startMain)
            startMainActivity(configChanged);
    }

    /**
     * Runs on the UI thread. If the display_alert_when_applying_url flag is off, credentials are
     * checked immediately. Otherwise Yes goes on to checkServerCredentials, while No or cancel
     * start main without a configuration change.
     */
    private void showApplyUrlDialogIfNecessary(final String mobileConfigURL, final List<NameValuePair> uriParams)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getResources().getBoolean(R.bool.display_alert_when_applying_url))
                {
                    String message;
                    try
                    {
                        // The message names the target host. A malformed URL falls back to the
                        // generic confirmation text instead of failing.
                        message = String.format(getString(R.string.RECONFIG_APP_TO_SERVER_X_CONFIRM),
                                                new URL(mobileConfigURL).getHost());
                    }
                    catch (MalformedURLException e)
                    {
                        message = getString(R.string.RECONFIG_APP_CONFIRM);
                    }

                    applyUrlDialog = new AlertDialog.Builder(MstrStartupActivity.this).create();
                    applyUrlDialog.setMessage(message);
                    applyUrlDialog.setCanceledOnTouchOutside(false);
                    applyUrlDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.YES),
                            new android.content.DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    checkServerCredentials(mobileConfigURL, uriParams);
                                }
                            });
                    applyUrlDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.NO),
                            new android.content.DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // On Lollipop and later, declining clears all of
                                    // MSTRURLPreferences, but only when the stored
                                    // "AppliedConfigurationURL" equals this intent's data string;
                                    // the "default" marker means nothing was stored.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                        SharedPreferences mSharedPreferences = getSharedPreferences("MSTRURLPreferences", Context.MODE_PRIVATE);
                                        String appliedConfigurationURL = mSharedPreferences.getString("AppliedConfigurationURL", "default");
                                        String intentMSTRURL = getIntent().getDataString();
                                        if(!appliedConfigurationURL.equals("default") && intentMSTRURL != null && appliedConfigurationURL.equals(intentMSTRURL)){
                                            mSharedPreferences.edit().clear().commit();
                                        }
                                    }

                                    startMainActivity(false);
                                }
                            });

                    applyUrlDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            startMainActivity(false);
                        }
                    });

                    applyUrlDialog.show();
                    ((TextView)applyUrlDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
                else
                {
                    checkServerCredentials(mobileConfigURL, uriParams);
                }
            }
        });
    }

    /**
     * An "authMode" absent or equal to "1" loads the configuration directly; any other value, for
     * example "2", clears cached HTTP context for the host and asks for credentials first. A
     * malformed URL only logs and returns, so the status container stays visible and nothing is
     * started.
     */
    private void checkServerCredentials(String mobileConfigURL, final List<NameValuePair> uriParams)
    {
        findViewById(R.id.status_container).setVisibility(View.VISIBLE);

        // grab the auth mode
        String authMode = SynchronousRequestUtils.findParam(uriParams, "authMode");
        if (authMode != null && !"1".equals(authMode))
        {
            try
            {
                // forget any cached http context for the server
                URI uri = new URI(mobileConfigURL);
                SynchronousRequestUtils.forgetHttpContext(uri.getHost());
            }
            catch (URISyntaxException e)
            {
                Log.w(TAG, "URISyntaxException: " + getIntent().getDataString());
                return;
            }

            promptUserForCredentials(mobileConfigURL, authMode);
        }
        else
        {
            startLoadConfigTask(mobileConfigURL, null, uriParams);
        }
    }

    private void initializeDatabases()
    {
        initializePreferencesDB();
    }

    private void initializePreferencesDB()
    {
        // Returning early after encryption skips the password check and the update steps below for
        // this launch.
        final PreferencesDBAdapter db = mDBManager.getPreferencesDB();

        if (mDBManager.encryptPreferencesDBIfNecessary()) {
            return;
        }

        if (!db.passwordValid()) {
            // This throw leaves launchMain on the worker thread, so the rest of the launch does
            // not run.
            throw new SQLiteException("Password not valid");
        }

        // Runs in a fixed order: live update, newer configuration, DPC values, and only then the
        // temp storage copy, which is read from the updated configuration.
        db.checkForLiveUpdate();
        db.updateConfigIfNewerExists();
        db.updateDPCValuesIfNecessary();

        mDBManager.updateTempStorageFromConfig();
    }

    /**
     * Sets gui state depending on DPC enabled/disabled
     * If DPC is disabled it will reset the key store passcode
     * and render without a GUI
     * If DPC is enabled it will set state to create a new
     * passcode
     */
    private void setStateToCreateNew()
    {
        // Test mode counts as DPC disabled. A missing application object or missing password
        // settings also fall through to the key-file branches.
        if ((getMstrApp() != null) && (getMstrApp().getPasswordSettings() != null) && (!getMstrApp().getPasswordSettings().isTestMode()))
        {
            // DPC enabled
            setGUIState(GuiState.GET_NEW);
        }
        else if (km.isManagerFileFound())
        {
            // DPC disabled
            // key file was found, reset its passcode and the database password
            updateAfterPasscodeChange(null);
            setGUIState(GuiState.NO_GUI);
        }
        else
        {
            // no key file found and DPC is disabled, set GUI state
            setGUIState(GuiState.NO_GUI);
        }
    }

    /**
     * Returns boolean describing whether the current DPC state requires the user to create
     * a new passcode or not. If true, the user needs to enter a new pass code, otherwise
     * they can continue normally
     *
     * @return boolean
     */
    private boolean dpcStateHasChanged()
    {
        boolean hasChanged = true;
        MstrMobilePasswordSettings psEnc = km.getPasswordSettings();
        MstrMobilePasswordSettings psApp = getMstrApp().getPasswordSettings();

        //no stored settings, or the key store DPC mode differs from the current one
        if (psEnc == null || psEnc.isTestMode() ^ psApp.isTestMode())
            return hasChanged;

        //key store was NOT encrypted with DPC and DPC is still off
        else if (psApp.isTestMode())
            return !hasChanged;

        //key store was encrypted with DPC
        else
        {
            int psEncSize = psEnc.getMinSize();
            int psAppSize = psApp.getMinSize();

            boolean psAppRequiresNumeric = psApp.requiresNumeric();
            boolean psEncRequiresNumeric = psEnc.requiresNumeric();

            boolean psAppRequiresSpecial = psApp.requiresSpecial();
            boolean psEncRequiresSpecial = psEnc.requiresSpecial();

            boolean psAppRequiresCapital = psApp.requiresCapital();
            boolean psEncRequiresCapital = psEnc.requiresCapital();

            //if encrypted settings were at least as strict
            if ((psEncSize >= psAppSize) && !(!psEncRequiresNumeric & psAppRequiresNumeric) && !(!psEncRequiresSpecial & psAppRequiresSpecial) && !(psAppRequiresCapital & !psEncRequiresCapital))
            {
                return !hasChanged;
            }
            else
            {
                return hasChanged;
            }
        }
    }

    /**
     * Checks if DPC properties have changed
     * If they have not, it will either change
     * the state to get the users old passcode
     * or render the default UI
     */
    private void setStateIfLoaded()
    {
        if (dpcStateHasChanged())
        {
            //key store was encrypted with DPC and requirements have become more strict
            setStateToCreateNew();
            // Set even when setStateToCreateNew chose NO_GUI for test mode, so back stays disabled
            // for the rest of this activity.
            disableBackButton = true;
        }
        else if (isResettingDPC())
        {
            //key store was encrypted but reset was enabled
            setGUIState(GuiState.GET_OLD);
        }
        else
        {
            //key store was encrypted with DPC and requirements are as strict/less strict as current settings
            setGUIState(GuiState.NO_GUI);
        }
    }

    /**
     * Loads key store and calls setStateIfLoaded() or
     * sets state to GuiState.GET_OLD
     */
    private void setStateToLoad()
    {
        // A load with a null passcode is tried first; if it fails, the user is asked for the old
        // passcode.
        if (loadFromDiskAndExitIfEOF(null))
            setStateIfLoaded();
        else
            setGUIState(GuiState.GET_OLD);
    }


    /*
     * High Level UI Management
     */

    private void render()
    {
        // GET_NEW and GET_OLD show a fragment, creating it only once. NO_GUI finishes right away
        // when the extras say main already ran, or launches main only if the key store is
        // initialized or a new configuration is pending; otherwise it just logs.
        switch (guiState)
        {
            case GET_NEW:
                // get a new pass code
                if (createFrag == null)
                {
                    createFrag = new DPCCreateFragment(R.id.dpc_fragment_container);
                    createFrag.setDPCStateListener(this);
                }

                replaceFragment(createFrag);
                break;

            case GET_OLD:

                if (enterFrag == null)
                {
                    enterFrag = new DPCEnterFragment(CURRENT_STORAGE_TYPE);
                    enterFrag.setDPCStateListener(this);
                }

                replaceFragment(enterFrag);
                break;

            case NO_GUI:

                // main activity was already initialized, just close
                Bundle extrasBundle = getIntent().getExtras();
                if ((extrasBundle != null) && extrasBundle.getBoolean(EXTRA_MAIN_ALREADY_INITIALIZED))
                {
                    finish();
                }
                else if (km.isInitialized() || isIntentForNewConfig)
                {
                    // Cancelling the previous task makes it fail the current-task check in
                    // launchMain, so only one launch proceeds.
                    if (launchMainTask != null)
                        launchMainTask.cancel(true);

                    //only start main if certain conditions are met
                    launchMainTask = new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            launchMain(this);
                            return null;
                        }

                    };
                    // assigned before it runs, so that launchMain sees it as the current task
                    launchMainTask.execute();
                }
                else
                    Log.w(TAG, "Rendering NO_GUI without starting main!!!");
                break;

            default:
                break;
        }
    }

    /*
     * Helper methods
     */

    private void replaceFragment(Fragment fragment)
    {
        // The alignment container is hidden on reset and shown again whenever a passcode fragment
        // is placed.
        findViewById(R.id.dpc_alignment).setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets the swap happen even after the activity's state was saved,
        // for example when render runs from a task callback.
        getFragmentManager().beginTransaction().replace(R.id.dpc_fragment_container, fragment).commitAllowingStateLoss();
    }

    private boolean isResettingDPC()
    {
        return getIntent().hasExtra(EXTRA_RESETTING_DPC);
    }

    private boolean isResettingDPCAfterExpiry()
    {
        return getIntent().hasExtra(EXTRA_RESETTING_DPC_AFTER_EXPIRY);
    }

    private boolean isDPCNonReuseNotSatisfied()
    {
        return getIntent().hasExtra(EXTRA_DPC_NON_REUSE_NOT_SATISFIED);
    }

    /**
     * The builder is prepared on the calling thread and shown on the UI thread, and only if the
     * activity is not finishing. The dismiss listener is attached after show, so OK, back and
     * outside touches all reach it.
     */
    private void showErrorDialog(final String message, final DialogInterface.OnDismissListener onDismiss)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.OK), null).setTitle(R.string.msg_error).setMessage(message);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    AlertDialog alert = builder.show();
                    alert.setCanceledOnTouchOutside(true);
                    alert.setOnDismissListener(onDismiss);
                }
            }
        });
    }

    /**
     * Used for the corrupt key store case: closing the error closes the app.
     */
    private DialogInterface.OnDismissListener getFinishDialog()
    {
        return new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finishAffinity();
            }
        };
    }

    private MstrApplication getMstrApp()
    {
        return (MstrApplication)getApplication();
    }

    /**
     * A missing or non-numeric "evt" becomes MstrWebEvents.NONE and returns false, so the caller
     * starts main normally. Any other value opens NativeMainActivity with the raw intent data as
     * ExternalUrl, unless the user already backed out, and this activity finishes in both cases.
     */
    private boolean handleMobileURI(List<NameValuePair> uriParams) {
        boolean ret = false;

        String evt = SynchronousRequestUtils.findParam(uriParams, "evt");

        int evtValue;
        try
        {
            evtValue = Integer.parseInt(evt);
        }
        catch (NumberFormatException e)
        {
            evtValue = MstrWebEvents.NONE;
        }

        if (evtValue != MstrWebEvents.NONE)
        {
            if (!mainCanceled) {
                Intent intent = new Intent(this, NativeMainActivity.class);
                intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", getIntent().getDataString());
                startActivity(intent);
                overridePendingTransition(0, R.anim.hold);
            }

            finish();
            ret = true;
        }
        return ret;
    }

    private void promptUserForCredentials(final String mobileConfigURL, final String authMode)
    {
        // The dialog cannot be cancelled, so the user must choose OK or Cancel.
        Dialog dlg = new Dialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        dlg.setContentView(R.layout.web_server_login);
        dlg.setTitle(R.string.CONFIG_RETRIEVAL);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        // set up the ok button
        Button button = (Button)dlg.findViewById(R.id.ok_button);
        // The parameters are appended with "&", so mobileConfigURL must already carry a query.
        // Name and password are URL-encoded first; for example, "a b" becomes "a+b".
        class OKClickListener implements View.OnClickListener
        {
            Dialog mDialog;
            String mURI;
            String mAuthMode;

            OKClickListener(Dialog d, String uri, String authMode)
            {
                mDialog = d;
                mURI = uri;
                mAuthMode = authMode;
            }

            @Override
            public void onClick(View v)
            {
                // dismiss the dialog
                mDialog.dismiss();

                try
                {
                    // construct the new uri with our extra parameters
                    EditText nameEdit = (EditText)mDialog.findViewById(R.id.username_edit);
                    EditText pwdEdit = (EditText)mDialog.findViewById(R.id.password_edit);
                    String name = URLEncoder.encode(nameEdit.getText().toString(), "UTF8");
                    String pwd = URLEncoder.encode(pwdEdit.getText().toString(), "UTF8");

                    StringBuilder sb = new StringBuilder(mURI.toString());
                    sb.append("&wsam=");
                    sb.append(mAuthMode);
                    sb.append("&wsuid=");
                    sb.append(name);
                    sb.append("&wspwd=");
                    sb.append(pwd);

                    String updatedURL = sb.toString();
                    URI updatedUri = null;
                    try
                    {
                        updatedUri = new URI(updatedURL);
                    }
                    catch (URISyntaxException e)
                    {
                        // should never happen
                    }

                    // If the extended URL does not parse, nothing is loaded and the flow stops
                    // with the status container still visible.
                    if (updatedUri != null)
                    {
                        // The parameters are parsed again from the extended URI so that
                        // loadMobileConfiguration finds "wsam" and can store the credentials.
                        List<NameValuePair> uriParams = URLEncodedUtils.parse(updatedUri, ENCODING_UTF8);

                        startLoadConfigTask(updatedURL, updatedUri, uriParams);
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    return; // should never happen
                }
            }
        }
        button.setOnClickListener(new OKClickListener(dlg, mobileConfigURL, authMode));

        // set up the cancel button
        Button cancelButton = (Button)dlg.findViewById(R.id.cancel_button);
        // Cancel replaces the login dialog with an error dialog; dismissing it through OK or an
        // outside touch cancels it, and cancelling starts main without a configuration change.
        class CancelClickListener implements View.OnClickListener
        {
            Dialog mDialog;
            Activity mActivity;

            CancelClickListener(Dialog d, Activity a)
            {
                mDialog = d;
                mActivity = a;
            }

            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setTitle(R.string.CONFIGURATION_RETRIEVAL_ERROR);
                alertDialog.setMessage(getString(R.string.VERIFY_AND_RETRY_F0R_INCORRECT_CREDENTIALS));
                alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton)
                            {
                                dlg.cancel();
                            }
                        });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        startMainActivity(false);
                    }
                });

                if (!mActivity.isFinishing())
                    alertDialog.show();
            }
        }
        cancelButton.setOnClickListener(new CancelClickListener(dlg, this));

        // show the dialog
        dlg.show();
    }

    /**
     * Returns at once if the activity is finishing. When configChanged is set, main receives
     * LOADING_CONFIG and OLD_CONFIG; otherwise it receives the extras and action of mIntent. The
     * intent is kept in mPendingIntent, so a passcode detour can start it later.
     */
    private void startMainActivity(boolean configChanged)
    {
        if (isFinishing()) {
            return;
        }
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The status container may be shown by checkServerCredentials; hiding it is posted
                // because this method can run on a worker thread.
                findViewById(R.id.status_container).setVisibility(View.INVISIBLE);
            }
        });

        mPendingIntent = new Intent(this, NativeMainActivity.class);
        mPendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (configChanged)
        {
            Debug.LogConfiguration(TAG, "Launching main activity after reloading config...");
            mPendingIntent.putExtra(LOADING_CONFIG, Boolean.TRUE);
            mPendingIntent.putExtra(OLD_CONFIG, mOldConfig);
        }
        else if (mIntent != null) {
            mPendingIntent.putExtras(mIntent);
            if (mIntent.getAction() != null) {
                mPendingIntent.setAction(mIntent.getAction());
            }
        }

        // A stricter passcode rule after a configuration change, or an uninitialized key store,
        // routes through SetStoreState first. The resulting NO_GUI render then reaches launchMain,
        // which starts mPendingIntent.
        if ((configChanged && dpcStateHasChanged()) || !km.isInitialized()) {
            // Need to set up pass code
            new SetStoreState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            startMainActivity();
        }
    }

    private void startMainActivity()
    {
        // This activity finishes even when nothing is started, for example after the user backed
        // out.
        if (!mainCanceled && mPendingIntent != null) {
            startActivity(mPendingIntent);
            overridePendingTransition(0, R.anim.hold);
        }

        finish();
    }

    /**
     * The uri argument is null on the direct path from checkServerCredentials and set only after
     * the credential prompt.
     */
    private void startLoadConfigTask(String url, URI uri, List<NameValuePair> uriParams)
    {
        new LoadConfigTask().execute(new LoadConfigTasksParams(mIntent, this, url, uri, uriParams));
    }

    /**
     * Accepts only a "taskContentType" equal to "JSON", ignoring case: "json" passes, while "XML"
     * or a missing value fails with a log line. A malformed URL fails without logging.
     */
    private boolean validConfigurationRequest(LoadConfigTasksParams p)
    {
        boolean isValid = false;
        try {
            // Get the task content type from the configuration url
            URI uri = new URI(p.mConfigURL);
            List<NameValuePair> params = URLEncodedUtils.parse(uri, ENCODING_UTF8);
            String contentType = SynchronousRequestUtils.findParam(params, "taskContentType");
            isValid = "JSON".equalsIgnoreCase(contentType);
            if (!isValid) {
                Log.e(TAG, "Attempted to load illegal configuration, taskContentType=" + contentType);
            }
        } catch (URISyntaxException e) {
        }
        return isValid;

    }

    /**
     * Runs on the LoadConfigTask worker thread and returns whether main should start with the new
     * configuration. Any non-empty error message produces a dialog whose OK starts main without a
     * configuration change. Thrown errors go to LoadConfigTask.
     */
    private boolean loadMobileConfiguration(LoadConfigTasksParams p) throws Throwable
    {
        // the query is left out of the log since it may carry user credentials
        Debug.LogConfiguration(TAG, "Found request to load mobile configuration. URL=" + p.mConfigURL.split("\\?")[0]);

        boolean success = false;
        String errMsg = "";

        // A request that fails validation reuses the device mismatch message as its error text.
        if (validConfigurationRequest(p)) {
            //initialize client cert using the parameters stored in the URL
            SecureClientHelper.getInstance().init(getMstrApp(), p.mUriParams);

            // just create a temp request to make the web request
            HttpReq httpReq = new HttpReq("", p.mConfigURL, "", "", "");
            // The configuration fetch ignores offline mode, so it is attempted even when the app
            // is set to work offline.
            httpReq.mIgnoreOfflineMode = true;

            // turn this into a sync request
            SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, this);

            // get the response
            String responseJson = synchronousHttpRequest.execute();

            // process the JSON response
            success = synchronousHttpRequest.success();
            if (success) {
                Debug.LogConfiguration(TAG, "Call to retrieve mobile configuration SUCCEEDED. Returned: " + responseJson);

                // Check to see if we are going from Tablet to phone
                MobileConfig newConfig = new MobileConfig(responseJson);
                // XOR rejects a configuration built for the other device class, for example a
                // tablet configuration on a phone.
                if (getMstrApp().isTablet() ^ newConfig.isTablet()) {
                    Debug.LogConfiguration(TAG, "Config device type does not match device: cfg.istab=" + newConfig.isTablet() + ", device=" + (getMstrApp().isTablet() ? "tablet" : "phone"));
                    errMsg = getString(R.string.CONFIG_DEVICE_MISMATCH);
                    success = false;
                }
                else
                {

                    // Databases are reset for an intent-driven configuration unless DPC was
                    // enabled with no passcode yet and the stored configuration URL still equals
                    // the default one.
                    if (isIntentForNewConfig && (!isDPCAndPasscodeNotset ||
                            !getMstrApp().getDBManager().getDefaultConfigUrl().equals(getMstrApp().getPreferencesDB().getConfigURL())))
                    {
                        //We arrived here because intent brought us here with a different config, reset dbs to defaults
                        mDBManager.resetDatabasesToDefaultConfiguration();
                    }

                    //valid config, update config
                    MobileConfig currentCfg = getMstrApp().getConfigObject();
                    // The response is applied to the current configuration object, and the
                    // credentials step below then works on that merged result.
                    currentCfg.applyNewConfig(responseJson);

                    String authMode = SynchronousRequestUtils.findParam(p.mUriParams, "wsam");
                    // Credentials are stored only for a "wsam" other than "1", the value the
                    // credential prompt appends.
                    if (authMode != null && !"1".equals(authMode)) {
                        currentCfg.updateAuthenticationCredentials(p.mUri, p.mUriParams);
                    }
                    PreferencesDBAdapter db = getMstrApp().getPreferencesDB();
                    db.open().close();
                    db.updateConfiguration(currentCfg.getJson().toString(), null);

                    // make sure to set this so we don't reload from local db!
                    getIntent().putExtra("savedConfig", true);

                    // Record config URL in the preferences DB.
                    db.setConfigURL(p.mConfigURL);
                    // update timestamp of configuration change
                    db.setConfigTimestamp(System.currentTimeMillis());

                    // The temp storage copy is refreshed last so it reflects the newly saved
                    // configuration.
                    mDBManager.updateTempStorageFromConfig();

                }
            } else {
                Debug.LogConfiguration(TAG, "Call to retrieve mobile configuration FAILED! Returned: " + responseJson);

                // Clean up the httpClient connections and credentials
                DefaultHttpClient httpClient = HttpClientManager.getClient();
                // Idle connections are closed and stored credentials are cleared so a failed
                // attempt leaves nothing cached for the next request.
                httpClient.getConnectionManager().closeIdleConnections(0L, TimeUnit.SECONDS);
                httpClient.getCredentialsProvider().clear();
                try {
                    JSONObject errJson = new JSONObject(responseJson);
                    // The message comes from a JSON "message" field. An unparsable body leaves the
                    // message empty, so no dialog is shown and false is returned.
                    errMsg = errJson.getString("message");
                } catch (Exception e) {
                    errMsg = "";
                }
            }
        } else {
            errMsg = getString(R.string.CONFIG_DEVICE_MISMATCH);
        }
        if (!"".equals(errMsg)) {
            // The error text is extended with a note that the original configuration was restored.
            errMsg = errMsg + "\n" + getString(R.string.APPLICATION_RESTORED_TO_ORIGINAL_CONFIGURATION);
            final String msg = errMsg;
            final Activity activity = this;

            this.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
                 alert.setTitle(R.string.CONFIGURATION_RETRIEVAL_ERROR).
                         setMessage(msg).
                         setPositiveButton(getString(R.string.OK),
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         dialog.cancel();
                                         // bring the rest of the app back, even though we couldn't do anything special
                                         startMainActivity(false);
                                     }
                                 });

                 if (!activity.isFinishing())
                 {
                     alert.show();
                 }
             }
            });
        }

        return success;
    }

    /**
     * True only for ACTION_VIEW with non-null data in the app's own scheme, and not when
     * relaunched from history, so reopening from recents does not apply the same configuration
     * again.
     */
    public boolean isMobileConfigViewIntent()
    {
        boolean result = false;
        Intent intent = getIntent();
        if (intent != null) {
            //Whether the activity is being re-launched from history by the launcher.
            boolean fromHistory = ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

            result = Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && isMstrProtocolURI(intent) && !fromHistory;
        }
        return result;
    }

    /**
     * Returns false, showing nothing, when there is no configuration, push notifications are
     * disabled, or Play Services are unavailable. Otherwise it returns true and main is started
     * later from a button click with configChanged set.
     */
    private boolean showGCMPermissionDialog() {
        final MobileConfig mobileConfig = getMstrApp().getConfigObject();
        if (null == mobileConfig) {
            return false;
        }
        final MobileGeneralSettings generalSettings = mobileConfig.getGeneralSettingsObj();
        if (!generalSettings.isPushNotificationEnabled() || !GooglePlayServicesUtils.checkPlayServices(this)) {
            return false;
        }

        String title = "\"" + getString(R.string.APP_NAME) + "\" " + getString(R.string.GCM_PERMISSION_DIALOG_TITLE);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.gcm_permission_dialog_view, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValueSaved;
                if (v.getId() == R.id.positive_button) {
                    // Either button updates the setting. Preferences are saved only when the
                    // setting reports that a new value was stored, and main starts in both cases.
                    newValueSaved = generalSettings.enabledPushNotification();
                } else {
                    newValueSaved = generalSettings.disablePushNotification();
                }
                if (newValueSaved) {
                    getMstrApp().getPreferencesDB().saveChanges();
                }
                dialog.dismiss();
                startMainActivity(true);
            }
        };
        view.findViewById(R.id.positive_button).setOnClickListener(onClickListener);
        view.findViewById(R.id.negative_button).setOnClickListener(onClickListener);

        dialog.setView(view);
        dialog.setCancelable(false);
        // Removes the default title bar before showing, since the custom view carries its own
        // title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        return true;
    }

    /*
     * Custom classes / Inner classes
     */

    private class SetStoreState extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            setGUIState(GuiState.NO_GUI);

            km.setParameters(CURRENT_STORAGE_TYPE, "mstrKeys");

            if (!km.areAnyManagerFilesFound("mstrKeys"))
                setStateToCreateNew();
            else if (km.isLoaded())
                setStateIfLoaded();
            else
                setStateToLoad();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            render();
        }
    }

    /**
     * Any Throwable from the load shows a generic error whose dismissal starts main without a
     * configuration change. A true result starts main with configChanged, after the push
     * permission dialog if that is shown.
     */
    private class LoadConfigTask extends AsyncTask<LoadConfigTasksParams, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(LoadConfigTasksParams... params)
        {
            LoadConfigTasksParams p = params[0];
            Boolean startMain = true;
            try
            {
                //delete any pre-existing client certificate to avoid reuse of same old cert
                SecureClientHelper.getInstance().deleteDeviceCertificate();
                startMain = loadMobileConfiguration(p);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "Failed to load mobile configuration: " + e.getClass().getSimpleName());
                startMain = false;
                showErrorDialog(getString(R.string.CONFIGURATION_RETRIEVAL_ERROR), new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        startMainActivity(false);
                    }
                });
            }
            return startMain;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // When the permission dialog is shown it starts main itself, so main is started here
            // only when no dialog appears.
            if (result && !showGCMPermissionDialog()) {
                startMainActivity(true);
            }
        }
    }

    /**
     * Carries one load request to LoadConfigTask; mUri may be null when no credentials were added.
     */
    private class LoadConfigTasksParams
    {
        public Intent mIntent;
        public MstrStartupActivity mActivity;
        public String mConfigURL;
        public URI mUri;
        public List<NameValuePair> mUriParams;

        LoadConfigTasksParams(Intent i, MstrStartupActivity a, String url, URI uri, List<NameValuePair> uriParams)
        {
            mIntent = i;
            mActivity = a;
            mConfigURL = url;
            mUri = uri;
            mUriParams = uriParams;
        }
    }

}
