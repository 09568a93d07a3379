/*
 * Manages a single grid action popover. createView inflates it, addViewToParent attaches it and
 * keeps a reference, and updateGridActionPopover refreshes it when its model or anchor changes.
 * The anchor is converted from screen coordinates into the popover's own coordinates before
 * comparing. Dismissing clears the reference, so isShowing reports false and updates are ignored
 * until a popover is added again. GridActionPopoverModel holds the info title and image, link
 * names, drill paths and sort state shown in the popover.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.model.RWDrillPath;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.websdk.R;

import java.util.List;

public class GridActionPopoverController {

    private GridActionPopover popOver;


    /**
     * Returns null for a null parent. Inflation does not attach the view, so addViewToParent must
     * follow.
     */
    public GridActionPopover createView(ViewGroup parent) {
        if (parent == null) {
            return null;
        }

        GridActionPopover oneView = null;
        oneView = (GridActionPopover)LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_action_popover_view, parent, false);

        return oneView;
    }

    /**
     * Storing the reference is what makes later update, rotation and network calls take effect.
     */
    public void addViewToParent(GridActionPopover popOver, ViewGroup parent) {
        parent.addView(popOver);
        this.popOver = popOver;
    }

    public void updateGridActionPopover(View anchorView, GridActionPopoverModel model, boolean online) {
        if (this.popOver != null && anchorView != null && model != null) {
            Rect anchorArea = this.offsetAnchorViewIntoPopoverCoords(anchorView);

            // Models are compared by identity, so changing fields on the same model object with an
            // unchanged anchor does not refresh the popover.
            if (this.popOver.getModel() != model || !this.popOver.getAnchorArea().equals(anchorArea)) {
                // The old and new anchor areas both go to showHomeView, which receives where the
                // popover was and where it now points.
                Rect oldRect = this.popOver.getAnchorArea();

                this.popOver.setOnlineAndUpdate(online);
                this.popOver.setAnchorArea(anchorArea);
                this.popOver.setModel(model);
                this.popOver.showHomeView(oldRect, anchorArea);
            }
        }
    }

    /**
     * Rotation dismisses the popover without animation rather than repositioning it.
     */
    public void handleRotation() {
        if (this.popOver != null) {
            this.dismiss(false);
        }
    }

    public void handleNetworkConnectivityChanged(boolean online) {
        // Refreshes only when the connectivity state actually differs from the one the popover
        // shows.
        if(popOver != null && online != popOver.getOnline()) {
            popOver.setOnlineAndUpdate(online);
        }
    }

    public void dismiss(boolean animate) {
        if (this.popOver != null) {
            this.popOver.dismiss(animate);
            this.popOver = null;
        }
    }

    public boolean isShowing() {
        return this.popOver != null;
    }

    /**
     * Returns null without a popover, and an empty rectangle when either view is off screen. For
     * example, an anchor at screen (100,200,150,250) with a popover offset of (20,50) gives
     * (80,150,130,200).
     */
    private Rect offsetAnchorViewIntoPopoverCoords(View anchorView) {
        Rect rect = null;
        if (this.popOver != null && anchorView != null) {
            rect = new Rect(0, 0, 0, 0);

            Rect anchorGlobalRect = new Rect();
            boolean visible = anchorView.getGlobalVisibleRect(anchorGlobalRect);

            if (visible) {
                Rect popOverGlobalRect = new Rect();
                Point popOverGlobalOffset = new Point();

                visible = this.popOver.getGlobalVisibleRect(popOverGlobalRect, popOverGlobalOffset);

                if (visible) {
                    anchorGlobalRect.offset(-popOverGlobalOffset.x, -popOverGlobalOffset.y);
                    rect = anchorGlobalRect;
                }
            }
        }

        return rect;
    }

    public static class GridActionPopoverModel {

        private String infoTitle;
        private Bitmap infoImage;
        private String[] linkNames;
        private boolean[] linkOfflineEnable;

        private List<RWDrillPath> drillPaths;
        private boolean onlyDrillWithin = false;

        private int currentSortCode;
        private boolean hasSort = false;

        public String getInfoTitle() {
            return infoTitle;
        }

        public void setInfoTitle(String infoTitle) {
            this.infoTitle = infoTitle;
        }

        public boolean isEmptyInfoTitle() {
            return (this.infoTitle == null || this.infoTitle.isEmpty());
        }

        public Bitmap getInfoImage() {
            return infoImage;
        }

        public void setInfoImage(Bitmap infoImage) {
            this.infoImage = infoImage;
        }

        public boolean isEmptyInfoImage() {
            // An image counts as empty if it is missing or has zero width or height.
            return (this.infoImage == null || this.infoImage.getWidth() == 0 || this.infoImage.getHeight() == 0);
        }

        public boolean hasLink() {
            return (this.linkNames != null && this.linkNames.length > 0);
        }

        public String[] getLinkNames() {
			return linkNames;
		}

		public void setLinkNames(String[] linkNames) {
			this.linkNames = linkNames;
		}

        public boolean[] getLinkOfflineEnable() {
            return linkOfflineEnable;
        }

        public void setLinkOfflineEnable(boolean[] aLinkOfflineEnable) {
            this.linkOfflineEnable = aLinkOfflineEnable;
        }

        public boolean hasDrill() {
           return (this.drillPaths != null && this.drillPaths.size() > 0);
        }

        public boolean isOnlyDrillWithin() {
            return onlyDrillWithin;
        }

        public void setOnlyDrillWithin(boolean onlyDrillWithin) {
            this.onlyDrillWithin = onlyDrillWithin;
        }

        public List<RWDrillPath> getDrillPaths() {
            return drillPaths;
        }

        public void setDrillPaths(List<RWDrillPath> drillPaths) {
            this.drillPaths = drillPaths;
        }

        public boolean hasSort() {
            return this.hasSort;
        }

        public void setHasSort(boolean hasSort) {
            this.hasSort = hasSort;
        }

        public int getCurrentSortCode() {
            return currentSortCode;
        }

        public void setCurrentSortCode(int currentSortCode) {
            this.currentSortCode = currentSortCode;
        }

        /**
         * Counts only drill, link and sort as actions. An info title or image alone does not
         * count.
         */
        public boolean hasAction() {
            return (this.hasDrill() || this.hasLink() || this.hasSort());
        }
    }
}
