/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

/** The part of the earth the map view shows. */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	/**
	 * Only latLngBounds is kept, while Play services' VisibleRegion also holds the four corner
	 * points of the view.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
