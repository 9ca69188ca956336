/*
 * Tests the full-screen picture pager opened from the drawer's list tab. openDetailsOfRow signs
 * in, waits for six medias, clicks a row, keeps the intent it started and starts it. The tests
 * then check the bottom bar per page: author, text, relative time, an "n/6" position and a colour
 * per source. They also check that the bar opens the source link, that share builds a chooser,
 * that single taps hide and show the bar, and that locate sends a result back. The drawer and
 * detailsIntent fields are shared, so the helper must run before the locate test uses them.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.views.DrawerActivity.DrawerItems;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;


public class MediasDetailsActivityTest extends AppTest {

	/**
	 * Set by openDetailsOfRow and used by the locate test to hand the result back to the drawer
	 * that started the details screen.
	 */
	private DrawerActivity drawer;
	private Intent detailsIntent;

	@Test
	public void theBarDescribesEachPictureAsTheUserSwipesOpensItsSourceAndShares() throws Exception {
		MediasDetailsActivity details = openDetailsOfRow(3); // m4, Twitter, the 3rd newest of 6
		assertEquals("@liffeyviews - Liffey Views", text(details, R.id.author_name));
		assertEquals("Sunset over the Liffey tonight #sunset #dublin", text(details, R.id.desc_image));
		// The expected text comes from the same relative-time call with flags 0, made at assertion
		// time, so it follows the current clock.
		assertEquals(DateUtils.getRelativeTimeSpanString(1400010800000L, System.currentTimeMillis(), 0).toString(),
				text(details, R.id.detail_time));
		assertEquals("3/6", text(details, R.id.medias_position_label));
		assertEquals(app.getResources().getColor(R.color.twitter), barColor(details));
		// This picture has no play button; the m3 page checked below has one.
		assertEquals(View.GONE, page(details, "m4").findViewById(R.id.video_player_button).getVisibility());
		// Clicking the bar starts a VIEW intent for the media's source link.
		details.findViewById(R.id.bottom_bar).performClick();
		Intent source = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, source.getAction());
		assertEquals("http://twitter.com/liffeyviews/status/1004", source.getDataString());

		((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(3);
		idleFor(100);
		assertEquals("@aoife_k - Aoife Kelly", text(details, R.id.author_name));
		assertEquals("4/6", text(details, R.id.medias_position_label));
		assertEquals(app.getResources().getColor(R.color.instagram), barColor(details));
		assertEquals(View.VISIBLE, page(details, "m3").findViewById(R.id.video_player_button).getVisibility());
		details.findViewById(R.id.bottom_bar).performClick();
		assertEquals("https://www.instagram.example/p/m3/", shadowOf(app).getNextStartedActivity().getDataString());
		// Share starts a chooser that wraps a SEND intent whose text ends with a space and the
		// media's link.
		details.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://www.instagram.example/p/m3/"));

		View picture = page(details, "m3").findViewById(R.id.fullscreen_image);
		View bar = details.findViewById(R.id.hideable_layout);
		// Each confirmed single tap toggles the bar: the first makes it INVISIBLE and the second
		// makes it VISIBLE again.
		tap(picture);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		tap(picture);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void locateReturnsToTheMapCentredOnTheMedia() throws Exception {
		// Row 4 opens m3.
		MediasDetailsActivity details = openDetailsOfRow(4); // m3
		details.findViewById(R.id.locate_button).performClick();
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		Intent result = shadowOf(details).getResultIntent();

		// The intent saved by the helper tells the drawer which of its requests this result
		// answers.
		shadowOf(drawer).receiveResult(detailsIntent, Activity.RESULT_OK, result);
		idleFor(100);
		// The drawer switches to the map page (0) and centres on the media's coordinates at zoom
		// 18.
		assertEquals(0, ((ViewPager) drawer.findViewById(R.id.pager)).getCurrentItem());
		CameraPosition camera = ((MapView) drawer.findViewById(R.id.fragment_map)).getMap().getCameraPosition();
		assertEquals(53.3408, camera.target.latitude, 1e-9);
		assertEquals(-6.2601, camera.target.longitude, 1e-9);
		assertEquals(18, camera.zoom, 0);
	}

	/** Signed in, the drawer's List row, then a tap on a row of the list (the header is row 0). */
	private MediasDetailsActivity openDetailsOfRow(int row) throws Exception {
		drawer = openDrawer("viewer");
		select(drawer, DrawerItems.LIST_VIEW.position);
		idleFor(100);
		ListView list = (ListView) drawer.findViewById(R.id.medias_list);
		// Clicks wait until all six medias are in the list.
		idleUntil(() -> list.getAdapter().getCount() == 6);
		list.performItemClick(null, row, 0);
		// The started intent is captured rather than taken through startNext, so it can later be
		// used to deliver the result.
		detailsIntent = shadowOf(app).getNextStartedActivity();
		MediasDetailsActivity details = start(detailsIntent);
		idleFor(100);
		return details;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int barColor(Activity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.color_layout).getBackground()).getColor();
	}

	/** The shown page of the media of that id. */
	private static View page(MediasDetailsActivity details, String id) {
		// The fragment list can contain null entries, which are skipped. A page matches when the
		// id of its "image" argument equals id, and an AssertionError is thrown when no page
		// matches.
		for (Fragment page : details.getSupportFragmentManager().getFragments()) {
			if (page != null && id.equals(((TapaMediaEndpoint) page.getArguments().getSerializable("image")).getId())) {
				return page.getView();
			}
		}
		throw new AssertionError("no page of " + id);
	}

	/** A single tap, confirmed once the double-tap time has passed. */
	private static void tap(View view) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP fall at the same point, 50 ms apart, which makes a tap. The 500 ms idle lets
		// the double-tap window pass so the tap is confirmed as single.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		idleFor(500);
	}
}
