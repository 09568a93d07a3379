/*
 * Tracks the highlighted areas of a graph and the HighLightViewer that draws them; the viewer is
 * made on demand and removed through the owning GraphViewerController. The area list starts null
 * and is created lazily by addHightLightedArea; the clearing methods empty it in place rather than
 * dropping it, and removing the viewer leaves the list intact.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.ui.view.HighLightViewer;
import com.ralrerix.android.ui.view.HighLightedArea;

import java.util.ArrayList;

public class HighLightViewerController {

    protected GraphViewerController mGraphViewerController;

    private HighLightViewer mGraphHighLightViewer;

    /**
     * May stay null until an area is added or a list is supplied.
     */
    private ArrayList<HighLightedArea> mHighLightedAreaList;

    protected Commander commander;

    public HighLightViewerController(
            GraphViewerController iGraphViewerController) {
        mGraphViewerController = iGraphViewerController;
        commander = iGraphViewerController.getCommander();
        mHighLightedAreaList = null;
    }

    public HighLightViewer createHighLightViewer() {
        mGraphHighLightViewer = new HighLightViewer(getCommander()
                .getDocumentViewerActivity(), this);
        return mGraphHighLightViewer;
    }

    public ArrayList<HighLightedArea> getHighLightedAreaList() {
        return mHighLightedAreaList;
    }

    /**
     * A null argument empties the current list in place; a non-null one becomes the stored list
     * itself, so later changes the caller makes to it show up here.
     */
    public void resetHighLightedAreaList(ArrayList<HighLightedArea> iList) {
        if (iList == null) {
            if (mHighLightedAreaList != null) {
                mHighLightedAreaList.clear();
            }
        } else {
            mHighLightedAreaList = iList;
        }

    }

    /**
     * No duplicate check happens here; IsAlreadyInList is a separate call.
     */
    public void addHightLightedArea(HighLightedArea iHighLightedArea) {
        if (mHighLightedAreaList == null) {
            mHighLightedAreaList = new ArrayList<HighLightedArea>();
        }
        mHighLightedAreaList.add(iHighLightedArea);
    }

    /**
     * Checks the list passed in, not the stored one, by isSameArea; a null list gives false.
     */
    public boolean IsAlreadyInList(ArrayList<HighLightedArea> iList,
            HighLightedArea iArea) {
        boolean lIsExisted = false;
        if (iList != null) {
            int lNum = iList.size();
            for (int i = 0; i < lNum; ++i) {
                if (iList.get(i).isSameArea(iArea)) {
                    lIsExisted = true;
                    break;
                }
            }
        }

        return lIsExisted;

    }

    /**
     * Detaches the viewer from the graph controller and drops the reference; the highlighted areas
     * are kept.
     */
    public void clearHighLight() {
        if (mGraphHighLightViewer != null) {
            mGraphViewerController.removeHighLightViewer(mGraphHighLightViewer);
            mGraphHighLightViewer = null;
        }
    }

    public void clearHighLightedAreas() {
        if (mHighLightedAreaList != null) {
            mHighLightedAreaList.clear();

        }
    }

    public HighLightViewer getHighLightViewer() {
        return mGraphHighLightViewer;
    }

    public Commander getCommander() {
        return commander;
    }

}
