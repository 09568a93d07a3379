/*
 * Drives an expandable list of drill options from a DrillTreeController, which supplies every
 * count, name, row type and drill path; with no controller the list is empty. Placeholder group
 * types render as an empty row and drill-set groups render a name plus a rotating expand
 * indicator. Children are drill paths inside or outside a set, with an up/down or template icon
 * chosen from the path's drill type. Left padding is computed so text on rows without an icon
 * lines up with rows that have one. Callers mark a group with setExpandAnimationGroup or
 * setCollapseAnimationGroup before the list rebinds it, and the next bind of that group animates
 * its indicator.
 */
package com.ralrerix.android.ui.adapter;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.ui.controller.DrillTreeController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

public class DrillTreeAdapter extends BaseExpandableListAdapter {

    /**
     * Left padding in dp for child rows that sit inside a drill set; converted to pixels in
     * setPaddingForConvertView.
     */
    private static final int CONVERT_VIEW_IN_SET_LEFT_PADDING = 70;
    /**
     * Left padding in dp for group rows and for child rows outside any set.
     */
    private static final int CONVERT_VIEW_NOT_IN_SET_LEFT_PADDING = 16;
    /**
     * Gap in dp added after the indicator bitmap's width when a row is indented to line up with
     * rows that show an icon.
     */
    private static final int INDICATOR_RIGHT_PADDING = 20;
    /**
     * No-op base so subclasses override only the callbacks they need.
     */
    private static class AnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private class IndicatorAnimatorListener extends AnimatorListener {

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing both markers once any indicator animation ends means later binds of that
            // group set the rotation directly instead of animating again.
            expandAnimationGroup = -1;
            collapseAnimationGroup = -1;
        }
    }

    /**
     * A single instance is reused for every expand; its two fields are filled in just before it is
     * posted.
     */
    private class ExpandRunnable implements Runnable {

        View expandIndicator;

        int groupPosition;

        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

        @Override
        public void run() {
            // Re-checks the marker when it runs, so if the marker was cleared or moved to another
            // group after posting, nothing animates.
            if (expandIndicator != null && expandAnimationGroup == groupPosition) {
                // 180 degrees is the expanded pose, matching the static rotation used in
                // getGroupViewForDrillSet.
                expandIndicator.animate().rotation(180).setInterpolator(interpolator).setListener(indicatorAnimatorListener).start();
            }
        }
    }

    /**
     * Mirror of ExpandRunnable, rotating back to 0 degrees for a collapse.
     */
    private class CollapseRunnable implements Runnable {

        View expandIndicator;

        int groupPosition;

        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();

        @Override
        public void run() {
            if (expandIndicator != null && collapseAnimationGroup == groupPosition) {
                expandIndicator.animate().rotation(0).setInterpolator(interpolator).setListener(indicatorAnimatorListener).start();
            }
        }
    }

    /**
     * May be null; every query below then falls back to an empty result or the base class default.
     */
    private DrillTreeController drillTreeController;

    /**
     * Group position whose indicator should animate to collapsed on its next bind; -1 means none.
     */
    private int collapseAnimationGroup = -1;

    private int expandAnimationGroup = -1;

    private IndicatorAnimatorListener indicatorAnimatorListener = new IndicatorAnimatorListener();

    private ExpandRunnable expandRunnable = new ExpandRunnable();

    private CollapseRunnable collapseRunnable = new CollapseRunnable();

    /**
     * Drives both child selectability and the enabled look of child text.
     */
    private boolean online = true;

    /**
     * Localized label for unnamed drill sets, loaded on first need and then reused.
     */
    private String defaultSetName;

    /**
     * Cached indicator bitmap width in pixels; -1 means not measured yet.
     */
    private int indicatorWidth = -1;

    public DrillTreeAdapter(DrillTreeController drillTreeController) {
        this.drillTreeController = drillTreeController;
    }

    /**
     * Must be set before the list rebinds the group, because getGroupViewForDrillSet reads it
     * during that bind.
     */
    public void setExpandAnimationGroup(int expandAnimationGroup) {
        this.expandAnimationGroup = expandAnimationGroup;
    }

    public void setCollapseAnimationGroup(int collapseAnimationGroup) {
        this.collapseAnimationGroup = collapseAnimationGroup;
    }

    /**
     * Every id is 0 and hasStableIds is false, so the list cannot rely on ids to track rows.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return drillTreeController != null ? drillTreeController.getChildrenCount(groupPosition) : 0;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return drillTreeController != null ? drillTreeController.getChildName(groupPosition, childPosition) : "";
    }

    @Override
    public int getGroupCount() {
        return drillTreeController != null ? drillTreeController.getGroupCount() : 0;
    }

    @Override
    public String getGroup(int groupPosition) {
        return drillTreeController != null ? drillTreeController.getGroupName(groupPosition) : "";
    }

    /**
     * A drill-set group with a null or empty name is shown under the localized system-hierarchy
     * label; groups of other types keep their name as is, even if empty.
     */
    public String getGroupName(int index, Context context) {
        String groupName = getGroup(index);
        if ((groupName == null || groupName.isEmpty()) && isDrillSetGroup(index)) {
            if (defaultSetName == null) {
                defaultSetName = context.getResources().getString(R.string.DRILL_SYSTEM_HIERARCHY);
            }
            groupName = defaultSetName;
        }

        return groupName;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Counts groups only; a list with groups that have no children is not empty.
     */
    public boolean isEmpty() {
        return getGroupCount() == 0;
    }

    /**
     * The type methods pass through to the controller so the list keeps separate recycle pools
     * that match the controller's types.
     */
    @Override
    public int getGroupType(int groupPosition) {
        return drillTreeController == null ? super.getGroupType(groupPosition) : drillTreeController.getGroupType(groupPosition);
    }

    @Override
    public int getGroupTypeCount() {
        return drillTreeController == null ? super.getGroupTypeCount() : drillTreeController.getGroupTypeCount();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return drillTreeController == null ? super.getChildType(groupPosition, childPosition) : drillTreeController.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount() {
        return drillTreeController == null ? super.getChildTypeCount() : drillTreeController.getChildTypeCount();
    }

    public boolean isDrillSetGroup(int index) {
        return getGroupType(index) == DrillTreeController.GROUP_DRILL_SET;
    }

    /**
     * The system hierarchy is a drill-set group with no name; only such groups show drill-type
     * icons on their in-set children.
     */
    public boolean isSystemHierarchyGroup(int index) {
        boolean isSystemSet = false;
        String groupName = getGroup(index);
        if ((groupName == null || groupName.isEmpty()) && isDrillSetGroup(index)) {
            isSystemSet = true;
        }

        return isSystemSet;
    }

    /**
     * Also copied into each child's text view enabled state, so offline children look disabled.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return online;
    }

    /**
     * The five placeholder group types all share the empty dummy layout.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = null;
        switch (getGroupType(groupPosition)) {
            case DrillTreeController.GROUP_DRILL_UP_PLACE_HOLDER:
            case DrillTreeController.GROUP_DRILL_DOWN_PLACE_HOLDER:
            case DrillTreeController.GROUP_DRILL_TEMPLATE_PLACE_HOLDER:
            case DrillTreeController.GROUP_DRILL_ACROSS_PLACE_HOLDER:
            case DrillTreeController.GROUP_DRILL_OTHERS_PLACE_HOLDER:
                view = getDummyGroupView(groupPosition, isExpanded, convertView, parent);
                break;

            case DrillTreeController.GROUP_DRILL_SET:
                view = getGroupViewForDrillSet(groupPosition, isExpanded, convertView, parent);
                break;
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;
        switch (getChildType(groupPosition, childPosition)) {
            case DrillTreeController.CHILD_DRILL_PATH_IN_SET:
                view = getChildViewForDrillPathInSet(groupPosition, childPosition, isLastChild, convertView, parent);
                break;

            case DrillTreeController.CHILD_DRILL_PATH_NOT_IN_SET:
                view = getChildViewForDrillPathNotInSet(groupPosition, childPosition, isLastChild, convertView, parent);
                break;
        }

        return view;
    }

    /**
     * The id check confirms a recycled view came from this layout before reusing it; otherwise a
     * fresh one is inflated.
     */
    private View getDummyGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.findViewById(R.id.drill_anywhere_dummy_group) == null) {
            Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(R.layout.drill_anywhere_group_dummy, parent, false);
        }
        return convertView;
    }

    private View getGroupViewForSeparator(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (drillTreeController.getDrillPathCountNotInSet() == 0) {
            view = getDummyGroupView(groupPosition, isExpanded, convertView, parent);
        } else if (convertView == null || convertView.findViewById(R.id.drill_anywhere_separator_group) == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drill_anywhere_group_separator_item, parent, false);
        } else {
            view = convertView;
        }

        return view;
    }

    private View getGroupViewForDrillSet(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null || convertView.findViewById(R.id.drill_anywhere_set_group) == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drill_anywhere_group_set, parent, false);
        }

        // Group rows use the not-in-set rule: they get the extra indent only when some path
        // outside a set shows an icon.
        setPaddingForConvertView(convertView, false, groupPosition, false);

        TextView textView = (TextView) convertView.findViewById(R.id.drill_set_text_view);
        if (textView != null) {
            textView.setText(getGroupName(groupPosition, context));
            // Selected state mirrors expansion so the layout can style an open group differently.
            textView.setSelected(isExpanded);
        }

        ImageView expandIndicator = (ImageView) convertView.findViewById(R.id.drill_group_indicator);
        expandIndicator.animate().cancel();

        if (expandIndicator != null) {
            // The marked group has just expanded: start from 0 degrees and post the turn to 180 so
            // the reset rotation is applied before the animation starts.
            if ((isExpanded && expandAnimationGroup == groupPosition)) {
                // Drops any pending expand so only the latest target is queued.
                parent.removeCallbacks(expandRunnable);
                expandIndicator.setRotation(0);
                expandRunnable.expandIndicator = expandIndicator;
                expandRunnable.groupPosition = groupPosition;
                parent.post(expandRunnable);
            } else if (!isExpanded && collapseAnimationGroup == groupPosition) {
                parent.removeCallbacks(collapseRunnable);
                expandIndicator.setRotation(180);
                collapseRunnable.expandIndicator = expandIndicator;
                collapseRunnable.groupPosition = groupPosition;
                parent.post(collapseRunnable);
            } else {
                // No animation pending for this group, so the indicator is set straight to its
                // final pose.
                expandIndicator.setRotation(isExpanded ? 180 : 0);
            }

            expandIndicator.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Returns true only when this row has no icon of its own but others in its scope do, so its
     * text needs shifting by the icon's width. Outside a set the scope is all not-in-set paths;
     * inside a set it is the group, and only for the system hierarchy. The initial true is
     * overwritten in both branches.
     */
    private boolean needAlignRightForIndicator(boolean hasIndicator, int groupPosition, boolean isInSet) {
        boolean alignRight = true;
        if (!isInSet) {
            alignRight = !hasIndicator && drillTreeController != null && drillTreeController.hasDownUpOrTemplateDrillNotInSet();
        } else {
            alignRight = !hasIndicator && isSystemHierarchyGroup(groupPosition) && drillTreeController != null && drillTreeController.groupHasDownUpOrTemplateDrill(groupPosition);
        }
        return alignRight;
    }

    private void setIndicatorsVisibility(View convertView, final ImageView upIndicator, final ImageView templateIndicator, RWDrillPath drillPath, final int groupPosition, final boolean isChildInSet) {
        if (upIndicator != null && templateIndicator != null) {
            // A null path is treated as DssDrillOthers, so it shows no icon.
            RWDrillPath.EnumDSSDrillType drillType = drillPath == null ? RWDrillPath.EnumDSSDrillType.DssDrillOthers : drillPath.getDrillType();
            switch (drillType) {
                // Down and up share one image: 180 degrees for down, 0 for up.
                case DssDrillDown:
                    upIndicator.setRotation(180);
                    upIndicator.setVisibility(View.VISIBLE);
                    templateIndicator.setVisibility(View.GONE);
                    setPaddingForConvertView(convertView, true, groupPosition, isChildInSet);
                    break;

                case DssDrillUp:
                    upIndicator.setRotation(0);
                    upIndicator.setVisibility(View.VISIBLE);
                    templateIndicator.setVisibility(View.GONE);
                    setPaddingForConvertView(convertView, true, groupPosition, isChildInSet);
                    break;

                case DssDrillTemplate:
                    upIndicator.setVisibility(View.GONE);
                    templateIndicator.setVisibility(View.VISIBLE);
                    setPaddingForConvertView(convertView, true, groupPosition, isChildInSet);
                    break;

                // Any other drill type shows neither icon and takes the alignment padding instead.
                default:
                    upIndicator.setVisibility(View.GONE);
                    templateIndicator.setVisibility(View.GONE);
                    setPaddingForConvertView(convertView, false, groupPosition, isChildInSet);
                    break;
            }
        }
    }

    private View getChildViewForDrillPathInSet(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Context context;
        if (convertView == null || convertView.findViewById(R.id.drill_path_in_set_text_view) == null) {
            context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(R.layout.drill_anywhere_child_drill_in_set, parent, false);
        }

        final ImageView upIndicator = (ImageView) convertView.findViewById(R.id.drill_path_up);
        ImageView templateIndicator = (ImageView) convertView.findViewById(R.id.drill_path_template);
        if (upIndicator != null && templateIndicator != null) {
            // Only the system hierarchy group shows drill-type icons; other sets hide both icons
            // and pad as if the row has none.
            if (isSystemHierarchyGroup(groupPosition)) {
                RWDrillPath drillPath = drillTreeController.getDrillPath(groupPosition, childPosition);
                setIndicatorsVisibility(convertView,  upIndicator, templateIndicator, drillPath, groupPosition, true);
            } else {
                setPaddingForConvertView(convertView, false, groupPosition, true);
                upIndicator.setVisibility(View.GONE);
                templateIndicator.setVisibility(View.GONE);
            }
        }

        TextView textView = (TextView) convertView.findViewById(R.id.drill_path_in_set_text_view);
        textView.setText(getChild(groupPosition, childPosition));
        textView.setEnabled(isChildSelectable(groupPosition, childPosition));

        return convertView;
    }

    private View getChildViewForDrillPathNotInSet(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Context context;
        if (convertView == null || convertView.findViewById(R.id.drill_path_not_in_set) == null) {
            context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(R.layout.drill_anywhere_child_drill_not_int_set, parent, false);
        }

        final ImageView upIndicator = (ImageView) convertView.findViewById(R.id.drill_group_up);
        ImageView templateIndicator = (ImageView) convertView.findViewById(R.id.drill_group_template);
        if (upIndicator != null && templateIndicator != null) {
            RWDrillPath drillPath = drillTreeController.getDrillPath(groupPosition, childPosition);
            setIndicatorsVisibility(convertView,  upIndicator, templateIndicator, drillPath, groupPosition, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.drill_path_not_in_set_text_view);
        textView.setText(getChild(groupPosition, childPosition));
        textView.setEnabled(isChildSelectable(groupPosition, childPosition));

        return convertView;
    }

    private View getChildViewForSeparator(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.findViewById(R.id.drill_anywhere_separator_child) == null) {
            Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(R.layout.drill_anywhere_child_separator, parent, false);
        }

        return convertView;
    }

    /**
     * Width of the drill icon plus the trailing gap, in pixels. Example: a 24-pixel bitmap with 20
     * dp converting to 40 pixels gives 64.
     */
    private int getIndicatorPadding(View view) {
        if (indicatorWidth == -1) {
            // Set to 0 before reading so that a missing bitmap leaves 0 cached and is not looked
            // up again.
            indicatorWidth = 0;
            Drawable drawable = view.getResources().getDrawable(R.drawable.mstr_drill_down_up);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                indicatorWidth = bitmap.getWidth();
            }
        }

        return indicatorWidth + FormatUtils.dpsToPixelsInt(INDICATOR_RIGHT_PADDING, view.getContext());
    }

    /**
     * Only the left padding changes. Example for an in-set child with no icon in the system
     * hierarchy group, where that group and the not-in-set paths both have icons: 70 dp, plus one
     * indicator padding for the not-in-set alignment, plus another for the group alignment. A
     * not-in-set child with a down icon gets just 16 dp.
     */
    private void setPaddingForConvertView(View convertView, boolean hasIndicator, int groupPosition, boolean isChildInSet) {
        if (convertView != null) {
            int leftPadding;

            if (isChildInSet) {
                leftPadding = FormatUtils.dpsToPixelsInt(CONVERT_VIEW_IN_SET_LEFT_PADDING, convertView.getContext());
                // In-set children also take the not-in-set indent that group rows take, so they
                // keep their offset under the shifted group text.
                if (needAlignRightForIndicator(false, groupPosition, false)) {
                    leftPadding = leftPadding + getIndicatorPadding(convertView);
                }
            } else {
                leftPadding = FormatUtils.dpsToPixelsInt(CONVERT_VIEW_NOT_IN_SET_LEFT_PADDING, convertView.getContext());
            }

            if (needAlignRightForIndicator(hasIndicator, groupPosition, isChildInSet)) {
                leftPadding = leftPadding + getIndicatorPadding(convertView);
            }

            convertView.setPadding(leftPadding, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
        }
    }

    /**
     * Null when there is no controller.
     */
    public RWDrillPath getDrillPath(int groupPosition, int childPosition) {
        return drillTreeController == null ? null : drillTreeController.getDrillPath(groupPosition, childPosition);
    }

    public boolean getOnline() {
        return online;
    }

    /**
     * Rows reflect the new value only when the list rebinds them.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }
}
