/*
 * Prepares each Robolectric test. The first time, it starts one shared API server and points the
 * app at it through the calsabex.server system property. Every time, it gives the device an id,
 * location permissions and Wi-Fi, and clears the app's static state. Helpers build the usual
 * paths: signedIn registers an account and stores the app id, launch and startNext start
 * activities as the system would, select clicks drawer rows, and idleUntil or idleFor advance the
 * main looper while background replies arrive. serverDown and serverBack switch the property
 * between a dead port and the shared server.
 */
package com.calsabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.utils.BitmapCacheProvider;
import com.calsabex.android.utils.PicassoProvider;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.DrawerActivity;
import com.calsabex.stubs.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: one API server stand-in for the run, and before each test the device's part
 * (its id, a Wi-Fi network, the location permissions) and the app's static state of a new start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ApiServer server;
	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		// Static, so the server starts once per test JVM and all subclasses share it; nothing in
		// this class stops it.
		if (server == null) {
			server = ApiServer.start();
			System.setProperty("calsabex.server", server.url());
		}
		app = RuntimeEnvironment.getApplication();
		// Gives every test the same device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		resetStatics();
	}

	/** The app keeps its session in statics, which outlive Robolectric's per-test application. */
	private void resetStatics() throws Exception {
		SessionData.setStatus(null);
		SessionData.setAppId(null);
		SessionData.setUserLocation(null);
		SessionData.setLocationEnabledChecked(false);
		// Fields without setters are reset by reflection, so these names must match the app
		// classes' private fields, or getDeclaredField throws NoSuchFieldException.
		setStatic(SessionData.class, "favoriteSearches", null);
		setStatic(SessionData.class, "hasFavoriteSearchesChanged", true);
		setStatic(PreferencesUtils.class, "preferences", null);
		setStatic(Utils.class, "appId", null);
		setStatic(BitmapCacheProvider.class, "mInstance", null);
		// The old queue comes back from setStatic so it can be stopped; otherwise its dispatcher
		// threads would keep running into the next test.
		RequestQueue queue = (RequestQueue) setStatic(NetworkHelper.class, "mRequestQueue", null);
		if (queue != null) {
			queue.stop();
		}
		// Not shut down: its receiver belongs to an earlier test's application
		setStatic(PicassoProvider.class, "mPicasso", null);
	}

	/**
	 * Returns the field's previous value so callers can release it.
	 */
	private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/** A connected network of the given type, or none for -1. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Points the app at a port where no server listens, until serverBack(). */
	protected static void serverDown() throws IOException {
		// Binds a free port and closes it before returning, so the address then refuses
		// connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("calsabex.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
	}

	protected static void serverBack() {
		System.setProperty("calsabex.server", server.url());
	}

	/** A location fix from the provider, as the device reports one. */
	protected void simulateLocation(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Runs the main looper and its clock until the condition holds, as the app's replies arrive on it. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Stops after 500 steps of about 10 ms each, roughly five seconds, even if the condition
		// never holds; callers assert afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			step();
		}
		// A last idle runs tasks already due at the current looper time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background work, the main looper and its clock run for a while. */
	protected static void idleFor(int millis) throws InterruptedException {
		// Example: idleFor(300) runs 30 steps, and any value under 10 runs none.
		for (int i = 0; i < millis / 10; i++) {
			step();
		}
	}

	private static void step() throws InterruptedException {
		// The looper clock advances 10 ms and the thread really sleeps 10 ms, so delayed
		// main-thread tasks and real background threads both make progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(10);
	}

	/** Starts the activity of an intent the app started, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) throws Exception {
		// Only explicit intents work, since getComponent is null for an implicit one.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() drives the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the app started, started. */
	protected <T extends Activity> T startNext() throws Exception {
		// Consumes the next intent from the application's started list; if nothing was started,
		// start fails on the null intent.
		return start(shadowOf(app).getNextStartedActivity());
	}

	/** The launcher activity of the manifest, started as a user starts the app. */
	protected <T extends Activity> T launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Signed in as the user, the app started from its launcher: the drawer it opens. */
	protected DrawerActivity openDrawer(String username) throws Exception {
		// The stored app id marks a previous sign-in, so the launcher is expected to start the
		// drawer as its next activity.
		signedIn(username);
		launch();
		return startNext();
	}

	/** Clicks the drawer's row as a user does and returns the screen then shown. */
	protected static Fragment select(DrawerActivity drawer, int row) {
		ListView list = (ListView) drawer.findViewById(R.id.navigation_drawer_list);
		// getView builds a row view for performItemClick, and the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Idling runs the fragment transaction the click queued, before the shown fragment is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shown(drawer);
	}

	protected static Fragment shown(DrawerActivity drawer) {
		// The fragment currently in the container view, or null.
		return drawer.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** A signed-up account linked to this device's app id, stored as a previous sign-in leaves it. */
	protected void signedIn(String username) throws Exception {
		String appId = Utils.getAppId(app);
		// Registers the account with the username in both the email and username fields and a
		// fixed password.
		post("/v2/signup?appId=" + appId, "{\"email\":\"" + username + "@mail.example\",\"username\":\"" + username
				+ "\",\"new_password\":\"secret\",\"new_password_confirmation\":\"secret\"}");
		// Writes the app id under key app_id in the calsabex preferences, where the app looks for
		// a previous sign-in.
		app.getSharedPreferences("calsabex", Context.MODE_PRIVATE).edit().putString("app_id", appId).commit();
	}

	/** Sends a request to the server stand-in and returns its status code. */
	protected static int post(String pathAndQuery, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + pathAndQuery).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// getInputStream throws IOException for status 400 and above, so a refused request fails
		// the test rather than returning its code.
		connection.getInputStream().close();
		return code;
	}
}
