/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator projection of one camera position onto a map view of one size, from
 * GoogleMap.getProjection. It does not change afterwards, so other threads may use it.
 */
public final class Projection {

	private static final double TILE_SIZE_DP = 256.0;
	private static final double EARTH_RADIUS_METERS = 6378137.0;

	private final double mCenterX;
	private final double mCenterY;
	private final double mWorldSize;
	private final int mWidth;
	private final int mHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		mCenterX = x(camera.target.longitude);
		mCenterY = y(camera.target.latitude);
		mWorldSize = worldSize(camera.zoom, density);
		mWidth = width;
		mHeight = height;
	}

	/** Width of the whole world in pixels at the zoom. */
	static double worldSize(float zoom, float density) {
		return TILE_SIZE_DP * density * Math.pow(2, zoom);
	}

	/** Longitude to the world's width fraction, 0 at -180 to 1 at 180. */
	static double x(double longitude) {
		return longitude / 360.0 + 0.5;
	}

	/** Latitude to the world's height fraction, 0 at the top to 1 at the bottom. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return Math.max(0.0, Math.min(1.0, y));
	}

	static LatLng toLatLng(double x, double y) {
		y = Math.max(0.0, Math.min(1.0, y));
		double latitude = 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
		return new LatLng(latitude, (x - 0.5) * 360.0);
	}

	public Point toScreenLocation(LatLng location) {
		double dx = x(location.longitude) - mCenterX;
		dx -= Math.floor(dx + 0.5); // the nearest copy of the world
		double dy = y(location.latitude) - mCenterY;
		return new Point((int) Math.round(mWidth / 2.0 + dx * mWorldSize),
				(int) Math.round(mHeight / 2.0 + dy * mWorldSize));
	}

	public LatLng fromScreenLocation(Point point) {
		return toLatLng(mCenterX + (point.x - mWidth / 2.0) / mWorldSize,
				mCenterY + (point.y - mHeight / 2.0) / mWorldSize);
	}

	/**
	 * This stub builds the region from bounds alone, while the library's VisibleRegion also gives
	 * the four corner points, which differ from the bounds once the map is tilted.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreenLocation(new Point(0, mHeight));
		LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
		if (mWidth >= mWorldSize) {
			// The view is wider than the world: every longitude is in sight.
			southwest = new LatLng(southwest.latitude, -180.0);
			northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
		}
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	/** Metres on the ground per pixel at the latitude. */
	double metersPerPixel(double latitude) {
		return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_METERS / mWorldSize;
	}
}
