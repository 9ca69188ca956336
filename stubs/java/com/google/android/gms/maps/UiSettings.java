/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps;

import android.view.View;

/**
 * The map's controls and gestures. Scroll (drag to pan) and zoom (double tap) gestures act on the
 * map; this stand-in neither tilts nor rotates nor draws a compass, so those settings do nothing.
 */
public final class UiSettings {

	private final View mZoomControls;
	private boolean mScrollGesturesEnabled = true;
	private boolean mZoomGesturesEnabled = true;

	UiSettings(View zoomControls) {
		mZoomControls = zoomControls;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
		mZoomGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGesturesEnabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGesturesEnabled = enabled;
	}

	public boolean isZoomGesturesEnabled() {
		return mZoomGesturesEnabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}
}
