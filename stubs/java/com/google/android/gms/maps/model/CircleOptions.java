/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

/** What GoogleMap.addCircle builds a circle from. */
public final class CircleOptions {

	private LatLng mCenter;
	private double mRadius;
	private int mFillColor = Color.TRANSPARENT;
	private int mStrokeColor = Color.BLACK;
	private float mStrokeWidth = 10;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	/** In metres. */
	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		mFillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	/** In screen pixels. */
	public CircleOptions strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}
}
