/*
 * Binds each JSON category to a row view, filling its title, description and thumbnail and hiding
 * any part that is empty. The grid constructor first runs the main constructor. It then sets the
 * GridView's column count from the digits in the layout name. getView reuses a recycled row when
 * it gets one, and styles it through Utilities with tablet colours or with fonts.
 */
package com.torbevio;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of a list or grid of categories: name, description and image.
 */
public class AppsBuilderAdapter extends BaseAdapter {

	private Activity a;
	private int layout;
	private JSONArray categories;
	private boolean home;

	public AppsBuilderAdapter(Activity a, int layout, JSONArray categories, JSONObject layoutOptions, boolean home, boolean list, boolean menu) {
		this.a = a;
		this.layout = layout;
		// A null array becomes an empty one, so getCount gives 0 and no row is ever asked for.
		this.categories = categories != null ? categories : new JSONArray();
		this.home = home;
	}

	/**
	 * A grid adapter: the view's columns are those that the layout names ("grid1", "grid2", ...).
	 */
	public AppsBuilderAdapter(Activity a, int layout, JSONArray categories, JSONObject layoutOptions, boolean home, AbsListView view, String sLayout) {
		this(a, layout, categories, layoutOptions, home, false, false);
		if (view instanceof GridView) {
			int columns = 1;
			try {
				// Keeps only the digits of the layout name, so "grid3" gives 3 columns; "grid"
				// leaves an empty string, which parseInt rejects, so the catch sets 2.
				columns = Integer.parseInt(sLayout.replaceAll("[^0-9]", ""));
			} catch (NumberFormatException e) {
				columns = 2;
			}
			((GridView) view).setNumColumns(columns);
		}
	}

	@Override
	public int getCount() {
		return categories.length();
	}

	@Override
	public Object getItem(int position) {
		return categories.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every part below is set again on each call, visibility included;
		// otherwise a row would keep the previous item's state.
		View view = convertView != null ? convertView : a.getLayoutInflater().inflate(layout, parent, false);
		JSONObject cat = categories.optJSONObject(position);

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView message = (TextView) view.findViewById(R.id.message);
		NetworkImageView thumb = (NetworkImageView) view.findViewById(R.id.thumb);

		// A "layoutoption" object that holds a "hideTitle" key blanks the title, whatever the
		// key's value.
		boolean hideTitle = cat.optJSONObject("layoutoption") != null && cat.optJSONObject("layoutoption").has("hideTitle");
		title.setText(hideTitle ? "" : cat.optString("nome"));
		message.setText(cat.optString("descrizione"));
		// An empty or missing description hides the message rather than leaving a blank line.
		message.setVisibility(TextUtils.isEmpty(cat.optString("descrizione")) ? View.GONE : View.VISIBLE);

		String img = cat.optString("img");
		thumb.setVisibility(TextUtils.isEmpty(img) ? View.GONE : View.VISIBLE);
		// The image is requested only when there is a url.
		if (!TextUtils.isEmpty(img))
			Utilities.setImageView(a, thumb, img);

		// Tablets take the title colour and cell background from the category and the home flag;
		// phones keep the layout's colours and get the title and text fonts instead.
		if (Utilities.isTablet(a)) {
			title.setTextColor(Utilities.getTabletTitleColor(a, home, cat));
			view.setBackgroundDrawable(Utilities.getTabletCellBgColor(a, home, cat));
		} else {
			Utilities.setFont(a, title, "title", false, false);
			Utilities.setFont(a, message, "text", false, false);
		}
		return view;
	}
}
