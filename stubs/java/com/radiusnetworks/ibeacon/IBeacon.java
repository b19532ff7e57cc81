// Stand-in for Radius Networks' Android iBeacon library IBeacon: a beacon in range, known by its
// proximity UUID, major and minor. Beacons here are made by tests (see IBeaconManager.setBeaconsInRange).
package com.radiusnetworks.ibeacon;

public class IBeacon {
	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 3;

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final double accuracy;

	/** For tests: a beacon one metre away (near). */
	public IBeacon(String proximityUuid, int major, int minor) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.accuracy = 1.0;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	/** The distance in metres. */
	public double getAccuracy() {
		return accuracy;
	}

	public int getProximity() {
		if (accuracy < 0)
			return PROXIMITY_UNKNOWN;
		if (accuracy < 0.5)
			return PROXIMITY_IMMEDIATE;
		if (accuracy <= 4.0)
			return PROXIMITY_NEAR;
		return PROXIMITY_FAR;
	}
}
