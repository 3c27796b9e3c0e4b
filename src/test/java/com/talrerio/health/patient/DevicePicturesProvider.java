/*
 * Serves an in-memory SQLite table named images through the ContentProvider interface, so queries,
 * inserts, updates and deletes against it act on real rows. onCreate opens the database once, and
 * each other method passes its arguments straight to that one table. The URI is ignored, except
 * that insert appends the new row id to it.
 */
package com.talrerio.health.patient;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stands in for the device's media store (authority "media") in tests: the pictures table that
 * ChooseImageActivity queries and the camera path inserts into, held in an in-memory SQLite table.
 */
public class DevicePicturesProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null database name makes SQLiteOpenHelper keep the data in memory, so each provider
		// instance starts with an empty table. onCreate builds the table on first open, and
		// onUpgrade never runs because the version stays 1.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT,"
						+ " mime_type TEXT, width INTEGER, height INTEGER, date_modified INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the insert fails, so the returned URI then ends in
		// -1.
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
