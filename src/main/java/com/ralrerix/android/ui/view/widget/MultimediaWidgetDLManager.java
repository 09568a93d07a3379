/*
 * Keeps one download handler per URL so several views can share one download's state. A handler is
 * registered with addNewDLTask, driven by the start, retry, view and visited calls, queried for
 * state and local path, and dropped by finishDLTask. Calls for a URL that is not registered do
 * nothing or return fixed defaults.
 */
package com.ralrerix.android.ui.view.widget;

import java.util.HashMap;
import java.util.Map;

public class MultimediaWidgetDLManager {

	/**
	 * Keyed by the URL string exactly as given, so two spellings of one address are separate
	 * tasks.
	 */
	private Map<String, MultimediaWidgetDownloadHandler> mGlobalDLTasks;
	
	
	public MultimediaWidgetDLManager() {
		super();
		mGlobalDLTasks = new HashMap<String, MultimediaWidgetDownloadHandler>();
	}
	
	/**
	 * The first registration for a URL wins and later ones are ignored; the delegate must be a
	 * MultimediaWidgetItemView, whose handler is the one stored.
	 */
	public void addNewDLTask(String url, MultimediaWidgetSyncDelegate sd) {
		if (!mGlobalDLTasks.containsKey(url)) {
			MultimediaWidgetDownloadHandler cb = ((MultimediaWidgetItemView)sd).getDLHandler();
			mGlobalDLTasks.put(url, cb);
		}
	}

	public MultimediaWidgetDownloadHandler getDLTask(String url) {
		return mGlobalDLTasks.containsKey(url)?mGlobalDLTasks.get(url):null;
	}
	
	public void finishDLTask(String url) {
		if (mGlobalDLTasks.containsKey(url)) {
			mGlobalDLTasks.remove(url);
		}
	}
	
	public void retryDLTask(String url) {
		if (mGlobalDLTasks.containsKey(url)) {
			MultimediaWidgetDownloadHandler cb = mGlobalDLTasks.get(url);
			cb.initStatus();
		}
	}
	
	/**
	 * Returns the handler's mDLState, or 1 when no task is registered for the URL.
	 */
	public int isDLTaskFinished(String url) {
		return mGlobalDLTasks.containsKey(url)?mGlobalDLTasks.get(url).mDLState:1;
	}
	
	/**
	 * Returns the handler's mDLResult, or 0 for an unregistered URL.
	 */
	public int getDLTaskState(String url) {
		return mGlobalDLTasks.containsKey(url)?mGlobalDLTasks.get(url).mDLResult:0;
	}

	public void startDLTask(String url, String dbid, String ts) {
		if (mGlobalDLTasks.containsKey(url)) {
			MultimediaWidgetDownloadHandler cb = mGlobalDLTasks.get(url);
			cb.startDLOpen(url, dbid, ts);
		}
	}

	public String getDLFileLocalPath(String url) {
		// Empty string for an unknown URL; otherwise the handler resolves the path, passed an
		// empty second argument.
		return mGlobalDLTasks.containsKey(url)?mGlobalDLTasks.get(url).getLocalDecryptedFilePath(url, ""):"";
	}
	
	public void doneViewTask(String url) {
		if (mGlobalDLTasks.containsKey(url)) {
			MultimediaWidgetDownloadHandler cb = mGlobalDLTasks.get(url);
			cb.doneViewFile(url);
		}
	}

	public void updateFileVisited(String url) {
		if (mGlobalDLTasks.containsKey(url)) {
			MultimediaWidgetDownloadHandler cb = mGlobalDLTasks.get(url);
			cb.updateFileVisited(url);
		}		
	}
}
