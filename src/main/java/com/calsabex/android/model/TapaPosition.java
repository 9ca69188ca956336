/*
 * GSON bean for a media's position. GSON fills the two private doubles by reflection from the
 * JSON, and the getters only read them.
 */
package com.calsabex.android.model;

import java.io.Serializable;

/**
 * The GSON bean class for the position of a media returned by the Calsabex server
 */
public class TapaPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field names match the JSON keys that GSON fills.
     */
    private double latitude;
    /**
     * If the JSON lacks a key, the field stays at 0.0, which reads like a real coordinate.
     */
    private double longitude;

    /**
     * Latitude getter
     *
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Longitude getter
     *
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }
}
