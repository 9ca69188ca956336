/*
 * Persists small pieces of app state in a private shared-preferences file: the app id, login
 * email, a ten-slot recent-search history, up to ten favourite searches stored as Gson JSON, and a
 * default map location. A few reads go instead to the default preferences behind the settings
 * screen. Every method taking a Context first loads the preferences handle into a static field
 * once, and later calls reuse it. Writes go through an Editor and commit synchronously.
 * SessionData calls into it to load and save favourites and to record the app id.
 */
package com.calsabex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.calsabex.android.R;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferencesUtils {
	private static final String SHARED_PREFERENCES = "calsabex";
	private static final String SHARED_PREFERENCES_APPID_KEY = "app_id";
	private static final String SHARED_PREFERENCES_LOGIN_EMAIL_KEY = "login_email";
	private static final String SHARED_PREFERENCES_PASSWORD_KEY = "password";
	/**
	 * Ten keys hold the favourites in list order. The array length is the favourites limit
	 * returned by getFavoriteSearchesLimit.
	 */
	private static final String[] SHARED_PREFERENCES_FAVORITE_SEARCHES_KEY = { "favsearch1", "favsearch2", "favsearch3", "favsearch4", "favsearch5", "favsearch6", "favsearch7", "favsearch8", "favsearch9", "favsearch10" };
	/**
	 * Ten keys hold the search history oldest first, with search1 the oldest. Filled slots stay
	 * contiguous from search1, so the first missing key marks the end.
	 */
	private static final String[] SHARED_PREFERENCES_SEARCHES_KEY = { "search1", "search2", "search3", "search4", "search5", "search6", "search7", "search8", "search9", "search10" };
	private static final String SHARED_PREFERENCES_LATITUDE_KEY = "latitude";
	private static final String SHARED_PREFERENCES_LONGITUDE_KEY = "longitude";
	/**
	 * Loaded lazily by retrievePreferences and then kept in this static field; the first Context
	 * passed is the one used to open it.
	 */
	private static SharedPreferences preferences;

	private static void retrievePreferences(Context context)
	{
		if (preferences == null)
		{
			preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Takes no Context, so it relies on preferences having been loaded by an earlier call that
	 * did. It also mirrors the id into SessionData for the current session.
	 */
	public static void saveAppId(String app_id)
	{
		Editor editor = preferences.edit();
		editor.putString(SHARED_PREFERENCES_APPID_KEY, app_id);
		editor.commit();

		SessionData.setAppId(app_id);
	}

	public static void removeAppIdFromPreferences(Context context)
	{
		retrievePreferences(context);
		Editor editor = preferences.edit();
		editor.remove(SHARED_PREFERENCES_APPID_KEY);
		editor.commit();
	}

	/**
	 * Returns true and copies the stored id into SessionData when one exists. A missing key reads
	 * as null, returns false and leaves SessionData untouched.
	 */
	public static boolean canRetrieveAppIdFromPreferences(Context context)
	{
		retrievePreferences(context);
		String app_id = preferences.getString(SHARED_PREFERENCES_APPID_KEY, null);
		if (app_id != null)
		{
			SessionData.setAppId(app_id);
			return true;
		}
		
		return false;
	}
	
	public static void clearSearchHistory(Context context)
	{
		retrievePreferences(context);
		Editor editor = preferences.edit();
		for(String search: SHARED_PREFERENCES_SEARCHES_KEY)
		{
			editor.remove(search);
		}
		editor.commit();
	}

	/**
	 * Removes the first slot equal to new_search and shifts every later entry down one slot,
	 * keeping the history contiguous. Values are read from the committed preferences, not the
	 * editor, so each shift sees the old contents. Example: slots a,b,c and removing b removes
	 * search2, then puts search3's c into search2 and removes search3, committing a,c.
	 */
	public static void removeSearch(String new_search, Context context)
	{
		retrievePreferences(context);
		String[] keys = SHARED_PREFERENCES_SEARCHES_KEY;
		Editor editor = preferences.edit();

		boolean found = false;
		for (int i = 0; i < keys.length; i++)
		{
			if (!found && preferences.contains(keys[i]))
			{
				String search = preferences.getString(keys[i], "");
				if (search.equals(new_search))
				{
					editor.remove(keys[i]);
					found = true;
				}
			}
			else if (found)
			{
				if (!preferences.contains(keys[i]))
				{
					// The first empty slot after the match ends the contiguous run, so nothing
					// further needs moving.
					break;
				}

				String search = preferences.getString(keys[i], "");
				editor.putString(keys[i - 1], search);
				editor.remove(keys[i]);
			}
		}
		editor.commit();
	}

	public static void saveSearch(String new_search, Context context)
	{
		retrievePreferences(context);
		// Removing any existing copy first means saving a repeat moves it to the newest position
		// instead of storing it twice.
		removeSearch(new_search, context);

		String[] keys = SHARED_PREFERENCES_SEARCHES_KEY;
		Editor editor = preferences.edit();
		// Fills the first empty slot when the history is not full. This works because removeSearch
		// keeps the filled slots contiguous.
		for (String key : keys)
		{
			if (!preferences.contains(key))
			{
				editor.putString(key, new_search);
				editor.commit();
				return;
			}
		}

		// When the history is full, each slot takes the value of the next, dropping search1, the
		// oldest. Example: s1..s10 plus x becomes s2..s10,x.
		for (int i = 0; i < keys.length - 1; i++)
		{
			String search = preferences.getString(keys[i + 1], "");
			editor.putString(keys[i], search);
		}

		editor.putString(keys[keys.length - 1], new_search);
		editor.commit();
	}

	public static List<String> retrieveSearchHistory(Context context)
	{
		retrievePreferences(context);
		List<String> history = new ArrayList<String>();
		for (String key : SHARED_PREFERENCES_SEARCHES_KEY)
		{
			if (preferences.contains(key))
			{
				history.add(preferences.getString(key, ""));
			}
		}

		// Slots are stored oldest first, so reversing gives newest first.
		Collections.reverse(history);
		return history;
	}

	/** The password is not kept on the device: a copy stored by an earlier version is removed. */
	public static void savePassword(String password, Context context)
	{
		retrievePreferences(context);
		Editor editor = preferences.edit();
		
		editor.remove(SHARED_PREFERENCES_PASSWORD_KEY);
		
		editor.commit();
	}
	
	public static void saveEmail(String email, Context context)
	{
		retrievePreferences(context);
		Editor editor = preferences.edit();
		
		editor.putString(SHARED_PREFERENCES_LOGIN_EMAIL_KEY, email);
		
		editor.commit();
	}
	
	public static String retrievePassword(Context context)
	{
		retrievePreferences(context);
		// savePassword only removes this key, so once it has run this returns the empty default.
		return preferences.getString(SHARED_PREFERENCES_PASSWORD_KEY, "");
	}
	
	public static String retrieveEmail(Context context)
	{
		retrievePreferences(context);
		return preferences.getString(SHARED_PREFERENCES_LOGIN_EMAIL_KEY, "");
	}
	
	public static String retrieveMapType(Context context)
	{
		// Reads the default shared preferences written by the settings screen, not the private
		// file. The road-map string resource is the fallback.
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return defaultPreferences.getString(context.getResources().getString(R.string.pref_key_map_type), context.getResources().getString(R.string.map_type_roadmap));
	}
	
	public static void saveDefaultLocation(Context context, double latitude, double longitude)
	{
		retrievePreferences(context);
		Editor editor = preferences.edit();
		
		// Coordinates are stored as strings and parsed back with Double.parseDouble in
		// retrieveDefaultLocation.
		editor.putString(SHARED_PREFERENCES_LATITUDE_KEY, Double.toString(latitude));
		editor.putString(SHARED_PREFERENCES_LONGITUDE_KEY, Double.toString(longitude));
		
		editor.commit();
	}
	public static LatLng retrieveDefaultLocation(Context context)
	{
		retrievePreferences(context);
		
		// When no location has been saved, the fixed default coordinates are returned.
		double latitude = Double.parseDouble(preferences.getString(SHARED_PREFERENCES_LATITUDE_KEY, Double.toString(53.3243201)));
		double longitude = Double.parseDouble(preferences.getString(SHARED_PREFERENCES_LONGITUDE_KEY, Double.toString(-6.251695)));
		
		return new LatLng(latitude, longitude);
	}

	public static boolean loadLowQuality(Context context)
	{
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String value = defaultPreferences.getString(context.getResources().getString(R.string.pref_key_pictures_quality), context.getResources().getString(R.string.quality_high_wifi_only));
		
		// True for the low setting, or for the default high-on-wifi-only setting while the active
		// network is mobile. For example, high-wifi-only on a cellular connection gives true, and
		// on wifi gives false.
		return (value.equals(context.getResources().getString(R.string.quality_low))) 
				|| (value.equals(context.getResources().getString(R.string.quality_high_wifi_only)) 
					&& Utils.isMobileNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)));
	}

	public static List<TapaSuggestionEndpoint> retrieveFavoriteSearches(Context context)
	{
        retrievePreferences(context);
        Gson gson = new Gson();
        List<TapaSuggestionEndpoint> favoriteSearches = new ArrayList<TapaSuggestionEndpoint>();
        for (String key : SHARED_PREFERENCES_FAVORITE_SEARCHES_KEY)
        {
        	// Reading stops at the first missing or empty key, so favourites must fill slots from
        	// favsearch1 without gaps. updateFavoriteSearches keeps them that way.
        	String favoriteString = preferences.getString(key, "");
        	if (favoriteString.isEmpty())
        	{
        		break;
        	}
        	else
        	{
        		favoriteSearches.add(gson.fromJson(favoriteString, TapaSuggestionEndpoint.class));
        	}
        }

        return favoriteSearches;
	}

	/**
	 * Writes list element i as JSON to key i and removes every key past the list's end, so a
	 * shrunken list leaves no stale entries. Elements beyond the ten keys are not stored.
	 */
	public static void updateFavoriteSearches(Context context, List<TapaSuggestionEndpoint> favoriteSearches)
	{
		retrievePreferences(context);
        Gson gson = new Gson();
        Editor editor = preferences.edit();
        for (int i = 0; i < SHARED_PREFERENCES_FAVORITE_SEARCHES_KEY.length; ++i)
        {
        	TapaSuggestionEndpoint endpoint = null;
        	try
        	{
        		endpoint = favoriteSearches.get(i);
        	}
        	catch (IndexOutOfBoundsException e)
        	{
        		// get throws once i reaches the list size, which is how the trailing keys are
        		// found and cleared.
        		editor.remove(SHARED_PREFERENCES_FAVORITE_SEARCHES_KEY[i]);
        		endpoint = null;
        	}
        	
        	if (null != endpoint)
        	{
        		editor.putString(SHARED_PREFERENCES_FAVORITE_SEARCHES_KEY[i], gson.toJson(endpoint));
        	}
        }
        editor.commit();
	}
	
	public static int getFavoriteSearchesLimit()
	{
		return SHARED_PREFERENCES_FAVORITE_SEARCHES_KEY.length;
	}
}
