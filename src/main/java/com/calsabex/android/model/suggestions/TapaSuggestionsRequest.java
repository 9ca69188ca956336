/*
 * Volley request for suggestions: sets the method to GET and the reply class to
 * TapaSuggestionResponse, and passes URL, body, listeners and headers unchanged to
 * TapaGsonRequest.
 */
package com.calsabex.android.model.suggestions;

import com.android.volley.Response;
import com.calsabex.android.network.TapaGsonRequest;

import java.util.Map;

/**
 * Tapa Suggestions Request GSON class
 */
public class TapaSuggestionsRequest extends TapaGsonRequest<TapaSuggestionResponse> {


    public TapaSuggestionsRequest(final String url, final String requestBody, final Response.Listener<TapaSuggestionResponse> listener,
                             final Response.ErrorListener errorListener, final Map<String, String> header) {
        super(Method.GET, url, TapaSuggestionResponse.class, requestBody, listener, errorListener, header);
    }
}
