/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

/** A point on the earth in degrees. */
public final class LatLng {

	/** Latitude, clamped to [-90, 90]. */
	public final double latitude;
	/** Longitude, wrapped to [-180, 180). */
	public final double longitude;

	/**
	 * There is no equals or hashCode here, so two points with the same coordinates are not equal
	 * objects, unlike Play services' LatLng.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		if (longitude >= -180.0 && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
	}
}
