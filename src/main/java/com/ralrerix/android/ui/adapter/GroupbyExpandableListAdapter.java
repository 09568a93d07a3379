/*
 * Expandable list over a GroupbyViewerController, with the group-by names as groups and each
 * group's elements as children. A child row is either a loading placeholder or a checkable element
 * row tagged with its ElementTag. showGroupByIndex can narrow the list to one group: getGroupCount
 * then reports 1, and getGroupPosition maps every list position to that index before any
 * controller call. onChildClicked stores the tapped row's tag as the group's selection and tells
 * the DataUpdateDelegate. Indicator animations are one-shot: a caller sets a group index, and the
 * next getGroupView for that group animates and resets it to -1.
 */
package com.ralrerix.android.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.controller.GroupbyViewerController;
import com.ralrerix.android.ui.controller.GroupbyViewerController.ElementTag;
import com.ralrerix.android.websdk.R;

public class GroupbyExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * Sentinel for showGroupByIndex meaning every group is listed.
     */
    private static final int SHOW_ALL = -1;
    public interface DataUpdateDelegate
    {
        void onUserSelectionChanged(int groupIndex, int elementIndex);
    }

    final int ANIMATION_DURATION = 200;

    Activity context;

    GroupbyViewerController groupbyViewerController;

    DataUpdateDelegate dataDelegate;

    /**
     * -1 means no animation is pending; the setters arm these and getGroupView consumes them.
     */
    int expandAnimationGroupIndex = -1, collapseAnimationGroupIndex = -1;
    
    /**
     * SHOW_ALL at first; any other value is the controller group index that every list position
     * maps to.
     */
    int showGroupByIndex = -1;
    
    public GroupbyExpandableListAdapter(final Activity ctx, final GroupbyViewerController groupbyViewerCtr)
    {
        super();
        this.context = ctx;
        this.groupbyViewerController = groupbyViewerCtr;
    }

    protected void notifySelectionChanged(final int groupIndex, final int elementIndex)
    {
        // Without a delegate, selection changes are stored but nobody is told.
        if (this.dataDelegate != null)
        {
            this.dataDelegate.onUserSelectionChanged(groupIndex, elementIndex);
        }
    }

    public GroupbyViewerController getGroupbyViewerController()
    {
        return this.groupbyViewerController;
    }

    public void onChildClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // v's tag is the ElementTag that getChildView set, or null for a loading row.
        final GroupbyViewerController.ElementTag tag = getGroupbyViewerController().getGroupSelectedElementTag(
                getGroupPosition(groupPosition));

        // only change values if new selected element is different from the previous one
        if (tag == null || !tag.equals(v.getTag())) {
            getGroupbyViewerController().setGroupSelectedElementTag(getGroupPosition(groupPosition),
                    (ElementTag) v.getTag());

            // childPosition is the list's child position, passed on as the element index.
            notifySelectionChanged(getGroupPosition(groupPosition), childPosition);
        }
    }

    @Override
    public int getGroupCount()
    {
        // Example: three group names under SHOW_ALL give 3, and after showOnlyGroupBy(2) this
        // gives 1.
        return showGroupByIndex == SHOW_ALL ? getGroupbyViewerController().getGroupNames().size(): 1;
    }

    @Override
    public int getChildrenCount(final int groupPosition)
    {
        return getGroupbyViewerController().getGroupElementsCount(getGroupPosition(groupPosition));
    }

    @Override
    public Object getGroup(final int groupPosition)
    {
        return getGroupbyViewerController().getGroupName(getGroupPosition(groupPosition));
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition)
    {
        return getGroupbyViewerController().getGroupElementName(getGroupPosition(groupPosition), childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             final ViewGroup parent)
    {
        if (convertView == null)
        {

            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = infalInflater.inflate(R.layout.groupby_dialog_group_item_phone, parent, false);
        }

        final GroupbyViewerController controller = this.getGroupbyViewerController();

        final TextView groupItem = (TextView) convertView.findViewById(R.id.groupby_group_name_phone);
        groupItem.setText(controller.getGroupName(getGroupPosition(groupPosition)));

        final TextView selectedChild = (TextView) convertView.findViewById(R.id.groupby_selected_child_phone);
        selectedChild.setText(controller.getGroupSelectedElementName(getGroupPosition(groupPosition)));

        final ImageView indicator = (ImageView) convertView.findViewById(R.id.groupby_group_indicator_phone);

        // Reset first because a recycled header may still hold 180 degrees from another group.
        indicator.setRotation(0);
        // The indicator shows only when there is more than one group, so a single group, as after
        // showOnlyGroupBy, hides it.
        if (this.getGroupCount() > 1)
        {
            indicator.setVisibility(View.VISIBLE);
            RotateAnimation anim = null;
            if (isExpanded)
            {
                // An expand armed for this group rotates 0 to 180 around the centre and clears the
                // flag, so later redraws take the static 180 branch.
                if (groupPosition == this.expandAnimationGroupIndex)
                {
                    anim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF,
                            0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    this.expandAnimationGroupIndex = -1;
                }
                else
                {
                    indicator.setRotation(180);
                }
            }
            else
            {
                // An armed collapse animates 180 to 0; without one, the reset rotation of 0
                // already matches the collapsed state.
                if (groupPosition == this.collapseAnimationGroupIndex)
                {
                    anim = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF,
                            0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    this.collapseAnimationGroupIndex = -1;
                }
            }
            if (anim != null)
            {
                anim.setDuration(ANIMATION_DURATION);
                anim.setRepeatCount(0);
                anim.setRepeatMode(Animation.REVERSE);
                // setFillAfter keeps the end angle once the animation finishes.
                anim.setFillAfter(true);
            }
            // Passing null when nothing is armed clears any animation left on a recycled
            // indicator.
            indicator.setAnimation(anim);
        }
        else
        {
            indicator.setVisibility(View.GONE);
        }

        View topDivider = convertView.findViewById(R.id.groupby_group_top_divider);
        // Only the first header drops its top divider.
        if (groupPosition == 0)
        {
            topDivider.setVisibility(View.GONE);
        }
        else
        {
            topDivider.setVisibility(View.VISIBLE);
        }

        if (this.getGroupCount() > 1) { convertView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.mstr_groupby_list_selector));}

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            View convertView, final ViewGroup parent)
    {
        final LayoutInflater inflater = this.context.getLayoutInflater();

        final boolean showLoadingView = this.isLoadingView(groupPosition, childPosition);
        // Each recycled view is identified by a view id that only its layout has, so a row is
        // inflated only when its kind does not match.
        final boolean isLoadingView = convertView != null && convertView.findViewById(R.id.groupby_loading) != null;
        final boolean isNormalView = convertView != null && convertView.findViewById(R.id.groupby_child_checkedtext) != null;

        // Loading View
        if (showLoadingView)
        {
            if (!isLoadingView)
            {
                convertView = inflater.inflate(R.layout.groupby_dialog_loading_view, parent, false);
            }
            convertView.setClickable(false);
            // The null tag is what onChildClicked compares against if this row reports a click.
            convertView.setTag(null);
        }
        // Data View
        else
        {
            if (!isNormalView)
            {
                convertView = inflater.inflate(R.layout.groupby_dialog_child_item, parent, false);
            }

            final ElementTag elementTag = getGroupbyViewerController().getGroupElementTag(getGroupPosition(groupPosition), childPosition);

            // Set on every bind so onChildClicked reads the tag of the row actually tapped, even
            // after recycling.
            convertView.setTag(elementTag);

            final CheckedTextView item = (CheckedTextView) convertView.findViewById(R.id.groupby_child_checkedtext);

            item.setFocusable(false);

            final ElementTag selectedElement = getGroupbyViewerController().getGroupSelectedElementTag(getGroupPosition(groupPosition));

            // Checked only for the element equal to the group's stored selection, so recycled rows
            // are unchecked otherwise.
            if (selectedElement != null && selectedElement.equals(elementTag)) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
            item.setText(elementTag == null ? null : elementTag.mElementName);
        }

        // Adds a touch listener to notify each list element of cursor motions. This provides a means of animating ripple
        // effects after a long click for example
        if (Utils.hasLollipop()) {
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Moves the background's touch hotspot to the finger; returning false lets the
                    // event go on to normal click handling.
                    v.getBackground().setHotspot(event.getX(), event.getY());
                    return false;
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition)
    {
        // Loading rows count as selectable as well.
        return true;
    }

    public void setDataUpdateDelegate(final DataUpdateDelegate del)
    {
        this.dataDelegate = del;
    }

    public DataUpdateDelegate getDataUpdateDelegate()
    {
        return this.dataDelegate;
    }

    public boolean isLoadingView(final int groupPosition, final int childPosition) { return getGroupbyViewerController().isLoadingIndex(getGroupPosition(groupPosition), childPosition); }

    public boolean needShowTopLoadingView (final int groupPosition)
    {
        // True while the controller reports the group's first element as not loaded.
        return !getGroupbyViewerController().isFirstElementLoaded(getGroupPosition(groupPosition));
    }

    public void setExpandAnimationGroupIndex(int expandAnimationGroupIndex) {
        this.expandAnimationGroupIndex = expandAnimationGroupIndex;
    }

    public void setCollapseAnimationGroupIndex(int collapseAnimationGroupIndex) {
        this.collapseAnimationGroupIndex = collapseAnimationGroupIndex;
    }

    private int getGroupPosition(int groupPosition)
    {
        // Every controller call goes through this, so with a single group shown, list group 0
        // becomes showGroupByIndex.
        return showGroupByIndex != SHOW_ALL ? showGroupByIndex : groupPosition;
    }

    public void showOnlyGroupBy(int index)
    {
        // showOnlyGroupBy(-1), the SHOW_ALL value, lists every group again.
        showGroupByIndex  = index;
        notifyDataSetChanged();
    }
}
