/*
 * Builds an intent from the "itype" argument, launches it through the base class's startActivity
 * and pops itself, so the page never shows anything of its own.
 */
package com.torbevio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hands the "uri" argument to the system (sms with its body, tel, mail, else a view) and leaves the page.
 */
public class AppsBuilderFragmentActionView extends AppsBuilderFragment {

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		// No view of its own, so the base class adds nothing to the content.
		return null;
	}

	@Override
	protected void load() {
		Bundle args = getArguments();
		String uri = args.getString("uri", "");
		// Lowercased so "SMS" or "Tel" also match; a missing type falls through to the view
		// branch.
		String itype = args.getString("itype", "").toLowerCase();
		Intent intent;

		if (itype.equals("sms")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(withScheme(uri, "sms:")));
			intent.putExtra("sms_body", args.getString("sms_body"));
		} else if (itype.equals("tel")) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(withScheme(uri, "tel:")));
		} else if (itype.startsWith("mail")) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(withScheme(uri, "mailto:")));
		} else {
			// A path starting with "/" is joined to the app's server.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl(uri)));
		}
		startActivity(intent);
		// The base startActivity catches a missing handler, so the page is popped either way and
		// back never returns to this blank page.
		getFragmentManager().popBackStack();
	}

	/**
	 * Adds the scheme unless it is already there: "555" with "sms:" gives "sms:555", while
	 * "sms:555" stays as it is.
	 */
	private static String withScheme(String uri, String scheme) {
		return uri.startsWith(scheme) ? uri : scheme + uri;
	}
}
