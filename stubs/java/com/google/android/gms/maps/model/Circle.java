/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

/** A circle of a GoogleMap, drawn by a view of the MapView. */
public final class Circle {

	private final View mView;
	private LatLng mCenter;
	/**
	 * Radius, colours and stroke width are fixed once the circle is made, while Play services'
	 * Circle has a setter for each of them.
	 */
	private final double mRadius;
	private final int mFillColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	/** Made by GoogleMap.addCircle, with the view that draws the circle. */
	public Circle(CircleOptions options, View view) {
		mView = view;
		mCenter = options.getCenter();
		mRadius = options.getRadius();
		mFillColor = options.getFillColor();
		mStrokeColor = options.getStrokeColor();
		mStrokeWidth = options.getStrokeWidth();
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public void setCenter(LatLng center) {
		mCenter = center;
		mView.invalidate();
	}

	/** In metres. */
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

	public void remove() {
		if (mView.getParent() != null)
			((ViewGroup) mView.getParent()).removeView(mView);
	}
}
