/*
 * Builds one process-wide Volley RequestQueue lazily and sends every URL through rewriteUrl;
 * PicassoProvider also calls rewriteUrl for picture downloads. rewriteUrl swaps scheme, host and
 * port for the system property's value when it is set, and keeps the path, query and fragment.
 */
package com.calsabex.android.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the app.
 * When the system property "calsabex.server" is set (e.g. "http://127.0.0.1:8080"), every request
 * goes to that server instead, keeping its path and query. Unset, URLs go out as written.
 */
public class NetworkHelper {
	
	private static final String SERVER_PROPERTY = "calsabex.server";
	
	/**
	 * This field is static, so every controller shares one queue and its worker threads. It is
	 * built once and never replaced.
	 */
	private static RequestQueue mRequestQueue;
	
	/**
	 * Builds the queue on first use, on the application context so no activity is kept.
	 */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		if (mRequestQueue == null) {
			// The UrlRewriter runs for each request as it is performed, so a change to the
			// property applies to requests sent after the change.
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),
					new HurlStack(new HurlStack.UrlRewriter() {

						@Override
						public String rewriteUrl(String originalUrl) {
							return NetworkHelper.rewriteUrl(originalUrl);
						}
					}));
		}
		return mRequestQueue;
	}
	
	/**
	 * Replaces scheme, host and port of the url by the server setting, if there is one.
	 * For example, with "http://127.0.0.1:8080", "https://auth.photomap.example/v2/status?appId=a"
	 * becomes "http://127.0.0.1:8080/v2/status?appId=a"; '|', '"' and spaces are percent-encoded.
	 * The property is read on every call.
	 *
	 * @param url the url as the app wrote it
	 * @return the url to connect to
	 */
	public static String rewriteUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty() || url == null) {
			return url;
		}
		// A URL without "://" isn't absolute and is returned untouched.
		int hostStart = url.indexOf("://");
		if (hostStart < 0) {
			return url;
		}
		// The path starts at the first '/', '?' or '#' after the host
		int pathStart = hostStart + 3;
		// If the host is followed straight by "?x=1", the scan stops at '?' and the result is the
		// server plus "?x=1". A URL with nothing after the host gives the server alone.
		while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
			pathStart++;
		}
		if (server.endsWith("/")) {
			// Dropping one trailing '/' stops a server ending in '/' from producing a double slash
			// before the path.
			server = server.substring(0, server.length() - 1);
		}
		// The stand-in server takes only characters that are legal in a URI
		return server + url.substring(pathStart).replace("|", "%7C").replace("\"", "%22").replace(" ", "%20");
	}
}
