package com.ralrerix.android.ui.controller.authentication.module;

import com.ralrerix.android.infrastructure.ChangePasswordService;
import com.ralrerix.android.infrastructure.ServiceHandler;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.ProjectCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * ChangePasswordModule implements a password change module. It does the following:
 * - validates the new password typed by the user; if it is the same as the old password, or does not match the
 * confirmation, it returns failure.
 * - otherwise it changes the password on the server via ChangePasswordService. If success, call onSuccess,
 * else call onFailure.
 */

public class ChangePasswordModule extends MobileLoginModule implements ServiceHandler {
    /**
     * The listener receives the full parameter map before any validation. All three password
     * entries must be non-null for the checks below.
     */
    @Override
    public void startMobileLogin(Map mobileLoginParameters) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.willHandlePreMobileLogin(this, mobileLoginParameters);
        }

        String oldPassword = (String) mobileLoginParameters.get("oldPassword");
        String newPassword = (String) mobileLoginParameters.get("newPassword");
        String confirmNewPassword = (String) mobileLoginParameters.get("confirmNewPassword");
        // Exact, case-sensitive comparison. This check runs first, so a new password equal to the
        // old one gets this message even if the confirmation also differs.
        if (oldPassword.equals(newPassword)) {
            HashMap error = new HashMap();
            error.put("errorMessage", "Please type in a password that is different from your previous password.");
            onFailure(error);
        }
        else if (!newPassword.equals(confirmNewPassword)) {
            HashMap error = new HashMap() {
                {
                    put("errorMessage", "The two passwords you typed do not match. Please try again.");
                }
            };
            onFailure(error);
        } else {
            MobileProjectSettings projectSettings = (MobileProjectSettings) mobileLoginParameters.get("projectInfo");
            ProjectCredentials credentials = projectSettings.getCredentials();
            // This writes into the project settings from the parameter map, which the service then
            // reads.
            credentials.setPassword(oldPassword);
            ChangePasswordService service = new ChangePasswordService();
            service.projectSettings = projectSettings;
            service.newPassword = newPassword;
            // Results from the service come back through onSuccess(String) and onFailure(Map)
            // below.
            service.handler = this;
            service.async = true;
            service.start();
        }
    }

    @Override
    public void onSuccess(String data) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.mobileLoginDidSucceed(this, null);
            // in change password request, no post mobile login parameters is needed
            mobileLoginModuleListener.willHandlePostMobileLogin(this, null);
        }
    }

    @Override
    public void onFailure(Map error) {
        if (mobileLoginModuleListener != null) {
            mobileLoginModuleListener.mobileLoginDidFail(this, error);
            // in change password request, no post mobile login parameters is needed
            mobileLoginModuleListener.willHandlePostMobileLogin(this, null);
        }
    }
}
