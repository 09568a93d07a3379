package com.ralrerix.android.model.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mobile server: an entry of the connectivity settings' "wsl" array. The owning config and the
 * index into that array are kept so credentials and clone can resolve through them.
 */
public class MobileServerSettings extends BasicSettingCollection {
    private static final int J2EE_TYPE = 0;
    private static final int ASP_TYPE = 1;

    public static final String SERVER_NAME = "nm";
    public static final String SERVER_PORT = "po";
    public static final String SERVER_PATH = "pt";
    public static final String SERVER_TYPE = "ty";
    public static final String REQUEST_TYPE = "rt";
    public static final String USE_DEFAULT_SERVER_CREDS = "udc";
    public static final String SERVER_CREDS = "wsc";
    public static final String DEFAULT_PROJECT_CREDS = "pdc";
    public static final String PROJECT_LIST = "pl";
    public static final String CREDENTIALS_INVALID = "crinv";
    public static final String CREDENTIALS_INVALID_REASON = "crinvr";

    /**
     * Indexed by the request type: 0 http, 1 https.
     */
    private static final String[] PROTOCOLS = {"http", "https"};

    private MobileConfig mobileConfig;

    private int index;

    private MobileProjectSettings[] mProjectList;

    public MobileServerSettings(MobileConfig mobileConfig, JSONObject json, int index) {
        super();
        this.json = json;
        this.mobileConfig = mobileConfig;
        this.index = index;
    }

    public String getName() {
        return this.json.optString(SERVER_NAME);
    }

    public int getPort() {
        return this.json.optInt(SERVER_PORT);
    }

    public String getPath() {
        return this.json.optString(SERVER_PATH);
    }

    public int getRequestType() {
        return this.json.optInt(REQUEST_TYPE);
    }

    public int getIndex() {
        return this.index;
    }

    public MobileConfig getMobileConfig() {
        return this.mobileConfig;
    }

    /**
     * With base true: scheme://name:port/path with no trailing slash, e.g. "http://host:8080/Mobile".
     * Otherwise the task endpoint under it: J2EE "base/servlet/taskProc", ASP.Net
     * "base/asp/taskProc.aspx", with the config's task servlet name.
     */
    public String getServerUrl(boolean base) {
        String path = getPath().replaceAll("^/+|/+$", "");
        String url = PROTOCOLS[getRequestType()] + "://" + getName() + ":" + getPort()
                + (path.length() > 0 ? "/" + path : "");
        if (base) {
            return url;
        }
        String servlet = mobileConfig.getTaskServletName();
        return this.json.optInt(SERVER_TYPE) == ASP_TYPE ? url + "/asp/" + servlet + ".aspx" : url + "/servlet/" + servlet;
    }

    /**
     * On failure the cache stays null and parsing is retried on the next call, so callers must
     * handle null. Each entry gets its array position as index, which remove relies on.
     */
    public MobileProjectSettings[] getProjects() {
        if (mProjectList == null) {
            try {
                JSONArray pl = this.json.getJSONArray(PROJECT_LIST);
                mProjectList = new MobileProjectSettings[pl.length()];
                for (int i = 0, len = pl.length(); i < len; i++) {
                    mProjectList[i] = new MobileProjectSettings(pl.getJSONObject(i), this, i);
                }
            } catch (Exception e) {
                mProjectList = null;
            }
        }
        return mProjectList;
    }

    public MobileProjectSettings getProject(int projectIndex) {
        MobileProjectSettings[] projects = getProjects();
        return projects == null || projectIndex >= projects.length ? null : projects[projectIndex];
    }

    public MobileProjectSettings findProjectById(String pid) {
        MobileProjectSettings[] projects = getProjects();
        if (projects != null) {
            for (MobileProjectSettings project : projects) {
                if (project.getID() != null && project.getID().equals(pid)) {
                    return project;
                }
            }
        }
        return null;
    }

    public MobileProjectSettings findProjectSettings(MobileProjectSettings s) {
        MobileProjectSettings[] projects = getProjects();
        if (projects != null) {
            for (MobileProjectSettings project : projects) {
                if (project.equals(s)) {
                    return project;
                }
            }
        }
        return null;
    }

    /**
     * Matches the intelligence server name ("sn") and the project name.
     */
    public String getProjectIdByServerAndProjectName(String serverName, String projectName) {
        MobileProjectSettings[] projects = getProjects();
        if (projects != null) {
            for (MobileProjectSettings project : projects) {
                if (project.getServerName().equals(serverName) && project.getName().equals(projectName)) {
                    return project.getID();
                }
            }
        }
        return null;
    }

    public List<MobileProjectSettings> getProjectsUsingDefaultCredentials() {
        List<MobileProjectSettings> result = new ArrayList<MobileProjectSettings>();
        MobileProjectSettings[] projects = getProjects();
        if (projects != null) {
            for (MobileProjectSettings project : projects) {
                if (project.usesDefaultProjectCreds()) {
                    result.add(project);
                }
            }
        }
        return result;
    }

    /**
     * Appends an empty project to "pl"; the cache is rebuilt so it is the last project.
     */
    public void addNewProject() {
        try {
            this.json.getJSONArray(PROJECT_LIST).put(MobileProjectSettings.newMobileProjectSettingsJson());
            mProjectList = null;
        } catch (JSONException ignored) {
        }
    }

    /**
     * A new array without the target replaces the stored one, and the remaining projects are
     * re-indexed from 0.
     */
    public boolean remove(MobileProjectSettings project) {
        MobileProjectSettings[] projects = getProjects();
        int targetIndex = project.getIndex();
        if (projects != null && targetIndex < projects.length && targetIndex >= 0) {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < projects.length; i++) {
                    if (i != targetIndex) {
                        array.put(projects[i].getJson());
                    }
                }
                this.json.put(PROJECT_LIST, array);
                mProjectList = null;
                return true;
            } catch (JSONException ignore) {
            }
        }
        return false;
    }

    public boolean usesDefaultServerCreds() {
        return this.json.optBoolean(USE_DEFAULT_SERVER_CREDS, false);
    }

    public JSONObject getServerCredsObj() {
        return this.json.optJSONObject(SERVER_CREDS);
    }

    public JSONObject getDefaultProjectCredsObj() {
        return this.json.optJSONObject(DEFAULT_PROJECT_CREDS);
    }

    /**
     * This server's own credentials ("wsc"); null when missing.
     */
    public MobileCredentials getRawCredentials() {
        JSONObject wsc = getServerCredsObj();
        return wsc == null ? null : new MobileCredentials(wsc);
    }

    /**
     * With "udc" set, the config's default server credentials ("wsdc") are used, shared by every
     * server that sets it.
     */
    public MobileCredentials getCredentials() {
        return usesDefaultServerCreds() ?
                this.mobileConfig.getConnectivitySettingsObj().getDefaultServerCreds() :
                getRawCredentials();
    }

    public ProjectCredentials getDefaultProjectCreds() {
        JSONObject pdc = getDefaultProjectCredsObj();
        return pdc == null ? null : new ProjectCredentials(pdc);
    }

    public Long getCredentialInvalidReason() {
        return this.json.optLong(CREDENTIALS_INVALID_REASON, MobileCredentials.CREDENTIALS_INVALID_REASON_UNKNOWN);
    }

    /**
     * As for projects: marking invalid sets the reason to ERROR, clearing it to UNKNOWN.
     */
    public void setCredentialsInvalid(Boolean invalid) {
        try {
            this.json.put(CREDENTIALS_INVALID, invalid);
            this.json.put(CREDENTIALS_INVALID_REASON, invalid ?
                    MobileCredentials.CREDENTIALS_INVALID_REASON_ERROR :
                    MobileCredentials.CREDENTIALS_INVALID_REASON_UNKNOWN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the user id and password of the credentials in effect.
     * @return true if the credentials have been changed
     */
    public boolean removeCredentials() {
        return getCredentials().removeUidAndPassword();
    }

    /**
     * An overload rather than an override of Object.equals. Two servers match on name and port.
     */
    public boolean equals(MobileServerSettings s) {
        return s.getName().equals(getName()) && s.getPort() == getPort();
    }

    /**
     * A copy over a deep copy of the json, with the same config and index.
     */
    @Override
    public Object clone() {
        try {
            return new MobileServerSettings(mobileConfig, new JSONObject(this.json.toString()), index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Template for a new server: empty name, http on port 80 with J2EE layout, the default server
     * credentials, empty default project credentials and no projects.
     */
    public static JSONObject newMobileServerSettingsJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(SERVER_NAME, "");
            result.put(SERVER_PORT, 80);
            result.put(SERVER_PATH, "");
            result.put(SERVER_TYPE, J2EE_TYPE);
            result.put(REQUEST_TYPE, 0);
            result.put(USE_DEFAULT_SERVER_CREDS, true);
            result.put(SERVER_CREDS, new JSONObject(MobileCredentials.EMPTY_CRED_OBJECT));

            JSONObject projectCredentials = new JSONObject();
            projectCredentials.put(MobileCredentials.AUTH_MODE, MobileProjectSettings.STANDARD_MODE);
            projectCredentials.put(MobileCredentials.UID, "");
            projectCredentials.put(MobileCredentials.PASSWORD, "");
            result.put(DEFAULT_PROJECT_CREDS, projectCredentials);

            result.put(PROJECT_LIST, new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
