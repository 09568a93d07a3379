/*
 * List adapter for home-screen buttons. Each row shows the button caption, a default icon chosen
 * from the button, and the name of the project its target belongs to. The text colour shows
 * whether the target is available. setData replaces the button list, and getView fills the
 * superclass row through its ViewHolder tag.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.config.HomeScreenButtonSettings;
import com.ralrerix.android.model.config.HomeScreenSupportObject;
import com.ralrerix.android.model.config.MobileProjectSettings;
import com.ralrerix.android.model.config.MobileServerSettings;
import com.ralrerix.android.model.config.ObjectInfoSettings;
import com.ralrerix.android.utils.DocumentCacheUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CustomFolderButtonListAdapter extends MSTRObjectListAdapter {
    /**
     * Null until the first setData call; getCount treats null as an empty list.
     */
    private ArrayList<HomeScreenButtonSettings> buttons;

    public CustomFolderButtonListAdapter(Activity context) {
        super(context);
    }


    @Override
    public int getCount() {
        return (buttons == null) ? 0 : buttons.size();
    }

    @Override
    public Object getItem(int position) {

        // Only the empty case is checked; any other position must be in range.
        return (getCount() == 0) ? null : buttons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Relies on the superclass row carrying a ViewHolder tag with name, icon and detail views.
        View view = super.getView(position, convertView, parent);

        ViewHolder holder = (ViewHolder) view.getTag();

        HomeScreenButtonSettings button = (HomeScreenButtonSettings) getItem(position);

        String name = button.getStringSetting("cap").getValue();

        holder.name.setText(name);
        holder.icon.setImageResource(HomeScreenGridViewAdapter.getDefaultImageForButton(button));

        String projectName = "";
        int type = button.getAction().getSupportingObjectType().getValue();
        // Any failure reading nested settings leaves projectName empty; the row is still drawn.
        // Types other than folder and result set also leave it empty.
        try {
            // Result-set buttons take their colour from cache status. Folder buttons are always
            // drawn as available.
            if (type == HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_RESULT_SET) {
                String pid = button.getAction().getReultSetObject().getResultSetObjectInfo().getStringSetting("pid").getValue();
                projectName = getProjectName(pid);
                updateCacheStatus(holder.name, button);

            } else if (type == HomeScreenSupportObject.SUPPORT_OBJECT_TYPE_FOLDER) {
                setCacheStatus(holder.name, true);
                String pid = button.getAction().getFolderObject().getFolderObjectInfo().getStringSetting("pid").getValue();
                projectName = getProjectName(pid);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.detail.setText(projectName);
        // Text size 0 hides the detail line when the project id matched no configured project
        // (null) or when the type gave no name (empty).
        if (projectName == null || projectName.length() == 0) {
            holder.detail.setTextSize(0f);
        } else {
            // A recycled row may have been hidden that way, so project_list_item's 14sp comes back.
            holder.detail.setTextSize(14f);
        }
        updateViewStatus(holder, position);

        return view;
    }

    private void updateCacheStatus(TextView textView, HomeScreenButtonSettings button) {

        boolean isCached = true;
        MstrApplication.getInstance();
        if (!isOnline) {
            ObjectInfoSettings objectInfoSettings = button.getAction().getReultSetObject().getResultSetObjectInfo();
            String projectID = objectInfoSettings.getStringSetting("pid").getValue();
            isCached = DocumentCacheUtils.isDocumentCached(objectInfoSettings.getJson(), projectID, true);
        }
        setCacheStatus(textView, isCached);
    }

    private void setCacheStatus(TextView tv, boolean isActive) {

        // Black marks an available target and gray an unavailable one.
        tv.setTextColor(isActive ? Color.BLACK : Color.GRAY);
    }


    private String getProjectName(String projectID) throws JSONException {
        // Searches servers in order and their projects in order, and the first match wins. The
        // inner break ends the project loop and the outer check stops the server loop. For
        // example, a match at the second project of the second server is found after the first
        // server is scanned in full. Returns null when nothing matches.
        MobileProjectSettings currentProject = null;
        MobileServerSettings[] serverList = MstrApplication.getInstance().getConfigObject().getConnectivitySettingsObj().getServerList();

        for (int serverIndex = 0; serverIndex < serverList.length; ++serverIndex) {
            MobileServerSettings currentServer = serverList[serverIndex];
            MobileProjectSettings[] projectList = currentServer.getProjects();
            for (int projectIndex = 0; projectIndex < projectList.length; ++projectIndex) {
                if (projectList[projectIndex].getID().equals(projectID)) {
                    currentProject = projectList[projectIndex];
                    break;
                }
            }
            if (currentProject != null) break;
        }

        return (currentProject != null) ? currentProject.getName() : null;
    }


    @Override
    public void setData(Object data) {
        if (buttons == null) {
            buttons = new ArrayList<HomeScreenButtonSettings>();
        }

        buttons.clear();
        if (data != null && data instanceof List) {
            buttons.addAll((ArrayList<HomeScreenButtonSettings>) data);
        }
    }


}
