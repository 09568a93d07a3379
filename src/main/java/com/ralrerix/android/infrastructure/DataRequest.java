/*
 * Describes one request by URL, project ID and service name, and compares requests on all three
 * fields. equals and hashCode use the same fields, so two requests for the same resource are equal
 * and hash alike.
 */
package com.ralrerix.android.infrastructure;

import com.google.common.base.Objects;
import com.ralrerix.android.MstrApplication;

/**
 * mark what a request is like
 */
public class DataRequest
{
    private String url;
    private String projectID;
    protected String serviceName;

    /**
     * A null projectID falls back to the current project's ID, or to DataService.GUID_NULL when
     * there is no current project.
     */
    DataRequest(String url, String projectID) {
        this.url = url;
        if (projectID == null) {
            if (MstrApplication.getInstance().getCurrentProject() != null) {
                this.projectID = MstrApplication.getInstance().getCurrentProject().getID();
            }
        else
            this.projectID = DataService.GUID_NULL;
        }
        else
            this.projectID =  projectID;

        // Starts as "" rather than null; subclasses can set this protected field, and equals
        // compares it.
        this.serviceName = "";
    }
    
    @Override
    public boolean equals(Object o) {
        if(this == o ) {
            return true;
        }
        else if (!(o instanceof DataRequest)) {
            return false;
        }
        
        DataRequest other = (DataRequest)o;
        if (!DataRequest.equals(this.url,  other.url))
            return false;
        if (!DataRequest.equals(this.projectID,  other.projectID))
            return false;
        if(!DataRequest.equals(this.serviceName, other.serviceName))
            return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode accepts null fields, which keeps it consistent with the
        // null-tolerant equals.
        return Objects.hashCode(this.url, this.projectID, this.serviceName);
    }

    public String getUrl() {
        return url;
    }
    public String getProjectID() {
        return projectID;
    }
    public String getServiceName() {
        return serviceName;
    }

    void setUrl(String url) {
        this.url = url;
    }
    void setProjectID(String projectID) {
        this.projectID = projectID;
    }
    
    /**
     * Null-tolerant comparison: two nulls are equal, and exactly one null is unequal.
     */
    private static boolean equals(String str1, String str2) {
        if (str1 == str2)
            return true;
        if (str1 == null || str2 == null)
            return false;
        return str1.equals(str2);
    }

}
