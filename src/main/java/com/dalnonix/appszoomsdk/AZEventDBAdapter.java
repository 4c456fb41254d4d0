package com.dalnonix.appszoomsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class AZEventDBAdapter: the store of the event urls that could not be sent.
 */
class AZEventDBAdapter {

	/** The database name. */
	private static final String DATABASE_NAME = "dalnonix_events.db";

	/** The database version. */
	private static final int DATABASE_VERSION = 1;

	/** The events table. */
	private static final String TABLE_EVENTS = "events";

	/** The row id column. */
	private static final String KEY_ROWID = "_id";

	/** The event url column. */
	private static final String KEY_URL = "url";

	/** The database helper. */
	private final DatabaseHelper dbHelper;

	/** The database. */
	private SQLiteDatabase db;

	/** The helper that creates the events table. */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Constructor
		 *
		 * @param context the context
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// An INTEGER PRIMARY KEY is the rowid, and an insert takes one more than the largest
			// id, so the ids follow insertion order.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS + " (" + KEY_ROWID + " INTEGER PRIMARY KEY, " + KEY_URL + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the stored events instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
			onCreate(db);
		}
	}

	/**
	 * Constructor
	 *
	 * @param context the context
	 */
	AZEventDBAdapter(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Opens the store for writing.
	 *
	 * @return this adapter
	 * @throws SQLException if the store cannot be opened
	 */
	AZEventDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Opens the store for reading.
	 *
	 * @return this adapter
	 * @throws SQLException if the store cannot be opened
	 */
	AZEventDBAdapter openRead() throws SQLException {
		// getAllEvents renumbers rows, which needs a database that can be written.
		db = dbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Opens the store for writing.
	 *
	 * @return this adapter
	 * @throws SQLException if the store cannot be opened
	 */
	AZEventDBAdapter openWrite() throws SQLException {
		return open();
	}

	/**
	 * Closes the store.
	 */
	void close() {
		dbHelper.close();
	}

	/**
	 * Stores an event url after the others.
	 *
	 * @param url the event url
	 * @return the row id
	 */
	long createEvent(String url) {
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		// Returns -1 if the insert fails, for example when a null url breaks the NOT NULL column.
		return db.insert(TABLE_EVENTS, null, values);
	}

	/**
	 * Deletes an event.
	 *
	 * @param id the row id
	 * @return true if a row was deleted
	 */
	boolean deleteEvent(int id) {
		// Matches by the number that getAllEvents last gave, which is 1..n in the order the rows
		// were stored.
		return db.delete(TABLE_EVENTS, KEY_ROWID + "=" + id, null) > 0;
	}

	/**
	 * Gets all the stored event urls, oldest first. The rows are numbered 1..n in that order first, so
	 * the i-th url returned is row i+1 even after a flush that deleted only the first rows.
	 *
	 * @return the event urls
	 */
	List<String> getAllEvents() {
		List<String> events = new ArrayList<String>();
		// The renumbering runs in one transaction, so a failure keeps every old id.
		db.beginTransaction();
		try {
			Cursor cursor = db.query(TABLE_EVENTS, new String[] {KEY_ROWID, KEY_URL}, null, null, null, null, KEY_ROWID);
			while (cursor.moveToNext()) {
				// Rows are read in ascending order, so each new id is no larger than the old one
				// and smaller than every row not yet read, and an UPDATE never meets an existing
				// key. Example: rows 2 and 3 become 1 and 2.
				int id = events.size() + 1;
				if (cursor.getInt(0) != id) {
					db.execSQL("UPDATE " + TABLE_EVENTS + " SET " + KEY_ROWID + "=" + id + " WHERE " + KEY_ROWID + "=" + cursor.getInt(0));
				}
				events.add(cursor.getString(1));
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return events;
	}
}
