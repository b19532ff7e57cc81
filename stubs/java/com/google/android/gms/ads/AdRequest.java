// Stand-in for Google Mobile Ads' AdRequest: no ad network here; a request only carries its location.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	private final Location location;

	private AdRequest(Builder builder) {
		location = builder.location;
	}

	public static class Builder {
		private Location location;

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
