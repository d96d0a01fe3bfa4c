/*
 * Every phone row comes out as type 2 with no label, photo or star, and with the contact _id as
 * lookup key. The platform contacts provider instead returns each number's stored type and a
 * lookup key of its own. URIs other than the two handled ones throw.
 */
package de.melvovel.stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts) on an in-memory
 * SQLite database: phone numbers (data/phones) and phone lookup (phone_lookup/&lt;number&gt;).
 * Read-only; contacts come from {@link DeviceStandIns#addContact(String, String)}.
 */
public class ContactsStandIn extends ContentProvider {

	/** One row per phone number, with the column names of CommonDataKinds.Phone and PhoneLookup. */
	private static final String PHONES = "(SELECT p._id AS _id, p.contact_id AS contact_id, c.display_name AS display_name,"
			+ " p.number AS data1, p.number AS number, 2 AS data2, 2 AS type, NULL AS data3, NULL AS label,"
			+ " 'vnd.android.cursor.item/phone_v2' AS mimetype, c._id AS lookup, 0 AS photo_id, NULL AS photo_uri,"
			+ " NULL AS photo_thumb_uri, 0 AS starred FROM phones p JOIN contacts c ON c._id = p.contact_id)";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
		return true;
	}

	long add(String name, String number) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		long id = db.insert("contacts", null, v);
		v.clear();
		v.put("contact_id", id);
		v.put("number", number);
		db.insert("phones", null, v);
		getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.contacts"), null);
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (seg.size() == 2 && seg.get(0).equals("phone_lookup")) {
			// the contact's _id, one row per contact with a matching number
			qb.setTables("(SELECT contact_id AS _id, display_name, number, type, label, lookup, photo_id, photo_uri,"
					+ " photo_thumb_uri, starred FROM " + PHONES + " WHERE _id IN (" + matching(seg.get(1)) + ") GROUP BY contact_id)");
		} else if (seg.size() == 2 && seg.get(0).equals("data") && seg.get(1).equals("phones")) {
			qb.setTables(PHONES);
		} else {
			throw new IllegalArgumentException("not served: " + uri);
		}
		return new TelephonyStandIn.Rows(() -> qb.query(db, projection, selection, selectionArgs, null, null, sortOrder), this, uri);
	}

	/** Ids of the phone rows whose number is the same as the given one. */
	private String matching(String number) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = db.query("phones", new String[] { "_id", "number" }, null, null, null, null, null);
		try {
			while (c.moveToNext())
				if (PhoneNumberUtils.compare(number, c.getString(1)))
					ids.add(c.getLong(0));
		} finally {
			c.close();
		}
		return TextUtils.join(",", ids);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes always throw here, whereas the platform contacts provider accepts them.
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public String getType(Uri uri) {
		// Returns null here; the platform provider returns MIME types.
		return null;
	}
}
