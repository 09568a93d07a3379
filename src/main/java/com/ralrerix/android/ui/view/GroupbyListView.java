/*
 * Binds the group-by list to the tablet title view and, after the parent rebuilds the pinned
 * title, gives it a one-pixel right margin unless this list is the last of the controller's
 * groups. init must run first, since the title view is only looked up there.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.GroupbyListAdapter;
import com.ralrerix.android.websdk.R;

public class GroupbyListView extends GroupbyExpandableListView {

    /**
     * Index of this list among the controller's groups, set in init.
     */
    int groupIndex;

    public GroupbyListView(Context context) {
        super(context);
    }

    public GroupbyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupbyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init(DocumentViewerActivity activity, View parentLayout, int groupIndex) {
        docActivity = activity;
        this.groupIndex = groupIndex;
        titleGroupView = (LinearLayout)parentLayout.findViewById(R.id.title_group_view_tablet);
        titleGroupView.setOnClickListener(this);
        setOnChildClickListener(this); 
        setOnGroupClickListener(this);
        setGroupIndicator(null);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void updateTitleGroupView(int groupPosition) {
        // The parent installs fresh layout params, so the margin is applied afterwards to that
        // same object.
        super.updateTitleGroupView(groupPosition);
        if (titleGroupView.getVisibility() == View.VISIBLE) {
            
            RelativeLayout.LayoutParams lParams1 = (RelativeLayout.LayoutParams)titleGroupView.getLayoutParams();
            int groupUnitsCounts = ((GroupbyListAdapter)getExpandableListAdapter()).getGroupbyViewerController().getGroupsCount();
            
            // Example: with 3 groups, indexes 0 and 1 get the margin and index 2 keeps the fresh
            // params' zero margin.
            if (null != lParams1 && groupIndex < groupUnitsCounts -1) {
                lParams1.rightMargin = 1;
            }
        }
    }

}
