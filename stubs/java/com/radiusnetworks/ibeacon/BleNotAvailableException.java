// Stand-in for Radius Networks' Android iBeacon library BleNotAvailableException: thrown by
// IBeaconManager.checkAvailability() when the device has no Bluetooth adapter.
package com.radiusnetworks.ibeacon;

public class BleNotAvailableException extends RuntimeException {
	public BleNotAvailableException(String message) {
		super(message);
	}
}
