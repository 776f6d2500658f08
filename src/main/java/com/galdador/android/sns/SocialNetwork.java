/*
 * Defines the provider's authority, one nested class per table with its URI and column names, and
 * static helpers that turn items into ContentValues and cursor rows back into items. Every read
 * goes through query, which asks the ContentResolver for all columns sorted by _id and hands each
 * row to the table's RowReader. Writes build ContentValues and call insert, update or delete on a
 * table URI or a row URI. Callers pass their own ContentResolver and nothing is kept here, so an
 * item's mId only means something after it has been read back, or stored by a method that copies
 * the new row id into it.
 */
package com.galdador.android.sns;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Contract of the social network provider (SocialNetworkProvider): its tables, their columns and
 * the calls that read and write their rows. Row URIs are content://com.galdador.android.sns/TABLE/ID.
 */
public final class SocialNetwork {
	public static final String AUTHORITY = "com.galdador.android.sns";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private SocialNetwork() {
	}

	/** Reads one row of a cursor into an item. */
	interface RowReader<T> {
		T read(Cursor c);
	}

	/**
	 * Returns every matching row in ascending _id order, which for these AUTOINCREMENT tables is
	 * insertion order; a null cursor gives an empty list rather than null, so single-row lookups
	 * can just test isEmpty.
	 */
	static <T> ArrayList<T> query(ContentResolver cr, Uri uri, String selection, String[] args,
			RowReader<T> reader) {
		ArrayList<T> list = new ArrayList<T>();
		// A null projection asks for all columns, which each RowReader needs because it finds
		// columns by name.
		Cursor c = cr.query(uri, null, selection, args, BaseColumns._ID);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(reader.read(c));
			}
			c.close();
		}
		return list;
	}

	/**
	 * The three getters find the column by name and throw IllegalArgumentException if the cursor
	 * lacks it, instead of reading from a wrong index.
	 */
	static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	static int integer(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	static long number(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Reads the row id from the last path segment, e.g. .../status/12 gives 12.
	 */
	static int id(Uri uri) {
		return (int) ContentUris.parseId(uri);
	}

	public static final class Services implements BaseColumns {
		public static final String TABLE = "services";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetwork.CONTENT_URI, TABLE);
		public static final String NAME = "name";
		public static final String PUBLISH_EMAIL = "publish_email";
		public static final String URL = "url";
		public static final String PUBLISH_BY_EMAIL = "publish_by_email";
		public static final String SERIAL = "serial";
		public static final String PERMISSIONS = "permissions";
		public static final String ACCOUNT_SETUP = "account_setup";

		/**
		 * Maps a services row to a ServiceItem; publish_by_email is stored as 0 or 1, so any
		 * non-zero value reads back as true.
		 */
		private static final RowReader<ServiceItem> READER = new RowReader<ServiceItem>() {
			public ServiceItem read(Cursor c) {
				ServiceItem item = new ServiceItem(string(c, NAME), string(c, PUBLISH_EMAIL),
						string(c, URL), integer(c, PUBLISH_BY_EMAIL) != 0, integer(c, SERIAL));
				item.mId = integer(c, _ID);
				item.mPermissions = string(c, PERMISSIONS);
				item.mAccountSetup = string(c, ACCOUNT_SETUP);
				return item;
			}
		};

		/**
		 * Registers a service. A name already registered keeps its row, whose URI is returned.
		 */
		public static Uri addService(ContentResolver cr, ServiceItem item) {
			// The name lookup comes first because name is UNIQUE in the provider's schema: a plain
			// insert of a known name would fail and return null, whereas this returns the existing
			// row's URI and leaves its stored values unchanged.
			ServiceItem old = getServiceByName(cr, item.mName);
			if (old != null) {
				return ContentUris.withAppendedId(CONTENT_URI, old.mId);
			}
			ContentValues values = new ContentValues();
			values.put(NAME, item.mName);
			values.put(PUBLISH_EMAIL, item.mPublishEmail);
			values.put(URL, item.mUrl);
			values.put(PUBLISH_BY_EMAIL, item.mPublishByEmail ? 1 : 0);
			values.put(SERIAL, item.mSerial);
			values.put(PERMISSIONS, item.mPermissions);
			values.put(ACCOUNT_SETUP, item.mAccountSetup);
			return cr.insert(CONTENT_URI, values);
		}

		public static ArrayList<ServiceItem> getServices(ContentResolver cr) {
			return query(cr, CONTENT_URI, null, null, READER);
		}

		public static ServiceItem getServiceById(ContentResolver cr, int id) {
			// A row URI makes the provider add _id=? to the query, so the list holds zero or one
			// item.
			ArrayList<ServiceItem> list = query(cr, ContentUris.withAppendedId(CONTENT_URI, id), null, null, READER);
			return list.isEmpty() ? null : list.get(0);
		}

		public static ServiceItem getServiceByName(ContentResolver cr, String name) {
			// Names are unique, so the first match is the only one; null means the name is not
			// registered.
			ArrayList<ServiceItem> list = query(cr, CONTENT_URI, NAME + "=?", new String[] { name }, READER);
			return list.isEmpty() ? null : list.get(0);
		}
	}

	public static final class Status implements BaseColumns {
		public static final String TABLE = "status";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetwork.CONTENT_URI, TABLE);
		public static final String CONTACT_ID = "contact_id";
		public static final String SERVICE_ID = "service_id";
		public static final String USER_NAME = "user_name";
		public static final String USER_ID = "user_id";
		public static final String CONTENT_ID = "content_id";
		public static final String TYPE = "type";
		public static final String LAST_UPDATE = "last_update";
		public static final String HAS_UPDATE = "has_update";
		public static final String LAST_CHECK = "last_check";

		/**
		 * Fills a StatusItem column by column; the user name goes through its setter because that
		 * field is private.
		 */
		private static final RowReader<StatusItem> READER = new RowReader<StatusItem>() {
			public StatusItem read(Cursor c) {
				StatusItem item = new StatusItem(integer(c, CONTACT_ID), integer(c, SERVICE_ID));
				item.mId = integer(c, _ID);
				item.setUserName(string(c, USER_NAME));
				item.mUserId = string(c, USER_ID);
				item.mContentId = integer(c, CONTENT_ID);
				item.mType = integer(c, TYPE);
				item.mLastUpdate = number(c, LAST_UPDATE);
				item.mHasUpdate = integer(c, HAS_UPDATE) != 0;
				item.mLastCheck = number(c, LAST_CHECK);
				return item;
			}
		};

		/**
		 * Shared by insert and update, so both write the same nine columns; the item's own mId is
		 * left out, so the row id is always chosen by the database.
		 */
		private static ContentValues values(StatusItem item) {
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, item.mContactId);
			values.put(SERVICE_ID, item.mServiceId);
			values.put(USER_NAME, item.getUserName());
			values.put(USER_ID, item.mUserId);
			values.put(CONTENT_ID, item.mContentId);
			values.put(TYPE, item.mType);
			values.put(LAST_UPDATE, item.mLastUpdate);
			values.put(HAS_UPDATE, item.mHasUpdate ? 1 : 0);
			values.put(LAST_CHECK, item.mLastCheck);
			return values;
		}

		public static Uri addStatusRecord(ContentResolver cr, StatusItem item) {
			// On success the new row id is written back into the item, so a later updateRecord on
			// the same object targets this row; on failure the item keeps mId -1.
			Uri uri = cr.insert(CONTENT_URI, values(item));
			if (uri != null) {
				item.mId = id(uri);
			}
			return uri;
		}

		/** Writes the item over its row; returns the number of rows changed. */
		public static int updateRecord(ContentResolver cr, StatusItem item) {
			// An item never stored still has mId -1, which matches no row, so the call returns 0
			// and changes nothing.
			return cr.update(ContentUris.withAppendedId(CONTENT_URI, item.mId), values(item), null, null);
		}

		public static ArrayList<StatusItem> getStatusWithServiceId(ContentResolver cr, int serviceId) {
			// The id is bound as text; the column's INTEGER affinity converts it before comparing,
			// so rows stored as numbers still match.
			return query(cr, CONTENT_URI, SERVICE_ID + "=?", new String[] { String.valueOf(serviceId) }, READER);
		}

		public static ArrayList<StatusItem> getStatusWithContactId(ContentResolver cr, int contactId) {
			return query(cr, CONTENT_URI, CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, READER);
		}
	}

	public static final class Media implements BaseColumns {
		public static final String TABLE = "media";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetwork.CONTENT_URI, TABLE);
		public static final String MEDIA_TYPE = "media_type";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String UPDATE_DATE = "update_date";
		public static final String THUMBNAIL_URL = "thumbnail_url";
		public static final String URL = "url";
		public static final String DURATION = "duration";
		public static final String RATING = "rating";

		/**
		 * Unlike the status and image writers, this leaves item.mId unchanged; the new row id is
		 * only in the returned URI, which is null when the insert fails.
		 */
		public static Uri addMediaItem(ContentResolver cr, MediaItem item) {
			ContentValues values = new ContentValues();
			values.put(MEDIA_TYPE, item.mMediaType);
			values.put(TITLE, item.mTitle);
			values.put(DESCRIPTION, item.mDescription);
			values.put(UPDATE_DATE, item.mUpdateDate);
			values.put(THUMBNAIL_URL, item.mThumbnailUrl);
			values.put(URL, item.mUrl);
			values.put(DURATION, item.mDuration);
			values.put(RATING, item.mRating);
			return cr.insert(CONTENT_URI, values);
		}
	}

	public static final class SNSs implements BaseColumns {
		public static final String TABLE = "sns";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetwork.CONTENT_URI, TABLE);
		public static final String PROFILE_DATE = "profile_date";
		public static final String STATUS_DATE = "status_date";
		public static final String STATUS_MESSAGE = "status_message";

		/**
		 * As with addMediaItem, the row id comes back only in the returned URI and is not copied
		 * into the item.
		 */
		public static Uri addSNSItem(ContentResolver cr, SNSItem item) {
			ContentValues values = new ContentValues();
			values.put(PROFILE_DATE, item.mProfileDate);
			values.put(STATUS_DATE, item.mStatusDate);
			values.put(STATUS_MESSAGE, item.mStatusMessage);
			return cr.insert(CONTENT_URI, values);
		}
	}

	public static final class ImgCache implements BaseColumns {
		public static final String TABLE = "image_cache";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetwork.CONTENT_URI, TABLE);
		public static final String SERIAL = "serial";
		public static final String TAG = "tag";
		public static final String DATA = "data";

		private static final RowReader<ImageCache> READER = new RowReader<ImageCache>() {
			public ImageCache read(Cursor c) {
				// The data column is a BLOB, so it is read with getBlob rather than the name-based
				// helpers.
				ImageCache cache = new ImageCache(number(c, SERIAL), integer(c, TAG),
						c.getBlob(c.getColumnIndexOrThrow(DATA)));
				cache.mId = integer(c, _ID);
				return cache;
			}
		};

		/** Stores the image; one that the same serial and tag already hold is replaced. */
		public static Uri addImageCache(ContentResolver cr, ImageCache cache) {
			ContentValues values = new ContentValues();
			values.put(SERIAL, cache.mSerial);
			values.put(TAG, cache.mTag);
			values.put(DATA, cache.mData);
			// The (serial, tag) pair is UNIQUE with ON CONFLICT REPLACE, so storing a second image
			// for the same pair deletes the old row and inserts one with a new id; an ImageCache
			// object still holding the old mId then points at no row.
			Uri uri = cr.insert(CONTENT_URI, values);
			if (uri != null) {
				cache.mId = id(uri);
			}
			return uri;
		}

		public static ArrayList<ImageCache> getImageCache(ContentResolver cr, long serial, int tag) {
			// Because of that uniqueness the list has zero or one entry, e.g. serial 1002 with tag
			// 4 returns the single cached friend picture if one was stored.
			return query(cr, CONTENT_URI, SERIAL + "=? AND " + TAG + "=?",
					new String[] { String.valueOf(serial), String.valueOf(tag) }, READER);
		}

		public static int removeImageCache(ContentResolver cr, ImageCache cache) {
			// Deletes by row id alone and returns the count removed, which is 0 if the image was
			// replaced after it was read.
			return cr.delete(ContentUris.withAppendedId(CONTENT_URI, cache.mId), null, null);
		}
	}

	public static final class Upload implements BaseColumns {
		public static final String TABLE = "upload";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(SocialNetwork.CONTENT_URI, TABLE);
		public static final String SERVICE_ID = "service_id";
		public static final String CONTENT_TYPE = "content_type";
		public static final String CONTENT_TITLE = "content_title";
		public static final String CONTENT_DESCRIPTION = "content_description";
		public static final String CONTENT_URL = "content_url";
		/** 0 = new, 0x100 = uploading, 0x200 | result = done. */
		public static final String STATUS = "status";

		/**
		 * Builds an UploadTask from a row; the status keeps its state flag and any result together
		 * in one int.
		 */
		private static final RowReader<UploadTask> READER = new RowReader<UploadTask>() {
			public UploadTask read(Cursor c) {
				UploadTask task = new UploadTask();
				task.mId = integer(c, _ID);
				task.mServiceId = integer(c, SERVICE_ID);
				task.mContentType = integer(c, CONTENT_TYPE);
				task.mContentTitle = string(c, CONTENT_TITLE);
				task.mContentDescription = string(c, CONTENT_DESCRIPTION);
				task.mContentUrl = string(c, CONTENT_URL);
				task.mStatus = integer(c, STATUS);
				return task;
			}
		};

		public static ArrayList<UploadTask> getNewUploadTasks(ContentResolver cr) {
			// Only rows still in status 0 are returned; a task moved to 0x100, or to 0x200
			// combined with a result, drops out of this list.
			return query(cr, CONTENT_URI, STATUS + "=?", new String[] { "0" }, READER);
		}

		/**
		 * Writes only the status column of one row, e.g. 0x100 while uploading or 0x200 | result
		 * when done, and returns how many rows changed.
		 */
		public static int setTaskStatus(ContentResolver cr, int id, int status) {
			ContentValues values = new ContentValues();
			values.put(STATUS, status);
			return cr.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
		}
	}
}
