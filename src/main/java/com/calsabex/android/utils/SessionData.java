/*
 * Holds process-wide session state in static fields: the app id, the signed-in user's status, the
 * device location and whether location was checked, and an in-memory favourites list. The
 * favourites list is loaded from PreferencesUtils on the first getFavoriteSearches call. Every add
 * or remove is written straight back through updateFavoriteSearches. A change flag lets callers
 * see whether the list changed since they last fetched it. performSignOut clears the stored app id
 * and sends a sign-out request through the shared Volley queue.
 */
package com.calsabex.android.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calsabex.android.model.status.TapaStatus;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.network.TapaJSONObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class SessionData {
	private static boolean isLocationEnabledChecked = false;
	private static Location userLocation = null;
	private static String appId;
	private static TapaStatus status;
	/**
	 * Null until getFavoriteSearches loads it. canAddFavoriteSearch, the add and remove methods
	 * and isFavorited all use it directly, so getFavoriteSearches must run first.
	 */
	private static List<TapaSuggestionEndpoint> favoriteSearches = null;
	/**
	 * Set on every change and cleared by getFavoriteSearches. It starts true, so the first check
	 * reports a change.
	 */
	private static boolean hasFavoriteSearchesChanged = true;

	public static void performSignOut(Context context) {
		// If the device id cannot be encoded, the header is sent with a null value.
		String app_id = null;
		try {
			app_id = Utils.getAppId(context);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("appId", app_id);

		// The stored id is removed locally before the request is queued, so local sign-out does
		// not depend on the server's reply.
		PreferencesUtils.removeAppIdFromPreferences(context);

		TapaJSONObjectRequest signout_request = new TapaJSONObjectRequest(
				Request.Method.GET, "https://auth.service.example/v2/signout",
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e("SessionData.performSignOut",
								"signed out: " + response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				}, headers);

		RequestQueue queue = NetworkHelper.getRequestQueue(context);
		queue.add(signout_request);
	}
	
	public static void setLocationEnabledChecked(boolean ok)
	{
		isLocationEnabledChecked = ok;
	}

	public static void setUserLocation(Location location)
	{
		userLocation = location;
	}
	
	public static void setAppId(String _appId) {
		appId = _appId;
	}

	public static void setStatus(TapaStatus _status) {
		status = _status;
	}

	public static boolean isLocationEnabledChecked()
	{
		return isLocationEnabledChecked;
	}

	public static Location getUserLocation()
	{
		return userLocation;
	}
	
	public static String getAppId() {
		// Returns a fresh String equal to the cached id, or null before setAppId has been called.
		return appId != null ? new String(appId) : null;
	}

	public static boolean hasUserData() {
		return status != null;
	}

	public static String getUserId() {
		String userId = null;
		if (hasUserData()) {
			Log.e("SessionData.getUserId", "user has data");
			// Assumes a status set through setStatus carries data and user objects.
			userId = status.getData().getUser().getUid();
		}
		else {
			Log.e("SessionData.getUserId", "user doesn't have data");
		}

		return userId;
	}

	public static List<TapaSuggestionEndpoint> getFavoriteSearches(Context context)
	{
		if (favoriteSearches == null)
		{
			favoriteSearches = PreferencesUtils.retrieveFavoriteSearches(context);
		}
		// Clearing the flag here marks the caller as up to date with the list it now holds.
		hasFavoriteSearchesChanged = false;
        return favoriteSearches;
	}

	public static boolean canAddFavoriteSearch()
	{
		return favoriteSearches.size() < PreferencesUtils.getFavoriteSearchesLimit();
	}

	/**
	 * Does not check the limit, so callers use canAddFavoriteSearch first; only the first ten
	 * entries are persisted.
	 */
	public static void addFavoriteSearch(Context context, TapaSuggestionEndpoint endpoint)
	{
		favoriteSearches.add(endpoint);
		PreferencesUtils.updateFavoriteSearches(context, favoriteSearches);
		hasFavoriteSearchesChanged = true;
	}

	public static String removeFavoriteSearch(Context context, int position)
	{
		// The title is read before removal so it can be returned. position must be a valid index.
		String removeSearchTitle = favoriteSearches.get(position).getTitle();
		favoriteSearches.remove(position);
		PreferencesUtils.updateFavoriteSearches(context, favoriteSearches);
		hasFavoriteSearchesChanged = true;
		return removeSearchTitle;
	}
	
	public static void removeFavoriteSearch(Context context, String title)
	{
		for (TapaSuggestionEndpoint endpoint: favoriteSearches)
		{
			if (endpoint.getTitle().equals(title))
			{
				favoriteSearches.remove(endpoint);
				// Stopping right after the removal avoids continuing the for-each loop over a
				// modified list, which would throw ConcurrentModificationException. Only the first
				// match is removed.
				break;
			}
		}
		PreferencesUtils.updateFavoriteSearches(context, favoriteSearches);
		hasFavoriteSearchesChanged = true;
	}

	/**
	 * Favourites are matched by title alone.
	 */
	public static boolean isFavorited(String title)
	{
		for (TapaSuggestionEndpoint endpoint: favoriteSearches)
		{
			if (endpoint.getTitle().equals(title))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean hasFavoriteSearchesChanged()
	{
		return hasFavoriteSearchesChanged;
	}
}
