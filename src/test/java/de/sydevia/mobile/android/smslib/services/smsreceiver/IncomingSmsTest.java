/*
 * Sends SMS broadcasts built by SmsPdu into the app under Robolectric, then checks the inbox, the
 * re-sent special broadcast and the posted notification. setUp registers empty device stores and
 * one contact for ANNA. deliver() sends and then drains the main looper, so every receiver has run
 * before the asserts. Whether the app writes the message itself depends on which package is the
 * default SMS app, so each test sets that first; the last test instead feeds the special broadcast
 * straight in.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import de.melvovel.mobile.android.sms.activities.MessageThread;
import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.device.SmsPdu;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.MessageSender;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/** Incoming SMS stored by the default SMS app, passed on and notified. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {

	/**
	 * The same string is the PDU sender, the contact's number and the address expected in the
	 * inbox row.
	 */
	private static final String ANNA = "+491701234567";
	private static final Uri INBOX = Uri.parse("content://sms/inbox");

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registering replaces the sms, mms, mms-sms and contacts providers with empty ones, so no
		// test sees another's messages. The contact makes "Anna" the expected notification title.
		DeviceStandIns.register();
		DeviceStandIns.addContact("Anna", ANNA);
		// the system holds this permission when it delivers SMS_DELIVER / SMS_RECEIVED
		shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
	}

	private void deliver(String action, String text) {
		Intent sms = new Intent(action);
		sms.putExtra("pdus", new Object[] { SmsPdu.deliver(ANNA, text, 1700000000000L) });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		// Idling runs the queued receivers, and anything they post to the main looper, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the broadcasts the app re-sent under its special SMS receiver action, and asserts
	 * that each one still carries the pdus extra.
	 */
	private int countSpecialBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast().equals(intent.getAction())) {
				assertNotNull(intent.getExtras().get("pdus"));
				count++;
			}
		}
		return count;
	}

	private int inboxCount() {
		Cursor cursor = app.getContentResolver().query(INBOX, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void defaultAppStoresDeliveredSmsPassesItOnAndNotifies() {
		// With this app as the default SMS package, SMS_DELIVER is expected to make it store the
		// message itself.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		deliver(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "Hello there");

		Cursor cursor = app.getContentResolver().query(INBOX, new String[] { "address", "body", "read" }, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			assertEquals(ANNA, cursor.getString(0));
			assertEquals("Hello there", cursor.getString(1));
			// read 0: a newly stored message is unread.
			assertEquals(0, cursor.getInt(2));
			assertEquals(1, cursor.getCount());
		} finally {
			cursor.close();
		}
		assertEquals(1, countSpecialBroadcasts());

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Anna", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello there", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(MessageThread.class.getName(), open.getComponent().getClassName());
		// Tapping opens MessageThread on the URI of ANNA's thread, whose id the telephony provider
		// hands out for her address.
		assertEquals(MessageSender.getThreadUri(Telephony.Threads.getOrCreateThreadId(app, ANNA)), open.getData());

		// SMS_RECEIVED comes too; the default app has handled the message already
		deliver(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "Hello there");
		// Still one: the second delivery of the same text adds no special broadcast.
		assertEquals(1, countSpecialBroadcasts());
	}

	@Test
	public void otherDefaultAppStoresItselfSoTheSmsIsOnlyPassedOn() {
		// With another package as the default SMS app, this app leaves the inbox alone but still
		// re-sends the message.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.othersms");
		deliver(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "Hello there");
		assertEquals(0, inboxCount());
		assertEquals(1, countSpecialBroadcasts());
	}

	@Test
	public void noNotificationWhenNotifyNewSmsIsOff() {
		ContentValues unread = new ContentValues();
		unread.put("address", ANNA);
		unread.put("body", "unread");
		unread.put("read", 0);
		app.getContentResolver().insert(INBOX, unread);
		PreferencesHelper.putIntoDefault(app, "notifyNewSms", false);

		// The unread row and the switched-off preference are both in place before this broadcast.
		// It carries no pdus and is sent with the app's BROADCAST permission.
		Intent special = new Intent(ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast());
		special.putExtra("format", "3gpp");
		app.sendBroadcast(special, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
