/*
 * Keeps sms, pdu, part, threads and canonical_addresses in its own in-memory tables. URIs outside
 * the handled set get IllegalArgumentException, where the platform provider serves many more.
 */
package de.melvovel.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Stands in for the phone's telephony provider (authorities sms, mms, mms-sms) on an in-memory
 * SQLite database: SMS by box, MMS with parts, a thread's messages, the threads
 * (conversations?simple=true), thread ids (threadID?recipient=..., as
 * Telephony.Threads.getOrCreateThreadId asks) and canonical addresses.
 * Threads are derived from their messages; one without messages is not listed. Queries answer
 * in-memory copies of the rows that run the query again on requery(). A write also notifies the
 * conversations of the rows it touches, as Android tells observers of URIs below a notified one.
 */
public class TelephonyStandIn extends ContentProvider {

	private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
	private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

	/** SMS and MMS rows of all threads, dates in milliseconds as normalized_date. */
	private static final String MESSAGES = "(SELECT 'sms' AS transport_type, _id, thread_id, address, body, date,"
			+ " date_sent, read, seen, type, status, NULL AS msg_box, NULL AS m_type, NULL AS sub, date AS normalized_date FROM sms"
			+ " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date_sent, read, seen, NULL, st, msg_box, m_type, sub,"
			+ " date * 1000 FROM pdu)";
	/**
	 * error and has_attachment are fixed at 0 here, whereas the platform threads table tracks
	 * both.
	 */
	private static final String THREADS = "(SELECT * FROM (SELECT t._id AS _id, t.recipient_ids AS recipient_ids,"
			+ " (SELECT COUNT(*) FROM " + MESSAGES + " m WHERE m.thread_id = t._id) AS message_count,"
			+ " (SELECT MAX(normalized_date) FROM " + MESSAGES + " m WHERE m.thread_id = t._id) AS date,"
			+ " (SELECT COALESCE(body, sub) FROM " + MESSAGES + " m WHERE m.thread_id = t._id ORDER BY normalized_date DESC LIMIT 1) AS snippet,"
			+ " (SELECT MIN(read) FROM " + MESSAGES + " m WHERE m.thread_id = t._id) AS read,"
			+ " 0 AS error, 0 AS has_attachment FROM threads t) WHERE message_count > 0)";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
				+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, creator TEXT)");
		db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
				+ " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " m_id TEXT, sub TEXT, ct_t TEXT, ct_l TEXT, m_type INTEGER, m_size INTEGER, tr_id TEXT, st INTEGER,"
				+ " locked INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
				+ " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)");
		db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
		return true;
	}

	/** The table (or sub-select) and row condition a URI names. */
	private String[] target(Uri uri) {
		String auth = uri.getAuthority();
		List<String> seg = uri.getPathSegments();
		String first = seg.isEmpty() ? "" : seg.get(0);
		String id = seg.isEmpty() ? null : seg.get(seg.size() - 1);
		if (auth.equals("sms")) {
			if (first.equals("conversations") && seg.size() > 1)
				return new String[] { "sms", "thread_id = " + Long.parseLong(id) };
			if (SMS_BOXES.contains(first))
				return new String[] { "sms", seg.size() > 1 ? "_id = " + Long.parseLong(id)
						: first.isEmpty() ? null : "type = " + SMS_BOXES.indexOf(first) };
			return new String[] { "sms", "_id = " + Long.parseLong(first) };
		}
		if (auth.equals("mms")) {
			if (first.equals("part"))
				return new String[] { "part", seg.size() > 1 ? "_id = " + Long.parseLong(id) : null };
			if (seg.size() == 2 && seg.get(1).equals("part"))
				return new String[] { "part", "mid = " + Long.parseLong(first) };
			if (MMS_BOXES.contains(first))
				return new String[] { "pdu", seg.size() > 1 ? "_id = " + Long.parseLong(id)
						: first.isEmpty() ? null : "msg_box = " + MMS_BOXES.indexOf(first) };
			return new String[] { "pdu", "_id = " + Long.parseLong(first) };
		}
		if (first.equals("conversations") && seg.size() > 1)
			return new String[] { MESSAGES, "thread_id = " + Long.parseLong(id) };
		// Only the simple=true form of the conversation list is served; the platform provider also
		// answers plain conversations.
		if (first.equals("conversations") && "true".equals(uri.getQueryParameter("simple")))
			return new String[] { THREADS, null };
		if (first.equals("canonical-address") && seg.size() > 1)
			return new String[] { "canonical_addresses", "_id = " + Long.parseLong(id) };
		throw new IllegalArgumentException("not served: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("threadID".equals(uri.getLastPathSegment())) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
			return c;
		}
		String[] t = target(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(t[0]);
		if (t[1] != null)
			qb.appendWhere(t[1]);
		return new Rows(() -> qb.query(db, projection, selection, selectionArgs, null, null, sortOrder), this, uri);
	}

	/**
	 * The rows of an SQLite query in plain in-memory copies: no native window that a finalizer
	 * could free while an app adapter still reads it. requery() runs the query again.
	 */
	static class Rows extends AbstractCursor {
		private final Supplier<Cursor> query;
		private MatrixCursor rows;

		Rows(Supplier<Cursor> query, ContentProvider provider, Uri uri) {
			this.query = query;
			rows = copy(query.get());
			setNotificationUri(provider.getContext().getContentResolver(), uri);
		}

		private static MatrixCursor copy(Cursor c) {
			MatrixCursor m = new MatrixCursor(c.getColumnNames(), c.getCount());
			while (c.moveToNext()) {
				Object[] row = new Object[c.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
							: c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i)
							: c.getType(i) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i);
				m.addRow(row);
			}
			c.close();
			return m;
		}

		@Override
		public boolean requery() {
			rows = copy(query.get());
			return super.requery();
		}

		/** The copy, at this cursor's position. */
		private MatrixCursor row() {
			rows.moveToPosition(getPosition());
			return rows;
		}

		@Override
		public int getCount() {
			return rows.getCount();
		}

		@Override
		public String[] getColumnNames() {
			return rows.getColumnNames();
		}

		@Override
		public String getString(int column) {
			return row().getString(column);
		}

		@Override
		public short getShort(int column) {
			return row().getShort(column);
		}

		@Override
		public int getInt(int column) {
			return row().getInt(column);
		}

		@Override
		public long getLong(int column) {
			return row().getLong(column);
		}

		@Override
		public float getFloat(int column) {
			return row().getFloat(column);
		}

		@Override
		public double getDouble(int column) {
			return row().getDouble(column);
		}

		@Override
		public byte[] getBlob(int column) {
			return row().getBlob(column);
		}

		@Override
		public int getType(int column) {
			return row().getType(column);
		}

		@Override
		public boolean isNull(int column) {
			return row().isNull(column);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri);
		ContentValues v = new ContentValues(values);
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		long now = System.currentTimeMillis();
		if (t[0].equals("sms")) {
			if (!first.isEmpty())
				v.put("type", SMS_BOXES.indexOf(first));
			if (!v.containsKey("date"))
				v.put("date", now);
			Long thread = v.getAsLong("thread_id");
			if ((thread == null || thread <= 0) && v.getAsString("address") != null)
				v.put("thread_id", threadId(Arrays.asList(TextUtils.split(v.getAsString("address"), ","))));
		} else if (t[0].equals("pdu")) {
			if (!first.isEmpty())
				v.put("msg_box", MMS_BOXES.indexOf(first));
			if (!v.containsKey("date"))
				v.put("date", now / 1000);
		} else if (t[0].equals("part") && uri.getPathSegments().size() == 2) {
			v.put("mid", Long.parseLong(first));
		} else {
			throw new IllegalArgumentException("insert not served: " + uri);
		}
		long id = db.insert(t[0], null, v);
		Uri result = t[0].equals("part") ? Uri.parse("content://mms/" + first + "/part/" + id)
				: ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
		notifyChange(uri, threads(t[0], "_id = " + id));
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		List<Long> threads = threads(t[0], where(t[1], selection), selectionArgs);
		int n = db.update(t[0], values, where(t[1], selection), selectionArgs);
		threads.addAll(threads(t[0], where(t[1], selection), selectionArgs));
		notifyChange(uri, threads);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		List<Long> threads = threads(t[0], where(t[1], selection), selectionArgs);
		int n = db.delete(t[0], where(t[1], selection), selectionArgs);
		notifyChange(uri, threads);
		return n;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!c.moveToFirst() || c.getString(0) == null)
				throw new FileNotFoundException(uri.toString());
			// mode is ignored: the file always opens read-only, whereas the platform provider's
			// openFile honours the mode asked for.
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, whereas the platform provider returns MIME types for its
		// URIs.
		return null;
	}

	/** The thread of exactly these recipients, made when missing. */
	private synchronized long threadId(List<String> recipients) {
		TreeSet<Long> ids = new TreeSet<Long>();
		for (String r : recipients)
			ids.add(addressId(r.trim()));
		String key = TextUtils.join(" ", ids);
		Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?", new String[] { key }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", key);
		return db.insert("threads", null, v);
	}

	private long addressId(String address) {
		Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, null);
		try {
			while (c.moveToNext())
				if (PhoneNumberUtils.compare(address, c.getString(1)))
					return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("address", address);
		return db.insert("canonical_addresses", null, v);
	}

	private static String where(String uriCondition, String selection) {
		if (uriCondition == null)
			return selection;
		return TextUtils.isEmpty(selection) ? uriCondition : uriCondition + " AND (" + selection + ")";
	}

	/** The threads of the SMS or MMS rows a condition selects. */
	private List<Long> threads(String table, String where, String... args) {
		List<Long> threads = new ArrayList<Long>();
		if (table.equals("sms") || table.equals("pdu")) {
			Cursor c = db.query(true, table, new String[] { "thread_id" }, where, args, null, null, null, null);
			while (c.moveToNext())
				threads.add(c.getLong(0));
			c.close();
		}
		return threads;
	}

	private void notifyChange(Uri uri, List<Long> threads) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
		for (long thread : new TreeSet<Long>(threads))
			getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/" + thread), null);
	}
}
