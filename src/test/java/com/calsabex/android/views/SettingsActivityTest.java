/*
 * Tests the settings screen, opened from the drawer's action_settings item. Its click helper
 * clicks a preference row and runs the main looper, so dialogs and toasts appear before the next
 * assertion. The tests cover the map type choice applied to the map tab and to the home screen's
 * static map request (read from ServerLog), a table of picture quality against network type,
 * clearing the search history, and signing out. Signing out removes the stored id, unlinks it on
 * the server and returns to the start screen.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.views.DrawerActivity.DrawerItems;
import com.calsabex.android.model.medias.TapaMediaSet;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SettingsActivityTest extends AppTest {

	@Rule
	public ServerLog log = new ServerLog();

	@Test
	public void theChosenMapTypeIsUsedByTheMapTabAndTheHomeMap() throws Exception {
		DrawerActivity drawer = openDrawer("maptype");
		SettingsActivity settings = settings(drawer);
		// Row 0 opens the map type dialog, and its row 1 selects satellite.
		click(settings.getListView(), 0);
		click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView(), 1);
		// Settings is finished before the drawer's map tab is opened, as a user returning from it
		// would.
		settings.finish();

		select(drawer, DrawerItems.MAP_VIEW.position);
		idleUntil(() -> drawer.findViewById(R.id.fragment_map) != null);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE,
				((MapView) drawer.findViewById(R.id.fragment_map)).getMap().getMapType());
		// Back from the map tab returns to home, whose static map request must carry
		// maptype=satellite.
		drawer.onBackPressed();
		idleUntil(() -> log.requests("/maps/api/staticmap").stream().anyMatch(r -> r.contains("&maptype=satellite")));
		assertTrue(log.requests("/maps/api/staticmap").stream().anyMatch(r -> r.contains("&maptype=satellite")));
	}

	@Test
	public void pictureQualityPicksTheLowOrOriginalPictureByNetwork() throws Exception {
		// A media set with both an original and a low picture, so each case can be told apart by
		// its URL.
		TapaMediaSet pictures = new Gson().fromJson("{\"original\":{\"url\":\"high.jpg\"},\"low\":{\"url\":\"low.jpg\"}}",
				TapaMediaSet.class);
		// null stands for no stored preference, which picks like the Wi-Fi-only choice.
		String[] qualities = { app.getString(R.string.quality_low), app.getString(R.string.quality_high_wifi_only),
				app.getString(R.string.quality_high), null };
		// Expected picks: low is always low, Wi-Fi-only is high only on Wi-Fi, and high is always
		// high.
		String[] onWifi = { "low.jpg", "high.jpg", "high.jpg", "high.jpg" };
		String[] onMobile = { "low.jpg", "low.jpg", "high.jpg", "low.jpg" };
		for (int i = 0; i < qualities.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(app.getString(R.string.pref_key_pictures_quality), qualities[i]).commit();
			// The network is switched between calls, so getAdaptedMedia decides on every call.
			setNetwork(ConnectivityManager.TYPE_WIFI);
			assertEquals(qualities[i] + " on Wi-Fi", onWifi[i], pictures.getAdaptedMedia(app).getUrl());
			setNetwork(ConnectivityManager.TYPE_MOBILE);
			assertEquals(qualities[i] + " on mobile", onMobile[i], pictures.getAdaptedMedia(app).getUrl());
		}
	}

	@Test
	public void clearingTheHistoryEmptiesItAndSigningOutReturnsToTheSignInScreen() throws Exception {
		// Two searches are saved before the drawer opens, so clearing has entries to remove.
		PreferencesUtils.saveSearch("Dublin", app);
		PreferencesUtils.saveSearch("#coffee", app);
		DrawerActivity drawer = openDrawer("signout");
		SettingsActivity settings = settings(drawer);
		click(settings.getListView(), 2);
		assertEquals(app.getString(R.string.toast_search_history_cleared), ShadowToast.getTextOfLatestToast());
		assertTrue(PreferencesUtils.retrieveSearchHistory(app).isEmpty());

		String appId = Utils.getAppId(app);
		// The id is linked before sign-out, so its later unlinking is shown to come from row 3.
		assertTrue(linked(appId));
		click(settings.getListView(), 3);
		assertTrue(settings.isFinishing());
		assertNull(app.getSharedPreferences("calsabex", Context.MODE_PRIVATE).getString("app_id", null));
		// The unlink request is asynchronous, so the test idles until the status no longer names a
		// user.
		idleUntil(() -> !linked(appId));
		assertFalse(linked(appId));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Without a stored id, the new start screen stays open instead of skipping to the drawer.
		assertFalse(start(next).isFinishing());
	}

	private SettingsActivity settings(DrawerActivity drawer) throws Exception {
		shadowOf(drawer).clickMenuItem(R.id.action_settings);
		return startNext();
	}

	private static void click(ListView list, int row) {
		// A fresh row view is built for the click, and the row is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the server stand-in still answers the app id's status with a user. */
	private static boolean linked(String appId) {
		// The id counts as linked when the status body contains a "user" key. IOException is
		// wrapped unchecked so the method can be used inside idleUntil lambdas.
		try (InputStream in = new URL(server.url() + "/v2/status?appId=" + appId).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"user\"");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
