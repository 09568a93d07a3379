package com.ralrerix.android.ui.view;

/**
 * IViewer is some common public interfaces about viewers.
 * 
 */
public interface IViewer
{
    /**
     * destroyViewer. Releases resources held by the viewer.
     * 
     */
    public void destroyViewer();
}
