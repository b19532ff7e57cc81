// Stand-in for the appcompat library's ActionBarActivity (not served by any registry): the app runs
// on a framework theme with an action bar, so the support action bar hands every call on to getActionBar().
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar supportActionBar;

	/** The framework action bar behind a support-style wrapper; null when the window has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		if (bar == null)
			return null;
		if (supportActionBar == null || supportActionBar.bar != bar)
			supportActionBar = new ActionBar(bar);
		return supportActionBar;
	}
}
