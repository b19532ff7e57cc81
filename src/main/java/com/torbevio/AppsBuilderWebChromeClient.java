package com.torbevio;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The pages' chrome client: the page's loading indicator goes once the page has loaded.
 */
public class AppsBuilderWebChromeClient extends WebChromeClient {

	private Fragment fragment;

	public AppsBuilderWebChromeClient(Activity a, Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Only full progress hides the indicator, and only for an AppsBuilderFragment.
		if (newProgress == 100 && fragment instanceof AppsBuilderFragment)
			((AppsBuilderFragment) fragment).hideLoading();
	}
}
