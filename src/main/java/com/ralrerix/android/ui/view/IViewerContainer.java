package com.ralrerix.android.ui.view;

/**
 * A viewer that holds sub-viewers. destroyViewer is inherited from IViewer.
 */
public interface IViewerContainer extends IViewer
{
    /**
     * addViewer.
     * 
     * @param viewer
     *            sub-viewer that need to be added into container.
     */
    public void addViewer(IViewer viewer);
}
