/*
 * Downloads the category's feed, lists its items with the category adapter and plays a tapped
 * item's url on the application's MediaPlayer. A new track therefore replaces the one already
 * playing.
 */
package com.torbevio;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;

import org.json.JSONObject;

/**
 * The feed's tracks: a tap plays one on the application's shared player, stop stops it.
 */
public class AppsBuilderFragmentAudio extends AppsBuilderFragment {

	private ListView list;

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.audio, container, false);
		list = (ListView) view.findViewById(R.id.list);
		view.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset stops playback and drops the source.
				app.getMediaPlayer().reset();
			}
		});
		return view;
	}

	@Override
	protected void load() {
		getFeed(category.optJSONObject("option"), new OnAsyncJSONDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(JSONObject feed) {
				// Without a feed nothing is shown.
				if (feed != null)
					show(feed);
			}
		});
	}

	private void show(JSONObject feed) {
		hideLoading();
		// A missing "items" array becomes an empty list in the adapter.
		list.setAdapter(new AppsBuilderAdapter(getActivity(), R.layout.griditem, feed.optJSONArray("items"), null, false, true, false));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(((JSONObject) parent.getItemAtPosition(position)).optString("url"));
			}
		});
	}

	private void play(String url) {
		MediaPlayer player = app.getMediaPlayer();
		try {
			// The player may still hold an earlier track; reset returns it to the idle state that
			// setDataSource needs.
			player.reset();
			// A relative path is joined to the server.
			player.setDataSource(serverUrl(url));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Prepares in the background; onPrepared starts playback once the player is ready.
			player.prepareAsync();
		} catch (Exception e) {
			// A failure is printed and the tap plays nothing.
			e.printStackTrace();
		}
	}
}
