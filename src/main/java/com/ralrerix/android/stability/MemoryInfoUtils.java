/*
 * Reads memory figures for the running Android app, mostly in kilobytes, and logs them. Heap
 * methods take Runtime values and divide by 1024, while the cache check and process log ask
 * ActivityManager for this process's PSS. Most methods first request a garbage collection so the
 * figures leave out objects that could be freed. HaveEnoughMemoryForCache compares PSS against a
 * share of the max heap, and AvailableMemorySize subtracts a fixed reserve.
 */
package com.ralrerix.android.stability;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class MemoryInfoUtils {
	private final static float KB = 1024;
	/**
	 * Kilobytes (6 MB) held back from the figure AvailableMemorySize returns.
	 */
	private final static float RESERVE_SIZE = 6144;
	/**
	 * Share of the max heap kept free for the cache, so HaveEnoughMemoryForCache allows PSS only
	 * up to the other 80%.
	 */
	private final static float RESERVE_PERCENT_FOR_CACHE = (float) 0.2;

	/**
	 * Get the total size of the object represented in byte array kb
	 * 
	 * @return size or -1 if object is null
	 * @throws IOException
	 */
	public static final float MemoryForObject(Object object) throws IOException {
		float length = -1;
		if (object != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(bos);
			objectStream.writeObject(object);
			objectStream.flush();
			objectStream.close();
			// Size is that of the Java-serialized form, so an object that is not Serializable
			// makes writeObject throw; for example 2048 bytes give 2.0.
			length = bos.toByteArray().length / KB;
			bos.close();
		}
		return length;
	}

	/**
	 * get the max heap size in KB
	 */

	public static final float MaxHeapSize() {
		System.gc();
		Runtime rt = Runtime.getRuntime();
		return rt.maxMemory() / KB;
	}

	public static boolean IsMemoryLow(Context context) {
		System.gc();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.lowMemory;

	}

	/**
	 * Checks whether the process PSS stays below the max heap size minus the
	 * share reserved for the cache
	 */
	public static boolean HaveEnoughMemoryForCache(Context context) {
		System.gc();
		int pid = android.os.Process.myPid();
		int[] pids = new int[1];
		pids[0] = pid;
		boolean haveEnoughMemory = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);
		// getTotalPss reports kilobytes, matching MaxHeapSize; the array holds one entry per pid
		// passed, so index 0 is this process.
		float lUsedMemory = memoryInfoArray[0].getTotalPss();

		Log.d("CacheManager", "PSS: " + lUsedMemory + ", max heap:" + MaxHeapSize());
		// E.g. a 65536 KB max heap gives a limit of 52428.8 KB, so a PSS of 50000 KB returns true
		// and 53000 KB returns false.
		float lMaxUsed = MaxHeapSize() * (1 - RESERVE_PERCENT_FOR_CACHE);

		if (lUsedMemory >= lMaxUsed) {
			Log.d("CacheManager", "not enough memory");
		} else {
			Log.d("CacheManager", "enough memory");
			haveEnoughMemory = true;
		}

		return haveEnoughMemory;
	}

	/**
	 * Get the current heap size in KB
	 */
	public static float CurrentHeapSize(Context context) {
		System.gc();
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() / KB;
	}

	public static float AvailableMemorySize() {
		System.gc();
		Runtime rt = Runtime.getRuntime();
		// Headroom is max heap minus used heap (total minus free), in KB, less the 6144 KB
		// reserve; the result goes negative when less than 6 MB remains.
		return ((rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / KB) - RESERVE_SIZE;
	}

	public static void PrintHeapMemoryInfo(Context context) {
		String memoryInfo = "Total Heap Memory: " + MaxHeapSize() + "Current Used Memory: " + CurrentHeapSize(context) + "Avaliable Memory: " + AvailableMemorySize()
				+ "Current Memory State: " + (IsMemoryLow(context) ? " Alert Memory Low" : "Memory OK");
		Log.i("MemoryInfo", memoryInfo);
	}

	@SuppressLint("NewApi")
	public static void PrintMemoryInfo(Context context) {
		int pid = android.os.Process.myPid();
		int[] pids = new int[1];
		pids[0] = pid;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(pids);

		// PSS and private dirty are in kilobytes, while the Debug native heap figures are in
		// bytes.
		String memoryInfoString = "Total PSS: " + memoryInfoArray[0].getTotalPss() + " Total Private Dirty: " + memoryInfoArray[0].getTotalPrivateDirty()
				+ " Total native allocated: " + Debug.getNativeHeapAllocatedSize() + " Total native free: " + Debug.getNativeHeapFreeSize() + " Total native size: "
				+ Debug.getNativeHeapSize();

		Log.i("MemoryInfo", memoryInfoString);
	}

}
