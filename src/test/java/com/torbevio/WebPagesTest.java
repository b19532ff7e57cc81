/*
 * Opens pages from the home list through PageTestBase and checks how text, site, link, SMS and
 * contact pages behave: what the web view loads, which system intents leave the app, and the
 * notice shown when no app can take a link.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends PageTestBase {

	/**
	 * Casts the page's own view, so this suits only pages whose view is a WebView.
	 */
	private WebView webView(String name) throws Exception {
		open(name);
		return (WebView) pageView();
	}

	@Test
	public void textPageShowsHtmlAndSitePageLoadsServerUrl() throws Exception {
		WebView text = webView("Welcome");
		// Text pages are loaded as data with a base URL, site pages by URL; the back press returns
		// to the home list so the next open can find its entry.
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<h1>Welcome</h1>"));
		home.onBackPressed();
		WebView site = webView("Web page");
		assertEquals("http://127.0.0.1:8765/data/page.html", shadowOf(site).getLastLoadedUrl());
	}

	@Test
	public void telLinkStartsDialAndStaysOutOfView() throws Exception {
		WebView site = webView("Web page");
		// True means the web view does not load the tel link itself; a dial intent is started
		// instead, and the page's URL stays the last one loaded.
		assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, "tel:555123"));
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555123", dial.getDataString());
		assertEquals("http://127.0.0.1:8765/data/page.html", shadowOf(site).getLastLoadedUrl());
		// A link on the same server returns false, so the web view loads it itself.
		assertFalse(site.getWebViewClient().shouldOverrideUrlLoading(site, "http://127.0.0.1:8765/data/other.html"));
	}

	@Test
	public void outsideSiteAndSmsGoToTheSystem() throws Exception {
		// Opening an outside site starts a view intent at once and leaves the category page
		// showing, which is why the SMS entry can be opened next without going back.
		open("Our website");
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/", view.getDataString());
		assertTrue(page() instanceof AppsBuilderFragmentCategory);

		open("Send us an SMS");
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals("sms:12345", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
	}

	@Test
	public void contactListsFieldsAndPhoneDials() throws Exception {
		open("Contact us");
		// texts returns shown, non-empty texts in tree order, so the contact page must show
		// exactly these three fields in this order.
		assertEquals(Arrays.asList("+390123456", "info@example.com", "Via Roma 1, Milano"), TestViews.texts(pageView(), null));
		TestViews.findText(pageView(), "+390123456").performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+390123456", dial.getDataString());
	}

	@Test
	public void linksWithNoAppToTakeThemTellTheUser() throws Exception {
		// With checkActivities on, the shadow application refuses intents no activity resolves, so
		// links with no handler take the app's no-application path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView site = webView("Web page");
		assertTrue(site.getWebViewClient().shouldOverrideUrlLoading(site, "mailto:info@example.com"));
		// Counting copies checks one notice per failed link: after the second failure, from the
		// contact page, there must be two.
		assertEquals(1, Collections.frequency(TestViews.texts(home.findViewById(android.R.id.content), null), "No application can open this."));
		home.onBackPressed();
		open("Contact us");
		TestViews.findText(pageView(), "info@example.com").performClick();
		assertEquals(2, Collections.frequency(TestViews.texts(home.findViewById(android.R.id.content), null), "No application can open this."));
	}
}
