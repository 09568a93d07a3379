/*
 * Holds the connectivity section of a config: default server credentials under wsdc, a server list
 * under wsl, trusted certificates under tcs and VI web server settings under viws. The server list
 * is parsed lazily into MobileServerSettings objects, each given its array position and the owning
 * config, and cached until cleared. addNewServer and remove edit the JSON array and then rebuild
 * that cache, so server indexes stay aligned with array positions, and the lookup helpers search
 * the cached list in order.
 */
package com.ralrerix.android.model.config;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileConnectivitySettings {
	public MobileConnectivitySettings(){
		mJson = new JSONObject();
	}
    /**
     * A section without wsdc is treated as the older flat format: every key present is moved into
     * a new wsdc object and an empty wsl array is added, so the rest of the class can rely on both
     * keys.
     */
    public MobileConnectivitySettings(MobileConfig mobileConfig, JSONObject cty) {
        mJson = cty;
        this.mobileConfig = mobileConfig;
        // Older format: move flat credentials into the default server credentials
        if (!mJson.has(DEFAULT_SERVER_CREDS)) {
            try {
                JSONObject defaultWebServerCredentials = new JSONObject();
                Iterator<String> iter = mJson.keys();
                while (iter.hasNext()) {
                    String name = iter.next();
                    defaultWebServerCredentials.put(name, mJson.get(name));
                    iter.remove();
                }
                mJson.put(DEFAULT_SERVER_CREDS, defaultWebServerCredentials);
                mJson.put(SERVER_LIST, new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected static final String DEFAULT_SERVER_CREDS = "wsdc";
    protected static final String TRUSTED_CERTS = "tcs";
    protected static final String SERVER_LIST = "wsl";
    private MobileConfig mobileConfig;
    protected JSONObject mJson;
	private MobileServerSettings[] mServerList;
    private VIWebServerSettings mVIWebServerSettings;

    public MobileCredentials getDefaultServerCreds() {
        MobileCredentials creds = null;
        try {
            creds = new MobileCredentials(mJson
                    .getJSONObject(DEFAULT_SERVER_CREDS));
        } catch (Exception ignore) {
        }
        return creds;
    }

    /**
     * A missing or non-object wsdc yields a fresh object that is not stored in mJson, so writes to
     * it are not kept.
     */
    public JSONObject getDefaultServerCredsObj() {
        JSONObject wsdc;
        try {
            wsdc = mJson.getJSONObject(DEFAULT_SERVER_CREDS);
        } catch (Exception e) {
            wsdc = new JSONObject();
        }
        return wsdc;
    }

    public void setDefaultServerCredsObj(JSONObject wsdc) {
        try {
            mJson.put(DEFAULT_SERVER_CREDS, wsdc);
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns null and caches nothing when wsl is missing or any entry fails to parse, so each
     * later call tries again; callers must check for null.
     */
    public MobileServerSettings[] getServerList() {
        if (mServerList == null) {
            try {
                JSONArray wsl = mJson.getJSONArray(SERVER_LIST);
                mServerList = new MobileServerSettings[wsl.length()];
                for (int i = 0, len = wsl.length(); i < len; i++) {
                	mServerList[i] = new MobileServerSettings(mobileConfig, wsl.getJSONObject(i), i);
                }
            } catch (Exception e) {
            	mServerList = null;
            	@SuppressWarnings("unused")
				JSONArray lsl = new JSONArray();
            }
        }
        return mServerList;
    }

    public VIWebServerSettings getVIWebServerSettings() {
        if (mVIWebServerSettings == null) {
            mVIWebServerSettings = new VIWebServerSettings(
                    mJson.optJSONObject("viws"));
        }
        return mVIWebServerSettings;
    }

    public void clearServerListCache() {
        mServerList = null;
    }

    /**
     * Returns the first cached server that equals s, or null when there is none or the list is
     * missing.
     */
    public MobileServerSettings findMobileServerSettings(MobileServerSettings s) {
        MobileServerSettings result = null;
        MobileServerSettings[] serverList = getServerList();
        if (serverList != null) {
            for (MobileServerSettings ws : serverList) {
                if (ws.equals(s)) {
                    result = ws;
                    break;
                }
            }
        }
        return result;
    }

    public JSONArray getTrustedCertificates() throws JSONException {
        return mJson.getJSONArray(TRUSTED_CERTS);
    }


    /**
     * Returns the first non-null id any server reports, searching in list order.
     */
    public String getProjectIdByServerAndProjectName(String serverName,
            String projectName) throws JSONException {
        String pid = null;
		MobileServerSettings[] serverList = getServerList();
        if (serverList != null) {
            for (MobileServerSettings ws : serverList) {
                pid = ws.getProjectIdByServerAndProjectName(serverName,
                        projectName);
                if (pid != null) {
                    break;
                }
            }
        }
        return pid;
    }


    /**
     * Looks only at the first project of the first server; null when either list is missing or
     * empty.
     */
    public String getFirstProjectId() throws JSONException {
        String pid = null;
        MobileServerSettings[] serverList = getServerList();
        if (serverList != null && serverList.length > 0) {
            MobileServerSettings ws = serverList[0];
            MobileProjectSettings[] projectList = ws.getProjects();
            if (projectList != null && projectList.length > 0) {
                MobileProjectSettings p = projectList[0];
                pid = p.getID();
            }
        }
        return pid;
    }
    
    /**
     * Null when the server list is missing or serverIndex is past its end.
     */
    public MobileProjectSettings getProject(int serverIndex, int projectIndex) {
        MobileProjectSettings settings;
        MobileServerSettings[] servers = getServerList();
        if (servers == null || serverIndex >= servers.length) {
            settings =  null;
        } else {
        	MobileServerSettings server = servers[serverIndex];
        	settings = server.getProject(projectIndex);
        }
        return settings;
    }

    /**
     * Does nothing when wsl is missing; otherwise the cache is rebuilt so the new server appears
     * with the last index.
     */
    public void addNewServer() {
        try {
            JSONArray wsl = mJson.getJSONArray(SERVER_LIST);
            wsl.put(MobileServerSettings.newMobileServerSettingsJson());
            updateServerList();
        } catch (JSONException ignored) {
        }
    }

    private void updateServerList() {
        clearServerListCache();
        getServerList();
    }

    /**
     * Works from the cached mServerList, so the list must already have been loaded. The JSON array
     * is rebuilt without the target entry and the cache reparsed, which renumbers later servers:
     * removing index 1 of three leaves the old index 2 at index 1.
     */
    public boolean remove(MobileServerSettings server) {
        int targetIndex = server.getIndex();
        if (targetIndex < mServerList.length && targetIndex >= 0) {
            try {
                JSONArray array = new JSONArray();
                mJson.put(SERVER_LIST, array);
                for(int i = 0; i < mServerList.length; i++) {
                    if(i != targetIndex) {
                        array.put(mServerList[i].json);
                    }
                }
                updateServerList();
                return true;
            } catch (JSONException ignore) {
            }
        }
        return false;
    }
}
