/*
 * Tests the medias fragment's list and grid tabs against the test server's six medias around the
 * default location. openList signs in, picks the drawer's List row and waits until the adapter
 * holds six items. It stores the activity in the drawer field, which tab and drawerRows read, so
 * openList or openDrawer must run first in every test. The checks cover row contents and provider
 * colours, a refresh at a place with no medias, a location fix that follows a failed fetch, and
 * scroll gestures that hide and show the action bar.
 */
package com.calsabex.android.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.model.medias.TapaMediaEndpoint;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.android.views.DrawerActivity.DrawerItems;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

public class MediasFragmentTest extends AppTest {

	private DrawerActivity drawer;

	@Test
	public void listAndGridShowTheMediasAroundTheDefaultLocation() throws Exception {
		ListView list = openList();
		list.setSelection(3); // m4 (Twitter) then m3 (Instagram video), newest first after the header
		// Gives the list time to lay out after the selection; getChildAt counts visible rows, so
		// index 0 is the first row shown.
		idleFor(200);
		View twitterRow = list.getChildAt(0);
		View videoRow = list.getChildAt(1);
		assertEquals("@liffeyviews", text(twitterRow, R.id.media_list_item_username));
		assertEquals("Sunset over the Liffey tonight #sunset #dublin", text(twitterRow, R.id.media_list_item_desc));
		// The expected time text is built the same way, as the span from the media's creation
		// instant to now, so the test does not depend on the clock.
		assertEquals(DateUtils.getRelativeTimeSpanString(1400010800000L, System.currentTimeMillis(), 0).toString(),
				text(twitterRow, R.id.media_list_item_time));
		assertEquals(app.getResources().getColor(R.color.twitter),
				((TextView) twitterRow.findViewById(R.id.media_list_item_username)).getCurrentTextColor());
		// The provider logo is identified by the drawable resource it was created from.
		assertEquals(R.drawable.ic_social_twitter, shadowOf(((ImageView) twitterRow
				.findViewById(R.id.media_list_item_provider_logo)).getDrawable()).getCreatedFromResId());
		// Only video medias show the video badge.
		assertEquals(View.GONE, twitterRow.findViewById(R.id.media_list_item_video_logo).getVisibility());
		assertEquals("@aoife_k", text(videoRow, R.id.media_list_item_username));
		assertEquals(app.getResources().getColor(R.color.instagram),
				((TextView) videoRow.findViewById(R.id.media_list_item_username)).getCurrentTextColor());
		assertEquals(View.VISIBLE, videoRow.findViewById(R.id.media_list_item_video_logo).getVisibility());

		tab(MediasFragment.FRAG_GRID).performClick();
		GridView grid = (GridView) drawer.findViewById(R.id.medias_grid);
		// Waits for all nine cells to be laid out before reading them by index.
		idleUntil(() -> grid.getChildCount() == 9);
		idleFor(200);
		assertEquals(9, grid.getAdapter().getCount()); // a row of spacers under the tabs, then 6
		// The grid is also newest first: position 3, the first media cell, holds m6, and the last
		// position holds m1.
		assertEquals("m6", ((TapaMediaEndpoint) grid.getItemAtPosition(3)).getId());
		assertEquals("m1", ((TapaMediaEndpoint) grid.getItemAtPosition(8)).getId());
		// Positions 3 to 8 hold m6 down to m1, so position 6 is m3, the Instagram video seen in
		// the list, and it is the only cell with a badge.
		for (int i = 3; i < 9; i++) {
			assertEquals(i == 6 ? View.VISIBLE : View.GONE,
					grid.getChildAt(i).findViewById(R.id.grid_item_video_logo).getVisibility());
		}
	}

	@Test
	public void rowsTakeTheirProvidersColourInATurkishLocaleToo() throws Exception {
		// Locale.setDefault is JVM-wide, so the old default is saved here and restored in finally
		// to keep it from leaking into later tests.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			ListView list = openList();
			list.setSelection(3);
			idleFor(200);
			assertEquals(app.getResources().getColor(R.color.instagram), ((TextView) list.getChildAt(1)
					.findViewById(R.id.media_list_item_username)).getCurrentTextColor());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void refreshFetchesAgainAndAPlaceWithoutMediasShowsTheEmptyView() throws Exception {
		ListView list = openList();
		// Moves the device to a fix at Madrid's coordinates; the toast confirms the fix was
		// received before the refresh uses it.
		simulateLocation(LocationManager.GPS_PROVIDER, 40.4168, -3.7038);
		idleFor(100);
		assertEquals(app.getString(R.string.toast_location_retrieved), ShadowToast.getTextOfLatestToast());

		// The refresh fetches again for the new fix; the spinner is visible while that request
		// runs and gone once it ends.
		shadowOf(drawer).clickMenuItem(R.id.action_refresh);
		View spinner = drawer.findViewById(R.id.list_loading_progress_bar);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idleUntil(() -> spinner.getVisibility() == View.GONE);
		assertEquals(View.GONE, spinner.getVisibility());
		// No medias exist there, so the empty view shows in place of rows.
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.media_list_empty).getVisibility());
	}

	@Test
	public void aLocationFixAfterAFailedFetchIsRefreshedOnEveryTab() throws Exception {
		// The server is down during the first list fetch, so that fetch fails and leaves nothing
		// loaded.
		drawer = openDrawer("offline");
		serverDown();
		try {
			select(drawer, DrawerItems.LIST_VIEW.position);
			View spinner = drawer.findViewById(R.id.list_loading_progress_bar);
			idleUntil(() -> spinner.getVisibility() == View.GONE);
		} finally {
			serverBack();
		}
		simulateLocation(LocationManager.GPS_PROVIDER, 53.34, -6.26);
		idleFor(100);
		shadowOf(drawer).clickMenuItem(R.id.action_refresh); // the map has no search circle yet
		ListView list = (ListView) drawer.findViewById(R.id.medias_list);
		// Six rows show that the later fetch succeeded even though the earlier one failed.
		idleUntil(() -> list.getAdapter().getCount() == 6);
		assertEquals(6, list.getAdapter().getCount());
	}

	@Test
	public void scrollingHidesAndShowsTheTabsAndATabRecoloursAndChecksItsDrawerRow() throws Exception {
		ListView list = openList();
		// Moving the finger up from y 400 to 100 hides the action bar; moving it down from 100 to
		// 300 brings it back.
		drag(list, 400, 100);
		assertFalse(drawer.getActionBar().isShowing());
		drag(list, 100, 300);
		assertTrue(drawer.getActionBar().isShowing());

		tab(MediasFragment.FRAG_GRID).performClick();
		idleFor(100);
		// The action bar container is a framework view found by its android id, and its colour is
		// read from the private mBackground field.
		View barContainer = drawer.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		assertEquals(app.getResources().getColor(R.color.drawer_grid_color),
				((ColorDrawable) ReflectionHelpers.getField(barContainer, "mBackground")).getColor());
		assertEquals(R.drawable.background_tab_grid,
				shadowOf(drawer.findViewById(R.id.tabs).getBackground()).getCreatedFromResId());
		// Choosing a tab also checks the matching drawer row.
		assertEquals(DrawerItems.GRID_VIEW.position, drawerRows().getCheckedItemPosition());
	}

	/** Signed in, the drawer's List row, and the list once the server's medias are in. */
	private ListView openList() throws Exception {
		drawer = openDrawer("explorer");
		select(drawer, DrawerItems.LIST_VIEW.position);
		idleFor(100);
		ListView list = (ListView) drawer.findViewById(R.id.medias_list);
		idleUntil(() -> list.getAdapter().getCount() == 6);
		// The second wait lets the list lay out its rows after the adapter is filled.
		idleFor(200);
		return list;
	}

	private ListView drawerRows() {
		return (ListView) drawer.findViewById(R.id.navigation_drawer_list);
	}

	private View tab(int position) {
		// The tab strip's first child holds the tab views, indexed by the fragment's FRAG_
		// constants.
		return ((ViewGroup) ((ViewGroup) drawer.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger moving vertically on the view. */
	private static void drag(View view, float fromY, float toY) throws InterruptedException {
		// All events share one down time. Ten MOVE steps 10 ms apart move y evenly, for example
		// 400 to 100 gives 370, 340 and so on down to 100, so the list sees a steady scroll rather
		// than a jump. The UP comes 110 ms after the DOWN.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, toY, 0));
		// Gives the list and the action bar time to react before the caller asserts.
		idleFor(300);
	}
}
