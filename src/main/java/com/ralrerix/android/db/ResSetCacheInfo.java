/*
 * Identifies a cached object by project, server, object ID and type.
 */
package com.ralrerix.android.db;

public interface ResSetCacheInfo {
	public String getProjectId();
	public String getServerName();
	public String getObjectId();
	public int getObjectType();
}
