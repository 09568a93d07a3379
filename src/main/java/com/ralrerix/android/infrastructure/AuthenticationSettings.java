/*
 * Loads the login screen configuration from two raw JSON resources, a bundled default file and an
 * app-level file, and merges them into one nested map of sections: server authentication, project
 * authentication and change password. It also offers static readers that pull texts, fonts,
 * colours and input items out of one configuration map. The single shared instance is built on the
 * first call to sharedAuthenticationSettings. Its init parses both files, lets the inner
 * SettingsDictionary fill each configuration from its section's "Default" entry, and replaces
 * resource names with localized strings. The castToMap-based readers return a shared
 * write-ignoring empty map instead of null, and authenticationParameters returns a shared empty
 * array.
 */
package com.ralrerix.android.infrastructure;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.JSONUtils;
import com.ralrerix.android.utils.RawAssetReader;
import com.ralrerix.android.websdk.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationSettings {

    // config key
    public static final String SERVER_AUTHENTICATION_KEY = "Server Authentication";
    public static final String PROJECT_AUTHENTICATION_KEY = "Project Authentication";
    public static final String CHANGE_PASSWORD_KEY = "Change Password";
    /**
     * Key of the fallback configuration inside each section. Named entries are merged over it
     * during init, and the named getters fall back to it when a name has no entry.
     */
    public static final String DEFAULT_KEY = "Default";
    public static final String ICON_IMAGE_KEY = "icon Image";
    public static final String BACKGROUND_COLOR_KEY = "Background Color";
    public static final String TITLE_KEY = "Title";
    public static final String HEADER_KEY = "Header";
    public static final String FOOTER_KEY = "Footer";
    public static final String LOGIN_BUTTON_KEY = "Login Button";
    public static final String CANCEL_BUTTON_KEY = "Cancel Button";
    /**
     * Holds an Object[] of item maps, each read through "Key", "Type" and a "Configuration" map.
     * During merges this array is replaced whole and is never merged element by element.
     */
    public static final String AUTHENTICATION_PARAMETERS_KEY = "Authentication Parameters";
    public static final String PASSWORD_KEY = "password";
    public static final String USER_NAME_KEY = "username";
    public static final String NEW_PASSWORD_KEY = "newPassword";
    public static final String ADDITIONAL_PARAMETERS_KEY = "additionalMobileLoginParameters";
    public static final String SERVER_INFO_KEY = "serverInfo";
    public static final String PROJECT_INFO_KEY = "projectInfo";
    public static final String CONFIGURATION_KEY = "configuration";
    public static final String IS_SERVER_ERROR_KEY = "isServerError";
    public static final String ERROR_MESSAGE_KEY = "errorMessage";
    public static final String CONTEXT_KEY = "context";
    public static final String SELECTIONS_KEY = "Selections";
    public static final String FONT_KEY = "Font";
    public static final String TEXT_KEY = "Text";
    public static final String FORGET_PASSWORD_KEY = "Forget Password";

    // type
    public static final int AuthenticationItemTypeTextField = 0;
    public static final int AuthenticationItemTypePasswordTextField = 1;
    public static final int AuthenticationItemTypeList = 2;

    // empty object
    public static final Map<String, Object> emptyMapObject = new HashMap<String, Object>() {
        @Override
        public Object put(String key, Object value) {
            return null;
        }
    };
    /**
     * Sentinel for a missing parameters array. mergeConfiguration compares against it by identity,
     * so only an absent or non-array value counts as missing, not a configuration's own empty
     * array.
     */
    private static final Object[] emptyArray = new Object[] {};

    // util
    private static AuthenticationSettings sAuthenticationSettings;
    /**
     * Merged settings built by init and read by the instance getters. It stays null if either JSON
     * file fails to parse.
     */
    private Map<String, Object> authenticationSettingsDict;

    /**
     * Lazily creates the one instance and runs init before handing it out. The method is
     * synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized AuthenticationSettings sharedAuthenticationSettings() {
        if(sAuthenticationSettings == null) {
            sAuthenticationSettings = new AuthenticationSettings();
            sAuthenticationSettings.init();
        }
        return sAuthenticationSettings;
    }

    /**
     * Returns an empty string when no application instance exists yet. new JSONObject("") then
     * throws in init, so no settings are merged.
     */
    static String readFromResource(int id) {
        if(MstrApplication.getInstance() != null) {
            InputStream is = MstrApplication.getInstance().getResources().openRawResource(id);
            return RawAssetReader.readStringRaw(is);
        }

        return "";
    }

    /**
     * Protected so a subclass can supply its own default JSON text instead of the bundled raw
     * resource, and likewise for readSettings below.
     */
    protected String readDefaultSettings() {
        return readFromResource(R.raw.authentication_settings_default);
    }

    protected String readSettings() {
        return readFromResource(R.raw.authentication_settings);
    }

    /**
     * The order of steps matters. First the defaults are completed, with each named entry merged
     * over the top-level "Default". Next the app file's section defaults are merged over those.
     * Only then are the app file's named entries merged over their finished section default. A
     * JSONException from either file is printed, and init returns before any merging.
     */
    public void init() {
        String defaultAuthenticationSetting = readDefaultSettings();
        String authenticationSetting = readSettings();
        Map<String, Object> defaultAuthenticationSettingsDict = null;
        try {
            defaultAuthenticationSettingsDict = JSONUtils.json2Map(new JSONObject(defaultAuthenticationSetting));
            authenticationSettingsDict = JSONUtils.json2Map(new JSONObject(authenticationSetting));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        SettingsDictionary baseSettingsDictionary = new SettingsDictionary(defaultAuthenticationSettingsDict);
        baseSettingsDictionary.initDefaultSettings();
        SettingsDictionary settingsDictionary = new SettingsDictionary(authenticationSettingsDict);
        settingsDictionary.mergeSettings(baseSettingsDictionary);
        settingsDictionary.mergeWithDefaultSettings();
    }

    /**
     * Non-static inner class, so it can call the outer replaceWithResourceString and read the
     * outer authenticationSettingsDict. Each instance wraps one parsed settings map and edits it
     * in place.
     */
    private class SettingsDictionary {

        Map<String, Object> authenticaitonSettingsDict;

        SettingsDictionary(Map<String, Object> dict) {
            authenticaitonSettingsDict = dict;
        }

        /**
         * Only these three sections are combined. For each one, this dictionary's section
         * "Default" overrides the base's, and the merged copy becomes this dictionary's "Default".
         * A missing section or default is first created empty on both sides by putIfAbsent.
         */
        void mergeSettings(SettingsDictionary baseSettings) {

            mergeSettingsWithKey(baseSettings, SERVER_AUTHENTICATION_KEY);

            mergeSettingsWithKey(baseSettings, PROJECT_AUTHENTICATION_KEY);

            mergeSettingsWithKey(baseSettings, CHANGE_PASSWORD_KEY);
        }

        // merge with default settings and then add resource string.
        void mergeWithDefaultSettings() {
            // Walks the outer map, which init passes in as this dictionary's own map, so the
            // results land in the shared settings. The "Default" entry was already merged in
            // mergeSettings and only gets its strings resolved. Each other map-valued entry is
            // replaced by a copy merged over its section's "Default". Non-map values are left
            // untouched.
            for(Map.Entry<String, Object> settingEntry: authenticationSettingsDict.entrySet()) {
                Map<String, Object> settings = (Map<String, Object>) settingEntry.getValue();
                for(Map.Entry<String, Object> configurationEntry: settings.entrySet()) {
                    Object configuration = configurationEntry.getValue();
                    if(configuration instanceof Map) {
                        if(configurationEntry.getKey().equals(DEFAULT_KEY)) {
                            replaceWithResourceString((Map<String, Object>) configuration);
                        } else {
                            Map<String, Object> mergedConfiguration = mergeConfiguration((Map<String, Object>) configuration, (Map<String, Object>) settings.get(DEFAULT_KEY));
                            configurationEntry.setValue(mergedConfiguration);
                            replaceWithResourceString(mergedConfiguration);
                        }
                    }
                }
            }
        }

        /**
         * Completes the bundled defaults. In each section except the top-level "Default", each
         * map-valued entry is replaced by a copy merged over the top-level "Default", with its
         * strings resolved. This includes the section's own "Default".
         */
        public void initDefaultSettings() {
            Map<String, Object> defaultConfiguration = (Map<String, Object>) authenticaitonSettingsDict.get(DEFAULT_KEY);
            for(Map.Entry<String, Object> settingEntry: authenticaitonSettingsDict.entrySet()) {
                if(settingEntry.getKey().equals(DEFAULT_KEY)) continue;
                Map<String, Object> settings = (Map<String, Object>) settingEntry.getValue();
                for(Map.Entry<String, Object> configurationEntry: settings.entrySet()) {
                    Object configuration = configurationEntry.getValue();
                    if(configuration instanceof Map) {
                        Map<String, Object> mergedConfiguration = mergeConfiguration((Map<String, Object>) configuration, defaultConfiguration);
                        replaceWithResourceString(mergedConfiguration);
                        configurationEntry.setValue(mergedConfiguration);
                    }
                }
            }
        }

        /**
         * Returns the map stored at key. When the value is missing or is not a map, it stores a
         * new empty map there, overwriting any non-map value, and returns that. Unlike
         * Map.putIfAbsent, the result is always a usable map.
         */
        private Map<String, Object> putIfAbsent(Map<String, Object> container, String key) {
            Object valueRef = container.get(key);
            Map<String, Object> value;
            if(valueRef == null || !(valueRef instanceof Map)) {
                value = new HashMap<String, Object>();
                container.put(key, value);
            } else {
                value = (Map<String, Object>) valueRef;
            }

            return value;
        }

        private Map<String, Object> settings(String settingsKey) {
            return putIfAbsent(authenticaitonSettingsDict, settingsKey);
        }

        /**
         * Returns the section's "Default" map, creating the section and its default as empty maps
         * if needed, so the merge never reads a null default.
         */
        private Map<String, Object> defaultSettings(String settingsKey) {
            Map serverSettings = putIfAbsent(authenticaitonSettingsDict, settingsKey);
            return putIfAbsent(serverSettings, DEFAULT_KEY);
        }

        private void mergeSettingsWithKey(SettingsDictionary baseSettings, String settingsKey) {
            // The first argument wins: this dictionary's default values override the base
            // dictionary's.
            Map<String, Object> settings = mergeConfiguration(defaultSettings(settingsKey), baseSettings.defaultSettings(settingsKey));
            settings(settingsKey).put(DEFAULT_KEY, settings);
        }


        /**
         * Copies maps recursively into new HashMaps. Integer and String values are kept as they
         * are because they are immutable. Any other scalar, such as a Boolean or Double, becomes
         * null. Arrays are copied element by element unless ignoreArray is set, in which case they
         * become null; an empty array also becomes null. ignoreArray is passed down to map
         * children, but array elements are always cloned with false.
         */
        private Object deepCloneMap(Object o, boolean ignoreArray) {
            if(o instanceof Map) {
                Map<String, Object> map = new HashMap<String, Object>();
                for(Entry<String, Object> entry : ((Map<String, Object>)o).entrySet()) {
                    map.put(entry.getKey(), this.deepCloneMap(entry.getValue(), ignoreArray));
                }
                o = map;
            } else if(o instanceof Integer || o instanceof String) {
                ;
            } else if(!ignoreArray && o instanceof Object[]) {
                Object[] array = (Object[]) o;
                if(array.length > 0) {
                    Object[] copy = new Object[array.length];
                    for(int i = 0; i < array.length; i++) {
                        copy[i] = this.deepCloneMap(array[i], false);
                    }
                    o = copy;
                } else {
                    o = null;
                }
            } else {
                o = null;
            }
            return o;
        }

        /**
         * Writes map into defaultMap in place and returns it, creating defaultMap when null. An
         * existing key is overridden only by a String or Integer, or merged recursively when the
         * new value is a Map; other types, arrays included, keep the default. A new key gets a
         * clone with arrays dropped, so a new array arrives as null. Example: {Title:{Text:"t"}}
         * over {Title:{Text:"d", Font:{...}}} gives {Title:{Text:"t", Font:{...}}}.
         */
        private Map<String, Object> mergeMap(Map<String, Object> map, Map<String, Object> defaultMap) {
            if(defaultMap == null) {
                defaultMap = new HashMap<String, Object>();
            }

            for(Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if(defaultMap.containsKey(key)) {
                    if(value instanceof  Map) {
                        defaultMap.put(key, mergeMap((Map<String, Object>)value, (Map<String, Object>) defaultMap.get(key)));
                    } else if(value instanceof String || value instanceof Integer) {
                        defaultMap.put(key, value);
                    }
                } else {
                    defaultMap.put(key, this.deepCloneMap(value, true));
                }
            }
            return defaultMap;
        }

        /**
         * Builds a fresh result. It clones the whole base, lays configuration over the clone with
         * mergeMap, and then, because mergeMap never copies arrays over, replaces the base's
         * parameters array with the configuration's own when it has one. It returns null when the
         * base is not a HashMap, a null base included. Neither argument is modified.
         */
        private Map<String, Object> mergeConfiguration(Map<String, Object> configuration, Map<String, Object> baseConfiguration) {
            HashMap<String,Object> mergedConfiguration = null;
            if(baseConfiguration instanceof HashMap) {
                mergedConfiguration = (HashMap<String,Object>)this.deepCloneMap(baseConfiguration, false);
                mergeMap(configuration, mergedConfiguration);
                Object[] authenticationParameters = authenticationParameters(configuration);
                // A configuration holding its own empty array passes this identity check.
                // deepCloneMap turns that array into null, so the base's items are removed from
                // the result.
                if(authenticationParameters != emptyArray) {
                    mergedConfiguration.put(AUTHENTICATION_PARAMETERS_KEY, this.deepCloneMap(authenticationParameters, false));
                }
            }
            return mergedConfiguration;
        }
    }

    /**
     * Resolves each display text of the configuration in place through getResourceString. Button
     * titles live under "Title"; title, header, footer and forget-password texts live under
     * "Text". A missing text becomes "", but it is only stored where its sub-map exists, since a
     * missing sub-map is the write-ignoring empty map.
     */
    private void replaceWithResourceString(Map<String, Object> configuration) {
        String loginButtonText = getResourceString(loginButtonTitle(configuration));
        loginButtonParameters(configuration).put(TITLE_KEY, loginButtonText);
        String cancelButtonText = getResourceString(cancelButtonTitle(configuration));
        cancelButtonParameters(configuration).put(TITLE_KEY, cancelButtonText);
        String footer = getResourceString(footerText(configuration));
        footerParameters(configuration).put(TEXT_KEY, footer);
        String sectionTitle = getResourceString(titleText(configuration));
        titleParameters(configuration).put(TEXT_KEY, sectionTitle);
        String sectionSubtitle = getResourceString(headerText(configuration));
        headerParameters(configuration).put(TEXT_KEY, sectionSubtitle);
        String forgetPasswordText = getResourceString(forgetPasswordText(configuration));
        forgetPasswordParameters(configuration).put(TEXT_KEY, forgetPasswordText);

        // Items are edited inside their own "Configuration" maps. Array entries that are not maps
        // are skipped.
        Object[] authenticationParameterArray = authenticationParameters(configuration);
        for(Object authenticationItemObject: authenticationParameterArray) {
            if(authenticationItemObject instanceof Map) {
                Map<?, ?> authenticationItem = (Map)authenticationItemObject;
                // replace
                String labelText = getResourceString(authenticationItemLabel(authenticationItem));
                authenticationItemCfg(authenticationItem).put("Label", labelText);
                // The type defaults to 0, so an item without a usable "Type" is treated as a plain
                // text field.
                switch (authenticationItemType(authenticationItem)) {
                    case AuthenticationItemTypeTextField:
                    case AuthenticationItemTypePasswordTextField:
                        String placeholderText = getResourceString(authenticationItemPlaceholderText(authenticationItem));
                        authenticationItemCfg(authenticationItem).put("Placeholder Text", placeholderText);
                        String defaultValue = getResourceString(authenticationItemDefaultValue(authenticationItem));
                        authenticationItemCfg(authenticationItem).put("Default Value", defaultValue);
                        break;
                    case AuthenticationItemTypeList:
                    {
                        // authenticationItemSelections has already normalized the stored value to
                        // a String[]. Entries that are not strings stay null in the translated
                        // array, and the translated array replaces the stored one.
                        Object[] selections = authenticationItemSelections(authenticationItem);
                        // cast from Object[] to String[]
                        String[] translatedSelections = new String[selections.length];
                        for(int i = 0; i < selections.length; i++) {
                            if(selections[i] instanceof String) {
                                translatedSelections[i] = getResourceString((String) selections[i]);
                            }
                        }
                        authenticationItemCfg(authenticationItem).put("Selections", translatedSelections);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }
    
    
    //-----------------------------------------------------
    // Wrapper Cast Methods
    //-----------------------------------------------------

    private static Map<String, Object> castToMap(Object object) {
        // Unchecked cast: keys are not verified to be strings. Anything that is not a Map, null
        // included, yields the shared emptyMapObject.
        if (object instanceof Map) {
            return (Map<String, Object>) object;
        }

        return emptyMapObject;
    }

    private static int castToInt(Object integer) {
        return castToInt(integer, 0);
    }

    /**
     * Accepts an Integer or a string in Integer.decode form: "12" gives 12, "0x1F" gives 31, "#FF"
     * gives 255 and "010" gives 8 (octal). Any other type, or a string that does not parse,
     * returns defaultValue.
     */
    private static int castToInt(Object integer, int defaultValue) {
        if (integer instanceof Integer) {
            defaultValue = (Integer) integer;
        } else if (integer instanceof String) {
            try {
                defaultValue = Integer.decode((String)integer);
            } catch (NumberFormatException e) {
            }
        }

        return defaultValue;
    }

    /**
     * Treats the value as a string resource name in the app package. When no such resource exists,
     * the value itself is returned, so the JSON may hold either a resource name or literal text.
     * Null or empty input gives "".
     */
    protected String getResourceString(String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return "";
        }
        MstrApplication application = MstrApplication.getInstance();
        int resourceID = application.getResources().getIdentifier(resourceName, "string", application.getPackageName());
        if (resourceID != 0) {
            try {
                resourceName = application.getResources().getString(resourceID);
            } catch (Resources.NotFoundException e) {
                // Do nothing
            }
        }

        return resourceName;
    }

    /**
     * Returns 0 for a null or empty name, or when no drawable of that name exists in the app
     * package.
     */
    public static int getDrawableID(String drawableName) {
        int resourceID = 0;
        if (drawableName != null && !drawableName.isEmpty()) {
            MstrApplication application = MstrApplication.getInstance();
            resourceID = application.getResources().getIdentifier(drawableName, "drawable", application.getPackageName());
        }
        return resourceID;
    }

    //-----------------------------------------------------
    // Util Methods
    //-----------------------------------------------------

    private static Map<String, Object> fontParameters(Map<String, Object> textParameters){
        // Returns the "Font" sub-map, or null when the parameters are null or hold no map under
        // "Font".
        if(textParameters == null) return null;
        Object font = textParameters.get(FONT_KEY);
        if(font instanceof Map) {
            return (Map<String, Object>)font;
        }
        return null;
    }

    /**
     * Falls back to "sans-serif" only when there is no Font map. A Font map without "Name" yields
     * null.
     */
    public static String fontName(Map<String, Object> textParameters) {
        Map<String, Object> font = fontParameters(textParameters);
        return font != null ? (String)font.get("Name") : "sans-serif";
    }

    /**
     * Reads a colour in one of two forms. Without "ARGB", each channel comes from its own key and
     * defaults to 255, so {"Red":0} gives opaque cyan, 0xFF00FFFF. With "ARGB", the string is
     * parsed by Long.decode, and alpha is forced to 0xFF when the string is exactly 8 characters
     * long, prefix included. So "0xFF0000" gives 0xFFFF0000, while "0x80FF0000" keeps its 0x80
     * alpha.
     */
    private static int getColor(Map<String, Object> colorParameters) {
        int color = Color.WHITE;
        String argb = (String) colorParameters.get("ARGB");
        if (argb == null) {
            // red, green, blue, alpha, from 0 - 255
            int red = castToInt(colorParameters.get("Red"), 255);
            int green = castToInt(colorParameters.get("Green"), 255);
            int blue = castToInt(colorParameters.get("Blue"), 255);
            int alpha = castToInt(colorParameters.get("Alpha"), 255);

            color = Color.argb(alpha, red, green, blue);
        } else {
            // The cast keeps the low 32 bits, which hold the four 8-bit channels.
            color = (int)Long.decode(argb).longValue();
            if(argb.length() == 8 ) {
                // alpha default
                color |= 0xFF000000;
            }

        }
        return color;
    }

    /**
     * White when there is no Font map. A Font map without colour keys is also white, through
     * getColor's 255 defaults.
     */
    public static int fontColor(Map<String, Object> textParameters) {
        int color = Color.WHITE;
        Map<String, Object> font = fontParameters(textParameters);
        if(font != null) {
            color = getColor(font);
        }
        return  color;
    }


    //-----------------------------------------------------
    // Getter
    //-----------------------------------------------------

    public Map<String, Object> serverAuthenticationSettings() {
        return castToMap(authenticationSettingsDict.get(SERVER_AUTHENTICATION_KEY));
    }

    public Map<String, Object> projectAuthenticationSettings() {
        return castToMap(authenticationSettingsDict.get(PROJECT_AUTHENTICATION_KEY));
    }

    public Map<String, Object> changePasswordSettings() {
        return castToMap(authenticationSettingsDict.get(CHANGE_PASSWORD_KEY));
    }

    /**
     * Looks up the configuration stored under the server name and falls back to the section's
     * "Default". The equals check compares contents, so a name whose entry is an empty map also
     * falls back, not only a missing name.
     */
    public Map<String, Object> serverAuthenticationSettings(String mobileServerName) {
        Map<String, Object> serverSettings = castToMap(serverAuthenticationSettings().get(mobileServerName));
        if(serverSettings.equals(emptyMapObject)) {
            serverSettings = defaultServerAuthenticationSettings();
        }
        return serverSettings;
    }

    public Map<String, Object> defaultServerAuthenticationSettings() {
        return castToMap(serverAuthenticationSettings().get(DEFAULT_KEY));
    }

    /**
     * Same fallback rule as the server lookup, keyed by project name.
     */
    public Map<String, Object> projectAuthenticationSettings(String projectName) {
        Map<String, Object> projectSetting = castToMap(projectAuthenticationSettings().get(projectName));
        if(projectSetting.equals(emptyMapObject)) {
            projectSetting = defaultProjectAuthenticationSettings();
        }
        return projectSetting;
    }

    public Map<String, Object> defaultProjectAuthenticationSettings() {
        return castToMap(projectAuthenticationSettings().get(DEFAULT_KEY));
    }

    public Map<String, Object> defaultChangePasswordConfiguration() {
        return castToMap(changePasswordSettings().get(DEFAULT_KEY));
    }

    //-----------------------------------------------------
    // Accessor for Authentication Configuration
    //-----------------------------------------------------

    public static String iconImage(Map<String, Object> configuration) {
        return (String)configuration.get(ICON_IMAGE_KEY);
    }

    /**
     * White when the key is absent. A present value that is not a map reaches getColor as the
     * empty map, which also gives white because all channels default to 255.
     */
    public static int backgroundColor(Map<String, Object> configuration) {
        int color = Color.WHITE;
        Object backgroundColor = configuration.get(BACKGROUND_COLOR_KEY);
        if(backgroundColor != null) {
            color = getColor(castToMap(backgroundColor));
        }
        return color;
    }

    public static Map<String, Object> titleParameters(Map<String, Object> configuration) {
        return castToMap(configuration.get(TITLE_KEY));
    }

    /**
     * In a configuration taken from the merged settings, init has already resolved this text. A
     * Title map that had no text therefore reads "" rather than null.
     */
    public static String titleText(Map<String, Object> configuration) {
        return (String) titleParameters(configuration).get(TEXT_KEY);
    }

    public static String titleFontName(Map<String, Object> configuration) {
        return fontName(titleParameters(configuration));
    }

    public static int titleFontColor(Map<String, Object> configuration) {
        return fontColor(titleParameters(configuration));
    }

    public static Map<String, Object> headerParameters(Map<String, Object> configuration) {
        return castToMap(configuration.get(HEADER_KEY));
    }

    public static String headerText(Map<String, Object> configuration) {
        return (String) headerParameters(configuration).get(TEXT_KEY);
    }

    public static String headerFontName(Map<String, Object> configuration) {
        return fontName(headerParameters(configuration));
    }

    public static int headerFontColor(Map<String, Object> configuration) {
        return fontColor(headerParameters(configuration));
    }



    public static Map<String, Object> footerParameters(Map<String, Object> configuration) {
        return castToMap(configuration.get(FOOTER_KEY));
    }

    public static Map<String, Object> forgetPasswordParameters(Map<String, Object> configuration) {
        return castToMap(configuration.get(FORGET_PASSWORD_KEY));
    }

    public static String forgetPasswordText(Map<String, Object> configuration) {
        return (String) forgetPasswordParameters(configuration).get(TEXT_KEY);
    }

    public static String forgetPasswordFontName(Map<String, Object> configuration) {
        return fontName(forgetPasswordParameters(configuration));
    }

    public static int forgetPasswordFontColor(Map<String, Object> configuration) {
        return fontColor(forgetPasswordParameters(configuration));
    }

    public static String footerText(Map<String, Object> configuration) {
        return (String) footerParameters(configuration).get(TEXT_KEY);
    }

    public static String footerFontName(Map<String, Object> configuration) {
        return fontName(footerParameters(configuration));
    }

    public static int footerFontColor(Map<String, Object> configuration) {
        return fontColor(footerParameters(configuration));
    }

    public static Map<String, Object> loginButtonParameters(Map<String, Object> configuration) {
        return castToMap(configuration.get(LOGIN_BUTTON_KEY));
    }

    public static String loginButtonTitle(Map<String, Object> configuration) {
        return (String) loginButtonParameters(configuration).get("Title");
    }

    public static Map<String, Object> cancelButtonParameters(Map<String, Object> configuration) {
        return castToMap(configuration.get(CANCEL_BUTTON_KEY));
    }

    public static String cancelButtonTitle(Map<String, Object> configuration) {
        return (String) cancelButtonParameters(configuration).get("Title");
    }

    /**
     * Returns the stored array itself, so edits to its item maps change the configuration. A null
     * configuration or a non-array value gives the shared empty array.
     */
    public static Object[] authenticationParameters(Map<String, Object> configuration) {
        if(configuration != null) {
            Object parameters = configuration.get(AUTHENTICATION_PARAMETERS_KEY);
            if(parameters instanceof Object[]) {
                return (Object[])parameters;
            }
        }
        return emptyArray;
    }


    public static String authenticationItemKey(Map<?, ?> authenticationItem) {
        return (String) authenticationItem.get("Key");
    }

    /**
     * Missing or unparsable types read as 0, which is the text-field type.
     */
    public static int authenticationItemType(Map<?, ?> authenticationItem) {
        return castToInt(authenticationItem.get("Type"));
    }

    public static Map<String, Object> authenticationItemCfg(Map<?, ?> authenticationItem) {
        return castToMap(authenticationItem.get("Configuration"));
    }

    public static String authenticationItemLabel(Map<?, ?> authenticationItem) {
        return (String) authenticationItemCfg(authenticationItem).get("Label");
    }

    public static String authenticationItemPlaceholderText(Map<?, ?> authenticationItem) {
        return (String) authenticationItemCfg(authenticationItem).get("Placeholder Text");
    }

    public static String authenticationItemDefaultValue(Map<?, ?> authenticationItem) {
        return (String) authenticationItemCfg(authenticationItem).get("Default Value");
    }

    /**
     * Normalizes the item's "Selections" to a String[]. A String[] is returned as it is. An
     * Object[] whose first element is a String is copied into a String[] with non-string entries
     * as null, and the copy is stored back so later calls take the first branch; {"a", 3} becomes
     * {"a", null}. An empty array, a non-string first element or a null item gives a new empty
     * array.
     */
    public static String[] authenticationItemSelections(Map<?, ?> authenticationItem) {
        if(authenticationItem != null) {
            Object selections = authenticationItemCfg(authenticationItem).get(SELECTIONS_KEY);
            if(selections instanceof String[]) {
                return (String[])selections;
            } else {
                if(selections instanceof Object[]
                    && ((Object[])selections).length != 0
                    && ((Object[])selections)[0] instanceof String) {
                    String[] parameters = new String[((Object[])selections).length];
                    for(int i = 0; i < parameters.length; i++) {
                        parameters[i] = ((Object[])selections)[i] instanceof String ? (String) (((Object[])selections)[i]) : null;
                    }
                    authenticationItemCfg(authenticationItem).put(SELECTIONS_KEY, parameters);
                    return parameters;
                }
            }
        }
        return new String[0];
    }

    public static int authenticationItemDefaultSelection(Map<?, ?> authenticationItem) {
        // Read with castToInt, so it is 0 when missing or unparsable.
        return castToInt(authenticationItemCfg(authenticationItem).get("Default Selection"));
    }

    //-----------------------------------------------------
    // DEBUG
    //-----------------------------------------------------

    // Dump settings dictionary
    private static void printDict(Map map) {
        // Logs the whole tree at error level between separator lines, one line per non-null leaf.
        final String TAG = "Authentication";
        Log.e(TAG, "=========================================================================");
        printObject("Root", map);
        Log.e(TAG, "=========================================================================");
    }

    private static void printObject(String path, Object object) {
        final String TAG = "Authentication";
        // Maps add ".key" and arrays add "[index]" to the path, so a leaf logs as, for example,
        // Root.Server Authentication.Default.Title.Text=....
        if(object instanceof  Map) {
            Map<String, Object> map = (Map<String, Object>)object;
            for(Entry<String, Object> settingEntry: map.entrySet()) {
                printObject(path + "." + settingEntry.getKey(), settingEntry.getValue());
            }
        } else if(object instanceof Object[]) {
            Object[] array = (Object[])object;
            for(int i = 0; i < array.length; i++) {
                printObject(path + "[" + i + "]", array[i]);
            }
        } else if(object != null){
            Log.e(TAG, path + "=" + object.toString());
        }
    }

    public static void displayAuthenticationItems(Map<String, Object> configuration) {
        Object[] parameters = authenticationParameters(configuration);
        for(Object item: parameters) {
            displayItem((Map)item);
        }
    }

    private static void displayItem(Map<?, ?> item) {
        final String TAG = "Authentication";
        Log.e(TAG, "item=" + item.toString());
        Log.e(TAG, "authenticationItemType=" + authenticationItemType(item));
        Log.e(TAG, "authenticationItemLabel=" + authenticationItemLabel(item));
        Log.e(TAG, "authenticationItemKey=" + authenticationItemKey(item));
        Log.e(TAG, "authenticationItemPlaceholderText=" + authenticationItemPlaceholderText(item));
        Log.e(TAG, "authenticationItemDefaultValue=" + authenticationItemDefaultValue(item));
        Log.e(TAG, "authenticationItemSelections=" + authenticationItemSelections(item));
        Log.e(TAG, "authenticationItemDefaultSelection=" + authenticationItemDefaultSelection(item));
    }
}
