/*
 * Tests the free-message push path: setUp registers OWNER's device token and adds one free message
 * on the server, after which the test expects the server to have recorded one push for that token.
 * push replays that push into GCMIntentService, then waits for and runs the popup service and the
 * fetch service it leads to, in that order. The tests check the resulting notification and popup
 * intent, the notification without popup when the fetch fails, and that registration and update
 * pushes are routed to their own services. Services started with startCommand may finish their
 * work off the test thread, so the helpers poll with a bounded wait.
 */
package de.melvovel.mobile.android.sms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.google.android.gcm.GCMRegistrar;

import de.melvovel.mobile.android.sms.GCMIntentService;
import de.melvovel.mobile.android.sms.activities.MessageThread;
import de.melvovel.mobile.android.sms.activities.SMSInstantMessagePopupActivity;
import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.server.ServiceStandIn;
import de.sydevia.mobile.android.smslib.app.MessageSender;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A free-message push fetches one message, opens the popup and notifies; the device's push registration. */
@RunWith(RobolectricTestRunner.class)
public class FreeMessagePushTest {

	private static final String OWNER = "+491709999999";
	private static final String ANNA = "+491701234567";

	private Application app;
	private ServiceStandIn server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DeviceStandIns.register();
		DeviceStandIns.addContact("Anna", ANNA);
		server = ServiceStandIn.start(0, "user@example.org", "secret");
		server.registerRecipient(OWNER, "device-token");
		server.addFreeMessage(ANNA, OWNER, "Hi from Anna");
		PreferencesHelper.putIntoDefault(app, "serviceHost", server.getHostAndPort());
		PreferencesHelper.putIntoDefault(app, "ownerPhone", OWNER);
		PreferencesHelper.putIntoDefault(app, "senderNumber", OWNER);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Google's side delivering the push the stand-in recorded (its data as extras), then the
	 * services started on the way, as Android runs them.
	 */
	private void push() throws Exception {
		// The first push the server recorded, which must be addressed to the registered token.
		ServiceStandIn.Push recorded = server.getPushes().get(0);
		assertEquals("device-token", recorded.token);
		JSONObject data = new JSONObject(recorded.payload);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Copies every payload field into a string extra, the way a receive intent carries push
		// data.
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			push.putExtra(key, data.getString(key));
		}
		// Goes through startCommand, unlike calling the handler directly, so what it starts is
		// awaited instead of read at once.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		// The popup service is awaited and run before the fetch service, the order in which the
		// push starts them.
		run(BackgroundActivityService.class, awaitService(BackgroundActivityService.ACTION_OPEN_POPUP_FOR_FM));
		FreeMessageService.initConstants();
		run(FreeMessageService.class, awaitService(FreeMessageService.ACTION_FETCH_NEW_MESSAGES));
	}

	/**
	 * Checks that the intent names this service class, then creates the service and delivers the
	 * intent to it.
	 */
	private static void run(Class<? extends Service> service, Intent intent) {
		assertEquals(service.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/**
	 * Up to 400 rounds. It sleeps 50 ms only when the queue is empty, so it waits at most about 20
	 * seconds; intents with other actions are taken off the queue and dropped.
	 */
	private Intent awaitService(String action) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null && action.equals(intent.getAction())) {
				return intent;
			}
			if (intent == null) {
				Thread.sleep(50);
			}
		}
		// fail throws, so the null return is never reached.
		fail("not started: " + action);
		return null;
	}

	/**
	 * Polls up to 400 times at 50 ms until any notification is posted, then returns the list,
	 * which is still empty on timeout so the callers' size checks fail.
	 */
	private List<Notification> awaitNotifications() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 400 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void pushFetchesMessageOpensPopupAndNotifies() throws Exception {
		// The correct password, so the fetch succeeds and leads to both the notification and the
		// popup.
		CredentialLocker.store(app, "user@example.org", "secret");
		push();
		List<Notification> notifications = awaitNotifications();
		assertEquals(1, notifications.size());
		assertEquals("Anna", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(MessageThread.class.getName(), open.getComponent().getClassName());
		// The notification opens the message thread for ANNA, identified by the thread URI for
		// ANNA's thread id.
		assertEquals(MessageSender.getThreadUri(Telephony.Threads.getOrCreateThreadId(app, ANNA)), open.getData());

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(SMSInstantMessagePopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("Hi from Anna", popup.getStringExtra("SMSInstantMessagePopupActivity.TEXT"));
		assertEquals(ANNA, popup.getStringExtra("SMSInstantMessagePopupActivity.FROM"));
		assertEquals("Anna", popup.getStringExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME"));
		// The -1 default makes a missing extra fail the check instead of reading as 0.
		assertEquals(0, popup.getIntExtra("SMSInstantMessagePopupActivity.UNFETCHED_FM", -1));
	}

	@Test
	public void failedFetchNotifiesWithoutPopup() throws Exception {
		// A wrong stored password makes the fetch fail; a notification is still posted, but no
		// popup is started.
		CredentialLocker.store(app, "user@example.org", "wrong");
		push();
		assertEquals(1, awaitNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void registrationAndUpdatePushGoToTheirServices() throws Exception {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", "device-token");
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		RegistrationService.initConstants();
		// The registration id is passed on to RegistrationService together with OWNER, the number
		// set in the ownerPhone preference, and GCMRegistrar keeps the id.
		Intent register = awaitService(RegistrationService.ACTION_REGISTER_DEVICE);
		assertEquals(RegistrationService.class.getName(), register.getComponent().getClassName());
		assertEquals("device-token", register.getStringExtra(RegistrationService.EXTRA_GCM_TOKEN));
		assertEquals(OWNER, register.getStringExtra(RegistrationService.EXTRA_PHONE_NUMBER));
		assertEquals("device-token", GCMRegistrar.getRegistrationId(app));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A push typed update goes to ApplicationUpdateService, with the push's extras passed on
		// as a bundle.
		push.putExtra("type", "update");
		push.putExtra("currentVersion", "99");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		Intent update = awaitService(ApplicationUpdateService.ACTION_PUSH_UDPATE);
		assertEquals(ApplicationUpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("99", update.getBundleExtra(ApplicationUpdateService.EXTRA_PUSH_DATA).getString("currentVersion"));
	}
}
