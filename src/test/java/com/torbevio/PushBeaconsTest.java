/*
 * Drives push registration, push notifications and beacon notifications through the app's services
 * under Robolectric, reading results from the shadow notification manager and from the shadow
 * application's queue of started services. startedService takes intents off that queue until it
 * meets the one for the service asked for, so intents passed over on the way are gone for later
 * lookups. push hands a receive intent straight to the push service and reads back the
 * notification posted under id 1.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushBeaconsTest extends AppTestBase {

	private Application app = RuntimeEnvironment.getApplication();
	private NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void startRegistersForPushOnTheServer() {
		startApp();
		Intent registration = startedService(GCMIntentService.class);
		// The registration intent is handed to a freshly built intent service and handled on the
		// test thread, so registration has finished before the next line.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();

		String id = GCMRegistrar.getRegistrationId(app);
		assertTrue(id.length() > 0);
		// The test server must have received exactly one id, the same one the registrar stored on
		// the device.
		assertEquals(Arrays.asList(id), server.getPushIds());
		// set only when the server answered 1
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void pushMessagePostsNotificationOpeningAppOrLink() {
		Notification n = push("{\"message\":\"Big news\",\"open\":\"app\"}");
		assertEquals("Big news", shadowOf(n).getContentText());
		// The auto-cancel flag is tested as one bit, so other flags may be set as well.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppsBuilderMain.class.getName(), open.getComponent().getClassName());
		// The intent opens the main activity and carries the pushed text as an extra under the
		// app's push key.
		assertEquals("Big news", open.getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT));

		// A link push makes the notification open the given URL with ACTION_VIEW instead of the
		// app.
		n = push("{\"message\":\"See this\",\"open\":\"link\",\"url\":\"http://example.com/news\"}");
		open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://example.com/news", open.getDataString());
	}

	@Test
	public void beaconInRangeNotifiesOnceWithinTimeoutAndOpensDisplay() {
		// Bluetooth is turned on in the shadow adapter before the app starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startApp();
		// The service is built from the intent the app itself started and given one start command,
		// with no flags and start id 1.
		ServiceController<BeaconsService> service = Robolectric.buildService(BeaconsService.class, startedService(BeaconsService.class)).create().startCommand(0, 1);
		IBeacon milan = new IBeacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 1, 1);
		IBeaconManager.setBeaconsInRange(Arrays.asList(milan));
		// Idling the main looper runs whatever the change in beacons in range posted there.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Welcome to our Milan office", shadowOf(n).getContentText());

		// After clearing, the same beacon is reported again; no new notification may appear,
		// because the second sighting falls within the timeout the test name refers to.
		nm.cancelAll();
		IBeaconManager.setBeaconsInRange(Arrays.asList(milan));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// The beacon list is set through a static call, so it is cleared here to keep it from
		// reaching later tests.
		IBeaconManager.setBeaconsInRange(null);
		service.destroy();

		// The notification's saved intent starts the display, which must show the beacon message
		// and, on the redirect button, start a view of the page URL.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		Activity display = Robolectric.buildActivity(BeaconsDisplay.class, open).setup().get();
		assertEquals("Welcome to our Milan office", ((TextView) display.findViewById(R.id.beacon_message)).getText().toString());
		display.findViewById(R.id.beacon_redirect).performClick();
		assertEquals("http://127.0.0.1:8765/data/page.html", shadowOf(display).getNextStartedActivity().getDataString());
	}

	/** The intent the app started for the service (the launcher starts the beacons service and push registration). */
	private Intent startedService(Class<?> service) {
		Intent intent;
		// Each call removes an intent from the queue, so this loop consumes every intent before
		// the match.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// An intent with a component is matched by class name; one without is matched only by
			// the beacons action, and only when the beacons service is asked for.
			if (intent.getComponent() != null ? intent.getComponent().getClassName().equals(service.getName())
					: AppsBuilderApplication.AB_BEACONS_SERVICES.equals(intent.getAction()) && service == BeaconsService.class)
				return intent;
		}
		// Running out of started services fails the test.
		throw new AssertionError("not started: " + service.getName());
	}

	private Notification push(String message) {
		// The receive action with a message extra holding a JSON payload is what the push service
		// is handed, as a push delivery would be.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		// Each push is read back by id 1, so a second push in one test returns the notification
		// that replaced the first under that id.
		return shadowOf(nm).getNotification(1);
	}
}
