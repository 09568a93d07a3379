/*
 * Process-wide image store that keeps each image at a regular and a 2x scale. Each scale is held
 * as Bitmaps in a small LRU cache and as map BitmapDescriptors in an unbounded map, all keyed by
 * the full URL string. addImageToCache derives the scaled copies and fills all four stores, and
 * callers then read whichever one they need. The stores are built lazily by their getters and
 * dropped by clearAllCaches, after which the next access rebuilds them empty.
 */
package com.ralrerix.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Cache {
	
	private LruCache<String, Bitmap> bitmapCache;
	private Map<String, BitmapDescriptor> bdCache;
	//2x caches
	private LruCache<String, Bitmap> bitmap2xCache;
	private Map<String, BitmapDescriptor> bd2xCache;
		
	/**
	 * Used as each LruCache's maxSize; sizeOf is not overridden, so this counts entries and each
	 * bitmap cache keeps the five most recently used.
	 */
	private int maxLruElements = 5;
	
	private static Cache cache;
	
	/**
	 * Builds the single instance on first call.
	 */
	public static Cache getCache(){
		if(cache==null)cache = new Cache();
		return cache;
	}
	
	private Cache(){}
	
	private LruCache<String, Bitmap> getBitmapCache(){
		if(bitmapCache==null) bitmapCache = new LruCache<String, Bitmap>(maxLruElements);
		return bitmapCache;
	}
	
	private Map<String, BitmapDescriptor> getBDCache(){
		if(bdCache==null) bdCache = new HashMap<String, BitmapDescriptor>();
		return bdCache;
	}
	
	private LruCache<String, Bitmap> getBitmap2xCache(){
		if(bitmap2xCache==null) bitmap2xCache = new LruCache<String, Bitmap>(maxLruElements);
		return bitmap2xCache;
	}
	
	private Map<String, BitmapDescriptor> getBD2xCache(){
		if(bd2xCache==null) bd2xCache = new HashMap<String, BitmapDescriptor>();
		return bd2xCache;
	}
	
	public void addImageToCache(String urlString, Bitmap bmp){
		if(bmp!=null){
			
			String newUrlString = urlString;
			// Only the ending matters: "a/icon__2x.png" first becomes "/icon__2x.png". Because the
			// second cut works on the full string, it then becomes "a/icon__2x", which ends in
			// "__2x".
			if(urlString.contains("/"))
				newUrlString = urlString.substring(urlString.lastIndexOf("/"));
			if(newUrlString.contains("."))
				newUrlString = urlString.substring(0,urlString.lastIndexOf("."));
			
			// A 300x300 __2x source gives a 250x250 2x bitmap and a 150x150 regular bitmap, whose
			// descriptor becomes the regular one.
			if(newUrlString.toLowerCase(Locale.US).endsWith("__2x")){
				
				Bitmap selected = Bitmap.createScaledBitmap(bmp
						, (int)((double)bmp.getWidth() / 1.2)
						, (int)((double) bmp.getHeight() / 1.2)
						, false);
				getCache().addToBitmap2xCache(urlString, selected);
				
				Bitmap regular = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, false);
				getCache().addToBitmapCache(urlString, regular);
				
				if(regular!=null) getCache().addToBDCache(urlString, BitmapDescriptorFactory.fromBitmap(regular));
				
			}else{
				// A plain 100x100 source is stored as is and gets a 150x150 2x copy. Its regular
				// descriptor is then replaced by one from an 80x80 copy, so the regular descriptor
				// and bitmap differ in size.
				getCache().addToBitmapCache(urlString, bmp);
				
				Bitmap selected = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*1.5), (int)(bmp.getHeight()*1.5), false);
				getCache().addToBitmap2xCache(urlString, selected);
				
				if(selected!=null) getCache().addToBD2xCache(urlString, BitmapDescriptorFactory.fromBitmap(selected));
				
				Bitmap regular = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*0.8), (int)(bmp.getHeight()*0.8), false);

				if(regular!=null) getCache().addToBDCache(urlString, BitmapDescriptorFactory.fromBitmap(regular));
				
			}
			
		}
		
	}
	
	/**
	 * Also stores a descriptor of the given bitmap, which the caller may overwrite afterwards. The
	 * PNG round trip means the cache holds a decoded copy, not the caller's bitmap. Null bitmaps
	 * and null or empty keys are ignored.
	 */
	private void addToBitmapCache(String key, Bitmap bmp) {
		if((bmp!=null)&&(key!=null)&&(!key.equals(""))){
			addToBDCache(key, BitmapDescriptorFactory.fromBitmap(bmp));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			Bitmap compressedBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
			getBitmapCache().put(key, compressedBmp);
		}		
	}
	
	private void addToBDCache(String key, BitmapDescriptor bd){
		if((bd!=null)&&(key!=null)&&(!key.equals(""))){
			getBDCache().put(key, bd);
		}
	}
	
	/**
	 * Returns null for a null or empty key and on a miss.
	 */
	public Bitmap getFromBitmapCache(String key){
		return (key!=null)&&(!key.equals(""))? getBitmapCache().get(key) : null;
	}
	
	public BitmapDescriptor getFromBDCache(String key){
		return (key!=null)&&(!key.equals(""))? getBDCache().get(key) : null;
	}
	
	private void addToBitmap2xCache(String key, Bitmap bmp) {
		if((bmp!=null)&&(key!=null)&&(!key.equals(""))){
			addToBD2xCache(key, BitmapDescriptorFactory.fromBitmap(bmp));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			Bitmap compressedBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
			getBitmap2xCache().put(key, compressedBmp);
		}		
	}
	
	private void addToBD2xCache(String key, BitmapDescriptor bd){
		if((bd!=null)&&(key!=null)&&(!key.equals(""))){
			getBD2xCache().put(key, bd);
		}
	}
	
	public Bitmap getFromBitmap2xCache(String key){
		return (key!=null)&&(!key.equals(""))? getBitmap2xCache().get(key) : null;
	}
	
	public BitmapDescriptor getFromBD2xCache(String key){
		return (key!=null)&&(!key.equals(""))? getBD2xCache().get(key) : null;
	}
	
	
	/**
	 * Nulling the fields after clearing makes the lazy getters create fresh stores on next use.
	 */
	public void clearAllCaches(){
		
		getBitmapCache().evictAll();
		getBitmap2xCache().evictAll();
		getBDCache().clear();
		getBD2xCache().clear();
		
		bitmapCache = null;
		bitmap2xCache = null;
		bdCache = null;
		bd2xCache = null;
		
	}

}
