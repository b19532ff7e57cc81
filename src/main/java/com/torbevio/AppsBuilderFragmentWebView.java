/*
 * Shows the category option in a WebView, passing the fragment's resume, pause and view
 * destruction on to it.
 */
package com.torbevio;

import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web page: the option's url loaded (a path starting with / is on the server), or its text (base64 html) shown.
 */
public class AppsBuilderFragmentWebView extends AppsBuilderFragment {

	private WebView webView;

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		webView = new WebView(getActivity());
		return webView;
	}

	@Override
	protected void load() {
		JSONObject option = category.optJSONObject("option");
		// The view's options are set from the option before any content is loaded.
		Utilities.setWebViewOptions(getActivity(), getActivity(), webView, this, option);

		String url = option.optString("url");
		// A non-empty "url" takes precedence; "txt" is used only without one.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(serverUrl(url));
		} else {
			try {
				// "txt" holds base64-encoded UTF-8 HTML. A decode failure is only logged and the
				// page stays blank.
				String html = new String(Base64.decode(option.optString("txt"), Base64.DEFAULT), "UTF-8");
				// Uses the server as the base URL so relative links in the HTML resolve against
				// it.
				webView.loadDataWithBaseURL(app.getServer(), html, "text/html", "UTF-8", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The WebView is destroyed before the fragment's view goes.
		webView.destroy();
		super.onDestroyView();
	}
}
