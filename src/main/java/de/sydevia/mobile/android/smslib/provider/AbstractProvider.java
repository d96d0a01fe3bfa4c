/*
 * Gives every library content provider one shared SQLite database and a URI matcher built on first
 * use. onCreate opens the database through DatabaseHelper, which creates all tables from SCHEMA
 * when the file is new. Subclasses reopen the database with makeDatabaseWriteable when needed, and
 * route URIs through getUriMatcher, which calls their onPrepareUriMatcher once.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the library's providers. All of them keep their tables in one SQLite database, whose
 * schema is {@link DatabaseHelper#SCHEMA}; each provider names its URIs in onPrepareUriMatcher.
 */
public abstract class AbstractProvider extends ContentProvider {

	/** Opened in onCreate; providers call makeDatabaseWriteable before they use it. */
	protected SQLiteDatabase database;

	private DatabaseHelper databaseHelper;
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		// Opening here creates the tables when the file is new, so every table exists before the
		// first query.
		database = databaseHelper.getWritableDatabase();
		return true;
	}

	/**
	 * Opens the database again when it was closed.
	 */
	protected void makeDatabaseWriteable() {
		// Covers a field that was never set, a closed handle and a read-only one; an open,
		// writable handle is reused as it is.
		if (database == null || !database.isOpen() || database.isReadOnly()) {
			database = databaseHelper.getWritableDatabase();
		}
	}

	protected UriMatcher getUriMatcher() {
		// Built on first use rather than in onCreate; NO_MATCH makes match return -1 for URIs no
		// provider added.
		if (uriMatcher == null) {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			onPrepareUriMatcher(uriMatcher);
		}
		return uriMatcher;
	}

	/**
	 * Adds the provider's URIs with their codes.
	 */
	protected abstract void onPrepareUriMatcher(UriMatcher uriMatcher);

	/**
	 * E.g. "content://" + authority + "/sms".
	 */
	protected static Uri getProviderContentUri(String authority, String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}

	/**
	 * The database of all providers.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "smslib.db";
		/**
		 * onCreate builds the schema only when the database file does not exist yet.
		 */
		private static final int DATABASE_VERSION = 1;

		/**
		 * Outbox SMS get negative ids from SMSProvider. A free message's delivery states are found
		 * by their uri (one per recipient), its thread by the SMS thread mapping; the mappings and
		 * the registered numbers are unique, so inserting again replaces or is ignored.
		 */
		private static final String[] SCHEMA = {
				"CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, sender TEXT,"
						+ " date INTEGER, sendDate INTEGER, type INTEGER, body TEXT, read INTEGER DEFAULT 0,"
						+ " isRecommendation INTEGER DEFAULT 0, noNative INTEGER DEFAULT 0, error_code INTEGER)",
				"CREATE TABLE freemessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
						+ " sender TEXT, receiver TEXT, body TEXT, message_state TEXT, send_timestamp INTEGER)",
				"CREATE TABLE freemessageStates (_id INTEGER PRIMARY KEY AUTOINCREMENT, receiver TEXT,"
						+ " uri TEXT UNIQUE, delivery_state TEXT, timestamp INTEGER, freemessage_id INTEGER)",
				"CREATE TABLE freemessagesSmsThreadMapping (freemessage_thread_id INTEGER UNIQUE,"
						+ " sms_thread_id INTEGER)",
				"CREATE TABLE freemessagesSmsMapping (freemessage_id INTEGER UNIQUE, sms_id INTEGER)",
				"CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, freemessage_id INTEGER,"
						+ " mms_id INTEGER, filename TEXT, _data TEXT)",
				"CREATE TABLE registrations (_id INTEGER PRIMARY KEY AUTOINCREMENT, phonenumber TEXT UNIQUE,"
						+ " isNew INTEGER DEFAULT 0)" };

		/**
		 * Every provider passes the same file name, so all of them share one database file.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves
			// no partial schema.
			for (String statement : SCHEMA) {
				db.execSQL(statement);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only one version so far
		}
	}
}
