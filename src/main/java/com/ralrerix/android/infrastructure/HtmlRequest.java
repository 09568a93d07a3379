/*
 * Request for HTML content, tagged with the service name "Html"; newInstance creates one with no
 * url or project.
 */
package com.ralrerix.android.infrastructure;

public class HtmlRequest extends DataRequest {

    public HtmlRequest(String url, String projectID) {
        super(url, projectID);
        serviceName = "Html";
    }

    public static HtmlRequest newInstance() {
        return new HtmlRequest(null, null);
    }
}
