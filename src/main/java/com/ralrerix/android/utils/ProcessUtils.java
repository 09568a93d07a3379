package com.ralrerix.android.utils;

public class ProcessUtils {
	
	/**
	 * Sets the priority of the calling thread.
	 * @param iPriority
	 */
	public static void setThreadPriority(int iPriority) {
		// Takes android.os.Process priority levels; lower values mean higher priority.
		android.os.Process.setThreadPriority(iPriority);
	}
	
	
}
