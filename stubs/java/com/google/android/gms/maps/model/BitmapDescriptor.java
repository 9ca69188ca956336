/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A marker image: a bitmap, or a drawable resource decoded when a map shows it. */
public final class BitmapDescriptor {

	private final Bitmap mBitmap;
	private final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		mBitmap = bitmap;
		mResourceId = resourceId;
	}

	/** Stand-in's own: the image, decoded with the resources of the map that shows it. */
	public Bitmap getBitmap(Resources resources) {
		return mBitmap != null ? mBitmap : BitmapFactory.decodeResource(resources, mResourceId);
	}
}
