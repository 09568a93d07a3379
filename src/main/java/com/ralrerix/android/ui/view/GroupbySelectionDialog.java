/*
 * Shows a slide-down panel for picking one element in each group-by level. The panel uses one
 * expandable list on phones and one list column per group on tablets, and a
 * GroupbyViewerController supplies all the data. showDialog attaches the panel to a parent frame,
 * sizes it, and can slide it in. It then expands and scrolls the lists to the current selections
 * and marks the panel ready, which lets scroll callbacks start fetching more elements. A selection
 * change fetches the affected groups and refreshes the lists. dismissDialog removes the panel and,
 * when asked, sends the selection through the manipulate delegate.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.Utils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.adapter.GroupbyExpandableListAdapter;
import com.ralrerix.android.ui.adapter.GroupbyListAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GroupbyViewerController;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Overlay that covers its parent below the action bar; the shaded content sits in contentWrapper,
 * and touches on the rest of the overlay close the panel.
 */
public class GroupbySelectionDialog extends RelativeLayout implements View.OnClickListener,
        GroupbyExpandableListAdapter.DataUpdateDelegate, GroupbyExpandableListView.ListScrollListener {

    /**
     * Host activity, used for resources, the action bar height, the inflater and the tablet flag.
     */
    DocumentViewerActivity docActivity;
    /**
     * Marker for showGroupByIndex meaning every group is shown; any other value is the index of
     * the single group to show.
     */
    public static final int SHOW_ALL = -1;
    public static final String SEPERATOR = "\u001F";
    /**
     * Starts as SHOW_ALL, so the constructor's tablet column widths are computed for all groups;
     * only showDialog changes it.
     */
    int showGroupByIndex = SHOW_ALL;

    /**
     * Set before the first layout in showDialog and cleared as soon as dismissal starts, before
     * the exit animation ends.
     */
    boolean isShowing = false;
    /**
     * When true the panel never animates, is centred instead of edge-aligned, and may drop the
     * action bar margin in full-screen mode.
     */
    boolean isOpenedByUrlAPI = false;
    /**
     * Scroll callbacks ignore events until this is true, which happens only after showDialog's
     * runnable has expanded and positioned the lists; dismissal clears it at once.
     */
    boolean dialogReady = false;

    /**
     * Frame the panel was last added to; the dismiss runnable removes the panel from it.
     */
    FrameLayout attachParent;
    /**
     * Inflated phone or tablet layout, added to contentWrapper only on the first show and reused
     * after that.
     */
    RelativeLayout contentView;

    /**
     * Phone-only list; it stays null when the tablet layout is built.
     */
    GroupbyExpandableListView customListViewForPhone;

    GroupbyViewerController groupbyViewerController;

    /**
     * Tablet-only row whose child i is the column for group i.
     */
    TableRow tableRowForTablet;
    /**
     * Holds the shadow and the content; this frame is the view that is animated and positioned.
     */
    FrameLayout contentWrapper;
    LinearLayout shadowView;
    /**
     * Tablet list views in group order, so index i matches both group i and child i of
     * tableRowForTablet.
     */
    List<GroupbyListView> tableListCollections;

    /**
     * Receives the final selection when the panel closes with a request.
     */
    Commander.GroupByManipulateDelegate delegate;

    /**
     * The controller must be stored before the init method runs, because the tablet build reads
     * its group count and both builds pass it to the adapters.
     */
    public GroupbySelectionDialog(DocumentViewerActivity activity, GroupbyViewerController aGroupbyViewerController) {
        super(activity);
        contentWrapper = new FrameLayout(activity);
        contentWrapper.setBackgroundColor(Color.TRANSPARENT);
        addView(contentWrapper);

        shadowView = new LinearLayout(activity);
        shadowView.setBackgroundResource(R.drawable.mstr_gb_and_iw_shadow);
        // The overlay itself is fully transparent, so only the wrapper's shadow and content are
        // visible, while the overlay still receives touches outside them.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        contentWrapper.addView(shadowView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.docActivity = activity;

        setGroupbyViewerController(aGroupbyViewerController);
        setManipulateDelegate(aGroupbyViewerController);

        if (isTablet()) {
            initViewsForTablet();
        } else {
            // Phone
            initViewsForPhone();
        }
    }

    /**
     * groupByIndex is SHOW_ALL or the index of the only group to display; iIsOpenedByUrlAPI turns
     * off animation and changes placement.
     */
    public void showDialog(FrameLayout parent, boolean iIsOpenedByUrlAPI, boolean isAnimated, int groupByIndex) {
        attachParent = parent;
        isOpenedByUrlAPI = iIsOpenedByUrlAPI;
        showGroupByIndex = groupByIndex;

        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the panel is detached from any earlier parent first.
        if (this.getParent()!=null) {
            ((ViewGroup)this.getParent()).removeView(this);
        }
        attachParent.addView(this);
        if (contentView.getParent()==null) {
            contentWrapper.addView(contentView);
        }

        if (!isTablet()) {
            // The phone list is limited to the requested group before layout, so the positioning
            // below sees the filtered list.
            customListViewForPhone.showOnlyGroupBy(showGroupByIndex);
        }

        // Positioning is deferred to this runnable, which runs after the slide-in ends or on the
        // next message loop pass, when the lists are attached.
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {

                int listViewHeight = getListViewAvailableHeight();
                if (!isTablet()) {
                    // A collapsible phone list opens with every group closed; otherwise group 0 is
                    // expanded and scrolled to its selected element.
                    if (customListViewForPhone.isGroupCollapsible()) {
                        customListViewForPhone.collapseAllGroups();
                    } else {
                        customListViewForPhone.expandGroup(0);
                        customListViewForPhone.jumpToChildPosition(listViewHeight, 0, getGroupbyViewerController().getGroupSelectedListIndex(0));
                    }
                    customListViewForPhone.setVerticalScrollBarEnabled(false);
                } else {
                    // Each tablet column holds one group at position 0, which is expanded and
                    // scrolled to that column's selected element.
                    for (int i = 0; i < tableListCollections.size(); i++) {
                        GroupbyListView lListView = tableListCollections.get(i);
                        lListView.expandGroup(0);
                        
                        int childPosition = getGroupbyViewerController().getGroupSelectedListIndex(i);
                        lListView.jumpToChildPosition(listViewHeight, 0, childPosition);
                        lListView.setVerticalScrollBarEnabled(false);

                        View child = tableRowForTablet.getChildAt(i);
                        // Visibility is reset first so a column hidden by an earlier single-group
                        // show reappears when shown with SHOW_ALL.
                        child.setVisibility(View.VISIBLE);
                        if(showGroupByIndex != SHOW_ALL && showGroupByIndex != i) {
                            child.setVisibility(View.GONE);
                        }
                    }
                }
                // Scroll-triggered fetches are allowed only from here on, after the jumps above.
                setDialogReady(true);
            }
        };
        // isShowing must be set before updateDialogLayout, which sizes nothing while the panel is
        // hidden.
        isShowing = true;
        updateDialogLayout();
        // Panels opened through the URL API never animate in, even when isAnimated is true.
        if (isAnimated && !isOpenedByUrlAPI) {
            playAnimation(lRunnable, true);
        }
        else {
            this.post(lRunnable);
        }
    }

    /**
     * Does nothing when the panel is not showing; sendRequest true commits the selection through
     * changeGroupbySelection after removal, and false simply closes.
     */
    public void dismissDialog(final boolean sendRequest, boolean isAnimated) {
        if (this.isShowing()) {
            Runnable lRunnable = new Runnable() {
                @Override
                public void run() {
                    attachParent.removeView(GroupbySelectionDialog.this);
                    // The phone list is collapsed again so the next show starts from a closed
                    // state.
                    if (!isTablet() && customListViewForPhone.isGroupCollapsible()) {
                        customListViewForPhone.collapseAllGroups();
                    }
                    if (sendRequest) {
                        changeGroupbySelection();
                    }
                    // onGroupbyDialogDismissed is called on every dismissal, but the action bar
                    // animation runs only for panels not opened through the URL API.
                    if (!isOpenedByUrlAPI) {
                        getGroupbyViewerController().addActionBarAnimationIfNeed();
                    }
                    getGroupbyViewerController().onGroupbyDialogDismissed();
                }
            };
            if (isAnimated && !isOpenedByUrlAPI) {
                playAnimation(lRunnable, false);
            }
            else {
                this.post(lRunnable);
            }
            // Both flags are cleared before the runnable runs, so a second dismiss during the
            // slide-out is ignored and scroll fetches stop at once.
            isShowing = false;
            setDialogReady(false);
        }
    }

    /**
     * Sizes the content for the current device layout and makes the overlay fill its parent.
     * requestLayout runs even when the panel is hidden.
     */
    public void updateDialogLayout() {
        if (isShowing) {
            if (isTablet()) {
                updateDialogLayoutForTablet();
            } else {
                updateDialogLayoutForPhone();
            }
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The action bar margin is skipped only when the panel was opened through the URL API
            // and the controller is in full-screen mode.
            if (!isOpenedByUrlAPI || !getGroupbyViewerController().isFullScreenMode()) {
                lParams.topMargin=  Utils.getActionBarHeight(docActivity);
            }
            setLayoutParams(lParams);
        }
        this.requestLayout();
    }

    /**
     * Slides contentWrapper by its own height: entering moves from one height above (Y -1.0) down
     * to rest, and exiting does the reverse.
     */
    private void playAnimation(Runnable completionRunnable, boolean isEnter) {
        TranslateAnimation animation = null;
        if (isEnter) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        }
        animation.setDuration(docActivity.getResources().getInteger(android.R.integer.config_shortAnimTime));
        // fillAfter keeps the final transform, so the exited panel stays off-screen until the
        // completion runnable removes it.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The completion step is posted to this view's queue rather than run inside the
                // animation callback.
                if (completionRunnable != null) {
                    GroupbySelectionDialog.this.post(completionRunnable);
                }
            }
        });

        contentWrapper.startAnimation(animation);
    }

    /**
     * ACTION_DOWN is claimed so that the matching ACTION_UP is delivered here, and that UP closes
     * the panel with animation and without sending a request.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean lParent = super.onTouchEvent(event);
        boolean lThis = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lThis = true;
            break;
        case MotionEvent.ACTION_UP:
            dismissDialog(false, true);
            lThis = true;
            break;
        }
        // Other actions return whatever the base RelativeLayout handling returned.
        return (lParent || lThis)? true : false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both done buttons close the panel and commit the selection.
        if (id == R.id.groupby_button_phone || id == R.id.groupby_button_tablet) {
            dismissDialog(true, true);
        }
    }

    // =====================================================================================
    //
    // Override DataUpdateDelegate Method
    //
    // =====================================================================================
    @Override
    public void onUserSelectionChanged(final int groupPosition, int selectedChild) {
        // Adapters call this when the user picks an element in group groupPosition. The lists are
        // redrawn at once, and the runnable refreshes them again after the controller has fetched
        // the changed groups.
        final GroupbyViewerController controller = getGroupbyViewerController();
        if (controller!=null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isTablet()) {
                        // Only the changed column and the ones after it are refreshed. For
                        // example, with four columns and groupPosition 1, columns 1 to 3 are
                        // refreshed and columns 2 and 3 jump to their new selections, while column
                        // 1 keeps its scroll.
                        for (int i = groupPosition; i < tableListCollections.size(); i++) {
                            GroupbyListView lListView = tableListCollections.get(i);
                            ((BaseExpandableListAdapter)lListView.getExpandableListAdapter()).notifyDataSetChanged();
                            lListView.onDataChanged(i);
                            int listViewHeight= getListViewAvailableHeight();
                            if (i > groupPosition){
                                int childPosition = getGroupbyViewerController().getGroupSelectedListIndex(i);
                                lListView.jumpToChildPosition(listViewHeight, 0, childPosition);
                                lListView.setVerticalScrollBarEnabled(false);
                            }
                        }
                    }
                    else {
                        ((BaseExpandableListAdapter)customListViewForPhone.getExpandableListAdapter()).notifyDataSetChanged();
                        customListViewForPhone.onDataChanged(groupPosition);
                    }
                }

            };
            // Immediate redraw so the pick is visible before the fetch completes.
            notifyDataSetChange();
            controller.fetchChangedGroupbyElements(groupPosition, runnable);
        }
    }

    /**
     * Called when a list hits its first loaded element; earlier elements are fetched and
     * prepended. The first visible position and child count are saved beforehand so the view can
     * shift by the number of added items: with position 3 and 50 children growing to 70, it jumps
     * to 23 and the same element stays in view.
     */
    @Override
    public void onViewScrolltoTopChild(GroupbyExpandableListView listView, final int groupPosition) {
        final GroupbyViewerController lController = getGroupbyViewerController();
        if (lController!=null && isDialogReady()) {
            final int oldPosition = listView.getFirstVisiblePosition();
            final int oldCount = listView.getExpandableListAdapter().getChildrenCount(groupPosition);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isTablet()) {
                        // On tablets groupPosition is the column index and the jump uses group 0;
                        // on phones the jump uses groupPosition itself.
                        GroupbyListView lListView = tableListCollections.get(groupPosition);
                        BaseExpandableListAdapter adapter = ((BaseExpandableListAdapter)lListView.getExpandableListAdapter());
                        adapter.notifyDataSetChanged();
                        int newCount = adapter.getChildrenCount(groupPosition);
                        int newPosition = (oldPosition + newCount)-oldCount;
                        lListView.jumpToChildPosition(getListViewAvailableHeight(), 0, newPosition);
                    } else {
                        BaseExpandableListAdapter adapter = ((BaseExpandableListAdapter)customListViewForPhone.getExpandableListAdapter());
                        adapter.notifyDataSetChanged();
                        int newCount = adapter.getChildrenCount(groupPosition);
                        int newPosition = (oldPosition + newCount)-oldCount;
                        customListViewForPhone.jumpToChildPosition(getListViewAvailableHeight(), groupPosition, newPosition);
                    }
                }
            };
            // true selects the top-of-list fetch direction; the bottom handler passes false.
            getGroupbyViewerController().fetchOneLevelGroupbyDataIncrementally(groupPosition, true, runnable);
        }
    }

    /**
     * Called when a list reaches its last loaded element; the fetched elements come after the
     * visible ones, so a plain refresh without repositioning follows.
     */
    @Override
    public void onViewScrolltoBottomChild(GroupbyExpandableListView listView, final int groupPosition) {
        if (getGroupbyViewerController()!=null && isDialogReady()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChange();
                }
            };
            getGroupbyViewerController().fetchOneLevelGroupbyDataIncrementally(groupPosition, false, runnable);
        }
    }

    /**
     * Refreshes every adapter and redraws title headers; on phones the title is updated only when
     * the list is not collapsible.
     */
    public void notifyDataSetChange() {
        if (isTablet()) {
            for (int i = 0; i < tableListCollections.size(); i++) {
                GroupbyListView lListView = tableListCollections.get(i);
                ((BaseExpandableListAdapter)lListView.getExpandableListAdapter()).notifyDataSetChanged();
                lListView.updateTitleGroupView(i);
            }
        }
        else {
            ((BaseExpandableListAdapter)customListViewForPhone.getExpandableListAdapter()).notifyDataSetChanged();
            if (!customListViewForPhone.isGroupCollapsible()) {
                customListViewForPhone.updateTitleGroupView(0);
            }
        }
    }


    // =====================================================================================
    //
    // Phone
    //
    // =====================================================================================
    private void initViewsForPhone() {
        // Inflated with no root, so the content's size is set later by updateDialogLayoutForPhone.
        LayoutInflater infalInflater = (LayoutInflater) docActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = (RelativeLayout) infalInflater.inflate(R.layout.groupby_dialog_view_phone, null);

        customListViewForPhone = (GroupbyExpandableListView)contentView.findViewById(R.id.groupby_list_phone);

        customListViewForPhone.init(docActivity, contentView);
        GroupbyExpandableListAdapter lAdapter = new GroupbyExpandableListAdapter(docActivity, groupbyViewerController);
        // The panel listens to both the adapter (selection changes) and the list (edge scrolling)
        // for the single phone list.
        lAdapter.setDataUpdateDelegate(this);
        customListViewForPhone.setAdapter(lAdapter);
        customListViewForPhone.setListScrollListener(this);

        View button = contentView.findViewById(R.id.groupby_button_phone);
        button.setOnClickListener(this);
    }

    /**
     * Content width is the available document width less padding on both sides, and height is the
     * available height less the action bar. The wrapper grows by the shadow on each side. Outside
     * the URL API, with width 1080, padding 16 and left shadow 4, the content is 1048 wide, the
     * wrapper margin is 12 and the content starts at 16.
     */
    public void updateDialogLayoutForPhone() {
        int actionbarHeight = docActivity.getActionBar().getHeight();

        int padding = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_padding);
        int width = Utils.getDocumentAvailableWidth(docActivity) - padding * 2;
        int height = Utils.getDocumentAvailableHeight(docActivity) - actionbarHeight;

        Rect shadowPaddings = getShadowPaddings();

        //Update the layout: set proper dimensions and offset it inside the shadow
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(width, height);
        lParams.leftMargin = shadowPaddings.left;
        lParams.topMargin = shadowPaddings.top;
        contentWrapper.updateViewLayout(contentView, lParams);

        int shadowWidth = shadowPaddings.left + width + shadowPaddings.right;
        int shadowHeight = shadowPaddings.top + height + shadowPaddings.bottom;
        RelativeLayout.LayoutParams lWrapperParams = new RelativeLayout.LayoutParams(shadowWidth, shadowHeight);

        if (isOpenedByUrlAPI) {
            // URL API panels are centred in the document area.
            lWrapperParams.leftMargin = (Utils.getDocumentAvailableWidth(docActivity) - shadowWidth) / 2;
            lWrapperParams.topMargin = (Utils.getDocumentAvailableHeight(docActivity, true) - shadowHeight) / 2;
        } else {
            lWrapperParams.leftMargin = padding - shadowPaddings.left;
            lWrapperParams.topMargin = 0;
        }
        this.updateViewLayout(contentWrapper, lWrapperParams);
    }

    // =====================================================================================
    //
    // Tablet
    //
    // =====================================================================================
    private void initViewsForTablet() {
        // Builds one column per controller group, each with its own adapter bound to that group
        // index.
        LayoutInflater infalInflater = (LayoutInflater) docActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = (RelativeLayout) infalInflater.inflate(R.layout.groupby_dialog_view_tablet, null);

        tableRowForTablet = (TableRow)contentView.findViewById(R.id.groupby_table_row);
        RelativeLayout lColumnView;

        GroupbyViewerController lController = getGroupbyViewerController();
        final int lColumnCount = lController.getGroupsCount();
        tableListCollections = new ArrayList<GroupbyListView>(lColumnCount);
        for (int i = 0; i < lColumnCount; i++) {
            lColumnView = (RelativeLayout) infalInflater.inflate(R.layout.groupby_dialog_table_column, tableRowForTablet, false);
            final GroupbyListView lListView = (GroupbyListView) lColumnView.findViewById(R.id.groupby_list_tablet);
            lListView.init(docActivity, lColumnView, i);
            GroupbyListAdapter lAdapter = new GroupbyListAdapter(docActivity, lController, i);
            lAdapter.setDataUpdateDelegate(this);
            lListView.setAdapter(lAdapter);

            final int index = i;
            // Each column's listener replaces the group position reported by its list with the
            // column index, so the shared handlers address the right column.
            GroupbyExpandableListView.ListScrollListener listScrollListener = new GroupbyExpandableListView.ListScrollListener() {

                @Override
                public void onViewScrolltoTopChild(GroupbyExpandableListView listView, int groupPosition) {
                    GroupbySelectionDialog.this.onViewScrolltoTopChild(listView, index);
                }

                @Override
                public void onViewScrolltoBottomChild(GroupbyExpandableListView listView, int groupPosition) {
                    GroupbySelectionDialog.this.onViewScrolltoBottomChild(listView, index);
                }

            };

            lListView.setListScrollListener(listScrollListener);

            tableListCollections.add(lListView);

            int padding = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_padding);
            int deviceAvailableWidth = Utils.getDocumentAvailableWidth(docActivity) - padding * 2;

            int minColumnWidth = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_column_min_width);
            int maxColumnWidth = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_column_max_width);
            // showGroupByIndex is still SHOW_ALL here, so this divides by the full group count;
            // updateDialogLayoutForTablet recomputes widths when the panel is shown.
            int fitWidth = deviceAvailableWidth / getGroupsCount();

            // Clamps the even share to the minimum and maximum column widths: for example, 1200
            // across 3 groups gives 400, which a maximum of 320 caps to 320.
            int i1 = fitWidth >= maxColumnWidth ? maxColumnWidth : (fitWidth <= minColumnWidth ? minColumnWidth : fitWidth);
            TableRow.LayoutParams lColumnParams = new TableRow.LayoutParams(i1, LayoutParams.MATCH_PARENT);
            lColumnView.setLayoutParams(lColumnParams);

            // The last column hides its divider so no line trails the final list.
            if (i == lColumnCount - 1) {
                View divider = lColumnView.findViewById(R.id.groupby_column_divider);
                divider.setVisibility(View.GONE);
            }
            tableRowForTablet.addView(lColumnView, i);
        }

        View button = contentView.findViewById(R.id.groupby_button_tablet);
        button.setOnClickListener(this);
    }

    /**
     * Gives every column the same width, including columns hidden by a single-group show.
     */
    private void updateColumnWidth(int width) {
        for (int i = 0; i < tableRowForTablet.getChildCount(); i++) {
            View child = tableRowForTablet.getChildAt(i);
            TableRow.LayoutParams lParams = new TableRow.LayoutParams(width, LayoutParams.MATCH_PARENT);
            tableRowForTablet.updateViewLayout(child, lParams);
        }
    }

    /**
     * A single-group show counts as one column for width calculations.
     */
    private int getGroupsCount() {
        return showGroupByIndex != SHOW_ALL ? 1 : getGroupbyViewerController().getGroupsCount();
    }

    /**
     * Sizes the tablet content from clamped column widths. Outside the URL API the panel is
     * right-aligned, so the content's right edge sits one padding from the document's right edge.
     */
    public void updateDialogLayoutForTablet() {
        int actionbarHeight = docActivity.getActionBar().getHeight();

        int padding = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_padding);

        int deviceAvailableWidth = Utils.getDocumentAvailableWidth(docActivity) - padding * 2;

        int minColumnWidth = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_column_min_width);
        int maxColumnWidth = (int)docActivity.getResources().getDimension(R.dimen.groupby_dialog_column_max_width);

        Rect shadowPaddings = getShadowPaddings();

        int fitWidth = deviceAvailableWidth / getGroupsCount();
        int rowWidth = fitWidth >= maxColumnWidth ? maxColumnWidth
                : (fitWidth <= minColumnWidth ? minColumnWidth : fitWidth);


        // Clamping up to the minimum can make the columns wider than the space allows; for
        // example, 600 available across 4 groups gives 150, raised to 200, and 800 is capped to
        // 600.
        int width = Math.min(deviceAvailableWidth, rowWidth * getGroupsCount());
        int height = Utils.getDocumentAvailableHeight(docActivity) - actionbarHeight;

        //Update the layout: set proper dimensions and offset it inside the shadow
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(width, height);
        lParams.leftMargin = shadowPaddings.left;
        lParams.topMargin = shadowPaddings.top;
        contentWrapper.updateViewLayout(contentView, lParams);

        int shadowWidth = shadowPaddings.left + width + shadowPaddings.right;
        int shadowHeight = shadowPaddings.top + height + shadowPaddings.bottom;
        RelativeLayout.LayoutParams lWrapperParams = new RelativeLayout.LayoutParams(shadowWidth, shadowHeight);

        if (isOpenedByUrlAPI) {
            lWrapperParams.leftMargin = (Utils.getDocumentAvailableWidth(docActivity) - shadowWidth) / 2;
            lWrapperParams.topMargin = (Utils.getDocumentAvailableHeight(docActivity, true) - shadowHeight) / 2;
        } else {
            // Content x equals this margin plus the left shadow, that is available width − padding
            // − width, so the content ends one padding from the right edge.
            lWrapperParams.leftMargin = Utils.getDocumentAvailableWidth(docActivity) - (shadowPaddings.left + padding) - width;
            lWrapperParams.topMargin = 0;
        }
        this.updateViewLayout(contentWrapper, lWrapperParams);

        // The columns get their width after the container has been resized.
        updateColumnWidth(rowWidth);
    }

    // =====================================================================================
    //
    // Both Phone and Tablet
    //
    // =====================================================================================

    // Dialog height minus the measured height of the done button.
    private int getListViewAvailableHeight()
    {
        // A fresh copy of the layout is inflated on every call only to measure the done button's
        // natural height; the result is also reduced by one pixel.
        int dialogHeight = Utils.getDocumentAvailableHeight(docActivity, true) - docActivity.getActionBar().getHeight();
        LayoutInflater inflater = docActivity.getLayoutInflater();
        View convertView;
        TextView doneButton;
        if (isTablet())
        {
            convertView = inflater.inflate(R.layout.groupby_dialog_view_tablet, this, false);
            doneButton = (TextView)convertView.findViewById(R.id.groupby_button_tablet);
        }
        else
        {
            convertView = inflater.inflate(R.layout.groupby_dialog_view_phone, this, false);
            doneButton = (TextView)convertView.findViewById(R.id.groupby_button_phone);
        }

        // WRAP_CONTENT with an unspecified measure gives the button its natural size, free of the
        // parent-relative params in the layout file.
        doneButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        doneButton.measure(0, 0);
        return dialogHeight - doneButton.getMeasuredHeight() - 1;
    }

    /**
     * The ready flag is read and written only under this instance's lock.
     */
    private synchronized boolean isDialogReady() {
        return dialogReady;
    }

    private synchronized void setDialogReady(boolean isReady) {
        dialogReady = isReady;
    }

    /**
     * Converts PopoverView's shadow offsets from dp to whole pixels; the Rect fields left, top,
     * right and bottom hold the four paddings, not a rectangle.
     */
    public Rect getShadowPaddings() {
        int leftPadding = Math.round(FormatUtils.dpsToPixels(PopoverView.LEFT_SHADOW_OFFSET, docActivity));
        int rightPadding = Math.round(FormatUtils.dpsToPixels(PopoverView.RIGHT_SHADOW_OFFSET, docActivity));
        int topPadding = Math.round(FormatUtils.dpsToPixels(PopoverView.TOP_SHADOW_OFFSET, docActivity));
        int bottomPadding = Math.round(FormatUtils.dpsToPixels(PopoverView.BOTTOM_SHADOW_OFFSET, docActivity));

        return new Rect(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * The constructor builds only the variant this returns, and later methods touch only that
     * variant's fields, so the answer must match the one given at construction.
     */
    public boolean isTablet() {
        return ((MstrApplication)docActivity.getApplication()).isTablet();
    }

    /**
     * Sends the selection change with no element arguments, true as the third argument, and an
     * event map holding the single DISABLE_INFO_WINDOW_POPING flag.
     */
    public void changeGroupbySelection() {
        HashMap<String, Object> eventInfo = new HashMap<String, Object>();
        eventInfo.put("DISABLE_INFO_WINDOW_POPING", true);
        delegate.onGroupBySelectionChanged(null, null, true, eventInfo);
    }

    public Commander.GroupByManipulateDelegate getManipulateDelegate() {
        return delegate;
    }

    /**
     * The constructor sets this to the controller; replacing it changes where
     * changeGroupbySelection reports.
     */
    public void setManipulateDelegate(Commander.GroupByManipulateDelegate del) {
        this.delegate = del;
    }

    public void setGroupbyViewerController(GroupbyViewerController aGroupbyViewerController) {
        this.groupbyViewerController = aGroupbyViewerController;
    }

    public GroupbyViewerController getGroupbyViewerController() {
        return this.groupbyViewerController;
    }

}
