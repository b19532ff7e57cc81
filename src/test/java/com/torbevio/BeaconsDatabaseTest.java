/*
 * Checks how the application stores the beacons of an app definition in the local database that
 * DBAdapter reads. Each run puts a definition holding the given beacons into the application,
 * calls beacons, and then opens DBAdapter to count and query the rows. A second run with a
 * different list shows which rows are updated, added or disabled. All beacons share one UUID and
 * one major, so lookups by UUID, major and minor tell them apart by minor alone.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.torbevio.AppsBuilderApplication.ABResult;
import com.torbevio.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconsDatabaseTest {

	private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	/**
	 * Builds one beacon object as JSON text; only the id, the enabled flag, the minor and the
	 * message vary between beacons.
	 */
	private static String beacon(int id, boolean enabled, int minor, String message) {
		return "{\"id\":" + id + ",\"enabled\":" + enabled + ",\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":" + minor
				+ ",\"latitude\":45.46,\"longitude\":9.19,\"message\":\"" + message + "\",\"redirect_url\":\"http://example.com/\",\"distance\":\"near\",\"timeout\":10}";
	}

	private void runBeacons(Activity a, String beacons) throws Exception {
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		app.setJsonApp(new JSONObject("{\"categories\":[{}],\"beacons\":[" + beacons + "]}"));
		final boolean[] done = new boolean[1];
		app.beacons(a, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				done[0] = true;
			}
		});
		// The flag is read right after beacons returns, so this passes only if the listener has
		// been called before that call returns.
		assertTrue(done[0]);
	}

	/**
	 * Reads the row count and then closes the cursor, so callers can pass a query straight in.
	 */
	private int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void beaconsAreStoredUpdatedAndPutOff() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		runBeacons(a, beacon(1, true, 10, "Welcome") + "," + beacon(2, true, 20, "Sale"));

		DBAdapter db = new DBAdapter(a).open();
		assertEquals(2, count(db.getAllBeacons()));
		assertEquals(2, count(db.getAllBeaconsEnabled()));
		db.close();

		// beacon 1 changed, beacon 2 left out (so disabled), beacon 3 new
		runBeacons(a, beacon(1, true, 11, "Hello again") + "," + beacon(3, true, 30, "New"));
		db = new DBAdapter(a).open();
		// There are three rows: beacon 2 is kept although the new list leaves it out, and beacon 3
		// is added. Of these, beacons 1 and 3 are enabled.
		assertEquals(3, count(db.getAllBeacons()));
		assertEquals(2, count(db.getAllBeaconsEnabled()));
		Cursor details = db.getBeaconDetails(1);
		assertTrue(details.moveToFirst());
		assertEquals("Hello again", details.getString(details.getColumnIndex(DBAdapter.KEY_MESSAGE)));
		details.close();

		// The lookup matches beacon 1 by its new minor, 11. Its old minor, 10, no longer matches
		// any row.
		Cursor found = db.getBeaconAvailable(UUID, 1, 11);
		assertTrue(found.moveToFirst());
		assertEquals(1, found.getInt(found.getColumnIndex(DBAdapter.KEY_ID)));
		found.close();
		assertFalse(db.getBeaconAvailable(UUID, 1, 10).moveToFirst());

		// After setBeaconShowed(1, 10), the same lookup by minor 11 returns no row.
		db.setBeaconShowed(1, 10);
		assertEquals(0, count(db.getBeaconAvailable(UUID, 1, 11)));
		db.close();
	}
}
