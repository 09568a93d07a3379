/*
 * Edits one project entry of a server's connectivity settings, found in the mobile config by the
 * server and project indexes in the fragment arguments. For an existing project, the server and
 * project spinners each show only the stored value and are disabled. For a new project, a
 * background task fetches the servers and their projects, and picking a server refills the project
 * spinner, whose selection writes the "pn" and "pid" settings. The authentication section switches
 * between the server's default project credentials and the project's own, and onPause closes the
 * project's session when the credentials are saved or the default-credentials flag changed.
 * Deleting the project, or going back while it is empty, removes it from the server settings.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;

import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.Setting;
import com.ralrerix.android.model.setting.IServer;
import com.ralrerix.android.model.setting.Project;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.adapter.SettingSpinnerAdapter;
import com.ralrerix.android.ui.view.setting.ProjectAuthentication;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSettingFragment extends BaseSettingFragment {

	/**
	 * The owning server and the project being edited; both are resolved in onCreateView and then
	 * used by the listeners, onPause and the task.
	 */
	private MobileServerSettings serverSettings;
	private MobileProjectSettings projectSettings;

	private Setting<String> iServerSetting;
	private Setting<String> projectNameSetting;
	private ProjectAuthentication projectAuthenticationView;

	private SettingSpinner iServerSpinner;
	private SettingSpinner projectNameSpinner;
	/**
	 * This adapter is replaced each time a server is selected, and the project spinner's listener
	 * reads items from whichever adapter is current.
	 */
	private ArrayAdapter<Project> projectNameSpinnerAdapter;

	private Setting<Boolean> useDefaultProjectCredentials;
	/**
	 * Holds the flag's value when the view was built; onPause compares the live value against it
	 * to detect a change.
	 */
	private boolean initialUseDefaultProjectCredentialsValue;

	/**
	 * Kept so onDestroy can cancel the task; it stays null for existing projects because only new
	 * ones start it.
	 */
	private GetProjectsTask getProjectsTask;

	/**
	 * The indexes and the new flag go into the arguments bundle, which getServerIndex,
	 * getProjectIndex and isNew read back later.
	 */
	public static ProjectSettingFragment newInstance(int serverIndex, int projectIndex, boolean isNew) {
		ProjectSettingFragment fragment = new ProjectSettingFragment();
		Bundle args = new Bundle();
		args.putInt("serverIndex", serverIndex);
		args.putInt("projectIndex", projectIndex);
		args.putBoolean("isNew", isNew);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// In the abnormal state this returns a null view and leaves every field null, which is why
		// onPause checks useDefaultProjectCredentials before using it.
		if (!isAppInAbnormalState()) {
			view = inflater.inflate(R.layout.project_setting, null);

			// Both indexes must be within the server list and that server's projects array, or the
			// array access throws.
			serverSettings = mobileConfig.getConnectivitySettingsObj().getServerList()[getServerIndex()];
			projectSettings = serverSettings.getProjects()[getProjectIndex()];

			/* Project */
			// 1st i-server spinner
			iServerSpinner = (SettingSpinner) view.findViewById(R.id.i_server);
			iServerSpinner.setTitle(R.string.INTELLIGENCE_SERVER);
			iServerSetting = projectSettings.getStringSetting("sn");

			// 2nd project name spinner
			projectNameSpinner = (SettingSpinner) view.findViewById(R.id.project_name);
			projectNameSpinner.setTitle(R.string.PROJECT);
			projectNameSetting = projectSettings.getStringSetting("pn");

			// An existing project cannot move to another server or project, so each spinner gets a
			// one-item adapter built from the stored value and is disabled.
			if (!isNew()) {
				List<IServer> iServers = new ArrayList<IServer>();
				iServers.add(new IServer(iServerSetting.getValue()));
				iServerSpinner.setAdapter(new SettingSpinnerAdapter<IServer>(getActivity(), iServers));
				iServerSpinner.setSpinnerEnabled(false);

				List<Project> projectNames = new ArrayList<Project>();
				projectNames.add(new Project(projectNameSetting.getValue()));
				projectNameSpinner.setAdapter(new SettingSpinnerAdapter<Project>(getActivity(), projectNames));
				projectNameSpinner.setSpinnerEnabled(false);
			} else {
				getProjects();
			}

			/* Project authentication */
			useDefaultProjectCredentials = projectSettings.getBooleanSetting("udc");
			initialUseDefaultProjectCredentialsValue = useDefaultProjectCredentials.getValue();
			projectAuthenticationView = (ProjectAuthentication) view.findViewById(R.id.project_authentication);
			// The credentials view is filled from the stored flag before the switch listener is
			// attached, so the first display matches the saved setting.
			initProjectCredentials(initialUseDefaultProjectCredentialsValue);
			initUseDefaultProjectCredentials((SettingSwitch) view.findViewById(R.id.use_default_project_authentication), useDefaultProjectCredentials);

			/* Delete project */
			Button deleteProject = (Button) view.findViewById(R.id.delete_project);
			deleteProject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The session is closed and the back stack popped only when remove reports
					// that the project was actually taken out.
					if(serverSettings.remove(projectSettings)) {
						SessionManager.getInstance().closeSession(projectSettings);
						getActivity().getFragmentManager().popBackStack();
					}
				}
			});

			setupUI(view);
		}
		return view;
	}

	private boolean isNew() {
		return getArguments().getBoolean("isNew");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (useDefaultProjectCredentials == null) {
			return;
		}
		boolean needToCloseSession = initialUseDefaultProjectCredentialsValue != useDefaultProjectCredentials.getValue();
		// save() is the left operand, so it always runs; the session closes if save returns true
		// or the flag now differs from its start value, e.g. true on entry and false now.
		if (projectAuthenticationView.save() || needToCloseSession) {
			SessionManager.getInstance().closeSession(projectSettings);
		}
	}

	private int getServerIndex() {
		return getArguments().getInt("serverIndex");
	}

	private int getProjectIndex() {
		return getArguments().getInt("projectIndex");
	}

	@Override
	protected void setupActionBar(ActionBar actionBar) {
		if (isNew()) {
			setActionBarTitle(getString(R.string.NEW_PROJECT));
		} else {
			setActionBarTitle(projectSettings.getStringSetting("pn").getValue());
		}
	}

	private void initUseDefaultProjectCredentials(SettingSwitch view, final Setting<Boolean> setting) {
		view.setChecked(setting.getValue());
		view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setting.setValue(isChecked);
				initProjectCredentials(isChecked);
			}
		});
	}

	/**
	 * With the flag on, this shows the server's default project credentials and passes false;
	 * otherwise it shows this project's raw credentials and passes true.
	 */
	private void initProjectCredentials(boolean shouldUseDefaultProjectCrendentials) {
		if (shouldUseDefaultProjectCrendentials) {
			initCredentials(projectAuthenticationView, serverSettings.getDefaultProjectCreds(), false, R.string.PROJECT_AUTHENTICATION);
		} else {
			initCredentials(projectAuthenticationView, projectSettings.getRawCredentials(), true, R.string.PROJECT_AUTHENTICATION);
		}
	}

	private void getProjects() {
		getProjectsTask = new GetProjectsTask();
		// An empty string is passed, so doInBackground adds no "server" parameter and asks for
		// every server.
		getProjectsTask.execute("");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the progress
		// dialog is dismissed there.
		if (getProjectsTask != null) {
			getProjectsTask.cancel(true);
		}
	}

	@Override
	public boolean validateOnBackPressed() {
		// A project left empty is dropped from its server on back, and the method always returns
		// true.
		if (projectSettings.isEmpty()) {
			serverSettings.remove(projectSettings);
		}
		return true;
	}

	/**
	 * This is called only from onPostExecute, after parsing succeeds, so the spinners get
	 * listeners only for a new project whose fetch worked.
	 */
	private void initIServerSpinnerSetting(List<IServer> iServers) {
		final ArrayAdapter<IServer> iServerSpinnerAdapter = new SettingSpinnerAdapter<IServer>(getActivity(), iServers);
		iServerSpinner.setAdapter(iServerSpinnerAdapter);
		iServerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				IServer selectedIServer = iServerSpinnerAdapter.getItem(position);
				// The server's name string becomes the "sn" value, and its projects are copied
				// into a new list for the project spinner.
				iServerSetting.setValue(selectedIServer.toString());

				List<Project> projects = new ArrayList<Project>(selectedIServer.getProjects());
				projectNameSpinnerAdapter = new SettingSpinnerAdapter<Project>(getActivity(), projects);
				projectNameSpinner.setAdapter(projectNameSpinnerAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		projectNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter the server listener installed last, so it always
				// belongs to the currently selected server.
				Project selctedProject = projectNameSpinnerAdapter.getItem(position);
				projectNameSetting.setValue(selctedProject.toString());
				projectSettings.getStringSetting("pid").setValue(selctedProject.getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private class GetProjectsTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog is shown on the UI thread before the request
			// starts; onPostExecute or onCancelled dismisses it.
			dialog = ProgressDialog.show(getActivity(), getString(R.string.LOADING), getString(R.string.WAIT), true);
		}

		@Override
		protected String doInBackground(String... params) {
			HttpReq httpReq = new HttpReq("", serverSettings.getServerUrl(false), "", "", "");
			httpReq.addParam("taskId", "getProjects");
			httpReq.addParam("dataFlag", "0");

			// If specified, we only want a single server rather than them all
			if (params[0] != null && params[0].trim().length() > 0) {
				httpReq.addParam("server", params[0]);
			}

			SynchronousHttpRequest request = new SynchronousHttpRequest(httpReq, getActivity());
			// The request runs synchronously on this worker thread, and its response string is
			// handed to onPostExecute.
			String response = request.execute();

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			// Array of servers, each with properties and an array of projects,
			// each with properties
			List<IServer> iServers = new ArrayList<IServer>();

			// For example, {"servers":[{"name":"S1","projects":[{"name":"P","id":"7"}]}]} yields
			// one IServer "S1" holding one Project "P" with id "7". If any key is missing, a
			// JSONException is printed and the spinners get no adapters or listeners.
			try {
				// Servers from resultant JSON array
				JSONArray serverArray = new JSONObject(result).getJSONArray("servers");

				for (int i = 0; i < serverArray.length(); i++) {
					JSONObject jsonServer = serverArray.getJSONObject(i);
					IServer server = new IServer(jsonServer.getString("name"));
					iServers.add(server);

					// Projects
					JSONArray projectArray = jsonServer.getJSONArray("projects");

					for (int j = 0; j < projectArray.length(); j++) {
						JSONObject jsonProject = projectArray.getJSONObject(j);
						server.addProject(new Project(jsonProject.getString("name"), jsonProject.getString("id")));
					}
				}

				initIServerSpinnerSetting(iServers);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The dialog is dismissed only while the activity still exists and is not finishing,
			// and only if onPreExecute created it.
			if (getActivity() != null && !getActivity().isFinishing() && dialog != null) {
				dialog.dismiss();
			}
		}

	}

}
