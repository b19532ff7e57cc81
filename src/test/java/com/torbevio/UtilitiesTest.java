/*
 * Tests static helpers of Utilities on small inputs: picking a video source from HTML, ordering a
 * geo feed by distance, colours with alpha, the tablet header colour, disabled pages, a failing
 * download and a cache file round trip. Each test that needs a context builds a bare activity
 * under Robolectric.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;

import com.torbevio.AppsBuilderApplication.DownloadData;
import com.torbevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void videoUrlPrefersMp4AndIsEmptyWithoutVideo() {
		// With 3gp and mp4 sources the mp4 wins though listed second; a lone webm is still taken,
		// so mp4 is preferred but not required, and HTML with no video gives an empty string.
		String html = "<div><video><source src=\"http://h/clip.3gp\"/><source src=\"http://h/clip.mp4\"/></video></div>";
		assertEquals("http://h/clip.mp4", Utilities.getVideoUrl(html));
		assertEquals("", Utilities.getVideoUrl("<div><p>no video here</p></div>"));
		assertEquals("http://h/oven.mp4", Utilities.getVideoUrl(
				"<div><video><source src=\"http://h/oven.webm\"/><source src=\"http://h/oven.mp4\"/></video></div>"));
		assertEquals("http://h/oven.webm", Utilities.getVideoUrl("<div><video><source src=\"http://h/oven.webm\"/></video></div>"));
	}

	@Test
	public void geoFeedIsOrderedNearestFirst() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The Online item has no coords object; the others carry lat and long.
		String feed = "{\"infos\":{\"order\":\"geo\"},\"items\":[{\"nome\":\"Online\"},"
				+ "{\"nome\":\"Rome\",\"coords\":{\"lat\":41.9028,\"long\":12.4964}},"
				+ "{\"nome\":\"Near\",\"coords\":{\"lat\":45.4650,\"long\":9.19}},"
				+ "{\"nome\":\"Turin\",\"coords\":{\"lat\":45.0703,\"long\":7.6869}}]}";
		// no location fix yet: the order stays
		assertEquals("Online", Utilities.orderItemFeed(a, new JSONObject(feed)).getJSONArray("items").getJSONObject(0).getString("nome"));

		// With a fix set, located items are sorted nearest first, the item without coordinates
		// goes last, and each located item gets a distance field.
		AppTestBase.setGpsLocation(a, 45.4642, 9.19);
		JSONArray items = Utilities.orderItemFeed(a, new JSONObject(feed)).getJSONArray("items");

		assertEquals("Near", items.getJSONObject(0).getString("nome"));
		assertEquals("Turin", items.getJSONObject(1).getString("nome"));
		assertEquals("Rome", items.getJSONObject(2).getString("nome"));
		assertEquals("Online", items.getJSONObject(3).getString("nome"));
		// Near lies 0.0008 degrees of latitude from the fix at the same longitude, just under 89
		// m, and reads 88 m.
		assertEquals("88 m", Utilities.getDistanceString(items.getJSONObject(0).getDouble("distance")));
		// 1500 m reads 1 km, so 1.5 is not rounded up to 2.
		assertEquals("1 km", Utilities.getDistanceString(1500));
	}

	@Test
	public void colorsApplyAlphaAndFallBack() throws Exception {
		// Alpha 0.5 comes out as 0x7F, 127 out of 255 rather than 128, and the leading hash is
		// optional.
		assertEquals(0x7FFF0000, Utilities.getFlatColor("#FF0000", 0.5));
		assertEquals(0xFF00FF00, Utilities.getFlatColor("00FF00", 1));

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// For text the result is text_color at full alpha; for bg, bg_bgalpha 0 makes the colour
		// fully transparent; a prefix with no keys falls back to white.
		JSONObject style = new JSONObject("{\"text_color\":\"#112233\",\"text_bgcolor\":\"#445566\",\"bg_bgcolor\":\"#445566\",\"bg_bgalpha\":0}");
		assertEquals(0xFF112233, Utilities.getGenericColor(a, style, "text"));
		assertEquals(0x00445566, Utilities.getGenericColor(a, style, "bg"));
		assertEquals(Color.WHITE, Utilities.getGenericColor(a, style, "missing"));
	}

	/**
	 * The sw600dp qualifier runs the activity with a smallest width of 600dp, a tablet-sized
	 * screen.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletHeaderColorReplacesOnlyWhite() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		app.setJsonApp(new JSONObject("{\"style\":{\"tablet_page_header_bgcolor\":\"#112233\"}}"));
		assertEquals(0xFF112233, Utilities.setOrGetLayoutHeaderColor(a, null, true));
		// A white tablet header colour is not used as given but replaced by 0xFF369AFA.
		app.setJsonApp(new JSONObject("{\"style\":{\"tablet_page_header_bgcolor\":\"#FFFFFF\"}}"));
		assertEquals(0xFF369AFA, Utilities.setOrGetLayoutHeaderColor(a, null, true));
	}

	@Test
	public void disabledPageHasNoFragment() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A page whose pageoption sets disabled to true gives null even though it names a page
		// type.
		assertNull(Utilities.getFragment(a, new JSONObject("{\"pageoption\":{\"disabled\":true},\"option\":{\"type\":\"text\"}}"), new ArrayList<Integer>()));
	}

	@Test
	public void remoteFileThatCannotBeHadAnswersEmpty() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final DownloadData[] answer = new DownloadData[1];
		// Threads named with the pool- prefix are counted before the call, as the baseline the
		// loop below waits to get back to.
		final int threads = AppTestBase.threads("pool-");
		Utilities.getRemoteFile(a, "http://127.0.0.1:1/none", null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData data) {
				answer[0] = data;
			}
		}, false);
		// The answer is read right after the call, so the listener must already have run; a fetch
		// that fails answers with an empty result rather than null.
		assertEquals("", answer[0]._result);
		// and the thread that fetched it ends
		AppTestBase.loopUntil(new AppTestBase.Condition() {
			@Override
			public boolean holds() {
				return AppTestBase.threads("pool-") <= threads;
			}
		});
	}

	@Test
	public void cacheFileKeepsItsTextWhole() throws Exception {
		File file = File.createTempFile("cache", null);
		// The text holds characters outside ASCII, an accented e and the euro sign, so writing and
		// reading must agree on an encoding that covers them for the strings to match.
		Utilities.writeToFile("{\"nome\":\"Caff\u00e8 \u20ac\"}", file);
		assertEquals("{\"nome\":\"Caff\u00e8 \u20ac\"}", Utilities.readFromCacheFile(file));
	}
}
