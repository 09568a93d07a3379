/*
 * Single-group form of GroupbyExpandableListAdapter, pinned to the group index given at
 * construction. It always reports one group. Child counts, items, child rows and clicks go to the
 * parent with groupIndex in place of the list's group position. The header uses the tablet layout
 * and reads the controller directly, with none of the parent's indicator, divider or background
 * handling.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.GroupbyViewerController;
import com.ralrerix.android.websdk.R;

public class GroupbyListAdapter extends GroupbyExpandableListAdapter
{
    /**
     * Controller group index used for every call, whatever group position the list passes.
     */
    int groupIndex;

    public GroupbyListAdapter(final Activity context, final GroupbyViewerController groupbyViewerCtr,
                              final int index)
    {
        super(context, groupbyViewerCtr);
        this.groupIndex = index;
    }

    @Override
    public void onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // Example: with groupIndex 3, a tap in list group 0 reaches the parent as group 3. While
        // showGroupByIndex stays SHOW_ALL, the parent passes 3 to the controller unchanged.
        super.onChildClicked(parent, v, groupIndex, childPosition, id);
    }

    @Override
    public int getGroupCount() { return 1; }

    @Override
    public int getChildrenCount(final int groupPosition)
    {
        // groupPosition is ignored, since the single list group always stands for groupIndex.
        return super.getChildrenCount(this.groupIndex);
    }

    @Override
    public Object getGroup(final int groupPosition)
    {
        return super.getGroup(this.groupIndex);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition)
    {
        return super.getChild(this.groupIndex, childPosition);
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             final ViewGroup parent)
    {

        if (convertView == null)
        {
            // Inflated only when not recycled; the tablet header has no indicator, so there is no
            // animation state to reset.
            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = infalInflater.inflate(R.layout.groupby_dialog_group_item_tablet, parent,
                    false);
        }

        final GroupbyViewerController controller = this.getGroupbyViewerController();

        final TextView groupItem = (TextView) convertView.findViewById(R.id.groupby_group_name_tablet);
        // Indexes the controller with groupIndex directly, without the parent's getGroupPosition
        // mapping.
        groupItem.setText(controller.getGroupName(this.groupIndex));

        final TextView selectedChild = (TextView) convertView.findViewById(R.id.groupby_selected_child_tablet);
        selectedChild.setText(controller.getGroupSelectedElementName(this.groupIndex));

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            final View convertView, final ViewGroup parent)
    {
        // Loading and element rows, tags and check state all come from the parent, for groupIndex.
        return super.getChildView(groupIndex, childPosition, isLastChild, convertView, parent);
    }
}
