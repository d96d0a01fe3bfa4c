/*
 * Common handling for incoming SMS broadcasts. Subclasses pass each intent to
 * onReceiveWithPrivilege with a flag for delivered or received, and only the path that matches the
 * app's default-SMS role acts. On the deliver path it first writes the message to the system
 * inbox. It then rebroadcasts the original extras under the app's own action, limited by the app's
 * broadcast permission.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.Utils;

/**
 * Base of the receivers for incoming SMS. Stores an incoming SMS in the device inbox when this app
 * is the default SMS app, and hands it on as the app's special SMS broadcast, which carries the
 * extras of the incoming intent ("pdus", "format").
 */
public abstract class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = SmsReceiver.class.getSimpleName();

	private static final Uri INBOX = Uri.parse("content://sms/inbox");

	/**
	 * @param privileged
	 *            false when the intent came without the sender's permission check, which is then
	 *            ignored.
	 * @param deliver
	 *            true for SMS_DELIVER (sent to the default SMS app only), false for SMS_RECEIVED.
	 *            The SMS is stored and passed on by the receiver that matches the app's role, so
	 *            it is handled once.
	 */
	protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged, boolean deliver) {
		// E.g. as default app, SMS_DELIVER (deliver=true) passes and SMS_RECEIVED (false) is
		// dropped; as a non-default app only SMS_RECEIVED passes.
		if (!privileged || deliver != Utils.isDefaultSmsApp(context)) {
			return;
		}
		if (deliver) {
			// Android leaves writing incoming messages to the provider to the default SMS app, so
			// this happens only on the deliver path.
			storeInInbox(context, Telephony.Sms.Intents.getMessagesFromIntent(intent));
		}
		Intent special = new Intent(ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast());
		// Copying all extras keeps pdus and format, so listeners can parse the message themselves.
		special.putExtras(intent.getExtras());
		context.sendBroadcast(special,
				ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
	}

	/** The parts of one message become one inbox row. */
	private static void storeInInbox(Context context, SmsMessage[] parts) {
		StringBuilder body = new StringBuilder();
		// A long message arrives split into parts, and their bodies are joined in order into one
		// text.
		for (SmsMessage part : parts) {
			body.append(part.getMessageBody());
		}
		ContentValues values = new ContentValues();
		// The sender and the sent time are taken from the first part.
		values.put("address", parts[0].getOriginatingAddress());
		values.put("body", body.toString());
		values.put("date", System.currentTimeMillis());
		values.put("date_sent", parts[0].getTimestampMillis());
		values.put("read", 0);
		values.put("seen", 0);
		values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
		Uri uri = context.getContentResolver().insert(INBOX, values);
		Log.d(TAG, "stored incoming SMS: " + uri);
	}
}
