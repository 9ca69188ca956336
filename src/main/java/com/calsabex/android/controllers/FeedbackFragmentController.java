/*
 * Sends user feedback to the feedback service and reports the outcome back to FeedbackFragment.
 * performSendFeedback first loads the app id into mAppId. getSendUrl then reads that field to
 * build a POST whose every value, message included, travels in the query string with no body. The
 * Volley callbacks call loadSuccess or loadUnexpectedError on the fragment.
 */
package com.calsabex.android.controllers;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.network.TapaJSONObjectRequest;
import com.calsabex.android.utils.SessionData;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.fragments.FeedbackFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragmentController {

	//URLs
	private final int ANDROID_DEVICE_ID = 2;
	private final String FEEDBACK_BASE_URL			= "http://api2.photomap.example/feedback/set?";
	private final String FEEDBACK_URL_SEPARATOR		= "&";
	private final String FEEDBACK_DATA_APPID		= "api_key=";
	private final String FEEDBACK_DATA_USERID		= "user_id=";
	private final String FEEDBACK_DATA_DEVICEID		= "device_id=";
	private final String FEEDBACK_DATA_BODY_MESSAGE = "message=";

	//Contructor
	private RequestQueue mQueue;
	private FeedbackFragment mFragment;
	
	//Other
	private String mAppId;
	
	public FeedbackFragmentController(FeedbackFragment feedbackFragment) {
		this.mFragment = feedbackFragment;
		this.mQueue = NetworkHelper.getRequestQueue(this.mFragment.getActivity());
	}

	public void performSendFeedback(String message) {
		try {
			this.mAppId = Utils.getAppId(this.mFragment.getActivity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.mFragment.loadUnexpectedError();
		}
		
		// getSendUrl is evaluated here, after mAppId was set above, so the api_key value comes
		// from this call's lookup.
		TapaJSONObjectRequest sendFeedbackRequest = new TapaJSONObjectRequest(Request.Method.POST,
				this.getSendUrl(message),
				null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray errors = response.getJSONArray("errors");
							
							// Success requires an errors array that is present and empty. A
							// missing errors key throws and is reported the same way as a
							// non-empty array or a network failure.
							if(errors != null && errors.length() == 0) {
								FeedbackFragmentController.this.mFragment.loadSuccess();
							} else {
								FeedbackFragmentController.this.mFragment.loadUnexpectedError();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							FeedbackFragmentController.this.mFragment.loadUnexpectedError();
						}	
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						FeedbackFragmentController.this.mFragment.loadUnexpectedError();
					}
					
				},
				null);
		
		this.mQueue.add(sendFeedbackRequest);
	}
	
	/**
	 * Only the message is URL-encoded, as UTF-8, so "hi there" becomes message=hi+there. App id,
	 * user id and device id are appended as they are, in the fixed order api_key, user_id,
	 * device_id, message.
	 */
	private String getSendUrl(String message) {
		String encodeMessage;
		try {
			encodeMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodeMessage = message;
			e.printStackTrace();
		}
		return FEEDBACK_BASE_URL
				+ FEEDBACK_DATA_APPID + mAppId
				+ FEEDBACK_URL_SEPARATOR
				+ FEEDBACK_DATA_USERID + SessionData.getUserId()
				+ FEEDBACK_URL_SEPARATOR
				+ FEEDBACK_DATA_DEVICEID + ANDROID_DEVICE_ID
				+ FEEDBACK_URL_SEPARATOR
				+ FEEDBACK_DATA_BODY_MESSAGE + encodeMessage;
	}
}
