/*
 * Starts the app and picks the first screen. When the base initialization check passes, onCreate
 * reads the external URL extra, sets up the binary transport and auto-update, compares the stored
 * locale with the runtime one, and registers a locale-change receiver. It then starts network
 * monitoring, requests the offline transaction definition, and launches the home screen, the
 * activity for the URL's event, or both. The home screen depends on the configured type: custom,
 * folder or result set. onNewIntent repeats the same path, applying any settings change first. The
 * externalUrl field is shared state read by handleUrl, getMstrWebEvent and
 * getDocumentActivityIntent.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.MSTRException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.config.CustomHomeScreenSettings;
import com.ralrerix.android.model.config.HomeScreenFolderObject;
import com.ralrerix.android.model.config.HomeScreenFormatSettings;
import com.ralrerix.android.model.config.HomeScreenResultSetSettings;
import com.ralrerix.android.model.config.MobileConfig;
import com.ralrerix.android.model.config.MobileHomeScreenSettings;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.ObjectInfoSettings;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.model.transaction.offline.RWOfflineTransactionDef;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.PerformanceDiagnosis;
import com.ralrerix.android.ui.URLHelper;
import com.ralrerix.android.utils.MstrWebEvents;
import com.ralrerix.android.utils.SynchronousRequestUtils;
import com.ralrerix.android.utils.logging.MLog;
import com.ralrerix.android.websdk.R;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start up activity; it is responsible for choosing the initial view.
 */
public class NativeMainActivity extends MSTRNonStartupBaseActivity {
    /**
     * Intent extra key for the external URL. It is read in onCreate and onNewIntent, and copied
     * onto document intents launched from a URL without alert events.
     */
    public static final String EXTRA_DATA_NAME_EXTERNAL_URL =
            "com.ralrerix.android.webapp.ExternalUrl";
    /**
     * Extra key set to true on the home-screen and shared-library intents built here; document
     * intents from a URL do not carry it.
     */
    public static final String EXTRA_DATA_NAME_SHOULD_FINISH_AFFINITY =
            "com.ralrerix.android.webapp.ShouldFinishAffinity";

    /**
     * Set only after onCreate passes the initialization check. onDestroy uses it to skip teardown
     * for an instance that never registered the receiver or started auto-update.
     */
    private boolean isInitialzed = false;
    /**
     * URL from the latest intent, or null. handleUrl sets it to null when its evt parameter is not
     * a number, so getMstrWebEvent later reports NONE instead of throwing.
     */
    private String externalUrl;
    /**
     * Created once on first registration; non-null means it is registered, so later passes skip
     * registering and onDestroy knows to unregister it.
     */
    private BroadcastReceiver localeChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the inherited check fails, nothing below runs and isInitialzed stays false.
        if (isInitialized()) {
            externalUrl = getIntent().getStringExtra(EXTRA_DATA_NAME_EXTERNAL_URL);
            isInitialzed = true;
            myApp.setTaskServletName("taskProc");
            myApp.initBinaryTransport();

            // The configured interval is handed to the base class, which decides whether
            // auto-update is scheduled.
            this.startAutoUpdateIfNecessary(
                    myApp.getConfigObject().getAutoUpdateInterval());

            processLocaleAndStartHomeActivity();
        }
    }

    /**
     * The locale check runs first, so a changed locale is saved and its sessions closed before the
     * home screen is chosen; the offline request only registers a callback, and its reply is
     * handled there.
     */
    private void processLocaleAndStartHomeActivity() {
        processCleanupForLocaleChange();

        registerNotificationForLocaleChange();

        myApp.startNetworkMonitoringIfEnabled();

        getOfflineTransaction();

        startHomeActivityAndHandleUrl();
    }

    private void getOfflineTransaction() {
        try {
            // The reply arrives through the callback. A request exception or unparsable JSON is
            // printed and otherwise ignored, so startup continues without the offline definition.
            RequestHelper.getOfflineTransaction(myApp,
                    new RequestTransport.Callback() {
                        @Override
                        public void returnResponse(String responseText,
                                                   boolean isComplete) {
                            // parse the reply
                            if (isComplete && responseText.length() > 0) {
                                // Incomplete or empty replies leave the singleton definition
                                // untouched; only a complete, non-empty reply repopulates it.
                                RWOfflineTransactionDef transactionDef =
                                        RWOfflineTransactionDef.getInstance();
                                try {
                                    JSONObject data =
                                            new JSONObject(responseText);
                                    transactionDef.populate(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void reportProgress(int progress) {
                        }
                    });
        } catch (MSTRException e) {
            e.printStackTrace();
        }
    }

    private void registerNotificationForLocaleChange() {
        // set up broadcast receiver to capture locale change events without
        // closing the app
        if (localeChangeReceiver == null) {
            // Reacts only to locale-changed broadcasts, where compareTo returning 0 means the
            // action strings are equal, and reruns the same cleanup used at startup.
            localeChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction()
                            .compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
                        processCleanupForLocaleChange();
                    }
                }
            };

            // Registered on this activity, so it must be unregistered in onDestroy, which clears
            // the field.
            registerReceiver(localeChangeReceiver,
                    new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
    }

    // The runtime locale may differ from the one stored in the config.
    // If they differ, store the runtime locale in the config; if a locale was
    // stored before, close all sessions, notify the transport and restart
    // the main activity.
    private void processCleanupForLocaleChange() {
        Setting<String> localeSetting =
                myApp.getConfigObject().getGeneralSettingsObj()
                        .getStringSetting("locid");
        // A stored value of length zero means no locale was recorded yet. The runtime value is
        // Locale.toString, in forms such as en_US.
        final String storedLocale = localeSetting.getValue();
        final String runtimeLocale = getResources().getConfiguration().locale.toString();

        // Example: stored de_DE, runtime en_US stores en_US, saves, closes sessions, tells the
        // transport and restarts. With nothing stored, only the store and save happen.
        if (!storedLocale.equals(runtimeLocale)) {
            localeSetting.setValue(runtimeLocale);

            // Saved before any restart, so the restarted activity finds matching locales and does
            // not repeat the cleanup.
            myApp.getPreferencesDB().saveChanges();

            if (storedLocale.length() > 0) {
                if (SessionManager.getInstance().getSessionCount() > 0) {
                    SessionManager.getInstance().closeAllSessions();
                }
                if (myApp != null) {
                    if (myApp.getBinaryTransport() != null) {
                        myApp.getBinaryTransport().onLocaleChanged();
                    }

                    // Launches the application's main intent to rebuild the UI in the new locale;
                    // this instance is not finished here.
                    Intent startNewIntent = myApp.getMainIntent(this);
                    startActivity(startNewIntent);
                }
            }
        }
    }

    /**
     * Builds the home-screen intent from the configured type; types other than custom, folder and
     * result set fall through to plain folder browsing.
     */
    private Intent getHomeActivityIntent() {
        Intent i = null;

        MobileConfig mobileConfig = myApp.getConfigObject();
        MobileHomeScreenSettings hss = mobileConfig.getHomescreenSettings();
        int hsType = hss.getType();

        // Any other type gets plain folder browsing.
        if (hsType == MobileHomeScreenSettings.HOMESCREEN_TYPE_CUSTOM) {
            // Phones get a dedicated custom home-screen activity. Tablets get folder browsing that
            // applies the custom screen's button settings.
            if (!myApp.isTablet()) {
                i =
                        new Intent(this, CustomizedHomeScreenActivity.class);

                // True only when the current URL's evt is SUBSCRIPTIONS.
                i.putExtra("subscription", shouldGotoSubscription());

                i.putExtra("show_settings",
                        mobileConfig.getGeneralSettingsObj().shouldShowSettings());
            } else {
                i =
                        getFolderBrowseActivityIntent(null,
                                hss.getCustomSettings());
            }

        } else if (hsType == MobileHomeScreenSettings.HOMESCREEN_TYPE_FOLDER) {
            HomeScreenFolderObject folderSettings = hss.getFolderSettings();
            JSONObject jsonObj = folderSettings.getFolderJSON();
            // The folder definition is passed to folder browsing as a JSON string under
            // specified_folder.
            i = getFolderBrowseActivityIntent(jsonObj.toString(), null);
        } else if (hsType == MobileHomeScreenSettings.HOMESCREEN_TYPE_RESULTSET) {
            HomeScreenResultSetSettings settings =
                    hss.getResultSetSettings();

            ObjectInfoSettings objInfo = settings.getResultSet();

            if (objInfo != null) {
                // The result set names a project (pid), document (did), name (n) and object type
                // (t). The type decides whether the document opens as a report.
                String projectID =
                        objInfo.getStringSetting("pid").getValue();
                String documentID =
                        objInfo.getStringSetting("did").getValue();
                String documentName =
                        objInfo.getStringSetting("n").getValue();
                int type = objInfo.getIntegerSetting("t").getValue();

                MobileProjectSettings project =
                        mobileConfig.getProject(projectID);
                // A project not found in the config falls back to plain folder browsing instead of
                // opening the document.
                if (project == null) {
                    i = getFolderBrowseActivityIntent(null, null);

                } else {
                    // Opened as the home screen (not from a URL), with no alert, subscription or
                    // user extras.
                    i =
                            getDocumentActivityIntent(projectID,
                                    documentID,
                                    type == EnumDSSObjectType.DSSObjectTypeReportDefinition,
                                    documentName,
                                    false,
                                    true, null, null, null);
                }

                // performance diagnostics
                PerformanceDiagnosis pd = PerformanceDiagnosis.getInstance();
                // Performance timing starts when a result-set home screen is built, marking the
                // start of a request event.
                pd.start();
                pd.performanceEventBegins(PerformanceDiagnosis.PerformanceType.REQUEST, null);
            }
        } else {
            i = getFolderBrowseActivityIntent(null, null);
        }

        // don't keep this activity
        i.putExtra(EXTRA_DATA_NAME_SHOULD_FINISH_AFFINITY, true);

        return i;
    }

    /**
     * Opens folder browsing as the home screen for a shared-library or subscriptions event; the
     * event number is forwarded as evt.
     */
    private Intent getSharedLibraryIntent(int event) {
        Intent i =
                new Intent(this, FolderBrowseActivity.class);
        // The same test shouldGotoSubscription uses.
        boolean bIsSubscription = (event == MstrWebEvents.SUBSCRIPTIONS);
        i.putExtra("subscription", bIsSubscription);
        i.putExtra("evt", event);
        i.putExtra("UsedAsHomeScreen", true);

        // don't keep this activity
        i.putExtra(EXTRA_DATA_NAME_SHOULD_FINISH_AFFINITY, true);

        return i;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaced even when the new intent has no URL, so a URL from an earlier intent is not
        // handled again.
        externalUrl =
                intent.getStringExtra(EXTRA_DATA_NAME_EXTERNAL_URL);

        HttpBinaryRequestTransport transport = myApp.getBinaryTransport();

        // Only intents carrying fromConfiguration=true come from a settings change; others go
        // straight to the normal startup path.
        if (intent.getExtras() != null &&
                intent.getExtras().getBoolean("fromConfiguration", false)) {
            // this intent is caused by user settings change
            SessionManager.getInstance().cleanSavedSessions();

            // update mobile config
            if (transport != null) {
                try {
                    // The old config is needed so the application can compare it with the new one.
                    // If the JSON cannot be parsed, the update is skipped.
                    myApp.updateAfterConfigChange(new JSONObject(intent.getExtras()
                            .getString("oldConfig")));
                } catch (JSONException e) {
                    // do nothing
                }
            } else {
                // With no transport yet, one is created; the config update call is not made on
                // this path.
                myApp.initBinaryTransport();
            }

            // restart auto-update if needed
            this.startAutoUpdateIfNecessary(myApp.getConfigObject()
                    .getAutoUpdateInterval());
        }

        // Runs the same locale, offline and launch steps as onCreate, using the new URL.
        processLocaleAndStartHomeActivity();
    }

    /**
     * Returns the intent for the URL's event, or null when there is no URL, the evt is not
     * numeric, the object ID is invalid, or the link toggles offline mode.
     */
    private Intent handleUrl() {
        Intent intent = null;

        if (externalUrl != null) {
            URLHelper urlHelper = new URLHelper(externalUrl);
            URLHelper.URLType linkType = urlHelper.getType();
            final List<NameValuePair> params =
                    SynchronousRequestUtils.getUriParams(externalUrl);
            // A URL without a numeric evt parameter is ignored.
            int evt;
            // Integer.valueOf throws NumberFormatException for a missing (null) or non-numeric
            // evt, so both cases end here.
            try {
                evt =
                        Integer.valueOf(
                                SynchronousRequestUtils.findParam(params, "evt"));
            } catch (NumberFormatException e) {
                // Cleared so that getMstrWebEvent, which parses evt without catching, treats the
                // URL as absent.
                externalUrl = null;
                return null;
            }

            switch (linkType) {
                case URLTypeSubscription:
                    // With a result-set home screen, a subscription link opens the shared
                    // library directly. Otherwise it opens the home screen, which reads the
                    // subscription flag from shouldGotoSubscription.
                    if (myApp.getConfigObject()
                            .getHomescreenSettings()
                            .getType() == MobileHomeScreenSettings.HOMESCREEN_TYPE_RESULTSET) {
                        intent = getSharedLibraryIntent(evt);
                    } else {
                        intent = getHomeActivityIntent();
                    }
                    break;

                case URLTypeSharedLibrary:
                    intent = getSharedLibraryIntent(evt);
                    break;
                case URLTypeExecuteRSD:
                    // reportID is preferred, and documentID is used only when reportID is absent.
                    boolean isReport = evt == MstrWebEvents.RUN_REPORT;
                    String objectID =
                            SynchronousRequestUtils.findParam(params, "reportID");
                    if (objectID == null) {
                        objectID =
                                SynchronousRequestUtils.findParam(params,
                                        "documentID");
                    }

                    // For an invalid ID, a toast is shown and the intent stays null, so the caller
                    // opens the home screen alone.
                    if (!DocumentViewerActivity.isValidDocumentID(objectID)) {
                        Toast.makeText(this,
                                getString(R.string.INVALID_OBJECT_ID),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }

                    String projectID =
                            SynchronousRequestUtils.findParam(params, "projectID");

                    // Without a projectID, the project is looked up by name, server and mServer.
                    // If none matches, projectID stays null.
                    if (projectID == null) {
                        String mServerName =
                                SynchronousRequestUtils.findParam(params, "mServer");
                        String serverName =
                                SynchronousRequestUtils.findParam(params, "server");
                        String projectName =
                                SynchronousRequestUtils.findParam(params, "project");

                        MobileProjectSettings project =
                                myApp.getConfigObject()
                                        .getProject(null,
                                                projectName,
                                                serverName,
                                                mServerName);
                        if (project != null) {
                            projectID = project.getID();
                        } else {
                            projectID = null;
                        }

                    }

                    String eventsKey =
                            SynchronousRequestUtils.findParam(params, "alertEvents");
                    String subscriptionID =
                            SynchronousRequestUtils.findParam(params, "subscriptionID");
                    String userID =
                            SynchronousRequestUtils.findParam(params, "userID");
                    String documentName =
                            SynchronousRequestUtils.findParam(params, "documentName");

                    // The URL is attached (startedFromUrl) only when there is no alertEvents key.
                    // The document is not the home screen.
                    intent =
                            getDocumentActivityIntent(projectID,
                                    objectID,
                                    isReport,
                                    documentName,
                                    eventsKey == null,
                                    false, eventsKey, subscriptionID, userID);
                    break;
                case URLTypeHomeScreen:
                    intent = getHomeActivityIntent();
                    break;
                case URLTypeGoSetting:
                    intent = new Intent(this, SettingActivity.class);
                    break;
                case URLTypeHelp:
                    intent = new Intent(this, HelpActivity.class);
                    break;
                case URLTypeOffline:
                    // Only toggles offline mode; the intent stays null, so the caller opens the
                    // home screen.
                    MstrApplication.getInstance().toggleOfflineMode();
                    break;
            }
        }
        return intent;
    }

    /**
     * Example: a RUN_REPORT link starts [home, document], with the document on top. A HOME link
     * starts only handleUrl's home intent. With no URL or a null result, only the home screen
     * starts.
     */
    private void startHomeActivityAndHandleUrl() {
        final Intent intentForExternalEvent = handleUrl();

        Intent intents[];
        if (isHomeScreenIntentNeeded() || intentForExternalEvent == null) {
            final Intent newIntent = getHomeActivityIntent();
            intents =
                    new Intent[1 + ((intentForExternalEvent == null) ? 0 : 1)];
            intents[0] = newIntent;
            if (intentForExternalEvent != null) {
                intents[1] = intentForExternalEvent;
            }
        } else {
            intents = new Intent[1];
            intents[0] = intentForExternalEvent;
        }
        // startActivities builds a back stack from the array, so the last intent is shown and back
        // returns to the home screen.
        startActivities(intents);
        // start the new activity without doing a fade animation

        overridePendingTransition(0, R.anim.hold);
    }

    /**
     * Returns false only for HOME, SHARED_LIBRARY and SUBSCRIPTIONS events, where the URL's own
     * intent is started alone.
     */
    boolean isHomeScreenIntentNeeded() {
        if (externalUrl != null) {
            int evt = getMstrWebEvent();
            switch (evt) {
                case MstrWebEvents.HOME:
                case MstrWebEvents.SHARED_LIBRARY:
                case MstrWebEvents.SUBSCRIPTIONS:
                    return false;

                default:
                    break;
            }
        }

        return true;
    }

    private boolean shouldGotoSubscription() {
        // Feeds the subscription extra on home-screen and folder intents.
        return getMstrWebEvent() == MstrWebEvents.SUBSCRIPTIONS;
    }

    /**
     * No URL yields NONE, which matches none of the special events.
     */
    private int getMstrWebEvent() {
        if (externalUrl == null) {
            return MstrWebEvents.NONE;
        }

        final List<NameValuePair> params =
                SynchronousRequestUtils.getUriParams(externalUrl);
        // Throws NumberFormatException for a non-numeric evt. For URLs that handleUrl rejected,
        // externalUrl is already null when this runs.
        return Integer.valueOf(
                SynchronousRequestUtils.findParam(params, "evt")).intValue();
    }

    private Intent getDocumentActivityIntent(String projectID,
                                             String docID, boolean isReport, String documentName,
                                             boolean startedFromUrl, boolean isUsedAsHomeScreen,
                                             String eventsKey, String subscriptionID, String userID) {

        // Every value goes in as an extra for DocumentViewerActivity; optional values are added
        // only when non-null.
        Intent intent =
                new Intent(this, DocumentViewerActivity.class);

        intent.putExtra("projectID", projectID);
        intent.putExtra("documentID", docID);
        intent.putExtra("isReport", isReport);
        intent.putExtra("documentName", documentName);
        // True only with an alert key and a non-empty subscription ID. Example: alertEvents
        // present and subscriptionID empty gives false, yet sub is still added below.
        intent.putExtra("isPushNotificationSubscription", null != eventsKey
                && null != subscriptionID && !subscriptionID.isEmpty());

        if (startedFromUrl) {
            intent.putExtra(EXTRA_DATA_NAME_EXTERNAL_URL, externalUrl);
        }

        // mark whether this activity is used as home screen
        intent.putExtra("UsedAsHomeScreen", isUsedAsHomeScreen);

        // add alert key
        if (null != eventsKey) {
            intent.putExtra("alertEvents", eventsKey);
        }
        // The subscription is passed as a JSON string with sub_id and projectID. If building it
        // fails, the sub extra is left out.
        if (null != subscriptionID) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sub_id", subscriptionID);
                jsonObject.put("projectID", projectID);

                intent.putExtra("sub", jsonObject.toString());
            } catch (JSONException e) {

            }

        }
        // add userID
        if (null != userID) {
            intent.putExtra("userID", userID);
        }
        return intent;
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        // The offline indicator is never shown on this startup activity.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown only when onCreate completed initialization; the application's own onDestroy
        // runs first.
        if (isInitialzed) {
            myApp.onDestroy();

            if (localeChangeReceiver != null) {
                unregisterReceiver(localeChangeReceiver);
                localeChangeReceiver = null;
            }

            // Stops any scheduled auto-update, since this activity owned its scheduling.
            cancelAutoUpdateIfExisting();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A new configuration (a link, an auto-update) is brought into force as leaving the settings does.
        handleConfigChange(true);

        // The secure client helper is set up after any config change is applied.
        SecureClientHelper.getInstance().init(myApp);
    }

    /**
     * With isRestart the application applies the full post-change update; otherwise it only clears
     * caches if the config says the old one requires it. This class calls it with true.
     */
    private void handleConfigChange(boolean isRestart) {
        Intent i = this.getIntent();
        if (null != i && i.hasExtra("fromConfiguration")) {
            // this intent is caused by user settings change
            try {
                JSONObject oldConfigObj =
                        new JSONObject(i.getExtras().getString("oldConfig"));
                if (isRestart) {
                    myApp.updateAfterConfigChange(oldConfigObj);
                } else {
                    boolean shouldClearCaches =
                            myApp.getConfigObject().shouldClearCaches(oldConfigObj);
                    if (shouldClearCaches) {
                        myApp.clearCaches();
                    }
                }
            } catch (JSONException e) {
                // do nothing
            } catch (NullPointerException e) {
                // nullpointer means that there is no old configuration
            }

            // The logging level is reapplied from the config now in force.
            MLog.setLevel(myApp.getConfigObject().getLoggingLevel().getValue().intValue());
            // Extras are removed so the same intent does not reapply the change later.
            i.removeExtra("oldConfig");
            i.removeExtra("fromConfiguration");
        }

    }

    private void cancelAutoUpdateIfExisting() {
        MobileConfig config = myApp.getConfigObject();

        // do nothing if no autoupdate interval specified
        if (config != null && config.getAutoUpdateInterval() > 0) {
            AlarmManager alarmManager =
                    (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(this.getAutoupdateBroadcast());
        }
    }

    private Intent getFolderBrowseActivityIntent(String folder,
                                                 CustomHomeScreenSettings customSettings) {
        // The general settings decide first; custom settings can only turn the settings button
        // off, never on.
        boolean bShowSettings =
                myApp.getConfigObject().getGeneralSettingsObj()
                        .shouldShowSettings();
        // Always opened as the home screen; folder and custom settings, when given, refine it.
        Intent intent =
                new Intent(this, FolderBrowseActivity.class);

        intent.putExtra("subscription", shouldGotoSubscription());
        intent.putExtra("UsedAsHomeScreen", true);

        if (folder != null) {
            intent.putExtra("specified_folder", folder);
        }

        if (customSettings != null) {
            // tell the launched activity to use the home screen's button
            // settings
            intent.putExtra("custom_buttons", true);

            HomeScreenFormatSettings settings =
                    customSettings.getFormatSettings();

            // Settings button shows only if allowed in general settings and vw.stg == true
            if (bShowSettings) {
                // Example: general settings allow it and vw.stg is false gives show_settings
                // false. If general settings deny it, vw.stg is not read.
                bShowSettings =
                        settings.getBooleanSetting("vw.stg")
                                .getValue();
            }

            // Help visibility comes straight from vw.hlp. The cast selects the Serializable
            // overload of putExtra for the boxed value.
            intent.putExtra("show_help",
                    (Serializable) settings.getBooleanSetting("vw.hlp").getValue());

            // When vw.rpt is false, folder browsing is told to use the no-subscription folder
            // type.
            if (!settings.getBooleanSetting("vw.rpt").getValue()) {
                intent.putExtra("folder_type", FolderBrowseActivity.FolderTypeNoSubscription);
            }
        }

        intent.putExtra("show_settings", bShowSettings);

        // Learn-more visibility always comes from general settings, whether or not custom settings
        // are given.
        intent.putExtra("show_learn_more",
                myApp.getConfigObject().getGeneralSettingsObj()
                        .shouldShowLearnMore());

        return intent;
    }
}
