package com.ralrerix.android.utils;

import android.content.Context;

import com.ralrerix.android.stability.MemoryInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ControllerCacheManager manages caches including panel cache and layout cache.
 * Caches to be managed are classified as 'EnumCacheTypePanel' and
 * 'EnumCacheTypeLayout' by the first parameter 'cacheType' in the function of
 * 'addCacheManager'. Each classification has the caching structure as illustrated
 * in CacheManager.java. Those caches can be used by instantiating
 * ControllerCacheManager. The key of the cache is designated to meet the
 * requirement of caching different objects (i.e. panel stack and layout) in PanelController.
 */
public class ControllerCacheManager {
    
    /**
     * Pairs each cache with its type so the clear-by-type methods can filter on the stored type
     * without inspecting the manager class.
     */
    private class InnerCacheManager
    {
        CacheManager            mCacheManager;      // The caching class
        EnumCacheType           mCacheType;         // The caching type
    }
    
    /**
     * Enumeration for cache type
     * Right now panel cache and layout cache are defined.
     *
     */
    public static enum EnumCacheType
    {
        EnumCacheTypePanel,
        EnumCacheTypeLayout
    };
    
    /**
     * Keyed by manager key. Stays null until the first addCacheManager call, and every other
     * method treats null as "no managers" and does nothing or returns null.
     */
    private HashMap<String, InnerCacheManager> mCacheManagerContainer;  // Container of inner cache manager
    /**
     * Only adding, removing and clearing hold this lock; the lookup, add-object and listener
     * methods read the map without it.
     */
    private Object mLock = new Object();                                // The lock for synchronizing on adding/removing function
    
    /**
     * Add cache manager with specified type and capacity
     * @param iCacheType
     *            -- the type of cache to be added
     * @param iManagerKey
     *            -- the key of cache to be added
     * @param iCacheCapacity
     *            -- the size of cache
     * @return true if add successfully, false otherwise
     */
    public boolean addCacheManager(EnumCacheType iCacheType, String iManagerKey, int iCacheCapacity)
    {
        boolean isAdded = false;
        CacheManager lCacheManager = null;
        // Panel caches get the priority-aware manager and layout caches the plain one. Any other
        // type, including null, leaves the manager null, so nothing is registered and false is
        // returned.
        if (iCacheType == EnumCacheType.EnumCacheTypePanel)
        {
            lCacheManager = new CacheManagerWithPriority(iCacheCapacity);
        }
        else if (iCacheType == EnumCacheType.EnumCacheTypeLayout)
        {
            lCacheManager = new CacheManager(iCacheCapacity);
        }
        
        if (lCacheManager != null)
        {
            synchronized (mLock) {
                if(mCacheManagerContainer == null)
                {
                    mCacheManagerContainer = new HashMap<String, ControllerCacheManager.InnerCacheManager>();
                }
                InnerCacheManager lInnerCacheManager = new InnerCacheManager();
                lInnerCacheManager.mCacheManager = lCacheManager;
                lInnerCacheManager.mCacheType = iCacheType;
                // An existing entry under the same key is replaced by a new, empty manager. Its
                // objects are not cleared first, and listeners set on it are not carried over.
                mCacheManagerContainer.put(iManagerKey, lInnerCacheManager);
                isAdded = true;
            }
        }
        return isAdded;
    }
    
    /**
     * Remove cache manager with specified key
     * @param iManagerKey
     *            -- the key of manager to be removed
     */
    public void removeCacheManager(String iManagerKey)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            synchronized (mLock) {
                // Cleared while the entry is still in the map, because clearCache looks it up by
                // key. Java monitors are reentrant, so the nested synchronized in clearCache does
                // not block here.
                clearCache(iManagerKey);
                mCacheManagerContainer.remove(iManagerKey);
            }
        }
    }
    
    /**
     * Add cache object
     * @param iManagerKey
     *            -- the key of manager where cache object will be added
     * @param iObjectToBeCatched
     *            -- the object to be added
     * @param iContext
     *            --  Android Application context
     * @param iNeedCheckMemory
     *            -- true if need to check memory, false if needn't
     * @return true if add successfully, false otherwise
     */
    public boolean addCacheObject(String iManagerKey, CacheManager.CacheObject iObjectToBeCatched, Context iContext, boolean iNeedCheckMemory)
    {
        boolean isAdded = false;
        InnerCacheManager lInnerCacheManager = mCacheManagerContainer != null ? mCacheManagerContainer.get(iManagerKey) : null;
        if(lInnerCacheManager != null)
        {
            // Memory pressure escalates in two steps. First only caches of this manager's type are
            // emptied: for a panel cache just this key, for a layout cache every layout cache. If
            // memory is still short, every cache is emptied.
            if(iNeedCheckMemory)
            {
                if(!MemoryInfoUtils.HaveEnoughMemoryForCache(iContext))
                {
                    if(lInnerCacheManager.mCacheType == EnumCacheType.EnumCacheTypePanel)
                    {
                        clearCache(iManagerKey);
                    }
                    else if(lInnerCacheManager.mCacheType == EnumCacheType.EnumCacheTypeLayout)
                    {
                        clearAllLayoutCaches();
                    }
                    
                    if(!MemoryInfoUtils.HaveEnoughMemoryForCache(iContext))
                    {
                        clearAllCaches();
                    }
                }
            }
            
            // Memory is queried again after clearing. If it is still short, the object is not
            // cached and false is returned.
            if(!iNeedCheckMemory || MemoryInfoUtils.HaveEnoughMemoryForCache(iContext))
            {
                if(iManagerKey != null && mCacheManagerContainer != null)
                {
                    // The priority overload is used only when both the manager and the object
                    // support priority. A plain object given to a priority manager goes through
                    // the base addCacheObject.
                    if(lInnerCacheManager.mCacheManager instanceof CacheManagerWithPriority 
                            && iObjectToBeCatched instanceof CacheManagerWithPriority.CacheObjectWithPriority)
                    {
                        ((CacheManagerWithPriority)lInnerCacheManager.mCacheManager).addCacheObject((CacheManagerWithPriority.CacheObjectWithPriority) iObjectToBeCatched);
                    }
                    else
                    {
                        lInnerCacheManager.mCacheManager.addCacheObject(iObjectToBeCatched);
                    }
                    
                    isAdded = true;
                }
            }
        }
        return isAdded;
    }
    
    /**
     * Remove cache object with specified key
     * @param iManagerKey
     *            -- the key of manager where cache object will be removed
     * @param iRemoveKey
     *            -- the key of object to be removed
     */
    public void removeCacheObject(String iManagerKey, String iRemoveKey)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if (lInnerCacheManager != null)
            {
                lInnerCacheManager.mCacheManager.removeCacheObject(iRemoveKey);
            }
        }
    }
    
    /**
     * Get buffered objects of specified key
     * @param iManagerKey
     *            -- the key of manager where get cache object
     * @param iKey
     *            -- the key of object to be got
     * @return the CacheObject
     */
    public CacheManager.CacheObject getCacheObjectInBuffer(String iManagerKey, String iKey)
    {
        CacheManager.CacheObject lCacheObject = null;
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null)
            {
                lCacheObject = lInnerCacheManager.mCacheManager.getCacheObjectInBuffer(iKey);
            }
        }
        return lCacheObject;
    }
    
    /**
     * Use specific cache object
     * @param iManagerKey
     *            -- the key of manager where the object caching will be used
     * @param iUsedKey
     *            -- the key of object to be used
     */
    public void useCacheObject(String iManagerKey, String iUsedKey)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null)
            {
                // Marking an object as used only affects priority (panel) managers. For layout
                // caches it does nothing.
                if(lInnerCacheManager.mCacheManager instanceof CacheManagerWithPriority)
                {
                    ((CacheManagerWithPriority)lInnerCacheManager.mCacheManager).useCacheObject(iUsedKey);
                }
            }
        }
    }
    
    /**
     * Get cache objects of specified key
     * @param iManagerKey
     *            -- the key of manager
     * @return list of cache objects
     */
    public ArrayList<CacheManager.CacheObject> getCacheObjects(String iManagerKey)
    {
        // Returns null for an unknown key or a null buffer, and an empty list when the buffer
        // exists but holds no objects.
        ArrayList<CacheManager.CacheObject> lList = null;
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null && lInnerCacheManager.mCacheManager.mCacheBuffer != null)
            {
                lList = new ArrayList<CacheManager.CacheObject>();
                // Stops at the first null slot, which relies on the buffer being packed from index
                // 0, as at the break below.
                for(int i = 0; i < lInnerCacheManager.mCacheManager.mCacheBuffer.length && lInnerCacheManager.mCacheManager.mCacheBuffer[i] != null; i++)
                {
                    lList.add(lInnerCacheManager.mCacheManager.mCacheBuffer[i]);
                }
            }
        }
        
        return lList;
    }
    
    /**
     * Get cache objects of specified prefix of keys
     * @param iManagerKey
     *            -- the key of manager
     * @param iPrefix
     *            -- the prefix of key
     * @param iSEPARATOR
     *            -- the separator between two keys 
     * @return list of cache objects
     */
    public ArrayList<CacheManager.CacheObject> getCacheObjectsOfPrefix(String iManagerKey, String iPrefix, String iSEPARATOR)
    {
        ArrayList<CacheManager.CacheObject> lList = null;
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null && lInnerCacheManager.mCacheManager.mCacheBuffer != null)
            {
                lList = new ArrayList<CacheManager.CacheObject>();
                for(int i = 0; i < lInnerCacheManager.mCacheManager.mCacheBuffer.length; i++)
                {
                    CacheManager.CacheObject lCacheObject = lInnerCacheManager.mCacheManager.mCacheBuffer[i];
                    if(lCacheObject != null)
                    {
                        // split takes a regular expression, so separators such as "." or "|" must
                        // be escaped by the caller. For example, key "p1_k2" with separator "_"
                        // gives ["p1", "k2"], which matches prefix "p1". A key without the
                        // separator matches only if the whole key equals the prefix.
                        String[] lKeys = lCacheObject.getCacheKey().split(iSEPARATOR);
                        if(lKeys[0].equals(iPrefix))
                        {
                            lList.add(lCacheObject);
                        }
                    }
                    else
                    {
                        break; // The buffer is filled from the start, so no objects follow a null entry
                    }
                }
            }
        }
        
        return lList;
    }
    
    /**
     * Remove cache objects of specified prefix of key
     * @param iManagerKey
     *            -- the key of manager
     * @param iPrefix
     *            -- the prefix of key
     * @param iSEPARATOR
     *            -- the separator between two keys 
     */
    public void removeCacheObjectsOfPrefix(String iManagerKey, String iPrefix, String iSEPARATOR)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null)
            {
                // Matches are collected into a separate list first, so removal does not happen
                // while the buffer is being scanned.
                ArrayList<CacheManager.CacheObject> lList = getCacheObjectsOfPrefix(iManagerKey, iPrefix, iSEPARATOR);
                for(int i = 0; lList != null && i < lList.size(); i++)
                {
                    lInnerCacheManager.mCacheManager.removeCacheObject(lList.get(i).getCacheKey());
                }
            }
        }
    }
    
    /**
     * Clear the specified cache
     * @param iManagerKey
     *          -- the key of manager
     */
    public void clearCache(String iManagerKey)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            synchronized (mLock) {
                InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
                if(lInnerCacheManager != null)
                {
                    lInnerCacheManager.mCacheManager.removeAllCacheObjects();
                }
            }
        }
    }
    
    /**
     * Clear all caches
     */
    public void clearAllCaches()
    {
        if(mCacheManagerContainer != null)
        {
            synchronized (mLock) {
                // Runs inside the lock so that addCacheManager and removeCacheManager cannot
                // change the map during iteration.
                for (Map.Entry<String, InnerCacheManager> lEntry : mCacheManagerContainer.entrySet()) {
                    InnerCacheManager lCacheManager = lEntry.getValue();
                    if(lCacheManager != null)
                    {
                        lCacheManager.mCacheManager.removeAllCacheObjects();
                    }
                }
            }
        }
    }
    
    /**
     * Clear all panel caches
     */
    public void clearAllPanelCaches()
    {
        if(mCacheManagerContainer == null)
        {
            return;
        }
        synchronized (mLock) {
            for (Map.Entry<String, InnerCacheManager> lEntry : mCacheManagerContainer.entrySet()) {
                InnerCacheManager lCacheManager = lEntry.getValue();
                if(lCacheManager != null && lCacheManager.mCacheType == EnumCacheType.EnumCacheTypePanel)
                {
                    lCacheManager.mCacheManager.removeAllCacheObjects();
                }
            }
        }
    }
    
    /**
     * Clear all layout caches
     */
    public void clearAllLayoutCaches()
    {
        if(mCacheManagerContainer == null)
        {
            return;
        }
        synchronized (mLock) {
            for (Map.Entry<String, InnerCacheManager> lEntry : mCacheManagerContainer.entrySet()) {
                InnerCacheManager lCacheManager = lEntry.getValue();
                if(lCacheManager != null && lCacheManager.mCacheType == EnumCacheType.EnumCacheTypeLayout)
                {
                    lCacheManager.mCacheManager.removeAllCacheObjects();
                }
            }
        }
    }
    
    /**
     * Set the onCacheObjectRemoved listener
     * @param iManagerKey
     *            -- the key of cache manager
     * @param iObjectRemovedListener
     *            -- the listener to be set
     */
    public void setOnCacheObjectRemovedListener(String iManagerKey, CacheManager.OnCacheObjectRemovedListener iObjectRemovedListener)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null)
            {
                // Unknown keys are ignored, so a listener must be set after addCacheManager and
                // set again whenever that key is re-added.
                lInnerCacheManager.mCacheManager.setOnCacheObjectRemovedListener(iObjectRemovedListener);
            }
        }
    }

    /**
     * Set the OnCacheObjectAddedListener listener
     * @param iManagerKey
     *            -- the key of cache manager
     * @param iObjectAddedListener
     *            -- the listener to be set
     */
    public void setOnCacheObjectAddedListener(String iManagerKey, CacheManager.OnCacheObjectAddedListener iObjectAddedListener)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null)
            {
                lInnerCacheManager.mCacheManager.setOnCacheObjectAddedListener(iObjectAddedListener);
            }
        }
    }
    
    /**
     * Set the OnWillAddCacheObjectListener listener
     * @param iManagerKey
     *            -- the key of cache manager
     * @param iListener
     *            -- the listener to be set
     */
    public void setOnWillAddCacheObjectListener(String iManagerKey, CacheManagerWithPriority.OnWillAddCacheObjectListener iListener)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            // Will-add and used listeners exist only on priority managers. For layout caches the
            // call is ignored.
            if(lInnerCacheManager != null && lInnerCacheManager.mCacheManager instanceof CacheManagerWithPriority)
            {
                ((CacheManagerWithPriority)lInnerCacheManager.mCacheManager).setOnWillAddCacheObjectListener(iListener);
            }
        }
    }
    
    /**
     * Set the OnCacheObjectUsedListener listener
     * @param iManagerKey
     *            -- the key of cache manager
     * @param iListener
     *            -- the listener to be set
     */
    public void setOnCacheObjectUsedListener(String iManagerKey, CacheManagerWithPriority.OnCacheObjectUsedListener iListener)
    {
        if(iManagerKey != null && mCacheManagerContainer != null)
        {
            InnerCacheManager lInnerCacheManager = mCacheManagerContainer.get(iManagerKey);
            if(lInnerCacheManager != null && lInnerCacheManager.mCacheManager instanceof CacheManagerWithPriority)
            {
                ((CacheManagerWithPriority)lInnerCacheManager.mCacheManager).setOnCacheObjectUsedListener(iListener);
            }
        }
    }
}
