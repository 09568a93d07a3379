/*
 * Edits one server entry of the mobile configuration. It binds the name, port, path, server type,
 * HTTPS flag, server credentials and default project credentials to setting views, lists the
 * server's projects and offers a delete button. Text fields are written back only through
 * saveSettingEditText, which runs on pause, on back press and before any project row click;
 * switches and checkboxes write their setting as soon as they change. A project click first saves
 * the text fields and then runs a background latency check against the server URL. Only if that
 * check passes is the hosting activity, which must implement OnProjectSelectedListener, told which
 * project to open or that one was added.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.model.setting.SettingSpinnerItem;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.adapter.SettingSpinnerAdapter;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.ProjectAuthentication;
import com.ralrerix.android.ui.view.setting.ServerAuthentication;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

public class ServerSettingFragment extends BaseSettingFragment {

    /**
     * Callback to the hosting activity after a passed latency check. projectIndex indexes the
     * server's project array, and isCreatingNewProject is true only when addNewProject has just
     * appended that entry.
     */
    public interface OnProjectSelectedListener {
        public void onProjectSelected(int serverIndex, int projectIndex, boolean isCreatingNewProject);
    }

    /**
     * Passed as the project index to mean "add a new project" rather than "open the project at
     * this index".
     */
    public static final int INVALID_INDEX = -1;

    /**
     * Stored in the "ty" setting; the ids of the spinner items built in createServerTypeAdapter
     * use these values.
     */
    private static final int SERVER_TYPE_J2EE = 0;
    private static final int SERVER_TYPE_ASP = 1;

    /**
     * Stored in the "rt" setting; the secure-HTTP checkbox maps checked to USE_HTTPS and unchecked
     * to USE_HTTP.
     */
    private static final int USE_HTTP = 0;
    private static final int USE_HTTPS = 1;

    private ServerAuthentication serverAuthenticationView;
    private Button deleteServer;
    private MobileServerSettings serverSettings;
    private SettingEditText serverName, serverPath;
    private IntegerSettingEditText serverPort;
    /**
     * Array of the server's projects, read again after addNewProject so that its last index is the
     * project just added.
     */
    private MobileProjectSettings[] projects;
    private ProjectAuthentication defaultProjectAuthenticationView;
    private OnProjectSelectedListener listener;
    /**
     * At most one check is tracked; starting another cancels the previous one, and onDestroy
     * cancels whatever is still running.
     */
    private CheckServerLatencyTask checkServerLatencyTask;

    /**
     * index selects the entry in the server list. isNew controls the required-name hint, the
     * action bar title and whether the server is removed on a back press with invalid fields.
     */
    public static ServerSettingFragment newInstance(int index, boolean isNew) {
        final ServerSettingFragment fragment = new ServerSettingFragment();
        final Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isNew", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view at all; onPause checks the same condition because the view fields
        // assigned below would stay null.
        if (isAppInAbnormalState()) {
            return null;
        }

        final View view = inflater.inflate(R.layout.server_setting, container, false);

        final int serverIndex = getServerIndex();
        // serverIndex must lie inside the server list, or the array access throws.
        serverSettings = mobileConfig.getConnectivitySettingsObj().getServerList()[serverIndex];

        serverName = (SettingEditText) view.findViewById(R.id.server_name);
        initStringSetting(serverName, serverSettings.getStringSetting("nm"), R.string.NAME);
        if (isNew()) {
            serverName.setHint("<" + getString(R.string.REQUIRED) + ">");
        }

        serverPort = (IntegerSettingEditText) view.findViewById(R.id.server_port);
        // The port is bound with the range 0 to 65535.
        initIntegerSetting(serverPort, serverSettings.getIntegerSetting("po"), 0, 65535, R.string.PORT);

        serverPath = (SettingEditText) view.findViewById(R.id.path);
        initStringSetting(serverPath, serverSettings.getStringSetting("pt"), R.string.PATH);

        final SettingSpinner serverTypeView = (SettingSpinner) view.findViewById(R.id.server_type);
        initSpinnerSetting(serverTypeView, createServerTypeAdapter(), serverSettings.getIntegerSetting("ty"),
                R.string.TYPE);

        final SettingCheckBox secureHttpView = (SettingCheckBox) view.findViewById(R.id.secure_http);
        initSecureHttpSetting(secureHttpView, serverSettings.getIntegerSetting("rt"));

        final Setting<Boolean> shouldUseDefaultServerCrendentials = serverSettings.getBooleanSetting("udc");

        serverAuthenticationView = (ServerAuthentication) view.findViewById(R.id.server_authentication);
        // Fills the credentials view from the shared default server credentials or from this
        // server's own, depending on "udc"; the switch listener repeats this whenever it is
        // toggled.
        initServerCredentials(shouldUseDefaultServerCrendentials.getValue());

        final SettingSwitch useDefaultServerAuthenticationView = (SettingSwitch) view
                .findViewById(R.id.use_default_server_authentication);
        initUseDefaultServerCredentials(useDefaultServerAuthenticationView, shouldUseDefaultServerCrendentials);

        defaultProjectAuthenticationView = (ProjectAuthentication) view
                .findViewById(R.id.default_project_authentication);
        initCredentials(defaultProjectAuthenticationView, serverSettings.getDefaultProjectCreds(), true,
                R.string.DEFAULT_AUTHENTICATION);

        final LinearLayout serverListView = (LinearLayout) view.findViewById(R.id.project_list);
        projects = serverSettings.getProjects();
        if (projects != null) {
            // One two-line row per existing project, each capturing its index j for the click
            // handler.
            for (int j = 0; j < projects.length; j++) {
                serverListView.addView(addProjectView(j), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        // The "add new project" row is always appended last, even when the server has no projects
        // array.
        serverListView.addView(addProjectView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        deleteServer = (Button) view.findViewById(R.id.delete_server);
        deleteServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sessions are closed and the screen popped only if removal reports success;
                // otherwise the click does nothing.
                if (mobileConfig.getConnectivitySettingsObj().remove(serverSettings)) {
                    SessionManager.getInstance().closeSessions(serverSettings.getProjects());
                    getActivity().getFragmentManager().popBackStack();
                }
            }
        });

        errorMessageView = (TextView) view.findViewById(R.id.error_message);

        setupUI(view);
        return view;
    }

    private int getServerIndex() {
        return getArguments().getInt("index");
    }

    private boolean isNew() {
        return getArguments().getBoolean("isNew");
    }

    private SettingText addProjectView() {
        SettingText textView = new SettingText(getActivity());
        textView.setText(R.string.ADD_NEW_PROJECT);
        textView.setTextColor(getActivity().getResources().getColor(R.color.accent_text_color));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsaved or invalid text fields block the network check; the error is shown
                // instead.
                String errorMessage = saveSettingEditText();
                if (errorMessage == null) {
                    executeCheckServerLatencyTask(INVALID_INDEX);
                } else {
                    displayErrorMessage(errorMessage);
                }
            }
        });
        return textView;
    }

    private SettingTwoLineText addProjectView(final int j) {
        SettingTwoLineText textView = new SettingTwoLineText(getActivity());
        // Title comes from the project's "pn" setting and the description from its "sn" setting.
        textView.setTitle(projects[j].getStringSetting("pn").getValue());
        textView.setDescription(projects[j].getStringSetting("sn").getValue());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String errorMessage = saveSettingEditText();
                if (errorMessage == null) {
                    executeCheckServerLatencyTask(j);
                } else {
                    displayErrorMessage(errorMessage);
                }
            }
        });
        return textView;
    }

    private void executeCheckServerLatencyTask(int projectIndex) {
        // cancel(true) may interrupt the previous check, so two quick clicks never both reach
        // onPostExecute.
        cancelCheckServerLatencyTask();
        checkServerLatencyTask = new CheckServerLatencyTask(projectIndex);
        checkServerLatencyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void cancelCheckServerLatencyTask() {
        if (checkServerLatencyTask != null) {
            checkServerLatencyTask.cancel(true);
        }
    }

    private class CheckServerLatencyTask extends AsyncTask<Void, Void, Boolean> {
        private int projectIndex;

        public CheckServerLatencyTask(int projectIndex) {
            super();
            this.projectIndex = projectIndex;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Targets getServerUrl(false) with a single parameter taskId=checkLatency; the other
            // HttpReq arguments are empty strings.
            HttpReq r = new HttpReq("", serverSettings.getServerUrl(false), "", "", "");
            r.addParam("taskId", "checkLatency");

            SynchronousHttpRequest request = new SynchronousHttpRequest(r, getActivity());
            // Blocks this worker thread until the request finishes, which is why it runs inside
            // doInBackground.
            String response = request.execute();

            // A reachable server answers the latency check with an empty body
            return request.success() && response != null && response.length() == 0 ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure covers an unsuccessful request, a null response and a non-empty body; the
            // message is formatted with the server's "nm" value.
            if (!result.booleanValue()) {
                displayErrorMessage(String.format(getString(R.string.MOBILE_SERVER_NOT_REACHABLE), serverSettings.getStringSetting("nm").getValue()));
            } else if (projectIndex == INVALID_INDEX) {
                // After appending, the new project is reported at projects.length - 1, so a server
                // that had 3 projects reports index 3 with isCreatingNewProject true.
                serverSettings.addNewProject();
                projects = serverSettings.getProjects();
                listener.onProjectSelected(getServerIndex(), projects.length - 1, true);
            } else {
                listener.onProjectSelected(getServerIndex(), projectIndex, false);
            }
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        // A new server has no usable name yet, so a fixed title is shown instead of the "nm"
        // value.
        if (isNew()) {
            setActionBarTitle(getString(R.string.NEW_SERVER));
        } else {
            final String serverName = serverSettings.getStringSetting("nm").getValue();
            setActionBarTitle(serverName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAppInAbnormalState()) {
            return;
        }

        // Both saves run on every pause; any validation error from the text fields is ignored
        // here.
        serverAuthenticationView.save();
        saveSettingEditText();

        // When the default project credentials save returns true, every session of a project that
        // uses the default credentials is closed.
        if (defaultProjectAuthenticationView.save()) {
            List<MobileProjectSettings> projects = serverSettings.getProjectsUsingDefaultCredentials();
            SessionManager.getInstance().closeSessions(projects.toArray(new MobileProjectSettings[projects.size()]));
        }
    }

    @Override
    public boolean validateOnBackPressed() {
        String errorMessage = saveSettingEditText();
        // Always lets back navigation proceed. A new server with invalid fields is removed from
        // the configuration and a toast gives the reason; an existing server is kept.
        if (errorMessage != null && isNew()) {
            mobileConfig.getConnectivitySettingsObj().remove(serverSettings);
            Toast.makeText(getActivity(), getString(R.string.ADD_SERVER_ERROR_MESSAGE) + " " + errorMessage, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Saves name, then port, then path, stopping at the first error. The result of saving the path
     * is discarded, so only name or port errors are returned; null means all saved.
     */
    private String saveSettingEditText() {
        String errorMessage = saveStringSetting(serverName, serverSettings.getStringSetting("nm"));
        if (errorMessage == null) {
            errorMessage = saveIntegerSetting(serverPort, serverSettings.getIntegerSetting("po"));
        }
        if (errorMessage == null) {
            saveStringSetting(serverPath, serverSettings.getStringSetting("pt"));
        }
       return errorMessage;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A cast failure is rethrown with a message naming the required interface.
        try {
            listener = (OnProjectSelectedListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProjectSelectedListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task cancelled here does not reach onPostExecute, so the listener is not called after
        // the fragment is gone.
        cancelCheckServerLatencyTask();
    }

    private void initSecureHttpSetting(SettingCheckBox view, final Setting<Integer> setting) {
        // Only a stored value equal to USE_HTTPS shows as checked; any other value shows
        // unchecked, and a toggle then writes 0 or 1.
        view.setChecked(setting.getValue() == USE_HTTPS);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setting.setValue(isChecked ? USE_HTTPS : USE_HTTP);
            }
        });
    }

    private void initUseDefaultServerCredentials(SettingSwitch view, final Setting<Boolean> setting) {
        view.setChecked(setting.getValue());
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the flag immediately and rebinds the credentials view to the matching
                // source.
                setting.setValue(isChecked);
                initServerCredentials(isChecked);
            }
        });
    }

    private void initServerCredentials(boolean shouldUseDefaultServerCrendentials) {
        if (shouldUseDefaultServerCrendentials) {
            initCredentials(serverAuthenticationView, mobileConfig.getConnectivitySettingsObj().getDefaultServerCreds(),
                    false, R.string.SERVER_AUTHENTICATION);
        } else {
            initCredentials(serverAuthenticationView, serverSettings.getRawCredentials(), true,
                    R.string.SERVER_AUTHENTICATION);
        }
    }

    private ArrayAdapter<SettingSpinnerItem> createServerTypeAdapter() {
        List<SettingSpinnerItem> items = new ArrayList<SettingSpinnerItem>();
        // Item ids come from the server type constants, so the "ty" setting holds 0 for J2EE and 1
        // for ASP.Net.
        items.add(new SettingSpinnerItem(SERVER_TYPE_J2EE, "J2EE"));
        items.add(new SettingSpinnerItem(SERVER_TYPE_ASP, "ASP" + ".Net"));
        return new SettingSpinnerAdapter<SettingSpinnerItem>(getActivity(), items);
    }
}
