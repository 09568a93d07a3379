package com.ralrerix.android.model;

import org.json.JSONObject;

/**
 * The object is used to describe how a document instance was created.
 *
 */
public class CacheInfo
{
    private String cacheId;
    private int type;
    private long utm;

    /**
     * Populate this CacheInfo object with the content of the provided JSON.
     * @param json The JSON object to parse.
     */
    void populate( JSONObject json )
    {
        // Missing keys do not throw: cid becomes "", and tp and utm become 0. Callers cannot tell
        // an absent value from a real zero.
        this.cacheId = json.optString( "cid" );
        this.type = json.optInt( "tp" );
        this.utm = json.optLong( "utm" );
    }

    /**
     * The cache ID of this document instance.
     *
     * @return 'cacheId' private member.
     */
    public String getCacheId()
    {
        return this.cacheId;
    }

    /**
     * The cache type of this document instance.
     *
     * @return 'type' private member.
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * The universal timestamp of this document instance creation.
     *
     * @return 'utm' private member in long time format.
     */
    public long getUtm()
    {
        return this.utm;
    }
}
