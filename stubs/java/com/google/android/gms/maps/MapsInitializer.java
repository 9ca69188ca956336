/*
 * Stand-in for Google Play services' maps, written for this project: only the members the app
 * calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	/**
	 * Nothing to set up here: the maps are drawn by the app's own views, and marker images given by
	 * resource id are decoded with the resources of the map that shows them.
	 */
	public static void initialize(Context context) {
	}
}
