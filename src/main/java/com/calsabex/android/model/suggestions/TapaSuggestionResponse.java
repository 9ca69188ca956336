/*
 * Suggestion reply whose end_point list holds two inner lists, read by position: index 0 as
 * location suggestions and index 1 as hashtag suggestions.
 */
package com.calsabex.android.model.suggestions;

import com.calsabex.android.model.TapaData;
import com.calsabex.android.model.TapaResponse;

import java.util.List;

/**
 * Tapa GSON class for loading suggestions
 */
public class TapaSuggestionResponse extends TapaResponse {

    private static final long serialVersionUID = 1L;

    private TapaData<List<TapaSuggestionEndpoint>> data;


    public TapaData<List<TapaSuggestionEndpoint>> getData() {
        return data;
    }

    public List<TapaSuggestionEndpoint> getLocationSuggestions() {
        return data.getEnd_point().get(0);
    }

    /**
     * Throws if the reply holds fewer than two lists.
     */
    public List<TapaSuggestionEndpoint> getHashtagSuggestions() {
        return data.getEnd_point().get(1);
    }
}
