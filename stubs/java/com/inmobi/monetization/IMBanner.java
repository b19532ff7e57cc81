// Stand-in for InMobi's IMBanner: no ad network here; a plain empty view that loads nothing.
package com.inmobi.monetization;

import android.app.Activity;
import android.widget.FrameLayout;

public class IMBanner extends FrameLayout {
	public IMBanner(Activity activity, String appId, int slotSize) {
		super(activity);
	}

	/** Loads nothing: there is no ad network. */
	public void loadBanner() {
	}
}
