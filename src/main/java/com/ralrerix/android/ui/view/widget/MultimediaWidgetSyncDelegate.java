package com.ralrerix.android.ui.view.widget;

// used for sync UI, download handler update UI state
public interface MultimediaWidgetSyncDelegate
{

    public abstract void showDownloadingState();

    public abstract void showFinishState();

    public abstract void showErrorState();

    public abstract void showNormalState(); // stop loading status

    /**
     * Percent complete. The handler sends 100 at once for a cached file and always calls this on
     * the UI thread.
     */
    public abstract void showDownloadProgress(int i);
    
    public abstract void setFileVisited(); // new file unvisited -> vistied
    
    public abstract void showDescription();

}
