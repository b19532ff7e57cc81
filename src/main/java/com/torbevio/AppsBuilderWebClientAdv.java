package com.torbevio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web ad's client: a click on the ad opens outside, in the system's viewer.
 */
public class AppsBuilderWebClientAdv extends WebViewClient {

	private Activity a;

	public AppsBuilderWebClientAdv(Activity a) {
		this.a = a;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Every navigation the ad starts opens outside, and returning true keeps the ad view on
		// its page.
		Utilities.startActivity(a, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), false, false);
		return true;
	}
}
