/*
 * Shows a popover menu for a tapped grid cell, with tabs for info, links and drill paths plus an
 * optional sort control. A caller sets a delegate and calls presentActionMenuFromRectInViewGroup,
 * which reads the cell Bundle, builds the action bar and first shows the info tab. Sizing goes
 * from requestSizeForRowNumber to either putWindow, which tries to place the window right, left,
 * above or below the finger, or adjustWindowHeight, which keeps the current spot. Both end in
 * updateWindowFrame, which adds the views on first use or updates their layout. The isShowing and
 * isAnimating flags, shared by the show and dismiss animations, gate placement updates and
 * repeated dismissals.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.ui.adapter.DrillTreeAdapter;
import com.ralrerix.android.ui.adapter.GridActionMenuInfoListAdapter;
import com.ralrerix.android.ui.adapter.GridActionMenuListAdapter;
import com.ralrerix.android.ui.view.PopoverView;
import com.ralrerix.android.ui.view.grid.GridActionBarView;
import com.ralrerix.android.ui.view.grid.GridActionMenuView;
import com.ralrerix.android.ui.view.grid.GridMagnifyGlassSortView;
import com.ralrerix.android.utils.FormatUtils;
import com.ralrerix.android.websdk.R;

import java.util.List;

/**
 * Acts as the action bar's tab listener, the full-screen container's touch listener and the sort
 * view's delegate, so tab switches, outside taps and sort taps all come back here.
 */
public class GridActionMenuViewController implements
        GridActionBarView.OnGridActionBarSelectedListener, View.OnTouchListener,
        GridMagnifyGlassSortView.GridMagnifyGlassSortViewDelegate {

    /**
     * Tab types are single bits, so a Bundle's tabMask can combine them; a mask of 7 enables info,
     * link and drill.
     */
    public static final int GRID_ACTION_INFO = 1;
    public static final int GRID_ACTION_LINK = 2;
    public static final int GRID_ACTION_TAB_TYPES = 3;
    public static final int GRID_ACTION_DRILL = 4;
    public static final int GRID_ACTION_SORT = 8;

    /**
     * Sort states passed to the sort view and reported back through onOperateActionMenu.
     */
    public static final int GRID_SORT_ASC = 0;
    public static final int GRID_SORT_DESC = 1;
    public static final int GRID_SORT_UNSORTED = -1;

    private Context context;

    /**
     * mBaseView holds the action bar, detail list and sort view; mSuperView is the host the
     * full-screen container is added to.
     */
    private GridActionMenuView mBaseView;
    private ViewGroup mSuperView;

    /**
     * The host's on-screen frame and its size; every placement check measures against this width
     * and height, not the screen.
     */
    private Rect mAvailableRect;
    private int mAvaliableWidth;
    private int mAvaliableHeight;
    private int mWindowWidth;
    private int mWindowMargin;
    private int mRowHeight;
    private int mDefaultListRowHeight;

    /**
     * mContainer fills the host and catches outside taps; it holds mPopoverView, which stacks the
     * shadow background under mBaseView.
     */
    private RelativeLayout mPopoverView;
    private RelativeLayout mPopoverBackground;
    private RelativeLayout mContainer;
    /**
     * Shadow offsets in pixels; mBaseView is inset by them so the background drawable's shadow
     * shows around the content.
     */
    private int mTopPadding;
    private int mBottomPadding;
    private int mLeftPadding;
    private int mRightPadding;
    private int mHorizontalPadding;
    private int mVerticalPadding;

    /**
     * The popover's left and top margins inside the container, and the content size without the
     * shadow padding.
     */
    private int mCurrentX;
    private int mCurrentY;
    private int mCurrentWidth;
    private int mCurrentHeight;

    /**
     * shouldAnimate is never changed here, so show and dismiss always use the 200 ms animations.
     */
    private boolean shouldAnimate = true;
    private boolean isShowing = false;
    private boolean isAnimating = false;

    /**
     * Data read from the cell Bundle; the link and drill fields are refreshed only when their tab
     * bit is set, so they may hold values from an earlier cell.
     */
    private String[] mInfoTitles;
    private String[] mInfoValues;
    private Parcelable[] mInfoImages;
    private String[] mLinkNames;
    private boolean[] mLinkOfflineEnable;
    private List<RWDrillPath> mDrillPaths;

    /**
     * Kept so connectivity changes can update the link list; stays null until the link tab has
     * been shown once.
     */
    private GridActionMenuListAdapter linkAdapter;

    /**
     * Touch point relative to the host's top-left corner, used as the anchor for placement.
     */
    private int mFingerX;
    private int mFingerY;

    private boolean mHasSort;
    private int mCurrentSortType;
    private int mSortRowHeight;
    private GridActionMenuDelegate mDelegate;

    /**
     * Receives lifecycle callbacks in will/did show and dismiss order, the user's chosen action,
     * and the images for the info rows.
     */
    public interface GridActionMenuDelegate {

        public void actionMenuWillShow(GridActionMenuViewController popover);

        public void actionMenuDidShow(GridActionMenuViewController popover);

        public void actionMenuWillDismiss(GridActionMenuViewController popover);

        public void actionMenuDidDismiss(GridActionMenuViewController popover);

        /**
         * op is one of the GRID_ACTION constants; index is a link row, a position in the drill
         * path list, or a sort type for GRID_ACTION_SORT.
         */
        public void onOperateActionMenu(int op, int index);

        /**
         * Entries are cast to Bitmap in updateSizeForImages and are read in step with the info
         * titles.
         */
        public Parcelable[] getImages();
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setDelegate(GridActionMenuDelegate _delegate) {
        this.mDelegate = _delegate;
    }

    /**
     * Builds the containers once; later shows reuse them, which is why dismissal strips their
     * children.
     */
    public GridActionMenuViewController(Context context) {
        this.context = context;
        mContainer = new RelativeLayout(context);
        mContainer.setContentDescription("GridActionMenuContainer");

        mPopoverBackground = new RelativeLayout(context);
        mPopoverBackground.setBackgroundResource(R.drawable.mstr_gb_and_iw_shadow);
        mPopoverBackground.setContentDescription("GridActionMenuPopBkg");

        mPopoverView = new RelativeLayout(context);
        mPopoverView.setContentDescription("GridActionMenuPopView");

        mBaseView = new GridActionMenuView(context);
        mWindowWidth = context.getResources().getDimensionPixelOffset(R.dimen.grid_action_menu_width);
        mWindowMargin = context.getResources().getDimensionPixelOffset(R.dimen.grid_action_menu_width_margin);
        mRowHeight = context.getResources().getDimensionPixelOffset(R.dimen.grid_action_menu_row_height);
        // List rows are the menu row height minus the dividing line, so the image check in
        // updateSizeForImages compares against the usable row height.
        mDefaultListRowHeight = mRowHeight
                - context.getResources().getDimensionPixelOffset(R.dimen.grid_action_menu_row_dividing_line_height);
        mSortRowHeight = context.getResources().getDimensionPixelOffset(R.dimen.grid_action_menu_sort_view_height);

        // Shadow offsets are given in dp by PopoverView and converted to whole pixels here.
        int left = Math.round(FormatUtils.dpsToPixels(
                PopoverView.LEFT_SHADOW_OFFSET, context));
        int right = Math.round(FormatUtils.dpsToPixels(
                PopoverView.RIGHT_SHADOW_OFFSET, context));
        int top = Math.round(FormatUtils.dpsToPixels(
                PopoverView.TOP_SHADOW_OFFSET, context));
        int bottom = Math.round(FormatUtils.dpsToPixels(
                PopoverView.BOTTOM_SHADOW_OFFSET, context));

        mTopPadding = top;
        mBottomPadding = bottom;
        mLeftPadding = left;
        mRightPadding = right;
        // Summed paddings let placement add the whole shadow border in one step.
        mHorizontalPadding = mLeftPadding + mRightPadding;
        mVerticalPadding = mTopPadding + mBottomPadding;

    }

    /**
     * Reads the cell Bundle, rebuilds the action bar for the enabled tabs, measures the host and
     * then lays out the info tab as the first view.
     */
    public void updateInfoAndViews(Bundle bundle) {
        int tabMask = 0;
        // Keys read: tabMask, titles, values, links, linksOfflineEnable, drills, sortType, x and
        // y; the images come from the delegate, not the Bundle.
        if (bundle != null) {
            tabMask = bundle.getInt("tabMask");
            mInfoTitles = bundle.getStringArray("titles");
            mInfoValues = bundle.getStringArray("values");
            if (mDelegate != null) {
                mInfoImages = mDelegate.getImages();
            }

            // Links and drills are read only when their bit is present, for example tabMask 5
            // reads drills but not links.
            if ((tabMask & GridActionMenuViewController.GRID_ACTION_LINK) != 0) {
                mLinkNames = bundle.getStringArray("links");
                mLinkOfflineEnable = bundle.getBooleanArray("linksOfflineEnable");
            }

            if ((tabMask & GridActionMenuViewController.GRID_ACTION_DRILL) != 0) {
                mDrillPaths = (List<RWDrillPath>) bundle.getSerializable("drills");
            }

            // The sort bit does not make a tab; it only adds the sort row under the info list.
            mHasSort = (tabMask & GridActionMenuViewController.GRID_ACTION_SORT) != 0;
            if (mHasSort) {
                this.mCurrentSortType = bundle.getInt("sortType");
            }
        }

        // Counts only bits 0 to 2 (info, link, drill), so a mask of 13 (info, drill, sort) gives 2
        // tabs.
        int tabNumber = 0;
        for (int i = 0; i < 3; i++) {
            if (((1 << i) & tabMask) != 0) {
                tabNumber++;
            }
        }

        GridActionBarView actionBarView = new GridActionBarView(context, tabNumber, tabMask);
        actionBarView.setOnGridActionBarSelectedListener(this);

        mBaseView.setActionBar(actionBarView);

        // Needs mSuperView already set and laid out, since its on-screen location and size are
        // read here.
        mAvailableRect = getFrameForView(mSuperView);

        mAvaliableWidth = mAvailableRect.width();
        mAvaliableHeight = mAvailableRect.height();

        // x and y are treated as screen coordinates and shifted into the host's space; with the
        // host at screen left 100, x 350 becomes 250.
        this.mFingerX = bundle.getInt("x") - mAvailableRect.left;
        this.mFingerY = bundle.getInt("y") - mAvailableRect.top;

        // Shrinks the window so it fits with a margin on both sides; host width 400, margin 10 and
        // padding 12 give 368, so a 420 wide window becomes 368. The reduced width persists for
        // later shows.
        int maxWidth = mAvaliableWidth - mWindowMargin * 2 - mHorizontalPadding;
        if (maxWidth < mWindowWidth) {
            mWindowWidth = maxWidth;
        }

        // Passing false places the window around the finger instead of keeping a previous
        // position.
        showInfoView(false);
    }

    /**
     * Returns the view's bounds in screen coordinates from its on-screen location and current
     * size.
     */
    public static Rect getFrameForView(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Rect viewRect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
        return viewRect;
    }

    /**
     * The host must be stored before updateInfoAndViews because measuring and adding the container
     * both use it.
     */
    public void presentActionMenuFromRectInViewGroup(ViewGroup group, Bundle gridCellBundle, boolean animated) {
        this.mSuperView = group;
        if (mDelegate != null) {
            mDelegate.actionMenuWillShow(this);
        }
        // The touch listener is attached after layout, so taps on the container dismiss only once
        // the menu is built.
        this.updateInfoAndViews(gridCellBundle);
        mContainer.setOnTouchListener(this);
    }

    // add popover view to some place
    private void addPopoverInRect() {
        // The background fills the popover, and the base view sits over it inset by the shadow
        // offsets.
        RelativeLayout.LayoutParams bkgLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopoverView.addView(mPopoverBackground, bkgLayoutParams);

        RelativeLayout.LayoutParams baseViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        baseViewParams.leftMargin = mLeftPadding;
        baseViewParams.topMargin = mTopPadding;
        baseViewParams.rightMargin = mRightPadding;
        baseViewParams.bottomMargin = mBottomPadding;

        mPopoverView.addView(mBaseView, baseViewParams);

        // The popover's outer size is the content size plus the shadow border, placed by margins
        // at the computed spot.
        RelativeLayout.LayoutParams popLayoutParams = new RelativeLayout.LayoutParams(mCurrentWidth + mHorizontalPadding,
                mCurrentHeight + mVerticalPadding);
        popLayoutParams.leftMargin = mCurrentX;
        popLayoutParams.topMargin = mCurrentY;
        mContainer.addView(mPopoverView, popLayoutParams);
    }

    /**
     * Adds one row to the item count, caps it at the rows that fit, and adds the sort row if
     * present. Host height 800, padding 20, sort 60 and row 40 leave room for 18 rows; 5 items
     * give min(6, 18) rows, so 240 plus 60 is 300.
     */
    private int getExpectedHeight(int rowNumber, boolean hasSortView) {
        int currentAvaliableHeight = mAvaliableHeight - mVerticalPadding;
        if (hasSortView) {
            currentAvaliableHeight = currentAvaliableHeight - mSortRowHeight;
        }
        // Integer division drops a partial row, so the height is always a whole number of rows.
        int actureRowNumber = Math.min(rowNumber + 1, currentAvaliableHeight / mRowHeight);

        int totalHeight = mRowHeight * actureRowNumber;
        if (hasSortView) {
            totalHeight += mSortRowHeight;
        }
        return totalHeight;
    }

    /**
     * Width stays the current window width; fixTop keeps the current position when switching tabs,
     * otherwise the window is placed from the finger.
     */
    private void requestSizeForRowNumber(int rowNumber, boolean hasSortView, boolean fixTop) {

        int height = getExpectedHeight(rowNumber, hasSortView);
        int width = mWindowWidth;
        if (fixTop) {
            adjustWindowHeight(height);
        } else {
            putWindow(width, height);
        }
    }

    /**
     * Keeps x, width and top unless the new bottom plus margin would pass the host; then the
     * window is centred vertically. Host 800, padding 20, height 500 and top 400 give bottom 920,
     * so top becomes (800 - 500 - 20) / 2 = 140.
     */
    private void adjustWindowHeight(int height) {
        int top = mCurrentY;
        int bottom = mCurrentY + height + mVerticalPadding;
        if (bottom + mWindowMargin > mAvaliableHeight) {
            top = (mAvaliableHeight - height - mVerticalPadding) / 2;
        }

        updateWindowFrame(mCurrentWidth, height, mCurrentX, top);
    }

    /**
     * Adds the excess of each image taller than a list row; with rows of 39 and images of 60 and
     * 30, delta is 21.
     */
    private void updateSizeForImages() {
        int delta = 0;
        for (int i = 0; i < mInfoImages.length; i++) {
            Bitmap image = (Bitmap) mInfoImages[i];
            if (image != null) {
                if (image.getHeight() > mDefaultListRowHeight) {
                    delta += (image.getHeight() - mDefaultListRowHeight);
                }
            }
        }

        // Growth goes through putWindow, so a grown info view is placed around the finger again
        // even when the tab switch asked to keep its top.
        if (delta > 0) {
            increaseWindowHeight(delta);
        }
    }

    /**
     * Caps a height at the host height minus the shadow border, so a window never needs more than
     * the full host.
     */
    private int checkHeight(int expectedHeight) {
        int currentAvaliableHeight = mAvaliableHeight - mVerticalPadding;
        if (currentAvaliableHeight >= expectedHeight) {
            return expectedHeight;
        } else {
            return currentAvaliableHeight;
        }
    }

    /**
     * for list images height
     * 
     * @param delta
     */
    private void increaseWindowHeight(int delta) {
        // The added height is capped before placement, so tall images can make the list scroll
        // rather than overflow.
        int newHeight = mCurrentHeight + delta;
        newHeight = checkHeight(newHeight);
        putWindow(mCurrentWidth, newHeight);
    }

    /**
     * Size and placement are settled before the list is set, so the window frame is updated first
     * and the detail view then fills it.
     */
    private void showInfoView(boolean fixTop) {
        this.requestSizeForRowNumber(mInfoTitles.length, mHasSort, fixTop);
        updateSizeForImages();
        ListView listView = new ListView(context);
        GridActionMenuInfoListAdapter adapter = new GridActionMenuInfoListAdapter(context, mInfoTitles, mInfoValues,
                mInfoImages);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.rgb(0xf7, 0xf7, 0xf7));
        mBaseView.setDetailView(listView);
        // The sort view is created with the Bundle's current sort type and reports taps to
        // onTapSort; without sort the slot is cleared so a previous tab's view does not stay.
        if (mHasSort) {
            GridMagnifyGlassSortView sortView = new GridMagnifyGlassSortView(context, this.mCurrentSortType);
            sortView.setDelegate(this);
            mBaseView.setSortView(sortView);
        } else {
            mBaseView.setSortView(null);
        }
    }

    /**
     * Links are sized without a sort row and always keep the current position, since the tab can
     * only be reached after the first show.
     */
    private void showLinkView() {
        this.requestSizeForRowNumber(mLinkNames.length, false, true);
        ListView listView = new ListView(context);
        // The adapter is told the app's online state so it can mark rows by the offline flags; the
        // -1 argument is passed as given.
        linkAdapter = new GridActionMenuListAdapter(context, mLinkNames, mLinkOfflineEnable, -1);
        linkAdapter.setOnline(MstrApplication.getInstance().isAppOnline());
        listView.setAdapter(linkAdapter);
        listView.setBackgroundColor(Color.rgb(0xf7, 0xf7, 0xf7));
        // Only rows the adapter reports as enabled are reported, after which the menu closes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (linkAdapter != null && linkAdapter.isEnabled(position)) {
                    if (mDelegate != null) {
                        mDelegate.onOperateActionMenu(GridActionMenuViewController.GRID_ACTION_LINK, position);
                    }
                    dismissPopover(true);
                }
            }
        });
        mBaseView.setDetailView(listView);
        mBaseView.setSortView(null);
    }

    /**
     * The drill tab lists the drill paths in groups and reports a chosen path by its position in
     * mDrillPaths.
     */
    private void showDrillView() {

        final DrillTreeController drillTreeController = new DrillTreeController(mDrillPaths, false);
        final DrillTreeAdapter adapter = new DrillTreeAdapter(drillTreeController);

        // Asks for at least 6 rows, so a short drill list still gets room for an expanded group; 3
        // groups request 6, 9 groups request 9.
        requestSizeForRowNumber(adapter.getGroupCount() >= 6 ? adapter.getGroupCount() : 6, false, true);

        ExpandableListView listView = new ExpandableListView(context);
        listView.setBackgroundColor(Color.rgb(0xf7, 0xf7, 0xf7));
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        // Allows at most one drill set group open at a time.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Position of the open group, or -1 when none; it lives in this listener, so it resets
            // each time the drill tab is rebuilt.
            int expandGroupPosition = -1;

            @Override
            public boolean onGroupClick(ExpandableListView v, View view, int groupPosition, long id) {
                if (adapter.isDrillSetGroup(groupPosition)) {

                    // Tapping the open group collapses it; tapping another collapses the open one
                    // first, then expands and scrolls to the new one, with the adapter told which
                    // group animates.
                    if (expandGroupPosition == groupPosition) {
                        adapter.setCollapseAnimationGroup(groupPosition);
                        v.collapseGroup(groupPosition);
                        expandGroupPosition = -1;
                    } else {
                        if (expandGroupPosition != -1) {
                            adapter.setCollapseAnimationGroup(expandGroupPosition);
                            v.collapseGroup(expandGroupPosition);
                        }
                        adapter.setExpandAnimationGroup(groupPosition);
                        v.expandGroup(groupPosition, true);
                        v.setSelectedGroup(groupPosition);
                        expandGroupPosition = groupPosition;
                    }
                }

                // Returning true stops the list's own expand handling, so groups that are not
                // drill sets never expand.
                return true;
            }
        });

        // Only selectable children with a path found in mDrillPaths are reported, using that
        // list's index rather than the adapter position.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (adapter.isChildSelectable(groupPosition, childPosition)) {
                    RWDrillPath drillPath = adapter.getDrillPath(groupPosition, childPosition);
                    if (drillPath != null && mDrillPaths.indexOf(drillPath) != -1) {
                        mDelegate.onOperateActionMenu(GRID_ACTION_DRILL, mDrillPaths.indexOf(drillPath));
                        dismissPopover(true);
                    }
                }

                return true;
            }

        });

        mBaseView.setDetailView(listView);
        mBaseView.setSortView(null);
    }

    /**
     * Each tab rebuilds its detail view from scratch; GRID_ACTION_SORT has no tab and falls to the
     * default case.
     */
    @Override
    public void onGridActionBarSelected(GridActionBarView actionBarView, int selectedItemType) {
        switch (selectedItemType) {
        case GridActionMenuViewController.GRID_ACTION_INFO: {
            showInfoView(true);
            break;
        }
        case GridActionMenuViewController.GRID_ACTION_LINK: {
            showLinkView();
            break;
        }
        case GridActionMenuViewController.GRID_ACTION_DRILL: {
            showDrillView();
            break;
        }
        default:
            break;
        }
    }

    /**
     * These four checks test whether the window plus shadow and two margins fits between the
     * finger and that host edge; finger x 100, margin 10, width 300 and padding 12 need 432, which
     * fails on a 400 wide host.
     */
    private boolean canPutRight(int winW) {
        if (mFingerX + mWindowMargin * 2 + winW + mHorizontalPadding > mAvaliableWidth) {
            return false;
        }
        return true;
    }

    private boolean canPutLeft(int winW) {
        if (mFingerX - mWindowMargin * 2 - winW - mHorizontalPadding < 0) {
            return false;
        }
        return true;
    }

    private boolean canPutTop(int winH) {
        if (mFingerY - mWindowMargin * 2 - winH - mVerticalPadding < 0) {
            return false;
        }
        return true;
    }

    private boolean canPutBottom(int winH) {
        if (mFingerY + mWindowMargin * 2 + winH + mVerticalPadding > mAvaliableHeight) {
            return false;
        }
        return true;
    }

    /**
     * Puts the window one margin right of the finger and centred on it vertically, then shifts it
     * back inside the margins.
     */
    private void putRight(int width, int height) {
        int x = mFingerX + mWindowMargin;
        int y = mFingerY - height / 2 - mTopPadding;
        int winR = x + width + mHorizontalPadding;
        int winB = mFingerY + height / 2 + mBottomPadding;
        // Shifts left by the overflow past the right margin; this can move the window over the
        // finger when the host is narrow.
        if (winR + mWindowMargin > mAvaliableWidth) {
            int move = winR + mWindowMargin - mAvaliableWidth;
            winR -= move;
            x -= move;
        }
        // Clamps the top first; finger y 50, height 200, top padding 6 and margin 10 give y = -56,
        // moved down by 66 to 10.
        if (y - mWindowMargin < 0) {
            int move = mWindowMargin - y;
            y += move;
            winB += move;
        } else if (winB + mWindowMargin > mAvaliableHeight) {
            int move = winB + mWindowMargin - mAvaliableHeight;
            winB -= move;
            y -= move;
        }
        updateWindowFrame(width, height, x, y);
    }

    /**
     * Mirror of putRight: the window ends one margin left of the finger and is pushed right if it
     * passes the left margin.
     */
    private void putLeft(int width, int height) {
        int winR = mFingerX - mWindowMargin;
        int y = mFingerY - height / 2 - mTopPadding;
        int x = winR - width - mHorizontalPadding;
        int winB = mFingerY + height / 2 + mBottomPadding;
        if (x - mWindowMargin < 0) {
            int move = mWindowMargin - x;
            x += move;
            winR += move;
        }
        if (y - mWindowMargin < 0) {
            int move = mWindowMargin - y;
            y += move;
            winB += move;
        } else if (winB + mWindowMargin > mAvaliableHeight) {
            int move = winB + mWindowMargin - mAvaliableHeight;
            winB -= move;
            y -= move;
        }
        updateWindowFrame(width, height, x, y);
    }

    /**
     * Puts the window one margin above the finger and centred on it horizontally, then shifts it
     * to respect the top, left and right margins in that order, so the right edge check wins.
     */
    private void putTop(int width, int height) {
        int winB = mFingerY - mWindowMargin;
        int x = mFingerX - width / 2 - mLeftPadding;
        int y = winB - height - mVerticalPadding;
        int winR = mFingerX + width / 2 + mRightPadding;
        if (y - mWindowMargin < 0) {
            int move = mWindowMargin - y;
            y += move;
            winB += move;
        }
        if (x - mWindowMargin < 0) {
            int move = mWindowMargin - x;
            x += move;
            winR += move;
        }
        if (winR + mWindowMargin > mAvaliableWidth) {
            int move = winR + mWindowMargin - mAvaliableWidth;
            winR -= move;
            x -= move;
        }
        updateWindowFrame(width, height, x, y);
    }

    /**
     * Puts the window one margin below the finger, centred horizontally; a bottom overflow moves
     * it up, which may cover the finger.
     */
    private void putBottom(int width, int height) {
        int y = mFingerY + mWindowMargin;
        int x = mFingerX - width / 2 - mLeftPadding;
        int winB = y + height + mVerticalPadding;
        int winR = mFingerX + width / 2 + mRightPadding;
        if (winB + mWindowMargin > mAvaliableHeight) {
            int move = winB + mWindowMargin - mAvaliableHeight;
            winB -= move;
            y -= move;
        }
        if (x - mWindowMargin < 0) {
            int move = mWindowMargin - x;
            x += move;
            winR += move;
        }
        if (winR + mWindowMargin > mAvaliableWidth) {
            int move = winR + mWindowMargin - mAvaliableWidth;
            winR -= move;
            x -= move;
        }
        updateWindowFrame(width, height, x, y);
    }

    /**
     * Stores the frame every time, so a later show or update uses the latest values.
     */
    private void updateWindowFrame(int width, int height, int x, int y) {
        mCurrentX = x;
        mCurrentY = y;
        mCurrentWidth = width;
        mCurrentHeight = height;
        // During an animation only the stored frame changes; the show animation's end applies it
        // through updatePopoverInternal.
        if (!isAnimating) {
            if (!isShowing) {
                showPopoverInternal();
            } else {
                updatePopoverInternal();
            }

        }
    }

    /**
     * Adds the views for the stored frame, then either animates in and marks showing at the end,
     * or marks showing at once.
     */
    private void showPopoverInternal() {
        addPopoverInRect();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSuperView.addView(mContainer, params);

        if (shouldAnimate) {
            AnimatorSet animator = new AnimatorSet();

            // Tablets scale and fade in from 70% around the content size point; other devices
            // slide in from the right host edge.
            if (MstrApplication.getInstance().isTablet()) {
                mPopoverView.setPivotX(mCurrentWidth);
                mPopoverView.setPivotY(mCurrentHeight);
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(mPopoverView, "ScaleX", new float[] { 0.7f, 1f });
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(mPopoverView, "ScaleY", new float[] { 0.7f, 1f });
                ObjectAnimator aniamtorAlpha = ObjectAnimator.ofFloat(mPopoverView, "Alpha", new float[] { 0f, 1f });
                animator.playTogether(aniamtorAlpha, animatorX, animatorY);
            } else {
                // Starting offset host width minus left margin moves the popover's left edge to
                // the host's right edge.
                ObjectAnimator animatorTotal = ObjectAnimator.ofFloat(mPopoverView, "translationX", new float[] {
                        mAvaliableWidth - mCurrentX, 0 });
                animator.play(animatorTotal);
            }

            animator.setDuration(200);

            // isShowing becomes true only here, so updateWindowFrame calls made during the
            // animation are caught up by the layout update.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isShowing = true;
                    isAnimating = false;
                    updatePopoverInternal();
                    if (mDelegate != null) {
                        mDelegate.actionMenuDidShow(GridActionMenuViewController.this);
                    }
                }
            });

            animator.start();

            // Set after start so the flag covers the whole run until the end listener clears it.
            isAnimating = true;
        } else {
            isShowing = true;
            if (mDelegate != null) {
                mDelegate.actionMenuDidShow(GridActionMenuViewController.this);
            }
        }
    }

    /**
     * Reuses the popover's existing layout params, so it only works after addPopoverInRect has
     * added the popover to the container.
     */
    private void updatePopoverInternal() {
        RelativeLayout.LayoutParams popLayoutParams = (RelativeLayout.LayoutParams) mPopoverView.getLayoutParams();
        popLayoutParams.leftMargin = mCurrentX;
        popLayoutParams.topMargin = mCurrentY;
        popLayoutParams.width = mCurrentWidth + mHorizontalPadding;
        popLayoutParams.height = mCurrentHeight + mVerticalPadding;
        mPopoverView.setLayoutParams(popLayoutParams);
    }

    /**
     * Order of preference is right, left, above, below; when none fits the window still goes below
     * and its shift steps keep it inside.
     */
    private void putWindow(int winW, int winH) {
        if (canPutRight(winW)) {
            putRight(winW, winH);
        } else if (canPutLeft(winW)) {
            putLeft(winW, winH);
        } else if (canPutTop(winH)) {
            putTop(winW, winH);
        } else if (canPutBottom(winH)) {
            putBottom(winW, winH);
        } else {
            putBottom(winW, winH);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == mContainer) {
                dismissPopover(true);
            }
        }
        return true;
    }

    public void dismiss() {
        dismissPopover(true);
    }

    /**
     * Children are removed from both containers so the same views can be added again on the next
     * show without an existing parent.
     */
    private void dismissPopoverInternal() {
        mSuperView.removeView(mContainer);
        mContainer.removeAllViews();
        mPopoverView.removeAllViews();
    }

    /**
     * The animated flag is not read; shouldAnimate alone chooses the path.
     */
    private void dismissPopover(boolean animated) {
        // Returns when nothing is shown, or when a dismiss animation is running, since isShowing
        // stays true until that animation ends. A dismiss during the show animation is allowed.
        if ((!isShowing && !isAnimating) || (isShowing && isAnimating)) {
            return;
        }
        if (mDelegate != null) {
            mDelegate.actionMenuWillDismiss(this);
        }
        // Without animation the views are removed at once and the delegate is told right away.
        if (!shouldAnimate) {
            dismissPopoverInternal();
            isShowing = false;
            if (mDelegate != null) {
                mDelegate.actionMenuDidDismiss(GridActionMenuViewController.this);
            }
        } else {
            AnimatorSet animator = new AnimatorSet();

            if (MstrApplication.getInstance().isTablet()) {
                mPopoverView.setPivotX(mCurrentWidth);
                mPopoverView.setPivotY(mCurrentHeight);
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(mPopoverView, "ScaleX", new float[] { 1f, 0.7f });
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(mPopoverView, "ScaleY", new float[] { 1f, 0.7f });
                ObjectAnimator aniamtorAlpha = ObjectAnimator.ofFloat(mPopoverView, "Alpha", new float[] { 1f, 0f });
                animator.playTogether(aniamtorAlpha, animatorX, animatorY);
            } else {
                ObjectAnimator animatorTotal = ObjectAnimator.ofFloat(mPopoverView, "translationX", new float[] { 0,
                        mAvaliableWidth - mCurrentX });
                animator.play(animatorTotal);
            }

            animator.setDuration(200);

            // Views are removed and both flags cleared only after the slide or fade ends, so the
            // popover stays visible while animating out.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dismissPopoverInternal();
                    isShowing = false;
                    isAnimating = false;
                    if (mDelegate != null) {
                        mDelegate.actionMenuDidDismiss(GridActionMenuViewController.this);
                    }
                }
            });

            animator.start();

            isAnimating = true;
        }
    }

    @Override
    public void onTapSort(int sortType) {
        if (mDelegate != null) {
            mDelegate.onOperateActionMenu(GridActionMenuViewController.GRID_ACTION_SORT, sortType);
        }
        dismissPopover(true);
    }

    /**
     * when device rotate, should dismiss.
     */
    public void onDeviceRotate() {
        dismissPopover(true);
    }

    /**
     * Refreshes the link rows' enabled state; does nothing until the link tab has created its
     * adapter.
     */
    public void handleNetworkConnectivityChanged(boolean online) {
        if (this.linkAdapter != null) {
            this.linkAdapter.setOnline(online);
            this.linkAdapter.notifyDataSetChanged();
        }
    }
}
