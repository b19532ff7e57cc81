// Stand-in for ActionBar-PullToRefresh's actionbarcompat PullToRefreshAttacher (not served by any
// registry): no pull gesture here; one attacher per activity, holding the header view the app styles:
// a row with the progress R.id.ptr_progress and the text R.id.ptr_text.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import java.util.WeakHashMap;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbevio.R;

public class PullToRefreshAttacher {
	private static final WeakHashMap<Activity, PullToRefreshAttacher> attachers = new WeakHashMap<Activity, PullToRefreshAttacher>();

	private final LinearLayout headerView;

	public static PullToRefreshAttacher get(Activity a) {
		PullToRefreshAttacher attacher = attachers.get(a);
		if (attacher == null) {
			attacher = new PullToRefreshAttacher(a);
			attachers.put(a, attacher);
		}
		return attacher;
	}

	/**
	 * The library adds this header to the activity's window; this stub never attaches it anywhere.
	 */
	private PullToRefreshAttacher(Activity a) {
		headerView = new LinearLayout(a);
		headerView.setOrientation(LinearLayout.HORIZONTAL);
		headerView.setGravity(Gravity.CENTER_VERTICAL);

		ProgressBar progress = new ProgressBar(a, null, android.R.attr.progressBarStyleSmall);
		progress.setId(R.id.ptr_progress);
		progress.setIndeterminate(true);
		headerView.addView(progress);

		TextView text = new TextView(a);
		text.setId(R.id.ptr_text);
		headerView.addView(text);
	}

	public View getHeaderView() {
		return headerView;
	}
}
