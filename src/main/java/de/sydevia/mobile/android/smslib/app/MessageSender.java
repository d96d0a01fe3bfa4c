package de.sydevia.mobile.android.smslib.app;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.model.Registration;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationServiceResponse;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Sends a message the way the new-message screen, the thread's reply and the popup's reply do: in
 * free-message mode recipients that can get free messages get one (FreeMessageService
 * CREATE_MESSAGE), all others a paid SMS stored in the outbox and handed to the SMS send service.
 * Services are started through the application, which routes them by action.
 */
public final class MessageSender {

	private static final String TAG = "MessageSender";

	private MessageSender() {
	}

	/**
	 * @param sendDate send time in milliseconds, 0 = now
	 * @param checkAtService true to ask the registration service which recipients can get free
	 *            messages, false to look them up in the RegistrationProvider
	 * @return the thread id of the recipients
	 */
	public static long send(Context context, String[] recipients, final String text, final long sendDate,
			final boolean recommendation, boolean checkAtService) {
		final Context app = context.getApplicationContext();
		final String[] to = NumberUtil.normalizeNumberE164(recipients);
		final long threadId = Telephony.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(to)));
		SharedPreferences prefs = PreferencesHelper.getDefault(app);
		final String sender = prefs.getString("senderNumber", "");

		if (!prefs.getBoolean("freemessage_mode", false)) {
			sendSms(app, threadId, to, sender, text, sendDate, recommendation);
		} else if (checkAtService) {
			RegistrationService.initConstants();
			Intent check = new Intent(RegistrationService.ACTION_CHECK_REGISTRATION);
			check.putExtra(RegistrationService.EXTRA_PHONE_NUMBERS, to);
			check.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, sender);
			check.putExtra(AbstractService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Parcelable parcel = msg.getData().getParcelable(AbstractService.EXTRA_SERVICE_RESPONSE);
					RegistrationServiceResponse response = new RegistrationServiceResponse(parcel);
					ArrayList<String> registered = new ArrayList<String>();
					for (Registration registration : response.getRegistrations()) {
						if (registration.isRegistered()) {
							registered.add(registration.getNumber());
						}
					}
					sendSplit(app, threadId, to, registered, sender, text, sendDate, recommendation);
				}
			}));
			app.startService(check);
		} else {
			ArrayList<String> registered = new ArrayList<String>();
			for (String number : to) {
				if (RegistrationProvider.isNumberRegistered(app.getContentResolver(), number)) {
					registered.add(number);
				}
			}
			sendSplit(app, threadId, to, registered, sender, text, sendDate, recommendation);
		}
		return threadId;
	}

	/**
	 * @return the URI of a thread, as the message thread screen takes it
	 */
	public static Uri getThreadUri(long threadId) {
		return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
	}

	private static void sendSplit(Context context, long threadId, String[] to, ArrayList<String> registered,
			String sender, String text, long sendDate, boolean recommendation) {
		Log.d(TAG, "free message recipients: " + registered);
		ArrayList<String> paid = new ArrayList<String>();
		for (String number : to) {
			if (!registered.contains(number)) {
				paid.add(number);
			}
		}
		if (!registered.isEmpty()) {
			FreeMessageService.initConstants();
			FreeMessage message = new FreeMessage(sender, registered.toArray(new String[registered.size()]), text, sendDate);
			Intent create = new Intent(FreeMessageService.ACTION_CREATE_MESSAGE);
			create.putExtra(FreeMessageService.EXTRA_MESSAGE_DATA, message);
			context.startService(create);
		}
		if (!paid.isEmpty()) {
			sendSms(context, threadId, paid.toArray(new String[paid.size()]), sender, text, sendDate, recommendation);
		}
	}

	/**
	 * Stores the SMS in the outbox and hands it to the SMS send service.
	 */
	private static void sendSms(Context context, long threadId, String[] to, String sender, String text, long sendDate,
			boolean recommendation) {
		SMS sms = new SMS(threadId, SMS.SMSType.OUTBOX, TextUtils.join(",", to), sender, System.currentTimeMillis(), text);
		if (sendDate > 0) {
			sms.setSendDate(sendDate);
		}
		sms.isRecommdation(recommendation);
		long id = sms.insertOrUpdateSelf(context);
		Intent send = new Intent(SMSSendService.ACTION_SEND_SMS);
		send.putExtra(SMSSendService.EXTRA_SMS_ID, id);
		context.startService(send);
	}
}
