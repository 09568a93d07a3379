/*
 * Wraps a JSON object that holds a login id, a password, an auth mode and an overwrite flag under
 * short keys. Getters read with fallbacks and swallow exceptions, and setters write into the same
 * object in place. removeUidAndPassword builds on the getters and setters to blank the id and
 * password and report whether anything changed.
 */
package com.ralrerix.android.model.config;

import org.json.JSONObject;

public class MobileCredentials extends BasicSettingCollection {
    /**
     * Reason codes stored as longs; project settings use UNKNOWN as the default when no reason is
     * recorded and ERROR when credentials are simply marked invalid.
     */
    public final static long CREDENTIALS_INVALID_REASON_UNKNOWN = 0;        // unknown reason
    public final static long CREDENTIALS_INVALID_REASON_ERROR = 1;          // error occurred when trying to fetch or update credentials status
    public final static long CREDENTIALS_INVALID_REASON_EXPIRED = 2;                // credentials have expired
    public final static long CREDENTIALS_INVALID_REASON_PASSWORD_MUST_CHANGE = 3;   // password must be changed on next login
    public final static long CredentialsInvalidReasonHTMLFormAuthentication = 4;    // HTML form authentication
    public final static long CREDENTIALS_INVALID_REASON_PASSWORD_HAS_EXPIRED = 5;   // password has expired

    public static final String UID = "lo";
    public static final String PASSWORD = "ps";
    public static final String AUTH_MODE = "am";
    public static final String OVERWRITE_USER_CREDS = "ow";

    /**
     * Uses lenient org.json syntax (single quotes, unquoted keys), which JSONObject accepts; the
     * starting state is a blank id and password, auth mode 0 and overwrite true.
     */
    public static final String EMPTY_CRED_OBJECT = "{lo:'',ps:'',am:0," + OVERWRITE_USER_CREDS + ":true}";


    public MobileCredentials() {
        try {
            this.json = new JSONObject(EMPTY_CRED_OBJECT);
        }
        catch (Exception ex) {
        }
    }

    public MobileCredentials(JSONObject json) {
        this.json = json;
    }

    public String getUid() {
        String uid = null;
        try {
            // optString gives "" when the key is missing; null is returned only if the lookup
            // itself throws.
            uid = this.json.optString(UID, "");
        }
        catch (Exception ex) {
        }
        return uid;
    }

    public String getPassword() {
        String pw = null;
        try {
            pw = this.json.optString(PASSWORD, "");
        }
        catch (Exception ex) {
        }
        return pw;
    }

    public int getAuthMode() {
        int am = 0;
        try {
            // getInt throws when the key is missing or not numeric, so such cases fall back to 0.
            am = this.json.getInt(AUTH_MODE);
        }
        catch (Exception ex) {
        }
        return am;
    }

    public boolean overwriteUserCredentials()
    {
        boolean ow = true;
        try {
            // Falls back to true when the key is missing or not a boolean.
            ow = this.json.getBoolean(OVERWRITE_USER_CREDS);
        }
        catch (Exception ex){
        }
        return ow;
    }

    public void setUid(String uid) {
        try {
            this.json.put(UID, uid);
        }
        catch (Exception ex) {
        }
    }

    public void setPassword(String pw) {
        try {
            this.json.put(PASSWORD, pw);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Removes existing UID and Password information, and returns whether any info was removed.
     * @return whether any info was removed
     */
    public boolean removeUidAndPassword() {
        boolean credentialsChanged = false;

        // Compares against "" so an already blank value is neither rewritten nor counted; e.g. id
        // "bob" with password "" clears only the id and returns true.
        if (!getUid().equals("")) {
            setUid("");
            credentialsChanged = true;
        }
        if (!getPassword().equals("")) {
            setPassword("");
            credentialsChanged = true;
        }

        return credentialsChanged;
    }
}
