/*
 * Query for a suggestion, built either from coordinates or from a keyword; the unused side keeps
 * its defaults.
 */
package com.calsabex.android.model.suggestions;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class SuggestionQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private String keyword;

    public SuggestionQuery(){

    }

    public SuggestionQuery(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public SuggestionQuery(String keyword) {
        this.keyword = new String(keyword);
    }

    /**
     * A keyword-only query still yields a LatLng, at 0,0, since the doubles default to zero.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public String getKeyword() {
        return keyword;
    }
}
