// Stand-in for Radius Networks' Android iBeacon library Region: the beacons a ranging is for; a null
// proximity UUID, major or minor matches any. Regions are told apart by their unique id.
package com.radiusnetworks.ibeacon;

public class Region {
	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	boolean matchesIBeacon(IBeacon b) {
		return (proximityUuid == null || proximityUuid.equalsIgnoreCase(b.getProximityUuid()))
				&& (major == null || major.intValue() == b.getMajor())
				&& (minor == null || minor.intValue() == b.getMinor());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Region && (uniqueId == null ? ((Region) o).uniqueId == null : uniqueId.equals(((Region) o).uniqueId));
	}

	@Override
	public int hashCode() {
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}
}
