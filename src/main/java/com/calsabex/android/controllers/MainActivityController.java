/*
 * Drives provider sign-in for MainActivity. connectTwitter and connectInstagram start
 * ProvidersLoginActivity for a result, with the provider's value in the "provider" extra.
 * retrieveUserData then queues a GET of the status for this app id on the shared Volley queue. A
 * reply that carries a user is stored in SessionData, the app id is saved to the preferences, and
 * MainActivity.userDataRetrieved receives the provider. Any failure ends in
 * MainActivity.displayError with the network message.
 */
package com.calsabex.android.controllers;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calsabex.android.R;
import com.calsabex.android.model.status.TapaStatus;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.network.TapaUserDataRequest;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.MainActivity;
import com.calsabex.android.views.ProvidersLoginActivity;

import java.io.UnsupportedEncodingException;

/**
 * Signs in with a provider: opens the provider's login page, then fetches the user's status for
 * this app id and reports to the MainActivity.
 */
public class MainActivityController {
	
	//URLs
	private static final String STATUS_URL = "https://auth.photomap.example/v2/status?appId=";
	
	/**
	 * Every provider login is started with this same request code, so results for Twitter and
	 * Instagram come back under one code.
	 */
	private static final int PROVIDER_LOGIN_REQUEST = 1;
	
	private MainActivity mActivity;
	private RequestQueue mQueue;
	
	public MainActivityController(MainActivity activity) {
		this.mActivity = activity;
		// The queue is shared app-wide through NetworkHelper and is built on the application
		// context on first use.
		this.mQueue = NetworkHelper.getRequestQueue(this.mActivity);
	}
	
	public void connectTwitter() {
		startProviderLogin(ConstantProvider.Providers.TWITTER);
	}
	
	public void connectInstagram() {
		startProviderLogin(ConstantProvider.Providers.INSTAGRAM);
	}
	
	/**
	 * Finishes a Twitter sign-in: the user data is fetched as for the other providers.
	 */
	public void twitterRetrieveResults(Bundle extras) {
		retrieveUserData(ConstantProvider.Providers.TWITTER.value);
	}
	
	public void retrieveUserData(final String provider) {
		final String appId;
		try {
			// The app id is both the query value of the status URL and the value saved after a
			// good reply. If it can't be built, the user sees the network error and nothing is
			// queued.
			appId = Utils.getAppId(this.mActivity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			displayNetworkError();
			return;
		}
		
		TapaUserDataRequest userDataRequest = new TapaUserDataRequest(STATUS_URL + appId,
				null,
				new Response.Listener<TapaStatus>() {

					@Override
					public void onResponse(TapaStatus status) {
						// Only a reply with data and a user counts as a sign-in. A null status,
						// data or user is shown as a network error, and nothing is stored.
						if (status != null && status.getData() != null && status.getData().getUser() != null) {
							// The status is stored before userDataRetrieved runs, so the activity
							// can already read it from SessionData.
							SessionData.setStatus(status);
							PreferencesUtils.saveAppId(appId);
							MainActivityController.this.mActivity.userDataRetrieved(provider);
						} else {
							displayNetworkError();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						displayNetworkError();
					}
				},
				null);
		
		this.mQueue.add(userDataRequest);
	}
	
	private void startProviderLogin(ConstantProvider.Providers provider) {
		Intent intent = new Intent(this.mActivity, ProvidersLoginActivity.class);
		intent.putExtra("provider", provider.value);
		// Because the activity starts it, the login result is delivered to MainActivity's
		// onActivityResult.
		this.mActivity.startActivityForResult(intent, PROVIDER_LOGIN_REQUEST);
	}
	
	private void displayNetworkError() {
		this.mActivity.displayError(this.mActivity.getString(R.string.error_network));
	}
}
