/*
 * Sends a "checkLatency" request to a server on a background thread, using the server's own
 * credentials and auth mode, and hands the raw response and a success flag to a callback on the
 * main thread. The server settings must be set before execution, while the callback is optional.
 */
package com.ralrerix.android.ui.controller.authentication.module;

import android.os.AsyncTask;

import com.ralrerix.android.model.config.MobileCredentials;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.network.HttpReq;
import com.ralrerix.android.network.RequestTransport;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.util.TimeZone;

public class CheckServerLatencyTask extends AsyncTask<Void, Void, Boolean> {

    private MobileServerSettings serverSettings;
    private RequestTransport.Callback callback;
    /**
     * doInBackground writes this and onPostExecute reads it; AsyncTask makes the background write
     * visible to the main thread.
     */
    private String response;

    @Override
    protected Boolean doInBackground(Void... params) {
        String serverUrl = serverSettings.getServerUrl(false);
        MobileCredentials serverCreds = serverSettings.getCredentials();
        String username = serverCreds.getUid();
        String password = serverCreds.getPassword();
        HttpReq httpReq = new HttpReq("", serverUrl, "", "", "");
        httpReq.addParam("taskId", "checkLatency");
        httpReq.addParam("wsuid", username);
        httpReq.addParam("wspwd", password);
        // The auth mode is sent as a decimal string, so 1 becomes "1"; the time zone is the device
        // default ID, such as "Europe/Paris".
        httpReq.addParam("wsam", Integer.toString(serverCreds.getAuthMode()));
        httpReq.addParam("timeZone", TimeZone.getDefault().getID());
        SynchronousHttpRequest httpRequest = new SynchronousHttpRequest(httpReq, null);
        response = httpRequest.execute();
        // The outcome comes from the request's own success flag, and the response body is not
        // inspected here.
        return httpRequest.success();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.returnResponse(response, result);
        }
    }

    public MobileServerSettings getServerSettings () {
        return serverSettings;
    }

    public void setServerSettings(MobileServerSettings serverSettings) {
        this.serverSettings = serverSettings;
    }

    public void setCallback(RequestTransport.Callback callback) {
        this.callback = callback;
    }

    public RequestTransport.Callback getCallback() {
        return callback;
    }

}
