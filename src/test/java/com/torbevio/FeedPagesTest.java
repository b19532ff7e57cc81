/*
 * Exercises the feed, gallery and podcast pages of the list home. Each test opens a category with
 * PageTestBase's open, waits in openList until the page's list or grid holds the expected number
 * of rows, and then taps a row and checks the result. Results are read from what Robolectric
 * records: WebView content, started intents, dialogs, content resolver inserts, and the
 * MediaPlayer the application holds. The fake media store is turned off for the whole class and
 * restored afterwards.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FeedPagesTest extends PageTestBase {

	// Robolectric's fake media store refuses the first commit's insert (MIME "image/*" and "_data" are refused
	// since Android 10): without it the content resolver records the insert the page makes.
	@BeforeClass
	public static void withoutFakeMediaStore() {
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restoreFakeMediaStore() {
		// Clearing the property after the class lets later test classes get the fake media store
		// again.
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	/**
	 * Opens the page and waits for its list or grid to fill.
	 */
	private AdapterView<?> openList(String name, final int count) throws Exception {
		open(name);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// Waits both for the list to exist and for its adapter to reach the expected
				// count, since the rows arrive after the server answers.
				return list() != null && list().getCount() == count;
			}
		});
		// One more idle runs whatever is still posted on the main looper before the list is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return list();
	}

	private AdapterView<?> list() {
		if (pageView() == null)
			return null;
		// On some pages the page view is the list or grid itself; otherwise the list is its child
		// with id list.
		return pageView() instanceof AdapterView ? (AdapterView<?>) pageView() : (AdapterView<?>) pageView().findViewById(R.id.list);
	}

	private void tap(AdapterView<?> list, int position) {
		// getChildAt counts from the first visible row, so using the position as the child index
		// is right only while the list is scrolled to its top.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void feedListsItemsAndTapShowsHtml() throws Exception {
		AdapterView<?> list = openList("News", 3);
		assertNotNull(server.lastRequest("/feed/convert"));
		// The first row shows the item's title and then its date, in view order.
		assertEquals(Arrays.asList("Milan office opens", "Mon, 03 Mar 2014 10:00:00 +0100"), TestViews.texts(list.getChildAt(0), null));
		tap(list, 0);
		// After the tap, the page view is a WebView holding the item's HTML.
		WebView web = (WebView) pageView();
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Our new <b>Milan</b> office is open."));
	}

	@Test
	public void feedByPlaceListsNearestFirstWithDistance() throws Exception {
		// The home is started and the GPS position is set before the page opens. The list is then
		// ordered by distance from that point: the nearest item comes first and shows its distance
		// as a third text.
		home = (FragmentActivity) startHome();
		setGpsLocation(home, 45.0711, 7.6869);

		AdapterView<?> list = openList("News", 3);
		assertEquals(Arrays.asList("Turin market day", "Wed, 05 Mar 2014 12:00:00 +0100", "88 m"), TestViews.texts(list.getChildAt(0), null));
		assertEquals("Milan office opens", TestViews.texts(list.getChildAt(1), null).get(0));
	}

	@Test
	public void videoItemStartsViewOfMp4() throws Exception {
		// The second row is a video item, and tapping it starts a view intent for its mp4 address.
		tap(openList("News", 3), 1);
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://127.0.0.1:8765/data/clip.mp4", video.getDataString());
	}

	@Test
	public void galleryShowsImageAndSavesItToMediaStore() throws Exception {
		AdapterView<?> grid = openList("Gallery", 2);
		assertEquals("http://127.0.0.1:8765/data/photo2.png", ((NetworkImageView) grid.getChildAt(1)).getImageURL());
		tap(grid, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		final NetworkImageView image = (NetworkImageView) dialog.findViewById(R.id.image);
		assertEquals("http://127.0.0.1:8765/data/photo1.png", image.getImageURL());
		// Save is pressed only once the dialog's image has a drawable, which appears after the
		// picture has been fetched.
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return image.getDrawable() != null;
			}
		});
		dialog.findViewById(R.id.save).performClick();
		ShadowContentResolver resolver = shadowOf(home.getContentResolver());
		// With the fake media store off, the resolver records the insert; its values carry the
		// image's title and a positive size.
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues values = insert.getContentValues();
		assertEquals("Green", values.getAsString(MediaStore.Images.Media.TITLE));
		assertTrue(values.getAsLong(MediaStore.Images.Media.SIZE) > 0);
	}

	@Test
	public void audioTapPlaysTrackAndStopStops() throws Exception {
		String track = "http://127.0.0.1:8765/data/track1.wav";
		// Registers media info for the track with ShadowMediaPlayer: it is 1000 ms long and
		// becomes ready 10 ms after preparing starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 10));
		tap(openList("Podcast", 2), 0);
		final MediaPlayer player = ((AppsBuilderApplication) home.getApplication()).getMediaPlayer();
		// Playback starts only after that preparation delay passes on the looper, so the test
		// polls for it.
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return player.isPlaying();
			}
		});
		assertEquals(DataSource.toDataSource(track), shadowOf(player).getDataSource());
		pageView().findViewById(R.id.stop).performClick();
		// Stop takes effect at once, so no looping is needed before the check.
		assertFalse(player.isPlaying());
	}
}
