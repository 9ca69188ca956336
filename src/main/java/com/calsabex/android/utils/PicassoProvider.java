/*
 * Lazily builds one Picasso on the application context. Its LruCache is kept in a static field so
 * clearCache can reach it. Its UrlConnectionDownloader sends every connection through
 * NetworkHelper.rewriteUrl. All the get*Picasso methods return that same instance, so every screen
 * shares one memory cache; they differ only by name.
 */
package com.calsabex.android.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.calsabex.android.network.NetworkHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Gives the Picasso of each screen. All screens share one Picasso and its memory cache, which
 * clearCache empties. Its downloader follows the server setting of NetworkHelper.
 */
public class PicassoProvider {
	
	private static LruCache mMemoryCache;
	private static Picasso mPicasso;
	
	private static synchronized Picasso getPicasso(Context context) {
		if (mPicasso == null) {
			Context appContext = context.getApplicationContext();
			// The reference is kept so clearCache can empty the cache directly.
			mMemoryCache = new LruCache(appContext);
			mPicasso = new Picasso.Builder(appContext)
					.memoryCache(mMemoryCache)
					.downloader(new UrlConnectionDownloader(appContext) {

						@Override
						protected HttpURLConnection openConnection(Uri path) throws IOException {
							// Picture URLs are rewritten before the connection opens, so they
							// follow the same server setting as Volley requests. With the property
							// unset, the URL is parsed back unchanged.
							return super.openConnection(Uri.parse(NetworkHelper.rewriteUrl(path.toString())));
						}
					})
					.build();
		}
		return mPicasso;
	}
	
	public static Picasso getHomePicasso(Context context) {
		return getPicasso(context);
	}
	
	public static Picasso getMapPicasso(Context context) {
		return getPicasso(context);
	}
	
	public static Picasso getDetailPicasso(Context context) {
		return getPicasso(context);
	}
	
	public static Picasso getListPicasso(Context context) {
		return getPicasso(context);
	}
	
	public static Picasso getGridPicasso(Context context) {
		return getPicasso(context);
	}
	
	/**
	 * Empties the memory cache of the pictures; does nothing before the first Picasso is built.
	 */
	public static synchronized void clearCache() {
		// Synchronized on the class like getPicasso, so it never sees the cache while it is being
		// built.
		if (mMemoryCache != null) {
			mMemoryCache.clear();
		}
	}
}
