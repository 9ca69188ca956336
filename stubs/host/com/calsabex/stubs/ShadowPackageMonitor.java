/*
 * Unlike the real PackageMonitor, which registers a receiver for package broadcasts, this shadow
 * registers nothing.
 */
package com.calsabex.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a piece of the host (Robolectric 4.18.1): its package manager has no
 * package-monitor callbacks, which the details' ShareActionProvider registers. Registering
 * here does nothing. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}
}
