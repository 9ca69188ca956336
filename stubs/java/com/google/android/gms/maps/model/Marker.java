/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * A marker of a GoogleMap, shown by a view of the MapView. Equal only to itself, as
 * android-maps-utils expects of its map keys.
 */
public final class Marker {

	private final View mView;
	private LatLng mPosition;
	private boolean mDraggable;

	/** Made by GoogleMap.addMarker, with the view that shows the marker. */
	public Marker(MarkerOptions options, View view) {
		mView = view;
		mPosition = options.getPosition();
		mDraggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		// The MapView places its marker views when it lays out.
		mView.requestLayout();
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public void remove() {
		if (mView.getParent() != null)
			((ViewGroup) mView.getParent()).removeView(mView);
	}
}
