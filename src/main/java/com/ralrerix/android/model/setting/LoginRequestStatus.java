/*
 * Builds the status record for a login task and fills in the project and server details shown with
 * it. The constructor runs the base constructor first, then looks up the project in the
 * application's configuration using both the "project" and "server" request parameters. It copies
 * the project name, the iServer name, and the mobile server name, port and path.
 */
package com.ralrerix.android.model.setting;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;

import org.json.JSONObject;

public class LoginRequestStatus extends RequestStatus {

    public LoginRequestStatus(String reqId, String taskId, String taskDescrption, int status, JSONObject param) {
        super(reqId, taskId, taskDescrption, status);
        populateServerAndProjectFields(param);
    }

    private void populateServerAndProjectFields(JSONObject param) {
        String server = param.optString("server");
        String projectId = param.optString("project");
        MobileProjectSettings mProject = MstrApplication.getInstance().getConfigObject()
                .getProject(projectId, server);
        // A lookup that finds nothing leaves all five fields null instead of failing.
        if (mProject != null) {
            setProjectName(mProject.getStringSetting("pn").getValue());
            setiServerName(mProject.getStringSetting("sn").getValue());
            MobileServerSettings msSetting = mProject.getServerSettings();
            setMobileServerName(msSetting.getStringSetting("nm").getValue());
            // The port is held as an integer setting and stored as text, so 8080 becomes "8080".
            setMobileServerPort(String.valueOf(msSetting.getIntegerSetting("po").getValue()));
            setMobileServerPath(msSetting.getStringSetting("pt").getValue());
        }
    } 

}
