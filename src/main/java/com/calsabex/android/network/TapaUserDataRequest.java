/*
 * Fixes the method to GET and the result class to TapaStatus, so callers pass only the URL, body,
 * listeners and headers. All parsing and delivery come from TapaGsonRequest.
 */
package com.calsabex.android.network;

import com.android.volley.Response;
import com.calsabex.android.model.status.TapaStatus;

import java.util.Map;

/**
 * User status request: always a GET, the reply is parsed as TapaStatus.
 */
public class TapaUserDataRequest extends TapaGsonRequest<TapaStatus> {
	
	public TapaUserDataRequest(final String url, final String requestBody, final Response.Listener<TapaStatus> listener,
			final Response.ErrorListener errorListener, final Map<String, String> header) {
		super(Method.GET, url, TapaStatus.class, requestBody, listener, errorListener, header);
	}
}
