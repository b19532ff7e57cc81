package com.torbevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;

/**
 * Starts the home and opens a page by tapping its category in the home's list.
 */
public abstract class PageTestBase extends AppTestBase {

	protected FragmentActivity home;

	protected Fragment open(String name) throws Exception {
		if (home == null)
			home = (FragmentActivity) startHome();
		ListView list = (ListView) pageView();
		for (int i = 0; i < list.getCount(); i++) {
			if (((JSONObject) list.getItemAtPosition(i)).optString("nome").equals(name)) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return page();
			}
		}
		fail(name + " not listed");
		return null;
	}

	/**
	 * The page's own view, in its content.
	 */
	protected View pageView() {
		return ((ViewGroup) page().getView().findViewById(R.id.content)).getChildAt(0);
	}

	protected Fragment page() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
