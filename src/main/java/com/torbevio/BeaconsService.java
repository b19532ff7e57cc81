/*
 * Background service that ranges beacons. onStartCommand binds to the beacon manager when it is
 * available, or else posts a notification. Once bound, onIBeaconServiceConnect installs a range
 * notifier and starts ranging over all beacons. Each ranging pass looks up every beacon in
 * DBAdapter by UUID, major and minor. For an available one it posts a notification with its
 * message and marks it shown with its timeout.
 */
package com.torbevio;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;

/**
 * Ranges the beacons: for one in range that the database finds available, notifies its message and
 * puts it off for its timeout. Without Bluetooth it notifies that Bluetooth is needed.
 */
public class BeaconsService extends Service implements IBeaconConsumer {

	private IBeaconManager iBeaconManager;

	@Override
	public void onCreate() {
		super.onCreate();
		iBeaconManager = IBeaconManager.getInstanceForApplication(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean available = false;
		try {
			// A RuntimeException from the availability check is treated as beacons not being
			// available.
			available = iBeaconManager.checkAvailability();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		// Binding leads to onIBeaconServiceConnect; without availability, only a notification is
		// posted.
		if (available)
			iBeaconManager.bind(this);
		else
			Utilities.generateIbeaconsAreaNotification(this);
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onIBeaconServiceConnect() {
		iBeaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
				// Each ranging pass opens its own database connection and closes it at the end.
				DBAdapter db = new DBAdapter(BeaconsService.this);
				db.open();
				for (IBeacon iBeacon : iBeacons) {
					Cursor c = db.getBeaconAvailable(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor());
					if (c.moveToFirst()) {
						int id = c.getInt(c.getColumnIndex(DBAdapter.KEY_ID));
						Cursor details = db.getBeaconDetails(id);
						if (details.moveToFirst()) {
							Bundle datas = new Bundle();
							datas.putInt(DBAdapter.KEY_ID, id);
							Utilities.generateIbeaconsNotification(BeaconsService.this, details.getString(details.getColumnIndex(DBAdapter.KEY_MESSAGE)), datas);
							// Marks the beacon as shown with its row's KEY_TIMEOUT, so the
							// availability query can skip it while the timeout lasts.
							db.setBeaconShowed(id, c.getInt(c.getColumnIndex(DBAdapter.KEY_TIMEOUT)));
						}
						details.close();
					}
					c.close();
				}
				db.close();
			}
		});
		// Null UUID, major and minor make the region match every beacon.
		iBeaconManager.startRangingBeaconsInRegion(new Region("com.torbevio.beacons", null, null, null));
	}

	@Override
	public void onDestroy() {
		iBeaconManager.unBind(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service only runs after being started.
		return null;
	}
}
