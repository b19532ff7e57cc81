/*
 * Stores beacon records in the SQLite table "beacons" through DatabaseHelper and reads them back
 * as Cursors. open() must be called first, because every query and update uses the database it
 * sets. close() releases the helper. Each row carries date_available as a "yyyy-MM-dd HH:mm:ss"
 * string. addBeacon starts it at the epoch, setBeaconShowed moves it forward, and the two
 * availability queries keep only rows whose value is not later than now. That string comparison
 * follows time order because the format is fixed width with the largest unit first.
 */
package com.torbevio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.torbevio.Other.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBAdapter {
	public static final String KEY_ID = "_id";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_REDIRECT = "redirect";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_DATE_AVAILABLE = "date_available";
	
	public static final String DATABASE_TABLE = "beacons";
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public DBAdapter(Context ctx) {
		context = ctx;
	}

	public DBAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Clears the enabled flag on every row. Returns false when no row changed, for example on an
	 * empty table.
	 */
	public boolean disableAllBeacons() {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_ENABLED, 0);
		return database.update(DATABASE_TABLE, updateValues, null, null) > 0;
	}

	/**
	 * Sets when the beacon may show again. With timeout 30 at 10:00, the row becomes available at
	 * 10:30. A timeout of zero or less puts the date 100 years ahead, so the availability queries
	 * skip it. Returns true only when a row with this id was updated.
	 */
	public boolean setBeaconShowed(int _id, int timeout) {
		Calendar calendar = Calendar.getInstance();
		if (timeout > 0) {
			calendar.add(Calendar.MINUTE, timeout); // Next show in X minutes
		} else {
			calendar.add(Calendar.YEAR, 100); // Never show again
		}
		ContentValues updateValues = new ContentValues();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		updateValues.put(KEY_DATE_AVAILABLE, format.format(calendar.getTime()));
		return database.update(DATABASE_TABLE, updateValues, KEY_ID + "=" + _id, null) > 0;
	}

	/**
	 * date_available is set to the epoch, formatted in the device time zone, so a newly added
	 * beacon passes the availability check at once.
	 */
	private ContentValues createContentValues(int _id, boolean enabled, String uuid, int major, int minor, double longitude,
			double latitude, String message, String redirect, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, _id);
		values.put(KEY_UUID, uuid);
		values.put(KEY_MAJOR, major);
		values.put(KEY_MINOR, minor);
		values.put(KEY_ENABLED, enabled ? 1 : 0);
		values.put(KEY_MESSAGE, message);
		values.put(KEY_REDIRECT, redirect);
		values.put(KEY_DISTANCE, distance);
		values.put(KEY_LATITUDE, latitude);
		values.put(KEY_LONGITUDE, longitude);
		values.put(KEY_TIMEOUT, timeout);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		values.put(KEY_DATE_AVAILABLE, format.format(new Date(0)));
		return values;
	}

	public Cursor getAllBeacons() {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE,
				KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT }, null, null, null, null, null);
	}

	/**
	 * Returns enabled rows whose date_available has passed. The column list puts longitude before
	 * latitude, unlike getAllBeacons, so read columns by name.
	 */
	public Cursor getAllBeaconsEnabled() {
		Calendar calendar = Calendar.getInstance();
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LONGITUDE,
				KEY_LATITUDE, KEY_ENABLED, KEY_TIMEOUT }, KEY_ENABLED + " = 1 AND " + KEY_DATE_AVAILABLE + " <= '"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime())+"' ", null, null, null, null);
	}

	/**
	 * Matches uuid as a substring through LIKE with % on both sides, requires exact major and
	 * minor values and a passed date_available, and limits the result to one row. The enabled flag
	 * is not checked here.
	 */
	public Cursor getBeaconAvailable(String uuid, int major, int minor) {
		Calendar calendar = Calendar.getInstance();
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE,
				KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT }, KEY_UUID + " like ? AND " + KEY_MAJOR + " = " + major + " AND " + KEY_MINOR + " = " + minor + " AND "
				+ KEY_DATE_AVAILABLE + " <= '"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime())+"' ", new String[] { "%" + uuid + "%" }, null, null, null, " 1");
	}

	public Cursor getBeaconDetails(int _id) {
		return database.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_MESSAGE, KEY_REDIRECT }, KEY_ID + " = " + _id, null, null, null, null);
	}

	/**
	 * Rewrites every field except the id and date_available, so an update keeps any delay set by
	 * setBeaconShowed.
	 */
	public boolean updateBeacon(int _id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message,
			String redirect, String distance, int timeout) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_UUID, uuid);
		updateValues.put(KEY_ENABLED, enabled ? 1 : 0);
		updateValues.put(KEY_MAJOR, major);
		updateValues.put(KEY_MINOR, minor);
		updateValues.put(KEY_LATITUDE, latitude);
		updateValues.put(KEY_LONGITUDE, longitude);
		updateValues.put(KEY_MESSAGE, message);
		updateValues.put(KEY_REDIRECT, redirect);
		updateValues.put(KEY_DISTANCE, distance);
		updateValues.put(KEY_TIMEOUT, timeout);
		return database.update(DATABASE_TABLE, updateValues, KEY_ID + "=" + _id, null) > 0;
	}

	/**
	 * insertOrThrow raises SQLException when the insert fails instead of returning -1. On success
	 * it returns the new row id.
	 */
	public long addBeacon(int _id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect,
			String distance, int timeout) {
		ContentValues initialValues = createContentValues(_id, enabled, uuid, major, minor, longitude, latitude, message, redirect, distance, timeout);
		return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
	}
}
