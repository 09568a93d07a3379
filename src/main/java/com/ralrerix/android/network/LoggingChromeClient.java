/*
 * WebView chrome client that copies JavaScript console output to a text file on external storage,
 * drives the activity's title progress and shows JavaScript alert and confirm prompts as native
 * dialogs. The constructor decides once whether file logging can work; later writes check the flag
 * and the stream and otherwise do nothing. The activity is held weakly, so each callback reads it
 * again and answers the prompt itself when the activity is gone or finishing. The log stream is
 * flushed and closed when the web window closes.
 */
package com.ralrerix.android.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class LoggingChromeClient extends WebChromeClient {

    /**
     * Taken from the constructor argument and cleared if opening the file fails; every write
     * checks it.
     */
    private boolean mWriteToFile;
    private String mWebConsoleTag = "MSTR JS Console";

    private File mLogFile;
    private FileWriter mLogWriter;
    private BufferedWriter mLog;
    private String appTag;

    private boolean mExternalStorageAvailable;
    private boolean mExternalStorageWriteable;
    /**
     * Weak so this client does not keep a finished activity in memory.
     */
    private WeakReference<Activity> mMainActivity;

    public LoggingChromeClient(Activity mainActivity, String applicationTag, boolean writeToFile) {
        mMainActivity = new WeakReference<Activity>(mainActivity);
        appTag = applicationTag;
        mWriteToFile = writeToFile;
        mExternalStorageAvailable = false;
        mExternalStorageWriteable = false;
        if (mWriteToFile) {
            // Storage state is checked only when file logging was asked for; otherwise both
            // storage flags stay false and no file is opened.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
                    || Environment.MEDIA_SHARED.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states,
                // but
                // all we need to know is we can neither read nor write
                mExternalStorageAvailable = false;
                mExternalStorageWriteable = false;
            }

            if (mExternalStorageWriteable) {
                File sdCard = Environment.getExternalStorageDirectory();
                // If the directory is not writable nothing is opened; mWriteToFile stays true, but
                // writes are skipped because the file and stream stay null.
                if (sdCard.canWrite()) {
                    try {
                        mLogFile = new File(sdCard, "mstrdroid_log.txt");
                        // FileWriter without append truncates, so each new client starts a fresh
                        // log file.
                        mLogWriter = new FileWriter(mLogFile);
                        mLog = new BufferedWriter(mLogWriter);

                    } catch (IOException e) {
                        mWriteToFile = false;
                        Log.d(appTag, "Failed to open external log file for writing.");
                    }
                }
            } else {
                Log.d(appTag, "Unable to write to external storage - no permissions.");
            }
        }
    }

    public void write(String s) {
        if (mWriteToFile && mLogFile != null) {
            try {
                mLog.write(s);
                // Flushed after every write so the file stays current; write errors are dropped
                // silently.
                mLog.flush();

            } catch (IOException e) {
            }
        }
    }

    public void flushLog() {
        if (mWriteToFile && mLogFile != null) {
            try {
                mLog.flush();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Only the message text is written; the line number and source id are not logged.
        if (mWriteToFile && mLog != null) {
            try {
                mLog.write(message + "\n");
                mLog.flush();
            } catch (IOException e) {
                Log.d(appTag, "Failed to write to sdcard");
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Show progress bar in the title bar
        Activity activity = mMainActivity.get();
        if (activity != null) {
            activity.setProgress(progress * 1000);
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (mLog != null) {
            try {
                // Flushed before close so buffered console lines reach the file.
                mLog.flush();
                mLog.close();
            } catch (IOException e) {
                Log.d(appTag, "Failed to close log");
            }
        }

        super.onCloseWindow(window);

    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
        super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        boolean returnValue = false;
        try {
            // With no weak reference at all, returning false lets the WebView handle the alert
            // itself.
            if (mMainActivity == null) {
                return returnValue;
            }

            Activity activity = mMainActivity.get();
            // Activity gone or finishing: the alert is confirmed at once so the script does not
            // stay blocked, and true reports it handled.
            if (activity == null || activity.isFinishing()) {
                result.confirm();
                return true;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            // The dialog is not cancelable, so pressing OK is the only way it confirms the result.
            alert.setTitle("RalreRix Mobile")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();

                }

            })
            .setCancelable(false)
            .create();
            if(!mMainActivity.get().isFinishing()){
                alert.show();
            }
        } catch (Exception ex) {
            // Any exception is logged and the method still returns true.
            Log.d(appTag, "Unhandled exception from onJSAlert: " + ex.toString());
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        boolean returnValue = false;
        try {

            if (mMainActivity == null) {
                return returnValue;
            }

            Activity activity = mMainActivity.get();
            // Same fallback as for alerts, but the prompt is answered as cancelled, so the script
            // sees false.
            if (activity == null || activity.isFinishing()) {
                result.cancel();
                return true;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle("RalreRix Mobile")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();

                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();

                }
            })
            .setCancelable(true)
            .setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back counts as Cancel for the script.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.cancel();
                    }
                    // Returning false leaves the key to the dialog's default handling, which
                    // dismisses the cancelable dialog.
                    return false;
                }
            })
            .create();
            
            if(!mMainActivity.get().isFinishing()){
                alert.show();
            }

        } catch (Exception ex) {
            Log.d(appTag, "Unhandled exception from onJsConfirm: " + ex.toString());
        }

        // True tells the WebView this prompt is handled here, so it shows no dialog of its own.
        return true;
    }

    /*
     * To enable JS handled Geolocation requests, permission is always granted
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if(callback!=null){
            // The arguments grant access for this origin and, with the last false, do not retain
            // the grant for later requests.
            callback.invoke(origin, true, false);
        }
    }

}
