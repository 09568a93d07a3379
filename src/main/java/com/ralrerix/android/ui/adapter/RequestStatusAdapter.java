/*
 * Binds each RequestStatus from the list to a status_list_item row and writes that status into the
 * SettingTwoLineText inside the row.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralrerix.android.model.setting.RequestStatus;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.websdk.R;

import java.util.List;

/**
 * One row per request: its result and task on the first line, its start time on the second.
 */
public class RequestStatusAdapter extends ArrayAdapter<RequestStatus> {

    public RequestStatusAdapter(Context context, List<RequestStatus> objects) {
        super(context, R.layout.status_list_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the status_item view, so only a new row is inflated. False
        // leaves attaching the row to the list.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.status_list_item, parent, false);
        RequestStatus status = getItem(position);
        SettingTwoLineText text = (SettingTwoLineText) view.findViewById(R.id.status_item);
        text.setTitle(status.getTaskResult());
        text.setDescription(status.getStartTimeString());
        return view;
    }
}
