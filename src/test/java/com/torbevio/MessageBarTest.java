/*
 * Checks that a message bar built on a bare Robolectric activity can be shown from a worker
 * thread, and that tapping its action hides the bar and calls the listener.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbevio.Other.MessageBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBarTest {

	@Test
	public void showFromBackgroundThreadAndClickAction() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final MessageBar bar = new MessageBar(a, false);
		// A one-element array lets the anonymous listener set a flag the test can read, since the
		// inner class can only capture final locals.
		final boolean[] clicked = new boolean[1];

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				bar.show("Saved", "UNDO", -1, new MessageBar.OnMessageClickListener() {
					@Override
					public void onMessageClick() {
						clicked[0] = true;
					}
				});
			}
		});
		// The join waits for show to return, and idling the main looper then runs anything it
		// posted there, so the views exist before they are searched.
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();

		View root = a.findViewById(android.R.id.content);
		TextView message = TestViews.findText(root, "Saved");
		TextView action = TestViews.findText(root, "UNDO");
		assertNotNull(message);
		assertNotNull(action);
		assertTrue(((View) message.getParent()).isShown());

		action.performClick();
		// The action's parent, not the action itself, is the bar that must become GONE after the
		// click.
		assertEquals(View.GONE, ((View) action.getParent()).getVisibility());
		assertTrue(clicked[0]);
	}
}
