/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera. */
public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/** The camera after this move, from the current one and the map view's size in pixels. */
	abstract CameraPosition apply(CameraPosition camera, int width, int height, float density);
}
