/*
 * Fetches the signed-in user's status for the navigation drawer. When an app id is available from
 * preferences, it sends one status request on the shared Volley queue with that id appended to the
 * status URL. It then stores the parsed TapaStatus in SessionData for other screens to read.
 */
package com.calsabex.android.controllers;

import android.support.v4.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calsabex.android.model.status.TapaStatus;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.network.TapaUserDataRequest;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.SessionData;

public class DrawerController {
	private RequestQueue queue;
	private FragmentActivity view;
	
	//URLs
	private static final String STATUS_URL = "https://auth.photomap.example/v2/status?appId=";
	
	public DrawerController(FragmentActivity view) {
		this.view = view;
		this.queue = NetworkHelper.getRequestQueue(this.view);
	}
	
	public void retrieveUserData() {
		// Without a stored app id no request is sent, and a failed request is only printed, so in
		// both cases SessionData keeps whatever status it already held.
		if(PreferencesUtils.canRetrieveAppIdFromPreferences(this.view)) {
			TapaUserDataRequest userDataRequest = new TapaUserDataRequest(STATUS_URL + SessionData.getAppId(),
					null,
					new Response.Listener<TapaStatus>() {

						@Override
						public void onResponse(TapaStatus status) {
							SessionData.setStatus(status);
						}			
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
						}
					}, 
					null);

			this.queue.add(userDataRequest);
		}
	}
}
