/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * and android-maps-utils 0.3.4 call.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. When southwest.longitude is greater than northeast.longitude
 * the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * A southwest latitude above the northeast one is taken without complaint, and there is no
	 * equals, while Play services' LatLngBounds throws IllegalArgumentException for such corners
	 * and compares bounds by their corners.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	private static boolean containsLongitude(double west, double east, double lng) {
		if (west <= east)
			return lng >= west && lng <= east;
		return lng >= west || lng <= east;
	}

	/** The middle latitude and the middle longitude (across the 180th meridian if it is crossed). */
	public LatLng getCenter() {
		double east = northeast.longitude;
		if (southwest.longitude > east)
			east += 360.0;
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0,
				(southwest.longitude + east) / 2.0);
	}

	/** Grows the smallest rectangle holding every included point. */
	public static final class Builder {

		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.NaN;
		private double mEast = Double.NaN;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(mWest)) {
				mWest = lng;
				mEast = lng;
			} else if (!containsLongitude(mWest, mEast, lng)) {
				// Extends the side that needs the shorter way round.
				double westward = (mWest - lng + 360.0) % 360.0;
				double eastward = (lng - mEast + 360.0) % 360.0;
				if (westward < eastward)
					mWest = lng;
				else
					mEast = lng;
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(mWest))
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
