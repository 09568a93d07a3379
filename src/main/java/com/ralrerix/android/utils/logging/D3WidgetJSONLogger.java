/*
 * Writes the JSON that widgets produce during a test run into one file per test case. That file
 * lives under a configurable root folder. updateTestJSON reads any existing file as a JSON object,
 * stores the new widget JSON under its vizId and rewrites the whole file. startTestCase deletes
 * the old file so a run starts empty. Both lock on the single shared instance.
 */
package com.ralrerix.android.utils.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * D3WidgetJSONLogger writes out JSON command for each test case to a file.
 */
public class D3WidgetJSONLogger {
    private static D3WidgetJSONLogger instance = new D3WidgetJSONLogger();
    /**
     * The test case name is appended directly, so the root path needs a trailing separator.
     */
    private String fileName = "/sdcard/test/"; //default location

    private D3WidgetJSONLogger() {
    }

    public static D3WidgetJSONLogger getInstance() {
        return D3WidgetJSONLogger.instance;
    }


    /**
     * start a new test case
     * @param testCaseName the name of the test case.
     */
    public void startTestCase(String testCaseName) {
        // Deleting the file means the next updateTestJSON call takes the no-file branch.
        synchronized (this) {
            String logFilePath = getTestCasePath(testCaseName);
            File outputJOSNFile = new File(logFilePath);

            if(outputJOSNFile.exists()){
                outputJOSNFile.delete();
            }
        }
    }

    public void updateTestJSON(String testCaseName, String vizId, String jsonString) {
        synchronized (this) {

        try {
            // When no file exists yet, the widget's JSON is written as-is rather than under vizId;
            // later calls parse it as the test case object and add vizId keys to it.
            String newJSONString = jsonString;

            String logFilePath = getTestCasePath(testCaseName);
            File outputJOSNFile = new File(logFilePath);

            if (outputJOSNFile.exists()) {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(outputJOSNFile));
                String line;
                line = br.readLine();
                text.append(line);

                while ((line = br.readLine()) != null) {
                    text.append('\n');
                    text.append(line);
                }
                String oldJSONString = text.toString();
                br.close();

                // Throws if the file's text is not a JSON object, which the catch below only
                // prints.
                JSONObject testCaseJSONObject = new JSONObject(oldJSONString);
                JSONObject vizJSONObject = new JSONObject(jsonString);
                testCaseJSONObject.put(vizId, vizJSONObject);
                newJSONString = testCaseJSONObject.toString();

            } else {
                // Creates the missing folders before the write below.
                outputJOSNFile.getParentFile().mkdirs();

            }
            outputJOSNFile.createNewFile();

            FileOutputStream fout = new FileOutputStream(outputJOSNFile);
            try {
                OutputStreamWriter fwriter = new OutputStreamWriter(fout);
                fwriter.write(newJSONString);
                fwriter.close();
            } finally {
                fout.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

      }
    }

    /**
     * end a test case
     */
    public void endTestCase() {

    }

    public void setRootFolder(String path) {
        this.fileName = path;
    }

    /**
     * An empty test case name gives the root folder path itself.
     */
    protected String getTestCasePath(String testCaseName) {
        String filePath = fileName;

        if (!testCaseName.isEmpty()) {
            filePath = filePath + testCaseName ;
        }
        return filePath;
    }
}
