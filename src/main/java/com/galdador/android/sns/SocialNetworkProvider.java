/*
 * Serves the six tables of the SocialNetwork contract from one SQLite database, built from SCHEMA
 * the first time it is opened. Every call first maps the URI to a table name and rejects anything
 * else. For a TABLE/ID URI it then narrows the caller's selection to that row before running the
 * SQLite query, insert, update or delete. Writes that change at least one row announce it on the
 * table URI, and query cursors register for notifications on the URI they were asked for.
 */
package com.galdador.android.sns;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.List;

/**
 * The social network provider: one SQLite table per SocialNetwork table, rows addressed as
 * content://com.galdador.android.sns/TABLE or TABLE/ID. Every change notifies the table's URI.
 */
public class SocialNetworkProvider extends ContentProvider {
	private static final String DATABASE_NAME = "social_network.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Run in order by onCreate; the UNIQUE name in services makes a duplicate insert fail, while
	 * image_cache replaces the row with the same serial and tag.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE services (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE,"
			+ " publish_email TEXT, url TEXT, publish_by_email INTEGER, serial INTEGER,"
			+ " permissions TEXT, account_setup TEXT)",
		"CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
			+ " service_id INTEGER, user_name TEXT, user_id TEXT, content_id INTEGER DEFAULT -1,"
			+ " type INTEGER DEFAULT 0, last_update INTEGER DEFAULT 0, has_update INTEGER DEFAULT 0,"
			+ " last_check INTEGER DEFAULT 0)",
		"CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, title TEXT,"
			+ " description TEXT, update_date INTEGER, thumbnail_url TEXT, url TEXT, duration INTEGER,"
			+ " rating INTEGER)",
		"CREATE TABLE sns (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_date INTEGER,"
			+ " status_date INTEGER, status_message TEXT)",
		"CREATE TABLE image_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, serial INTEGER, tag INTEGER,"
			+ " data BLOB, UNIQUE (serial, tag) ON CONFLICT REPLACE)",
		"CREATE TABLE upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id INTEGER,"
			+ " content_type INTEGER, content_title TEXT, content_description TEXT, content_url TEXT,"
			+ " status INTEGER DEFAULT 0)"
	};

	/**
	 * Checked by table(): only these first path segments reach SQL, where the segment is used as
	 * the table name.
	 */
	private static final List<String> TABLES = Arrays.asList(SocialNetwork.Services.TABLE,
			SocialNetwork.Status.TABLE, SocialNetwork.Media.TABLE, SocialNetwork.SNSs.TABLE,
			SocialNetwork.ImgCache.TABLE, SocialNetwork.Upload.TABLE);

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || segments.size() > 2 || !TABLES.contains(segments.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return segments.get(0);
	}

	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() == 2;
	}

	/** The selection, narrowed to the row's id for a row URI. */
	private static String where(Uri uri, String selection) {
		if (!isRow(uri)) {
			return selection;
		}
		String byId = BaseColumns._ID + "=?";
		// The caller's selection is wrapped in parentheses so an OR inside it cannot bypass the id
		// test; e.g. status=? OR status=? on upload/7 becomes (status=? OR status=?) AND _id=?.
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isRow(uri)) {
			return selectionArgs;
		}
		// The id goes after the caller's arguments to match the _id=? that where() puts last, so
		// for the example above {"0","1"} becomes {"0","1","7"}; parseId throws if the second
		// segment is not a number.
		String id = String.valueOf(ContentUris.parseId(uri));
		if (selectionArgs == null) {
			return new String[] { id };
		}
		String[] args = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[selectionArgs.length] = id;
		return args;
	}

	private void notifyChange(Uri uri) {
		// Always the table URI, even when a single row changed.
		getContext().getContentResolver().notifyChange(
				Uri.withAppendedPath(SocialNetwork.CONTENT_URI, table(uri)), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Registered on the requested URI, which may be a row URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
				+ "vnd.galdador.sns." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLite picks a new row's id, so inserting into TABLE/ID is refused.
		if (isRow(uri)) {
			throw new IllegalArgumentException("Insert into a row URI " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		// SQLite returns -1 when the insert fails, e.g. for a services name already present; the
		// caller then gets null and no notification is sent.
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(Uri.withAppendedPath(SocialNetwork.CONTENT_URI, table(uri)), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Nothing is announced when no row matched.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
				whereArgs(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
