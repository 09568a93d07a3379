/*
 * Menu list of titles where one row is drawn as selected and rows can be disabled while offline.
 * isEnabled allows a row when online, when no offline flags were given, or when that row's flag is
 * true. getView builds a fresh GridMagnifyGlassListRowView on each call and dims rows that
 * isEnabled rejects.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrerix.android.ui.view.grid.GridMagnifyGlassListRowView;

public class GridActionMenuListAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mTitles;
    /**
     * Parallel to mTitles. When it is non-null, isEnabled indexes it by position, so it needs an
     * entry for every title.
     */
    private boolean[] mOfflineEnable;
    private int mSelectedItem;
    /**
     * Defaults to true, so every row is enabled until setOnline(false).
     */
    private boolean mOnline = true;

    public GridActionMenuListAdapter(Context context, String[] titles, boolean[] offlineEnable, int selectedItem) {
        mContext = context;
        mTitles = titles;
        mSelectedItem = selectedItem;
        mOfflineEnable = offlineEnable;
    }

    /**
     * Only stores the flag; rows pick it up the next time getView runs.
     */
    public void setOnline(boolean online) {
        mOnline = online;
    }
    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Example: offline with flags {true, false} gives row 0 enabled and row 1 disabled.
        return mOnline || mOfflineEnable == null || mOfflineEnable[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call makes a new row view.
        GridMagnifyGlassListRowView rowView = new GridMagnifyGlassListRowView(mContext,
                mTitles[position], mSelectedItem == position);
        // With no flags, enabled state and alpha stay at the view's defaults.
        if (mOfflineEnable != null) {
            if (isEnabled(position)) {
                rowView.setEnabled(true);
                rowView.setAlpha(1.0f);
            } else {
                rowView.setEnabled(false);
                rowView.setAlpha(0.3f);
            }
        }
        return rowView;
    }
}
