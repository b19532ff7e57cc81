package com.torbevio;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebChromeClient;

// TODO: skeleton, completed by its issue.
public class AppsBuilderWebChromeClient extends WebChromeClient {
	public AppsBuilderWebChromeClient(Activity a, Fragment fragment) {
	}
}
