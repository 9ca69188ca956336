/*
 * Stand-in for Google Play services, written for this project: only the members the app calls.
 */
package com.google.android.gms.common;

/** Result codes of the Play services availability check. */
public class ConnectionResult {

	/** Play services are present and usable. */
	public static final int SUCCESS = 0;
}
