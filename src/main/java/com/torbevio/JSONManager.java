package com.torbevio;

import android.app.Activity;

import com.torbevio.AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener;
import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Loads the application's definition from the server, cached on disk by {@link Utilities#getData}.
 */
public class JSONManager {

	/**
	 * Loads the definition of an application and hands it to the listener (null when it could not be had).
	 */
	public static void getAppJSON(Activity a, int appId, OnAsyncJSONDownloadCompleteListener listener) {
		// The app id is formatted into the get_app resource, and the download is kept under
		// directory "json".
		getJSON(a, null, String.format(a.getString(R.string.get_app), appId), null, "json", listener);
	}

	/**
	 * Downloads the JSON of url (through realUrl when not null) with {@link Utilities#getData} and hands it
	 * to the listener (null when it could not be had). Blocks the calling thread until the download ends.
	 */
	public static void getJSON(Activity a, String realUrl, final String url, HashMap<String, String> datas, String directory,
			final OnAsyncJSONDownloadCompleteListener listener) {
		Utilities.getData(a, realUrl, new String[] { url }, datas, directory, new OnAsyncDownloadQueueCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue) {
				JSONObject json = null;
				try {
					// A missing queue entry or content that is not JSON throws. The listener then
					// gets null.
					json = new JSONObject(queue.getQueue().get(url).getContent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The listener is called exactly once, with the JSON or with null.
				listener.onAsyncDownloadComplete(json);
			}
		});
	}

	public static void getStyleAppPreviewJSON(Activity a, OnAsyncJSONDownloadCompleteListener listener) {
		// The app_id resource must be an integer string, or parseInt throws.
		getAppJSON(a, Integer.parseInt(a.getString(R.string.app_id)), listener);
	}
}
