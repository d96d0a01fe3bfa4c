/*
 * Static lookups that map a phone number to a contact's display name through the PhoneLookup
 * filter URI.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Looks numbers up in the device's contacts.
 */
public final class ContactsHelper {

	private ContactsHelper() {
	}

	/**
	 * @return the name of the contact with this number, or null.
	 */
	public static String getDisplayNameByNumber(Context context, String number) {
		return getDisplayNameByNumber(context.getContentResolver(), number);
	}

	public static String getDisplayNameByNumber(ContentResolver resolver, String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		// The number is URI-encoded so characters such as + or # stay part of the path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = resolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first match is used when several contacts share the number, and the cursor
			// is always closed.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
