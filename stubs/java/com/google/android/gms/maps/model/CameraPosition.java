/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

/** Where the map camera looks: the point at the view's centre and the zoom level. */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	/**
	 * Only target and zoom are kept here, while Play services' CameraPosition also carries tilt
	 * and bearing.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
