/*
 * Wraps a config JSON object and lazily builds, caches and hands out typed views of its general,
 * connectivity and home-screen sections, each falling back to an empty settings object when its
 * section is missing or unreadable. Most getters delegate to those cached views, so the cache has
 * to be dropped whenever the JSON is replaced; applyNewConfig does this through replaceConfig
 * after copying user-entered logins and passwords from the current settings into the downloaded
 * ones. Other methods look up servers and projects across the server list, fill blank credentials
 * from request parameters, decide whether a new config calls for clearing caches, and build the
 * set of home-screen folders whose subscription cache should be checked.
 */
package com.ralrerix.android.model.config;

import com.ralrerix.android.utils.JSONUtils;
import com.ralrerix.android.utils.SynchronousRequestUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileConfig extends BasicSettingCollection {
	protected static final String CONFIG_NAME = "n";
	protected static final String CONFIG_ID = "cid";
	protected static final String CONFIG_IS_DEMO="dmo";
	public static final String ELT_DPC_TEST_MODE = "dtm";
	public static final String CLEAR_ON_CLOSE = "cc";
	public static final String FOLDER_CACHING = "fc";
	public static final String MAX_GRID_COLUMNS = "mgc";

	public final static String GENERAL_SETTINGS = "gnl";
	public final static String CONNECTIVITY_SETTINGS = "cty";
	public final static String HOMESCREEN_SETTINGS = "hsc";
	private MobileGeneralSettings _gnl;
	private MobileConnectivitySettings _cty;
	private MobileHomeScreenSettings _hsc;

	private HashSet<String> cspFolders;

	/**
	 * A string that is not valid JSON yields an empty config rather than an exception, so every
	 * getter then returns its default.
	 */
	public MobileConfig(String _cfgStr) {
		try {
			json = new JSONObject(_cfgStr);
		} catch (JSONException e) {
			json = new JSONObject();
		}
	}

	public String toString() {
		return json.toString();
	}

	/**
	 * Built once and reused until clearCachedObjects runs; a missing or non-object gnl section
	 * gives default general settings.
	 */
	public MobileGeneralSettings getGeneralSettingsObj() {
		if (_gnl == null) {
			try {
				_gnl = new MobileGeneralSettings(json.getJSONObject(GENERAL_SETTINGS));
			} catch (Exception e) {
				_gnl = new MobileGeneralSettings();
			}
		}
		return _gnl;
	}
	
	/**
	 * The parsed settings receive this config as their owner; the fallback built when cty is
	 * missing or unreadable has an empty JSON object and no owner.
	 */
	public MobileConnectivitySettings getConnectivitySettingsObj() {
		if (_cty == null) {
			try {
				_cty = new MobileConnectivitySettings(this, json.getJSONObject(CONNECTIVITY_SETTINGS));
			} catch (Exception e) {
				_cty = new MobileConnectivitySettings();
			}
		}
		return _cty;
	}

	// Quick check whether a non-blank VI web server URL is configured.
	public boolean containsVIWebServer() {
		String serverUrl = getConnectivitySettingsObj()
				.getVIWebServerSettings().getServerUrl();
		return serverUrl != null && !serverUrl.trim().isEmpty();
	}

	public MobileServerSettings[] getServerList() {
		return getConnectivitySettingsObj().getServerList();
	}

	public void clearServerListCache() {
		getConnectivitySettingsObj().clearServerListCache();
	}
	
	public MobileHomeScreenSettings getHomescreenSettings() {
		if (_hsc == null) {
			try {
				_hsc = new MobileHomeScreenSettings(json.getJSONObject(HOMESCREEN_SETTINGS));
			} catch (Exception e) {
				_hsc = new MobileHomeScreenSettings();
			}
		}
		return _hsc;
	}

	/**
	 * Needed after the JSON is swapped so that each lazy getter, and the subscription-folder set,
	 * rebuild from the new object on next use; keeping them would keep serving settings from the
	 * old config.
	 */
	private void clearCachedObjects() {
		_gnl = null;
		_cty = null;
		_hsc = null;
		cspFolders = null;
	}

	public int getNetworkTimeout() {
		return getGeneralSettingsObj().getNetworkTimeout();
	}

	public boolean isTablet() {
		return json.optInt("dt", 0) == 4;
	}

	/**
	 * Yields 0 when cntr is absent or not a number.
	 */
	public long version() {
		return json.optLong("cntr");
	}

	public String id() {
		return json.optString(CONFIG_ID);
	}

	public String name() {
		return json.optString(CONFIG_NAME);
	}

	public String getTaskServletName() {
		return json.optString("taskServletName", "taskProc");
	}

	/**
	 * Any exception while reading ucs from the general settings leaves the default false.
	 */
	public boolean useCertificateServer() {
		boolean use = false;
		try {
			use = getGeneralSettingsObj().getBoolean("ucs");
		} catch (Exception ignore) {
		}

		return use;
	}

	public String getCertificateServerURL() {
		String url = "";
		try {
			url = getGeneralSettingsObj().getString("cs");
		} catch (Exception ignore) {
		}
		return url;
	}

	/**
	 * Collects the v string of each trusted-certificate entry; if the tcs array is missing or
	 * empty, or any entry lacks v, the result is an empty array rather than a partial one.
	 */
	public String[] getCertificates() {
		String[] ss;
		try {
			JSONArray tcs = getConnectivitySettingsObj()
			.getTrustedCertificates();
			if (tcs != null && tcs.length() > 0) {
				ss = new String[tcs.length()];

				for (int i = 0; i < tcs.length(); i++) {
					ss[i]= tcs.getJSONObject(i).getString("v");
				}
				return ss;
			}
		} catch (Exception ignore) {}
		ss = new String[0];
		return ss;
	}
	
	public MstrMobilePasswordSettings getPasswordSettings() {
		MobileGeneralSettings gnl = getGeneralSettingsObj();
		return gnl.getPasswordSettings();
	}
	
	
	public boolean isDemoConfig(){
		return json.optBoolean(CONFIG_IS_DEMO);
	}
	// check for imported json properties
	private boolean shouldPreserveSettings(JSONObject oldSetting,
			JSONObject newSetting) {
		// Old values win only when the old object is marked um and the new one is not marked ow,
		// with missing flags counting as false; for example old {um:true} with new {} keeps the
		// old login, while new {ow:true} takes the downloaded one.
		boolean userSpecifiedOldSettings = oldSetting
				.optBoolean("um", false);
		boolean newSettingsOverWriteOld = newSetting.optBoolean(
				"ow", false);
		if (!newSettingsOverWriteOld && userSpecifiedOldSettings) {
			return true;
		}
		return false;
	}

	/**
	 * Uses get, so an old object lacking lo or ps throws JSONException, which reaches
	 * applyNewConfig and leaves the whole new config unapplied.
	 */
	private void preserveCreds(JSONObject oldObj, JSONObject newObj)
	throws JSONException {
		newObj.put("lo", oldObj.get("lo"));
		newObj.put("ps", oldObj.get("ps"));
	}

	private void replaceConfig(JSONObject newCfg) {
		json = newCfg;
		clearCachedObjects();
	}

	/**
	 * Credentials are copied into the new settings objects before the swap because replaceConfig
	 * discards the cached old ones. A string that fails to parse leaves the current config in
	 * place.
	 */
	public void applyNewConfig(String newConfigStr) {
		try {
			// Parsed here first, because the constructor turns a string it cannot parse into an
			// empty config.
			new JSONObject(newConfigStr);
			MobileConfig newCfg = new MobileConfig(newConfigStr);
			// Check to see if we should use the cached credentials or take
			// what we downloaded.
			if (!newCfg.getGeneralSettingsObj().neverPersistCredentials())
				preserveConnectivityCredentials(getConnectivitySettingsObj(), newCfg.getConnectivitySettingsObj());

			// preserveConnectivityCredentials writes into JSON objects reached from newCfg's own
			// JSON, so the copied credentials are part of what is adopted here.
			replaceConfig(newCfg.getJson());
		} catch (JSONException e) {
			// do nothing if config string is wrong
		}
	}

	/**
	 * Handles the default server credentials first, then each new server that has an equal
	 * counterpart in the old list, copying its default project credentials, its own server
	 * credentials and those of each project also found in the old server; servers or projects with
	 * no old counterpart keep what was downloaded.
	 */
	private void preserveConnectivityCredentials(MobileConnectivitySettings oldCty, MobileConnectivitySettings newCty) throws JSONException {
		JSONObject oldWdsc = oldCty.getDefaultServerCredsObj();
		JSONObject newWdsc = newCty.getDefaultServerCredsObj();
		if (shouldPreserveSettings(oldWdsc, newWdsc))
			preserveCreds(oldCty.getDefaultServerCredsObj(), newWdsc);

		MobileServerSettings[] newWsl = newCty.getServerList();
		if (newWsl != null) {
			for (MobileServerSettings ws : newWsl) {
				MobileServerSettings oldWs = oldCty.findMobileServerSettings(ws);
				if (oldWs == null)
					continue;
				JSONObject pdc = ws.getDefaultProjectCredsObj();
				JSONObject oldPdc = oldWs.getDefaultProjectCredsObj();
				if (shouldPreserveSettings(oldPdc, pdc)) {
					preserveCreds(oldPdc, pdc);
				}
				JSONObject wsc = ws.getServerCredsObj();
				JSONObject oldWsc = oldWs.getServerCredsObj();
				if (shouldPreserveSettings(oldWsc, wsc)) {
					preserveCreds(oldWsc, wsc);
				}

				MobileProjectSettings[] newProjects = ws.getProjects();
				if (newProjects != null) {
					for (MobileProjectSettings prj : newProjects) {
						MobileProjectSettings oldPrj = oldWs.findProjectSettings(prj);
						if (oldPrj == null)
							continue;
						JSONObject pc = prj.getCredentialsJson();
						JSONObject oldPc = oldPrj.getCredentialsJson();
						if (shouldPreserveSettings(oldPc, pc)) {
							preserveCreds(oldPc, pc);
						}
					}
				}

			}
		}
	}

	/**
	 * Fills only blank lo and ps fields, and only when the stored am string equals authMode; a
	 * null authMode never matches, and values already present are left as they are.
	 */
	private void updateCredsIfNecessary(JSONObject creds, String authMode, String uid,
			String pwd) {
		String credAuthMode = creds.optString("am");
		if (credAuthMode.equals(authMode)) {
			try {
				if ("".equals(creds.optString("lo"))) {
					creds.put("lo", uid);
				}
				if ("".equals(creds.optString("ps"))) {
					creds.put("ps", pwd);
				}
			} catch (JSONException ee) {
				// do nothing if credential object is wrong
			}
		}
	}

	/**
	 * A URI with scheme https must match request type 1 and any other scheme type 0; the host is
	 * compared case-sensitively with the server name, and a URI without an explicit port reports
	 * -1, so it matches only a server whose port is -1.
	 */
	private boolean serverMatchesUri(MobileServerSettings server, URI uri) {
		boolean match = true;
		int uriRequestType = 0;
		if (uri.getScheme().equalsIgnoreCase("https")) {
			uriRequestType = 1;
		} 
		match &= uri.getHost().equals(server.getName());
		match &= uri.getPort() == Integer.valueOf(server.getPort()).intValue();
		match &= uriRequestType == server.getRequestType();

		return match;
	}

	/**
	 * Credentials come from the wsam, wsuid and wspwd parameters, and nothing changes unless both
	 * user and password are present. Each server matching the URI updates either the shared
	 * default credentials or its own, so several matching servers may all write the same default
	 * object.
	 */
	public void updateAuthenticationCredentials(URI uri,
			List<NameValuePair> uriParams) {
		String authMode = SynchronousRequestUtils.findParam(uriParams, "wsam");
		String uid = SynchronousRequestUtils.findParam(uriParams, "wsuid");
		String pwd = SynchronousRequestUtils.findParam(uriParams, "wspwd");
		if (uid == null || pwd == null)
			return;

		JSONObject wdsc = getConnectivitySettingsObj().getDefaultServerCredsObj();
		MobileServerSettings[] wsl = getServerList();
		if (wsl != null) {
			for (MobileServerSettings server : wsl) {
				if (!(serverMatchesUri(server, uri))) {
					continue;
				} else if (server.usesDefaultServerCreds()) {
					updateCredsIfNecessary(wdsc, authMode, uid, pwd);
				} else {
					JSONObject wsc = server.getServerCredsObj();
					updateCredsIfNecessary(wsc, authMode, uid, pwd);
				}
			}
		}
	}

	/**
	 * Returns the first project with that id, searching servers in list order; null when none
	 * matches or the server list is missing.
	 */
	public MobileProjectSettings getProject(String pid) {
		MobileServerSettings[] servers = getServerList();
		MobileProjectSettings result;
		for (int i = 0; servers != null && i < servers.length; i++) {
			MobileServerSettings server = servers[i];
			result = server.findProjectById(pid);
			if (result != null) {
				return result;
			}
		}
		result = null;
		return result;
	}

	public List<MobileProjectSettings> getProjects() {
		List<MobileProjectSettings> projects = new ArrayList<MobileProjectSettings>();
		MobileServerSettings[] servers = getServerList();
		if (servers != null) {
			for (int i = 0; i < servers.length; i++) {
				MobileServerSettings server = servers[i];
				MobileProjectSettings[] ps = server.getProjects();
				if (ps != null) {
					for (int j = 0; j < ps.length; j++) {
						projects.add(ps[j]);
					}
				}
			}
		}
		return projects;
	}

	/**
	 * Finds the server owning a position in the flattened project list by adding up project
	 * counts. Example: servers with 2, 0 and 3 projects give running counts 2, 2, 5, so position 2
	 * resolves to the third server and position 5 or more to null.
	 */
	public MobileServerSettings getMobileServerByProjectPosition(int position) {
		MobileServerSettings[] servers = getServerList();
		int count=0;
		for (int i = 0; i < servers.length; i++) {
			MobileServerSettings server = servers[i];
			count += server.getProjects() == null ? 0 : server.getProjects().length;
			if(position < count){
				return server;
			}
		}
		return null;
	}



	public MobileServerSettings getMobileServer(int index){
		MobileServerSettings[] servers = getServerList();
		return index >= servers.length? null : servers[index];
	}

	/**
	 * When both projectID and projectName are given, only the id decides a match, because its
	 * comparison overwrites the name result. Among matches, one whose server name equals
	 * serverName is preferred, then one whose mobile server name equals mServerName, both ignoring
	 * case, otherwise the first match in server order; null when neither id nor name is given or
	 * nothing matches.
	 */
	public MobileProjectSettings getProject(String projectID,
			String projectName, String serverName, String mServerName) {

		if (projectID != null || projectName != null) {
			ArrayList<MobileProjectSettings> projectArray = new ArrayList<MobileProjectSettings>();
			MobileServerSettings[] servers = getServerList();
			for (MobileServerSettings server : servers) {
				MobileProjectSettings[] ps = server.getProjects();
				if (ps != null) {
					for (MobileProjectSettings project : ps) {
						boolean equals = false;
						if (projectName != null) {
							equals = projectName.equals(project.getName());
						}
						if (projectID != null) {
							equals = projectID.equals(project.getID());
						}
						if (equals) {
							projectArray.add(project);
						}

					}
				}
			}
			if (projectArray.size() > 0) {
				MobileProjectSettings settings;
				if (serverName != null && serverName.length() > 0) {
					for (int i = 0; i < projectArray.size(); i++) {
						settings = projectArray.get(i);
						if (serverName
								.equalsIgnoreCase(settings.getServerName())) {
							return settings;
						}
					}
				}
				if (mServerName != null && mServerName.length() > 0) {
					for (int i = 0; i < projectArray.size(); i++) {
						settings = projectArray.get(i);
						if (mServerName.equalsIgnoreCase(settings
								.getServerSettings().getName())) {
							return settings;
						}
					}
				}
				return projectArray.get(0);
			}
		}
		return null;
	}

	/**
	 * Keys are matched ignoring case and their values cast to String, so a non-String value throws
	 * ClassCastException; when two keys differ only in case, the one iterated last wins.
	 */
	public MobileProjectSettings getProject(Map<String, ?> params) {
		if (params == null)
			return null;

		String projectID = null;
		String projectName = null;
		String serverName = null;
		String mServerName = null;

		for (String key : params.keySet()) {
			if (key.equalsIgnoreCase("projectID"))
				projectID = (String) params.get(key);
			else if (key.equalsIgnoreCase("project"))
				projectName = (String) params.get(key);
			else if (key.equalsIgnoreCase("server"))
				serverName = (String) params.get(key);
			else if (key.equalsIgnoreCase("mServer"))
				mServerName = (String) params.get(key);
		}

		return getProject(projectID, projectName, serverName, mServerName);
	}
	
	public MobileProjectSettings getProject(int serverIndex, int projectIndex) {
		return getConnectivitySettingsObj().getProject(serverIndex, projectIndex);
	}
	
	/**
	 * Starts from true, so an old config lacking cid, cntr, gnl or its dtm flag asks for clearing.
	 * The ternary reads as (test mode && !sameCfg) ? true : isConnectivityChanged, so in test mode
	 * a different id or version clears, and otherwise only a connectivity change does.
	 */
	public boolean shouldClearCaches(JSONObject oldConfig) {
		boolean shouldClear = true;
		try {
			String oldId = oldConfig.getString(CONFIG_ID);
			long oldVersion = oldConfig.getLong("cntr");
			boolean sameCfg = oldId.equals(this.id())
			&& oldVersion == this.version();
			shouldClear = oldConfig.getJSONObject(
					MobileConfig.GENERAL_SETTINGS).getBoolean(
							MobileConfig.ELT_DPC_TEST_MODE)
							&& !sameCfg ? true : isConnectivityChanged(oldConfig);
		} catch (JSONException ignore) {
		}
		return shouldClear;
	}

	/**
	 * Reports a change when either config lacks a cty object, or when JSONUtils.equalJSONObjects
	 * finds the two different.
	 */
	public boolean isConnectivityChanged(JSONObject oldConfig) {
		boolean shouldClear = true;
		try {
			JSONObject oldCty = oldConfig.getJSONObject(
					MobileConfig.CONNECTIVITY_SETTINGS);
			JSONObject newCty = this.json.getJSONObject(
					MobileConfig.CONNECTIVITY_SETTINGS);

			shouldClear = !JSONUtils.equalJSONObjects(oldCty, newCty);
		} catch (JSONException ignore) {
		}

		return shouldClear;
	}

	/**
	 * A missing old gnl section counts as changed, and a missing fc flag in it counts as false.
	 */
	public boolean isFolderCachingChanged(JSONObject oldConfig) {
		JSONObject oldGeneralSettings = oldConfig.optJSONObject(GENERAL_SETTINGS);
		return oldGeneralSettings == null || oldGeneralSettings.optBoolean(FOLDER_CACHING, false) != this.getGeneralSettingsObj().isFolderCaching();
	}

	public boolean isConfigChanged(JSONObject oldConfig) {
		return !JSONUtils.equalJSONObjects(oldConfig, this.json);
	}


	public int getAutoUpdateInterval(){
		return getGeneralSettingsObj().getAutoUpdateInterval();
	}
	
	public long getReconcileIntervalInMillis() {
        return getGeneralSettingsObj().getReconcileIntervalInMillis();
    }

    public boolean isBackgroundSyncEnabled() {
        return getGeneralSettingsObj().getBackgroundSyncSettings().isEnabled();
    }

	public List<HomeScreenButtonSettings> getCustomButtonListSettings() {
		return getHomescreenSettings().getCustomSettings().getButtons();
	}
	
	public MobileProjectSettings getProject(String projectName, String iServerName) {
		return getProject(null, projectName, iServerName, null);
	}
	
	/**
	 * The set is built on the first call and reused until the config is replaced; keys are
	 * projectID and folderID joined with #, e.g. P1#F9.
	 */
	public boolean shouldCheckSubscriptionCache(String projectID, String folderID) {
		if(cspFolders == null) {
			populateCSPInfo();
		}
		return cspFolders.contains(projectID + "#" + folderID);
	}
	
	private void populateCSPInfo() {
		// Assigned before filling because addFolderToCSPFoldersWhenNeeded adds straight into this
		// field.
		cspFolders = new HashSet<String>(1);
		MobileHomeScreenSettings hss = getHomescreenSettings();
		int hsType = hss.getType();
		// A folder home screen checks its single folder, a result-set one its folder supporting
		// objects, a custom one its custom buttons whose action is a folder; any other type
		// leaves the set empty.
		switch(hsType) {
			case MobileHomeScreenSettings.HOMESCREEN_TYPE_FOLDER: {
				addFolderToCSPFoldersWhenNeeded(hss.getFolderSettings());
				break;
			}
			case MobileHomeScreenSettings.HOMESCREEN_TYPE_RESULTSET: {
				HomeScreenResultSetSettings settings = hss.getResultSetSettings();
				List<HomeScreenSupportObject> supportingObjectsList = settings.getSupportingObjects();
				if(supportingObjectsList != null && supportingObjectsList.size() > 0) {
					for(HomeScreenSupportObject object : supportingObjectsList) {
						int type = object.getSupportingObjectType().getValue();
						if(type == HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_FOLDER) {
							addFolderToCSPFoldersWhenNeeded(object.getFolderObject());
						}
					}
				}
				break;
			}
			case MobileHomeScreenSettings.HOMESCREEN_TYPE_CUSTOM: {
				List<HomeScreenButtonSettings> buttonList = getCustomButtonListSettings();
				if(buttonList != null && buttonList.size() > 0) {
					for(HomeScreenButtonSettings button : buttonList) {
						HomeScreenSupportObject action = button.getAction();
						int type = action.getSupportingObjectType().getValue();
						if(type == HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_FOLDER) {
							addFolderToCSPFoldersWhenNeeded(action.getFolderObject());
						}
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Adds a folder only when it is present and asks for its subscription cache to be checked,
	 * reading its pid and did settings to form the same key that shouldCheckSubscriptionCache
	 * looks up.
	 */
	private void addFolderToCSPFoldersWhenNeeded(HomeScreenFolderObject folderSettings) {
		if(folderSettings != null && (folderSettings.shouldCheckSubscriptionCache())) {
			String projectID = folderSettings.getFolderObjectInfo().getStringSetting("pid").getValue();
			String folderID = folderSettings.getFolderObjectInfo().getStringSetting("did").getValue();
			cspFolders.add(projectID+"#"+folderID);
		}
	}
	
	public Setting<Integer> getLoggingLevel() {
		return getGeneralSettingsObj().getLoggingLevel();
	}
}
