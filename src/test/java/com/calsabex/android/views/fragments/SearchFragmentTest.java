/*
 * Tests the search screen. A query lists matching places first and then the query itself as a
 * hashtag, and picking either opens the medias screen with a matching MediasRequest. Searches are
 * kept in a history headed by a My location entry. Name lookups go through ShadowPlacesGeocoder,
 * installed by the class's Config; its static failing flag makes it throw so the web geocoder path
 * can be checked, and tests that set it reset it in finally. openSearch stores the activity in the
 * drawer field and finds the action bar's SearchView by walking the view tree.
 */
package com.calsabex.android.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController.MediasRequest;
import com.calsabex.android.controllers.MediasController.MediasRequest.RequestType;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.android.views.DrawerActivity.DrawerItems;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Config(shadows = SearchFragmentTest.ShadowPlacesGeocoder.class)
public class SearchFragmentTest extends AppTest {

	private DrawerActivity drawer;

	@Test
	public void aQueryGivesPlacesThenHashtagsAndAResultOpensItsMedias() throws Exception {
		SearchView search = openSearch();
		search.setQuery("barcelona", true);
		ListView results = (ListView) drawer.findViewById(R.id.search_list);
		// Two rows: the geocoder's one place match, then the hashtag row.
		idleUntil(() -> results.getChildCount() == 2);
		assertEquals(Arrays.asList("Barcelona, Spain", "barcelona"), texts(results));

		// A click needs only the position, not a view; position 0 is the place.
		results.performItemClick(null, 0, 0);
		MediasRequest place = request(shadowOf(app).getNextStartedActivity());
		assertEquals(RequestType.LOCATION, place.type);
		assertEquals("Barcelona, Spain", place.name);
		// The coordinates pass unchanged from the shadow geocoder's table, so they are compared
		// exactly.
		assertEquals(41.387, place.latitude, 0);
		assertEquals(2.17, place.longitude, 0);
		results.performItemClick(null, 1, 0);
		MediasRequest hashtag = request(shadowOf(app).getNextStartedActivity());
		assertEquals(RequestType.HASHTAG, hashtag.type);
		assertEquals("barcelona", hashtag.keyword);
	}

	@Test
	public void theHistoryListsMyLocationThenTheSearchesNewestFirstAndReRunsOne() throws Exception {
		SearchView search = openSearch();
		ListView results = (ListView) drawer.findViewById(R.id.search_list);
		search.setQuery("dublin", true);
		idleUntil(() -> results.getChildCount() == 2);
		search.setQuery("sunset", true);
		idleUntil(() -> results.getChildCount() == 1);
		// Clearing the query without submitting shows the history in place of the results.
		search.setQuery("", false);
		ListView history = (ListView) drawer.findViewById(R.id.history_list);
		idleFor(100);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(Arrays.asList("My location", "sunset", "dublin"), texts(history));

		// Position 2 is dublin; running it again moves it to the front of the saved history.
		history.performItemClick(null, 2, 0);
		idleUntil(() -> results.getChildCount() == 2);
		assertEquals(Arrays.asList("Dublin, Ireland", "dublin"), texts(results));
		assertEquals(Arrays.asList("dublin", "sunset"), PreferencesUtils.retrieveSearchHistory(app));

		// With a network fix, the My location entry searches around those coordinates.
		simulateLocation(LocationManager.NETWORK_PROVIDER, 53.34, -6.26);
		search.setQuery("", false);
		idleFor(100);
		history.performItemClick(null, 0, 0);
		MediasRequest aroundMe = request(shadowOf(app).getNextStartedActivity());
		assertEquals(53.34, aroundMe.latitude, 0);
		assertEquals(-6.26, aroundMe.longitude, 0);
	}

	@Test
	public void whereTheDeviceGeocoderFailsThePlacesComeFromTheWebGeocoder() throws Exception {
		SearchView search = openSearch();
		ListView results = (ListView) drawer.findViewById(R.id.search_list);
		// The device geocoder now throws, so places come from the web geocoder: "madr" gives only
		// Madrid, with no hashtag row, and "sunset" gives only the hashtag.
		ShadowPlacesGeocoder.failing = true;
		try {
			search.setQuery("madr", true);
			idleUntil(() -> texts(results).equals(Arrays.asList("Madrid")));
			assertEquals(Arrays.asList("Madrid"), texts(results));
			search.setQuery("sunset", true);
			idleUntil(() -> texts(results).equals(Arrays.asList("sunset")));
			assertEquals(Arrays.asList("sunset"), texts(results));
		} finally {
			ShadowPlacesGeocoder.failing = false;
		}
	}

	@Test
	public void theHistoryKeepsTheTenNewestSearchesOnceEach() {
		// Eleven searches, then q5 again: q5 moves to the front instead of appearing twice, and
		// with ten kept, q1, the oldest, is dropped.
		for (int i = 1; i <= 11; i++) {
			PreferencesUtils.saveSearch("q" + i, app);
		}
		PreferencesUtils.saveSearch("q5", app);
		assertEquals(Arrays.asList("q5", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3", "q2"),
				PreferencesUtils.retrieveSearchHistory(app));
		PreferencesUtils.clearSearchHistory(app);
		assertEquals(0, PreferencesUtils.retrieveSearchHistory(app).size());
	}

	/** Signed in, the drawer's Search row, and its search field in the action bar. */
	private SearchView openSearch() throws Exception {
		drawer = openDrawer("searcher");
		select(drawer, DrawerItems.SEARCH.position);
		idleFor(300);
		return find(drawer.getWindow().getDecorView(), SearchView.class);
	}

	/**
	 * Depth-first: returns the view itself if it matches, otherwise the first match among its
	 * descendants in child order, or null if there is none.
	 */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof check in the loop condition ends the loop at once for a plain View.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Reads only the rows currently laid out as children, which is why callers wait on the child
	 * count first.
	 */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.search_result_value)).getText().toString());
		}
		return texts;
	}

	private static MediasRequest request(Intent intent) {
		// Both kinds of result must open the medias screen, and the request travels in the
		// "medias_request" extra.
		assertEquals(".views.MediasActivity", intent.getComponent().getShortClassName());
		return (MediasRequest) intent.getSerializableExtra("medias_request");
	}

	/**
	 * The device's geocoder (the host's part): the places it knows, found by the start of their
	 * name, or, while failing, no geocoding service. Robolectric's own answers only the listener
	 * form of the lookup.
	 */
	@Implements(Geocoder.class)
	public static class ShadowPlacesGeocoder {

		/**
		 * Static, so a test can switch it without an instance, and it holds for every Geocoder.
		 */
		static boolean failing;

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
			if (failing) {
				throw new IOException("Service not Available");
			}
			List<Address> found = new ArrayList<Address>();
			for (String[] place : new String[][] { { "Dublin", "Ireland", "53.3498", "-6.2603" },
					{ "Barcelona", "Spain", "41.387", "2.17" }, { "Madrid", "Spain", "40.4168", "-3.7038" } }) {
				if (place[0].toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
						&& found.size() < maxResults) {
					Address address = new Address(Locale.UK);
					address.setAddressLine(0, place[0]);
					address.setAddressLine(1, place[1]);
					address.setLatitude(Double.parseDouble(place[2]));
					address.setLongitude(Double.parseDouble(place[3]));
					found.add(address);
				}
			}
			return found;
		}
	}
}
