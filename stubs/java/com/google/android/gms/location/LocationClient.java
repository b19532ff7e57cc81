// Stand-in for Google Play services' LocationClient: no Play services here, so it hands on to the
// framework LocationManager: the last location is the newest last known location of its enabled providers.
package com.google.android.gms.location;

import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {
	private final Context context;
	private final ConnectionCallbacks callbacks;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** Connected at once: onConnected is called on the main looper. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callbacks != null)
					callbacks.onConnected(null);
			}
		});
	}

	public Location getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime()))
				newest = l;
		}
		return newest;
	}
}
