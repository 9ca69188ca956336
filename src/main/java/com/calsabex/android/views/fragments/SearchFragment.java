/*
 * Runs a search screen: a query submitted in the SearchView goes to SearchController, whose
 * hashtag and location batches come back through setHashTagResults and setLocationResults and are
 * merged by dataChanged into one result list. While no results are shown, a history list (a
 * my-location row followed by searches saved in preferences) serves as the result list's empty
 * view. Tapping a result or the my-location row opens MediasActivity with a MediasRequest extra,
 * and tapping a history row resubmits that search. resultsSize is reset on each submit, summed as
 * batches arrive, and read by the adapter to shade rows. onCreateView must run before
 * updateHistoryView or dataChanged, since both use the views it finds.
 */
package com.calsabex.android.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController.MediasRequest;
import com.calsabex.android.controllers.MediasController.MediasRequest.Provider;
import com.calsabex.android.controllers.SearchController;
import com.calsabex.android.model.SearchResult;
import com.calsabex.android.model.SearchResult.SearchResultType;
import com.calsabex.android.utils.ConstantProvider.ScreensColors;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.android.views.MediasActivity;
import com.calsabex.android.views.fragments.generics.TapaDrawerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends TapaDrawerFragment {

	/**
	 * Extra key under which every MediasRequest built here is put into the intent that starts
	 * MediasActivity.
	 */
	public static final String BUNDLE_MEDIAS_REQUEST = "medias_request";

	private SearchController controller;

	private SearchView searchView;
	private ListView historyView;
	private ListView listView;
	private View emptyView;

	/**
	 * Latest text of the search box, copied on every change; it is put back into the SearchView
	 * when the options menu is rebuilt.
	 */
	private String lastRequest;
	/*
	 * lists
	 */
	private SearchResultAdapter adapter;
	/**
	 * hashtagResults and locationResults hold the latest batch of each kind, and results is their
	 * concatenation, locations first; the result list's click positions index into results.
	 */
	private List<SearchResult> hashtagResults;
	private List<SearchResult> history;
	private List<SearchResult> locationResults;
	private List<SearchResult> results;
	/**
	 * Sum of the sizes of the batches received since the last submit, e.g. 3 locations plus 4
	 * hashtags give 7 in either arrival order.
	 */
	private int resultsSize;
	/**
	 * Kept from the first non-null location only; the my-location row needs it to build a request.
	 */
	private Location userLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		results = Collections.synchronizedList(new ArrayList<SearchResult>());
		hashtagResults = Collections
				.synchronizedList(new ArrayList<SearchResult>());
		locationResults = Collections
				.synchronizedList(new ArrayList<SearchResult>());
		// Gives the list an adapter over an empty list before any search completes; dataChanged
		// later replaces it.
		adapter = new SearchResultAdapter(getActivity(),
				R.layout.search_result_item, new ArrayList<SearchResult>());
		controller = new SearchController(this);
		resultsSize = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setUpActionBar(getResources().getColor(ScreensColors.SEARCH.color),
				getResources().getString(R.string.drawer_search));
		View rootView = inflater.inflate(R.layout.fragment_search, container,
				false);
		emptyView = rootView.findViewById(R.id.search_empty);

		listView = (ListView) rootView.findViewById(R.id.search_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions match results because dataChanged builds the current adapter from that
				// same list.
				SearchResult result = results.get(position);
				Intent i = new Intent(getActivity(), MediasActivity.class);
				// A location result carries a LatLng in data and builds a coordinate request, and
				// a hashtag builds one from its value alone; any other type starts MediasActivity
				// with no request extra.
				if (result.type.equals(SearchResultType.LOCATION)) {
					LatLng data = (LatLng) result.data;
					MediasRequest request = new MediasRequest(
							Provider.ALL_PROVIDERS.mask, data.latitude,
							data.longitude, result.value);
					i.putExtra(BUNDLE_MEDIAS_REQUEST, request);

				} else if (result.type.equals(SearchResultType.HASHTAG)) {
					MediasRequest request = new MediasRequest(
							Provider.ALL_PROVIDERS.mask, result.value);
					i.putExtra(BUNDLE_MEDIAS_REQUEST, request);
				}
				startActivity(i);
			}
		});
		listView.setAdapter(adapter);

		historyView = (ListView) rootView.findViewById(R.id.history_list);
		updateHistoryView();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies when preferences no longer hold any saved search but the shown history still has
		// rows: the list is cut back to the my-location row if that row was first. history is
		// non-null here because onCreateView has already built it.
		if (PreferencesUtils.retrieveSearchHistory(getActivity()).size() == 0
				&& history.size() > 0) {
			SearchResultAdapter adapter = (SearchResultAdapter) historyView
					.getAdapter();
			SearchResult firstItem = history.get(0);
			history.clear();
			if (firstItem.type == SearchResultType.MY_LOCATION) {
				history.add(0, firstItem);
			}
			adapter.swapResults(history);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getActionBar().setIcon(R.drawable.logo_calsabex);
		inflater.inflate(R.menu.search, menu);
		MenuItem search = menu.findItem(R.id.search);
		// Expanded at once so the search field is open; with no earlier query it takes focus,
		// otherwise the earlier query is refilled without submitting and focus is dropped.
		search.expandActionView();
		searchView = (SearchView) search.getActionView();
		if (lastRequest == null) {
			searchView.requestFocus();
		} else {
			searchView.setQuery(lastRequest, false);
			searchView.clearFocus();
		}
		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Reset so the counts from this search's batches add up from zero.
						resultsSize = 0;
						((DrawerActivity) getActivity()).closeDrawer();
						searchView.clearFocus();

						((SearchResultAdapter) listView.getAdapter())
								.swapResults(null);
						// Whenever an empty view is set, the history list is hidden and the empty
						// view removed, so neither history nor the no-results view shows while the
						// search runs.
						if (listView.getEmptyView() != null) {
							historyView.setVisibility(View.GONE);
							listView.setEmptyView(null);
						}
						hashtagResults.clear();
						locationResults.clear();
						controller.performSearch(query);
						// Returning false leaves the SearchView's default submit handling in
						// place.
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						lastRequest = new String(newText);
						// Clearing the field while the fragment is visible drops both batches and
						// shows the history again.
						if (newText.isEmpty() && SearchFragment.this.isVisible()) {
							hashtagResults.clear();
							locationResults.clear();
							dataChanged();
							updateHistoryView();
						}
						return false;
					};
				});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void setUpFragment() {
		super.setUpFragment();
		// Without this, onCreateOptionsMenu is not called and searchView is never created.
		setHasOptionsMenu(true);
	}

	/**
	 * Rebuilds the history from preferences on every call: row 0 is my-location, followed by one
	 * HISTORY row per saved search, so two saved searches give three rows. It also hides the
	 * no-results view and makes the history list the result list's empty view.
	 */
	public void updateHistoryView() {
		List<String> searchHistory = PreferencesUtils
				.retrieveSearchHistory(getActivity());
		emptyView.setVisibility(View.GONE);
		listView.setEmptyView(historyView);
		history = new ArrayList<SearchResult>();
		history.add(new SearchResult(getResources()
				.getString(R.string.my_location),
				SearchResultType.MY_LOCATION, null));
		for (String search : searchHistory) {
			history.add(new SearchResult(search, SearchResultType.HISTORY,
					null));
		}
		SearchResultAdapter adapter = new SearchResultAdapter(getActivity(),
				R.layout.search_result_item, history);
		historyView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Without a known location the my-location row is disabled until setUserLocation enables
		// it; if that row is not laid out yet, getChildAt returns null and nothing is disabled.
		if (userLocation == null && historyView.getChildAt(0) != null) {
			historyView.getChildAt(0).setEnabled(false);
		}
		historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SearchResult historyRes = history.get(position);
				if (historyRes.type.equals(SearchResultType.HISTORY)) {
					PreferencesUtils.removeSearch(historyRes.value,
							getActivity());
					// The true submit flag runs onQueryTextSubmit, so a tapped history row acts
					// like typing and submitting it.
					searchView.setQuery(historyRes.value, true);
				} else if (userLocation != null) {
					Intent i = new Intent(getActivity(), MediasActivity.class);
					MediasRequest request = new MediasRequest(
							Provider.ALL_PROVIDERS.mask,
							userLocation.getLatitude(),
							userLocation.getLongitude(), historyRes.value);
					i.putExtra(BUNDLE_MEDIAS_REQUEST, request);
					startActivity(i);
				}

			}

		});
	}

	@Override
	public void setUserLocation(Location location) {
		// Only the first non-null location is kept; later ones are ignored.
		if (location != null && userLocation == null) {
			this.userLocation = location;
			// My Location
			if (historyView != null && historyView.getChildAt(0) != null) {
				historyView.getChildAt(0).setEnabled(true);
			}
		}
	}

	public void setHashTagResults(List<SearchResult> results) {
		// Copies the incoming batch and adds its size to resultsSize before rebuilding the list.
		this.hashtagResults = Collections.synchronizedList(new ArrayList<SearchResult>(
				results));
		resultsSize += hashtagResults.size();
		dataChanged();
	}

	public void setLocationResults(List<SearchResult> results) {
		this.locationResults = Collections.synchronizedList(new ArrayList<SearchResult>(
				results));
		resultsSize += this.locationResults.size();
		dataChanged();
	}

	/**
	 * Builds a new results list and a new adapter each time instead of updating the old ones;
	 * setting the empty view last makes the no-results view appear when both batches are empty.
	 */
	private void dataChanged() {
		results = Collections
				.synchronizedList(new ArrayList<SearchResult>(locationResults));
		results.addAll(hashtagResults);
		adapter = new SearchResultAdapter(getActivity(),
				R.layout.search_result_item, results);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listView.setEmptyView(emptyView);
	}

	/**
	 * Counts and binds rows from its own copy, mResults, and shades each row's background with an
	 * alpha that falls with its position.
	 */
	private class SearchResultAdapter extends ArrayAdapter<SearchResult> {

		private Context mContext;
		private int mResourceId;
		private List<SearchResult> mResults;

		/**
		 * Floor for the row alpha, so later rows stay faintly tinted.
		 */
		private final int MIN_ALPHA = 55; 
		private int mBackgroundR = 47;
		private int mBackgroundG = 185;
		private int mBackgroundB = 165;
		/**
		 * Alpha drop per row; it stays 30 unless more than five results were received.
		 */
		private int mAlphaStep = 30;

		public SearchResultAdapter(Context context, int resource,
				List<SearchResult> objects) {
			super(context, resource, objects);
			mContext = context;
			mResourceId = resource;
			mResults = new ArrayList<SearchResult>(objects);
			
		}

		@Override
		public int getCount() {
			return mResults.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and bound unless convertView is the list's current child at this
			// position, in which case convertView is returned as is.
			View v = SearchFragment.this.listView.getChildAt(position);
			if (convertView == null || v == null || v != null
					&& !v.equals(convertView)) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(mResourceId, parent, false);
				TextView value = (TextView) v
						.findViewById(R.id.search_result_value);
				ImageView type = (ImageView) v
						.findViewById(R.id.search_result_type);
				SearchResult result = mResults.get(position);
				value.setText(result.value);
				type.setImageResource(result.type.resourceId);
				// Recomputed only once per adapter, with integer division: 10 results give 200/10
				// = 20, so row 3 gets 255 - 60 = 195. With five or fewer results the step stays
				// 30, and row 7 would get 255 - 210 = 45, which is raised to 55.
				if (mAlphaStep == 30 && resultsSize > 5) {						
					mAlphaStep = 200/resultsSize;
				}
				int alpha = 255 - mAlphaStep * position;
				alpha = alpha >= MIN_ALPHA ? alpha : MIN_ALPHA;
				int color = Color.argb(
						alpha, mBackgroundR,
						mBackgroundG, mBackgroundB);
				v.setBackgroundColor(color);
				convertView = v;

			}
			return convertView;
		}

		/**
		 * Null clears the current list in place; otherwise the given list is adopted without
		 * copying, so later changes to it show after a notify.
		 */
		public void swapResults(List<SearchResult> results) {
			if (results != null) {
				mResults = results;
			} else {
				mResults.clear();
			}
			this.notifyDataSetChanged();
		}

	}
}
