/*
 * Data service whose cached files live under the application's HTML path. createService builds
 * each new service for a request of this type, and clearCache deletes the whole HTML cache
 * directory.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;

import java.io.File;

public class HtmlService extends DataService {

    public HtmlService(String url, DataServiceCallback delegate) {
        super(url, delegate);
    }

    HtmlService(DataRequest request) {
        super(request);
    }

    @Override
    protected DataService createService(DataRequest request) {
        return new HtmlService(request);
    }

    @Override
    protected String getFilePathPrefix() {
        return MstrApplication.getInstance().getHtmlFilePath();
    }

    public static void clearCache() {
        String filePath = MstrApplication.getInstance().getHtmlFilePath();

        File jsonStates = new File(filePath);
        deleteDirectory(jsonStates);
    }
}
