/*
 * Builds a vertical list of up to three tappable texts from the category's option: phone, email
 * and address. Each is skipped when empty, and each launches its intent through the base class's
 * startActivity.
 */
package com.torbevio;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The contact fields of the category's option: the phone opens the dialler, the email a mail, the address a map.
 */
public class AppsBuilderFragmentContact extends AppsBuilderFragment {

	private LinearLayout list;

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		return list;
	}

	@Override
	protected void load() {
		JSONObject option = category.optJSONObject("option");
		// A missing key reads as an empty string.
		String phone = option.optString("phone");
		String email = option.optString("email");
		String address = option.optString("address");
		addField(phone, Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		addField(email, Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		// The address is encoded into a map search, so "1 Main St" gives
		// "geo:0,0?q=1%20Main%20St".
		addField(address, Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
		hideLoading();
	}

	private void addField(String value, final String action, final Uri uri) {
		// Empty values add no view, so the uris built for missing fields are never used.
		if (TextUtils.isEmpty(value))
			return;
		TextView text = new TextView(getActivity());
		// 16 dp is converted to pixels and applied on every side.
		int padding = Utilities.getPixelsFromDips(getActivity(), 16);
		text.setPadding(padding, padding, padding, padding);
		text.setText(value);
		Utilities.setFont(getActivity(), text, "text", false, false);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The base startActivity shows a message when no application takes the intent.
				startActivity(new Intent(action, uri));
			}
		});
		list.addView(text);
	}
}
