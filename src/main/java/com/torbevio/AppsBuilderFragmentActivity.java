/*
 * Each activity sets up its action bar and then waits for the application's login check on its
 * content view. Success runs activityCallback, and a null result closes the activity. For a
 * secondary activity the callback sets the frame layout and builds the fragment named in the
 * extras once, with all extras as its arguments. Subclasses supply their own callback before
 * calling onCreate. The options menu adds logout and profile entries when they are enabled and
 * treats the home button as back.
 */
package com.torbevio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.torbevio.AppsBuilderApplication.ABResult;
import com.torbevio.AppsBuilderApplication.OnABAuthListener;
import com.torbevio.AppsBuilderApplication.OnJobCompleteListener;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base of the application's activities: the action bar, the application's login check and the menu.
 * Started with "isSecondaryActivity" it shows the fragment named by "fragmentClass".
 */
public class AppsBuilderFragmentActivity extends ActionBarActivity {

	protected AppsBuilderApplication app;

	/**
	 * Called once the application's login check succeeds.
	 */
	protected OnJobCompleteListener activityCallback;

	/**
	 * Carried across recreation in the saved state; null means no value was recorded.
	 */
	protected Integer categoryClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();

		if (savedInstanceState != null && savedInstanceState.containsKey("categoryClicked"))
			categoryClicked = savedInstanceState.getInt("categoryClicked");

		if (getIntent().getBooleanExtra("isSecondaryActivity", false)) {
			activityCallback = new OnJobCompleteListener() {
				@Override
				public void callback(ABResult result) {
					setContentView(R.layout.activity_frame);
					// The frame already holds a fragment when the manager restored it after
					// recreation, so building another one would stack a duplicate.
					if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null)
						return;
					// The fragment's arguments are every extra of the intent, so anything the
					// caller put there reaches it.
					Fragment fragment = Fragment.instantiate(getActivity(), getIntent().getStringExtra("fragmentClass"), getIntent().getExtras());
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				}
			};
		}

		final boolean isHome = getIntent().getBooleanExtra("home", false);
		Utilities.setLayoutActionBar(this, isHome);

		// Checks against the application's JSON; a result that is neither success nor null leaves
		// the activity as it is.
		app.checkAuthApp(this, findViewById(android.R.id.content), AppsBuilderApplication.getJsonApp(this), new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				// activityCallback must be set by now; this class sets it only for secondary
				// activities, and subclasses set it before calling super.onCreate.
				if (ABResult.SUCCESS.equals(result))
					activityCallback.callback(result);
				else if (result == null)
					finish();
			}
		}, isHome);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (categoryClicked != null)
			outState.putInt("categoryClicked", categoryClicked);
	}

	/**
	 * Lets code inside anonymous classes get this activity the same way fragments do.
	 */
	protected Activity getActivity() {
		return this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each entry appears only when the application enables it.
		if (app.getButtonLogoutEnabled(this))
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		if (app.enabledUserProfile(this))
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case AppsBuilderApplication.MENU_LOGOUT:
			Utilities.confirmLogout(this);
			return true;
		case AppsBuilderApplication.MENU_PROFILE:
			app.getAbMessageBar(this, false).show(getProfileText(), "OK", -1);
			return true;
		// The action bar's home button acts as back.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Joins every value of the stored profile, one per line, in the order the JSON object gives
	 * its keys; two values "a" and "b" give "a\nb". A profile that is not valid JSON is printed,
	 * and what was built so far, here empty, is returned.
	 */
	private String getProfileText() {
		StringBuilder text = new StringBuilder();
		try {
			JSONObject profile = new JSONObject(app.getUserProfile(this));
			Iterator<?> keys = profile.keys();
			while (keys.hasNext()) {
				// The newline goes before every value except the first.
				if (text.length() > 0)
					text.append('\n');
				text.append(profile.optString((String) keys.next()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
