/*
 * Shows the feed of the category option as a three-column grid of thumbnails, each taken from an
 * item's "img". load fetches the feed with getFeed, swaps in its "items" array and tells the
 * adapter to redraw, so the grid stays empty until the answer arrives. A tap calls open. When the
 * fragment's "itype" argument is "pdf", open hands the item's "url" to a PDF viewer. Otherwise it
 * shows the image in a full-screen dialog whose button saves it to the device gallery.
 */
package com.torbevio;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feed's images in a grid; a tap shows one full, which can be saved in the device's gallery.
 * For itype pdf a tap hands the item's document to the system viewer.
 */
public class AppsBuilderFragmentGallery extends AppsBuilderFragment {

	private GridView grid;
	/**
	 * Starts empty, so the adapter reports zero cells before load answers.
	 */
	private JSONArray items = new JSONArray();

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		grid = new GridView(getActivity());
		grid.setNumColumns(3);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.length();
			}

			@Override
			public Object getItem(int position) {
				return items.optJSONObject(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every cell is created here as a NetworkImageView, so a recycled convertView can
				// be cast back safely.
				NetworkImageView image = convertView != null ? (NetworkImageView) convertView : new NetworkImageView(getActivity());
				// Cells fill their column's width at a fixed 120dp height, converted to pixels for
				// the current screen density; CENTER_CROP fills them without distortion.
				image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utilities.getPixelsFromDips(getActivity(), 120)));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Utilities.setImageView(getActivity(), image, items.optJSONObject(position).optString("img"));
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(items.optJSONObject(position));
			}
		});
		return grid;
	}

	@Override
	protected void load() {
		getFeed(category.optJSONObject("option"), new OnAsyncJSONDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(JSONObject feed) {
				hideLoading();
				// A null feed, or one without "items", keeps the current list; the grid is redrawn
				// either way.
				if (feed != null && feed.optJSONArray("items") != null)
					items = feed.optJSONArray("items");
				((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	private void open(final JSONObject item) {
		// For a PDF, the item's "url" is resolved through serverUrl and opened with MIME type
		// application/pdf instead of the image dialog.
		if ("pdf".equals(getArguments().getString("itype"))) {
			String url = item.optString("url");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(serverUrl(url)), "application/pdf");
			startActivity(intent);
			return;
		}

		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.gallery_image);
		Utilities.setImageView(getActivity(), (NetworkImageView) dialog.findViewById(R.id.image), item.optString("img"));
		dialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves under the item's "nome" and "descrizione". A null Uri back means the save
				// failed, and the toast reports it.
				Uri uri = Utilities.retrieveBitmapPathAndCreateMediaInGallery(getActivity(), item.optString("nome"), item.optString("descrizione"), item.optString("img"));
				Toast.makeText(getActivity(), uri != null ? "Saved in the gallery" : "Not saved", Toast.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}
}
