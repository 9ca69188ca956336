/*
 * Extends Volley's JsonObjectRequest, which sends the given JSONObject as the body and parses the
 * reply into a JSONObject. The only addition is custom headers.
 */
package com.calsabex.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that also sends the given headers (none when null).
 */
public class TapaJSONObjectRequest extends JsonObjectRequest {
	
	private final Map<String, String> mHeaders;
	
	public TapaJSONObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
		super(method, url, jsonRequest, listener, errorListener);
		this.mHeaders = headers;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Null headers fall back to Volley's defaults, the same rule TapaGsonRequest follows.
		return mHeaders != null ? mHeaders : super.getHeaders();
	}
}
