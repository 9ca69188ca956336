/*
 * Sends a signup form to the auth endpoint as a JSON POST and reports the outcome to the signup
 * activity through one of its load callbacks. performSignup keeps the submitted values in fields
 * and resolves the app id first, and only then builds the URL from it, so getUrl depends on that
 * order. The app id is written to preferences only after a response carrying a data key; every
 * other outcome leaves it unsaved.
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
import com.calsabex.android.views.SignupCalsabexActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupController {
	
	private static final String URL_BASE = 
	"https://auth.sample-host.example/v2/signup?";
	
	private static final String DATA_NEW_PASSWORD = "new_password";
	private static final String DATA_EMAIL = "email";
	private static final String DATA_USERNAME = "username";
	private static final String DATA_NEW_PASSWORD_CONFIRMATION = "new_password_confirmation";
	
	private SignupCalsabexActivity mActivity;
	
	private String mAppId;
	
	private String mEmail, mUsername, mPassword, mConfirmationPassword;
	
	public SignupController(SignupCalsabexActivity activity){
		mActivity = activity;
	}
	
	public void performSignup(String email, String username, String password, String password_confirmation){
		
		mEmail = email;
		mUsername = username;
		mPassword = password;
		mConfirmationPassword = password_confirmation;
		
        try {
			// If the app id cannot be obtained, the signup ends here with the generic error,
			// before any request is built.
			mAppId = Utils.getAppId(mActivity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mActivity.loadUnexpectedError();
			return;
		}
        
        //we make the request to the http handler
   		RequestQueue queue = NetworkHelper.getRequestQueue(mActivity);
   		

   		// The body carries all four form values under fixed field names, including the
   		// confirmation.
   		JSONObject data = new JSONObject();
		try {
			data.put(DATA_USERNAME, mUsername);
			data.put(DATA_EMAIL, mEmail);
			data.put(DATA_NEW_PASSWORD, mPassword);
			data.put(DATA_NEW_PASSWORD_CONFIRMATION, mConfirmationPassword);			
		} catch (JSONException e) {
			e.printStackTrace();
			mActivity.loadUnexpectedError();
			return;			
		}
   		
		TapaJSONObjectRequest tapaRequest =
				new TapaJSONObjectRequest(Request.Method.POST,
                                        getUrl(),
                                        data,
                            new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                        	//check which error it is, if not handled, show generic error
                                            if(!response.has("data")){
                                            	// A response without data counts as a failure. The
                                            	// email key is checked first, so an error naming
                                            	// both email and username reports only the email as
                                            	// taken. A missing or non-object error throws and
                                            	// ends in the generic error.
                                            	try {
                                                	JSONObject error = response.getJSONObject("error");
                                                	//get the error type
                                                	if( (error != null) && (error.has("email") == true) ){
                                                		mActivity.loadEmailTakenError();                                                		
                                                	}
                                                	else if( (error != null) && (error.has("username") == true) ){
                                                		mActivity.loadUsernameTakenError();                                                		
                                                	}
                                                	else{
                                                		mActivity.loadUnexpectedError();                                                		
                                                	}
            					} catch (JSONException e) {
            						e.printStackTrace();                                                
            						mActivity.loadUnexpectedError();                                                	
            					}
                                            } else {
                                            	//save the app id
                                            	PreferencesUtils.saveAppId(mAppId);                                            	
                                            	// Success is decided only by the presence of the
                                            	// data key; its contents are never read.
                                            	mActivity.loadSuccess();
                                            }
                                        }
                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Transport failures and HTTP error statuses reach
                                            // this listener and all map to the generic error,
                                            // without the field-specific checks above.
                                            error.printStackTrace();
                                            mActivity.loadUnexpectedError();                                            
                                        }
                            }, null);
                queue.add(tapaRequest);
		
	}
	
	private String getUrl(){
		// With an app id of abc, the request goes to the base URL followed by appId=abc; the id is
		// appended as it is, without encoding.
		return URL_BASE+"appId="+mAppId;
	}

}
