/*
 * Reuses GridCellView instances for measurers being laid out on screen. markAllCellsOutofScreen
 * clears every pooled measurer's in-screen flag and rewinds the search cursor. Each
 * updateCellViewForMeasurer call then moves the cursor past views whose measurer is still in
 * screen and either reuses the next view or creates and adds a new one. recycleImage frees the
 * images of views left out of screen.
 */
package com.ralrerix.android.ui.view.grid;

import java.util.ArrayList;

public class GridCellViewPool {
    private GridViewer mGridViewer;

    private ArrayList<GridCellView> mGridCellViewPool;

    private int mSearchIndex;

    public GridCellViewPool(GridViewer iGridViewer) {
        mGridViewer = iGridViewer;
        mGridCellViewPool = new ArrayList<GridCellView>();
        mSearchIndex = 0;
    }

    /**
     * The cursor is not advanced after a reuse, so the next call skips this view only if its new
     * measurer reports being in screen.
     */
    public GridCellView updateCellViewForMeasurer(
            GridCellMeasurer iGridCellMeasurer) {
        GridCellView lGridCellView = null;
        int lPoolSize = mGridCellViewPool.size();
        while (mSearchIndex < lPoolSize
                && mGridCellViewPool.get(mSearchIndex).mGridCellMeasurer
                        .isInScreen()) {
            mSearchIndex++;
        }
        if (mSearchIndex >= lPoolSize) {
            lGridCellView = mGridViewer.CreateGridCellView(iGridCellMeasurer);
            mGridCellViewPool.add(lGridCellView);
            // Moving the cursor to the end makes the rest of this pass keep creating views instead
            // of rescanning.
            mSearchIndex = mGridCellViewPool.size();
        } else {
            lGridCellView = mGridCellViewPool.get(mSearchIndex);
            // The highlight is cleared before the measurer is swapped and reapplied afterward, so
            // it matches the new cell.
            mGridViewer.mGridViewerController.clearHighlightBeforeReuseCellView(lGridCellView);
            lGridCellView.replaceMeasurer(iGridCellMeasurer);    
            mGridViewer.mGridViewerController.applyHighlightAfterReuseCellView(lGridCellView);
        }
        return lGridCellView;
    }

    public void resetPool() {
        // Drops every view; the next requests create fresh ones.
        mGridCellViewPool.clear();
        mSearchIndex = 0;
    }

    public void markAllCellsOutofScreen() {
        mSearchIndex = 0;
        int lPoolSize = mGridCellViewPool.size();
        for (int i = 0; i < lPoolSize; i++) {
            mGridCellViewPool.get(i).mGridCellMeasurer.mIsInCurrentScreen = false;
        }
    }

    public void recycleImage() {
        int lPoolSize = mGridCellViewPool.size();
        for (int i = 0; i < lPoolSize; i++) {
            GridCellView cellView = mGridCellViewPool.get(i);
            if (cellView.mGridCellMeasurer.mIsInCurrentScreen == false) {
                cellView.recycleImage();
            }
        }
    }

}
