/*
 * Lists project objects held in a JSON array, one JSONObject per row, and decides for each row
 * whether it can be opened. Online, every row is enabled. Offline, a row is enabled only when the
 * document cache utility reports it cached for the row's project ID. getView fills in the name, an
 * optional detail line and a type icon, then greys out the title of disabled rows. Subclasses
 * change the detail text and the source of the project ID by overriding getDetailViewText and
 * getProjectId.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.EnumDSSObjectType;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.utils.DocumentCacheUtils;
import com.ralrerix.android.websdk.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectObjectListAdapter extends MSTRObjectListAdapter {

    protected JSONArray data;
    private JSONObject parentObject;

    public ProjectObjectListAdapter(Activity parentActivity) {
        super(parentActivity);
    }

    @Override
    public void setData(Object data) {
        // A null array is accepted and yields an empty list; any other non-JSONArray value fails
        // the cast.
        this.data = (JSONArray) data;
    }

    public void setParentObject(JSONObject parentObject) {
        this.parentObject = parentObject;
    }

    @Override
    public int getCount() {
        return this.data == null ? 0 : this.data.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null when the entry is missing or is not an object.
        return this.getCount() == 0 ? null : this.data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;

        if (this.isOnline) {
            enabled = true;
        } else {
            JSONObject projectObject = (JSONObject) this.getItem(position);

            // Here the ID is the application's current project ID; a null ID, as when no project
            // is current, leaves the row disabled.
            String projectId = this.getProjectId(projectObject);
            if (projectId != null) {
                if (null != this.parentObject) {
                    // With a parent object, the configuration's subscription-cache check for this
                    // project and the parent's "did" value becomes the third argument to
                    // isDocumentCached; without one, false is passed.
                    enabled =
                            MstrApplication.getInstance().getConfigObject()
                                    .shouldCheckSubscriptionCache(projectId,
                                            this.parentObject.optString("did"));
                }

                // The cache utility's answer is the final result and overrides the value computed
                // above.
                enabled = DocumentCacheUtils.isDocumentCached(projectObject, projectId, enabled);
            }

        }

        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) view.getTag();
        JSONObject item = (JSONObject) this.getItem(position);

        // optString gives an empty string when "n" is missing.
        holder.name.setText(Html.fromHtml(item.optString("n")).toString());

        String detailString = this.getDetailViewText(item);
        detailString = Html.fromHtml(detailString).toString();

        // An empty detail string hides the second line entirely rather than leaving a blank row.
        if (detailString.equals("")) {
            holder.detail.setVisibility(View.GONE);
        } else {
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(detailString);
        }

        // Types other than folder, report and document leave the icon unchanged.
        int objType = item.optInt("t");

        switch (objType) {
            case EnumDSSObjectType.DSSObjectTypeFolder:
                holder.icon.setImageResource(R.drawable.mstr_fb_folder);
                holder.icon.setContentDescription("FolderIcon");
                break;
            case EnumDSSObjectType.DSSObjectTypeReportDefinition:
                holder.icon.setImageResource(R.drawable.mstr_fb_report);
                holder.icon.setContentDescription("ReportIcon");
                break;
            case EnumDSSObjectType.DSSObjectTypeDocumentDefinition:
                JSONObject jsonData = item;
                int dvm = jsonData.optInt("dvm", 0);
                // A document whose "dvm" value is 8192 gets the separate vi icon; a missing value
                // defaults to 0 and so to the plain document icon.
                if (dvm == 8192) {
                    holder.icon.setImageResource(R.drawable.mstr_fb_vi);
                } else {
                    holder.icon.setImageResource(R.drawable.mstr_fb_document);
                }
                holder.icon.setContentDescription("DocIcon");
                break;
            default:
                break;
        }

        // The cache colour is applied after updateViewStatus, so it is the last change this method
        // makes to the title colour.
        this.updateViewStatus(holder, position);
        this.updateCacheStatus(holder.name, position);

        return view;
    }

    protected String getDetailViewText(JSONObject projectObject) {
        return projectObject.optString("desc");
    }

    protected void updateCacheStatus(TextView titleTextView, int position) {
        this.setCacheStatus(titleTextView, this.isEnabled(position));
    }

    protected String getProjectId(JSONObject jsonObject) {
        // The argument is ignored here; SubscriptionListAdapter overrides this to read the ID from
        // the item itself.
        MobileProjectSettings project = MstrApplication.getInstance().getCurrentProject();
        return project != null ? project.getID() : null;
    }

    protected void setCacheStatus(TextView titleTextView, boolean isDocAvailable) {
        // Enabled rows get a black title and disabled rows a gray one.
        int textColor = isDocAvailable ? Color.BLACK : Color.GRAY;

        titleTextView.setTextColor(textColor);
    }
}
