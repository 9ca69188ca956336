/*
 * Builds the search URL for a MediasRequest, queues it on the shared Volley queue and hands the
 * reply to the MediasFragment. The queued request is kept, so cancelCurrentRequest can drop it. A
 * reply with a non-empty endpoint list becomes a MediasContainer, which is stored and passed to
 * setMedias. An empty reply or an error sets the no-medias flag and calls noMedias instead.
 * getMedias and hasNoMedias report that outcome until clearMedias resets both.
 */
package com.calsabex.android.controllers;

import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.medias.TapaMediaResponse;
import com.calsabex.android.model.medias.TapaMediasRequest;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.views.fragments.MediasFragment;

import java.io.Serializable;

/**
 * Fetches the medias of a MediasRequest and hands them to the MediasFragment. The medias of the
 * last reply are kept until clearMedias.
 */
public class MediasController {
	
	//URL Parts
	private static final String API_SERVER_ROUTE = "https://api2.photomap.example/cluster/";
	/**
	 * Each route ends with '?', so the first parameter (the api key) follows it directly and every
	 * later parameter is prefixed with PARAM_SEP.
	 */
	private static final String LOCATION_ROUTE = "get_media_geo_by_location?";
	private static final String HASHTAG_ROUTE = "get_media_by_hashtag?";
	private static final String LAT_PARAM = "lat=";
	private static final String LONG_PARAM = "long=";
	private static final String KEYWORD_PARAM = "keyword=";
	private static final String PROVIDER_PARAM = "provider=";
	private static final String API_KEY_PARAM = "api_key=";
	private static final String PARAM_SEP = "&";
	private static final String PROVIDER_SEP = ",";
	
	private MediasFragment mFragment;
	private RequestQueue mQueue;
	/**
	 * Only the most recently queued request is held here.
	 */
	private TapaMediasRequest mRequest;
	/** The medias of the last reply; null until a reply with medias arrives. */
	private MediasContainer mMedias = null;
	/** True once a reply without medias, or an error, came; false again after clearMedias. */
	private boolean mNoMedias = false;
	
	public MediasController(MediasFragment fragment) {
		this.mFragment = fragment;
		// The shared queue is built from getActivity() if it doesn't exist yet, so the fragment
		// must then already be attached to an activity.
		this.mQueue = NetworkHelper.getRequestQueue(this.mFragment.getActivity());
	}
	
	public void retrievePictures(MediasRequest request) {
		this.mRequest = new TapaMediasRequest(getMediasRoute(request), null,
				new Response.Listener<TapaMediaResponse>() {

					@Override
					public void onResponse(TapaMediaResponse response) {
						// A missing or empty endpoint list is handled like a failed request:
						// noMedias is called, and no empty container is made.
						if (response != null && response.getData() != null
								&& response.getData().getEnd_point() != null
								&& !response.getData().getEnd_point().isEmpty()) {
							// mMedias is replaced here, but mNoMedias keeps its value; only
							// clearMedias resets both.
							MediasController.this.mMedias = new MediasContainer(response.getData().getEnd_point());
							MediasController.this.mFragment.setMedias(MediasController.this.mMedias);
						} else {
							Log.e("MediasController.retrievePictures", "empty endpoint");
							MediasController.this.mNoMedias = true;
							MediasController.this.mFragment.noMedias();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("MediasController.retrievePictures", "ERROR: " + error.toString());
						MediasController.this.mNoMedias = true;
						MediasController.this.mFragment.noMedias();
					}
				}, null);
		
		this.mQueue.add(this.mRequest);
	}
	
	public void cancelCurrentRequest() {
		if (this.mRequest != null) {
			this.mRequest.cancel();
			// Nulling the field makes a second call do nothing.
			this.mRequest = null;
		}
	}
	
	public void clearMedias() {
		this.mMedias = null;
		this.mNoMedias = false;
	}
	
	public MediasContainer getMedias() {
		return this.mMedias;
	}
	
	public boolean hasNoMedias() {
		return this.mNoMedias;
	}
	
	/**
	 * Example: a location request with mask 1 at 48.85, 2.35 appends
	 * "get_media_geo_by_location?api_key=<app id>&provider=instagram&lat=48.85&long=2.35" to the
	 * server route.
	 */
	private String getMediasRoute(MediasRequest request) {
		StringBuilder url = new StringBuilder(API_SERVER_ROUTE);
		
		// Route
		url.append(request.type == MediasRequest.RequestType.HASHTAG ? HASHTAG_ROUTE : LOCATION_ROUTE);
		
		// API Key
		url.append(API_KEY_PARAM).append(SessionData.getAppId());
		
		// Providers
		url.append(PARAM_SEP).append(PROVIDER_PARAM).append(getProvidersParam(request.providers));
		
		if (request.type == MediasRequest.RequestType.HASHTAG) {
			// Keyword, without its '#'
			String keyword = request.keyword.startsWith("#") ? request.keyword.substring(1) : request.keyword;
			url.append(PARAM_SEP).append(KEYWORD_PARAM).append(Uri.encode(keyword));
		} else {
			// Latitude
			url.append(PARAM_SEP).append(LAT_PARAM).append(request.latitude);
			// Longitude
			url.append(PARAM_SEP).append(LONG_PARAM).append(request.longitude);
		}
		
		return url.toString();
	}
	
	/**
	 * The values of the single providers in the mask, joined with ','. For example, the mask of
	 * ALL_PROVIDERS gives "instagram,twitter".
	 */
	private static String getProvidersParam(int providers) {
		StringBuilder param = new StringBuilder();
		for (MediasRequest.Provider provider : MediasRequest.Provider.values()) {
			// The bitCount check skips ALL_PROVIDERS, whose mask has two bits. A mask of 3
			// therefore lists each single provider once, and a mask of 0 gives an empty string.
			if (Integer.bitCount(provider.mask) == 1 && (providers & provider.mask) != 0) {
				if (param.length() > 0) {
					param.append(PROVIDER_SEP);
				}
				param.append(provider.value);
			}
		}
		return param.toString();
	}
	
	/**
	 * A medias search: around a location (with an optional place name) or for a hashtag, among
	 * the providers of the mask.
	 */
	public static class MediasRequest implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Set by the constructor used. The location constructors leave keyword null. The hashtag
		 * constructor leaves latitude and longitude at 0 and name null.
		 */
		public RequestType type;
		/**
		 * A bit mask of Provider.mask values, e.g. 2 for Twitter only or 3 for both.
		 */
		public int providers;
		public String keyword;
		/**
		 * A label for the place only; getMediasRoute never sends it.
		 */
		public String name;
		public double latitude;
		public double longitude;
		
		public MediasRequest(int providers, double latitude, double longitude) {
			this.type = RequestType.LOCATION;
			this.providers = providers;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public MediasRequest(int providers, double latitude, double longitude, String name) {
			this(providers, latitude, longitude);
			this.name = name;
		}
		
		public MediasRequest(int providers, String keyword) {
			this.type = RequestType.HASHTAG;
			this.providers = providers;
			this.keyword = keyword;
		}
		
		public enum RequestType {
			LOCATION,
			HASHTAG
		}
		
		/**
		 * The providers a request can ask for: mask is the bit of each in a request's providers,
		 * value is the name the API knows it by.
		 */
		public enum Provider {
			/**
			 * Single providers take one bit each, so their masks can be combined with '|'.
			 */
			INSTAGRAM(1, "instagram"),
			TWITTER(2, "twitter"),
			ALL_PROVIDERS(3, "instagram,twitter");
			
			public int mask;
			public String value;
			
			Provider(int mask, String value) {
				this.mask = mask;
				this.value = value;
			}
		}
	}
}
