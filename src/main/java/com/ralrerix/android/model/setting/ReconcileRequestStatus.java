/*
 * Builds the status record for a reconcile task and copies project and server details into it from
 * the application's configuration. After the base constructor runs, the project is found by the
 * "projectID" parameter alone, with no server value. When it is found, the code copies the project
 * name, the iServer name, and the mobile server name, port and path. An ID that matches no project
 * leaves those fields null.
 */
package com.ralrerix.android.model.setting;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;

import org.json.JSONObject;

public class ReconcileRequestStatus extends RequestStatus {

    public ReconcileRequestStatus(String reqId, String taskId, String taskDescrption, int status, JSONObject param) {
        super(reqId, taskId, taskDescrption, status);
        populateServerAndProjectFields(param);
    }

    private void populateServerAndProjectFields(JSONObject param) {
        String projectId = param.optString("projectID");
        MobileProjectSettings mProject = MstrApplication.getInstance().getConfigObject().getProject(projectId);
        if (mProject != null) {
            setProjectName(mProject.getStringSetting("pn").getValue());
            setiServerName(mProject.getStringSetting("sn").getValue());
            MobileServerSettings msSetting = mProject.getServerSettings();
            setMobileServerName(msSetting.getStringSetting("nm").getValue());
            setMobileServerPort(String.valueOf(msSetting.getIntegerSetting("po").getValue()));
            setMobileServerPath(msSetting.getStringSetting("pt").getValue());
        }
    }

}
