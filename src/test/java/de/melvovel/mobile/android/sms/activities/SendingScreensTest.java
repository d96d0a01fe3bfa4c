/*
 * Robolectric tests of start routing, sending from the new-message screen, and the settings
 * screen, run against a local ServiceStandIn server and the DeviceStandIns. setUp starts the
 * server and points the serviceHost preference at it, so URLBuilder.getRoot aims the library's
 * service URLs at it over http; tearDown stops it. Sending runs in IntentServices, which
 * Robolectric only records, so runStartedServices runs each recorded service by hand. signUp
 * stores the credentials, the sender and a verified number, and turns free-message mode on; tests
 * that need a signed-in user call it first.
 */
package de.melvovel.mobile.android.sms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.melvovel.mobile.android.sms.activities.wizards.StartWizards;
import de.melvovel.mobile.android.sms.services.BackgroundSMSReceiver;
import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.server.ServiceStandIn;
import de.sydevia.mobile.android.smslib.app.DatePickerLibActivity;
import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start routing, sending from the new-message screen, settings. */
@RunWith(RobolectricTestRunner.class)
public class SendingScreensTest {

	/**
	 * signUp uses it as the sender number, the owner phone and the first verified number.
	 */
	private static final String SENDER = "+491700000001";

	private ServiceStandIn server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server accepts the same account that signUp stores.
		server = ServiceStandIn.start(0, "user@example.org", "secret");
		DeviceStandIns.register();
		app = RuntimeEnvironment.getApplication();
		// From here on, the library's URLs go to this server over http.
		PreferencesHelper.putIntoDefault(app, "serviceHost", server.getHostAndPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void signUp() throws Exception {
		CredentialLocker.store(app, "user@example.org", "secret");
		PreferencesHelper.putIntoDefault(app, "senderNumber", SENDER);
		PreferencesHelper.putIntoDefault(app, "ownerPhone", SENDER);
		// Marks SENDER as verified both locally and on the server, so sending does not divert to
		// the verification wizard the way it does in
		// emptyInputRefusedAndUnverifiedSenderGoesToWizard.
		NumberVerificationServiceHelper.saveVerifiedNumber(app, new VerifiedNumber(SENDER, true, true));
		server.verifyNumberDirectly(SENDER);
		PreferencesHelper.putIntoDefault(app, "freemessage_mode", true);
	}

	/** Runs every service started so far on this thread, the way Android would, in order. */
	private void runStartedServices() throws Exception {
		// onHandleIntent is protected, so it is called by reflection on a freshly created service.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Services started while one runs are recorded too and picked up by the same loop, so
		// chains of services finish before the method returns.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
			// Idling after each service lets the main-thread work it posted run before the next
			// service starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Writes and sends a message; a send time other than 0 is chosen through the date picker. */
	private NewMessage write(String to, String text, long sendDate) {
		NewMessage screen = Robolectric.buildActivity(NewMessage.class).setup().get();
		((EditText) screen.findViewById(R.id.newMessageRecipients)).setText(to);
		((EditText) screen.findViewById(R.id.newMessageText)).setText(text);
		// The picker is never really shown: its request is answered at once with EXTRA_DATE set to
		// the given time.
		if (sendDate != 0) {
			screen.findViewById(R.id.newMessageTime).performClick();
			Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
			assertEquals(DatePicker.class.getName(), picker.getComponent().getClassName());
			shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(DatePickerLibActivity.EXTRA_DATE, sendDate));
		}
		screen.findViewById(R.id.newMessageSend).performClick();
		return screen;
	}

	/** Types a number into the add-sender dialog of Settings and confirms it. */
	private void addSenderNumber(Settings settings, String number) {
		settings.findViewById(R.id.settingsAddSenderNumber).performClick();
		// The latest dialog shown is the add-sender dialog, and its number field sits in the
		// dialog's own view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.settingsNewSenderNumber)).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the positive button run before the test checks toasts,
		// preferences or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a sender number row of Settings and picks an action: 0 make default, 1 delete. */
	private void senderNumberAction(Settings settings, int row, int action) {
		((LinearLayout) settings.findViewById(R.id.settingsSenderNumbers)).getChildAt(row).performClick();
		// The row click opens a list dialog, and the item index picks the action.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}

	/** Waits for the next service started off the UI thread. */
	private Intent nextStartedService() throws InterruptedException {
		Intent next = null;
		// Polls for up to 30 seconds, every 20 ms, idling the main looper each round; returns null
		// if no service shows up in that time.
		for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedService();
		}
		return next;
	}

	private int countSms(String type, String body) {
		// Counts provider rows with the given message type and exactly this body.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, "type=? AND body=?",
				new String[] { type, body }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void splashscreenRoutesToWizardsOrHome() throws Exception {
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartWizards.class.getName(), next.getComponent().getClassName());
		// Without sign-up the chain holds three wizards, the third being login verification, and
		// finishing it leads to HomeOverview.
		String[] chain = next.getStringArrayExtra(StartWizards.EXTRA_WIZARD_LIST);
		assertEquals(3, chain.length);
		assertEquals(LoginWizardVerification.class.getName(), chain[2]);
		assertEquals(HomeOverview.class.getName(), next.getStringExtra(StartWizards.EXTRA_FINISH));
		// Startup also starts the statistics service.
		assertEquals("de.melvovel.intent.action.STATISTICS", shadowOf(app).getNextStartedService().getAction());

		signUp();
		// After signUp the same screen goes straight to the home overview.
		splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		assertEquals(HomeOverview.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paidSmsToUnregisteredRecipientEndsSent() throws Exception {
		signUp();
		write("+491709999999", "Hello paid", 0);
		runStartedServices();

		// The recipient has no registration on the server, so the message goes out as one paid SMS
		// and no push is sent.
		assertEquals(1, server.getSentSms().size());
		assertEquals("+491709999999", server.getSentSms().get(0).to);
		assertEquals("Hello paid", server.getSentSms().get(0).text);
		// Type 2 is the provider's sent type, so the message is stored as sent.
		assertEquals(1, countSms("2", "Hello paid"));
		assertTrue(server.getPushes().isEmpty());

		// One hour ahead: the scheduled message is stored with the provider's queued type 6.
		write("+491709999999", "Hello later", System.currentTimeMillis() + 3600000);
		runStartedServices();
		assertEquals(1, countSms("6", "Hello later"));
	}

	@Test
	public void registeredRecipientGetsFreeMessage() throws Exception {
		signUp();
		// Registers the recipient with a push token, so the message goes as a free push to that
		// token and no SMS is sent.
		server.registerRecipient("+491708888888", "token-1");
		write("+491708888888", "Hello free", 0);
		runStartedServices();

		assertTrue(server.getSentSms().isEmpty());
		assertEquals(1, server.getPushes().size());
		assertEquals("token-1", server.getPushes().get(0).token);
	}

	@Test
	public void emptyInputRefusedAndUnverifiedSenderGoesToWizard() throws Exception {
		// Each bad input is refused with its own toast before any service starts: no recipient,
		// blank text, then a list where one entry is no number and is named in the toast.
		write("", "text", 0);
		assertEquals(app.getString(R.string.newmessage_no_recipient), ShadowToast.getTextOfLatestToast());
		write("+491709999999", " ", 0);
		assertEquals(app.getString(R.string.newmessage_no_text), ShadowToast.getTextOfLatestToast());
		write("abc, +491701234567", "text", 0);
		assertEquals(app.getString(R.string.newmessage_invalid_recipient, "abc"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		// Valid input without signUp opens the start wizards and still starts no service.
		NewMessage screen = write("+491709999999", "text", 0);
		assertEquals(StartWizards.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void settingsSwitchReceiversAndVerifyNewSender() throws Exception {
		signUp();
		// The controller is kept so Settings can be paused and resumed later.
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		PackageManager pm = app.getPackageManager();
		ComponentName popup = new ComponentName(app, BackgroundSMSReceiver.class);
		ComponentName notify = new ComponentName(app, SMSNotificationReceiver.class);

		((CheckBox) settings.findViewById(R.id.smsPopupWakeupCheckbox)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.smsPopupCheckbox)).setChecked(false);
		// Unchecking the popup box disables the popup receiver and stores false for both popup
		// settings, including wake-and-unlock, which was just checked.
		assertDisabled(pm, popup);
		assertEquals(false, PreferencesHelper.getDefault(app).getBoolean("smsPopupEnabled", true));
		assertEquals(false, PreferencesHelper.getDefault(app).getBoolean("smsPopupWakeAndUnlock", true));
		// no other default SMS app: the MMS download boxes are offered
		assertEquals(View.VISIBLE, settings.findViewById(R.id.mmsSettings).getVisibility());
		((CheckBox) settings.findViewById(R.id.settingsNotifyNewSms)).setChecked(false);
		// Unchecking new-SMS notifications disables the notification receiver in the package
		// manager, and checking it again enables it.
		assertDisabled(pm, notify);
		assertEquals(false, PreferencesHelper.getDefault(app).getBoolean("notifyNewSms", true));
		((CheckBox) settings.findViewById(R.id.settingsNotifyNewSms)).setChecked(true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(notify));

		// a text that is no number is refused in the dialog
		addSenderNumber(settings, "call me");
		// Unparsable text is refused with a toast, and no wizard starts.
		assertEquals(app.getString(R.string.wizard_sender_invalid_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
		// A national number is accepted, stored in E.164 as senderNumberNew, and the verification
		// wizard opens as a single wizard.
		addSenderNumber(settings, "0170 5555555");

		Intent wizard = shadowOf(settings).getNextStartedActivity();
		assertEquals(StartWizards.class.getName(), wizard.getComponent().getClassName());
		assertEquals(StartWizards.ACTION_START_SINGLE_WIZARD, wizard.getAction());
		assertEquals(LoginWizardVerification.class.getName(), wizard.getStringExtra(StartWizards.EXTRA_WIZARD));
		assertEquals("+491705555555", PreferencesHelper.getDefault(app).getString("senderNumberNew", null));
		// The verification SMS goes to the new number.
		runStartedServices();
		assertEquals("+491705555555", server.getSentSms().get(0).to);
		LinearLayout senders = (LinearLayout) settings.findViewById(R.id.settingsSenderNumbers);
		// Until the new number is verified, the list still shows only the default sender.
		assertEquals(1, senders.getChildCount());
		assertEquals(settings.getString(R.string.settings_sender_default, SENDER), ((TextView) senders.getChildAt(0)).getText().toString());
		// back from the verification, the list shows the new number
		NumberVerificationServiceHelper.saveVerifiedNumber(app, new VerifiedNumber("+491705555555", true, false));
		server.verifyNumberDirectly("+491705555555");
		// Pausing and resuming makes Settings rebuild the list, which now includes the newly
		// verified number.
		controller.pause().resume();
		assertEquals(2, senders.getChildCount());
		// Action 0 on row 1 makes the new number the default sender.
		senderNumberAction(settings, 1, 0);
		assertEquals("+491705555555", PreferencesHelper.getDefault(app).getString("senderNumber", null));
		// Runs whatever changing the default started before the next step.
		runStartedServices();

		// free-message mode after the terms: a device without push id first asks for one
		CheckBox freeMessageMode = (CheckBox) settings.findViewById(R.id.settingsFreeMessageMode);
		// Unchecking first means checking again goes through the enabling path and shows the terms
		// dialog, which is accepted here.
		freeMessageMode.setChecked(false);
		freeMessageMode.setChecked(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With no push id stored, the app first asks the push registration service for one.
		assertEquals("com.google.android.c2dm.intent.REGISTER", nextStartedService().getAction());
		// with a push id the device is registered at once, under the owner's number, not the sender's
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "token-1").commit();
		freeMessageMode.setChecked(false);
		freeMessageMode.setChecked(true);
		Intent register = nextStartedService();
		assertEquals(RegistrationService.ACTION_REGISTER_DEVICE, register.getAction());
		assertEquals(SENDER, register.getStringExtra(RegistrationService.EXTRA_PHONE_NUMBER));

		// the default sender deleted: the default moves to the remaining verified number
		senderNumberAction(settings, 1, 1);
		assertEquals(SENDER, PreferencesHelper.getDefault(app).getString("senderNumber", null));
		assertEquals(1, senders.getChildCount());
	}

	/**
	 * Checks the state stored in the package manager, not the preference.
	 */
	private static void assertDisabled(PackageManager pm, ComponentName component) {
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
	}
}
