// Stand-in for Radius Networks' Android iBeacon library RangeNotifier: receives the beacons in range of a ranged region.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
