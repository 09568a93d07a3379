package com.ralrerix.android.model.config;

import org.json.JSONException;
import org.json.JSONObject;

/*
 nt  (NETWORK_TIMEOUT) Specifies the network timeout in seconds for all the requests created by HTTPClient. HTTPClient uses the same timeout for both connection and socket timeout. default=90.
 mns  (MOBILE_CONFIG_ELT_MONITOR_NETWORK_STATUS) Specifies whether the app should show an indicator or toast to indicate that network access has been lost if it was previously detected.
 ll  (LOGGING_LEVEL) Specifies the logging level.
 cc (CLEAR_CACHES) Specify whether clear all caches once log out the application
 ccl (CLEAR_CACHE_ON_LOGOUT) set to true, will clear the cache files on logout
 es (EMAIL_SCREEN) Specifies whether the email screen is enabled in case the server is configure to disable this feature
 lml (LEARN_MORE_LINK) The link to the URL people can read before they log in.
 slml (SHOW_LEARN_MORE) Specifies whether the "learn more" link is shown on the login page.
 iom (IS_OFFLINE_MODE) Set this true if user wants to use the application in offline mode.
 aul (SHOW_LOGOUT) Set this true if user wants to show the logout button in setting mode menu. Default value is false.
 fc (CACHE_FOLDERS) Set this true if we want to cache folder contents and use the cache before  we talk to shared intelligence server.
 uas (ALLOW_ACCESS_SETTINGS) Specifiy whether show the server setting page
 locid(DEVICE_LOCAL_ID) this is a local flag that is used to id the device.
 cvi (RECONCILE_INTERVAL) specifying the interval in seconds between checking for credential revocation
 pn (PUSH_NOTIFICATION_ENABLED) specify whether push notification should be enabled
 hwa (MOBILE_HARDWARE_ACCELERATED) specify whether to use the mobile WebView hardware acceleration support.
 uptc: (ELT_AUTOUPDATE_CONFIG) specify interval in minutes to ask for updates. Default=-1.
 npc: (ELT_NEVER_PERSIST_CREDENTIALS)  specifies if credentials should never be persisted on the phone. Default=false, credentials are persisted.
 usc: (ALLOW_MODIFY_CACHE) specify whether the server holds the right to allow user to modify the caching settings on the device.
 usl: (ALLOW_MODIFY_LOGGING) specify whether the server holds the right to allow user to modify the logging settings on the device.
 ================================ MSTR Data Passcode(dp)  Setup ===========================
 dtm: Test Mode for Data Passcode setup. Set if only for test or debug purpose
 dx: Set if Data Passcode will expire
 dxd: Set how long it will expire (days)
 dmatp: Set credentials invalidation after N failed authentication attempts so the user needs to proceed with another authentication method (Data Passcode should not be presented on authentication)
    The default value is 10
 dcn: Length of the shortest allowed Data Passcode.
 drn: Data Passcode must have at least one numeric character
 drsc: Data Passcode must have at least one standard symbol
 drcl: Data Passcode must contain upper and lower case characters. Must have at least one each
 dd: Delay before showing the Data Passcode screen
 drld: Show the Data Passcode screen immediately if the app is resumed as a result of the device being locked
 dbwt: Number of seconds for which nonreusable Data Passcodes are cached when the app is backgrounded
 drp: Number of recently used passwords that may not be reused when changing password
 * Background Sync related settings :
 bss :  Background sync related settings
 */
public class MobileGeneralSettings extends BasicSettingCollection {
    //Keys
    public static final String MOBILE_CONFIG_ELT_MONITOR_NETWORK_STATUS ="mns"; //Specifies whether the app should show an indicator or toast to indicate that network access has been lost if it was previously detected.
    /**
     * Private: callers reach this object only through getBackgroundSyncSettings.
     */
    private static final String MOBILE_CONFIG_ELT_BACKGROUND_SYNC_SETTINGS = "bss";
    public static final String DEVICE_LOCAL_ID = "locid";

    //Controls the appearance of the "Learn More" link on the login page
    public static final String SHOW_LEARN_MORE = "slml";

    public static final String IS_OFFLINE_MODE = "iom";
    public static final String CACHE_FOLDERS = "fc";
    public static final String MAX_LOG_SIZE = "mls";
    //shows the log out button in settings pageview controller
    public static final String SHOW_LOGOUT = "aul";
    public static final String CLEAR_CACHE_ON_LOGOUT = "ccl";
    public static final String ELT_AUTOUPDATE_CONFIG = "uptc";
    public static final String ELT_NEVER_PERSIST_CREDENTIALS = "npc";

    public static final String MAX_GRID_COLUMNS = "mgc";

    public static final String ELT_DPC_TEST_MODE = "dtm";
    public static final String ELT_DPC_EXPIRATION_ENABLED = "dx";
    public static final String ELT_DPC_EXPIRATION_DAYS = "dxd";
    public static final String ELT_DPC_MAX_ATTEMPTS = "dmatp";
    public static final String ELT_DPC_CHAR_NUM = "dcn";
    public static final String ELT_DPC_REQUIRE_NUM = "drn";
    public static final String ELT_DPC_REQUIRE_SPECIAL_CHAR = "drsc";
    public static final String ELT_DPC_REQUIRE_CAPITAL_LETTER = "drcl";
    public static final String ELT_DPC_REQUIRE_AFTER_LOCKING_DEVICE = "drld";
    public static final String ELT_DPC_DELAY = "dd";
    public static final String EMAIL_SCREEN = "es";
    public static final String ELT_DPC_BACKGROUND_WAITING_TIME = "dbwt";
    public static final String CLEAR_CACHES = "cc";
    public static final String ALLOW_MODIFY_CACHE = "usc";
    public static final String ALLOW_MODIFY_LOGGING = "usl";
    public static final String NETWORK_TIMEOUT = "nt";
    public static final String LOGGING_LEVEL = "ll";
    public static final String LEARN_MORE_LINK = "lml";
    public static final String ELT_DPC_NON_REUSE_LIMIT ="drp";
    public static final String RECONCILE_INTERVAL = "cvi";
    public static final String PUSH_NOTIFICATION_ENABLED = "pn";
    /**
     * Stored "pn" values. A missing key reads as 0, which means neither enabled nor disabled.
     */
    public static final int PUSH_NOTIFICATION_ENABLED_VALUE = 1;
    public static final int PUSH_NOTIFICATION_DISABLED_VALUE = 2;
    public static final String ALLOW_ACCESS_SETTINGS = "uas";

    public static final String MOBILE_HARDWARE_ACCELERATED = "hwa";


    //set to false because default behavior is expected behavior, user has to explicitly turn this on in the configuration file
    public static final boolean DEFAULT_NEVER_PERSIST_CREDENTIALS = false;
    public static final boolean DEFAULT_DPC_REQUIRE_CAPITAL_LETTER = false;
    public static final boolean DEFAULT_DPC_REQUIRE_SPECIAL_CHAR = false;
    public static final boolean DEFAULT_DPC_REQUIRE_NUM = false;
    public static final boolean DEFAULT_DPC_EXPIRATION_ENABLED =  false;
    public static final boolean DEFAULT_DPC_REQUIRE_AFTER_LOCKING_DEVICE = false;

    /**
     * Test mode is on unless the configuration explicitly turns it off.
     */
    public static final boolean DEFAULT_DPC_TEST_MODE  = true;

    /**
     * -1 is returned when "dxd" is absent.
     */
    public static final int DEFAULT_DPC_EXPIRATION_DAYS = -1;
    public static final int DEFAULT_DPC_MAX_ATTEMPTS = 10;
    public static final int DEFAULT_DPC_CHAR_NUM = 4;
    public static final int DEFAULT_DPC_DELAY  = 0;
    public static final int DEFAULT_DPC_NON_REUSE_LIMIT = 1;
    public static final int DEFAULT_NETWORK_TIMEOUT = 90;  //connection timeout, default=90


    //default interval for auto update
    public static final int DEFAULT_AUTO_UPDATE_INTERVAL = -1;
    /**
     * -1 is returned when "dbwt" is absent.
     */
    public static final long DEFAULT_DPC_BACKGROUND_WAITING_TIME  = -1;

    private BackgroundSyncSettings backgroundSyncSettings;

    /**
     * Does not add "bss". getBackgroundSyncSettings then falls back to empty settings.
     */
    public MobileGeneralSettings() {
        this.json = new JSONObject();
    }

    public MobileGeneralSettings(JSONObject gnl) {
        this.json = gnl;
        // Ensures "bss" exists as an object, so getBackgroundSyncSettings finds it instead of
        // taking the fallback path.
        addFieldsIfMissing();
    }

    private void addFieldsIfMissing() {
        try {
            if(!json.has(MOBILE_CONFIG_ELT_BACKGROUND_SYNC_SETTINGS)) {
                json.put(MOBILE_CONFIG_ELT_BACKGROUND_SYNC_SETTINGS, new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getNetworkTimeout() {
        // Value is in seconds. A missing or non-numeric value gives 90.
        return this.json.optInt(NETWORK_TIMEOUT, DEFAULT_NETWORK_TIMEOUT);
    }

    /**
     * Retrieve the password settings that dictate the requirements for what
     * can become a data passcode for the app.
     */
    public MstrMobilePasswordSettings getPasswordSettings() {
        boolean testMode = this.json.optBoolean(ELT_DPC_TEST_MODE, DEFAULT_DPC_TEST_MODE);
        int minPasswordSize = this.json.optInt(ELT_DPC_CHAR_NUM, DEFAULT_DPC_CHAR_NUM);
        // Clamps the minimum length to at least 4. For example, dcn=2 gives 4 and dcn=8 stays 8.
        minPasswordSize = Math.max(minPasswordSize, DEFAULT_DPC_CHAR_NUM);  // must be at least 4

        boolean requiresNumeric = this.json.optBoolean(ELT_DPC_REQUIRE_NUM, DEFAULT_DPC_REQUIRE_NUM);
        boolean requiresSpecial = this.json.optBoolean(ELT_DPC_REQUIRE_SPECIAL_CHAR, DEFAULT_DPC_REQUIRE_SPECIAL_CHAR );
        boolean requiresCapital = this.json.optBoolean(ELT_DPC_REQUIRE_CAPITAL_LETTER, DEFAULT_DPC_REQUIRE_CAPITAL_LETTER);

        MstrMobilePasswordSettings passwordSettings = new MstrMobilePasswordSettings(
                testMode,
                minPasswordSize ,
                requiresNumeric ,
                requiresSpecial,
                requiresCapital)  ;
        return passwordSettings;
    }

    public boolean isTestMode() {
        return this.json.optBoolean(ELT_DPC_TEST_MODE, DEFAULT_DPC_TEST_MODE);
    }

    // Max times the client can try authenticating
    public int getMaxDPCTries() {
        int ret = this.json.optInt(ELT_DPC_MAX_ATTEMPTS, DEFAULT_DPC_MAX_ATTEMPTS);
        // Non-positive values are replaced by the default. For example, 0 or -3 both give 10.
        if (ret <= 0) {
            ret = DEFAULT_DPC_MAX_ATTEMPTS;
        }
        return ret;
    }

    // delay before showing the Data Passcode screen
    public long getDPCDelay() {
        // Read as an int and widened to long. A missing value gives 0.
        return this.json.optInt(ELT_DPC_DELAY, DEFAULT_DPC_DELAY);
    }

    /**
     * time, in seconds, that the authentication token will be stored after that backgrounding of the app in which it was originally entered
     * */
    public long getDPCTimeoutInSeconds() {
        // -1 is returned when the key is absent.
        return this.json.optLong(ELT_DPC_BACKGROUND_WAITING_TIME, DEFAULT_DPC_BACKGROUND_WAITING_TIME);
    }

    /**
     * if set to true, the Data Passcode screen will be displayed immediately if the app is resumed as a result of the device being locked
     */
    public boolean shouldShowDPCWhenLocked() {
        return this.json.optBoolean(ELT_DPC_REQUIRE_AFTER_LOCKING_DEVICE, DEFAULT_DPC_REQUIRE_AFTER_LOCKING_DEVICE);
    }

    /**
     * Returns whether Data Passcodes should be considered expired at some time after their creation date.
     * @return Whether expiration is enabled.
     */
    public boolean isDPCExpirationEnabled() {
        return this.json.optBoolean(ELT_DPC_EXPIRATION_ENABLED, DEFAULT_DPC_EXPIRATION_ENABLED);
    }

    /**
     * Returns the number of days a Data Passcode can last without expiring.
     * If expiration is not enabled for Data Passcodes, this value is irrelevant.
     * @return Number of valid days for Data Passcodes.
     */
    public int getDPCExpirationDays() {
        // -1 is returned when the key is absent, whether or not expiration is enabled.
        return this.json.optInt(ELT_DPC_EXPIRATION_DAYS, DEFAULT_DPC_EXPIRATION_DAYS);
    }

    /**
     * Returns the number of passwords a user must change through before they are allowed to reuse a Data Passcode.
     *
     * For example, a value of 4 means a user can reuse the current Data Passcode (which was
     * the first used) after four Data Passcode changes have occurred.
     *
     * This value is also known as the "reuse set size".
     */
    public int getDPCNonReuseLimit() {
        // Defaults to 1 when absent.
        return this.json.optInt(ELT_DPC_NON_REUSE_LIMIT, DEFAULT_DPC_NON_REUSE_LIMIT);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    /**
     * Unlike the opt* accessors, the get* accessors throw JSONException when the key is missing or
     * has the wrong type.
     */
    public long getLong(String name) throws JSONException {
        return json.getLong(name);
    }

    public boolean getBoolean(String name) throws JSONException {
        return json.getBoolean(name);
    }

    public String getString(String name) throws JSONException {
        return json.getString(name);
    }

    /**
     * Built once and cached. Later changes to the "bss" entry in json are not reflected in the
     * returned object.
     */
    public BackgroundSyncSettings getBackgroundSyncSettings(){
        if(backgroundSyncSettings == null){
            JSONObject jsonObject = null;
            try {
                jsonObject = json.getJSONObject(MOBILE_CONFIG_ELT_BACKGROUND_SYNC_SETTINGS);
                backgroundSyncSettings = new BackgroundSyncSettings(jsonObject);
            } catch (JSONException e) {
                backgroundSyncSettings = new BackgroundSyncSettings();
            }
        }
        return backgroundSyncSettings;
    }

    public boolean neverPersistCredentials()  {
        return optBoolean(ELT_NEVER_PERSIST_CREDENTIALS, DEFAULT_NEVER_PERSIST_CREDENTIALS);
    }

    public int getAutoUpdateInterval(){
        return this.json.optInt(ELT_AUTOUPDATE_CONFIG, DEFAULT_AUTO_UPDATE_INTERVAL);
    }

    public boolean shouldShowSettings()  {
        // optBoolean without a default returns false when the key is missing. The same holds for
        // the other flag getters below.
        return this.json.optBoolean(ALLOW_ACCESS_SETTINGS);
    }

    public boolean shouldShowLearnMore()  {
        return this.json.optBoolean(SHOW_LEARN_MORE);
    }

    public long getReconcileIntervalInMillis() {
        // "cvi" is in seconds and defaults to 60. For example, 60 gives 60000 ms and 300 gives
        // 300000 ms.
        long ret = this.json.optLong(RECONCILE_INTERVAL, 60) * 1000;
        return ret;
    }

    public boolean isOfflineMode()  {
        return this.json.optBoolean(IS_OFFLINE_MODE);
    }

    /**
     * updates the offline mode setting
     * @param isOfflineMode the desired setting for offline mode
     */
    public void setIsOfflineMode(boolean isOfflineMode) {
        try {
            this.json.put(IS_OFFLINE_MODE, isOfflineMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isFolderCaching(){
        return this.json.optBoolean(CACHE_FOLDERS);
    }

    public boolean isEmailScreenEnabled() {
        return this.json.optBoolean(EMAIL_SCREEN);
    }

    public boolean shouldShowLogout() {
        return this.json.optBoolean(SHOW_LOGOUT);
    }

    public boolean shouldClearCacheOnLogout(){
        return this.json.optBoolean(CLEAR_CACHE_ON_LOGOUT);
    }

    public Setting<Integer> getLoggingLevel() {
        return getIntegerSetting(LOGGING_LEVEL);
    }

    public boolean isPushNotificationEnabled(){
        // Only exactly 1 counts as enabled. Missing (0), 2 or any other value reads as disabled.
        return this.json.optInt(PUSH_NOTIFICATION_ENABLED) == PUSH_NOTIFICATION_ENABLED_VALUE;
    }

    /**
     * Set push notification to be disabled and return an boolean value indicating whether the user's
     * choice changed.
     * @return true if the user choice changes after the invoking(push notification was enable before),
     *      otherwise false
     */
    public boolean disablePushNotification(){
        return setPushNotificationValue(PUSH_NOTIFICATION_DISABLED_VALUE);
    }

    /**
     * Set push notification to be enabled and return an boolean value indicating whether the user's
     * choice changed.
     * @return true if the user choice changes after the invoking(push notification was disable before),
     *      otherwise false
     */
    public boolean enabledPushNotification(){
        return setPushNotificationValue(PUSH_NOTIFICATION_ENABLED_VALUE);
    }

    public boolean setPushNotificationValue(int value){
        boolean result = false;
        // A missing key reads as 0. The first call with either 1 or 2 therefore writes the value
        // and returns true.
        int originalValue = json.optInt(PUSH_NOTIFICATION_ENABLED);
        if (originalValue != value) {
            try {
                this.json.put(PUSH_NOTIFICATION_ENABLED, value);
                // Reports a change only once put has succeeded.
                result = true; }
            catch (JSONException ex) { }
        }
        return result;
    }
}
