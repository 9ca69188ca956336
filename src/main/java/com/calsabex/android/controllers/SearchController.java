/*
 * Runs each user query as two independent searches and hands each result list to the search
 * fragment: a Volley GET for hashtags, answered through the queue's listeners, and a background
 * task for locations. The constructor reads its context from the fragment's activity, so the
 * fragment must be attached when the controller is built.
 */
package com.calsabex.android.controllers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calsabex.android.model.LocationSearchResult;
import com.calsabex.android.model.SearchResult;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.SearchFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchController {

	private SearchTask currentTask = null;
	private Context mContext;
	private RequestQueue queue;
	private SearchFragment view;
	
	public SearchController(SearchFragment fragment)
	{
		this.view = fragment;
		this.mContext = view.getActivity();
		queue = NetworkHelper.getRequestQueue(mContext);
	}
	
	public void performSearch(String query)
	{
		// The query is stored before either search starts, so it is kept even when both searches
		// fail.
		PreferencesUtils.saveSearch(query, mContext);
		
		searchHashtags(query);
		searchLocations(query);
	}
		
	private void searchHashtags(String query)
	{	
		JsonObjectRequest hashtagRequest = new JsonObjectRequest(	Request.Method.GET,
				"https://api.sample-host.example/cluster/get_popular_hashtag_by_keyword?keyword=" + Uri.encode(query) +"&api_key=YOUR_API_KEY",
				null,
				new Response.Listener<JSONObject>()
					{
					@Override
					public void onResponse(JSONObject response) 
					{
						List<SearchResult> hashtagRes = new ArrayList<>();
						
						try {
							// The expected shape is data.end_point, an array of objects; a missing
							// key or wrong type throws JSONException, which is only printed, so
							// the fragment gets no hashtag list for that response.
							JSONArray jsonResults = response.getJSONObject("data").getJSONArray("end_point");
							for(int i = 0; i < jsonResults.length(); i++)
							{
								JSONObject result = jsonResults.getJSONObject(i);
								// Only the first key of each object becomes the hashtag text; an
								// element such as {"food": 12} yields a HASHTAG result named food
								// with no location.
								hashtagRes.add(new SearchResult(Utils.getUTF8String(result.keys().next()), SearchResult.SearchResultType.HASHTAG, null));
							}
							view.setHashTagResults(hashtagRes);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	
					} 
					},
					new Response.ErrorListener() 
					{
						 @Override
	                     public void onErrorResponse(VolleyError error) 
						 {
							 // Network and server errors are only logged; the fragment's hashtag
							 // results are left as they were.
							 Log.e("searchTask.ERROR", error.toString());
	                     }
					}
				);
		
				// Only the newest hashtag search reports: an older one still pending is cancelled.
				queue.cancelAll(this);
				hashtagRequest.setTag(this);
				queue.add(hashtagRequest);
		}
		
	private void searchLocations(String query)
		{
			if(currentTask != null)
			{
				// Only a task in RUNNING state is cancelled, with interruption allowed; AsyncTask
				// then skips its onPostExecute, so its older results never reach the fragment.
				if(currentTask.getStatus().equals(AsyncTask.Status.RUNNING))
				{
					currentTask.cancel(true);
				}
			}
			
			currentTask = new SearchTask();
			currentTask.execute(query);
		}

	private class SearchTask extends AsyncTask <String, Void, List<SearchResult> >
	{

		@Override
		protected List<SearchResult> doInBackground(String... params) 
		{
			List<SearchResult> results = new ArrayList<SearchResult>();
			List<LocationSearchResult> locSearchResults = Utils.searchLocation(params[0], mContext);
			
			for(LocationSearchResult result : locSearchResults)
			{
				results.add(new SearchResult(result.getName(), SearchResult.SearchResultType.LOCATION, result.getLocation()));
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(List<SearchResult> results)
		{
			if(results != null)
				view.setLocationResults(results);
			else
				Log.e("SearchController.SearchTask.onPostExecute", "results null");
		}
		
	}
	

	
}
