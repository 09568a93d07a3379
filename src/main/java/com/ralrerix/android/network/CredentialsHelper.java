package com.ralrerix.android.network;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.db.PreferencesDBAdapter;
import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.MobileLoginCustomAuthenticationParameters;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.ProjectCredentials;

import java.util.Map;

import org.json.JSONObject;

/**
 * Helper class for server/project credentials
 *
 */
public class CredentialsHelper
{
    /**
     * Log tag for this helper.
     */
    private static final String TAG = "Creds";

    // credentials status
    public static final int CREDENTIALS_VALID                       = 0x000;    // no errors
    public static final int CREDENTIALS_DEFAULT_SERVER_INVALID      = 0x001;
    public static final int CREDENTIALS_SERVER_INVALID              = 0x002;
    public static final int CREDENTIALS_DEFAULT_SERVER_EMPTY        = 0x010;
    public static final int CREDENTIALS_SERVER_EMPTY                = 0x020;
    public static final int CREDENTIALS_DEFAULT_SERVER_EXPIRED      = 0x100;
    public static final int CREDENTIALS_SERVER_EXPIRED              = 0x200;

    public static final int CREDENTIALS_DEFAULT_PROJECT_INVALID     = 0x004;
    public static final int CREDENTIALS_PROJECT_INVALID             = 0x008;
    public static final int CREDENTIALS_DEFAULT_PROJECT_EMPTY       = 0x040;
    public static final int CREDENTIALS_PROJECT_EMPTY               = 0x080;
    public static final int CREDENTIALS_DEFAULT_PROJECT_EXPIRED     = 0x400;
    public static final int CREDENTIALS_PROJECT_EXPIRED             = 0x800;

    // credentials status that are a result of a failed attempt to login to the server/project
    public static final int CREDENTIALS_DEFAULT_PROJECT_PASSWORD_MUST_CHANGE    = 0x1000;
    public static final int CREDENTIALS_PROJECT_PASSWORD_MUST_CHANGE            = 0x2000;
    public static final int CREDENTIALS_SERVER_HTML_FORM_AUTHENTICATION         = 0x4000;
    public static final int CREDENTIALS_DEFAULT_PROJECT_PASSWORD_HAS_EXPIRED    = 0x8000;
    public static final int CREDENTIALS_PROJECT_PASSWORD_HAS_EXPIRED            = 0x10000;
    public static final int CREDENTIALS_DEFAULT_USER_PRIVILEGE_MISSING          = 0x20000;
    public static final int CREDENTIALS_USER_PRIVILEGE_MISSING                  = 0x40000;

    /**
     * 0x80000000 is Integer.MIN_VALUE (-2147483648). When compared with a long, it sign-extends to
     * the same negative value.
     */
    public static final int FacebookAuthenticationError = 0x80000000;
    public static final int PasswordMustChange = -2147216960;
    public static final int UserNotFoundError = -2147216959;
    /**
     * Same value as UserNotFoundError, so a code alone cannot tell these two apart.
     */
    public static final int PasswordInvalid = -2147216959;
    public static final int WebAuthenticationError = -2000001;
    public static final int WebDavResourceNotFound = -2147216380;
    public static final int UserDisabledError = -2147216965;
    public static final int ProjectLDAPPrivilegeError = -2147214578;
    public static final int ProjectSearchDisabled = -2147212154;
    public static final int SearchEngineNotStarted = -2147212073;
    public static final int UserNotLinkedError = -2147212488;
    public static final int UserPrivilegeMissingError = -2147205002;
    public static final int NotAllowStandardAuthentication = -2147213792;
    public static final int PasswordHasExpired = -2147216963;
    public static final int SSOFormAuthenticationError = -2000004;
    public static final int KeychainNotAvailableCertificateError = -3000003;
    public static final int NetworkIsNotReachableError = -3000001;
    public static final int InvalidCertificateError = -2000003;
    public static final int MissingCertificateError = -2000002;
    public static final int UsherAuthenticationError = -2000005;
    public static final int ApplicationOfflineError = -3000002;

    // project authentication modes
    private static final int PRJ_AUTHEN_STD = 0x0001;
    private static final int PRJ_AUTHEN_WIN = 0x0002;
    private static final int PRJ_AUTHEN_LDAP = 0x0010;
    private static final int PRJ_AUTHEN_DB = 0x0020;
    private static final int PRJ_AUTHEN_TRUSTED = 0x0040;

    // Error Codes

    private static final int ERR_LOGIN_FAILED_NEW_PASSWORD_REQD = -2147216960;
    private static final int ERR_LOGIN_FAIL_EXPIRED_PWD = -2147216963;


    /**
     * Check validity of server's credentials and return the bad credential status.
     */
    private static int checkServerValidityInternal(MobileServerSettings serverSettings) {
        // This is unboxed directly, so a null reason throws. Only reason 1 marks the server
        // invalid; any other reason falls through to the emptiness check.
        Long invalidReason = serverSettings.getCredentialInvalidReason();

        int uiStatus = CREDENTIALS_VALID;
        if (invalidReason.longValue() == MobileCredentials.CREDENTIALS_INVALID_REASON_ERROR) {
            uiStatus = CREDENTIALS_SERVER_INVALID;
        } else {
            MobileCredentials serverCreds = getServerCredentials(serverSettings);
            String serverUid = serverCreds.getUid();
            String serverPw = serverCreds.getPassword();
            // Auth modes above 1 need a user id and password. An empty uid counts as missing, but
            // an empty password does not; only a null password does.
            if (serverCreds.getAuthMode() > 1 &&
                    (serverUid == null || "".equals(serverUid) || serverPw == null)) {
                uiStatus = CREDENTIALS_SERVER_EMPTY;
            }
        }
        return uiStatus;
    }

    /**
     * Check validity of project's credentials and return the bad credential status.
     */
    private static int checkProjectValidityInternal(MobileProjectSettings projectSettings) {
        // This is unboxed directly, so a null reason throws. Reasons 1, 5 and 3 map to their own
        // flags. Any other value falls through to the emptiness check.
        Long invalidReason = projectSettings.getCredentialInvalidReason();
        int uiStatus = CREDENTIALS_VALID;
        if (invalidReason.longValue() == MobileCredentials.CREDENTIALS_INVALID_REASON_ERROR) {
            uiStatus = CREDENTIALS_PROJECT_INVALID;
        } else if (invalidReason.longValue() == 5L) {
            uiStatus = CREDENTIALS_PROJECT_PASSWORD_HAS_EXPIRED;
        } else if (invalidReason.longValue() == MobileCredentials.CREDENTIALS_INVALID_REASON_PASSWORD_MUST_CHANGE) {
            uiStatus = CREDENTIALS_PROJECT_PASSWORD_MUST_CHANGE;
        } else {
            MobileCredentials projectCreds = projectSettings.getCredentials();
            String uid = projectCreds.getUid();
            String pwd = projectCreds.getPassword();
            int authMode = projectCreds.getAuthMode();
            // Windows and trusted modes need no uid or password. For other modes, an empty uid or
            // a null password marks the credentials empty.
            if (authMode != PRJ_AUTHEN_WIN && authMode != PRJ_AUTHEN_TRUSTED && (uid == null || "".equals(uid) || pwd == null)) {
                uiStatus = CREDENTIALS_PROJECT_EMPTY;
            }
        }
        return uiStatus;
    }

    /**
     * Check validity of project and parent server credentials, without sending the credentials
     * to the server to see if they actually work.
     *
     * Returns the combined status reflecting errors.
     */
    public static int checkProjectAndParentServerValidity(MobileProjectSettings projectSettings) {
        int uiStatus = checkProjectValidityInternal(projectSettings);
        // Server and project flags use disjoint bits, so OR keeps both results.
        uiStatus = uiStatus | checkServerValidityInternal(projectSettings.getServerSettings());
        return uiStatus;
    }

    /**
     * The int constants are widened to long before comparing, so negative codes match their
     * negative long values.
     */
    public static boolean isProjectLoginError(long errorCode) {
        if (UserNotFoundError == errorCode || UserDisabledError == errorCode || NotAllowStandardAuthentication == errorCode ||
                ProjectLDAPPrivilegeError == errorCode || UserPrivilegeMissingError == errorCode ||
                PasswordMustChange == errorCode || PasswordHasExpired == errorCode ||
                FacebookAuthenticationError == errorCode || UsherAuthenticationError == errorCode)
            return true;
        else
            return false;
    }

    public static boolean isMobileServerLoginError(long errorCode) {
        if (WebAuthenticationError == errorCode || SSOFormAuthenticationError == errorCode)
            return true;
        else
            return false;
    }

    /**
     * Check the given status to see if there are any server credentials errors
     * @param credentialsStatus - status from checking project/server validity
     * @return true if any errors are found for server credentials
     */
    public static boolean isServerCredentialsError(int credentialsStatus)
    {
        // Covers only the non-default server flags. The default server flags are tested
        // separately.
        int mask = CREDENTIALS_SERVER_EMPTY | CREDENTIALS_SERVER_EXPIRED | CREDENTIALS_SERVER_INVALID;

        return ((credentialsStatus & mask) != 0);
    }

    /**
     * Check the given status to see if there are any default server credentials errors
     * @param credentialsStatus - status from checking project/server validity
     * @return true if any errors are found for default server credentials
     */
    public static boolean isDefaultServerCredentialsError(int credentialsStatus)
    {
        int mask = CREDENTIALS_DEFAULT_SERVER_EMPTY | CREDENTIALS_DEFAULT_SERVER_EXPIRED | CREDENTIALS_DEFAULT_SERVER_INVALID;

        return (credentialsStatus & mask) != 0;
    }

    /**
     * Check the given status to see if there are any project credential errors
     * @param credentialsStatus - status from checking project/server validity
     * @return true if any errors are found for project credentials
     */
    public static boolean isProjectCredentialsError(int credentialsStatus)
    {
        int mask = CREDENTIALS_PROJECT_EMPTY | CREDENTIALS_PROJECT_EXPIRED | CREDENTIALS_PROJECT_INVALID;

        return (credentialsStatus & mask) != 0;
    }

    /**
     * Check the given status to see if there are any default project credentials errors.
     * @param credentialsStatus - status from checking project/server validity
     * @return true if any errors are found for default project credentials
     */
    public static boolean isDefaultProjectCredentialsError(int credentialsStatus)
    {
        int mask = CREDENTIALS_DEFAULT_PROJECT_EMPTY | CREDENTIALS_DEFAULT_PROJECT_EXPIRED | CREDENTIALS_DEFAULT_PROJECT_INVALID;

        return (credentialsStatus & mask) != 0;
    }

    /**
     * Check the given status to see if it contains any errors related to authentication
     * @param credentialsStatus - status to check
     * @return true if any project or server credentials errors are found
     */
    public static boolean isAuthenticationError(int credentialsStatus)
    {
        // Password-change, form and privilege flags (0x1000 and above) are not in any of these
        // masks. A status holding only those returns false.
        return (isProjectCredentialsError(credentialsStatus) ||
                isDefaultProjectCredentialsError(credentialsStatus) ||
                isServerCredentialsError(credentialsStatus) ||
                isDefaultServerCredentialsError(credentialsStatus));
    }

    /**
     * Check if the error status contains project password change errors and no server
     * credentials errors.
     * @param credentialsStatus - status to check
     * @return true if the status contains only project password change errors
     */
    public static boolean isOnlyProjectChangePasswordError(int credentialsStatus)
    {
        int projectChangePasswordErrors = CREDENTIALS_PROJECT_PASSWORD_HAS_EXPIRED |
                                          CREDENTIALS_DEFAULT_PROJECT_PASSWORD_HAS_EXPIRED |
                                          CREDENTIALS_PROJECT_PASSWORD_MUST_CHANGE |
                                          CREDENTIALS_DEFAULT_PROJECT_PASSWORD_MUST_CHANGE;

        // Only server errors are excluded. Project flags such as CREDENTIALS_PROJECT_EMPTY do not
        // affect the result.
        return (((credentialsStatus & projectChangePasswordErrors) != 0) &&
                !isServerCredentialsError(credentialsStatus) &&
                !isDefaultServerCredentialsError(credentialsStatus));
    }

    /**
     * Set the server credentials (username and password) in the Server settings.
     * @param serverSettings
     * @param username
     * @param password
     */
    public static void setServerCredentials(MobileServerSettings serverSettings, String username, String password)
    {
        MobileCredentials serverCreds = getServerCredentials(serverSettings);

        serverCreds.setUid(username);
        serverCreds.setPassword(password);

        // Clearing the invalid flag keeps the next validity check from reporting
        // CREDENTIALS_SERVER_INVALID for the new credentials.
        serverSettings.setCredentialsInvalid(false);

        // If the preferences DB is unavailable, the changes are made on the settings object but
        // not saved.
        PreferencesDBAdapter dbAdapter = MstrApplication.getInstance().getPreferencesDB();
        if (dbAdapter != null)
            dbAdapter.saveChanges();
    }

    /**
     * Set the project credentials (username and password) in the Project settings.
     * @param projectSettings
     * @param username
     * @param password
     */
    public static void setProjectCredentials(MobileProjectSettings projectSettings, String username, String password)
    {
        setProjectCredentials(projectSettings, username, password, null);
    }

    /**
     * Set the project credentials (username, password, and custom parameters) in the Project settings.
     */
    public static void setProjectCredentials(MobileProjectSettings projectSettings, String username, String password, Map customParameters)
    {
        ProjectCredentials projectCreds = projectSettings.getCredentials();

        projectCreds.setUid(username);
        projectCreds.setPassword(password);

        // A null or empty map leaves any existing custom parameters untouched. Existing keys are
        // never removed, only set or overwritten.
        if (customParameters != null && customParameters.size() > 0) {
            MobileLoginCustomAuthenticationParameters params = projectCreds.getCustomAuthenticationParameters();
            // The parameters object is created lazily from an empty JSON object the first time it
            // is needed.
            if (params == null) {
                JSONObject paramsJSON = new JSONObject();
                params = new MobileLoginCustomAuthenticationParameters(paramsJSON);
                projectCreds.setCustomAuthenticationParameters(params);
            }

            for (Object o : customParameters.entrySet()) {
                // Entries are treated as String to String. The setter takes the value first and
                // the key second.
                Map.Entry<String, String> keyvalue = (Map.Entry<String, String>) o;
                params.setServerParamForKey(keyvalue.getValue(), keyvalue.getKey());
            }
        }

        // Clearing the invalid flag keeps the next project check from reporting a stale invalid or
        // password status.
        projectSettings.setCredentialsInvalid(false);

        PreferencesDBAdapter dbAdapter = MstrApplication.getInstance().getPreferencesDB();
        if (dbAdapter != null)
            dbAdapter.saveChanges();
    }

    /**
     * Returns true if the specified server requires credentials in order to be accessed.
     * @param server
     * @return true if server requires credentials, false otherwise
     */
    public static boolean serverNeedsCredentials(MobileServerSettings server)
    {
        // This is the same emptiness rule as checkServerValidityInternal, but it ignores the
        // stored invalid reason.
        MobileCredentials serverCreds = getServerCredentials(server);
        String serverUid = serverCreds.getUid();
        String serverPw = serverCreds.getPassword();

        return (serverCreds.getAuthMode() > 1 &&
                (serverUid == null || "".equals(serverUid) || serverPw == null));
    }

    /**
     * Returns whether given project requires credentials in order to be accessed.
     * @param project
     * @param server the parent server that will be utilized to access the project.
     * @return true if project requires credentials, false otherwise
     */
    public static boolean projectNeedsCredentials(MobileProjectSettings project, MobileServerSettings server)
    {
        // This is the same emptiness rule as checkProjectValidityInternal, but it ignores the
        // stored invalid reason.
        MobileCredentials projectCreds = getProjectCredentials(project, server);
        String uid = projectCreds.getUid();
        String pwd = projectCreds.getPassword();
        int authMode = projectCreds.getAuthMode();

        return (authMode != PRJ_AUTHEN_WIN && authMode != PRJ_AUTHEN_TRUSTED && (uid == null || "".equals(uid) || pwd == null));
    }

    /**
     * Returns the credentials stored in the project; the server is not used.
     *
     * @param project
     * @param server
     * @return the project's credentials
     */
    public static MobileCredentials getProjectCredentials(MobileProjectSettings project, MobileServerSettings server)
    {
        // The server argument is accepted but never read.
        return project.getCredentials();
    }

    private static MobileCredentials getServerCredentials(MobileServerSettings server)
    {
        return server.getCredentials();
    }
}
