/*
 * Wraps one SQLite database on the application context and offers generic row operations on its
 * tables, each holding an integer id key and one text column named like the table. Every write
 * method opens the writable database, does its work, closes it, and is synchronized on the single
 * instance. Callers address rows by the id that insert returns and read all rows back, newest
 * first, with getValues.
 */
package com.seldalio.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

	// All Static variables
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "SeldalioBooker";
	
	private static DatabaseHelper instance = null;
	
	public static DatabaseHelper getInstance() {
		if ( instance == null ) {
			instance = new DatabaseHelper();
		}
		return instance;
	}

	private DatabaseHelper() {
		super(SeldalioSharedApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	public synchronized int delete(String tableName, int rowId) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Returns the number of deleted rows, zero when the id is absent.
		int row = db.delete(tableName, "id=?", new String[] { Integer.toString(rowId) });

		db.close();

		return row;
	}
	
	public synchronized int deleteAll(String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes every row; the count removed is returned.
		int row = db.delete(tableName, null, null);
		db.close();
		return row;
	}

	public Map<Integer, String> getValues(String tableName) {
		return getValues(tableName, null);
	}

	public synchronized int insert(String tableName, String columnName, String value) {
		String[] columnNames = new String[1];
		columnNames[0] = columnName;
		String[] values = new String[1];
		values[0] = value;
		return insert(tableName, columnNames, values);
	}

	public synchronized int insert(String tableName, String[] columnNames, String[] values) {
		int row = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			for (int i = 0; i < columnNames.length; ++i) {
				contentValues.put(columnNames[i], values[i]);
			}

			// The id returned is read back as MAX(id) rather than taken from db.insert. It is -1
			// when the insert fails or when any exception is logged.
			long success = db.insert(tableName, null, contentValues);
			if ( success != -1 ) {
				String selectQuery = "SELECT MAX(id) FROM " + tableName;
				Cursor cursor = db.rawQuery(selectQuery, null);
				if ( cursor.moveToFirst() ) {
					row = cursor.getInt(0);
				}
				cursor.close();
			}
			db.close();
		} catch (Exception e) {
			LOG.e("Booker", "DatabaseHelper insert " + tableName + ":" + e.getMessage());
		}

		return row;
	}
	/**
	 * Creates four tables with the same shape, which getValues relies on: column 0 is the id and
	 * column 1 is the text value.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// userinfo
		String CREATE_TABLE_USERINFO = "CREATE TABLE UserInfo(id INTEGER PRIMARY KEY, UserInfo TEXT)";
		db.execSQL(CREATE_TABLE_USERINFO);
		// default settings
		String CREATE_TABLE_DEFAULTSETTINGS = "CREATE TABLE DefSettings(id INTEGER PRIMARY KEY, DefSettings TEXT)";
		db.execSQL(CREATE_TABLE_DEFAULTSETTINGS);
		// jobs bookings
		String CREATE_TABLE_JOBBOOKINGS = "CREATE TABLE JobBookings(id INTEGER PRIMARY KEY, JobBookings TEXT)";
		db.execSQL(CREATE_TABLE_JOBBOOKINGS);
		// regular address
		String CREATE_TABLE_REGULARADDRESS = "CREATE TABLE FavAddress(id INTEGER PRIMARY KEY, FavAddress TEXT)";
		db.execSQL(CREATE_TABLE_REGULARADDRESS);
	}

	/**
	 * Any version change drops all four tables and recreates them, so stored rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop existing tables
		db.execSQL("DROP TABLE IF EXISTS UserInfo");
		db.execSQL("DROP TABLE IF EXISTS DefSettings");
		db.execSQL("DROP TABLE IF EXISTS JobBookings");
		db.execSQL("DROP TABLE IF EXISTS FavAddress");
		// create new tables
		onCreate(db);
	}

	public synchronized int update(String tableName, String columnName, String value) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(columnName, value);
		// There is no where clause, so every row in the table gets the new value; the count
		// changed is returned.
		int row = db.update(tableName, cv, null, null);
		db.close();
		return row;
	}

	public synchronized int updateRow(String tableName, int rowId, String columnName, String value) {
		String[] columnNames = new String[1];
		columnNames[0] = columnName;
		String[] values = new String[1];
		values[0] = value;
		return updateRow(tableName, rowId, columnNames, values);
	}
	
	public synchronized int updateRow(String tableName, int rowId, String[] columnNames, String[] values) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		for (int i = 0; i < columnNames.length; ++i) {
			contentValues.put(columnNames[i], values[i]);
		}
		// Returns the number of rows changed, so 0 means no row has that id; JobBookings uses this
		// to decide whether to touch its cache.
		int row = db.update(tableName, contentValues, "id = ?", new String[] { Integer.toString(rowId) });
		db.close();
		return row;
	}

	/**
	 * The condition, when given, is appended to the SQL as text; the public overload always passes
	 * null.
	 */
	private Map<Integer, String> getValues(String tableName, String condition) {
		Map<Integer, String> values = new LinkedHashMap<Integer, String>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "SELECT  * FROM " + tableName;
			if (condition != null) selectQuery += " WHERE " + condition;
			// Descending ids put the newest rows first, and the LinkedHashMap keeps that order.
			selectQuery += " ORDER BY ID DESC";

			Cursor cursor = db.rawQuery(selectQuery, null);

			if ( cursor.moveToFirst() ) {
				do {
					Integer id = cursor.getInt(0);
					String value = cursor.getString(1);
					values.put(id, value);
				} while ( cursor.moveToNext() );
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			// On failure the map holds whatever rows were read before the error, possibly none.
			LOG.e("Booker", "DatabaseHelper getValues " + tableName + ":" + e.getMessage());
		}
		return values;
	}
}
