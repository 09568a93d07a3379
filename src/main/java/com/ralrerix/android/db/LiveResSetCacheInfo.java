package com.ralrerix.android.db;

/**
 * A live ResSet cache
 *
 * Note that LiveResSetCacheInfo does not define a read mechanism.
 */
public interface LiveResSetCacheInfo extends ResSetCacheInfo {
    /**
     * Get the ID of this live resultset cache
     */
    String getCacheId();

    /**
     * Get the type of this live resultset cache
     */
    int getCacheType();

    /**
     * Get the timestamp (in milliseconds since epoch) when this cache was last updated
     */
    long getCacheTyme();

}
