/*
 * Holds one place result as a name and two plain doubles, and is Serializable. getLocation builds
 * a Google Maps LatLng from the stored coordinates each time it is called.
 */
package com.calsabex.android.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A place found for a search query: its address and its coordinates.
 */
public class LocationSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mName;
    private double mLatitude;
    private double mLongitude;

    /**
     * Ctor
     *
     * @param name the address shown to the user
     * @param lat  the latitude
     * @param lng  the longitude
     */
    public LocationSearchResult(String name, double lat, double lng) {
        this.mName = name;
        this.mLatitude = lat;
        this.mLongitude = lng;
    }

    /**
     * Name getter
     *
     * @return the address
     */
    public String getName() {
        return mName;
    }

    /**
     * Location getter
     *
     * @return a new LatLng of the place
     */
    public LatLng getLocation() {
        // A new object is returned on each call, so a caller can't change the stored position
        // through it.
        return new LatLng(mLatitude, mLongitude);
    }
}
