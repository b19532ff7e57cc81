package com.torbevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;

/**
 * Starts the home and opens a page by tapping its category in the home's list.
 */
public abstract class PageTestBase extends AppTestBase {

	protected FragmentActivity home;

	/**
	 * The app's image queue and loader are static: start each test with new ones, in this test's cache
	 * directory and without requests left in flight by an earlier test.
	 */
	@Before
	public void newImageQueue() throws Exception {
		Field queue = AppsBuilderApplication.class.getDeclaredField("requestImgQueue");
		queue.setAccessible(true);
		// Stop the earlier test's queue before dropping it, so its dispatcher threads do not keep
		// working into this test.
		if (queue.get(null) != null)
			((RequestQueue) queue.get(null)).stop();
		queue.set(null, null);
		Field loader = AppsBuilderApplication.class.getDeclaredField("mImageLoader");
		loader.setAccessible(true);
		loader.set(null, null);
	}

	protected Fragment open(String name) throws Exception {
		// The home is started once per test and reused by every later open call.
		if (home == null)
			home = (FragmentActivity) startHome();
		ListView list = (ListView) pageView();
		for (int i = 0; i < list.getCount(); i++) {
			if (((JSONObject) list.getItemAtPosition(i)).optString("nome").equals(name)) {
				// getChildAt counts only the rows on screen, so subtract the first visible
				// position; a row scrolled out of view gives null here.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				// Run the click handling now, so the new fragment is in place before page() reads
				// it.
				shadowOf(Looper.getMainLooper()).idle();
				return page();
			}
		}
		fail(name + " not listed");
		// Never reached, because fail throws; the return only satisfies the compiler.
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
