/*
 * Signs the user in with an external provider inside a WebView and returns the outcome to the
 * calling screen. onCreate reads the provider name from the intent, builds the authorization
 * address with the app id and the success and failure routes, and loads it. The WebViewClient
 * checks every navigation. A success route finishes with RESULT_OK and the provider name, a
 * failure route finishes with RESULT_CANCELED, and any other address loads in the same view.
 */
package com.calsabex.android.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsabex.android.R;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.Utils;

import java.io.UnsupportedEncodingException;

public class ProvidersLoginActivity extends Activity {

	/**
	 * These parameters tell the server which paths to redirect to when sign-in ends. The shorter
	 * route constants below are what shouldOverrideUrlLoading matches against.
	 */
	private static final String FAILURE_ROUTE_PARAM = "failure_uri=\"/auth/failure\"";
	private static final String SUCCESS_ROUTE_PARAM = "success_uri=\"/auth/success\"";
	private static final String SUCCESS_ROUTE = "/auth/success";
	private static final String FAILURE_ROUTE = "/auth/failure";
	private static final String PROVIDER_AUTH_ROUTE = "https://auth.app-service.example/auth/";
	private WebView webView;
	private String provider;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(ConstantProvider.ScreensColors.SIGNIN_PROVIDER.color)));
		setContentView(R.layout.activity_provider_login);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			provider = extras.getString("provider");

		}

		setTitle(getResources().getString(R.string.title_activity_provider_login, provider));

		// If reading the app id throws, the exception is only printed and appId stays null.
		String appId = null;
		try {
			appId = Utils.getAppId(this);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		webView = (WebView) findViewById(R.id.provider_login_view);
		String url = PROVIDER_AUTH_ROUTE + provider + "?version2=true&appId=" + appId + "&" + SUCCESS_ROUTE_PARAM + "&"
				+ FAILURE_ROUTE_PARAM;
		webView.loadUrl(url);
		// Zoom, file access, DOM storage and caching are all turned off. JavaScript is allowed,
		// but it may not open windows on its own.
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setDomStorageEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean overrideResult = false;
				
				// The match is a substring check, so the route counts wherever it appears in the
				// address.
				if (url.contains(SUCCESS_ROUTE)) {

					// Setting the intent carrying the login result
					Intent data = new Intent();

					setResult(RESULT_OK, data);

					// This extra is how the caller learns which provider completed sign-in.
					data.putExtra("provider", provider);

					finish();

				} else if (url.contains(FAILURE_ROUTE)) {

					Intent data = new Intent();

					setResult(RESULT_CANCELED, data);

					finish();

					overrideResult = true;
				} else {

					// Loaded once, here; true keeps the WebView from loading it again
					view.loadUrl(url);
					overrideResult = true;
				}

				return overrideResult;
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of letting it proceed.
				handler.cancel();
			}
			
		});
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
