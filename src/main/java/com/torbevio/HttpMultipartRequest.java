/*
 * Builds a multipart POST for the app's server with loopj RequestParams and sends it with
 * SyncHttpClient. One constructor takes ready-made params and a URL. The other picks the feed
 * converter or form generator URL and assembles fields from form data, media file paths and, for
 * feeds, category settings. executeSend hands the response body to the listener, or an error JSON
 * on failure.
 */
package com.torbevio;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.torbevio.AppsBuilderApplication.DownloadData;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartRequest {
	private final String LOG_TAG = "HttpMultipartRequest";
	private Activity activity = null;
	private String sUrl = null;
	private RequestParams fileParams = null;
	
	@SuppressWarnings("deprecation")
	public HttpMultipartRequest(Activity activity, RequestParams fileParams, final String s_url) {
		this.activity = activity;
		this.fileParams = fileParams;
		this.sUrl = s_url;
	}
	
	public HttpMultipartRequest(Activity activity, JSONObject formDatas, HashMap<String, String> media, HashMap<String, String> mediaNames, JSONObject category,
			boolean isFeedFilter, String formId) {
		this.activity = activity;
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Feed filtering posts to get_feed_converter. Forms post to post_form_generator with
		// formId appended.
		if (isFeedFilter) {
			sUrl = app.getServer() + activity.getString(R.string.get_feed_converter);
		} else {
			sUrl = app.getServer() + (activity.getString(R.string.post_form_generator)) + formId;
		}
		HashMap<String, String> datas = new HashMap<String, String>();

		if (isFeedFilter) {
			JSONObject option = category.optJSONObject("option");
			String pid = "";
			// A page_id on the category takes precedence over option.pid. An empty result is left
			// out of the fields.
			if (category.has("page_id")) {
				pid = category.optString("page_id");
			} else {
				pid = option.optString("pid", "");
			}
			if (!TextUtils.isEmpty(pid)) {
				datas.put("pid", pid);
			}

			// Without an option url, the constructor ends here, before prepareSend, so no fields
			// at all, not even formdatas, go into the request params.
			if (TextUtils.isEmpty(option.optString("url"))) {
				return;
			}
			datas.put("id", String.valueOf(AppsBuilderApplication.getAppId()));
			try {
				String feedUrl = option.getString("url");
				// A leading slash marks a server-relative path: "/feeds/a" becomes getServer() +
				// "/feeds/a" before it is encoded.
				if (feedUrl.startsWith("/")) {
					feedUrl = app.getServer() + feedUrl;
				}
				datas.put("url", Uri.encode(feedUrl));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		datas.put("formdatas", formDatas.toString());
		prepareSend(media, datas);
	}

	private void prepareSend(final HashMap<String, String> media, final HashMap<String, String> params) {
		fileParams = new RequestParams();
		for (String key : media.keySet()) {
			String value = media.get(key);
			File myFile = new File(value);
			// A path whose file cannot be opened throws FileNotFoundException and is skipped, so
			// the request is sent without that file.
			try {
				fileParams.put(key, myFile);
			} catch (FileNotFoundException e1) {
			}
		}
		for (String key : params.keySet()) {
			String value = params.get(key);
			fileParams.put(key, value);
		}
	}

	public InputStream executeSend(final OnAsyncDownloadCompleteListener listener) {
		// SyncHttpClient runs the request on the calling thread, so executeSend blocks until the
		// listener has been called. It allows up to 3 retries with a 30000 ms timeout.
		SyncHttpClient client = new SyncHttpClient();
		client.setMaxRetriesAndTimeout(3, 30000);
		client.setEnableRedirects(true);
		HashMap<String, String> headers = Utilities.getGenericAppsBuilderHeaders(activity, false);
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			// Headers with an empty name or value are not sent.
			if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue()))
				continue;
			client.addHeader(entry.getKey(), entry.getValue());
		}
		client.setUserAgent(System.getProperty("http.agent"));
		client.post(sUrl, fileParams, new AsyncHttpResponseHandler() {
			DownloadData result = new DownloadData();

			@Override
			public void onSuccess(int status_code, Header[] headers, byte[] _response) {
				result._result = new String(_response);
				listener.onAsyncDownloadComplete(result);
			}

			@Override
			public void onFailure(int status_code, Header[] headers, byte[] errorResponse, Throwable e) {
				// On failure the listener receives {"error":true}, so it always gets a string to
				// parse.
				result._result = "{\"error\":true}";
				listener.onAsyncDownloadComplete(result);
			}
		});
		return null;
	}
}
