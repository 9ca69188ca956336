/*
 * Checks the home screen on a signed-in device. The static map loads for the default location with
 * markers, and the place and hashtag pagers fill from the server's suggestions. Their tiles start
 * MediasActivity with a matching MediasRequest, the map tile shows a pressed overlay and opens the
 * media screen, and the search button opens search. Stored favourites appear as tiles, and a long
 * press removes one from the pager and the stored list with a toast. The last test calls the
 * private static-map URL builder by reflection with 80 medias.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.controllers.HomeFragmentController;
import com.calsabex.android.controllers.MediasController.MediasRequest;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.model.suggestions.SuggestionData;
import com.calsabex.android.model.suggestions.SuggestionQuery;
import com.calsabex.android.model.suggestions.TapaSuggestionEndpoint;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.views.fragments.HomeFragment;
import com.calsabex.android.views.fragments.MediasFragment;
import com.calsabex.android.views.fragments.SearchFragment;
import com.calsabex.android.views.fragments.custom.TapaPagerContainer;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragmentTest extends AppTest {

	@Rule
	public ServerLog log = new ServerLog();

	@Test
	public void homeShowsTheDefaultLocationsMapAndTheServersSuggestions() throws Exception {
		DrawerActivity drawer = openDrawer("home");
		ImageView map = (ImageView) drawer.findViewById(R.id.home_static_map_image);
		idleUntil(() -> map.getDrawable() instanceof BitmapDrawable);
		// The drawable must be the decoded server image, checked by one pixel's colour.
		assertEquals(0xFFE5E3DF, ((BitmapDrawable) map.getDrawable()).getBitmap().getPixel(1, 1));
		String staticMap = log.requests("/maps/api/staticmap").get(0);
		assertTrue(staticMap, staticMap.contains("center=53.3243201,-6.251695&"));
		// Splitting on markers= gives one more piece than there are occurrences, so 5 pieces means
		// 4 markers.
		assertEquals(4, staticMap.split("markers=").length - 1);

		// No favourites are stored for this user, so the empty-favourites view shows.
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.empty_custom_suggestions).getVisibility());
		ViewPager places = pager(drawer, R.id.location_suggestions);
		ViewPager hashtags = pager(drawer, R.id.hashtag_suggestions);
		idleUntil(() -> hashtags.getAdapter() != null);
		assertEquals(2, places.getAdapter().getCount());
		assertEquals(9, hashtags.getAdapter().getCount());
		assertEquals(View.GONE, drawer.findViewById(R.id.location_suggestions_spinner).getVisibility());

		tile(places, "Dublin").performClick();
		MediasRequest place = request(shadowOf(app).getNextStartedActivity());
		assertEquals(MediasRequest.RequestType.LOCATION, place.type);
		assertEquals(53.3243201, place.latitude, 0);
		tile(hashtags, "#dublin").performClick();
		MediasRequest hashtag = request(shadowOf(app).getNextStartedActivity());
		assertEquals(MediasRequest.RequestType.HASHTAG, hashtag.type);
		// The keyword has no leading # even though the tile shows one.
		assertEquals("dublin", hashtag.keyword);

		View mapTile = drawer.findViewById(R.id.home_static_map);
		View pressed = drawer.findViewById(R.id.filter_home_map);
		long t = SystemClock.uptimeMillis();
		// The down shows the filter_home_map overlay; the up hides it and opens the media screen
		// at its first tab.
		mapTile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, pressed.getVisibility());
		mapTile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.GONE, pressed.getVisibility());
		idleUntil(() -> shown(drawer) instanceof MediasFragment);
		assertEquals(0, ((ViewPager) drawer.findViewById(R.id.pager)).getCurrentItem());
		drawer.onBackPressed();
		idleUntil(() -> shown(drawer) instanceof HomeFragment);
		drawer.findViewById(R.id.home_search_button).performClick();
		idleUntil(() -> shown(drawer) instanceof SearchFragment);
		assertTrue(shown(drawer) instanceof SearchFragment);
	}

	@Test
	public void storedFavouritesShowAsTilesAndALongPressDeletesOne() throws Exception {
		// Stored before the drawer opens, so Home reads them at start.
		PreferencesUtils.updateFavoriteSearches(app, Arrays.asList(
				new TapaSuggestionEndpoint("#coffee", "https://pictures.photomap.example/m2_low.jpg",
						new SuggestionData("hashtag", new SuggestionQuery("coffee"))),
				new TapaSuggestionEndpoint("Barcelona", "https://pictures.photomap.example/m7_low.jpg",
						new SuggestionData("location", new SuggestionQuery(41.387, 2.17)))));
		DrawerActivity drawer = openDrawer("favourites");
		ViewPager favourites = pager(drawer, R.id.custom_suggestions);
		assertEquals(View.GONE, drawer.findViewById(R.id.empty_custom_suggestions).getVisibility());
		assertEquals(2, favourites.getAdapter().getCount());

		tile(favourites, "Barcelona").performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the removal, and idling runs what it posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Barcelona removed from your favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(1, favourites.getAdapter().getCount());
		List<TapaSuggestionEndpoint> stored = PreferencesUtils.retrieveFavoriteSearches(app);
		assertEquals(1, stored.size());
		assertEquals("#coffee", stored.get(0).getTitle());
	}

	@Test
	public void theStaticMapUrlTakesMarkersOnlyWithinItsLengthLimit() throws Exception {
		DrawerActivity drawer = openDrawer("markers");
		HomeFragmentController controller = new HomeFragmentController(
				(HomeFragment) shown(drawer));
		List<TapaMediaEndpoint> medias = new ArrayList<TapaMediaEndpoint>();
		// 80 medias at latitudes 10 to 89, so the list outgrows the URL's length limit.
		for (int i = 10; i < 90; i++) {
			medias.add(new Gson().fromJson("{\"position\":{\"latitude\":" + i + ",\"longitude\":-6.25}}",
					TapaMediaEndpoint.class));
		}
		// The builder is private and reached by reflection, so renaming it or changing its
		// parameter types breaks this lookup.
		Method url = HomeFragmentController.class.getDeclaredMethod("getGoogleStaticMapUrl",
				LatLng.class, String.class, List.class);
		url.setAccessible(true);
		String staticMap = (String) url.invoke(controller, new LatLng(53.3, -6.25), "640x320", medias);

		// The first media's marker, its latitude printed as a double.
		String marker = "&markers=icon:http://goo.gl/LaCzsT|10.0,-6.25";
		assertTrue(staticMap.contains(marker));
		// The URL stays within the limit, yet one more marker of this length would pass it, so
		// markers stop only when the next one would not fit.
		assertTrue(staticMap.length() <= 2053);
		assertTrue(staticMap.length() + marker.length() > 2053);
	}

	private static ViewPager pager(DrawerActivity drawer, int id) {
		return ((TapaPagerContainer) drawer.findViewById(id)).getViewPager();
	}

	/**
	 * Searches only the pager's current child views by title text; a page not yet created is not
	 * found and the test fails with an AssertionError.
	 */
	private static View tile(ViewPager pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View tile = pager.getChildAt(i);
			if (title.equals(((TextView) tile.findViewById(R.id.suggestion_item_text)).getText().toString())) {
				return tile;
			}
		}
		throw new AssertionError("no tile " + title);
	}

	private static MediasRequest request(Intent intent) {
		assertEquals(MediasActivity.class.getName(), intent.getComponent().getClassName());
		// The request travels as a Serializable extra under HomeFragment.BUNDLE_MEDIAS_REQUEST.
		return (MediasRequest) intent.getSerializableExtra(HomeFragment.BUNDLE_MEDIAS_REQUEST);
	}
}
