/*
 * Runs one HTTP request on a background thread through SynchronousHttpRequest.executeBinary and
 * hands the byte result, with a success flag, to the binary transport's returnResponse. Delivery
 * happens either in onPostExecute or, if the task is cancelled, in onCancelled with a cancellation
 * message. Any exception is turned into error-string bytes, so the callback still gets a response.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.utils.DateTime;
import com.ralrerix.android.utils.Debug;
import com.ralrerix.android.utils.ErrorHelper;

/**
 * This is the AsyncTask version of the HTTP request, for getting responses that have
 * binary response data.
 */
public class HttpBinaryRequestTask extends HttpRequestTaskBase<byte[]>
{
    private static final String TAG = "MSTR Android";
    private static final String CLASS_NAME = "HttpBinaryRequestTask";

    /**
     * Typed reference to the same transport passed to super, needed for returnResponse and
     * getMyApp.
     */
    private HttpBinaryRequestTransport mBinTransport;

    public HttpBinaryRequestTask(HttpBinaryRequestTransport transport, HttpReq req)
    {
        super(transport, req);
        mBinTransport = transport;
    }

    /**
     * Delivers the cancellation text as bytes with success false, because AsyncTask skips
     * onPostExecute for cancelled tasks.
     */
    @Override
    protected void onCancelled()
    {
        // send cancellation event to registered callback (this ensures the
        // callback gets notified even though onPostExecute will not be called)

        mBinTransport.returnResponse(getCancelledMessage().getBytes(), false, mReq.mCallback, mReq);

        super.onCancelled();
    }

    @Override
    /**
     *
     * @param params the request object
     * @return a byte array of the return result.
     */
    protected byte[] doInBackground(HttpReq... params)
    {
        byte[] results;

        try
        {
            mBackgroundStart = DateTime.now();
            if (Debug.logHttpRequests()) { Debug.LogHttpRequests(TAG, "ASYNC TASK (BINARY): uri=" + params[0].toString());	}

            // Only the first request in params is used; any others are ignored.
            mSynchReq = new SynchronousHttpRequest(this, params[0], mBinTransport.getMyApp());
            results = mSynchReq.executeBinary();

            mSuccess = mSynchReq.success();
            mBackgroundEnd = DateTime.now();

            if (Debug.profileHttpRequests()) { Debug.ProfileHttpRequests(TAG, "ASYNC TASK (BINARY): tm=" + DateTime.elapsedTime(mBackgroundStart) + ", success=" + (mSuccess ? "true" : "false"));}
        }
        catch (Throwable e)
        {
            if (Debug.logHttpRequests()) { Debug.LogHttpRequests(TAG, "EXCEPTION executing background task: " + e.toString()); }
            // Any Throwable, errors included, becomes an error string converted to bytes, with
            // mSuccess forced false.
            String result = ErrorHelper.buildResultsFromException(TAG, e, mBinTransport.getMyApp());
            results = result.getBytes();
            mSuccess = false;
        }

        // The null check covers an exception thrown before mSynchReq is built; cancel(true) sends
        // delivery through onCancelled instead of onPostExecute.
        if(!mSuccess && mSynchReq != null && mSynchReq.getResultCode() == SynchronousHttpRequest.LOADURL_CANCELLED)
        {
            cancel(true);
        }
        return results;
    }

    @Override
    protected void onPostExecute(byte[] result)
    {
        mPostExecuteStart = DateTime.now();

        if (Debug.profileHttpRequests()) { Debug.ProfileHttpRequests(TAG, "ASYNC TASK: wait tm=" + DateTime.elapsedTime(mBackgroundEnd) + "ms, result=" + result); }

        mBinTransport.returnResponse(result, mSuccess, mReq.mCallback, mReq);

        if (Debug.profileHttpRequests()) { Debug.ProfileHttpRequests(TAG, "ASYNC TASK: post-execute time=" + DateTime.elapsedTime(mPostExecuteStart) + "ms, TOTAL=" + DateTime.elapsedTime(mBackgroundStart)); }
    }
}
