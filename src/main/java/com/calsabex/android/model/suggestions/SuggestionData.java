/*
 * One suggestion: a type string and a query holding a keyword or coordinates, read through getters
 * that delegate to the query.
 */
package com.calsabex.android.model.suggestions;

import com.google.android.gms.maps.model.LatLng;
import com.calsabex.android.model.SearchResult.SearchResultType;

import java.io.Serializable;

public class SuggestionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private SuggestionQuery query;

    public SuggestionData() {}

    public SuggestionData(String type, SuggestionQuery query) {
        this.type = type;
        this.query = query;
    }

    /**
     * Only exactly "location" gives LOCATION; anything else, e.g. "Location", gives HASHTAG; a
     * null type throws.
     */
    public SearchResultType getType() {
        return type.equals("location") ? SearchResultType.LOCATION: SearchResultType.HASHTAG;
    }

    public String getStringQuery() {
        return query.getKeyword();
    }

    public LatLng getLatLngQuery() {
        return query.getLatLng();
    }
}
