/*
 * Reacts to incoming SMS broadcasts by joining the message parts into one text and opening the
 * instant-message popup for it. It does nothing when the popup setting is off, when no sender
 * number is stored or no credentials exist, or when the intent has no extras. A partial wake lock
 * is held during onReceive and released in the finally block, including on those early returns.
 */
package de.melvovel.mobile.android.sms.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.ManageWakeLock;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.melvovel.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

/**
 * Broadcast receiver for new messages (incoming).
 *
 */
public class BackgroundSMSReceiver extends BroadcastReceiver {
    static final String		TAG	= BackgroundSMSReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ManageWakeLock.acquirePartial(context);

        try {
            SharedPreferences settings = PreferencesHelper.getDefault(context);
            Bundle extras = intent.getExtras();

            // When this key has never been written, the popup counts as enabled.
            if (!settings.getBoolean("smsPopupEnabled",
                    true)) {
                return;
            }

            // A stored sender number, written by the verification wizard on success, plus stored
            // credentials is required before any popup is shown.
            if (settings.getString("senderNumber", null) == null
                    || !CredentialLocker.hasCredentials(context)) {
                return;
            }

            if (extras == null) {
                return;
            }

            // The "pdus" extra holds one raw PDU per message part; a long SMS arrives as several
            // parts, and their bodies are appended in array order.
            Object[] pdus = (Object[]) extras.get("pdus");

            String sender = null;
            StringBuilder text = new StringBuilder();
            String contactName = null;
            long timestamp = -1;

            for (int i = 0; i < pdus.length; i++) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);

                // Sender, contact name and timestamp are overwritten for each part, so the last
                // part's values are used, while the text collects all bodies.
                sender = smsMessage.getOriginatingAddress();
                String body = smsMessage.getMessageBody();
                text.append(body);
                contactName = SMSContentProviderHelper.getDisplayName(context.getContentResolver(),
                        sender);
                timestamp = smsMessage.getTimestampMillis();

                Log.d(TAG, "SMS FROM: " + sender + ", TEXT: " + text);
            }

            String textString = text.toString();

            // Looks up the stored SMS by joined text, sender and timestamp; the resulting id is
            // passed to the popup.
            long smsId = SMSContentProviderHelper.getSmsId(context.getContentResolver(), textString, sender, timestamp);

            Intent popupIntent = new Intent(context, SMSInstantMessagePopupActivity.class);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.setType("vnd.android.cursor.item/sms-chat");
            popupIntent.putExtra("SMSInstantMessagePopupActivity.FROM", sender);
            popupIntent.putExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME", contactName);
            popupIntent.putExtra("SMSInstantMessagePopupActivity.TEXT", textString);
            popupIntent.putExtra("SMSInstantMessagePopupActivity.TIMESTAMP", timestamp);
            popupIntent.putExtra("SMSInstantMessagePopupActivity.SMS_ID", smsId);
            context.startActivity(popupIntent);
        } finally {
            ManageWakeLock.releasePartial();
        }
    }

}
