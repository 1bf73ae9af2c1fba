/*
 * Keeps beacon rows in a local SQLite table keyed by an id the caller supplies. `open` must run
 * before any query or write, since `db` is only set there; `close` releases the helper's
 * connection. Adds and updates share one `ContentValues` builder, so both write every column,
 * `_id` included. `disableAllBeacons` clears the enabled flag on every row in one statement.
 */
package com.braremex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's beacons in the local SQLite database.
 */
public class DBBeaconsAdapter {

	private static final String TABLE = "beacons";

	private final SQLiteOpenHelper helper;

	/**
	 * Null until `open` is called.
	 */
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// `_id` is declared `INTEGER PRIMARY KEY`, so it is the rowid and unique; a second
				// insert with the same id cannot add a row.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
						+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public DBBeaconsAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// The boolean lands as 1 or 0 in the INTEGER column; a row read back shows enabled as 0
		// after this.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	/**
	 * @return Cursor on all the beacons, by id
	 */
	public Cursor getAllBeacons() {
		// Rows come in ascending id order; the caller owns the cursor and must close it.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// `insert` gives the new row id, or -1 when the row cannot be added, for example an id
		// already stored.
		return db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Returns the number of rows changed, 0 when no row has this id, in which case nothing is
		// written.
		return db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[] {String.valueOf(id)});
	}

	private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
