/*
 * Represents one project entry inside a MobileServerSettings, backed by a JSON object with short
 * keys plus a reference to the server settings and its index there. The "udc" flag decides whether
 * credentials come from the server's default project credentials or from the project's own "pc"
 * object; auth-mode checks, the user id and removeCredentials all go through that choice. It
 * records whether credentials are invalid and why, using reason codes from MobileCredentials.
 * Sharing and annotation are allowed only when server configuration, the project's email privilege
 * and the application's security handler all agree.
 */
package com.ralrerix.android.model.config;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.MSTRFeature;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileProjectSettings extends BasicSettingCollection {
    /**
     * Auth mode values compared against getAuthMode of the resolved credentials; new project JSON
     * starts in STANDARD_MODE.
     */
    public static final int STANDARD_MODE = 1;
    public static final int WINDOWS_MODE = 2;
    public static final int USHER_MODE = 5;
    public static final int LDAP_MODE = 16;
    public static final int DATABASE_MODE = 32;
    public static final int TRUSTED_MODE = 64;

    public static final String PROJECT_NAME = "pn";
    public static final String SERVER_NAME = "sn";
    public static final String SERVER_PORT = "sp";
    public static final String PROJECT_CREDS = "pc";


    public static final String USE_DEFAULT_PROJECT_CREDS = "udc";
    public static final String PROJECT_ID = "pid";
    public static final String REAL_PROJECT_ID = "realPid";
    public static final String SERVER_VERSION = "sv";
    public static final String EMAIL_SCREEN_PRIVILEGE = "esp";
    public static final String CREDENTIALS_INVALID = "crinv";
    public static final String CREDENTIALS_INVALID_REASON = "crinvr";

    private MobileServerSettings serverSettings;

    private int index;

    public Boolean isCredentialsInvalid() {
        return this.json.optBoolean(CREDENTIALS_INVALID, false);
    }

    public Long getCredentialInvalidReason() {
        // A missing reason reads as CREDENTIALS_INVALID_REASON_UNKNOWN (0).
        return this.json.optLong(CREDENTIALS_INVALID_REASON, MobileCredentials.CREDENTIALS_INVALID_REASON_UNKNOWN);
    }

    public void setCredentialsInvalid(Boolean invalid) {
        try {
            this.json.put(CREDENTIALS_INVALID, invalid);
            // Marking credentials also overwrites the reason (true gives ERROR 1, false gives
            // UNKNOWN 0), so a specific reason such as EXPIRED must be set after this call or it
            // is replaced.
            if (invalid) {
                setCredentialsInvalidReason(MobileCredentials.CREDENTIALS_INVALID_REASON_ERROR);
            } else {
                setCredentialsInvalidReason(MobileCredentials.CREDENTIALS_INVALID_REASON_UNKNOWN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCredentialsInvalidReason(Long reason) {
        try {
            this.json.put(CREDENTIALS_INVALID_REASON, reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MobileProjectSettings(JSONObject json, MobileServerSettings serverSettings,
                                 int index) {
        super();
        // The JSON passed in becomes the backing object, replacing whatever the parent constructor
        // set up.
        this.json = json;
        this.serverSettings = serverSettings;
        this.index = index;
    }

    public ProjectCredentials getRawCredentials() {
        ProjectCredentials creds= null;
        try {
            // Null when "pc" is missing or not an object, so getCredentials can return null for
            // projects that do not use default credentials.
            creds = new ProjectCredentials(this.json.getJSONObject(PROJECT_CREDS));
        }
        catch (Exception x) {}
        return creds;
    }

    public String getName(){
        return this.json.optString(PROJECT_NAME);
    }

    public boolean isEmpty() {
        // optString gives "" for a missing name, so a fresh template from
        // newMobileProjectSettingsJson counts as empty until a name is set.
        return getName().equals("");
    }

    public String getServerName() {
        return this.json.optString(SERVER_NAME);
    }


    public String getServerPort() {
        return this.json.optString(SERVER_PORT);
    }

    /**
     * Unlike getRawCredentials, this throws when "pc" is missing.
     */
    public JSONObject getCredentialsJson() throws JSONException {
        return this.json.getJSONObject(PROJECT_CREDS);
    }

    public String getID() {
        String pid = null;
        try {
            pid = this.json.getString(PROJECT_ID);
        }
        catch (Exception x) {}
        return pid;
    }

    public String getRealID() {
        String pid = null;
        try {
            pid = this.json.getString(REAL_PROJECT_ID);
        }
        catch (Exception x) {
        }
        return pid;
    }

    public boolean usesDefaultProjectCreds() {
        boolean udc = false;
        try {
            // A missing or non-boolean flag reads as false, so the project's own credentials are
            // used.
            udc = this.json.getBoolean(USE_DEFAULT_PROJECT_CREDS);
        }
        catch(Exception x) {}
        return udc;
    }

    /**
     * Takes a MobileProjectSettings parameter, so it overloads rather than overrides
     * equals(Object); only the name and server name are compared, not the port or the id.
     */
    public boolean equals(MobileProjectSettings s) {
        return s.getName().equals(getName()) && s.getServerName().equals(getServerName());
    }

    public MobileServerSettings getServerSettings() {
        return this.serverSettings;
    }

    public String getServerVersion() {
        return this.json.optString(SERVER_VERSION);
    }

    public ProjectCredentials getCredentials(){
        return usesDefaultProjectCreds() ?
                this.serverSettings.getDefaultProjectCreds() :
                getRawCredentials();
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        return getName() + " " + getServerName();
    }

    public boolean isWindowsAuthentication() {
        return getCredentials().getAuthMode() == WINDOWS_MODE;
    }

    public boolean isTrustedAuthentication() {
        return getCredentials().getAuthMode() == TRUSTED_MODE;
    }

    @Override
    public Object clone() {
        // Clones the whole server settings and then takes the project at the same index from the
        // copy, so the new object's JSON and server reference both belong to the cloned server.
        MobileServerSettings copyServerSettings = (MobileServerSettings) serverSettings.clone();
        MobileProjectSettings copyProject = copyServerSettings.getProject(this.index);
        return new MobileProjectSettings(copyProject.getJson(), copyServerSettings, index);
    }

    /**
     * Removes any existing credentials for the  default project creds and project duplicates
     * @return true if the credentials have been changed
     */
    public boolean removeCredentials() {
        // The server's default credentials are cleared whether or not this project uses them.
        boolean credentialsChanged = serverSettings.getDefaultProjectCreds().removeUidAndPassword();
        if (!usesDefaultProjectCreds()) {
            // The clearing call comes before || so that it always runs; with credentialsChanged
            // first, a true value would short-circuit and skip it.
            credentialsChanged = getRawCredentials().removeUidAndPassword() || credentialsChanged;
        }
        return credentialsChanged;
    }

    public boolean hasEmailScreenPrivilege() {
        return this.json.optBoolean(EMAIL_SCREEN_PRIVILEGE, false);
    }

    public void setEmailScreenPrivilege(boolean hasPrivilege) {
        try {
            this.json.putOpt(EMAIL_SCREEN_PRIVILEGE, hasPrivilege);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Template with a blank name and server, port 0 and default credentials on, plus its own
     * standard-mode credentials with a blank id and password; a JSONException yields null.
     */
    public static JSONObject newMobileProjectSettingsJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(PROJECT_NAME, "");
            result.put(SERVER_NAME, "");
            result.put(SERVER_PORT, 0);
            result.put(USE_DEFAULT_PROJECT_CREDS, true);

            JSONObject projectCredentials = new JSONObject();
            projectCredentials.put(MobileCredentials.AUTH_MODE, STANDARD_MODE);
            projectCredentials.put(MobileCredentials.UID, "");
            projectCredentials.put(MobileCredentials.PASSWORD, "");

            result.put(PROJECT_CREDS, projectCredentials);
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    private boolean isEmailScreenEnabled() {
        // check server, privilege and restriction settings
        boolean enabledOnMobileServer = serverSettings.getMobileConfig().getGeneralSettingsObj().isEmailScreenEnabled();
        boolean enabledOnDesktop = hasEmailScreenPrivilege();
        boolean enabledByRestrictionSettings = MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.ScreenShot);
        // All three must hold: the server setting, this project's privilege and the ScreenShot
        // feature.
        return enabledOnMobileServer && enabledOnDesktop && enabledByRestrictionSettings;
    }

    public boolean canShare() {
        // Sharing additionally needs the SendFile feature.
        return isEmailScreenEnabled() && MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.SendFile);
    }

    public boolean canAnnotate() {
        return isEmailScreenEnabled() && MstrApplication.getInstance().getSecurityHandler().isFeatureAvailable(MSTRFeature.Annotation);
    }

    public String getUserID() {
        // Reads the id from whichever credentials getCredentials selects.
        return getCredentials().getUid();
    }
}
