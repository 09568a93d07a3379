/*
 * Tracks one background request from creation to success or failure and turns its state into
 * localized text for display. newInstance parses the raw request JSON, reads params.taskId and
 * picks a login or reconcile subclass, each starting as PENDING; any other task ID, a request
 * without params, or unparsable JSON gives null. setResponse stores the server reply, and
 * setStatus(boolean) records the outcome and stamps the completion time. getErrorMessage reads
 * that reply only after a failure. The object is Parcelable, writing and reading its twelve fields
 * in one fixed order.
 */
package com.ralrerix.android.model.setting;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.websdk.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestStatus implements Parcelable {

    /**
     * Codes held in status; getTaskResult treats any value other than SUCCESS or FAILURE as
     * pending.
     */
    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
    public static final int PENDING = 3;

    public static RequestStatus newInstance(String reqId, String request) {
        String taskId = "";
        JSONObject paramObj = null;
        try {
            JSONObject requestObj = new JSONObject(request);
            paramObj = requestObj.optJSONObject("params");
            // a request without "params" has no task
            taskId = paramObj == null ? "" : paramObj.optString("taskId");
        } catch (JSONException e) {
            return null;
        }
        final Application theApp = MstrApplication.getInstance();
        // IDs match ignoring case, so "PreloadReport" is handled like "preloadReport"; both
        // reconcile IDs produce the same subclass.
        if (taskId.equalsIgnoreCase(TASK_ID_RECONCILE_PROJECT) || taskId.equalsIgnoreCase(TASK_ID_RECONCILE_REPORT)) {
            return new ReconcileRequestStatus(reqId, taskId, theApp.getString(R.string.RECONCILE), PENDING, paramObj);
        } else if (taskId.equalsIgnoreCase(TASK_ID_LOGIN)) {
            return new LoginRequestStatus(reqId, taskId, theApp.getString(R.string.LOGIN), PENDING, paramObj);
        } else if (taskId.equalsIgnoreCase("usherLogin")) {
            return new LoginRequestStatus(reqId, taskId, theApp.getString(R.string.LOGIN), PENDING, paramObj);
        }

        return null;
    }

    /**
     * Unlike setStatus(boolean), this leaves completionTime untouched.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    // Sets SUCCESS or FAILURE and records the completion time
    public void setStatus(boolean success) {
        status = success ? SUCCESS : FAILURE;
        completionTime = System.currentTimeMillis();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Puts a localized state word before the description; for example, a failed task described as
     * "Login" gives the FAILED string, then " - Login".
     */
    public String getTaskResult() {
        final Application app = MstrApplication.getInstance();
        String result = "";
        if (status == SUCCESS) {
            result = app.getString(R.string.SUCCESS);
        } else if (status == FAILURE) {
            result = app.getString(R.string.FAILED);
        } else {
            result = app.getString(R.string.PENDING);
        }
        return result + " - " + taskDescription;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public String getStartTimeString() {
        return DateFormat.getDateTimeInstance().format(new Date(startTime));
    }

    /**
     * completionTime stays 0 until setStatus(boolean) runs, so a pending request formats as the
     * epoch in the device's time zone.
     */
    public String getCompletionTimeString() {
        return DateFormat.getDateTimeInstance().format(new Date(completionTime));
    }

    public String getReqId() {
        return reqId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isFailed() {
        return status == FAILURE;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getIServerName() {
        return iServerName;
    }

    public void setiServerName(String iServerName) {
        this.iServerName = iServerName;
    }

    public String getMobileServerName() {
        return mobileServerName;
    }

    public void setMobileServerName(String mobileServerName) {
        this.mobileServerName = mobileServerName;
    }

    public String getMobileServerPort() {
        return mobileServerPort;
    }

    public void setMobileServerPort(String mobileServerPort) {
        this.mobileServerPort = mobileServerPort;
    }

    public String getMobileServerPath() {
        return mobileServerPath;
    }

    public void setMobileServerPath(String mobileServerPath) {
        this.mobileServerPath = mobileServerPath;
    }

    /**
     * A failed status parses response as a JSON object; text that is not an object, or an object
     * without "message", gives "".
     */
    public String getErrorMessage() {
        String errorMsg = "";
        if (isFailed()){
            try {
                JSONObject errorObj = new JSONObject(response);
                errorMsg = errorObj.optString("message");
            } catch (JSONException e) {
                errorMsg = "";
            }
        }
        return errorMsg;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Only startTime is stamped here; completionTime starts at 0.
     */
    public RequestStatus(String reqId, String taskId, String taskDescrption, int status) {
        this.reqId = reqId;
        this.taskId = taskId;
        this.taskDescription = taskDescrption;
        this.status = status;
        startTime = System.currentTimeMillis();
    }

    private final String taskId;
    private final String reqId;
    private final String taskDescription;
    private String response;
    private final long startTime; // in milliseconds
    private long completionTime; // in milliseconds
    private int status;
    protected String projectName;
    protected String iServerName;
    protected String mobileServerName;
    protected String mobileServerPort;
    protected String mobileServerPath;

    /**
     * Task IDs recognised by newInstance, compared ignoring case.
     */
    private final static String TASK_ID_RECONCILE_PROJECT = "preloadSubscription";
    private final static String TASK_ID_RECONCILE_REPORT = "preloadReport";
    private final static String TASK_ID_LOGIN = "mobileLogin";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reqId);
        dest.writeString(taskId);
        dest.writeString(taskDescription);
        dest.writeString(response);
        dest.writeLong(startTime);
        dest.writeLong(completionTime);
        dest.writeInt(status);
        dest.writeString(this.projectName);
        dest.writeString(this.iServerName);
        dest.writeString(this.mobileServerName);
        dest.writeString(this.mobileServerPort);
        dest.writeString(this.mobileServerPath);
    }

    /**
     * Reads fields in writeToParcel's order. CREATOR always builds a plain RequestStatus, so a
     * parcelled login or reconcile status comes back as the base type, with its copied project and
     * server fields intact.
     */
    private RequestStatus(Parcel in) {
        reqId = in.readString();
        taskId = in.readString();
        taskDescription = in.readString();
        response = in.readString();
        startTime = in.readLong();
        completionTime = in.readLong();
        status = in.readInt();
        projectName = in.readString();
        iServerName = in.readString();
        mobileServerName = in.readString();
        mobileServerPort = in.readString();
        mobileServerPath = in.readString();
    }

    public static final Parcelable.Creator<RequestStatus> CREATOR = new Parcelable.Creator<RequestStatus>() {
        @Override
        public RequestStatus createFromParcel(Parcel in) {
            return new RequestStatus(in);
        }

        @Override
        public RequestStatus[] newArray(int size) {
            return new RequestStatus[size];
        }
    };
}
