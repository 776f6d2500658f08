/*
 * Stand-in for the phone's own providers that the app reads: the media provider (authority
 * "media", e.g. MediaStore.Images) and the contacts provider (authority "contacts",
 * Contacts.People). Rows inserted through a resolver are kept in memory, each path its own table,
 * and answered to queries with the projection asked; a media row's file (its _data column) is
 * opened for openInputStream. Runs and tests register one under each authority.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneProvider extends ContentProvider {
	/** Rows by table path, e.g. "external/images/media" or "people". */
	private final Map<String, List<ContentValues>> mTables = new HashMap<String, List<ContentValues>>();
	private long mLastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	private static boolean isRow(Uri uri) {
		return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
	}

	/** The table's path: the URI's path without a row id. */
	private static String table(Uri uri) {
		String path = uri.getPath().replaceAll("^/+|/+$", "");
		return isRow(uri) ? path.substring(0, path.lastIndexOf('/')) : path;
	}

	/** The rows that the URI names: one row, or its whole table. */
	private synchronized List<ContentValues> rows(Uri uri) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		List<ContentValues> table = mTables.get(table(uri));
		if (table != null) {
			for (ContentValues row : table) {
				if (!isRow(uri) || row.getAsLong(BaseColumns._ID) == ContentUris.parseId(uri)) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, ++mLastId);
		List<ContentValues> table = mTables.get(table(uri));
		if (table == null) {
			table = new ArrayList<ContentValues>();
			mTables.put(table(uri), table);
		}
		table.add(row);
		return ContentUris.withAppendedId(uri, mLastId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> rows = rows(uri);
		if (projection == null) {
			projection = rows.isEmpty() ? new String[] { BaseColumns._ID }
					: rows.get(0).keySet().toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<ContentValues> rows = rows(uri);
		if (rows.isEmpty() || rows.get(0).getAsString(MediaStore.MediaColumns.DATA) == null) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(rows.get(0).getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
