/*
 * Exercises the medias screen as it is opened from search results, from the my-location history
 * row and from a long press on a map, along with the favourite star and its limit of ten. The
 * search helper signs in, opens the drawer's Search row, submits a query through the SearchView
 * and waits for the result rows. For "barcelona" row 0 is the place and row 1 is the hashtag.
 * Favourites are read back both from SessionData and from the list that PreferencesUtils stores,
 * so each toggle is checked in memory and in preferences.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.controllers.MediasController.MediasRequest.RequestType;
import com.calsabex.android.model.SearchResult.SearchResultType;
import com.calsabex.android.model.suggestions.SuggestionData;
import com.calsabex.android.model.suggestions.SuggestionQuery;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.views.DrawerActivity.DrawerItems;
import com.calsabex.android.views.fragments.MediasFragment;
import com.calsabex.android.views.fragments.SearchFragmentTest;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Place lookups for every test here go through the geocoder shadow in SearchFragmentTest, not
 * through a real geocoder.
 */
@Config(shadows = SearchFragmentTest.ShadowPlacesGeocoder.class)
public class MediasActivityTest extends AppTest {

	@Test
	public void aHashtagOpensTheListTabAndAPlaceTheMapTab() throws Exception {
		ListView results = search("barcelona", 2);
		// Row 1, the hashtag, opens on the list tab (page 1) with a "#"-prefixed title.
		results.performItemClick(null, 1, 0);
		MediasActivity hashtag = startNext();
		assertEquals("#barcelona", hashtag.getTitle().toString());
		assertEquals(1, ((ViewPager) hashtag.findViewById(R.id.pager)).getCurrentItem());
		ListView list = (ListView) hashtag.findViewById(R.id.medias_list);
		// Medias arrive asynchronously; the server returns three for this hashtag.
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(3, list.getAdapter().getCount());

		// The same results list is clicked again: row 0, the place, opens on the map tab (page 0)
		// and is titled with the place's full name.
		results.performItemClick(null, 0, 0);
		MediasActivity place = startNext();
		assertEquals("Barcelona, Spain", place.getTitle().toString());
		assertEquals(0, ((ViewPager) place.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aPlaceWithoutMediasEndsWithTheEmptyListNoSpinnerAndRefreshShown() throws Exception {
		// "madrid" gives a single row: a place with no medias.
		search("madrid", 1).performItemClick(null, 0, 0);
		MediasActivity place = startNext();
		Thread.sleep(500); // the empty reply comes before the pages exist
		View listSpinner = place.findViewById(R.id.list_loading_progress_bar);
		// The test waits for the list spinner to go, then idles 200 ms more so the other pages
		// settle before their state is read.
		idleUntil(() -> listSpinner.getVisibility() == View.GONE);
		idleFor(200);
		assertEquals(View.VISIBLE, place.findViewById(R.id.media_list_empty).getVisibility());
		// All three tabs' spinners must be hidden, not only the list's.
		for (int spinner : new int[] { R.id.map_loading_progress_bar, R.id.list_loading_progress_bar,
				R.id.grid_loading_progress_bar }) {
			assertEquals(View.GONE, place.findViewById(spinner).getVisibility());
		}
		assertTrue(shadowOf(place).getOptionsMenu().findItem(R.id.action_refresh).isVisible());

		MenuItem star = shadowOf(place).getOptionsMenu().findItem(R.id.action_favorite);
		place.onOptionsItemSelected(star); // no picture to show it with: not added
		// The star stays enabled and the title is not favourited.
		assertTrue(star.isEnabled());
		assertFalse(SessionData.isFavorited(place.getTitle().toString()));
	}

	@Test
	public void aLongPressOnAHashtagsMapSearchesThere() throws Exception {
		MediasActivity medias = openHashtag();
		MapView map = (MapView) medias.findViewById(R.id.fragment_map);
		// DOWN and UP share the down time t. The UP is sent after 1000 ms of idling, so the
		// gesture counts as a long press. The test then idles 1500 ms so the request can switch to
		// a LOCATION search.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idleFor(1000);
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		idleFor(1500);
		assertEquals(RequestType.LOCATION, ((MediasFragment) medias.getSupportFragmentManager()
				.findFragmentByTag("medias")).getRequest().type);
	}

	@Test
	public void aMyLocationSearchIsTitledSoAndItsStarAddsAndRemovesIt() throws Exception {
		DrawerActivity drawer = openDrawer("locator");
		select(drawer, DrawerItems.SEARCH.position);
		// The location is fed in before the history row is clicked, so row 0 stands for the
		// current location.
		simulateLocation(LocationManager.NETWORK_PROVIDER, 53.34, -6.26);
		idleFor(300);
		((ListView) drawer.findViewById(R.id.history_list)).performItemClick(null, 0, 0);
		MediasActivity medias = startNext();
		assertEquals("My location", medias.getTitle().toString());
		ListView list = (ListView) medias.findViewById(R.id.medias_list);
		// Six medias are returned near the simulated location.
		idleUntil(() -> list.getAdapter().getCount() == 6);

		MenuItem star = shadowOf(medias).getOptionsMenu().findItem(R.id.action_favorite);
		// Two toggles in a row add the entry and then remove it, each with its own toast.
		medias.onOptionsItemSelected(star);
		assertEquals("My location added to your favourites", ShadowToast.getTextOfLatestToast());
		medias.onOptionsItemSelected(star);
		assertEquals("My location removed from your favourites", ShadowToast.getTextOfLatestToast());
		assertFalse(SessionData.isFavorited("My location"));
	}

	@Test
	public void theStarAddsTheSearchToTheFavouritesAndRemovesItAgain() throws Exception {
		MediasActivity medias = openHashtag();
		MenuItem star = shadowOf(medias).getOptionsMenu().findItem(R.id.action_favorite);
		medias.onOptionsItemSelected(star);
		assertEquals("#barcelona added to your favourites", ShadowToast.getTextOfLatestToast());
		assertTrue(SessionData.isFavorited("#barcelona"));
		// When added, the star shows the ic_action_important icon and the stored favourite keeps
		// the HASHTAG type.
		assertEquals(R.drawable.ic_action_important, shadowOf(star.getIcon()).getCreatedFromResId());
		assertEquals(SearchResultType.HASHTAG, PreferencesUtils.retrieveFavoriteSearches(app).get(0).getData().getType());

		medias.onOptionsItemSelected(star);
		assertEquals("#barcelona removed from your favourites", ShadowToast.getTextOfLatestToast());
		assertFalse(SessionData.isFavorited("#barcelona"));
		// Removing the entry leaves the stored list empty.
		assertEquals(0, PreferencesUtils.retrieveFavoriteSearches(app).size());
	}

	@Test
	public void theEleventhFavouriteIsRefused() throws Exception {
		List<TapaSuggestionEndpoint> favourites = new ArrayList<TapaSuggestionEndpoint>();
		// Ten hashtag favourites are stored before the screen opens, so the limit is already
		// reached.
		for (int i = 0; i < 10; i++) {
			favourites.add(new TapaSuggestionEndpoint("#tag" + i, "https://pictures.photomap.example/m1_low.jpg",
					new SuggestionData("hashtag", new SuggestionQuery("tag" + i))));
		}
		PreferencesUtils.updateFavoriteSearches(app, favourites);
		MediasActivity medias = openHashtag();
		// The eleventh attempt is refused with the limit toast, and the stored count stays at 10.
		medias.onOptionsItemSelected(shadowOf(medias).getOptionsMenu().findItem(R.id.action_favorite));
		assertEquals(app.getString(R.string.toast_reached_limit_favorited_search), ShadowToast.getTextOfLatestToast());
		assertFalse(SessionData.isFavorited("#barcelona"));
		assertEquals(10, PreferencesUtils.retrieveFavoriteSearches(app).size());
	}

	@Test
	public void aSuggestionIsAPlaceOnlyWhenItsTypeIsLocation() {
		SuggestionQuery query = new SuggestionQuery("x");
		// Only the exact lowercase "location" maps to LOCATION; any other type, including
		// "Location", maps to HASHTAG.
		assertEquals(SearchResultType.LOCATION, new SuggestionData("location", query).getType());
		assertEquals(SearchResultType.HASHTAG, new SuggestionData("hashtag", query).getType());
		assertEquals(SearchResultType.HASHTAG, new SuggestionData("Location", query).getType());
	}

	/** Signed in, the drawer's Search row, and the results of the query, once that many. */
	private ListView search(String query, int count) throws Exception {
		DrawerActivity drawer = openDrawer("collector");
		select(drawer, DrawerItems.SEARCH.position);
		idleFor(300);
		// The SearchView is found in the decor view, and setQuery with true submits the query.
		SearchFragmentTest.find(drawer.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
		ListView results = (ListView) drawer.findViewById(R.id.search_list);
		// The wait is on laid-out child rows, not the adapter's count, so the rows can be clicked.
		idleUntil(() -> results.getChildCount() == count);
		return results;
	}

	/** The medias of the hashtag result of "barcelona", once they are in. */
	private MediasActivity openHashtag() throws Exception {
		search("barcelona", 2).performItemClick(null, 1, 0);
		MediasActivity medias = startNext();
		ListView list = (ListView) medias.findViewById(R.id.medias_list);
		idleUntil(() -> list.getAdapter().getCount() == 3);
		return medias;
	}
}
