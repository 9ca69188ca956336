/*
 * GSON bean for one file of a media set: a url and, for videos, a provider. GSON fills both by
 * reflection, and nothing in the class changes them afterwards.
 */
package com.calsabex.android.model.medias;

import java.io.Serializable;

/**
 * The GSON bean class for one media file (original, low, thumbnail or video) of a Media Set
 */
public class TapaMedia implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field names match the JSON keys that GSON fills. Only videos carry a provider.
     */
    private String url;
    private String provider;

    /**
     * Url getter
     *
     * @return the url of the file
     */
    public String getUrl() {
        return url;
    }

    /**
     * Provider getter
     *
     * @return the provider of the file, or null when the server sends none
     */
    public String getProvider() {
        return provider;
    }
}
