package com.torbevio;

import android.app.Activity;
import android.webkit.WebViewClient;

// TODO: skeleton, completed by its issue.
public class AppsBuilderWebClientAdv extends WebViewClient {
	public AppsBuilderWebClientAdv(Activity a) {
	}
}
