/*
 * Handles sign-in and password recovery against the auth service and drives
 * LoginCalsabexActivity's result screens. performSignin stores the credentials in fields, saves
 * the email to preferences at once, fetches the app id and posts the credentials as a JSON body.
 * The password and app id are saved only after a response containing data. performRetrievePassword
 * sends the email as an encoded query parameter. Both flows read a data key as success and
 * otherwise inspect the error object, which is kept in a shared field overwritten by each
 * response.
 */
package com.calsabex.android.controllers;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calsabex.android.network.NetworkHelper;
import com.calsabex.android.network.TapaJSONObjectRequest;
import com.calsabex.android.utils.PreferencesUtils;
import com.calsabex.android.utils.Utils;
import com.calsabex.android.views.LoginCalsabexActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCalsabexController {
	//Routes
	private static final String URL_BASE = "https://auth.photomap.example/v2/";
	private static final String SIGNIN_ROUTE = "signin?";
	private static final String FORGOT_PASSWORD_ROUTE = "forgot_password?";
	
	//Constructor
	private LoginCalsabexActivity mActivity;
	private RequestQueue mQueue;
	
	//User Data
	private String mEmail;
	private String mPassword;
	private String mAppId;
	
	//Error Data
	private JSONObject error;
	
	public LoginCalsabexController(LoginCalsabexActivity loginCalsabexActivity) {
		this.mActivity = loginCalsabexActivity;
		this.mQueue = NetworkHelper.getRequestQueue(this.mActivity);
	}

	public void performSignin(final String pEmail, final String pPassword) {
		this.mEmail = pEmail;
		this.mPassword = pPassword;
		
		// The email is saved before any request, so it is remembered even when sign-in fails or
		// the app id lookup below aborts.
		this.saveEmail();
		
		try {
			this.mAppId = Utils.getAppId(this.mActivity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.mActivity.loadUnexpectedError();
			// Without an app id there is no sign-in URL, so the attempt stops here after reporting
			// the error.
			return;
		}
		
		// The credentials travel in the request body, not in the URL
		JSONObject data = new JSONObject();
		try {
			data.put("email", this.mEmail);
			data.put("password", this.mPassword);
		} catch (JSONException e) {
			e.printStackTrace();
			this.mActivity.loadUnexpectedError();
			return;
		}
		
		TapaJSONObjectRequest jsonRequest = new TapaJSONObjectRequest(Request.Method.POST,
				this.getSigninUrl(),
				data,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						
						// A top-level data key alone marks success; its contents are not read.
						if(response.has("data")) {
							//Success Call
							PreferencesUtils.saveAppId(LoginCalsabexController.this.mAppId);
							LoginCalsabexController.this.savePassword();
							LoginCalsabexController.this.mActivity.loadSigninSuccess();
						} else {
							//Error Call
							try {
								LoginCalsabexController.this.error = response.getJSONObject("error");
								
								// An email error takes priority over a password error when both
								// are present. Any other error object, or a response with neither
								// data nor error, shows the generic error.
								if(LoginCalsabexController.this.error.has("email")) {
									LoginCalsabexController.this.mActivity.loadEmailError();
								} else if(LoginCalsabexController.this.error.has("password")) {
									LoginCalsabexController.this.mActivity.loadPasswordError();
								} else {
									LoginCalsabexController.this.mActivity.loadUnexpectedError();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LoginCalsabexController.this.mActivity.loadUnexpectedError();
							}
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LoginCalsabexController.this.mActivity.loadUnexpectedError();
					}
					
				}, null);
		
		this.mQueue.add(jsonRequest);
	}
	
	public void performRetrievePassword(final String pEmail) {
		this.mEmail = pEmail;
		// The email travels in the URL of a GET with no body, encoded by encodeParam through
		// getForgotPasswordUrl.
		TapaJSONObjectRequest jsonRequest = new TapaJSONObjectRequest(Request.Method.GET,
				this.getForgotPasswordUrl(),
				null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						
						if(response.has("data")) {
							//Success Call
							LoginCalsabexController.this.mActivity.loadForgotPasswordSuccess();
						} else {
							//Error Call
							try {
								LoginCalsabexController.this.error = response.getJSONObject("error");
								
								if(LoginCalsabexController.this.error.has("email")) {
									LoginCalsabexController.this.mActivity.loadForgotPasswordEmailError();
								} else {
									LoginCalsabexController.this.mActivity.loadUnexpectedError();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								LoginCalsabexController.this.mActivity.loadUnexpectedError();
							}
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						volleyError.printStackTrace();
						LoginCalsabexController.this.mActivity.loadUnexpectedError();
					}
					
				}, null);
		
		this.mQueue.add(jsonRequest);
	}
	
	public String getSavedEmail() {
		return PreferencesUtils.retrieveEmail(this.mActivity);
	}
	
	public String getSavedPassword() {
		return PreferencesUtils.retrievePassword(this.mActivity);
	}

	private void saveEmail() {
		PreferencesUtils.saveEmail(this.mEmail, this.mActivity);
	}
	
	private void savePassword() {
		PreferencesUtils.savePassword(this.mPassword, this.mActivity);
	}
	
	/**
	 * Appends mAppId as performSignin set it; unlike the email, it is not passed through
	 * encodeParam here.
	 */
	private String getSigninUrl() {
		return URL_BASE
				+ SIGNIN_ROUTE
				+ "appId="
				+ this.mAppId;
	}
	
	private String getForgotPasswordUrl() {
		return URL_BASE
				+ FORGOT_PASSWORD_ROUTE
				+ "email="
				+ encodeParam(this.mEmail);
	}

	// URL-encodes a query value; keeps it unchanged if it is null or cannot be encoded
	private static String encodeParam(String value) {
		if (value == null) {
			return value;
		}
		// For example, a value such as a+b becomes a%2Bb, so the plus reaches the server as a
		// literal character rather than a space.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
