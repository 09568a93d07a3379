/*
 * Runs one request on a background thread and hands the response body to the binary transport as
 * an open stream instead of a string. doInBackground creates the synchronous request and records
 * success, error bytes and content length in fields. onPostExecute then picks which returnResponse
 * overload to call from those fields. A cancel sends an error payload through the same transport
 * before the base class stops the request.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.utils.DateTime;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.ErrorHelper;

import java.io.InputStream;

public class HttpStreamingRequestTask extends HttpRequestTaskBase<InputStream> {
    private HttpBinaryRequestTransport mBinTransport;
    
    // for failure
    private byte []mErrorMessage;
    private int mContentLength;

    private static final String CLASS_NAME = "HttpBinaryRequestTask";
    private static final String TAG = "MSTR Android";

    public HttpStreamingRequestTask(HttpBinaryRequestTransport httpJavaScriptInterfaceImpl, HttpReq r) {
        super(httpJavaScriptInterfaceImpl, r);
        mBinTransport = httpJavaScriptInterfaceImpl;
    }

    @Override
    protected void onCancelled() {
        // The cancel message goes out as a failure before the base class marks the request
        // complete.
        mBinTransport.returnResponse(getCancelledMessage().getBytes(), false, mReq.mCallback, mReq);

        super.onCancelled();
    }

    protected InputStream doInBackground(HttpReq... reqs) {
        InputStream res = null;
        try {
            mBackgroundStart = DateTime.now();
            if (Debug.logHttpRequests()) Debug.LogHttpRequests(TAG, "ASYNC TASK (BINARY): uri=" + reqs[0].toString());
            // Kept in the base field so that onCancelled can stop it while it is running.
            mSynchReq = new SynchronousHttpRequest(this, reqs[0], mBinTransport.getMyApp());
            res = mSynchReq.executeStreaming();
            mSuccess = mSynchReq.success();
            if (!mSuccess) {
                // Error text is captured only on failure; on success mErrorMessage stays null.
                mErrorMessage = mSynchReq.getErrorMessage().getBytes();
            }
            // Read on both paths but used only when the stream is delivered.
            mContentLength = mSynchReq.getResponseLength();
            mBackgroundEnd = DateTime.now();
            if (Debug.profileHttpRequests()) Debug.ProfileHttpRequests(TAG, "ASYNC TASK (BINARY): tm=" + DateTime.elapsedTime(mBackgroundStart) + ", success=" + (mSuccess ? "true" : "false"));
             
        } catch (Throwable e) {
            if (Debug.logHttpRequests()) Debug.LogHttpRequests(TAG, "EXCEPTION executing background task: " + e.toString());
            // Any Throwable becomes a failure with an error payload; res keeps its last value,
            // which is null if executeStreaming threw.
            mErrorMessage = ErrorHelper.buildResultsFromException(TAG, e, mBinTransport.getMyApp()).getBytes();
            mSuccess = false;
        }
        
        return res;
    }

    @Override
    protected void onPostExecute(InputStream res) {
        mPostExecuteStart = DateTime.now();
        if (Debug.profileHttpRequests()) Debug.ProfileHttpRequests(TAG, "ASYNC TASK: wait tm=" + DateTime.elapsedTime(mBackgroundEnd) + "ms, result=" + mSuccess);
        if (mSuccess) {
            // On success the stream and its length go to the transport, which reads from it.
            mBinTransport.returnResponse(res, mContentLength, true, mReq.mCallback, mReq);
        } else {
            mBinTransport.returnResponse(mErrorMessage, mSuccess, mReq.mCallback, mReq);
        }
        if (Debug.profileHttpRequests()) Debug.ProfileHttpRequests(TAG, "ASYNC TASK: post-execute time=" + DateTime.elapsedTime(mPostExecuteStart) + "ms, TOTAL=" + DateTime.elapsedTime(mBackgroundStart));
    }

}
