/*
 * Lazy singleton that wraps an android LruCache of bitmaps in Volley's ImageLoader.ImageCache
 * interface, so an ImageLoader can use it. getBitmap returns null on a miss.
 */
package com.calsabex.android.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the memory cache of generated bitmaps (the map icons), keyed by a string.
 */
public class BitmapCacheProvider {
	
	private static BitmapCacheProvider mInstance;
	
	private ImageLoader.ImageCache mImageCache;
	
	private BitmapCacheProvider() {
		// An eighth of the memory the VM may use, counted in kilobytes
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The entry size is in kilobytes, to match the budget. With 256 MB of maximum
				// memory the cache holds 32768 KB. A 100×100 ARGB_8888 bitmap (400 bytes per row)
				// counts as 39 KB, and a bitmap under 1 KB counts as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		mImageCache = new ImageLoader.ImageCache() {

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		};
	}
	
	public static synchronized BitmapCacheProvider getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapCacheProvider();
		}
		return mInstance;
	}
	
	public ImageLoader.ImageCache getImageCache() {
		return mImageCache;
	}
}
