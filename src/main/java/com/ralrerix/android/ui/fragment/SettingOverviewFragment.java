/*
 * Builds the first settings page from the mobile configuration: a row per server plus an add row,
 * switches and number fields for general options, cache and certificate actions, and rows that
 * open sub-pages. Taps that lead elsewhere go to the host activity through the listener taken in
 * onAttach, so the host must implement the interface. onCreateView fills the fields that onPause
 * later reads to save the two number settings; when isAppInAbnormalState holds, no view is built,
 * and onPause and the options menu skip their work so they never touch those unset fields.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileConnectivitySettings;
import com.ralrerix.android.model.config.MobileGeneralSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.LogoutTask;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.activity.MSTRNonStartupBaseActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.websdk.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * First settings page: the mobile servers, the app options and the entries to the other pages.
 * Switches write to the configuration at once; the number fields are saved in onPause. The host
 * activity must implement OnSubCategorySelectedListener.
 */
public class SettingOverviewFragment extends BaseSettingFragment {

    public interface OnSubCategorySelectedListener {
        /**
         * serverIndex is the position in the configuration's server list; isNewServer is true only
         * for a server that the add row just created.
         */
        void onServerSelected(int serverIndex, boolean isNewServer);
        void onBackgroundSyncingSelected();
        void onLogSelected();
        void onStatusSelected();
        void onAboutSelected();
    }

    /** Stored "cc" value meaning the caches are cleared when the app closes. */
    private static final int CLEAR_CACHES_ON_CLOSE = 2;
    /**
     * Default shared preferences key for the time, in milliseconds, of the last manual cache
     * clear; an absent key reads as 0, which is shown as no date.
     */
    private static final String CACHE_DATE_KEY = "cacheDate";

    private OnSubCategorySelectedListener listener;
    /**
     * Set in onCreateView and reused by onPause to save the number fields.
     */
    private MobileGeneralSettings generalSettings;
    private IntegerSettingEditText networkTimeout;
    private IntegerSettingEditText maximumColumns;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isAppInAbnormalState()) {
            // A null view leaves every field below unset.
            return null;
        }
        View view = inflater.inflate(R.layout.setting_overview, container, false);
        generalSettings = mobileConfig.getGeneralSettingsObj();
        final MstrApplication app = (MstrApplication) getActivity().getApplication();

        initServerList((LinearLayout) view.findViewById(R.id.setting_server_list));

        networkTimeout = (IntegerSettingEditText) view.findViewById(R.id.network_timeout);
        initIntegerSetting(networkTimeout, generalSettings.getIntegerSetting(MobileGeneralSettings.NETWORK_TIMEOUT), R.string.NETWORK_TIMEOUT);
        initSwitchSetting((SettingSwitch) view.findViewById(R.id.network_monitor),
                generalSettings.getBooleanSetting(MobileGeneralSettings.MOBILE_CONFIG_ELT_MONITOR_NETWORK_STATUS));

        SettingSwitch offlineMode = (SettingSwitch) view.findViewById(R.id.offline_mode_switch);
        // Offline mode is read from and written to the application object on each toggle, not kept
        // in generalSettings.
        offlineMode.setChecked(app.isOfflineMode());
        offlineMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setOfflineMode(isChecked);
            }
        });

        // The caching options can be changed only when the configuration allows it ("usc").
        boolean canModifyCache = generalSettings.optBoolean(MobileGeneralSettings.ALLOW_MODIFY_CACHE, false);
        SettingSwitch folderCaching = (SettingSwitch) view.findViewById(R.id.folder_caching);
        initSwitchSetting(folderCaching, generalSettings.getBooleanSetting(MobileGeneralSettings.CACHE_FOLDERS));
        folderCaching.setEnabled(canModifyCache);
        SettingSwitch clearCache = (SettingSwitch) view.findViewById(R.id.clear_cache);
        // The integer setting is shown as a switch, with CLEAR_CACHES_ON_CLOSE passed as the
        // stored value that stands for on.
        initSwitchFromIntegerSetting(clearCache, generalSettings.getIntegerSetting(MobileGeneralSettings.CLEAR_CACHES), CLEAR_CACHES_ON_CLOSE);
        clearCache.setEnabled(canModifyCache);

        maximumColumns = (IntegerSettingEditText) view.findViewById(R.id.maximum_columns);
        initIntegerSetting(maximumColumns, generalSettings.getIntegerSetting(MobileGeneralSettings.MAX_GRID_COLUMNS), R.string.MAXIMUM_COLUMNS);

        // Clears the caches now and shows when that was last done.
        final SettingTwoLineText cacheDate = (SettingTwoLineText) view.findViewById(R.id.cache_date);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Shows the last clear time, or no description if caches were never cleared from here.
        showCacheDate(cacheDate, preferences.getLong(CACHE_DATE_KEY, 0));
        cacheDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caches are cleared first, then the time is saved with apply, which writes in the
                // background, and it is shown at once from the local value.
                app.clearCaches();
                long now = System.currentTimeMillis();
                preferences.edit().putLong(CACHE_DATE_KEY, now).apply();
                showCacheDate(cacheDate, now);
            }
        });

        initClientCertificate((SettingTwoLineText) view.findViewById(R.id.client_certificate));

        // Changing the passcode applies only when the configuration uses one ("dtm" false).
        View changePasscode = view.findViewById(R.id.change_password);
        // In test mode the row keeps the visibility the layout gives it and gets no click
        // listener.
        if (!generalSettings.isTestMode()) {
            changePasscode.setVisibility(View.VISIBLE);
            changePasscode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the startup activity flagged with EXTRA_RESETTING_DPC.
                    startActivity(new Intent(getActivity(), MstrStartupActivity.class)
                            .putExtra(MstrStartupActivity.EXTRA_RESETTING_DPC, true));
                }
            });
        }

        // These four rows only notify the host, which decides how to show the sub-page.
        view.findViewById(R.id.background_syncing_overview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackgroundSyncingSelected();
            }
        });
        view.findViewById(R.id.log_overview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLogSelected();
            }
        });
        view.findViewById(R.id.setting_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStatusSelected();
            }
        });
        view.findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAboutSelected();
            }
        });

        setupUI(view);
        return view;
    }

    /**
     * One row per configured mobile server, then the row that adds a server and opens it.
     */
    private void initServerList(LinearLayout serverListView) {
        // final so that the add row's click listener can reach it.
        final MobileConnectivitySettings connectivity = mobileConfig.getConnectivitySettingsObj();
        MobileServerSettings[] servers = connectivity.getServerList();
        // A null server list gives no server rows, but the add row below is still added.
        for (int i = 0; servers != null && i < servers.length; i++) {
            // A final copy of i for each row, since the listener needs the value fixed when the
            // row is made.
            final int index = i;
            SettingText serverView = new SettingText(getActivity());
            serverView.setText(servers[i].getName());
            serverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onServerSelected(index, false);
                }
            });
            serverListView.addView(serverView);
        }
        SettingText addServerView = new SettingText(getActivity());
        addServerView.setText(R.string.ADD_NEW_SERVER);
        addServerView.setTextColor(getResources().getColor(R.color.accent_text_color));
        addServerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectivity.addNewServer();
                // The server list is read again after the add, and its last index is opened as
                // new; with two servers before the tap and three after, that is index 2.
                listener.onServerSelected(connectivity.getServerList().length - 1, true);
            }
        });
        serverListView.addView(addServerView);
    }

    private void showCacheDate(SettingTwoLineText view, long time) {
        // 0 means no clear was recorded and clears the description; other times are formatted in
        // the default locale's date and time style.
        view.setDescription(time == 0 ? null : getString(R.string.LAST_CLEARED, DateFormat.getDateTimeInstance().format(new Date(time))));
    }

    /**
     * Shown only with a certificate server; tapping it deletes the device certificate after a
     * confirmation, and it is disabled while there is none.
     */
    private void initClientCertificate(final SettingTwoLineText view) {
        // Without a certificate server the row is hidden and gets no listener.
        if (!mobileConfig.useCertificateServer()) {
            view.setVisibility(View.GONE);
            return;
        }
        // Enabled only while the device holds a certificate.
        view.setEnabled(SecureClientHelper.getInstance().hasDeviceCertificate(getActivity()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.CLIENT_CERTIFICATE)
                        .setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SecureClientHelper.getInstance().deleteDeviceCertificate();
                                // Disabled after the delete, since there is nothing left to
                                // remove; Cancel has no listener and only closes the dialog.
                                view.setEnabled(false);
                            }
                        })
                        .setNegativeButton(R.string.CANCEL, null).show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skipped in the abnormal state, matching onCreateView, so no menu appears over an empty
        // page.
        if (!isAppInAbnormalState()) {
            inflater.inflate(R.menu.setting_menu, menu);
            // The logout item is in the menu but is shown only when the general settings ask for
            // it.
            menu.findItem(R.id.logout).setVisible(mobileConfig.getGeneralSettingsObj().shouldShowLogout());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout) {
            // The host must also be an MSTRNonStartupBaseActivity, or this cast fails.
            LogoutTask.showLogoutDialog((MSTRNonStartupBaseActivity) getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        setActionBarTitle(getString(R.string.SETTINGS));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same check as onCreateView: in the abnormal state the number fields and generalSettings
        // were never set.
        if (!isAppInAbnormalState()) {
            // The number fields are saved only here, so edits reach the configuration when the
            // page leaves the foreground.
            saveIntegerSetting(networkTimeout, generalSettings.getIntegerSetting(MobileGeneralSettings.NETWORK_TIMEOUT));
            saveIntegerSetting(maximumColumns, generalSettings.getIntegerSetting(MobileGeneralSettings.MAX_GRID_COLUMNS));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host implements OnSubCategorySelectedListener.
        listener = (OnSubCategorySelectedListener) activity;
    }
}
