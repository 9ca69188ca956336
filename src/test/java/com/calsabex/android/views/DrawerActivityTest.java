/*
 * Checks the drawer on a signed-in device. The rows open their screens, and the three media rows
 * reuse one MediasFragment at different tabs. The rate row starts a view intent, back returns to
 * Home and then leaves the app, and the settings item starts SettingsActivity. The second test
 * checks that the status request is made only once across two launches and that its user id
 * reaches the feedback request.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.FeedbackFragment;
import com.calsabex.android.views.fragments.HomeFragment;
import com.calsabex.android.views.fragments.MediasFragment;
import com.calsabex.android.views.fragments.SearchFragment;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawerActivityTest extends AppTest {

	@Rule
	public ServerLog log = new ServerLog();

	@Test
	public void theDrawerRowsShowTheirScreensAndBackReturnsHome() throws Exception {
		DrawerActivity drawer = openDrawer("drawer");
		assertTrue(shown(drawer) instanceof HomeFragment);

		// Rows 2, 3 and 4 select tabs 0, 1 and 2 of the same fragment.
		MediasFragment medias = (MediasFragment) select(drawer, 2);
		assertEquals(0, tab(medias));
		assertEquals(medias, select(drawer, 3));
		assertEquals(1, tab(medias));
		// Even with the search screen shown in between, row 4 still returns the same
		// MediasFragment instance.
		assertTrue(select(drawer, 5) instanceof SearchFragment);
		assertEquals(medias, select(drawer, 4));
		assertEquals(2, tab(medias));
		assertTrue(select(drawer, 6) instanceof FeedbackFragment);

		select(drawer, 7);
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.calsabex.android", rate.getDataString());

		// The first back shows Home and re-checks row 0; the second back, from Home, starts the
		// home-category intent.
		drawer.onBackPressed();
		idleUntil(() -> shown(drawer) instanceof HomeFragment);
		assertTrue(shown(drawer) instanceof HomeFragment);
		assertEquals(0, ((ListView) drawer.findViewById(R.id.navigation_drawer_list)).getCheckedItemPosition());
		drawer.onBackPressed();
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		shadowOf(drawer).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theUsersStatusIsFetchedOnceAndIsTheFeedbacksUserId() throws Exception {
		DrawerActivity drawer = openDrawer("status");
		idleUntil(SessionData::hasUserData);
		String uid = SessionData.getUserId();
		assertTrue(uid.startsWith("calsabex_"));

		// A second launch in the same app, so the single status request counted below covers both
		// launches.
		launch();
		drawer = startNext();
		select(drawer, 6);
		((EditText) drawer.findViewById(R.id.feedback_content)).setText("Nice map");
		drawer.findViewById(R.id.feedback_button).performClick();
		idleUntil(() -> app.getString(R.string.success_feedback_send).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(1, log.requests("/v2/status?appId=" + Utils.getAppId(app)).size());
		// The user id must appear as an &-delimited parameter of the feedback request.
		assertTrue(log.requests("/feedback/set").get(0).contains("&user_id=" + uid + "&"));
	}

	private static int tab(MediasFragment medias) {
		return ((ViewPager) medias.getView().findViewById(R.id.pager)).getCurrentItem();
	}
}
