package com.torbevio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void videoUrlPrefersMp4AndIsEmptyWithoutVideo() {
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
		AppTestBase.setGpsLocation(a, 45.4642, 9.19);

		JSONObject feeds = new JSONObject("{\"infos\":{\"order\":\"geo\"},\"items\":["
				+ "{\"nome\":\"Rome\",\"coords\":{\"lat\":41.9028,\"long\":12.4964}},"
				+ "{\"nome\":\"Near\",\"coords\":{\"lat\":45.4650,\"long\":9.19}},"
				+ "{\"nome\":\"Turin\",\"coords\":{\"lat\":45.0703,\"long\":7.6869}}]}");
		JSONArray items = Utilities.orderItemFeed(a, feeds).getJSONArray("items");

		assertEquals("Near", items.getJSONObject(0).getString("nome"));
		assertEquals("Turin", items.getJSONObject(1).getString("nome"));
		assertEquals("Rome", items.getJSONObject(2).getString("nome"));
		assertEquals("88 m", Utilities.getDistanceString(items.getJSONObject(0).getDouble("distance")));
		assertEquals("1 km", Utilities.getDistanceString(1500));
	}

	@Test
	public void colorsApplyAlphaAndFallBack() throws Exception {
		assertEquals(0x7FFF0000, Utilities.getFlatColor("#FF0000", 0.5));
		assertEquals(0xFF00FF00, Utilities.getFlatColor("00FF00", 1));

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		JSONObject style = new JSONObject("{\"text_color\":\"#112233\",\"text_bgcolor\":\"#445566\",\"bg_bgcolor\":\"#445566\",\"bg_bgalpha\":0}");
		assertEquals(0xFF112233, Utilities.getGenericColor(a, style, "text"));
		assertEquals(0x00445566, Utilities.getGenericColor(a, style, "bg"));
		assertEquals(Color.WHITE, Utilities.getGenericColor(a, style, "missing"));
	}
}
