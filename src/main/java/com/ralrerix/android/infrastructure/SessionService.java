/*
 * Sends a login request whose task name depends on the project's auth mode, then routes the server
 * reply to the handler as success or failure. Failures pass through handleErrorResponse to build
 * an error map for onFailure. With no handler set, both outcomes are dropped.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.model.config.MobileProjectSettings;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionService extends LoginService {

    /**
     * USHER_MODE sends the "usherLogin" task and every other mode sends "mobileLogin".
     * isLoginTask recognises exactly these two names.
     */
    @Override
    protected void run() {
        Map<String, Object> prarms = constructParameters();
        String taskId;
        if (projectSettings.getCredentials().getAuthMode() == MobileProjectSettings.USHER_MODE) {
            taskId = "usherLogin";
        } else {
            taskId = "mobileLogin";
        }
        // The same name goes into the parameters and also names the request, which is what
        // isLoginTask checks against.
        prarms.put("taskId", taskId);
        sendRequest(taskId, prarms);
    }

    @Override
    public void handleData(final String data) {
        // A null or empty reply takes the failure path in every auth mode.
        if(data == null || data.isEmpty()) {
            handleError(data);
            return;
        }

        // For USHER_MODE, a reply that parses as JSON but has no "sessionState" is reported as a
        // failure.
        if (projectSettings.getCredentials().getAuthMode() == MobileProjectSettings.USHER_MODE) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if(!jsonObject.has("sessionState")) {
                    handleError(data);
                    return;
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON only prints the trace and then falls through to
                // onSuccess.
                e.printStackTrace();
            }
        }

        if (handler != null) {
            handler.onSuccess(data);
        }
    }

    @Override
    public void handleError(String data) {
        Map<String, Object> errorMap = handleErrorResponse(data);
        if (handler != null) {
            handler.onFailure(errorMap);
        }
    }

    public static boolean isLoginTask(String task) {
        return "mobileLogin".equals(task) || "usherLogin".equals(task);
    }
}
