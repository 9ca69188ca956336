package com.calsabex.android.model.medias;

import android.content.Context;

import com.calsabex.android.utils.PreferencesUtils;

import java.io.Serializable;

/**
 * The GSON bean class to Media Set item returned by the Calsabex server
 */
public class TapaMediaSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private TapaMedia original;
    private TapaMedia low;
    private TapaMedia thumbnail;
    private TapaMedia video;


    /**
     * Name getter
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for original media
     *
     * @return TapaMedia
     */
    public TapaMedia getOriginal() {
        return original;
    }

    /**
     * Getter for low media
     *
     * @return TapaMedia
     */
    public TapaMedia getLow() {
        return low;
    }

    /**
     * Getter for thumbnail media
     *
     * @return TapaMedia
     */
    public TapaMedia getThumbnail() {
        return thumbnail;
    }

    /**
     * Getter for video media
     *
     * @return TapaMedia
     */
    public TapaMedia getVideo() {
        return video;
    }

    /**
     * Getter for the right media depending on the loading quality mode
     *
     * @param context a context
     * @return TapaMedia or null
     */
    public TapaMedia getAdaptedMedia(Context context) {
        // Reads the preference on every call, so a change applies to the next lookup.
        boolean lowModeEnabled = PreferencesUtils.loadLowQuality(context);
        // Returns low when low-quality mode is on, otherwise original; either can be null if that
        // variant was not sent.
        return !lowModeEnabled ? original : low;
    }
}
