/*
 * Holds a suggested search: a title, a thumbnail url and SuggestionData. GSON fills these fields
 * when reading JSON and reads them when writing it, and the constructor lets code build one
 * directly. The getters return the stored references as they are.
 */
package com.calsabex.android.model.suggestions;

import java.io.Serializable;

/**
 * One suggested search: a title, a thumbnail url and the query to run. Built by GSON from the
 * suggestions reply, and from the stored JSON of the favorite searches.
 */
public class TapaSuggestionEndpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field names match the JSON keys that GSON fills and writes.
     */
    private String title;
    private String thumbnail;
    private SuggestionData data;

    public TapaSuggestionEndpoint(String title, String thumbnail, SuggestionData data) {
        this.title = title;
        this.thumbnail = thumbnail;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public SuggestionData getData() {
        return data;
    }
}
