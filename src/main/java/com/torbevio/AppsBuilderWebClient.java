package com.torbevio;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.webkit.WebViewClient;

// TODO: skeleton, completed by its issue.
public class AppsBuilderWebClient extends WebViewClient {
	public AppsBuilderWebClient(Activity a, Fragment fragment) {
	}
}
