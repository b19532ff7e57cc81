// Stand-in for Radius Networks' Android iBeacon library IBeaconManager: no radio scanning here.
// Availability is read from the framework Bluetooth adapter; the beacons in range are those a test
// sets with setBeaconsInRange; ranging hands them (those matching the region) to the RangeNotifier
// on the main looper, when ranging starts and whenever a test sets the beacons in range again.
package com.radiusnetworks.ibeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IBeaconManager {
	private static IBeaconManager instance;
	private static final List<IBeacon> beaconsInRange = new ArrayList<IBeacon>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
	private final List<Region> rangedRegions = new ArrayList<Region>();
	private RangeNotifier rangeNotifier;

	private IBeaconManager() {
	}

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null)
			instance = new IBeaconManager();
		return instance;
	}

	/**
	 * Test hook: the beacons in range from now on (none until a test sets them). The regions being
	 * ranged are told at once.
	 */
	public static void setBeaconsInRange(Collection<IBeacon> beacons) {
		IBeaconManager manager;
		synchronized (IBeaconManager.class) {
			beaconsInRange.clear();
			if (beacons != null)
				beaconsInRange.addAll(beacons);
			manager = instance;
		}
		if (manager != null)
			manager.rangeAll();
	}

	/** Whether Bluetooth is on; throws BleNotAvailableException when the device has no Bluetooth adapter. */
	public boolean checkAvailability() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new BleNotAvailableException("Bluetooth not available on this device");
		return adapter.isEnabled();
	}

	public void bind(final IBeaconConsumer consumer) {
		synchronized (this) {
			if (consumers.contains(consumer))
				return;
			consumers.add(consumer);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean bound;
				synchronized (IBeaconManager.this) {
					bound = consumers.contains(consumer);
				}
				if (bound)
					consumer.onIBeaconServiceConnect();
			}
		});
	}

	public synchronized void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty())
			rangedRegions.clear();
	}

	public synchronized void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void startRangingBeaconsInRegion(Region region) {
		synchronized (this) {
			if (!rangedRegions.contains(region))
				rangedRegions.add(region);
		}
		range(region);
	}

	public synchronized void stopRangingBeaconsInRegion(Region region) {
		rangedRegions.remove(region);
	}

	private void rangeAll() {
		List<Region> regions;
		synchronized (this) {
			regions = new ArrayList<Region>(rangedRegions);
		}
		for (Region region : regions)
			range(region);
	}

	private void range(final Region region) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				RangeNotifier notifier;
				List<IBeacon> inRegion = new ArrayList<IBeacon>();
				synchronized (IBeaconManager.this) {
					if (!rangedRegions.contains(region))
						return;
					notifier = rangeNotifier;
				}
				synchronized (IBeaconManager.class) {
					for (IBeacon b : beaconsInRange)
						if (region.matchesIBeacon(b))
							inRegion.add(b);
				}
				if (notifier != null)
					notifier.didRangeBeaconsInRegion(inRegion, region);
			}
		});
	}
}
