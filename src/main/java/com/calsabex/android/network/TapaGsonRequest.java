/*
 * Extends Volley's Request: the reply body is decoded to text, turned by GSON into an object of
 * the given class and delivered to the listener. Headers and the optional string body are handed
 * to Volley through the getters it calls when sending. The content type is always JSON in UTF-8. A
 * parse failure becomes a ParseError, which Volley routes to the error listener instead of the
 * listener.
 */
package com.calsabex.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose reply is parsed with GSON into the given class.
 * The given headers (none when null) and body (none when null) are sent with it.
 */
public class TapaGsonRequest<T> extends Request<T> {
	
	private static final String PROTOCOL_CHARSET = "utf-8";
	private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;
	
	private final Gson mGson = new Gson();
	private final Class<T> mClazz;
	private final String mRequestBody;
	private final Response.Listener<T> mListener;
	private final Map<String, String> mHeaders;
	
	public TapaGsonRequest(int method, String url, Class<T> clazz, String requestBody,
			Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
		super(method, url, errorListener);
		this.mClazz = clazz;
		this.mRequestBody = requestBody;
		this.mListener = listener;
		this.mHeaders = headers;
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// With null headers, Volley's default (an empty map) is used.
		return mHeaders != null ? mHeaders : super.getHeaders();
	}
	
	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		if (mRequestBody == null) {
			// A null body means none is sent, which is the case for GETs such as
			// TapaUserDataRequest.
			return null;
		}
		try {
			return mRequestBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the reply's Content-Type header, and falls back to UTF-8 when
			// the header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			// Cache headers are parsed so Volley can cache the reply. A body of "null" or an empty
			// body parses to null, which reaches the listener as a successful null; hence the null
			// checks in the callers.
			return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Happens when the charset named in the headers isn't supported.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
	
	@Override
	protected void deliverResponse(T response) {
		// Volley delivers this on the main thread by default.
		mListener.onResponse(response);
	}
}
