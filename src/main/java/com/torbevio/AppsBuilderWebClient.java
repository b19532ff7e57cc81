/*
 * Handles link clicks in the app's pages and hides the fragment's loading indicator once a page
 * finishes. tel: opens the dialer, while mailto: and sms: go to ACTION_SENDTO. When no app can
 * take such a link, a message bar says so. Every other URL returns false and loads in the WebView.
 */
package com.torbevio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The pages' web client: tel, mailto and sms links go to the system, the others stay in the view.
 */
public class AppsBuilderWebClient extends WebViewClient {

	private Activity a;
	private Fragment fragment;

	public AppsBuilderWebClient(Activity a, Fragment fragment) {
		this.a = a;
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			if (url.startsWith("tel:")) {
				// ACTION_DIAL only fills in the number in the dialer; the user still places the
				// call.
				a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				return true;
			}
			if (url.startsWith("mailto:") || url.startsWith("sms:")) {
				a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				return true;
			}
		} catch (ActivityNotFoundException e) {
			((AppsBuilderApplication) a.getApplication()).getAbMessageBar(a, false).show("No application can open this.", "OK", -1);
			// Returning true here too stops the WebView from trying to load a scheme it cannot
			// show.
			return true;
		}
		// false lets the WebView load the URL itself.
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (fragment instanceof AppsBuilderFragment)
			((AppsBuilderFragment) fragment).hideLoading();
	}
}
