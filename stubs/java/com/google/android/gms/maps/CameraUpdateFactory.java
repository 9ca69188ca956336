/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/** Centres on the point, keeping the zoom. */
	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int width, int height, float density) {
				return new CameraPosition(latLng, camera.zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int width, int height, float density) {
				return new CameraPosition(latLng, zoom);
			}
		};
	}

	/**
	 * Centres on the bounds with the greatest zoom at which they fit the map view less the padding
	 * (in pixels) on each side. The map view must be laid out.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition camera, int width, int height, float density) {
				if (width == 0 || height == 0)
					throw new IllegalStateException(
							"newLatLngBounds(bounds, padding) needs a laid out map view");
				double west = Projection.x(bounds.southwest.longitude);
				double east = Projection.x(bounds.northeast.longitude);
				if (east < west)
					east += 1.0; // across the 180th meridian
				double north = Projection.y(bounds.northeast.latitude);
				double south = Projection.y(bounds.southwest.latitude);
				// The largest world size, in pixels, at which the bounds still fit.
				double worldSize = Math.min(Math.max(1, width - 2 * padding) / (east - west),
						Math.max(1, height - 2 * padding) / (south - north));
				float zoom = (float) (Math.log(worldSize / Projection.worldSize(0, density)) / Math
						.log(2));
				return new CameraPosition(Projection.toLatLng((west + east) / 2, (north + south) / 2),
						zoom);
			}
		};
	}
}
