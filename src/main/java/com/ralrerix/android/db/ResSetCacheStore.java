/*
 * Tracks cached result sets per project and object: lists entries, checks presence and cache time,
 * removes entries singly, per project, or all.
 */
package com.ralrerix.android.db;

import java.util.Collection;
import java.util.Map;

public interface ResSetCacheStore {
    public Map<String, LiveCacheInfo> getCacheInfoList(String projectId);
    public void removeProjectCaches(String projectId);
    public void removeLiveCache(String projectId, String objectId);
    public void removeLiveCaches(String projectId, Collection<LiveCacheInfo> liveCacheIds);
    public boolean isCached(String projectId, String objectId, int objectType);
    /**
     * Takes objectType before objectId, the reverse of isCached.
     */
    public long getCachedTime(String projectId, int objectType, String objectId);
    public void clearCaches();
}
