/*
 * load takes the feed from one of three sources: a stored feed named by "feedTag", none when
 * "empty" is set, or else the converter download. show lists the feed's items. One BaseAdapter
 * fills the rows; the list uses it directly, and the slider's pager builds a fresh row per page
 * from it. A tap decodes the item's base64 html and plays a video found in it, or otherwise opens
 * the html as a page on the back stack. The Add menu, present when "addform" is set, opens the
 * form with this page's arguments.
 */
package com.torbevio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A feed: the option's url converted by the server (or the feed left under "feedTag"), its items listed
 * (or one a page for the slider); a tap plays the item's video or shows its html.
 */
public class AppsBuilderFragmentFeed extends AppsBuilderFragment {

	/**
	 * Menu id of the Add item.
	 */
	private static final int MENU_ADDFORM = 0x00FFFFF3;

	private ViewGroup container;
	/**
	 * Starts empty, so without a feed the list or pager shows nothing.
	 */
	private JSONArray items = new JSONArray();

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		this.container = container;
		// The Add menu appears only when "addform" is set.
		setHasOptionsMenu(getArguments().getBoolean("addform", false));
		return null;
	}

	@Override
	protected void load() {
		String tag = getArguments().getString("feedTag");
		if (tag != null) {
			// A feed the application already holds under this tag is shown without downloading.
			show(app.getFeed(getActivity(), tag));
		} else if (getArguments().getBoolean("empty", false)) {
			show(null);
		} else {
			getFeed(category.optJSONObject("option"), new OnAsyncJSONDownloadCompleteListener() {
				@Override
				public void onAsyncDownloadComplete(JSONObject feed) {
					// The feed may be null here; show then shows an empty list.
					show(feed);
				}
			});
		}
	}

	private void show(JSONObject feed) {
		hideLoading();
		if (feed != null) {
			// When the device location is known, Utilities reorders the items before they are
			// shown.
			if (Utilities.getLocation(getActivity()) != null)
				feed = Utilities.orderItemFeed(getActivity(), feed);
			// A feed without an "items" array keeps the current items.
			if (feed.optJSONArray("items") != null)
				items = feed.optJSONArray("items");
		}

		final BaseAdapter adapter = new BaseAdapter() {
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
				// Recycled rows get every field set again, distance and thumbnail included.
				View view = convertView != null ? convertView : getActivity().getLayoutInflater().inflate(R.layout.feeditem, parent, false);
				JSONObject item = items.optJSONObject(position);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView date = (TextView) view.findViewById(R.id.date);
				TextView distance = (TextView) view.findViewById(R.id.distance);
				NetworkImageView thumb = (NetworkImageView) view.findViewById(R.id.thumb);

				title.setText(item.optString("nome"));
				date.setText(item.optString("date"));
				// Items without a distance get an empty text, which clears a recycled row.
				distance.setText(item.has("distance") ? Utilities.getDistanceString(item.optDouble("distance")) : "");
				thumb.setVisibility(TextUtils.isEmpty(item.optString("img")) ? View.GONE : View.VISIBLE);
				if (!TextUtils.isEmpty(item.optString("img")))
					Utilities.setImageView(getActivity(), thumb, item.optString("img"));
				Utilities.setFont(getActivity(), title, "title", false, false);
				Utilities.setFont(getActivity(), date, "text", false, false);
				Utilities.setFont(getActivity(), distance, "text", false, false);
				return view;
			}
		};

		if (getArguments().getBoolean("slider", false)) {
			ViewPager pager = new ViewPager(getActivity());
			pager.setId(Utilities.generateViewId());
			pager.setAdapter(new PagerAdapter() {
				@Override
				public int getCount() {
					return items.length();
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					// instantiateItem returns the page view itself as its key.
					return view == object;
				}

				@Override
				public Object instantiateItem(ViewGroup pager, final int position) {
					// A null convertView makes the adapter inflate a new row for each page.
					View view = adapter.getView(position, null, pager);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							open(items.optJSONObject(position));
						}
					});
					pager.addView(view);
					return view;
				}

				@Override
				public void destroyItem(ViewGroup pager, int position, Object object) {
					// Each page the pager drops is removed from it.
					pager.removeView((View) object);
				}
			});
			container.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return;
		}

		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setSelector(Utilities.getDrawableSelector(getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(items.optJSONObject(position));
			}
		});
		container.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Plays the item's video when its html holds one, else shows its html.
	 */
	private void open(JSONObject item) {
		String html = "";
		try {
			// The option's "txt" is base64 html read as UTF-8; any failure, including an item
			// without an option, is printed and leaves the html empty.
			html = new String(Base64.decode(item.optJSONObject("option").optString("txt"), Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String video = Utilities.getVideoUrl(html);
		if (!TextUtils.isEmpty(video)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(video), "video/*");
			startActivity(intent);
		} else {
			openPage(Utilities.prepareWebViewFragmentContent(getActivity(), html));
		}
	}

	private void openPage(Fragment fragment) {
		// Added to the back stack, so back returns to the feed.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_ADDFORM, Menu.NONE, "Add");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADDFORM) {
			// The form gets a copy of this page's arguments, so adding or removing keys in it
			// leaves this page's Bundle unchanged.
			openPage(Fragment.instantiate(getActivity(), AppsBuilderFragmentForm.class.getName(), new Bundle(getArguments())));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
