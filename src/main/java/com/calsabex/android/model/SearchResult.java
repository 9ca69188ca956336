/*
 * Pairs a search entry's display text with its kind and an untyped payload; each SearchResultType
 * constant carries a drawable resource id fixed when the enum is built.
 */
package com.calsabex.android.model;

import com.calsabex.android.R;

public class SearchResult {

    public String value;
    public SearchResultType type;
    /**
     * Untyped; nothing here ties its class to the value of type.
     */
    public Object data;

    public SearchResult(String value, SearchResultType type, Object data) {
        this.value = value;
        this.type = type;
        this.data = data;
    }

    public enum SearchResultType {
        HISTORY(R.drawable.ic_clock_white),
        LOCATION(R.drawable.ic_location_white),
        HASHTAG(R.drawable.ic_hashtag),
        MY_LOCATION(R.drawable.ic_action_locate);

        public int resourceId;

        SearchResultType(int resourceId) {
            this.resourceId = resourceId;
        }
    }
}
