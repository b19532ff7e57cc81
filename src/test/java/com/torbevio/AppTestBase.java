package com.torbevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.torbevio.server.BackendServer;

import java.io.File;
import java.net.BindException;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the backend stand-in before each test, and the app as the launcher starts it.
 */
public abstract class AppTestBase {

	/**
	 * Polled on the test thread between rounds of main-looper time, so holds() must return at once
	 * rather than wait.
	 */
	public interface Condition {
		boolean holds();
	}

	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		// Gives every run the same device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		// The server listens on the port of the app's base URL, so the app reaches it without any
		// change.
		int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort();
		// the port may still be held by another run: wait for it
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = BackendServer.start(port, new File("stubs/server"), appFile());
			} catch (BindException e) {
				// Gives up after 601 tries 500 ms apart, about five minutes, and rethrows the last
				// BindException.
				if (attempt > 600)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The definition the server serves (null: the one for R.string.app_id).
	 */
	protected String appFile() {
		// Subclasses override this to serve another definition.
		return null;
	}

	/**
	 * Runs the main looper until the condition holds, as the app's threads talk to the server.
	 */
	public static void loopUntil(Condition condition) {
		// A 20 s deadline. The condition is checked first, so one that already holds returns
		// without idling.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Each round moves the main looper 100 ms ahead and then sleeps 20 ms of real time, so
			// the app's background threads can answer.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Makes the device's GPS report a fresh location.
	 */
	public static void setGpsLocation(Context c, double latitude, double longitude) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// A 10 m accuracy and the current time keep the fix from looking stale.
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}

	/**
	 * The running threads whose names start so.
	 */
	public static int threads(String namePrefix) {
		int threads = 0;
		// Counts every live thread in the JVM, not only the app's.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith(namePrefix))
				threads++;
		return threads;
	}

	public static boolean isShown(Activity a, int id) {
		View v = a.findViewById(id);
		// False both when the id is not in the layout and when the view or one of its parents is
		// hidden.
		return v != null && v.isShown();
	}

	/**
	 * Starts the launcher; declines the mailing list and accepts the promo popup; returns the intent it starts.
	 */
	protected Intent startApp() {
		final Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		final Intent[] next = new Intent[1];
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// Each round dismisses whichever of the two popups is up, so they may appear in
				// either order.
				if (isShown(main, R.id.login))
					main.findViewById(R.id.cancel).performClick();
				if (isShown(main, R.id.promopopupContainer))
					main.findViewById(R.id.mbButton).performClick();
				// getNextStartedActivity removes the intent from the queue, so it is returned only
				// once.
				next[0] = shadowOf(main).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Starts the app and the home it opens.
	 */
	protected Activity startHome() throws Exception {
		Intent intent = startApp();
		assertNotNull(intent);
		// Throws ClassCastException if the started component is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// One second of looper time lets the home's posted work run before the test looks at it.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		return controller.get();
	}
}
