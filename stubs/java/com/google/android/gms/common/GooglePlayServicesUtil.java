/*
 * Stand-in for Google Play services, written for this project: only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/** Availability check: the maps of this stand-in are built into the app, so they are always there. */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// The real check can also return error codes, for example when Play services are missing
		// or out of date.
		return ConnectionResult.SUCCESS;
	}

	/** This stand-in never reports an error, so there is no error to resolve and no dialog. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
