/*
 * Loads, deletes and inspects the messages of one conversation across three content providers. The
 * constructor decides from the URI's authority which thread id it was given and looks up the other
 * one in the mapping table, using -1 when none exists. query returns the three cursors in
 * source-index order, and the free-message cursor is wrapped so that its rows expose the SMS type
 * and address columns the adapters read. The static helpers share one own-number normalization
 * between the wrapper and callers.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.Telephony;

import de.sydevia.mobile.android.smslib.model.DeliveryStateType;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.Arrays;

/**
 * The messages of one conversation, from three stores: the device's SMS (thread id), the app's
 * outbox (same thread id) and the free messages (free-message thread id, joined to the SMS thread
 * through freemessagesSmsThreadMapping). A conversation is addressed by
 * content://mms-sms/conversations/&lt;thread id&gt; or by a free-message thread URI.
 */
class ThreadMessages {

	/** Source indexes, in the order of {@link #query()}; the free messages come third. */
	static final int SOURCE_SMS = 0;
	static final int SOURCE_OUTBOX = 1;

	/**
	 * Aliases the free-message columns to the names the SMS rows use, with send_timestamp exposed
	 * as date.
	 */
	private static final String[] FREEMESSAGE_PROJECTION = {
			FreeMessageProvider.TABLE_NAME_FREEMESSAGES + "._id AS _id",
			FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".body AS body",
			FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".send_timestamp AS date",
			FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".sender AS sender",
			FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".receiver AS receiver",
			FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".message_state AS message_state" };

	private final Context context;
	final long smsThreadId;
	final long freeMessageThreadId;

	ThreadMessages(Context context, Uri thread) {
		this.context = context;
		// The thread id is the URI's last path segment; a non-numeric segment throws
		// NumberFormatException.
		long id = Long.parseLong(thread.getLastPathSegment());
		// Example: a URI under FreeMessageProvider's authority ending in 7 gives
		// freeMessageThreadId 7 and the SMS thread mapped to it, or -1 when there is no mapping.
		if (FreeMessageProvider.AUTHORITY.equals(thread.getAuthority())) {
			freeMessageThreadId = id;
			smsThreadId = mapped("freemessage_thread_id", id, "sms_thread_id");
		} else {
			smsThreadId = id;
			freeMessageThreadId = mapped("sms_thread_id", id, "freemessage_thread_id");
		}
	}

	/** The other side of the thread mapping, or -1. */
	private long mapped(String keyColumn, long key, String valueColumn) {
		// Queries the mapping provider for the one value column of rows whose key column equals
		// key; only the first row counts.
		Cursor c = context.getContentResolver().query(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING,
				new String[] { valueColumn }, keyColumn + "=?", new String[] { Long.toString(key) }, null);
		try {
			// -1 covers both the case of no matching row and a NULL value.
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** One cursor per source (empty ones included), each sorted by date. */
	Cursor[] query() {
		String[] args = { Long.toString(smsThreadId) };
		// Device SMS and MMS of the thread, ordered by normalized_date; the URI path selects the
		// thread, so no selection is passed.
		Cursor sms = context.getContentResolver().query(
				ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, smsThreadId), null, null, null, "normalized_date");
		Cursor outbox = context.getContentResolver().query(SMSProvider.CONTENT_URI, null,
				SMS.KEY_THREAD_ID + "=?", args, SMS.KEY_DATETIME);
		// An unmapped conversation passes -1 as the free-message thread id here.
		Cursor freeMessages = context.getContentResolver().query(FreeMessageProvider.CONTENT_URI,
				FREEMESSAGE_PROJECTION, FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".thread_id=?",
				new String[] { Long.toString(freeMessageThreadId) }, null);
		// The own number is read once per query and stays fixed inside the wrapper for that
		// cursor's lifetime.
		return new Cursor[] { sms, outbox, new FreeMessageCursor(freeMessages, ownNumber(context)) };
	}

	/** Deletes one message of a source; isMms tells the device's SMS and MMS apart. */
	void delete(int source, long id, boolean isMms) {
		Uri uri;
		if (source == SOURCE_SMS) {
			uri = isMms ? Telephony.Mms.CONTENT_URI : Telephony.Sms.CONTENT_URI;
		} else if (source == SOURCE_OUTBOX) {
			uri = SMSProvider.CONTENT_URI;
		} else {
			// Any source index other than SOURCE_SMS and SOURCE_OUTBOX lands here, meaning the
			// free messages at index 2.
			uri = FreeMessageProvider.CONTENT_URI;
		}
		// The id is appended to the chosen store's base URI; the count of deleted rows is not
		// checked.
		context.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
	}

	/**
	 * The other party of the conversation (comma-separated numbers), from its newest message with
	 * an address; null for an empty conversation.
	 */
	String getAddress(Cursor[] sources) {
		String address = null;
		long newest = Long.MIN_VALUE;
		// Each cursor is walked backwards from its last row, taken as its newest, to the first row
		// with a non-null address; across cursors the largest date wins, and on equal dates the
		// later cursor wins because the test is >=. Example: an SMS addressed row dated 100 and a
		// free-message row dated 120 give the free-message address. Cursor positions are left
		// where the walk stopped.
		for (Cursor c : sources) {
			for (boolean row = c.moveToLast(); row; row = c.moveToPrevious()) {
				long date = c.getLong(c.getColumnIndex(SMS.KEY_DATETIME));
				// For the free-message cursor the wrapper answers this column itself, choosing
				// receiver or sender.
				String to = c.getString(c.getColumnIndex(SMS.KEY_TO));
				if (to != null) {
					if (date >= newest) {
						newest = date;
						address = to;
					}
					// Only the newest addressed row of each cursor is considered.
					break;
				}
			}
		}
		return address;
	}

	/** The own (sender) number, normalized; null when unset. */
	static String ownNumber(Context context) {
		// Read from the default preferences under senderNumber; a value the normalizer rejects is
		// returned raw.
		String number = PreferencesHelper.getDefault(context).getString("senderNumber", null);
		try {
			return number == null ? null : NumberUtil.normalizeNumber(number);
		} catch (NumberFormatException e) {
			return number;
		}
	}

	/** Whether a number is the own number (as {@link #ownNumber(Context)} gives it). */
	static boolean isOwn(String ownNumber, String number) {
		try {
			// The own number is expected to be normalized already, as ownNumber returns it, so
			// only the other number is normalized here; null on either side is never the own
			// number.
			return ownNumber != null && number != null && ownNumber.equals(NumberUtil.normalizeNumber(number));
		} catch (NumberFormatException e) {
			// If the number cannot be normalized, an exact text match decides.
			return ownNumber.equals(number);
		}
	}

	/**
	 * Free-message rows with the SMS columns the message adapters read: "type" (failed by the stored
	 * delivery state, else received or sent by whether the sender is the own number) and "address"
	 * (the other party).
	 */
	private static class FreeMessageCursor extends CursorWrapper {
		private final String ownNumber;
		/**
		 * Two virtual columns are appended after the real ones: type at index count and address at
		 * count+1. Example: with the six projected columns, type is 6 and address is 7.
		 */
		private final int typeColumn;
		private final int addressColumn;

		FreeMessageCursor(Cursor cursor, String ownNumber) {
			super(cursor);
			this.ownNumber = ownNumber;
			typeColumn = cursor.getColumnCount();
			addressColumn = typeColumn + 1;
		}

		private boolean isSent() {
			// Goes through super so the lookup reads the real sender column, not a virtual one.
			return isOwn(ownNumber, super.getString(super.getColumnIndex("sender")));
		}

		@Override
		public int getColumnCount() {
			return addressColumn + 1;
		}

		@Override
		public String[] getColumnNames() {
			// copyOf pads the real names with two nulls, which are then replaced by the virtual
			// names.
			String[] names = Arrays.copyOf(super.getColumnNames(), getColumnCount());
			names[typeColumn] = SMS.KEY_TYPE;
			names[addressColumn] = SMS.KEY_TO;
			return names;
		}

		@Override
		public int getColumnIndex(String columnName) {
			if (SMS.KEY_TYPE.equals(columnName)) {
				return typeColumn;
			} else if (SMS.KEY_TO.equals(columnName)) {
				return addressColumn;
			}
			return super.getColumnIndex(columnName);
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) {
			// Goes through the overridden getColumnIndex, so the virtual names resolve as well.
			int index = getColumnIndex(columnName);
			if (index < 0) {
				throw new IllegalArgumentException("column '" + columnName + "' does not exist");
			}
			return index;
		}

		@Override
		public int getInt(int columnIndex) {
			if (columnIndex == typeColumn) {
				// A stored FAILED delivery state overrides direction; otherwise the row counts as
				// sent when its sender is the own number.
				if (DeliveryStateType.FAILED.name().equals(super.getString(super.getColumnIndex("message_state")))) {
					return SMS.SMSType.FAILED.getType();
				}
				return (isSent() ? SMS.SMSType.SENT : SMS.SMSType.INBOX).getType();
			}
			return super.getInt(columnIndex);
		}

		@Override
		public String getString(int columnIndex) {
			if (columnIndex == addressColumn) {
				// The address is the other party: the receiver for rows the own number sent,
				// otherwise the sender.
				return super.getString(super.getColumnIndex(isSent() ? "receiver" : "sender"));
			}
			return super.getString(columnIndex);
		}
	}
}
