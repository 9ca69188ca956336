/*
 * Drives the home screen: it draws a static map of the current or default location, marked with
 * nearby media, and fills the fragment's suggestion lists. getStaticMapImage works out a pixel
 * size from the display and asks the cluster service for media around the location. It then builds
 * a static map URL with one marker per media item and loads it through Picasso into the shared
 * target, which paints the remembered ImageView and keeps the last bitmap. Suggestions come either
 * from the suggestions service or, for the custom list, straight from SessionData without a
 * network call.
 */
package com.calsabex.android.controllers;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.calsabex.android.R;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.model.medias.TapaMediaResponse;
import com.calsabex.android.model.medias.TapaMediasRequest;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;
import com.calsabex.android.model.suggestions.TapaSuggestionResponse;
import com.calsabex.android.model.suggestions.TapaSuggestionsRequest;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.HomeFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HomeFragmentController {
	private HomeFragment mFragment;
	private RequestQueue mQueue;
	private TapaSuggestionsRequest mRequest;
	private Bitmap mapImage = null;
	private ImageView imageView;
	/**
	 * Kept as a field so one Target serves every load and stays reachable while Picasso works. It
	 * writes into whichever ImageView the latest getStaticMapImage call stored, and mapImage holds
	 * the last bitmap it received.
	 */
	private Target target = new Target() {

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// NOTHING TO DO ON FAILURE
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
			imageView.setImageBitmap(bitmap);
			mapImage = bitmap;
		}

		@Override
		public void onPrepareLoad(Drawable placeholder) {
			// Repaints the previous map while a new one loads, so a refresh shows the old map
			// rather than the placeholder. On the first load mapImage is still null and nothing is
			// set.
			if(mapImage != null){
				imageView.setImageBitmap(mapImage);
			}
		}
		
	};
	
	//URL Parts
	private static final String API_SERVER_ROUTE = "https://api2.photomap.example/cluster/";
	private static final String LOCATION_ROUTE = "get_media_geo_by_location?";
	private static final String LAT_PARAM = "lat=";
	private static final String LONG_PARAM = "long=";
	private static final String PROVIDER_PARAM = "provider=";
	private static final String API_KEY_PARAM = "api_key=";
	private static final String PARAM_SEP = "&";
	private static final String API_SERVER_SUGGESTIONS_ROUTE = "https://api2.photomap.example/suggestions?";
	private static final String STATIC_MAP_BASE_URL = "https://maps.googleapis.com/maps/api/staticmap?";
	private static final String STATIC_MAP_CENTER_PARAMETER = "center=";
	private static final String STATIC_MAP_SIZE_PARAMETER = "size=";
	private static final String STATIC_MAP_FORMAT_PARAMETER = "format=";
	private static final String STATIC_MAP_DEFAULT_FORMAT = "JPEG";
	private static final String STATIC_MAP_SCALE_PARAMETER = "scale=";
	private static final int STATIC_MAP_DEFAULT_SCALE = 2;
	private static final String STATIC_MAP_ZOOM_PARAMETER = "zoom=";
	private static final String STATIC_MAP_DEFAULT_ZOOM = "14";
	private static final String STATIC_MAP_TYPE_PARAMETER = "maptype=";
	private static final String STATIC_MAP_DEFAULT_SIZE = "1200x600";
	private static final String STATIC_MAP_SEPARATOR = "&";
	
	//Static Map Default Settings
	private static final int GOOGLE_STATIC_MAP_MAX_WIDTH = 1280;
	private static final int GOOGLE_STATIC_MAP_MAX_HEIGHT = 1280;

	public HomeFragmentController(HomeFragment fragment) {
		this.mFragment = fragment;
		this.mQueue = NetworkHelper.getRequestQueue(this.mFragment
				.getActivity());
	}
	
	public void getStaticMapImage(Location location, final ImageView imageView) {
		
		this.imageView = imageView;
		
		//Adjust size according to device
		Display display = this.mFragment.getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		final int windowWidth = displaySize.x;
		final int windowHeight = Math.round(this.mFragment.getResources().getDimension(R.dimen.home_fragment_static_map_height));
		
		String urlSize = getScaledSizeString(windowWidth,
				windowHeight,
				GOOGLE_STATIC_MAP_MAX_WIDTH,
				GOOGLE_STATIC_MAP_MAX_HEIGHT);
		
		final LatLng loc;
		if(location == null){
			loc = PreferencesUtils.retrieveDefaultLocation(this.mFragment
					.getActivity());
		} else {
			loc = new LatLng(location.getLatitude(), location.getLongitude());
		}
		final String size;
		// Only when both halved sides round down to zero, as for a 1x1 input, does the fixed
		// default size take over.
		if(urlSize.equals("0x0")){
			size = STATIC_MAP_DEFAULT_SIZE;
		} else {
			size = urlSize;
		}

		RequestQueue queue = NetworkHelper.getRequestQueue(this.mFragment
				.getActivity());

		String mediasRoute = getMediasRoute(loc);
		Uri.Builder uri = Uri.parse(mediasRoute).buildUpon();

		TapaMediasRequest request = new TapaMediasRequest(uri.toString(), null,
				new Response.Listener<TapaMediaResponse>() {

					@Override
					public void onResponse(TapaMediaResponse response) {
						List<TapaMediaEndpoint> medias = new ArrayList<TapaMediaEndpoint>();
						// An empty media list is logged but not fatal: the map is still loaded,
						// just without markers.
						if (!response.getData().getEnd_point().isEmpty()) {
							medias = response.getData().getEnd_point();
						} else {
							Log.e("HomeFragmentController.retrievePictures",
									"empty endpoint");
						}
						
						// The map URL needs both the location and the media positions, so it is
						// built only once this response arrives. If the media request fails, no
						// map is loaded at all.
						final String googleMapUrl = getGoogleStaticMapUrl(loc, size, medias);
						PicassoProvider.getHomePicasso(mFragment.getActivity())
						.load(googleMapUrl)
						.resize(windowWidth,
								windowHeight)
						.centerCrop()
						.placeholder(R.drawable.placeholder_list_item)
						.error(R.drawable.not_found_detail).into(target);
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("HomeFragmentController.getStaticMapImage",
								"ERROR: " + error.toString());
					}
				}, null);

		queue.add(request);
	}
	
	public void retrieveCustomSuggestions() {
		List<TapaSuggestionEndpoint> suggestions = SessionData.getFavoriteSearches(mFragment
				.getActivity());
		this.mFragment.setCustomSuggestions(suggestions);
	}

	public void retrieveSuggestions() {

		String suggestions;
		try {
			suggestions = API_SERVER_SUGGESTIONS_ROUTE + API_KEY_PARAM
					+ Utils.getAppId(this.mFragment.getActivity());
		} catch (UnsupportedEncodingException e) {
			suggestions = "";
			e.printStackTrace();
		}
		Uri.Builder uri = Uri.parse(suggestions).buildUpon();

		Log.w("HomeController.retrieveSuggestions", uri.toString());

		this.mRequest = new TapaSuggestionsRequest(uri.toString(), null,
				new Response.Listener<TapaSuggestionResponse>() {

					@Override
					public void onResponse(TapaSuggestionResponse response) {

						// Suggestions are passed on only when the response's endpoint list is
						// non-empty, and each kind only when it has entries. An empty kind
						// therefore leaves the fragment's current list untouched.
						if (!response.getData().getEnd_point().isEmpty()) {

							if (!response.getLocationSuggestions().isEmpty()) {
								HomeFragmentController.this.mFragment
										.setLocationSuggestions(response
												.getLocationSuggestions());
							}

							if (!response.getHashtagSuggestions().isEmpty()) {

								HomeFragmentController.this.mFragment
										.setHashtagSuggestions(response
												.getHashtagSuggestions());
							}
						} else {
							Log.e("MediasController.retrievePictures",
									"empty endpoint");
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Authentication failures get an extra log line. Every error, including
						// those, is also logged in full, and nothing is shown to the user.
						if (error instanceof AuthFailureError) {
							Log.e("HomeController.retrieveSuggestions",
									"Authentication failure error");
						}

						Log.e("HomeController.retrieveSuggestions", "ERROR: "
								+ error.toString());
					}
				}, null);

		this.mQueue.add(this.mRequest);
	}

	/**
	 * Builds the cluster query with api_key directly after the question mark, and provider, lat
	 * and long each joined by an ampersand. The coordinates are appended as Java doubles, e.g.
	 * lat=40.4168&long=-3.7038.
	 */
	private String getMediasRoute(LatLng position) {
		StringBuilder url = new StringBuilder(API_SERVER_ROUTE);

		// Location Route
		url.append(LOCATION_ROUTE);

		// API Key
		url.append(API_KEY_PARAM).append(SessionData.getAppId());

		// Provider
		url.append(PARAM_SEP).append(PROVIDER_PARAM)
				.append(MediasController.MediasRequest.Provider.INSTAGRAM.value);

		// Latitude
		url.append(PARAM_SEP).append(LAT_PARAM)
				.append(position.latitude);

		// Longitude
		url.append(PARAM_SEP).append(LONG_PARAM)
				.append(position.longitude);

		return url.toString();
	}
	
	/**
	 * Fixed parameters come first: center as lat,lng, the halved size with scale=2, JPEG format,
	 * zoom 14 and the map type saved in preferences.
	 */
	private String getGoogleStaticMapUrl(LatLng pMapCenter, String pSize, List<TapaMediaEndpoint> pMediaList) {
		String googleMapsUrl = STATIC_MAP_BASE_URL
				+ STATIC_MAP_CENTER_PARAMETER + pMapCenter.latitude + "," + pMapCenter.longitude
				+ STATIC_MAP_SEPARATOR + STATIC_MAP_SIZE_PARAMETER + pSize
				+ STATIC_MAP_SEPARATOR + STATIC_MAP_FORMAT_PARAMETER + STATIC_MAP_DEFAULT_FORMAT
				+ STATIC_MAP_SEPARATOR + STATIC_MAP_SCALE_PARAMETER + STATIC_MAP_DEFAULT_SCALE
				+ STATIC_MAP_SEPARATOR + STATIC_MAP_ZOOM_PARAMETER + STATIC_MAP_DEFAULT_ZOOM
				+ STATIC_MAP_SEPARATOR + STATIC_MAP_TYPE_PARAMETER + PreferencesUtils.retrieveMapType(mFragment.getActivity());
		// Append markers while the URL stays within the length limit
		for (TapaMediaEndpoint media : pMediaList) {
			String marker = getMarkerUrl(new LatLng(media.getPosition().getLatitude(), media.getPosition().getLongitude()));
			// Markers are added in list order, and the loop stops at the first one that would pass
			// 2053 characters, so later markers are dropped even if shorter. With a 300-character
			// base and 60-character markers, 29 fit (2040 characters) and a 30th would make 2100.
			if (googleMapsUrl.length() + marker.length() > 2053)
				break;
			googleMapsUrl += marker;
		}
		return googleMapsUrl;
	}

	/**
	 * Each position becomes its own markers parameter with the same custom icon, ending in
	 * |lat,lng, so the URL grows by one such chunk per media item.
	 */
	private String getMarkerUrl(LatLng pPosition) {
		return STATIC_MAP_SEPARATOR
				+ "markers=icon:" + "http://goo.gl/LaCzsT"
				+ "|" + pPosition.latitude + ","
				+ pPosition.longitude;
	}
	
	/**
	 * Fits width by height within newWidth by newHeight using integer ratios, then halves both for
	 * use with scale=2. Example: 1440x600 with limits of 1280 gives ratio 1440/1280 = 1, so
	 * 1280x600, which is under the height cap, giving 640x300. 2560x3000 gives ratio 2, so
	 * 1280x1500; height is then capped to 1280 and width divided by 1500/1280 = 1, giving 640x640.
	 */
	private String getScaledSizeString(int width, int height, int newWidth, int newHeight) {
		int resultWidth = width;
		int resultHeight = height;
		int ratio = 0;
		if(width > newWidth){
			ratio = width/newWidth;
			resultWidth = newWidth;
			resultHeight = height/ratio;
		}
		if(resultHeight > newHeight){
			resultWidth = resultWidth/(resultHeight/newHeight);
			resultHeight = newHeight;
		}
		return (resultWidth/2) + "x" + (resultHeight/2);
	}
	
}
