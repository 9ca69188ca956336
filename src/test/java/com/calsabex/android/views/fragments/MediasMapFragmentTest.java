/*
 * Tests the map fragment: its search circle, the clustered media icons it draws, opening details
 * from an icon, new searches by long press or by dragging the pin, teardown when the drawer leaves
 * the map, icon work cut short when the screen closes, the location-off dialog, and how
 * MediasContainer orders medias and drops duplicates. openMap stores the MapView in the map field,
 * which markers, touch and idsOfTheOnlyIcon all read, so it must run first. Markers are the
 * MapView's ImageView children, each holding its Marker in a private mMarker field; whether it is
 * draggable tells the search pin apart from media and cluster icons. Icon bitmaps are checked in
 * the shared BitmapCacheProvider under each thumbnail URL plus an icon suffix.
 */
package com.calsabex.android.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.model.MediasContainer;
import com.calsabex.android.model.TapaMapIcon;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.utils.BitmapCacheProvider;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.android.views.DrawerActivity.DrawerItems;
import com.calsabex.android.views.fragments.custom.MediaMarkerItem;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediasMapFragmentTest extends AppTest {

	/**
	 * The default search centre; the circle and the pin sit here until a search moves them.
	 */
	private static final LatLng DUBLIN = new LatLng(53.3243201, -6.251695);

	private MapView map;

	@Test
	public void theMediasAreClusteredIconsInTheSearchedAreaAndATapOpensTheirDetails() throws Exception {
		openMap();
		// The visible region must reach at least 0.05 degrees beyond the centre in all four
		// directions.
		LatLngBounds shown = map.getMap().getProjection().getVisibleRegion().latLngBounds;
		assertTrue(shown.contains(new LatLng(DUBLIN.latitude + 0.05, DUBLIN.longitude - 0.05))
				&& shown.contains(new LatLng(DUBLIN.latitude - 0.05, DUBLIN.longitude + 0.05)));
		// The circle is read from the first child's private mCircle field.
		Circle circle = ReflectionHelpers.getField(map.getChildAt(0), "mCircle");
		assertEquals(5000, circle.getRadius(), 0);
		assertEquals(DUBLIN.latitude, circle.getCenter().latitude, 1e-9);
		// The draggable pin sits on the default centre as well.
		assertEquals(DUBLIN.longitude, marker(markers(true).get(0)).getPosition().longitude, 1e-9);

		List<ImageView> icons = markers(false);
		assertEquals(1, icons.size()); // the six medias in one cluster
		// Clicking the cluster opens the details screen with all six medias in the "images" extra.
		icons.get(0).performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(".views.MediasDetailsActivity", details.getComponent().getShortClassName());
		assertEquals(6, ((MediasContainer) details.getSerializableExtra("images")).getPicturesCount());

		// Four clicks on the second ZoomControls child, with time to redraw after each, zoom in
		// far enough that the cluster splits into six single icons.
		for (int i = 0; i < 4; i++) {
			((ZoomControls) map.findViewById(1)).getChildAt(1).performClick(); // zoom in
			idleFor(300);
		}
		assertEquals(6, markers(false).size());
		for (ImageView icon : markers(false)) {
			if (marker(icon).getPosition().latitude == 53.3408) { // m3, the 4th newest
				// The icon's bitmap must be the same instance cached under its thumbnail key, so
				// the icon uses the cached bitmap.
				assertSame(BitmapCacheProvider.getInstance().getImageCache().getBitmap(
						"https://pictures.photomap.example/m3_thumb.jpg--icon"),
						((BitmapDrawable) icon.getDrawable()).getBitmap());
				icon.performClick();
			}
		}
		details = shadowOf(app).getNextStartedActivity();
		MediasContainer medias = (MediasContainer) details.getSerializableExtra("images");
		// A single icon still passes all six medias, and the "positions" extra points at the
		// clicked one.
		assertEquals(6, medias.getPicturesCount());
		assertEquals("m3", medias.getPicture(details.getIntExtra("positions", -1)).getId());
	}

	@Test
	public void aLongPressOrDraggingThePinSearchesThere() throws Exception {
		openMap();
		LatLng southEast = new LatLng(53.29, -6.20); // within 5 km of m5 only
		// Holding the press for 1000 ms before release makes it a long press; the 1500 ms after it
		// lets the new search finish and redraw.
		Point press = map.getMap().getProjection().toScreenLocation(southEast);
		touch(MotionEvent.ACTION_DOWN, press.x, press.y);
		idleFor(1000);
		touch(MotionEvent.ACTION_UP, press.x, press.y);
		idleFor(1500);
		ImageView pin = markers(true).get(0);
		assertEquals(southEast.latitude, marker(pin).getPosition().latitude, 1e-3);
		assertEquals(southEast.longitude, marker(pin).getPosition().longitude, 1e-3);
		assertEquals(Arrays.asList("m5"), idsOfTheOnlyIcon());

		// The drag offset is the screen distance from the pin to the default centre. It is applied
		// from the middle of the pin view in two MOVE steps, so the pin lands on the default
		// centre.
		Point from = map.getMap().getProjection().toScreenLocation(marker(pin).getPosition());
		Point to = map.getMap().getProjection().toScreenLocation(DUBLIN);
		int x = pin.getLeft() + pin.getWidth() / 2, y = pin.getTop() + pin.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		idleFor(1000);
		touch(MotionEvent.ACTION_MOVE, x + (to.x - from.x) / 2, y + (to.y - from.y) / 2);
		touch(MotionEvent.ACTION_MOVE, x + to.x - from.x, y + to.y - from.y);
		touch(MotionEvent.ACTION_UP, x + to.x - from.x, y + to.y - from.y);
		idleFor(1500);
		assertEquals(DUBLIN.latitude, marker(pin).getPosition().latitude, 1e-3);
		// Back at the default centre, the one icon at this zoom clusters all six medias again.
		assertEquals(6, idsOfTheOnlyIcon().size());
	}

	@Test
	public void aLongPressWhereThereAreNoMediasLeavesNoIcon() throws Exception {
		openMap();
		LatLng southWest = map.getMap().getProjection().getVisibleRegion().latLngBounds.southwest;
		// A press just inside the south-west corner searches an area with no medias, so no icon
		// remains, not even one from the earlier search.
		Point press = map.getMap().getProjection().toScreenLocation(
				new LatLng(southWest.latitude + 0.005, southWest.longitude + 0.005)); // 6 km from m5
		touch(MotionEvent.ACTION_DOWN, press.x, press.y);
		idleFor(1000);
		touch(MotionEvent.ACTION_UP, press.x, press.y);
		idleFor(1500);
		assertTrue(markers(false).isEmpty());
	}

	@Test
	public void leavingTheMapDestroysItAndComingBackMakesANewOne() throws Exception {
		DrawerActivity drawer = openMap();
		MapView first = map;
		select(drawer, DrawerItems.HOME.position);
		// Selecting another drawer row destroys the map, so its getMap returns null; selecting the
		// map row again shows a new MapView with a map.
		assertNull(first.getMap());
		select(drawer, DrawerItems.MAP_VIEW.position);
		assertNotNull(((MapView) drawer.findViewById(R.id.fragment_map)).getMap());
	}

	@Test
	public void iconsStillComingWhenTheScreenClosesAreNotDrawn() throws Exception {
		signedIn("closer");
		launch();
		// The drawer is built by hand from the intent the start screen fired, so the test holds
		// its controller and can pause, stop and destroy it.
		ActivityController<DrawerActivity> screen = Robolectric.buildActivity(DrawerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		select(screen.get(), DrawerItems.MAP_VIEW.position);
		Fragment page = shown(screen.get()).getChildFragmentManager().findFragmentByTag("fragment:0");
		// The map page's controller keeps its AsyncTasks in the private mAsyncTasks list, which
		// the loop below polls.
		List<AsyncTask<?, ?, ?>> tasks = ReflectionHelpers.getField(
				ReflectionHelpers.getField(page, "mController"), "mAsyncTasks");
		// until an icon's thumbnail is on its way
		for (int i = 0; i < 1000 && tasks.stream().noneMatch(task -> task.getStatus() == Status.FINISHED); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		int drawn = cachedIcons();
		// Fewer than six icons exist at this point, so some work is still pending when the screen
		// closes.
		assertTrue(drawn < 6);
		screen.pause().stop().destroy();
		idleFor(1500);
		// After destroy and time for pending work, the count must not grow: tasks that finish late
		// draw nothing.
		assertEquals(drawn, cachedIcons());
	}

	@Test
	public void theMyLocationButtonAsksToTurnLocationOnWhenItIsOff() throws Exception {
		openMap();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the my-location button asks to turn location on instead of
		// locating.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		View myLocation = map.findViewById(2);
		assertEquals(View.VISIBLE, myLocation.getVisibility());
		myLocation.performClick();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_title_gps_not_found), shadowOf(dialog).getTitle().toString());
		// The dialog's positive button opens the system location settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void markersOfOneMediaGiveItOnceAndTheNewestComesFirst() {
		Gson gson = new Gson();
		// Three markers carry two distinct medias, m1 twice. The container counts m1 once and
		// orders by create_date descending, so m2 (1400003600) comes before m1 (1400000000) and m1
		// ends at index 1.
		TapaMediaEndpoint older = gson.fromJson("{\"id\":\"m1\",\"create_date\":1400000000}", TapaMediaEndpoint.class);
		TapaMediaEndpoint newer = gson.fromJson("{\"id\":\"m2\",\"create_date\":1400003600}", TapaMediaEndpoint.class);
		MediasContainer medias = new MediasContainer(Arrays.asList(
				new MediaMarkerItem(53.3, -6.2, new TapaMapIcon(null, older, 0)),
				new MediaMarkerItem(53.3, -6.2, new TapaMapIcon(null, newer, 1)),
				new MediaMarkerItem(53.3, -6.2, new TapaMapIcon(null, older, 2))));
		assertEquals(2, medias.getPicturesCount());
		assertEquals("m2", medias.getPicture(0).getId());
		assertEquals(1, medias.getPictureIndex(older));
		// Building from a plain media list applies the same newest-first order.
		assertEquals("m2", new MediasContainer(Arrays.asList(older, newer)).getPicture(0).getId());
	}

	/** Signed in, the drawer's Map row, and the map once its first icon is drawn. */
	private DrawerActivity openMap() throws Exception {
		DrawerActivity drawer = openDrawer("mapper");
		select(drawer, DrawerItems.MAP_VIEW.position);
		idleFor(100);
		map = (MapView) drawer.findViewById(R.id.fragment_map);
		// Waits up to 300 rounds of 10 ms for the first non-draggable icon, then 300 ms more so
		// later icons and clustering settle.
		for (int i = 0; i < 300 && markers(false).isEmpty(); i++) {
			idleFor(10);
		}
		idleFor(300);
		return drawer;
	}

	/** How many of the six medias around the default location have their map icon made. */
	private static int cachedIcons() {
		int count = 0;
		// Keys are each media's thumbnail URL with the icon suffix, for m1 to m6.
		for (int i = 1; i <= 6; i++) {
			if (BitmapCacheProvider.getInstance().getImageCache().getBitmap(
					"https://pictures.photomap.example/m" + i + "_thumb.jpg--icon") != null) {
				count++;
			}
		}
		return count;
	}

	/** The map's draggable pin, or its icons of medias and clusters. */
	private List<ImageView> markers(boolean draggable) {
		List<ImageView> markers = new ArrayList<ImageView>();
		for (int i = 0; i < map.getChildCount(); i++) {
			View view = map.getChildAt(i);
			// marker(view) is only read from ImageViews, the children that carry a Marker.
			if (view instanceof ImageView && marker(view).isDraggable() == draggable) {
				markers.add((ImageView) view);
			}
		}
		return markers;
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal for every event; a long press comes from the idle
		// time the caller leaves between DOWN and UP.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static Marker marker(View view) {
		return ReflectionHelpers.getField(view, "mMarker");
	}

	/** The ids of the medias the one icon on the map opens. */
	private List<String> idsOfTheOnlyIcon() {
		List<ImageView> icons = markers(false);
		// Fails unless exactly one icon is shown, then collects the ids its click sends in the
		// "images" extra.
		assertEquals(1, icons.size());
		icons.get(0).performClick();
		List<String> ids = new ArrayList<String>();
		for (TapaMediaEndpoint media : ((MediasContainer) shadowOf(app).getNextStartedActivity()
				.getSerializableExtra("images")).getPictures()) {
			ids.add(media.getId());
		}
		return ids;
	}
}
