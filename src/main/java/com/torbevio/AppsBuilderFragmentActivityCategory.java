/*
 * Acts as the callback that the base class runs after the login check. It sets the frame layout,
 * puts the root category page in the frame once and sets the action bar's icon and title.
 */
package com.torbevio;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torbevio.AppsBuilderApplication.ABResult;
import com.torbevio.AppsBuilderApplication.OnJobCompleteListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The home for the list, grid and tabslide layouts: the root categories.
 */
public class AppsBuilderFragmentActivityCategory extends AppsBuilderFragmentActivity implements OnJobCompleteListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because the base class's auth listener calls
		// activityCallback.
		activityCallback = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void callback(ABResult result) {
		setContentView(R.layout.activity_frame);
		JSONObject json = AppsBuilderApplication.getJsonApp(this);

		// Skipped when the frame already holds a restored fragment.
		if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
			Bundle args = new Bundle();
			// An empty tree means the root; "home" marks it, and "tabslide" follows the app's
			// layout.
			args.putIntegerArrayList("treeCategory", new ArrayList<Integer>());
			args.putBoolean("home", true);
			args.putBoolean("tabslide", json.optString("layout").equals("tabslide"));
			Fragment fragment = Fragment.instantiate(this, AppsBuilderFragmentCategory.class.getName(), args);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}

		Utilities.setIconTitleActionBar(this, true, json);
	}
}
