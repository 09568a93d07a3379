/*
 * Sends a change-password request built from the inherited login parameters plus a
 * "changePassword" task id and the new password. It reports the outcome to the handler: an empty
 * or null response counts as success, and any other response is parsed by the inherited error
 * handling and passed to onFailure.
 */
package com.ralrerix.android.infrastructure;

import java.util.Map;

public class ChangePasswordService extends LoginService {

    public String newPassword;

    @Override
    public void run() {
        Map<String, Object> parameters = constructParameters();
        parameters.put("taskId", "changePassword");
        parameters.put(AuthenticationSettings.NEW_PASSWORD_KEY, newPassword);
        sendRequest("changePassword", parameters);
    }

    @Override
    public void handleData(String data) {
        if(data != null && !data.isEmpty()) {
            // a non-empty response is reported as an error
            handleError(data);
            return;
        }
        if(handler != null) {
            handler.onSuccess(data);
        }
    }

    @Override
    public void handleError(String data) {
        Map error = handleErrorResponse(data);
        if(handler != null) {
            handler.onFailure(error);
        }
    }
}
