/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/**
	 * Works before any map exists, unlike Play services' factory, which throws until the maps API
	 * is initialized.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
