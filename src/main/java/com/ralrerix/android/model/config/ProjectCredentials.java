package com.ralrerix.android.model.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Project credentials: the common credential keys plus the custom authentication parameters sent
 * with the login request, kept under "cap".
 */
public class ProjectCredentials extends MobileCredentials {
    public static final String CUSTOM_AUTHENTICATION_PARAMETERS = "cap";

    public ProjectCredentials(JSONObject json) {
        super(json);
    }

    /**
     * Null when none are stored. The returned parameters write through to this json.
     */
    public MobileLoginCustomAuthenticationParameters getCustomAuthenticationParameters() {
        JSONObject params = this.json.optJSONObject(CUSTOM_AUTHENTICATION_PARAMETERS);
        return params == null ? null : new MobileLoginCustomAuthenticationParameters(params);
    }

    public void setCustomAuthenticationParameters(MobileLoginCustomAuthenticationParameters params) {
        try {
            this.json.put(CUSTOM_AUTHENTICATION_PARAMETERS, params.getJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
