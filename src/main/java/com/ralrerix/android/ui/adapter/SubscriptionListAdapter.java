/*
 * Variant of the project object list for subscriptions, where each item carries its own
 * "projectID". The detail line shows that project's name from the configuration. Offline
 * availability comes from the subscription cache check instead of the document cache check, with
 * no parent object involved.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.utils.DocumentCacheUtils;

import org.json.JSONObject;

public class SubscriptionListAdapter extends ProjectObjectListAdapter {

    public SubscriptionListAdapter(Activity parentActivity) {
        super(parentActivity);
    }

    @Override
    protected String getDetailViewText(JSONObject projectObject) {
        String projectId = projectObject.optString("projectID");

        MstrApplication app = MstrApplication.getInstance();
        // The configuration resolves the item's "projectID" to its project settings, whose name
        // becomes the detail text.
        MobileProjectSettings project =  app.getConfigObject().getProject(projectId);

        return project.getName();
    }

    @Override
    protected String getProjectId(JSONObject jsonObject) {
        return jsonObject.optString("projectID");
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        if (this.isOnline) {
            enabled = true;
        } else {
            JSONObject projectObject = (JSONObject) this.getItem(position);
            String projectId = this.getProjectId(projectObject);

            // Offline, the subscription cache check alone decides the result.
            enabled = DocumentCacheUtils.isSubscriptionCached(projectObject, projectId);
        }

        return enabled;
    }

}
