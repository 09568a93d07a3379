/*
 * Base for background tasks that each run one HttpReq for a transport. Progress reported through
 * the listener method is forwarded to the transport on the UI thread. A cancel stops the in-flight
 * synchronous request, if one exists, and marks the request complete. Subclasses create mSynchReq
 * and fill the success flag and timing fields.
 */
package com.ralrerix.android.network;

import android.os.AsyncTask;

import com.ralrerix.android.utils.Debug;

public abstract class HttpRequestTaskBase<Result> extends AsyncTask<HttpReq,Integer,Result> implements ProgressListener {
    protected HttpRequestTransport mTransport;
    protected HttpReq mReq;
    protected SynchronousHttpRequest mSynchReq;

    protected boolean mSuccess = false;
    protected long mBackgroundStart = 0L;
    protected long mBackgroundEnd = 0L;
    protected long mPostExecuteStart = 0L;

    private static final String CLASS_NAME = "HttpRequestTaskBase";
    static final String TAG = "MSTR Android";

    public HttpRequestTaskBase(HttpRequestTransport impl, HttpReq r) {
        mTransport = impl;
        mReq = r;
    }
    
    public void updateProgress(int value) {
        // publishProgress queues the value so onProgressUpdate runs on the UI thread, and the
        // transport receives it there.
        publishProgress(value);
    }
    
    public HttpReq getRequest() {
        return mReq;
    }
    
    protected void onProgressUpdate(Integer... progress) {
        // Only the first value is forwarded; updateProgress always publishes exactly one.
        mTransport.reportProgress(progress[0], mReq);
    }

    protected String getCancelledMessage() {

        StringBuilder sb = new StringBuilder();

        if (Debug.logHttpRequests()) {
            Debug.LogHttpRequests(TAG, "XHR cancelled, id=" + mReq.mReqId);
        }

        // Builds a JSON-like string with single-quoted keys, e.g. id "17" gives { 'message' :
        // 'Requested cancelled.', 'reqID': '17'}.
        sb.append("{ 'message' : 'Requested cancelled.', 'reqID': ");
        sb.append("'" + mReq.mReqId + "'");
        sb.append("}");
        return sb.toString();

    }
    
    @Override
    protected void onCancelled() {
        // mSynchReq is null if doInBackground() has not run yet.
        if(mSynchReq != null){
            mSynchReq.cancel();
        }
         // Completion is signalled whether or not the background work ever started.
         mReq.onRequestComplete();
        super.onCancelled();
    }

}
