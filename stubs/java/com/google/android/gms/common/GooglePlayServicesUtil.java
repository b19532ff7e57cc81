// Stand-in for Google Play services' GooglePlayServicesUtil: there are no Play services on this
// device, so the app takes its location from the framework LocationManager.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
