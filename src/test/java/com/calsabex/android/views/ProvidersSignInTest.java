/*
 * Covers signing in with Instagram and Twitter from the start screen. A button click sets its
 * progress to 1 and starts ProvidersLoginActivity with a "provider" extra. The test starts that
 * activity, reads the URL its WebView loaded and feeds URLs to its WebViewClient as the browser
 * engine would. The server's 302 redirect ends the login with RESULT_OK, and that result is handed
 * back to the start screen, which fetches the user, sets progress to 100 and opens the drawer. The
 * back key or the failure route return RESULT_CANCELED and reset the button, and a failed lookup
 * shows the network toast.
 */
package com.calsabex.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.calsabex.android.AppTest;
import com.calsabex.android.R;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.dd.processbutton.iml.ActionProcessButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class ProvidersSignInTest extends AppTest {

	@Test
	public void instagramSuccessFetchesTheUserCompletesTheButtonAndOpensTheDrawer() throws Exception {
		MainActivity main = launch();
		ActionProcessButton button = (ActionProcessButton) main.findViewById(R.id.sign_in_instagram);

		signInOnProviderPage(main, button, "instagram");
		idleUntil(main::isFinishing);

		// After the result is handed back, the start screen stores the user id the server returns
		// for this provider.
		assertEquals("instagram_user", SessionData.getUserId());
		assertEquals(100, button.getProgress());
		assertEquals(DrawerActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twitterSuccessCompletesTheButtonAndOpensTheDrawer() throws Exception {
		MainActivity main = launch();
		ActionProcessButton button = (ActionProcessButton) main.findViewById(R.id.sign_in_twitter);

		signInOnProviderPage(main, button, "twitter");
		idleUntil(main::isFinishing);

		assertEquals("twitter_user", SessionData.getUserId());
		assertEquals(100, button.getProgress());
		assertEquals(DrawerActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFailureRouteOrBackResetsTheButtons() throws Exception {
		MainActivity main = launch();
		ActionProcessButton twitter = (ActionProcessButton) main.findViewById(R.id.sign_in_twitter);
		ActionProcessButton instagram = (ActionProcessButton) main.findViewById(R.id.sign_in_instagram);

		twitter.performClick();
		Intent request = shadowOf(app).getNextStartedActivity();
		ProvidersLoginActivity login = start(request);
		// The back key cancels the login, and the result has to be delivered to the start screen
		// by hand with the original request.
		login.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(login).getResultIntent());
		assertEquals(0, twitter.getProgress());

		instagram.performClick();
		request = shadowOf(app).getNextStartedActivity();
		login = start(request);
		WebView webView = (WebView) login.findViewById(R.id.provider_login_view);
		// The failure URL is intercepted (true) and finishes the login with RESULT_CANCELED.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				server.url() + "/auth/failure"));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(login).getResultIntent());
		assertEquals(0, instagram.getProgress());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aStatusErrorIsShownAsAToast() throws Exception {
		// The device id is changed before launch to one the server has no link for.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "unlinked-device");
		MainActivity main = launch();
		ActionProcessButton button = (ActionProcessButton) main.findViewById(R.id.sign_in_instagram);
		button.performClick();
		Intent request = shadowOf(app).getNextStartedActivity();

		// RESULT_OK is delivered without any web page, so the lookup that follows fails and is
		// shown as the network error toast.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("provider", "instagram"));
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertEquals(0, button.getProgress());
		assertFalse(main.isFinishing());
		// The button's own intent was already taken at the line above, so null means nothing else
		// was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Clicks the button, opens the provider's page the app asks for, follows its redirect as the
	 * device's browser engine would, and hands the activity's result back to the main screen.
	 */
	private void signInOnProviderPage(MainActivity main, ActionProcessButton button, String provider)
			throws Exception {
		button.performClick();
		// A progress of 1 right after the click shows the in-progress state.
		assertEquals(1, button.getProgress());
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals(provider, request.getStringExtra("provider"));
		ProvidersLoginActivity login = start(request);
		WebView webView = (WebView) login.findViewById(R.id.provider_login_view);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The first page is the provider's auth path, and its query carries this device's app id.
		assertTrue(url, url.contains("/auth/" + provider + "?") && url.contains("appId=" + Utils.getAppId(app)));
		String step = server.url() + "/auth/" + provider + "/authorize"; // loaded once, by the app
		// Returning true means the client took over this URL, and the last loaded URL shows it
		// loaded the step itself.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, step));
		assertEquals(step, shadowOf(webView).getLastLoadedUrl());

		// The first page is fetched outside the WebView at the address NetworkHelper.rewriteUrl
		// gives. Redirects are off, so the 302 and its Location header can be read and passed on.
		HttpURLConnection page = (HttpURLConnection) new URL(NetworkHelper.rewriteUrl(url)).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));

		// The redirect finishes the login with RESULT_OK, and its result carries the provider.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(provider, result.getStringExtra("provider"));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
	}
}
