/*
 * Broadcast receiver base that pulls a verification code out of an incoming SMS. Subclasses supply
 * the sender and the pattern, and they get the code through onReceivedPin.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import de.sydevia.mobile.android.smslib.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code out of the special SMS broadcast (it carries the PDUs of the
 * received SMS) when the SMS comes from the expected sender and its text matches the expected
 * pattern.
 */
public abstract class BaseReadPinCodeFromSmsReceiver extends BroadcastReceiver {

	private static final String TAG = "ReadPinCodeFromSms";

	protected abstract String getExpectedMessageSender();

	/** Group 1 of the pattern is the code. */
	protected abstract Pattern getExpectedMessageContent();

	protected abstract void onReceivedPin(String code);

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// Only the first PDU's sender is compared, by exact string equality; broadcasts without
		// PDUs are ignored.
		if (parts == null || parts.length == 0
				|| !getExpectedMessageSender().equals(parts[0].getOriginatingAddress())) {
			return;
		}
		StringBuilder text = new StringBuilder();
		// A long SMS arrives in several PDUs, so their bodies are joined before matching.
		for (SmsMessage part : parts) {
			text.append(part.getMessageBody());
		}
		Matcher matcher = getExpectedMessageContent().matcher(text);
		// matches() needs the whole text to fit the pattern. Example: the pattern "Code: (\d+)"
		// and the text "Code: 1234" pass "1234".
		if (matcher.matches()) {
			Log.d(TAG, "code received");
			onReceivedPin(matcher.group(1));
		}
	}
}
