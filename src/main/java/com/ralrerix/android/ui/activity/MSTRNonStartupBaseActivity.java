package com.ralrerix.android.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.ui.view.ActionBarSpinner;
import com.ralrerix.android.utils.MobileServerHelper;
import com.ralrerix.android.utils.NetworkConnectivityReceiver;
import com.ralrerix.android.websdk.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every activity shown after the start. An activity created before the start has run (the
 * process was restored, or the keys are not usable) sends the user back through MstrStartupActivity.
 * It reports foreground and background to the application, returns to the passcode screen when the
 * keys were unloaded, carries the action bar title, spinner and offline indicator, and adds the
 * disable-user-action overlay over its content.
 */
public class MSTRNonStartupBaseActivity extends Activity implements NetworkConnectivityReceiver.NetworkConnectivityListener {
    private static final String TAG = "MSTRActivity";
    private static final String ACTION_AUTO_UPDATE = "com.ralrerix.android.AUTO_UPDATE";

    protected MstrApplication myApp;
    protected View actionBarCustomView;
    protected ActionBarSpinner actionBarSpinner;
    protected TextView offlineIndicator;
    private TextView actionBarTitle;
    private boolean initialized;
    private boolean startedActivity;
    /** In front and past the passcode. */
    private boolean resumed;
    /** The auto-update alarm: the configuration is asked for now if this activity is in front, else at the next resume. */
    private final BroadcastReceiver autoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myApp.setNeedUpdateConfigWhenResume(true);
            if (resumed) {
                updateConfigIfNeeded();
            }
        }
    };

    public static void logLifecycle(String event, Activity a) {
        Log.d(TAG, a.getClass().getSimpleName() + " " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logLifecycle("onCreate", this);
        super.onCreate(savedInstanceState);
        myApp = (MstrApplication) getApplication();
        initialized = myApp.areDiskObjectsInitialized() && myApp.getKeyManager().isInitialized();
        if (!initialized) {
            redirectToStarupActivity();
        } else {
            registerReceiver(autoUpdateReceiver, new IntentFilter(ACTION_AUTO_UPDATE), Context.RECEIVER_NOT_EXPORTED);
            // a page that sets the bar's own title (the Legal page) hands it to the activity, whose title the custom title view shows
            getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                    if (actionBarTitle != null) {
                        setTitle(getActionBar().getTitle());
                    }
                }
            }, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (initialized) {
            unregisterReceiver(autoUpdateReceiver);
        }
    }

    /** False when the start has not run in this process; subclasses then skip their set-up. */
    protected boolean isInitialized() {
        return initialized;
    }

    /** Sets up the action bar and the overlay once the content is there (window features are fixed by then). */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (actionBarCustomView == null && isActionBarSupported() && getActionBar() != null) {
            ActionBar bar = getActionBar();
            actionBarCustomView = LayoutInflater.from(bar.getThemedContext()).inflate(R.layout.action_bar_custom_view, null);
            actionBarTitle = (TextView) actionBarCustomView.findViewById(R.id.action_bar_title);
            actionBarSpinner = (ActionBarSpinner) actionBarCustomView.findViewById(R.id.action_bar_spinner);
            offlineIndicator = (TextView) actionBarCustomView.findViewById(R.id.offline_indicator);
            actionBarTitle.setText(getTitle());
            bar.setTitle(getTitle());
            bar.setCustomView(actionBarCustomView);
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }
        if (findViewById(R.id.disable_view) == null) {
            addContentView(getLayoutInflater().inflate(R.layout.disable_user_action, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
            getActionBar().setTitle(title);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (initialized) {
            myApp.setForeground(this);
            myApp.getSecurityHandler().onStart(this);
        }
    }

    @Override
    protected void onResume() {
        logLifecycle("onResume", this);
        super.onResume();
        startedActivity = false;
        if (!initialized) {
            return;
        }
        myApp.getSecurityHandler().onResume(this);
        myApp.registerNetworkConnectivityListener(this);
        if (shouldShowOfflineIndicator()) {
            setActionBarOfflineIndicatorVisibility(!myApp.isAppOnline());
        }
        if (myApp.shouldShowDPC()) {
            // the keys were unloaded (background timeout or device lock): ask for the passcode again
            startActivity(new Intent(this, MstrStartupActivity.class)
                    .putExtra(MstrStartupActivity.EXTRA_MAIN_ALREADY_INITIALIZED, true));
            startedActivity = false;
        } else {
            resumed = true;
            if (myApp.needUpdateConfigWhenResume()) {
                updateConfigIfNeeded();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (initialized) {
            myApp.unRegisterNetworkConnectivityListener(this);
            myApp.getSecurityHandler().onPause(this);
        }
    }

    @Override
    protected void onStop() {
        logLifecycle("onStop", this);
        super.onStop();
        if (initialized) {
            myApp.getSecurityHandler().onStop(this);
            myApp.setLastStopped(this);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        myApp.getSecurityHandler().onUserInteraction(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        myApp.getSecurityHandler().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        startedActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    /** True when this activity left the foreground by starting another activity (see MstrApplication.sendToBackground). */
    public boolean hasStartedActivity() {
        return startedActivity;
    }

    /** A home screen started by NativeMainActivity closes the whole task, NativeMainActivity included. */
    @Override
    public void finish() {
        if (getIntent().getBooleanExtra(NativeMainActivity.EXTRA_DATA_NAME_SHOULD_FINISH_AFFINITY, false)) {
            finishAffinity();
        } else {
            super.finish();
        }
    }

    public void redirectToStarupActivity() {
        startActivity(new Intent(this, MstrStartupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    public void onNetworkConnectivityChanged(boolean connected) {
        if (shouldShowOfflineIndicator()) {
            setActionBarOfflineIndicatorVisibility(!connected);
        }
    }

    protected boolean shouldShowOfflineIndicator() {
        return true;
    }

    protected boolean isActionBarSupported() {
        return true;
    }

    public void setActionBarOfflineIndicatorVisibility(boolean visible) {
        if (offlineIndicator != null) {
            offlineIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public View getActionBarCustomView() {
        return actionBarCustomView;
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    public void setActionBarTitle(int resId) {
        setTitle(resId);
    }

    public String getActionBarTitle() {
        return getTitle() == null ? null : getTitle().toString();
    }

    protected void setShowTitleEnabled(boolean enabled) {
        if (actionBarTitle != null) {
            actionBarTitle.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    protected void setShowSpinnerEnabled(boolean enabled) {
        if (actionBarSpinner != null) {
            actionBarSpinner.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Makes the project current, gets a session for it (prompting for credentials if needed), then calls postLogin. */
    protected void login(MobileServerSettings server, MobileProjectSettings project) {
        myApp.updateCurrentServerAndProject(server, project);
        SessionManager.getInstance().getSession(project, this, new SessionManager.GetSessionInfoCallback() {
            @Override
            public void returnResponse(final Map info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String session = (String) info.get("sessionState");
                        postLogin((String) info.get("errorMessage"), session != null && session.length() > 0);
                    }
                });
            }
        }, true);
    }

    /** Called on the UI thread when login ends; errorMessage may be null on failure. */
    protected void postLogin(String errorMessage, boolean succeeded) {
    }

    /** Repeats the auto-update broadcast every {@code minutes}; nothing for 0 or less. */
    protected void startAutoUpdateIfNecessary(int minutes) {
        if (minutes > 0) {
            long interval = minutes * 60000L;
            ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + interval, interval, getAutoupdateBroadcast());
        }
    }

    /**
     * Asks the configuration's URL for it again; a newer one (higher "cntr") is applied as a configuration link applies
     * it and handed to NativeMainActivity as a settings change.
     */
    private void updateConfigIfNeeded() {
        myApp.setNeedUpdateConfigWhenResume(false);
        MobileConfig config = myApp.getConfigObject();
        JSONObject newConfig = MobileServerHelper.retrieveConfigFromServer(myApp.getPreferencesDB().getConfigURL(), this);
        if (newConfig != null && newConfig.optLong("cntr") > config.version()) {
            String oldConfig = config.toString();
            config.applyNewConfig(newConfig.toString());
            myApp.getPreferencesDB().updateConfiguration(config.getJson().toString(), null);
            startActivity(new Intent(this, NativeMainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(MstrStartupActivity.LOADING_CONFIG, true).putExtra(MstrStartupActivity.OLD_CONFIG, oldConfig));
        }
    }

    protected PendingIntent getAutoupdateBroadcast() {
        return PendingIntent.getBroadcast(this, 0, new Intent(ACTION_AUTO_UPDATE).setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
