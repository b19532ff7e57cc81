/*
 * Lists the placemarks of a KML file in a two-line list of name and description. load resolves the
 * option's "url" with serverUrl, downloads the file on a worker thread and parses it with
 * SaxXmlParser into MarkerData. It then hands the array to showMarkers on the UI thread. A tap on
 * a row opens a geo: URI for that marker's coordinates, labelled with its name.
 */
package com.torbevio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torbevio.AppsBuilderApplication.DownloadData;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.torbevio.Other.MarkerData;
import com.torbevio.Other.SaxXmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The markers of the KML at the option's url, listed with name and description; a tap opens geo: for it.
 */
public class AppsBuilderFragmentMap extends AppsBuilderFragment {

	private ListView list;

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		list = new ListView(getActivity());
		return list;
	}

	@Override
	protected void load() {
		final Activity a = getActivity();
		String url = category.optJSONObject("option").optString("url");
		// The option's "url" is resolved with serverUrl before the download.
		final String kmlUrl = serverUrl(url);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Utilities.getRemoteFile(a, kmlUrl, null, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData data) {
						// A null or empty download gives an empty array, so the parser never runs
						// on nothing and the list simply shows no rows.
						final MarkerData[] markers = data._result == null || data._result.length() == 0 ? new MarkerData[0]
								: new SaxXmlParser(data._result, a).getMarkerData();
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showMarkers(markers);
							}
						});
					}
				}, false);
			}
		}).start();
	}

	private void showMarkers(final MarkerData[] markers) {
		// The fragment may be gone by the time the download finishes.
		if (getActivity() == null)
			return;
		hideLoading();

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (MarkerData marker : markers) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("nome", marker.getNome());
			row.put("descrizione", marker.getDescrizione());
			rows.add(row);
		}
		// simple_list_item_2 shows "nome" in text1 and "descrizione" in text2.
		list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[] { "nome", "descrizione" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are built in array order, so a list position is also the marker's index.
				MarkerData marker = markers[position];
				String coords = marker.getLat() + "," + marker.getLng();
				// E.g. lat 45.1, lng 9.2, name "Town Hall" gives
				// "geo:45.1,9.2?q=45.1,9.2(Town%20Hall)", a pin labelled with the name.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords + "?q=" + coords + "(" + Uri.encode(marker.getNome()) + ")")));
			}
		});
	}
}
