/*
 * After the login check, load either shows the category's children at once or, for an xml feeds
 * option, first converts the feed. In that case it adds the items to the app's tree under
 * treeCategory and reloads the category. showChildren then builds one view into the saved
 * container. For tabslide this is a ViewPager with a tab strip whose pages are the children's
 * fragments. Otherwise it is a grid or list of AppsBuilderAdapter rows whose taps open the child.
 * Each child gets this page's tree path plus its own position.
 */
package com.torbevio;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A category's children (the root's categories) in a list, a grid or, for tabslide, a pager.
 * A feeds category first converts its feed and adds the items as its children.
 */
public class AppsBuilderFragmentCategory extends AppsBuilderFragment {

	/**
	 * Kept from onCreatePageView, because views are added only after the data has loaded.
	 */
	private ViewGroup container;

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		this.container = container;
		return null;
	}

	@Override
	protected void load() {
		JSONObject option = category.optJSONObject("option");

		// Only an option of type "xml" with urltype "feeds" goes through the feed converter.
		if (option != null && option.optString("type").equals("xml") && option.optString("urltype").equals("feeds")) {
			getFeed(option, new OnAsyncJSONDownloadCompleteListener() {
				@Override
				public void onAsyncDownloadComplete(JSONObject feed) {
					if (feed != null) {
						app.addContentToTree(getActivity(), treeCategory, feed.optJSONArray("items"));
						// Read again from the arguments or the tree, so getChildren sees the items
						// just added.
						category = getCategory();
					}
					// Also runs when the feed is null, showing whatever children the category
					// already had.
					showChildren();
				}
			});
		} else {
			showChildren();
		}
	}

	private JSONArray getChildren() {
		// "categories" wins when that key exists, else "child" is used; a missing or non-array
		// value gives an empty list.
		JSONArray children = category.optJSONArray(category.has("categories") ? "categories" : "child");
		return children != null ? children : new JSONArray();
	}

	private void showChildren() {
		hideLoading();

		final JSONArray children = getChildren();
		boolean home = getArguments().getBoolean("home", false);
		// Tablets take the layout from Utilities for home or inner pages; phones use the
		// category's "layout", with "list" as the default.
		String layout = Utilities.isTablet(getActivity()) ? Utilities.getTabletLayout(getActivity(), home) : category.optString("layout", "list");

		// The "tabslide" argument, set on the home of a tabslide app, forces the pager whatever
		// the layout.
		if (getArguments().getBoolean("tabslide", false) || layout.equals("tabslide")) {
			ViewPager pager = new ViewPager(getActivity());
			// The pager needs a view id so that its fragment adapter can attach and restore its
			// pages.
			pager.setId(Utilities.generateViewId());
			PagerTabStrip strip = new PagerTabStrip(getActivity());
			strip.setId(R.id.pager_title_strip);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// The tab strip sits at the top of the pager, at full width.
			params.gravity = Gravity.TOP;
			pager.addView(strip, params);
			container.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			Utilities.setBackgroundsTabSlide(getActivity(), pager, category);

			// Uses the child fragment manager, because the pages are nested in this fragment.
			pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					Fragment fragment = Utilities.getFragment(getActivity(), children.optJSONObject(position), getTree(position));
					// A child with no fragment gets an empty one, so each position still has a
					// page and the count matches the children.
					return fragment != null ? fragment : new Fragment();
				}

				@Override
				public int getCount() {
					return children.length();
				}

				@Override
				public CharSequence getPageTitle(int position) {
					return children.optJSONObject(position).optString("nome");
				}
			});
			return;
		}

		AbsListView list;
		AppsBuilderAdapter adapter;
		// Tablets and phones use different row layouts.
		int item = Utilities.isTablet(getActivity()) ? R.layout.tablet_griditem : R.layout.griditem;

		// "grid1", "grid2" and so on give a GridView whose columns the adapter sets from the
		// digits; any other layout gives a ListView.
		if (layout.startsWith("grid")) {
			list = new GridView(getActivity());
			adapter = new AppsBuilderAdapter(getActivity(), item, children, category.optJSONObject("layoutoption"), home, list, layout);
		} else {
			list = new ListView(getActivity());
			adapter = new AppsBuilderAdapter(getActivity(), item, children, category.optJSONObject("layoutoption"), home, true, false);
		}
		list.setAdapter(adapter);
		list.setSelector(Utilities.getDrawableSelector(getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(children.optJSONObject(position), position);
			}
		});
		container.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private ArrayList<Integer> getTree(int position) {
		// Copies the path and adds the position, so [2] with position 0 gives [2, 0]; treeCategory
		// itself is not changed.
		ArrayList<Integer> tree = treeCategory != null ? new ArrayList<Integer>(treeCategory) : new ArrayList<Integer>();
		tree.add(position);
		return tree;
	}

	/**
	 * Opens a child: on the back stack, or in the secondary activity for tablet content.
	 */
	private void open(JSONObject child, int position) {
		Fragment fragment = Utilities.getFragment(getActivity(), child, getTree(position));
		// A child with no fragment is not opened.
		if (fragment == null)
			return;

		// Tablet content goes to a secondary AppsBuilderFragmentActivity, which rebuilds the
		// fragment from its class name and from the arguments copied into the extras.
		if (fragment.getArguments().getBoolean("tabletContent")) {
			Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", fragment.getClass().getName());
			intent.putExtras(fragment.getArguments());
			Utilities.startActivity(getActivity(), intent, false, false);
		} else {
			// Otherwise the fragment replaces the main frame on the back stack, so back returns to
			// this page.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		}
	}
}
