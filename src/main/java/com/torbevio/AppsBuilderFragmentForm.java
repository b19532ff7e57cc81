/*
 * Builds a form from the "fields" array of the category option. Each entry gets a label and either
 * a media button (type "image" or "audio") or an EditText for any other type, and every input is
 * tagged with the field's name. Photo and audio picks come back through onActivityResult, which
 * stores each file's path and name in two maps keyed by the field recorded when its button was
 * tapped. send checks the required fields and collects the text values. It then posts them with
 * the media maps through HttpMultipartRequest on a worker thread, and shows the answer as a
 * message or, for a feed filter, as a feed page that replaces this one.
 */
package com.torbevio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbevio.AppsBuilderApplication.DownloadData;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torbevio.Other.AudioRecorder;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form: its fields from the option's "fields", sent with HttpMultipartRequest to the form's path,
 * or, as a feed filter, to the feed conversion, whose answer the feed page shows.
 */
public class AppsBuilderFragmentForm extends AppsBuilderFragment {

	/**
	 * Request codes that onActivityResult accepts; a result with any other code is ignored there.
	 */
	static final int REQUEST_IMAGE = 69;
	private static final int REQUEST_AUDIO = 70;

	private LinearLayout fields;
	/**
	 * Maps a field name to the local path of its picked photo or recording; mediaNames maps the
	 * same key to the bare file name. Picking again for a field replaces the earlier entry.
	 */
	private HashMap<String, String> media = new HashMap<String, String>();
	private HashMap<String, String> mediaNames = new HashMap<String, String>();
	/**
	 * Field whose media button was tapped last. Only one pick is pending at a time, so a result is
	 * always credited to the most recent button.
	 */
	private String pendingField;
	/**
	 * File name handed to the chooser, kept so the photo's path can be rebuilt when the result
	 * carries no Uri.
	 */
	private String pendingPhoto;

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.form, container, false);
		fields = (LinearLayout) view.findViewById(R.id.form_fields);
		view.findViewById(R.id.form_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return view;
	}

	@Override
	protected void load() {
		// Requires an "option" object in the category; a missing "fields" array just yields an
		// empty form.
		JSONArray list = category.optJSONObject("option").optJSONArray("fields");
		for (int i = 0; list != null && i < list.length(); i++) {
			final JSONObject field = list.optJSONObject(i);
			final String name = field.optString("name");
			// Type defaults to "text", and any type not handled below becomes a plain EditText.
			String type = field.optString("type", "text");

			TextView label = new TextView(getActivity());
			label.setText(field.optString("label", name));
			fields.addView(label);

			View input;
			if (type.equals("image") || type.equals("audio")) {
				final boolean image = type.equals("image");
				Button button = new Button(getActivity());
				button.setText(image ? "Choose a photo" : "Record audio");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pendingField = name;
						if (image) {
							// The timestamp keeps names apart between picks, e.g. field "photo"
							// gives "photo_<millis>.jpg".
							pendingPhoto = name + "_" + System.currentTimeMillis() + ".jpg";
							Utilities.showFileChooser(getActivity(), AppsBuilderFragmentForm.this, pendingPhoto);
						} else {
							startActivityForResult(new Intent(getActivity(), AudioRecorder.class), REQUEST_AUDIO);
						}
					}
				});
				input = button;
			} else {
				EditText text = new EditText(getActivity());
				if (type.equals("email"))
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				else if (type.equals("textarea"))
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				input = text;
			}
			// The tag is the only link between a view and its field: send and onActivityResult
			// look inputs up by name. With duplicate names, findViewWithTag finds only the first.
			input.setTag(name);
			fields.addView(input);
		}
		// The form is built synchronously, so the loading indicator can go right away.
		hideLoading();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Drops cancelled results, results with no pending field, and requests this form did not
		// start.
		if (resultCode != Activity.RESULT_OK || pendingField == null || (requestCode != REQUEST_IMAGE && requestCode != REQUEST_AUDIO))
			return;

		String path = null;
		// A returned Uri wins. Without one, only an image falls back to <external storage>/<app
		// name>/images/<pendingPhoto>; audio with no Uri leaves path null and is dropped.
		if (data != null && data.getData() != null)
			path = getPath(data.getData());
		else if (requestCode == REQUEST_IMAGE)
			path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/images/" + pendingPhoto;
		if (path == null)
			return;

		// E.g. ".../images/photo_123.jpg" stores the full path and puts "photo_123.jpg" on the
		// button as its label.
		String fileName = new File(path).getName();
		media.put(pendingField, path);
		mediaNames.put(pendingField, fileName);
		((Button) fields.findViewWithTag(pendingField)).setText(fileName);
	}

	/**
	 * A file: Uri yields its path directly. Other Uris are queried for the MediaStore DATA column,
	 * and the result is null when there is no cursor or no row.
	 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor c = getActivity().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				path = c.getString(0);
			c.close();
		}
		return path;
	}

	private void send() {
		final Activity a = getActivity();
		JSONArray list = category.optJSONObject("option").optJSONArray("fields");
		final JSONObject formDatas = new JSONObject();
		try {
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject field = list.optJSONObject(i);
				String name = field.optString("name");
				View input = fields.findViewWithTag(name);
				// A text field gives its trimmed text. A media button gives the stored path, or
				// null if nothing was picked, so a required media field needs a pick.
				String value = input instanceof EditText ? ((EditText) input).getText().toString().trim() : media.get(name);

				// Stops at the first required field left empty and names it by its label, or by
				// its name when there is no label.
				if (field.optBoolean("required") && TextUtils.isEmpty(value)) {
					app.getAbMessageBar(a, false).show("Please fill in: " + field.optString("label", name), "OK", -1);
					return;
				}
				// Only text values go into formDatas; files travel separately in the media maps.
				if (input instanceof EditText)
					formDatas.put(name, value);
			}
		} catch (Exception e) {
			// A JSONException from put is only logged, and sending goes on with what was
			// collected.
			e.printStackTrace();
		}
		Utilities.hideSoftwareKeyboard(a);

		// The "addform" argument selects the option's "addform" id instead of "form". The
		// "feedFilter" argument decides how a good answer is shown.
		final boolean feedFilter = getArguments().getBoolean("feedFilter", false);
		JSONObject option = category.optJSONObject("option");
		String formId = getArguments().getBoolean("addform", false) ? option.optString("addform") : option.optString("form");
		final HttpMultipartRequest request = new HttpMultipartRequest(a, formDatas, media, mediaNames, category, feedFilter, formId);

		// The send runs off the UI thread, and its answer is brought back with runOnUiThread
		// before any view is touched.
		new Thread(new Runnable() {
			@Override
			public void run() {
				request.executeSend(new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData data) {
						JSONObject answer = null;
						try {
							// An answer that does not parse as JSON leaves answer null, which is
							// reported below as a failure.
							answer = new JSONObject(data._result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						final JSONObject result = answer;
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The send fails when there is no answer or the answer has
								// "error": true. Otherwise a feed filter shows the returned feed,
								// and a plain form only thanks the user.
								if (result == null || result.optBoolean("error", false))
									app.getAbMessageBar(a, false).show("The form could not be sent.", "OK", -1);
								else if (feedFilter)
									showFeed(result);
								else
									app.getAbMessageBar(a, false).show("Sent, thank you.", "OK", -1);
							}
						});
					}
				});
			}
		}).start();
	}

	/**
	 * Shows the feed that the filter answered with the feed page, by tag.
	 */
	private void showFeed(JSONObject feed) {
		// The fragment may have been detached while the request was running.
		if (getActivity() == null)
			return;
		// The feed page gets a copy of this page's arguments plus the tag under which setNextFeed
		// stored the feed.
		Bundle args = new Bundle(getArguments());
		args.putString("feedTag", app.setNextFeed(getActivity(), feed));
		Fragment fragment = Fragment.instantiate(getActivity(), AppsBuilderFragmentFeed.class.getName(), args);
		// Replaces this page in its container and adds it to the back stack, so Back returns to
		// the filter form.
		getFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(null).commit();
	}
}
