/*
 * Fixed-capacity cache held in an array packed from index 0, oldest entry first. Adding first
 * drops any entry with the same key, then fills the first empty slot. When the array is full, it
 * evicts index 0 and shifts the rest down one. Every removal path shifts later entries down so
 * filled slots stay contiguous, and the listeners hear of each evicted, removed or added object.
 * Keys are compared by calling equals on the stored object's key, so stored keys must be non-null.
 */
package com.ralrerix.android.utils;

import java.lang.reflect.Array;

public class CacheManager {

	public static interface OnCacheObjectRemovedListener {
		
		/**
		 * This method will be called when one cache object is removed from Cache.
		 * @param iCacheObject the removed object
		 */
		void onCacheObjectRemoved(CacheObject iCacheObject);
	}
	
	public static interface OnCacheObjectAddedListener{
		
		/**
		 * This method will be called when one cache object is added.
		 * @param iCacheObject the added object
		 */
		void onCacheObjectAdded(CacheObject iCacheObject);
	}
	
	public static interface CacheObject {
		
		/**
		 * Implement this method to return the key for the cache object. 
		 */
		String getCacheKey();		
	}
	
	protected CacheObject[] 							mCacheBuffer;
	protected int 										mCacheCapacity;
	protected OnCacheObjectRemovedListener 				mOnObjectRemovedListener;
	protected OnCacheObjectAddedListener				mOnObjectAddedListener;
	
	
	public CacheManager(int iCacheCapacity) {
		super();
		mCacheCapacity = iCacheCapacity;
		mCacheBuffer = new CacheObject[mCacheCapacity];
	}
	
	
	public synchronized void addCacheObject(CacheObject iObjectToBeCatched) {
		int lCacheBufferSize = mCacheBuffer.length;
		// A value equal to the length means no free slot was found.
		int lNewObjectIndex = lCacheBufferSize;
		
		// Re-adding a key moves its entry to the newest position; the removal listener hears of
		// the old entry only when it does not equal the new object.
		removeExistingCacheObject(iObjectToBeCatched, iObjectToBeCatched.getCacheKey());

		for(int i = 0; i < lCacheBufferSize && lNewObjectIndex == lCacheBufferSize; i++) {
			if(mCacheBuffer[i]==null)
				lNewObjectIndex = i;
		}
		
		// -1 when a free slot exists; 0 picks the oldest entry for eviction.
		int lRemovedObjectIndex = (lNewObjectIndex >= 0 && lNewObjectIndex < lCacheBufferSize) ?
								-1 : 0;
		
		// If there is no vacant place, evict the first object and shift the rest down.
		if(lRemovedObjectIndex >= 0 && lRemovedObjectIndex < lNewObjectIndex) {
			if(mCacheBuffer[lRemovedObjectIndex] != null) {
				if(mOnObjectRemovedListener != null)
					mOnObjectRemovedListener
						.onCacheObjectRemoved(mCacheBuffer[lRemovedObjectIndex]);
				mCacheBuffer[lRemovedObjectIndex] = null;
			}
			
			int i = lRemovedObjectIndex;
			// With capacity 3 holding [A,B,C], adding D reports A's removal and shifts to [B,C,C].
			// It then clears slot 2 and stores D there, giving [B,C,D].
			for(; i < lNewObjectIndex - 1; i++) {
				mCacheBuffer[i] = mCacheBuffer[i + 1];
			}
			lNewObjectIndex--;
			
			if(i >= 0 && i < mCacheBuffer.length)
				mCacheBuffer[i] = null;
		}
		
		mCacheBuffer[lNewObjectIndex] = iObjectToBeCatched;
		if (mOnObjectAddedListener != null){
			mOnObjectAddedListener.onCacheObjectAdded(iObjectToBeCatched);
		}
	}
	
	/**
	 * Linear scan that returns the first match, or null when none is found.
	 */
	public CacheObject getCacheObjectInBuffer(String iKey) {
		CacheObject lCachedObject = null;
		
		if(mCacheBuffer != null)  {
			for(int i = 0; i < mCacheBuffer.length; i++) {
				if(mCacheBuffer[i] != null && mCacheBuffer[i].getCacheKey().equals(iKey)) {
					lCachedObject = mCacheBuffer[i];
					break;
				}
			}
		}
		
		return lCachedObject;
	}
	
	/**
	 * Same scan as above, but returns the slot index, or -1 when the key is absent.
	 */
	protected int getCachObjectIndexInBuffer(String iKey) {
		int lObjectIndex = -1;
		
		for(int i = 0; mCacheBuffer != null && i < mCacheBuffer.length; i++) {
			if(mCacheBuffer[i] != null && mCacheBuffer[i].getCacheKey().equals(iKey)) {
				lObjectIndex = i;
				break;
			}
		}
		
		return lObjectIndex;
	}
	
	protected synchronized void removeExistingCacheObject(CacheObject iObjectToBeCached, String iRemoveKey) {
		int lObjectIndex = -1;

		if(mCacheBuffer != null) { 
			for(int i = 0; i < mCacheBuffer.length; i++) {
				if(mCacheBuffer[i] != null && mCacheBuffer[i].getCacheKey().equals(iRemoveKey)) {
					lObjectIndex = i;
					break;
				}
			}
			
			if(lObjectIndex >= 0 && lObjectIndex < mCacheBuffer.length) {
				// Only report a removal when the existing object is not the one being re-added.
				if(!(mCacheBuffer[lObjectIndex].equals(iObjectToBeCached))) {
					if(mOnObjectRemovedListener != null)
						mOnObjectRemovedListener.onCacheObjectRemoved(mCacheBuffer[lObjectIndex]);
				}
				mCacheBuffer[lObjectIndex] = null;
				
				int i = lObjectIndex;
				// Shifts the whole tail down one and clears the last slot, keeping entries packed.
				for(; i < mCacheBuffer.length - 1; i++) {
					mCacheBuffer[i] = mCacheBuffer[i + 1];
				}
				
				if(i < mCacheBuffer.length)
					mCacheBuffer[i] = null;
			}
		}
	}
	
	/**
	 * A null new object never equals the stored one, so a found entry is always reported to the
	 * removal listener.
	 */
	public void removeCacheObject(String iRemoveKey) {	
		removeExistingCacheObject(null, iRemoveKey);
	}
	
	/**
	 * Capacity equals the buffer length, so this removes and reports every filled slot.
	 */
	public void removeAllCacheObjects() {
		removeNumberOfCacheObjects(mCacheCapacity);
	}
	
	public synchronized void setCacheCapacity(int iCapacity) {
		if(iCapacity >= 0) {
			// The new buffer keeps the old one's element type, which a subclass's casts rely on.
			CacheObject[] lNewBuffer = mCacheBuffer == null ? new CacheObject[iCapacity]
					: (CacheObject[]) Array.newInstance(mCacheBuffer.getClass().getComponentType(), iCapacity);
			if(mCacheBuffer != null) {
				//get last valid index
				int lValidIndex = mCacheBuffer.length - 1;
				// Finds the last filled slot; because entries are packed, lValidIndex then becomes
				// the count of entries.
				for (;lValidIndex >= 0 && mCacheBuffer[lValidIndex] == null; lValidIndex--);
				if (lValidIndex >= 0 && mCacheBuffer[lValidIndex] != null){
					lValidIndex++;
				}
	
				int to = lValidIndex;
				// Keeps the newest entries: shrinking a full capacity-5 buffer [A..E] to 3 copies
				// C, D and E. A and B stay in the old buffer for removeAllCacheObjects to report.
				int from = Math.max(0, to - iCapacity);
				
				//save last newCapacity objects from cacheBuffer
				for(int i=from, j=0; i<to && j<iCapacity; i++, j++) {
					lNewBuffer[j] = mCacheBuffer[i];
					mCacheBuffer[i] = null;						// reset cache buffer.
				}					
			}
			
			// release the objects that did not fit into the new buffer
			removeAllCacheObjects();
			mCacheCapacity = iCapacity;
			mCacheBuffer = lNewBuffer;
		}
	}
	
	public int getCacheCapacity() {
		return mCacheCapacity;
	}
	
	/**
	 * Removes up to iRemoveNumber entries from the front, reporting each, then moves the rest to
	 * index 0. For [A,B,C,D] and 2, the result is [C,D,null,null] and it returns 2, or fewer when
	 * fewer slots are filled.
	 */
	public synchronized int removeNumberOfCacheObjects(int iRemoveNumber) {
		int lRemovedNumber = 0;
		
		if(mCacheBuffer != null) {
			int lRemovedStartIndex = 0;
			for(; lRemovedNumber < iRemoveNumber && 
				  lRemovedStartIndex < mCacheBuffer.length && mCacheBuffer[lRemovedStartIndex] != null;
				  lRemovedNumber++, lRemovedStartIndex++) {
				if(mOnObjectRemovedListener != null) 
					mOnObjectRemovedListener.onCacheObjectRemoved(mCacheBuffer[lRemovedStartIndex]);
				
				mCacheBuffer[lRemovedStartIndex] = null;
			}
			
			if((lRemovedStartIndex < mCacheBuffer.length) && (lRemovedStartIndex >= 0) && mCacheBuffer[lRemovedStartIndex] != null) {
				for(int i = 0, j = lRemovedStartIndex; 
					i < mCacheBuffer.length && j < mCacheBuffer.length && mCacheBuffer[j] != null;
					i++, j++) {
					
					mCacheBuffer[i] = mCacheBuffer[j];
					mCacheBuffer[j] = null;
				}
			}
		}
		
		return lRemovedNumber;
	}
	
	public void setOnCacheObjectRemovedListener(OnCacheObjectRemovedListener iObjectRemovedListener) {
		mOnObjectRemovedListener = iObjectRemovedListener;
	}
	
	public void setOnCacheObjectAddedListener(OnCacheObjectAddedListener iObjectAddedListener){
		mOnObjectAddedListener = iObjectAddedListener;
	}
	

}
