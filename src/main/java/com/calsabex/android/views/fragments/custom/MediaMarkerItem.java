/*
 * Holds a fixed map position and icon for one media marker: the cluster manager reads the position
 * through getPosition, and getIcon returns the icon the item was built with.
 */
package com.calsabex.android.views.fragments.custom;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.calsabex.android.model.TapaMapIcon;

/**
 * A media on the map: its position for the cluster manager and the generated icon it is drawn
 * with.
 */
public class MediaMarkerItem implements ClusterItem {

	private final LatLng mPosition;
	private final TapaMapIcon mIcon;

	public MediaMarkerItem(double lat, double lng, TapaMapIcon icon) {
		mPosition = new LatLng(lat, lng);
		mIcon = icon;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	public TapaMapIcon getIcon() {
		return mIcon;
	}
}
