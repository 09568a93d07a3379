/*
 * Saves JSON responses into a JsonLog folder on external storage and fetches the matching web JSON
 * per request id, with JSON tree comparison helpers. The constructor removes any earlier JsonLog
 * folder and its files, logResponse recreates it on demand and writes one file per request id, and
 * getWebJson runs a synchronous request and keeps the body in webJsons. Failures are reported
 * through one reusable alert dialog shown on the activity's UI thread. compare walks two JSON
 * trees and appends mismatch messages to a StringBuilder.
 */
package com.ralrerix.android.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinResponseVerifier {
    private static final String TAG = "MSTR Android JSON Log";
    private static String[] REQUESTS = {"androidRWExecute",
        "loadDocLayout",
        "fetchDocPage",
        "requestNewPanel",
        "applyGraphSelectorAction",
        "setDocSelectorElements",
        "setDocSelectorExpression",
        "setDocSelectorInclude", 
        "DocSort",
        "docPivotForm",
        "docPivot",
        "DocDrill",
        "changeDocGroupBy",
        "DocXtabIncrementalFetch",
        "reportExecute"
    };

    // Web JSON responses keyed by request id.
    private Map<String,String> webJsons = new HashMap<String,String>();
    private Activity mainActivity;
    private File logFolder;
    private AlertDialog.Builder alertBuilder;

    /**
     * If external storage is not writable, logFolder stays null and logResponse writes nothing.
     */
    public BinResponseVerifier(Activity activity) {
        this.mainActivity = activity;

        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            logFolder = new File(root, "JsonLog");
            if (logFolder.exists()) {
                try {
                    File[] files = logFolder.listFiles();
                    // listFiles gives null when the path is not a readable directory; the
                    // resulting exception is caught below and shown as an alert.
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }

                    logFolder.delete();
                } catch (Exception e) {
                    displayMessage("Failed to create log folder.");
                }
            }
        }
    }

    /**
     * Every request id is accepted.
     */
    public boolean shallVerifyJson(String reqId) {
        return true;
    }

    /**
     * req must hold a string "url", else JSONException is thrown before any request. A successful
     * body replaces any earlier one for reqId; on failure nothing is stored and an alert is shown.
     */
    public void getWebJson(String baseURL, String reqId, JSONObject req) throws JSONException {
        HttpReq httpReq = new HttpReq(baseURL, req.getString("url"), reqId, "", "");
        SynchronousHttpRequest synchronousHttpRequest = new SynchronousHttpRequest(httpReq, mainActivity);
        String response = synchronousHttpRequest.execute();
        if (synchronousHttpRequest.success()) {
            webJsons.put(reqId, response);
        }
        else {
            displayMessage("Failed to obtain web JSON for " + reqId);
        }
    }

    /**
     * mkdir creates only the JsonLog level, whose parent was checked as writable in the
     * constructor; a later response with the same id overwrites that id's file.
     */
    public void logResponse(String requestId, String binJsonStr) {
        if (logFolder != null) {
            try {
                if (!logFolder.exists()) {
                    logFolder.mkdir();
                }

                save(binJsonStr, requestId + ".json");
            } catch (IOException e) {
                displayMessage("IO Exception " + e.getMessage());
            }
        }
    }

    /**
     * The builder is created once and reused, so each call only replaces the message before
     * showing a new dialog.
     */
    private void displayMessage(String message) {
        if (alertBuilder == null) {
            alertBuilder = new AlertDialog.Builder(mainActivity);
            alertBuilder.setTitle("JSON Verifier")
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        }
        final String text = message;

        final Activity activity = mainActivity;
        // Dialogs must be shown on the UI thread, and the show is skipped while the activity is
        // finishing so no window is added to a closing activity.
        mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!activity.isFinishing()) {
                        alertBuilder.setMessage(text);
                        alertBuilder.show();
                    }
                }
            });
    }

    /**
     * FileWriter truncates an existing file of the same name; closing the buffered writer in
     * finally flushes the text and releases the file even when write throws.
     */
    private void save(String data, String name) throws IOException {
        File fl = new File(logFolder, name);
        FileWriter wr = new FileWriter(fl);
        Writer bufWr = new BufferedWriter(wr);
        try {
            bufWr.write(data);
        } finally {
            bufWr.close();
            wr.close();
        }
    }

    /**
     * NOT USED!
     *
     * @throws JSONException
     */
    private void compare(Object value1, Object value2, StringBuilder buf, String path, boolean firstPath) throws JSONException {
        // Differences are reported only when firstPath is true, except keys of value1 absent from
        // value2, which are logged as "Extra property" otherwise; a second call with the arguments
        // swapped and firstPath false thus reports keys found only in the other tree. Arrays of
        // unequal length are not compared element by element.
        if (value1.getClass() != value2.getClass()) {
            if (firstPath) {
                logMismatch(buf, "Different value types for " + path);
            }
        } else if (value1 instanceof JSONObject) {
            JSONObject json1 = (JSONObject)value1;
            JSONObject json2 = (JSONObject)value2;
            Iterator<String> i = json1.keys();
            while (i.hasNext()) {
                String key = i.next();
                Object child1 = json1.get(key);
                Object child2 = json2.opt(key);

                String newPath = newPath(path, key);
                // opt gives null only for an absent key; a JSON null is JSONObject.NULL and is
                // compared as a value.
                if (child2 == null) {
                    logMismatch(buf, (firstPath ? "Missing property " : "Extra property ") + newPath);
                } else {
                    compare(child1, child2, buf, newPath, firstPath);
                }
            }
        } else if (value1 instanceof JSONArray) {
            JSONArray array1 = (JSONArray)value1;
            JSONArray array2 = (JSONArray)value2;
            if (array1.length() != array2.length()) {
                if (firstPath) {
                    logMismatch(buf, "Different array length (" + array1.length() + " and " + array2.length() + ")for " + path);
                }
            } else {
                int iSize = array1.length();
                for (int i = 0; i < iSize; ++i) {
                    compare(array1.get(i), array2.get(i), buf, newPath(path, i), firstPath);
                }
            }
        } else if (firstPath && !value1.equals(value2)) {
            logMismatch(buf, "Different values for " + path + "\n" + "    " + value1.toString() + "\n" + "    " + value2.toString());
        }
    }

    /**
     * String.matches needs the whole path to match: "data[2].name" matches "data\\[\\d+\\]\\..*"
     * but not "name".
     */
    private boolean skipPath(String path, String[] patterns) {
        for (int i = 0; i < patterns.length; ++i) {
            if (path.matches(patterns[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds dotted paths without a leading dot: "" with "data" gives "data", and "data[2]" with
     * "name" gives "data[2].name".
     */
    private String newPath(String path, String key) {
        if (path.length() > 0) {
            path = path + ".";
        }
        return path + key;
    }

    private String newPath(String path, int index) {
        return path + "[" + index + "]";
    }

    /**
     * A newline goes between messages but not before the first.
     */
    private void logMismatch(StringBuilder buf, String message) {
        if (buf.length() > 0) {
            buf.append('\n');
        }
        buf.append(message);
    }
}
