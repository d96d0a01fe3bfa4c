/*
 * Static helpers over the platform SMS provider and the contacts; the private constructor stops
 * instantiation.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import de.sydevia.mobile.android.smslib.util.ContactsHelper;

/**
 * Access to the device's own SMS store and contacts.
 */
public final class SMSContentProviderHelper {

	public static final Uri CONTENT_URI_SMS = Telephony.Sms.CONTENT_URI;

	private SMSContentProviderHelper() {
	}

	/**
	 * @return the contact name of the number, or null.
	 */
	public static String getDisplayName(ContentResolver resolver, String number) {
		return ContactsHelper.getDisplayNameByNumber(resolver, number);
	}

	/**
	 * @return the id of the stored SMS with this text and sender sent at this time, or -1.
	 */
	public static long getSmsId(ContentResolver resolver, String text, String sender, long timestamp) {
		// Matches body, address and sent time exactly; the timestamp goes as a string argument,
		// e.g. 1000 as "1000", compared with date_sent.
		Cursor cursor = resolver.query(CONTENT_URI_SMS, new String[] { Telephony.Sms._ID },
				Telephony.Sms.BODY + "=? AND " + Telephony.Sms.ADDRESS + "=? AND " + Telephony.Sms.DATE_SENT + "=?",
				new String[] { text, sender, String.valueOf(timestamp) }, null);
		if (cursor == null) {
			return -1;
		}
		try {
			// With several matches, the first row the provider returns wins; no match gives -1,
			// and the cursor is closed on every path.
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
