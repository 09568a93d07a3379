package com.ralrerix.android.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Cache manager that keeps its objects ordered by level priority and, within a level, by LRU priority.
 * Construct it with CacheManagerWithPriority(int capacity), where capacity is the cache buffer size, and add
 * instances of CacheObjectWithPriority by calling addCacheObject(CacheObjectWithPriority object), which notifies the
 * will-add listener and sorts the buffer before adding.
 * Call useCacheObject(String iUsedKey) to record a use of an object and notify the onCacheObjectUsed listener.
 */
public class CacheManagerWithPriority extends CacheManager{

	public static interface OnWillAddCacheObjectListener {
		public void onWillAddCacheObject(CacheObjectWithPriority iNewObject);
	}
	
	public static interface OnCacheObjectUsedListener {
		public void onCacheObjectUsed(String iusedKey);
	}
	
	public static interface CacheObjectWithPriority extends CacheObject {
		/**
		 * Get this cached object's level priority in parent stack.
		 */
		long getCacheLevelPriority();
		
		/**
		 * Get this cached object's LRU priority.
		 */
		int getCacheLRUPriority();
		
		/**
		 * Set this cached object's LRU priority.
		 */
		void setCacheLRUPriority(int iPriority);
		
	}
	
	protected OnWillAddCacheObjectListener mWillAddCacheObjectListener;
	protected OnCacheObjectUsedListener mOnCacheObjectUsedListener;
	public static final int LRU_BIT_LIMIT = 10;
	protected final int LRUHitCountLimit = LRU_BIT_LIMIT;
	
	
	public CacheManagerWithPriority(int iCacheCapacity) {
		super(iCacheCapacity);
		// The buffer must be a CacheObjectWithPriority array for this class's casts to succeed. A
		// plain CacheObject stored through the deprecated overload then throws
		// ArrayStoreException.
		mCacheBuffer = new CacheObjectWithPriority[iCacheCapacity];
	}
	
	/**
	 * Bypasses the will-add listener and the sorting.
	 */
	@Deprecated
	@Override
	public void addCacheObject(CacheObject iObjectToBeCatched) {
		super.addCacheObject(iObjectToBeCatched);
	}

	public synchronized void addCacheObject(CacheObjectWithPriority iObjectToBeCatched) {
		if(mWillAddCacheObjectListener != null) {
			mWillAddCacheObjectListener.onWillAddCacheObject(iObjectToBeCatched);
		}
		// Sorting first puts the lowest level priority, then the fewest recent uses, at index 0.
		// That is the object the parent evicts when full.
		sortCacheBuffer();
		super.addCacheObject(iObjectToBeCatched);
		String cachedPanels="";
		for (int i = 0; i < mCacheBuffer.length; i++){
			if (mCacheBuffer[i] == null)
				cachedPanels+="null; ";
			else
			{
				cachedPanels+=((CacheObjectWithPriority)mCacheBuffer[i]).getCacheKey();
				cachedPanels+=" LevelPriority: "+((CacheObjectWithPriority)mCacheBuffer[i]).getCacheLevelPriority();
				cachedPanels+="; LRUPriority: "+getBit1Count(((CacheObjectWithPriority)mCacheBuffer[i]).getCacheLRUPriority());
				cachedPanels+="; ";
			}
		}
		Log.d("CacheManager", "add " + iObjectToBeCatched.getCacheKey() + " to cache manager, current cached objects: " + cachedPanels);
	}
	
	@Override
    public CacheObjectWithPriority getCacheObjectInBuffer(String iKey) {
		CacheObject lCachedObject = super.getCacheObjectInBuffer(iKey);
		return (CacheObjectWithPriority) lCachedObject;
	}

	public void useCacheObject(String iUsedKey) {
		
		// Stops at the first null, relying on the packed buffer. The buffer length always equals
		// mCacheCapacity.
		for(int i = 0; i < mCacheCapacity; i++) {
			if(mCacheBuffer[i] == null)
				break;
			
			CacheObjectWithPriority[] lCacheBuffer = (CacheObjectWithPriority[])mCacheBuffer;
			
			int lLRUPriority = lCacheBuffer[i].getCacheLRUPriority();
			// The LRU value records the last 10 uses as bits, masked to 1023. On a hit 0b1011
			// becomes 0b10111, on a miss 0b10110. The eleventh bit drops off.
			lLRUPriority = (lLRUPriority << 1) & ((1<<LRUHitCountLimit) - 1); 			// set last bit of this number to 0,
			if(lCacheBuffer[i].getCacheKey().equals(iUsedKey))				// if it corresponds to the object being used, then, 
				lLRUPriority ++; 													// set last bit to 1.
			lCacheBuffer[i].setCacheLRUPriority(lLRUPriority);
		}
		
		if(mOnCacheObjectUsedListener != null) {
			mOnCacheObjectUsedListener.onCacheObjectUsed(iUsedKey);
		}
		
		// Only the order within each level is refreshed.
		sortOnLRUPriority();
		Log.d("CacheManager", "use " + iUsedKey);
	}
	
	public void setOnWillAddCacheObjectListener(OnWillAddCacheObjectListener iListener) {
		mWillAddCacheObjectListener = iListener;
	}
	
	public void setOnCacheObjectUsedListener(OnCacheObjectUsedListener iListener) {
		mOnCacheObjectUsedListener = iListener;
	}
	
	protected void sortCacheBuffer() {
		if(mCacheBuffer != null) {
			CacheObjectWithPriority[] lCacheBuffer = (CacheObjectWithPriority[]) mCacheBuffer;
			final int lBufferSize = mCacheBuffer.length;
			int lEndIndex = lBufferSize - 1;
		
			for(; lEndIndex > 0 && lCacheBuffer[lEndIndex] == null; lEndIndex--);
			
			if(lCacheBuffer[lEndIndex] != null)
				lEndIndex++;
			// Sort level priority.
			Comparator<CacheObjectWithPriority> lLevelComparator = new Comparator<CacheObjectWithPriority>() {
				@Override
				public int compare(CacheObjectWithPriority o1, CacheObjectWithPriority o2) {
					// The long difference is cast to int, so the order holds only while level
					// priorities differ by less than the int range.
					return (int) (o1.getCacheLevelPriority() - o2.getCacheLevelPriority());
				}
			};
		
			// Arrays.sort on objects is stable, so equal levels keep their older-first order.
			Arrays.sort(lCacheBuffer, 0, lEndIndex, lLevelComparator);

			// Sort LRU priority for each level.
			sortOnLRUPriority();				
		}
	}
	
	protected void sortOnLRUPriority() {	
		if(mCacheBuffer != null) {
			CacheObjectWithPriority[] lCacheBuffer = (CacheObjectWithPriority[]) mCacheBuffer;
			final int lBufferSize = mCacheBuffer.length;
			int lEndIndex = lBufferSize - 1;
		
			for(; lEndIndex > 0 && lCacheBuffer[lEndIndex] == null; lEndIndex--);
			
			if(lCacheBuffer[lEndIndex] != null)
				lEndIndex++;
			
			Comparator<CacheObjectWithPriority> lLRUComparator = new Comparator<CacheObjectWithPriority>() {
				@Override
				public int compare(CacheObjectWithPriority o1, CacheObjectWithPriority o2) {
					// Ranks by how many of the last 10 uses hit, not by recency. 0b1000000000 and
					// 0b1 both count 1.
					return CacheManagerWithPriority.getBit1Count(o1.getCacheLRUPriority())
					     - CacheManagerWithPriority.getBit1Count(o2.getCacheLRUPriority());
				}
			};
			
			// Sorts each run of equal level priority separately, which assumes the runs are
			// already contiguous.
			int i = 0, j = 0; 
			while(i < lEndIndex - 1) {
				for(j = i + 1; j < lEndIndex 
							&& lCacheBuffer[j].getCacheLevelPriority() == lCacheBuffer[i].getCacheLevelPriority(); j++);
				Arrays.sort(lCacheBuffer, i, j, lLRUComparator);
				i = j;
			}
		}
	}

	/**
	 * Each X&=(X-1) clears the lowest set bit. For 0b1011 the loop runs 3 times.
	 */
	public static int getBit1Count(int X){
		int number;
		for (number=0; X != 0; number++){
			X&=(X-1);
		}
		return number;
	}
	
}
