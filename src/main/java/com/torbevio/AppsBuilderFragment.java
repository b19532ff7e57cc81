package com.torbevio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbevio.AppsBuilderApplication.ABResult;
import com.torbevio.AppsBuilderApplication.OnABAuthListener;
import com.torbevio.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the pages: the page's category, its login check, background, banners and advertising.
 */
public abstract class AppsBuilderFragment extends Fragment {

	protected AppsBuilderApplication app;

	/**
	 * The category that the page shows.
	 */
	protected JSONObject category;

	protected ArrayList<Integer> treeCategory;

	protected View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = (AppsBuilderApplication) getActivity().getApplication();
		// The tree is read before getCategory because getCategory falls back on it.
		treeCategory = getArguments().getIntegerArrayList("treeCategory");
		category = getCategory();

		mainView = inflater.inflate(R.layout.fragment_page, container, false);
		ViewGroup content = (ViewGroup) mainView.findViewById(R.id.content);
		// The page's own view goes inside R.id.content. A null view adds nothing, for pages that
		// fill the content later.
		View view = onCreatePageView(inflater, content);
		if (view != null)
			content.addView(view);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean home = getArguments().getBoolean("home", false);

		Utilities.prepareBackgroundLayout(mainView, getActivity(), category, home, null, false, this);
		// Only the page the user sees sets the title here. Pages in a pager do it in
		// setUserVisibleHint when they come into view.
		if (getUserVisibleHint())
			updateActionBarTitle();

		app.checkAuthApp(getActivity(), mainView, category, new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				// SUCCESS loads the page. A null result leaves it while it is still attached. Any
				// other result leaves the page as it is, without loading.
				if (ABResult.SUCCESS.equals(result))
					load();
				else if (result == null && getActivity() != null)
					getActivity().onBackPressed();
			}
		}, home);
	}

	/**
	 * Returns the page's view, added to the page's content.
	 */
	protected abstract View onCreatePageView(LayoutInflater inflater, ViewGroup container);

	/**
	 * Loads the page's content once the login check has succeeded.
	 */
	protected abstract void load();

	/**
	 * Returns the category from the "json" argument, else from the categories' tree.
	 */
	protected JSONObject getCategory() {
		String json = getArguments().getString("json");
		// The "json" argument wins over the tree. A string that does not parse falls back to the
		// tree.
		if (json != null) {
			try {
				return new JSONObject(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
	}

	/**
	 * Returns the url on the app's server when it is a path starting with /, else the url itself.
	 */
	protected String serverUrl(String url) {
		return url.startsWith("/") ? app.getServer() + url : url;
	}

	/**
	 * Hands the intent to the system; tells the user when no application takes it.
	 */
	@Override
	public void startActivity(Intent intent) {
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			app.getAbMessageBar(getActivity(), false).show("No application can open this.", "OK", -1);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView, while category is still null.
		if (isVisibleToUser && category != null)
			updateActionBarTitle();
	}

	public void updateActionBarTitle() {
		if (getActivity() != null && category != null && category.has("nome"))
			Utilities.setTitleActionBar(getActivity(), category);
	}

	/**
	 * Shows the banners' area once the banners are in.
	 */
	public void setBannerLoad() {
		if (mainView != null && mainView.findViewById(R.id.banner) != null)
			mainView.findViewById(R.id.banner).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the loading indicator once the content is shown.
	 */
	protected void hideLoading() {
		if (getActivity() != null && getActivity().findViewById(R.id.progress_layout_fragment) != null)
			getActivity().findViewById(R.id.progress_layout_fragment).setVisibility(View.GONE);
	}

	/**
	 * Converts the feed at the option's url through the server, in the background, and hands it to the
	 * listener on the UI thread while the page is shown (null when it could not be had).
	 */
	protected void getFeed(final JSONObject option, final OnAsyncJSONDownloadCompleteListener listener) {
		// The activity is taken on the UI thread, because getActivity() can be null by the time
		// the download ends.
		final Activity a = getActivity();
		final HashMap<String, String> datas = new HashMap<String, String>();
		datas.put("id", String.valueOf(AppsBuilderApplication.getAppId()));
		// The category's page_id wins over the option's pid.
		datas.put("pid", category.has("page_id") ? category.optString("page_id") : option.optString("pid"));

		// The download runs on its own thread so the UI thread never waits on the network.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONManager.getJSON(a, app.getServer() + a.getString(R.string.get_feed_converter), option.optString("url"), datas, "feeds",
						new OnAsyncJSONDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final JSONObject feed) {
						a.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// getView() is null once the page's view is destroyed, so a late
								// result is dropped.
								if (getView() != null)
									listener.onAsyncDownloadComplete(feed);
							}
						});
					}
				});
			}
		}).start();
	}
}
