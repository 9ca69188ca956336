/*
 * Volley request for media: fixes the HTTP method to GET and the reply class to TapaMediaResponse,
 * and hands URL, body, listeners and headers unchanged to TapaGsonRequest.
 */
package com.calsabex.android.model.medias;

import com.android.volley.Response;
import com.calsabex.android.network.TapaGsonRequest;

import java.util.Map;

/**
 * Tapa Media Request GSON class
 */
public class TapaMediasRequest extends TapaGsonRequest<TapaMediaResponse> {


    public TapaMediasRequest(final String url, final String requestBody, final Response.Listener<TapaMediaResponse> listener,
                             final Response.ErrorListener errorListener, final Map<String, String> header) {
        super(Method.GET, url, TapaMediaResponse.class, requestBody, listener, errorListener, header);
    }
}
