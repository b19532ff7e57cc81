/*
 * Drives the launcher activity AppsBuilderMain against the BackendServer that AppTestBase starts
 * before each test, and checks which activity it starts and which dialogs and messages it shows on
 * the way. Each test builds the launcher with Robolectric, then polls with loopUntil or waitFor
 * while the main looper runs, because the app's results from the server arrive through that
 * looper. The server's recorded requests, its mailing list and its chosen definition file are read
 * or set: reading them checks what the app sent, and setting the file picks what the app receives.
 * DemoApplication replaces the application for the one test that runs in demo mode.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest extends AppTestBase {

	/**
	 * The application built as a demo (R.string.demo = 1).
	 */
	public static class DemoApplication extends AppsBuilderApplication {
		/**
		 * Built on the first getResources call and returned on every later one, so the application
		 * hands out one Resources object throughout.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources r = super.getResources();
				// The wrapper shares the real assets, display metrics and configuration, so every
				// lookup other than getString(R.string.demo) answers as the real resources would.
				resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.demo ? "1" : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	/**
	 * Polls until TestViews.findText finds the text anywhere under the activity's content view. It
	 * fails once the 20 seconds that loopUntil allows have passed.
	 */
	private static void waitFor(final Activity a, final String text) {
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return TestViews.findText(a.findViewById(android.R.id.content), text) != null;
			}
		});
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Lets one second of main-looper time pass, so work that the click posts runs before the
		// test looks at the views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void startOpensHomeAndReusesCachedDefinition() throws Exception {
		// The first start fetches the definition and stores the app's id, which the next assertion
		// checks.
		Intent home = startApp();
		assertEquals(AppsBuilderFragmentActivityCategory.class.getName(), home.getComponent().getClassName());
		assertEquals("ab1000", AppsBuilderApplication.getAppsBuilderId(RuntimeEnvironment.getApplication()));

		// The second start asks for /app/1001 again and sends, in its md5 field, the hash of the
		// definition it already holds. The stub file is read with its newlines removed because
		// that text is what the hash is compared against.
		home = startApp();
		String definition = new String(Files.readAllBytes(Paths.get("stubs/server/app-1001.json")), "UTF-8").replace("\n", "");
		assertEquals(Utilities.hash(definition), server.lastRequest("/app/1001").fields.get("md5"));
		assertEquals(AppsBuilderFragmentActivityCategory.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void brokenDefinitionOpensNoHome() {
		// With a definition the app cannot use, the launcher must show its error message and start
		// no activity.
		server.setAppFile("app-1001-broken.json");
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(main, "The app could not be loaded.");
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	@Config(application = DemoApplication.class)
	public void demoAsksForTheCode() {
		// In demo mode the launcher asks for a code before loading any app.
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return isShown(main, R.id.code);
			}
		});
		// Pressing OK with the field empty, and then with an eleven-digit code, each leaves the
		// prompt shown.
		click(main, R.id.ok);
		waitFor(main, "Please insert the code of your app.");
		((EditText) main.findViewById(R.id.code)).setText("12345678901");
		click(main, R.id.ok);
		waitFor(main, "Please insert the code of your app.");

		((EditText) main.findViewById(R.id.code)).setText("1002");
		// A code that names a served definition loads it. The test then checks that /app/1002 was
		// requested and that the first category of the loaded JSON is named Hello.
		click(main, R.id.ok);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// The mailing-list login may show before the next activity starts; cancelling it
				// lets the start go on.
				if (isShown(main, R.id.login))
					main.findViewById(R.id.cancel).performClick();
				// peekNextStartedActivity leaves the intent in place, unlike
				// getNextStartedActivity.
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		assertNotNull(server.lastRequest("/app/1002"));
		assertEquals("Hello", AppsBuilderApplication.getJsonApp(main).optJSONArray("categories").optJSONObject(0).optString("nome"));
	}

	@Test
	public void pushShowsItsMessage() {
		// The launcher is built with the intent a push notification carries, which holds the
		// message text.
		Intent intent = Utilities.getPushIntent(RuntimeEnvironment.getApplication(), "Big news");
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertTrue(isShown(main, R.id.push));
		assertNotNull(TestViews.findText(main.findViewById(R.id.push), "Big news"));

		// OK starts AppsBuilderMain again, and the new intent holds no push text.
		click(main, R.id.ok);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AppsBuilderMain.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT));
	}

	@Test
	public void mailingListTakesAValidEmailOnce() {
		final Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return isShown(main, R.id.login);
			}
		});
		// On the first run the launcher offers the mailing list. An address that fails the app's
		// check shows an error, and the server stores nothing.
		EditText email = (EditText) main.findViewById(R.id.username);
		email.setText("not-an-email");
		click(main, R.id.ok);
		waitFor(main, "Please insert a valid email.");
		assertTrue(server.getMailingList().isEmpty());

		// A valid address is thanked and sent, and it becomes the first entry of the server's
		// list.
		email.setText("me@mail.Example2.com");
		click(main, R.id.ok);
		waitFor(main, "Thanks!");
		assertEquals("me@mail.Example2.com", server.getMailingList().get(0));

		// A second launcher in the same test must skip the mailing list. The assertion runs on
		// every poll, so it fails if the login shows at any point before the promo popup appears.
		final Activity again = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				assertFalse(isShown(again, R.id.login));
				return isShown(again, R.id.promopopupContainer);
			}
		});
	}

	@Test
	public void promoPopupShowsTheMessageThenGoesOn() {
		// This definition carries a promo popup, so the launcher stops at it.
		server.setAppFile("app-1001-tabslide.json");
		final Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return isShown(main, R.id.promopopupContainer);
			}
		});
		WebView content = (WebView) main.findViewById(R.id.promopopupContainer).findViewById(R.id.content);
		// The popup's WebView receives the promo HTML through loadDataWithBaseURL, and no activity
		// starts while the popup is shown.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
		assertNull(shadowOf(main).peekNextStartedActivity());

		// The launcher starts the next activity only after mbButton is tapped.
		click(main, R.id.mbButton);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
	}
}
