package com.ralrerix.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.GroupbyExpandableListAdapter;
import com.ralrerix.android.websdk.R;

/**
 * Expandable list of group-by elements that keeps the expanded group pinned
 * as a title view on top of the list
 *
 */
public class GroupbyExpandableListView extends ExpandableListView
                                       implements View.OnClickListener,
                                                  ExpandableListView.OnChildClickListener,
                                                  ExpandableListView.OnGroupClickListener {

    /**
     * Click and scroll behaviour set up below only applies once init has filled in the activity
     * and titleGroupView.
     */
    DocumentViewerActivity docActivity;

    /* Show the group view on the top
     * Phone: the LinearLayout will show the current expanded group
     * 1. this view shows ONLY when needed
     * 2. make the listview scroll properly
     */
    LinearLayout titleGroupView;

    ListScrollListener scrollListener;

    private int groupHeight = -1;
    private int childHeight = -1;

    /**
     * Internal flags passed to setTitleGroupViewVisibility, which maps them to View.GONE or
     * View.VISIBLE.
     */
    final int VISIBILITY_GONE = 1;
    final int VISIBILITY_VISIBLE = 2;

    // Holds the current visible child position
    int preFirstVizPosition = -1;

    /**
     * Log tag shared by both scroll-detection messages below.
     */
    final String TAG = "GroupbySelectionDialog";

    // When expand or collapse a group, after onDataChanged, onScroll will be called.
    // Make sure titleGroupview is not get triggered during the animation.
    boolean isTitleGroupViewAnimated = false;

    public GroupbyExpandableListView(Context context) {
        this(context, null);
    }

    public GroupbyExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public GroupbyExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // All constructors reach this setup, because the one- and two-argument constructors
        // delegate here.
        setOnScrollListener(new OnScrollListener() {

            long oldFirstVisibleItem = -1;
            long oldLastVisibleItem = -1;
            int oldTop = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The pinned header is refreshed before the listener callbacks fire, so listeners
                // see the header for the new position.
                showFakeHeaderIfNeed(firstVisibleItem);
                onDetectedListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

          private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

              // maybe there will be no view cuz of no data
              View view = absListView.getChildAt(0);
              int top = view == null ? 0 : view.getTop();

              // get index of last visible view
              int lastInScreen = firstVisibleItem + visibleItemCount - 1;

              // get index of group/child from a long that contains packed position info
              long firstPackedPositon = getExpandableListPosition(firstVisibleItem);
              long lastPackedPosition = getExpandableListPosition(lastInScreen);

              int firstGroupPosition = ExpandableListView.getPackedPositionGroup(firstPackedPositon);
              int firstChildPosition = ExpandableListView.getPackedPositionChild(firstPackedPositon);
              int lastChildPosition = ExpandableListView.getPackedPositionChild(lastPackedPosition);
              int lastGroupPosition = ExpandableListView.getPackedPositionGroup(lastPackedPosition);

              // scrolled to top child for a group
              if (firstVisibleItem != oldFirstVisibleItem) {
                  // A child position of -1 means the first visible row is a group header, so the
                  // event fires when an expanded group's header reaches the top.
                  if (firstGroupPosition >= 0) {
                      if (firstChildPosition == -1) {
                          if (isGroupExpanded(firstGroupPosition)) {
                              if (scrollListener != null)
                                  scrollListener.onViewScrolltoTopChild((GroupbyExpandableListView) absListView, firstGroupPosition);

                              Log.d(TAG, "Scroll to Group " + firstGroupPosition + " top child ");
                          }
                      }
                  }
              }

              // scrolled to bottom child for a group
              // conditions: must scroll down or forward to go to the bottom child for a group/last child for last group
              if (lastInScreen != oldLastVisibleItem) {
                  ExpandableListAdapter adapter = ((ExpandableListView)absListView).getExpandableListAdapter();

                  // next group header is visible below the expanded group, or the last child of the group is visible
                  if (isGroupExpanded(firstGroupPosition) && lastChildPosition == -1 && lastGroupPosition > firstGroupPosition ||
                          // last child for last group
                          firstGroupPosition == lastGroupPosition && lastChildPosition == adapter.getChildrenCount(firstGroupPosition) - 1) {
                      if (scrollListener != null)
                          scrollListener.onViewScrolltoBottomChild((GroupbyExpandableListView) absListView, firstGroupPosition);

                      Log.d(TAG, "Scroll to Group" + firstGroupPosition + " bottom child ");
                  }

              }

              oldTop = top;
              oldFirstVisibleItem = firstVisibleItem;
              oldLastVisibleItem = lastInScreen;
          }


        });

    }


    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // measure group view to avoid the height is 0 when its first used in click event
        measureGroup();
        measureChild();

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            setVerticalScrollBarEnabled(true);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);

        // Make sure child fake header will be shown only when
        // when child adapter >1
        // expand first group by defult and hide group indicator
        if (!isGroupCollapsible()) {
            // With one group there is nothing to toggle, so it stays expanded and is pinned as the
            // header from the start.
            expandGroup(0);
            setGroupIndicator(null);

            // show 1st group as header
            setTitleGroupViewVisibility(VISIBILITY_VISIBLE, 0);

            preFirstVizPosition = 0;
        }
    }


    public int getChildHeight() {
        // A negative value means not yet measured. It stays -1 while there is no adapter.
        return childHeight < 0 ? measureChild() : childHeight;
    }


    private int measureChild() {
        if (getExpandableListAdapter() != null) {
            // Child (0, 0) serves as the template row, so group 0 must have a child and all
            // children are taken to have the same height.
            View child = getExpandableListAdapter().getChildView(0, 0, false, null, this);
            child.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A measure spec of 0 is UNSPECIFIED in both directions, so this gives the row's
            // natural wrap-content height.
            child.measure(0, 0);
            childHeight = child.getMeasuredHeight();
        }
        return childHeight;
    }

    public int getGroupHeight() {
        return groupHeight < 0 ? measureGroup() : groupHeight;
    }

    private int measureGroup() {
        if (getExpandableListAdapter() != null) {
            // Group 0's view is the template, so all group headers are taken to be the same
            // height.
            View group = getExpandableListAdapter().getGroupView(0, false, null, this);
            group.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            group.measure(0, 0);
            groupHeight = group.getMeasuredHeight();
        }
        return groupHeight;
    }


    /**
     * init the view
     * @param activity
     * @param parentLayout layout holding the title group view
     */
    protected void init(DocumentViewerActivity activity, RelativeLayout parentLayout) {
        docActivity = activity;
        titleGroupView = (LinearLayout)parentLayout.findViewById(R.id.title_group_view_phone);
        titleGroupView.setOnClickListener(this);
        setOnChildClickListener(this);
        setOnGroupClickListener(this);
        setGroupIndicator(null);
        setVerticalScrollBarEnabled(false);
    }


    /**
     * Show the group header while scrolling
     *
     * @param firstVisibleItem
     */
    private void showFakeHeaderIfNeed(int firstVisibleItem) {

        // Simple check if header is needed
        if (!isGroupCollapsible()) return;

        // Skips repeated onScroll calls for the same first row. setAdapter and onGroupClick also
        // write this value.
        if (firstVisibleItem == preFirstVizPosition) return;
        preFirstVizPosition = firstVisibleItem;

        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null) {
            return;
        }

        int groupPosition;
        int groupVisibile = VISIBILITY_GONE;

        // Check if current firstVisibleItem is in expanded group.
        // If so make fake header view visible
        for(groupPosition = adapter.getGroupCount() - 1; groupPosition >= 0; groupPosition--) {
            // Group g's header sits at flat position g only while every earlier group is
            // collapsed. onGroupClick keeps that by collapsing the others first. Example: group 2
            // with 5 children spans flat positions 2 to 7. If nothing matches, the loop leaves
            // groupPosition at -1 and the header is hidden.
            if (isGroupExpanded(groupPosition) &&
                firstVisibleItem >= groupPosition &&
                firstVisibleItem <= groupPosition + adapter.getChildrenCount(groupPosition)) {
                    groupVisibile = VISIBILITY_VISIBLE;
                    break;
             }
        }

        setTitleGroupViewVisibility(groupVisibile, groupPosition);
    }


    /**
     * Set the visibility of the group header and update its content
     * if visibility is changed or group is changed
     * @param visibility the visibility of the group header
     * @param groupPosition position of group
     */
    private void setTitleGroupViewVisibility(int visibility, int groupPosition) {

        int visibility_gone = VISIBILITY_GONE;

        int viewVisibility = (visibility == visibility_gone) ? View.GONE : View.VISIBLE;
        // -1 before any group has been shown, so the first visible request always counts as a
        // group change.
        int tag = titleGroupView.getTag() != null ? (Integer)titleGroupView.getTag() : -1;
        boolean isVisibilityChanged = titleGroupView.getVisibility() != viewVisibility;
        boolean isGroupChanged = tag != groupPosition;

        // only update when visibility or group is changed to avoid unnecessary job
        if (isVisibilityChanged || isGroupChanged) {
            // set visibility
            titleGroupView.setVisibility(viewVisibility);

            // update content
            // important: updateTitleGroupView must be after setVisibility
            updateTitleGroupView(groupPosition);
        }
    }


    /**
     * Update fake group title view with current visible group view
     */
    protected void updateTitleGroupView(int groupPosition) {

        // While hidden, the content and the tag are left alone. This is why the visibility must be
        // set before calling this.
        if (titleGroupView.getVisibility() != View.VISIBLE) {
            return;
        }
        GroupbyExpandableListAdapter adapter = (GroupbyExpandableListAdapter) getExpandableListAdapter();

        // One-shot flag set by onGroupClick just before showing the header. It is cleared on the
        // first update that consumes it.
        if (isTitleGroupViewAnimated) {
            adapter.setExpandAnimationGroupIndex(groupPosition);
            isTitleGroupViewAnimated = false;
        }

        View groupView = adapter.getGroupView(groupPosition, true, null, this);

        // Remove top divider
        View groupTopDivider = groupView.findViewById(R.id.groupby_group_top_divider);
        if (groupTopDivider != null) {
            groupTopDivider.setVisibility(View.GONE);
        }

        // The header holds exactly one group view at a time.
        titleGroupView.removeAllViews();
        titleGroupView.addView(groupView);

        // New layout params are created on every update, sized to the measured group row height.
        RelativeLayout.LayoutParams lParams1 =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getGroupHeight());
        titleGroupView.setLayoutParams(lParams1);
        // Records which group the header shows. It is used to skip redundant updates and by
        // onClick.
        titleGroupView.setTag(groupPosition);

    }

    /**
     * Called while the data is changed
     * @param groupPosition current visible group
     */
    public void onDataChanged(int groupPosition) {

        updateTitleGroupView(groupPosition);
    }

    /**
     * Collapse all of groups
     */
    public boolean collapseAllGroups() {

        // Returns false when there is a single group, because that group is never collapsed.
        boolean ret = false;

        // Nothing to do if client expects it will end up being
        // one visible group
        if (isGroupCollapsible()) {

            for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
                collapseGroup(i);
            }

            ret = true;

            // Group 0 is only a placeholder here. Because the header is hidden, no content update
            // or tagging happens.
            setTitleGroupViewVisibility(VISIBILITY_GONE, 0);
        }

        return ret;

    }


    /**
     * Jump to child visual position.
     * If the group's content does not fill the available height, nothing is moved.
     * If the target child lies in the upper half, jump to the start of the group,
     * otherwise align the target child at the middle of the screen.
     * @param availableHeight display height between top and bottom
     * @param groupPosition target group position
     * @param childPosition target child position
     * @return the list position that was selected, or the first visible position if nothing moved
     */
    public int jumpToChildPosition(int availableHeight, int groupPosition, int childPosition) {

        int selectedChild = getFirstVisiblePosition();

        ExpandableListAdapter adapter = getExpandableListAdapter();

        int groupHeight = getGroupHeight();
        int childHeight = getChildHeight();

        // This estimate treats every other group as collapsed. Example: group 40, child 30, 5
        // groups, target 2 with 10 children gives 40*3 + 30*10 = 420.
        int totalHeight = groupHeight * (adapter.getGroupCount() - groupPosition) +
                          childHeight  * adapter.getChildrenCount(groupPosition);

        if (totalHeight < availableHeight) return selectedChild;

        // to align the selected child to the screen center
        int middleChildHeight = childPosition * childHeight + groupHeight;
        int middleAvailableChildHeight = (int)(availableHeight / 2.0f);
        int base = childPosition;

        // if the selected child is at the upper screen, jump to the start of the group
        if (middleChildHeight <= middleAvailableChildHeight) {

            // skip the top loading view if it is shown
            boolean isTopLoadingViewShowing = ((GroupbyExpandableListAdapter)adapter).needShowTopLoadingView(groupPosition);

            if (isTopLoadingViewShowing) {
                base = 1;
            } else {
                base = 0;
            }

        } else {

            // Number of child rows that fit above the screen centre. Example: available 800 and
            // child 40 gives (800 - 40) / 40 / 2 = 9.5. Child 20 then gives round(10.5) = 11.
            float temp = ((float)availableHeight - childHeight) / childHeight / 2;

            base =  Math.round(base - temp);

            // Keeps the selection from moving above the target group's header.
            if (base <= 0) {
                base = 0;
            }

        }

        // offset by the group rows above the target group
        selectedChild = base + groupPosition;

        // move the selected item to the middle of the visible screen
        setSelection(selectedChild);

        return selectedChild;
    }

    public boolean isGroupCollapsible() {
        return (getExpandableListAdapter() != null && getExpandableListAdapter().getGroupCount() > 1);
    }


    public void showOnlyGroupBy(int groupByIndex) {
        ((GroupbyExpandableListAdapter)getExpandableListAdapter()).showOnlyGroupBy(groupByIndex);
    }

    @Override
    public void onClick(View v) {

        if (isGroupCollapsible()) {
            // Becoming visible through setTitleGroupViewVisibility tags the view with its group,
            // which this reads back.
            int groupPosition = (Integer)titleGroupView.getTag();
            setTitleGroupViewVisibility(VISIBILITY_GONE, groupPosition);
            collapseGroup(groupPosition);
            ((GroupbyExpandableListAdapter)getExpandableListAdapter()).setCollapseAnimationGroupIndex(groupPosition);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        ((GroupbyExpandableListAdapter)getExpandableListAdapter()).onChildClicked(parent, v, groupPosition, childPosition, id);
        // Returning true consumes the click, so ExpandableListView does no default handling.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        // there is only 1 group, disable to toggle
        if (!isGroupCollapsible()) {
            // Consuming the click here stops the single group from being collapsed by the default
            // toggle.
            return true;
        }

        GroupbyExpandableListAdapter adapter = (GroupbyExpandableListAdapter)getExpandableListAdapter();

        // collapse current group and show title group view in list view
        if (isGroupExpanded(groupPosition)) {
            collapseGroup(groupPosition);
            adapter.setCollapseAnimationGroupIndex(groupPosition);

        } else {

            // collapse all groups except current group
            for (int i = 0; i < adapter.getGroupCount(); i++) {

                if (i == groupPosition) continue;

                if (isGroupExpanded(i)) {
                    adapter.setCollapseAnimationGroupIndex(i);
                    collapseGroup(i);
                }
            }

            expandGroup(groupPosition, true);
            adapter.setExpandAnimationGroupIndex(groupPosition);

            int totalHeight = getChildHeight() * adapter.getChildrenCount(groupPosition) +
                              getGroupHeight() * (adapter.getGroupCount() - groupPosition);

            // A short group lets all remaining rows fit in the view, so no pinned header is
            // needed. Group 0 is excluded and always shows it.
            boolean isShortGroup = totalHeight < getHeight() && groupPosition != 0;

            if (isShortGroup) {
                setTitleGroupViewVisibility(VISIBILITY_GONE, groupPosition);

            } else {
                // Must be set before the header is shown, so that updateTitleGroupView passes the
                // expand animation index to the adapter.
                isTitleGroupViewAnimated = true;
                setTitleGroupViewVisibility(VISIBILITY_VISIBLE, groupPosition);
                // scroll to selected elements center
                int height = getHeight();
                int childPosition = adapter.getGroupbyViewerController().getGroupSelectedListIndex(groupPosition);
                int selectedChild = jumpToChildPosition(height, groupPosition, childPosition);
                preFirstVizPosition = selectedChild;
            }

        }

        // The toggle is done by hand above, so the default handling is suppressed.
        return true;
    }

    /**
     * A listener interface for this class, when the ListView scrolls to the bottom of the child of a group, it will call onViewScrolltoBottomChild(), and when the ListView scrolls to the top of the child for a group, it will call onViewScrolltoTopChild()
     *
     */
    public interface ListScrollListener{
        public void onViewScrolltoBottomChild(GroupbyExpandableListView listView, int group);

        public void onViewScrolltoTopChild(GroupbyExpandableListView listView, int group);

    }

    public void setListScrollListener(ListScrollListener scrollListener){
        this.scrollListener = scrollListener;
    }

    public ListScrollListener getListScrollListener() {
        return this.scrollListener;
    }

}
