/*
 * Shows mobile project settings as list rows, taking each row view and its ViewHolder from the
 * parent adapter and filling in the project name and server name as plain text.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.config.MobileProjectSettings;

import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends MSTRObjectListAdapter {

    private List<MobileProjectSettings> projects;

    public ProjectListAdapter(Activity parentActivity) {
        super(parentActivity);
    }

    @Override
    public void setData(Object data) {
        // The list is created on first use, and each call replaces its contents; null or non-List
        // data leaves it empty.
        if (this.projects == null) {
            this.projects = new ArrayList<>();
        }

        this.projects.clear();
        if (data != null && data instanceof List) {
            // Elements are cast unchecked, so a List of another type fails only when getView casts
            // an item.
            this.projects.addAll((List<MobileProjectSettings>) data);
        }
    }

    @Override
    public int getCount() {
        return this.projects == null ? 0 : this.projects.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getCount() == 0 ? null : this.projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same ID, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        MobileProjectSettings project = (MobileProjectSettings) this.getItem(position);

        ViewHolder holder = (ViewHolder) view.getTag();
        // Html.fromHtml turns markup and entities in the stored strings into plain text before
        // display.
        holder.name.setText(Html.fromHtml(project.getName()).toString());
        holder.detail.setText(Html.fromHtml(project.getServerName()).toString());
        updateViewStatus(holder, position);

        return view;
    }
}
