/*
 * Tests the form and map pages and the audio recorder the form uses. Most tests go through open,
 * which starts the home, taps the category with the given name and waits until its page is ready;
 * it keeps the home in a field that the other helpers read. Form tests fill fields found by tag
 * and hand results back to the home with receiveResult, as the started activity would. They then
 * wait for the server to record a post and check its fields and files. The map test reads the
 * marker list the page builds and follows a tap to a geo intent.
 */
package com.torbevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torbevio.Other.AudioRecorder;
import com.torbevio.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FormMapPagesTest extends AppTestBase {

	/**
	 * Set by open, and null until a test calls it.
	 */
	private FragmentActivity home;

	@Test
	public void formRefusesEmptyRequiredFieldThenSendsFieldsAndRecordedAudio() throws Exception {
		open("Contact form");
		// Sending with the required name empty shows an error naming that field. The check before
		// the real send confirms that nothing was posted.
		home.findViewById(R.id.form_send).performClick();
		assertNotNull(TestViews.findText(home.findViewById(android.R.id.content), "Please fill in: Name"));

		field("voice").performClick();
		// The voice field starts AudioRecorder for a result. The recorder is built from that same
		// intent, so its result answers this request.
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(AudioRecorder.class.getName(), started.intent.getComponent().getClassName());
		Activity recorder = Robolectric.buildActivity(AudioRecorder.class, started.intent).setup().get();
		recorder.findViewById(R.id.StartRecording).performClick();
		recorder.findViewById(R.id.StartRecording).performClick();
		recorder.findViewById(R.id.FinishButton).performClick();
		Intent result = shadowOf(recorder).getResultIntent();
		// Known bytes are written into the file the result points to, so the upload can be
		// compared with them at the end.
		write(new File(result.getData().getPath()), new byte[] { 1, 2, 3 });
		// Hands the recorder's result code and intent back to the home, as Android does after the
		// started activity finishes.
		shadowOf(home).receiveResult(started.intent, shadowOf(recorder).getResultCode(), result);

		((EditText) field("name")).setText("Ada");
		((EditText) field("email")).setText("ada@example.com");
		assertTrue(server.getFormPosts().isEmpty());
		home.findViewById(R.id.form_send).performClick();
		// The post goes to the form's own path. Field values travel together as one JSON string in
		// formdatas, while files arrive as separate parts keyed by field name.
		BackendServer.Request post = waitForPost();
		assertEquals("/form/post/7", post.path);
		JSONObject datas = new JSONObject(post.fields.get("formdatas"));
		assertEquals("Ada", datas.getString("name"));
		assertEquals("ada@example.com", datas.getString("email"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, post.files.get("voice").bytes);
	}

	@Test
	public void recorderPlaysPausesAndPlaysAgain() {
		final MediaPlayer[] player = new MediaPlayer[1];
		// Every source reports 60 seconds of length and no preparation delay, so playback can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				return new MediaInfo(60000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
				// as a device does: a call in a state that does not take it puts the player in error
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				// Keeps the player the recorder creates, so its state can be checked at the end.
				player[0] = created;
			}
		});
		Activity recorder = Robolectric.buildActivity(AudioRecorder.class).setup().get();
		recorder.findViewById(R.id.StartRecording).performClick();
		recorder.findViewById(R.id.StartRecording).performClick();
		// Play is tapped three times: play, pause and play again. With invalid states emulated,
		// any call made in a wrong state would leave the player in error and not playing.
		for (int i = 0; i < 3; i++)
			recorder.findViewById(R.id.PlayRecording).performClick();
		assertTrue(player[0].isPlaying());
	}

	@Test
	public void photoFieldStartsChooserAndSendsPickedFile() throws Exception {
		// Registered under the media store's authority before the page opens.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		open("Contact form");
		field("photo").performClick();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		// Only the low 16 bits are compared, because a request started from a support fragment
		// carries more in the upper bits.
		assertEquals(69, started.requestCode & 0xffff);

		File picked = new File(home.getCacheDir(), "picked.png");
		write(picked, new byte[] { 9, 8, 7 });
		// The chooser's result is a file Uri, and the post must carry that file's name and bytes.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		((EditText) field("name")).setText("Bob");
		// The name is filled because the field is required; without it the send is refused.
		home.findViewById(R.id.form_send).performClick();
		BackendServer.Request post = waitForPost();
		assertEquals("picked.png", post.files.get("photo").fileName);
		assertArrayEquals(new byte[] { 9, 8, 7 }, post.files.get("photo").bytes);
	}

	@Test
	public void feedFilterOpensFeedPageWithMatchingItemsOnly() throws Exception {
		open("Search news");
		((EditText) field("q")).setText("Milan");
		// Sending the search form replaces the page in the content frame with a feed page.
		home.findViewById(R.id.form_send).performClick();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBuilderFragmentFeed;
			}
		});
		Fragment feedPage = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The feed page's arguments name the feed it shows. The application returns that feed by
		// its tag, and it holds only the item that matches the query.
		JSONObject feed = ((AppsBuilderApplication) home.getApplication()).getFeed(home, feedPage.getArguments().getString("feedTag"));
		JSONArray items = feed.getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals("Milan office opens", items.getJSONObject(0).getString("nome"));
	}

	@Test
	public void mapListsKmlMarkersAndTapOpensGeo() throws Exception {
		open("Where we are");
		// Markers appear only after the map's data loads, so the test waits for one of their
		// titles.
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return TestViews.findText(page(), "Rome office") != null;
			}
		});
		assertNotNull(TestViews.findText(page(), "Via del Corso 10, Roma"));
		ListView markers = find(page(), ListView.class);
		// Tapping the first marker starts a geo: view intent at its coordinates with a query. The
		// data string is passed as the assertion's message, so a failure prints it.
		markers.performItemClick(null, 0, 0);
		Intent geo = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:45.4642,9.19?q="));
	}

	/** Starts the home and taps the category named name in its list; waits for the page's view. */
	private void open(String name) throws Exception {
		home = (FragmentActivity) startHome();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return find(page(), ListView.class) != null;
			}
		});
		ListView list = find(page(), ListView.class);
		// Rows are category JSON objects, and every row whose nome equals name is tapped, not only
		// the first.
		for (int i = 0; i < list.getCount(); i++) {
			if (((JSONObject) list.getItemAtPosition(i)).optString("nome").equals(name))
				list.performItemClick(null, i, i);
		}
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// The page is ready when the content frame no longer holds the category list and,
				// if the page has a send button, form_fields has at least one child.
				return !(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBuilderFragmentCategory)
						&& (home.findViewById(R.id.form_send) == null || ((ViewGroup) home.findViewById(R.id.form_fields)).getChildCount() > 0);
			}
		});
	}

	private View page() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private View field(String name) {
		// Looks up a field by its tag inside form_fields.
		return home.findViewById(R.id.form_fields).findViewWithTag(name);
	}

	private BackendServer.Request waitForPost() {
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return !server.getFormPosts().isEmpty();
			}
		});
		// Returns the first recorded post once any post exists.
		return server.getFormPosts().get(0);
	}

	/** The device's media scanner, which an image capture intent's output file goes through (Robolectric has none). */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every call gets an empty Bundle, and the other methods return null or zero, so
			// requests to the authority are answered without data.
			return new Bundle();
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A depth-first search that returns the first view of the class, starting with the view
	 * itself. Unlike HomesTest.find, it does not require the view to be shown.
	 */
	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void write(File file, byte[] bytes) throws Exception {
		// Creates any missing parent folders first, so the file can be written at a path the app
		// chose.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
