// Stand-in for Radius Networks' Android iBeacon library IBeaconConsumer: what binds to the
// IBeaconManager (the app's beacons service); told when the manager is ready for ranging.
package com.radiusnetworks.ibeacon;

import android.content.Context;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();

	Context getApplicationContext();
}
