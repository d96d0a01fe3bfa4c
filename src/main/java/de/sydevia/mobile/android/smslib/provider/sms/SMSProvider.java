/*
 * Serves one SQLite table of short messages as a content provider, under an authority built when
 * the provider is constructed. initConstants derives the authority, content URIs and MIME types.
 * onPrepareUriMatcher maps table, single-row and thread URIs onto three codes, and each CRUD
 * method switches on those codes and throws for any URI it does not handle. Queries can filter by
 * row id or thread id, inserts assign decreasing negative ids, updates target one row, and deletes
 * target the table or one row. Each write notifies the given URI, and the thread URI where a
 * thread id is known, so cursors registered in query reload.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.AbstractProvider;
import de.sydevia.mobile.android.smslib.util.Log;

/**
 *
 * SMS Provider implementation of the AbstractProvider.
 *
 *
 */
public class SMSProvider extends AbstractProvider {

	private static final String TAG = "SMSProvider";

	public static final String TABLE_NAME = "sms";

	/**
	 * Suffix appended to the authority base from ApplicationConstants to form AUTHORITY.
	 */
	private static String AUTH = ".SMSProvider";
	public static String AUTHORITY;

	public static Uri CONTENT_URI;

	public static String CONTENT_TYPE_DIR = "sms";
	public static String CONTENT_TYPE_THREAD_DIR = "sms-thread";
	public static String CONTENT_TYPE_ITEM = "sms";

	/**
	 * Match codes from the UriMatcher: SHORTMESSAGE_ID covers any single segment after the table
	 * name, and SHORTMESSAGE_THREAD covers a numeric segment after sms-thread.
	 */
	private static final int SHORTMESSAGES = 1;
	private static final int SHORTMESSAGE_ID = 2;
	private static final int SHORTMESSAGE_THREAD = 3;

	public static final String DEFAULT_SORT_ORDER = "DESC";

	public static Uri CONTENT_URI_THREAD;

	/**
	 * Each construction rewrites the shared static authority, URIs and types, so they reflect
	 * ApplicationConstants at that moment.
	 */
	public SMSProvider() {
		initConstants();
	}

	/**
	 * Rebuilds authority, content URIs and MIME types from ApplicationConstants. The
	 * CONTENT_TYPE_* fields are built from the table and thread names, so calling it again gives
	 * the same values.
	 */
	public static void initConstants() {

		ApplicationConstants appConst = ApplicationConstants.getInstance();

		AUTHORITY = appConst.getProviderAuthBase() + AUTH;

		CONTENT_URI = getProviderContentUri(AUTHORITY, TABLE_NAME);
		CONTENT_URI_THREAD = getProviderContentUri(AUTHORITY,
				"sms-thread");

		CONTENT_TYPE_DIR = appConst.getProviderMimeTypeDirBase()
				+ TABLE_NAME;
		CONTENT_TYPE_THREAD_DIR = appConst.getProviderMimeTypeDirBase()
				+ "sms-thread";
		CONTENT_TYPE_ITEM = appConst.getProviderMimeItemTypeBase()
				+ TABLE_NAME;

	}

	/**
	 * Registers the patterns under AUTHORITY, so it relies on initConstants having set that field;
	 * both item patterns yield SHORTMESSAGE_ID.
	 */
	@Override
	protected void onPrepareUriMatcher(UriMatcher uriMatcher) {

		uriMatcher.addURI(AUTHORITY, TABLE_NAME, SHORTMESSAGES);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/*", SHORTMESSAGE_ID);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", SHORTMESSAGE_ID);
		uriMatcher.addURI(AUTHORITY, "sms-thread/#",
				SHORTMESSAGE_THREAD);

	}

	@Override
	public String getType(Uri uri) {
		String ret = null;

		// Table, single-row and thread URIs have a type here; any other URI throws.
		switch (getUriMatcher().match(uri)) {
		case SHORTMESSAGES:
			ret = CONTENT_TYPE_DIR;
			break;

		case SHORTMESSAGE_THREAD:
			ret = CONTENT_TYPE_THREAD_DIR;
			break;

		case SHORTMESSAGE_ID:
			ret = CONTENT_TYPE_ITEM;
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return ret;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// appendWhere puts the id or thread filter ahead of the caller's selection in the WHERE
		// clause, so its argument goes first: selection "read=?" with ["1"] on .../sms/42 runs
		// with ["42","1"].
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (getUriMatcher().match(uri)) {
		case SHORTMESSAGES:
			qb.setTables(TABLE_NAME);
			break;
		case SHORTMESSAGE_ID:
			qb.setTables(TABLE_NAME);
			qb.appendWhere("_id" + "=?");
			selectionArgs = withArg(selectionArgs, uri.getLastPathSegment(), true);
			break;
		case SHORTMESSAGE_THREAD:
			qb.setTables(TABLE_NAME);
			qb.appendWhere("thread_id" + "=?");
			selectionArgs = withArg(selectionArgs, uri.getLastPathSegment(), true);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// If no sort order is specified use the default
		String orderBy;
		// A null or empty sortOrder falls back to ascending _id.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "_id";
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		makeDatabaseWriteable();
		Cursor c = qb.query(database, projection, selection, selectionArgs,
				null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
			throws IllegalArgumentException {
		Uri ret = null;

		switch (getUriMatcher().match(uri)) {
		case SHORTMESSAGES:
			long rowID;

			makeDatabaseWriteable();

			// Reads the smallest existing _id so the new row can be placed below it.
			Cursor idCur = database.query(TABLE_NAME, new String[] { "MIN(_id)" }, null,
					null, null, null, null);

			// Stays 0 when no row is read.
			long id = 0;

			if (idCur != null && idCur.moveToFirst()) {
				id = idCur.getLong(0);
			}
			if (idCur != null) idCur.close();

			// locally created messages get negative ids below the current minimum
			values.put("_id", Math.min(-2, id - 1));

			// Worked ids: a minimum of 10 or 0 gives -2, and a minimum of -5 gives -6;
			// insertOrThrow raises an SQLException on failure instead of returning -1.
			rowID = database.insertOrThrow(TABLE_NAME, null, values);
			Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowID);

			getContext().getContentResolver().notifyChange(uri, null);

			// Observers of the message's thread are told as well, matching the thread URIs that
			// query serves.
			if (values.containsKey("thread_id")) {
				getContext().getContentResolver().notifyChange(
						ContentUris.withAppendedId(CONTENT_URI_THREAD,
								values.getAsLong("thread_id")), null);
			}
			Log.d(TAG, "insert " + newUri);
			ret = newUri;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		int ret = 0;
		int count = 0;
		String finalWhere;
		switch (getUriMatcher().match(uri)) {
		// Only single-row URIs can be updated; any other URI throws.
		case SHORTMESSAGE_ID:
			// _id is dropped from the values so an update cannot move the row to another key.
			values.remove(BaseColumns._ID);
			finalWhere = BaseColumns._ID + "=?";
			where = TextUtils.isEmpty(where) ? finalWhere : "(" + where + ") AND "
					+ finalWhere;
			// The id placeholder ends the combined clause, so the id is appended last: where
			// "read=?" with ["1"] on .../sms/42 becomes "(read=?) AND _id=?" with ["1","42"].
			whereArgs = withArg(whereArgs, uri.getLastPathSegment(), false);

			makeDatabaseWriteable();
			count = database.update(TABLE_NAME, values, where, whereArgs);

			// Only the item URI is notified here, not the thread URI.
			getContext().getContentResolver().notifyChange(uri, null);
			Log.d(TAG, "update " + uri);
			ret = count;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return ret;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		makeDatabaseWriteable();
		switch (getUriMatcher().match(uri)) {
		case SHORTMESSAGES:
			// A table-wide delete notifies only the given URI, not any thread URI.
			count = database.delete(TABLE_NAME, where, whereArgs);
			break;
		case SHORTMESSAGE_ID:
			String smsId = uri.getLastPathSegment();

			// The thread id is read before deleting, since the row is gone afterwards; -1 is kept
			// when no row is found.
			Cursor cur = database.query(TABLE_NAME, new String[]{"thread_id"}, BaseColumns._ID+"=?", new String[]{smsId}, null, null, null);

			long threadId = -1;
			if(cur != null && cur.moveToFirst()) {
				threadId = cur.getLong(0);
			}
			if(cur != null) cur.close();

			// Here the id placeholder comes first, so withArg puts smsId at the front of the
			// caller's args.
			count = database.delete(TABLE_NAME, BaseColumns._ID
					+ " = ?"
					+ (!TextUtils.isEmpty(where) ? " AND ("
					+ where + ')' : ""), withArg(whereArgs, smsId, true));

			if(threadId != -1) {
				getContext().getContentResolver().notifyChange(
						ContentUris.withAppendedId(CONTENT_URI_THREAD,
								threadId), null);
			}
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		Log.d(TAG, "delete (" + count + ") " + uri);

		// Runs for both match cases after the switch.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns a new array one longer than args, with arg at the front or the end: ["a","b"] and
	 * "7" give ["7","a","b"] when first is true and ["a","b","7"] when it is false; null args give
	 * ["7"].
	 */
	private static String[] withArg(String[] args, String arg, boolean first) {
		int len = args == null ? 0 : args.length;
		String[] result = new String[len + 1];
		if (len > 0) {
			System.arraycopy(args, 0, result, first ? 1 : 0, len);
		}
		result[first ? 0 : len] = arg;
		return result;
	}
}
