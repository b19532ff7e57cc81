/*
 * Shows a message bar at the bottom of an activity's content frame. The bar is built on the first
 * show and reused by every later one, which only changes its text, icon and click listener. All
 * view work is posted to the UI thread, so show can be called from any thread.
 */
package com.torbevio.Other;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar at the bottom of the screen showing a message and an action button.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private Activity activity;
	private LinearLayout container;
	private TextView message;
	private TextView button;

	/**
	 * @param a
	 * @param parent
	 * 		TRUE to show the bar in the parent activity, when there is one.
	 */
	public MessageBar(Activity a, boolean parent) {
		// Falls back to the activity itself when a parent was asked for but there is none.
		activity = (parent && a.getParent() != null) ? a.getParent() : a;
	}

	public void show(String msg, String action, int icon) {
		show(msg, action, icon, null);
	}

	/**
	 * Shows the message, from any thread.
	 */
	public void show(final String msg, final String action, final int icon, final OnMessageClickListener listener) {
		// Everything runs on the UI thread, so show may be called from worker threads.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The views are built once, on the first show, and reused after that.
				if (container == null)
					create();
				message.setText(msg);
				button.setText(action);
				// An icon of 0 or less shows no icon.
				button.setCompoundDrawablesWithIntrinsicBounds(icon > 0 ? icon : 0, 0, 0, 0);
				// Each show replaces the listener: the click hides the bar and then calls only the
				// latest listener.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						container.setVisibility(View.GONE);
						if (listener != null)
							listener.onMessageClick();
					}
				});
				container.setVisibility(View.VISIBLE);
				// bringToFront keeps the bar above views added to the content frame after it.
				container.bringToFront();
			}
		});
	}

	private void create() {
		container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setBackgroundColor(0xE0202020);
		container.setGravity(Gravity.CENTER_VERTICAL);
		// 12dp in pixels, e.g. density 2.0 gives 24px.
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		container.setPadding(padding, padding, padding, padding);

		message = new TextView(activity);
		message.setTextColor(Color.WHITE);
		// Zero width with weight 1 lets the message take all the space the button leaves.
		container.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		button = new TextView(activity);
		button.setTextColor(0xFF33B5E5);
		button.setPadding(padding, 0, 0, 0);
		container.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// android.R.id.content is the activity's content FrameLayout, so Gravity.BOTTOM pins the
		// bar to the bottom edge.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(container, params);
	}
}
