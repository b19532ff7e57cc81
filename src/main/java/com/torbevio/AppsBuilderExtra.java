/*
 * Follows the device location in two ways. The first asks every enabled provider except the
 * passive one for updates, and on GPS fixes records how far the GPS time is from the device clock.
 * The second builds a Play services location client, keeps it in a static field of
 * AppsBuilderApplication and connects it.
 */
package com.torbevio;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Retrieves the user's location.
 */
public class AppsBuilderExtra {

	/**
	 * Difference between the GPS clock and the device clock, in milliseconds.
	 */
	public static long gpsTimeDifference = 0;

	/**
	 * Asks the location manager for updates when the application uses the GPS.
	 * 
	 * @param activity
	 * @param app
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		// Does nothing unless the application has GPS turned on.
		if (!app.getGpsEnabled())
			return;

		try {
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Only GPS fixes count; a fix stamped 1500 ms after the device's current time
					// gives 1500, and a negative value means the device clock is ahead.
					if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
						gpsTimeDifference = location.getTime() - System.currentTimeMillis();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onProviderDisabled(String provider) {}
			};

			// getProviders(true) lists only enabled providers; each one but the passive provider
			// sends updates at most every 60000 ms and every 50 metres, all to the same listener.
			for (String provider : locationManager.getProviders(true)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
					locationManager.requestLocationUpdates(provider, 60000, 50, listener);
			}
		} catch (Exception e) {
			// Any failure, such as a missing location permission, is printed and the method
			// returns without updates.
			e.printStackTrace();
		}
	}

	/**
	 * Creates the Google Services location client.
	 * 
	 * @param context
	 */
	public void setUserLocationRetrieve(Context context) {
		// The callbacks do nothing; the client is stored in the application's static field, where
		// other code reads it.
		AppsBuilderApplication.mLocationClient = new LocationClient(context, new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {}

			@Override
			public void onDisconnected() {}
		}, new GooglePlayServicesClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {}
		});
		// connect starts the connection asynchronously, so the client is not ready when this
		// method returns.
		AppsBuilderApplication.mLocationClient.connect();
	}
}
