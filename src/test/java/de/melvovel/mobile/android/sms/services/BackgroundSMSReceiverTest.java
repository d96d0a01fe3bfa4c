/*
 * Tests that an incoming SMS broadcast opens the instant-message popup with the contact name and
 * text, that a second SMS replaces the one shown, and that sending a reply finishes the popup and
 * starts the SMS send service. setUp provides everything a popup needs by default: a contact for
 * ANNA, a sender number, stored credentials and the permission the system holds. The second test
 * takes away one condition at a time, checks that no popup starts, and restores it before the
 * next, so each null result has a single cause. receiveSms is the single way SMS arrive, and it
 * returns the activity started in answer.
 */
package de.melvovel.mobile.android.sms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Telephony;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.DatePicker;
import de.melvovel.mobile.android.sms.activities.SMSInstantMessagePopupActivity;
import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.device.SmsPdu;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An incoming SMS opens the popup, which replies. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSMSReceiverTest {

	private static final String ANNA = "+491701234567";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DeviceStandIns.register();
		DeviceStandIns.addContact("Anna", ANNA);
		// A sender number and stored credentials are both required for a popup; the second test
		// removes each in turn.
		PreferencesHelper.putIntoDefault(app, "senderNumber", "+491709999999");
		CredentialLocker.store(app, "user@example.org", "secret");
		// the system holds this permission when it delivers SMS_RECEIVED
		shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
	}

	/**
	 * Android delivering SMS_RECEIVED, not to a receiver switched off (Robolectric ignores that);
	 * returns the activity started in response, or null.
	 */
	private Intent receiveSms(String text) {
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// A 3gpp deliver PDU from ANNA with a fixed timestamp, carried as the pdus and format
		// extras of the received-SMS intent.
		sms.putExtra("pdus", new Object[] { SmsPdu.deliver(ANNA, text, 1700000000000L) });
		sms.putExtra("format", "3gpp");
		if (app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BackgroundSMSReceiver.class))
				!= PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
			app.sendBroadcast(sms);
		}
		// Runs the receiver before the queue is read. A null result means no activity was started,
		// whether the receiver was disabled or chose not to show a popup.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void incomingSmsOpensPopupAndReplyIsSent() {
		Intent popupIntent = receiveSms("Hello there");
		assertEquals(SMSInstantMessagePopupActivity.class.getName(), popupIntent.getComponent().getClassName());

		ActivityController<SMSInstantMessagePopupActivity> controller =
				Robolectric.buildActivity(SMSInstantMessagePopupActivity.class, popupIntent).setup();
		SMSInstantMessagePopupActivity popup = controller.get();
		// isShowing is static, so it reflects whether any popup instance is currently alive.
		assertTrue(SMSInstantMessagePopupActivity.isShowing());
		assertEquals("Anna", ((TextView) popup.findViewById(R.id.popup_from)).getText().toString());
		assertEquals("Hello there", ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());

		// a second SMS while shown replaces the shown one
		controller.newIntent(receiveSms("Second one"));
		assertEquals("Second one", ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());

		((EditText) popup.findViewById(R.id.popup_reply)).setText("See you");
		// Sending finishes the popup and hands the reply to SMSSendService as a started service.
		popup.findViewById(R.id.popup_send).performClick();
		assertTrue(popup.isFinishing());
		Intent send = shadowOf(app).getNextStartedService();
		assertEquals(SMSSendService.ACTION_SEND_SMS, send.getAction());
		// Taking the popup through destroy resets the static showing flag.
		controller.pause().stop().destroy();
		assertFalse(SMSInstantMessagePopupActivity.isShowing());
	}

	@Test
	public void noPopupWhenOffUnsetSignedOutOrAppInFront() {
		PreferencesHelper.putIntoDefault(app, "smsPopupEnabled", false);
		assertNull(receiveSms("off"));
		PreferencesHelper.putIntoDefault(app, "smsPopupEnabled", true);

		PreferencesHelper.getDefault(app).edit().remove("senderNumber").commit();
		assertNull(receiveSms("no sender"));
		PreferencesHelper.putIntoDefault(app, "senderNumber", "+491709999999");

		CredentialLocker.clear(app);
		assertNull(receiveSms("signed out"));
		CredentialLocker.store(app, "user@example.org", "secret");

		// an app screen in front
		ActivityController<DatePicker> screen = Robolectric.buildActivity(DatePicker.class).setup();
		assertNull(receiveSms("in front"));
		screen.pause();
		// With the screen paused the popup starts again; wake-and-unlock makes its window turn the
		// screen on.
		PreferencesHelper.putIntoDefault(app, "smsPopupWakeAndUnlock", true);
		ActivityController<SMSInstantMessagePopupActivity> shown =
				Robolectric.buildActivity(SMSInstantMessagePopupActivity.class, receiveSms("left")).setup();
		assertEquals("left", ((TextView) shown.get().findViewById(R.id.popup_text)).getText().toString());
		assertTrue((shown.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		shown.pause().stop().destroy();
	}
}
