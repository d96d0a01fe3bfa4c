/*
 * Exercises the app's SMS outbox, free-message and registration providers through their content
 * URIs, as the models and services reach them. Each test writes through a model or the resolver,
 * then checks rows by counting queries and checks change notifications through notified(). The
 * outbox test follows one SMS from outbox to sending to the device store; the free-message test
 * follows a message and its delivery states to the deletion of its thread; the registration test
 * follows one number through its normalized forms.
 */
package de.sydevia.mobile.android.smslib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.melvovel.stubs.device.DeviceStandIns;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app's content providers as the app's models and services use them, through their
 * URIs on the manifest's authorities.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		DeviceStandIns.register();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	/**
	 * Notifications pile up across the test, so a contains check passes for any notification since
	 * setUp, not only for the last step.
	 */
	private List<Uri> notified() {
		List<Uri> uris = new ArrayList<Uri>();
		for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
			uris.add(n.uri);
		}
		return uris;
	}

	/**
	 * Counts rows for a URI and optional selection, with no selection arguments.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void smsOutboxUsesNegativeIdsAndMovesToTheDeviceStoreWhenSent() {
		long now = System.currentTimeMillis();
		// Both SMS go into outbox thread 7; the second is marked not to be saved natively, which
		// the read-back must keep.
		SMS first = new SMS(7, SMS.SMSType.OUTBOX, "01701234567", "+491709999999", now, "first");
		SMS second = new SMS(7, SMS.SMSType.OUTBOX, "01701234567", "+491709999999", now + 1, "second");
		second.isNativeSaveable(false);
		// Outbox rows get negative ids, here -2 then -3, keeping them apart from the device-store
		// id the sent SMS gets below, which is zero or more.
		assertEquals(-2, first.insertOrUpdateSelf(app));
		assertEquals(-3, second.insertOrUpdateSelf(app));
		assertTrue(notified().contains(SMSProvider.CONTENT_URI));
		assertTrue(notified().contains(ContentUris.withAppendedId(SMSProvider.CONTENT_URI_THREAD, 7)));
		assertEquals(2, count(ContentUris.withAppendedId(SMSProvider.CONTENT_URI_THREAD, 7), null));

		// A model built from the id alone is filled from the provider row.
		SMS read = new SMS(-3);
		read.populateSelf(app);
		assertEquals("second", read.getBody());
		assertFalse(read.isNativeSaveable());

		// sending: updated in the outbox; sent: moved to the device's store in E.164
		first.setType(SMS.SMSType.SENDING);
		first.insertOrUpdateSelf(app);
		// While sending, the row is updated in place and its own -2 URI is notified.
		assertTrue(notified().contains(ContentUris.withAppendedId(SMSProvider.CONTENT_URI, -2)));
		first.setType(SMS.SMSType.SENT);
		// Once sent, insertOrUpdateSelf returns the new device-store id, and the outbox keeps only
		// the second SMS.
		long deviceId = first.insertOrUpdateSelf(app);
		assertTrue(deviceId >= 0);
		assertEquals(1, count(SMSProvider.CONTENT_URI, null));
		Cursor c = resolver.query(ContentUris.withAppendedId(SMSContentProviderHelper.CONTENT_URI_SMS, deviceId),
				new String[] { "address", "body" }, null, null, null);
		assertTrue(c.moveToFirst());
		// The leading 0 of the number given above is replaced by the country code.
		assertEquals("+491701234567", c.getString(0));
		assertEquals("first", c.getString(1));
		c.close();

		// the caller's OR stays within the row of the id
		ContentValues failed = new ContentValues();
		failed.put("error_code", 1);
		// Id -99 matches no row, and row -3, whose body matches the OR, is not touched either, so
		// the id condition wraps the whole caller selection: 0 rows updated.
		assertEquals(0, resolver.update(ContentUris.withAppendedId(SMSProvider.CONTENT_URI, -99), failed,
				"body=? OR body=?", new String[] { "second", "other" }));
		// Deleting -3 removes the last outbox row.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(SMSProvider.CONTENT_URI, -3), null, null));
		assertEquals(0, count(SMSProvider.CONTENT_URI, null));
	}

	@Test
	public void freeMessagesAreFoundAgainByTheirStateUriAndDeletedByThread() {
		ContentValues message = new ContentValues();
		message.put("thread_id", 3L);
		message.put("sms_thread_id", 12L);
		message.put("sender", "+491701111111");
		message.put("body", "hello");
		message.put("send_timestamp", 1000L);
		// The uri value is the key the message is found again by: a second insert with it updates
		// the row, and its state row is addressed by it.
		message.put("uri", "55/1");
		Uri messageUri = resolver.insert(FreeMessageProvider.CONTENT_URI, message);
		// States of one message hang under the message-states URI plus the message's row id.
		Uri states = Uri.withAppendedPath(FreeMessageProvider.CONTENT_URI_MESSAGESTATES, messageUri.getLastPathSegment());
		ContentValues state = new ContentValues();
		state.put("receiver", "+491709999999");
		state.put("uri", "55/1");
		state.put("delivery_state", "DELIVERED");
		resolver.insert(states, state);
		// Inserting a state notifies the thread of its message, thread 3.
		assertTrue(notified().contains(ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREAD, 3)));

		// the same message fetched again updates its row
		message.put("body", "hello again");
		message.put("uri", "55/1");
		// Same uri, so the insert returns the first row's URI instead of adding one; the thread
		// still has one row, with the new body and the kept sms_thread_id 12.
		assertEquals(messageUri, resolver.insert(FreeMessageProvider.CONTENT_URI, message));
		Cursor c = resolver.query(ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREAD, 3), null, null,
				null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("hello again", c.getString(c.getColumnIndex("body")));
		assertEquals(12, c.getLong(c.getColumnIndex("sms_thread_id")));
		c.close();

		ContentValues read = new ContentValues();
		read.put("delivery_state", "READ");
		// Appending the uri value, slash included, addresses the single state row.
		Uri oneState = Uri.withAppendedPath(FreeMessageProvider.CONTENT_URI_MESSAGESTATES, "55/1");
		assertEquals(1, resolver.update(oneState, read, null, null));
		// Changing a state notifies the message's own URI.
		assertTrue(notified().contains(messageUri));
		c = resolver.query(oneState, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("READ", c.getString(c.getColumnIndex("delivery_state")));
		c.close();
		// Deleting by the message's id removes its one state row.
		assertEquals(1, resolver.delete(states, null, null));
		assertEquals(0, count(states, null));
		// the thread's states go, its messages stay
		resolver.insert(states, state);
		// The thread-states URI with thread id 3 deletes the re-inserted state of that thread's
		// message.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREADSTATES, 3), null, null));
		assertEquals(0, count(states, null));
		assertEquals(1, count(FreeMessageProvider.CONTENT_URI, null));

		// Deleting the thread removes its message together with its SMS thread mapping row.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREAD, 3), null, null));
		assertEquals(0, count(FreeMessageProvider.CONTENT_URI, null));
		assertEquals(0, count(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING, null));
	}

	@Test
	public void registeredNumbersAreStoredOnceNormalizedAndFlaggedNew() {
		// The national form with a space and the E.164 form are one number, so the second call
		// adds nothing.
		RegistrationProvider.insertNumberIfNew(resolver, "0170 1234567");
		RegistrationProvider.insertNumberIfNew(resolver, "+491701234567");
		assertTrue(notified().contains(RegistrationProvider.CONTENT_URI));
		assertEquals(1, count(RegistrationProvider.CONTENT_URI, null));
		// Lookup works with the national form too.
		assertTrue(RegistrationProvider.isNumberRegistered(resolver, "01701234567"));
		// The stored number starts flagged new.
		assertEquals(1, count(RegistrationProvider.CONTENT_URI_NEW, null));
		// the URI's number or id comes before the caller's selection
		Uri byNumber = Uri.withAppendedPath(RegistrationProvider.CONTENT_URI_BYNUMBER, "491701234567");
		// The by-number path takes the digits without a plus sign.
		Cursor c = resolver.query(byNumber, null, "isNew=?", new String[] { "1" }, null);
		assertEquals(1, c.getCount());
		c.close();

		// Deleting on the new-numbers URI clears the flag rather than the row: the row is still
		// found below with isNew 0.
		assertEquals(1, resolver.delete(RegistrationProvider.CONTENT_URI_NEW, null, null));
		assertEquals(0, count(RegistrationProvider.CONTENT_URI_NEW, null));
		assertEquals(1, resolver.delete(byNumber, "isNew=?", new String[] { "0" }));
		ContentValues other = new ContentValues();
		other.put("phonenumber", "491702222222");
		// A number inserted through the new-numbers URI is flagged new at once, so deleting its
		// returned URI with isNew 1 removes it.
		assertEquals(1, resolver.delete(resolver.insert(RegistrationProvider.CONTENT_URI_NEW, other), "isNew=?",
				new String[] { "1" }));

		// Spaces and the plus sign are normalized away before removing.
		RegistrationProvider.deleteNumber(resolver, "+49 170 1234567");
		assertFalse(RegistrationProvider.isNumberRegistered(resolver, "01701234567"));
	}
}
