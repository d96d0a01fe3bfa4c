/*
 * Drives the sign-up wizards end to end under Robolectric against a ServiceStandIn server that
 * each test starts fresh and points the app at through the serviceHost preference. The helpers do
 * what Android would otherwise do: they take the activity the chain started and build it, hand the
 * wizard's result back to the chain, run queued intent services synchronously, and idle the main
 * looper so broadcasts and posted work arrive. The tests cover the whole chain from splash screen
 * to home overview, the login form's refusals, sender and code validation up to a blocked number,
 * and a settings-started verification that reads its code from an SMS. State is shared through the
 * application, its default preferences and CredentialLocker, so the order of steps inside a test
 * matters.
 */
package de.melvovel.mobile.android.sms.activities.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.HomeOverview;
import de.melvovel.mobile.android.sms.activities.Splashscreen;
import de.melvovel.mobile.android.sms.tools.WebDeCapabilitiesInfo;
import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.device.SmsPdu;
import de.melvovel.stubs.server.ServiceStandIn;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-up wizards against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpWizardsTest {

	/**
	 * The international form the sender wizard is expected to send to. The server's sent SMS and
	 * lastCode are looked up by this exact string, so the local input typed in the chain test must
	 * be normalised to it.
	 */
	private static final String NUMBER = "+491701234567";

	/**
	 * Created in setUp and stopped in tearDown, so no test sees SMS, codes or blocked numbers left
	 * over from another.
	 */
	private ServiceStandIn server;
	private Application app;

	@Before
	public void setUp() {
		// as Android 14 does: a receiver registered at run time must say whether it is exported
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		server = ServiceStandIn.start(0, "user@example.org", "secret");
		DeviceStandIns.register();
		app = RuntimeEnvironment.getApplication();
		// Must be written before any wizard or service reads the host, otherwise requests would
		// not reach this test's server.
		PreferencesHelper.putIntoDefault(app, "serviceHost", server.getHostAndPort());
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide, so clearing it keeps the stricter receiver check from
		// carrying over into other test classes.
		System.clearProperty("robolectric.validateReceiverExportFlags");
		server.stop();
	}

	/** Runs every intent service started so far, the way Android would, and delivers its broadcasts. */
	private void runStartedServices() throws Exception {
		// onHandleIntent is protected, so it is looked up reflectively once and made accessible.
		// Calling it directly runs the service's work on the test thread, with no worker thread to
		// wait for.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Drains Robolectric's started-service queue, including services started by the ones run
		// here, until it returns null.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Services that are not IntentService subclasses are still taken off the queue but are
			// not run.
			if (IntentService.class.isAssignableFrom(cls))
				handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
			// Delivers the broadcasts the service just sent, so the activity's receivers react
			// before the next service runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the sign-in running off the UI thread. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 30 seconds, idling the main looper each time so results
		// posted back from the background work reach the activity.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a timeout fails the test instead of falling
		// through.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Takes the wizard the chain started for a result, checks its class and builds it through
	 * setup with the same intent. The same start also sits in the plain started-activity queue;
	 * the second call discards it, so later getNextStartedActivity checks, such as the one for
	 * HomeOverview, see the next start instead.
	 */
	private <T extends Activity> T startWizard(Activity chain, Class<T> expected) {
		Intent intent = shadowOf(chain).getNextStartedActivityForResult().intent;
		shadowOf(chain).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Requires that the wizard finished itself with RESULT_OK. It then feeds that result to the
	 * chain against the wizard's own start intent, as Android would, which makes the chain start
	 * its next wizard or end.
	 */
	private void finishWizard(Activity chain, Activity wizard) {
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		shadowOf(chain).receiveResult(wizard.getIntent(), Activity.RESULT_OK, null);
	}

	/**
	 * Returns the wizard so calls can be nested. The sign-in runs off the UI thread, so callers
	 * await its outcome.
	 */
	private LoginWizardWebDe login(LoginWizardWebDe wizard, String user, String password) {
		((EditText) wizard.findViewById(R.id.email_input)).setText(user);
		((EditText) wizard.findViewById(R.id.password_input)).setText(password);
		wizard.findViewById(R.id.btn_continue).performClick();
		return wizard;
	}

	/**
	 * The next tap starts a service; only after runStartedServices has run it does the wizard
	 * finish, and finishWizard fails if it has not.
	 */
	private void submitNumber(Activity chain, String number) throws Exception {
		LoginWizardSender sender = startWizard(chain, LoginWizardSender.class);
		((EditText) sender.findViewById(R.id.sender_input)).setText(number);
		sender.findViewById(R.id.next).performClick();
		runStartedServices();
		finishWizard(chain, sender);
	}

	/**
	 * Switches to manual entry before typing, then runs the services the continue tap started, so
	 * the server's answer is in before the caller asserts.
	 */
	private void typeCode(Activity wizard, String code) throws Exception {
		wizard.findViewById(R.id.switch_to_manual).performClick();
		((EditText) wizard.findViewById(R.id.verificationCode_input)).setText(code);
		wizard.findViewById(R.id.continueVerification).performClick();
		runStartedServices();
	}

	/** The intent Settings builds for a new sender number. */
	private Activity startSingleVerification(String number) {
		// The new number reaches the wizard through the senderNumberNew preference, so it is
		// written before the chain is built.
		PreferencesHelper.putIntoDefault(app, "senderNumberNew", number);
		// Asks StartWizards for the verification wizard alone and to finish when it ends. The
		// wizard's own extras travel as a nested bundle.
		Intent intent = new Intent(app, StartWizards.class).setAction(StartWizards.ACTION_START_SINGLE_WIZARD)
				.putExtra(StartWizards.EXTRA_WIZARD, LoginWizardVerification.class.getName())
				.putExtra(StartWizards.EXTRA_FINISH_WIZARD_AT_END, true);
		Bundle extras = new Bundle();
		extras.putBoolean(LoginWizardVerification.EXTRA_DONT_REG_FM, true);
		intent.putExtra(StartWizards.EXTRA_WIZARD_EXTRAS, extras);
		return Robolectric.buildActivity(StartWizards.class, intent).setup().get();
	}

	@Test
	public void chainSignsUpAndOpensHome() throws Exception {
		// Makes the server report this account so that the user type checked after login is 1.
		server.setClubUser(true);
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		// The splash screen's first started activity is the intent that opens the wizard chain.
		Activity chain = Robolectric.buildActivity(StartWizards.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();

		final LoginWizardWebDe login = login(startWizard(chain, LoginWizardWebDe.class), "user@example.org", "secret");
		// Sign-in is asynchronous; once the wizard finishes, the password, username and
		// capabilities must already be stored.
		await(login::isFinishing);
		assertEquals("secret", CredentialLocker.getPassword(app));
		assertEquals("user@example.org", Data.getInstance().getUsername());
		assertEquals(1, ((WebDeCapabilitiesInfo) SmsLibApplication.getInstance().getCapabilitiesInfo()).getUserType());
		finishWizard(chain, login);

		// Typed in local form with a space; the SMS recorded by the server is addressed to NUMBER,
		// which shows the number was normalised.
		submitNumber(chain, "0170 1234567");
		ServiceStandIn.Sms sms = server.getSentSms().get(0);
		assertEquals("WEBDE", sms.from);
		assertEquals(NUMBER, sms.to);

		LoginWizardVerification verification = startWizard(chain, LoginWizardVerification.class);
		// The code comes from the server's record for NUMBER, so a correct code is entered by
		// hand.
		typeCode(verification, server.lastCode(NUMBER));
		assertEquals(NUMBER, PreferencesHelper.getDefault(app).getString("ownerPhone", null));
		assertEquals(NUMBER, PreferencesHelper.getDefault(app).getString("senderNumber", null));
		assertTrue(NumberVerificationServiceHelper.hasVerifiedSenderNumber(app));
		finishWizard(chain, verification);

		// After the last wizard's result, the chain starts the home overview and finishes itself.
		assertEquals(HomeOverview.class.getName(), shadowOf(chain).getNextStartedActivity().getComponent().getClassName());
		assertTrue(chain.isFinishing());
	}

	@Test
	public void loginRefusesBadInputAndWrongPassword() throws Exception {
		// A string that is not an address gets an error on the email field, and the button stays
		// enabled so the user can try again.
		LoginWizardWebDe wizard = login(Robolectric.buildActivity(LoginWizardWebDe.class).setup().get(), "no-address", "secret");
		assertNotNull(((EditText) wizard.findViewById(R.id.email_input)).getError());
		assertTrue(wizard.findViewById(R.id.btn_continue).isEnabled());
		// the empty password's message is on the password field
		wizard = login(Robolectric.buildActivity(LoginWizardWebDe.class).setup().get(), "user@example.org", "");
		assertEquals(wizard.getString(R.string.validator_password_empty),
				String.valueOf(((EditText) wizard.findViewById(R.id.password_input)).getError()));
		assertNull(((EditText) wizard.findViewById(R.id.email_input)).getError());

		// The server refuses this password; the wizard waits for the answer, then marks both
		// fields, stays open and stores nothing.
		final LoginWizardWebDe wrong = login(Robolectric.buildActivity(LoginWizardWebDe.class).setup().get(),
				"user@example.org", "wrong");
		await(() -> ((EditText) wrong.findViewById(R.id.password_input)).getError() != null);
		assertNotNull(((EditText) wrong.findViewById(R.id.email_input)).getError());
		assertFalse(wrong.isFinishing());
		assertFalse(CredentialLocker.hasCredentials(app));

		// Both help links are opened as ACTION_VIEW with the wizard's fixed addresses.
		wrong.findViewById(R.id.retrieve_password).performClick();
		Intent view = shadowOf(wrong).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(LoginWizardWebDe.RETRIEVE_PASSWORD, view.getDataString());
		wrong.findViewById(R.id.joinGMX).performClick();
		assertEquals(LoginWizardWebDe.JOIN_GMX, shadowOf(wrong).getNextStartedActivity().getDataString());
	}

	@Test
	public void senderAndVerificationRefuseBadInput() throws Exception {
		// Credentials are stored directly because no login wizard runs in this test.
		CredentialLocker.store(app, "user@example.org", "secret");
		LoginWizardSender sender = Robolectric.buildActivity(LoginWizardSender.class).setup().get();
		TextView error = (TextView) sender.findViewById(R.id.errorMessage);
		((EditText) sender.findViewById(R.id.sender_input)).setText("call me");
		// Invalid text is refused before any request: the error text appears and no service is
		// started.
		sender.findViewById(R.id.next).performClick();
		assertEquals(sender.getString(R.string.wizard_sender_invalid_number), error.getText().toString());
		assertNull(shadowOf(app).getNextStartedService());

		((EditText) sender.findViewById(R.id.sender_input)).setText(NUMBER);
		// A valid number starts the service; once it has run, the wizard finishes.
		sender.findViewById(R.id.next).performClick();
		runStartedServices();
		assertTrue(sender.isFinishing());

		// wrong codes: error shown, nothing stored; the third blocks the number
		LoginWizardVerification wizard = Robolectric.buildActivity(LoginWizardVerification.class).setup().get();
		// Three wrong codes in a row, each flagged on the code field.
		for (int i = 0; i < 3; i++) {
			typeCode(wizard, "000000");
			assertNotNull(((EditText) wizard.findViewById(R.id.verificationCode_input)).getError());
		}
		assertFalse(wizard.isFinishing());
		assertFalse(NumberVerificationServiceHelper.hasVerifiedSenderNumber(app));

		// The same number, sent again, is now refused by the server, so the sender wizard stays
		// open and shows the error.
		sender = Robolectric.buildActivity(LoginWizardSender.class).setup().get();
		((EditText) sender.findViewById(R.id.sender_input)).setText(NUMBER);
		sender.findViewById(R.id.next).performClick();
		runStartedServices();
		assertFalse(sender.isFinishing());
		// the translator's base message and the error's text, a space between them
		assertTrue(((TextView) sender.findViewById(R.id.errorMessage)).getText().toString()
				.endsWith(sender.getString(R.string.service_error_message_base).trim() + " "
						+ sender.getString(R.string.service_error_phone_number_blocked)));
	}

	@Test
	public void singleVerificationFromSettingsReadsCodeSms() throws Exception {
		CredentialLocker.store(app, "user@example.org", "secret");
		// Built like the settings screen's intent, with credentials already stored.
		Activity chain = startSingleVerification(NUMBER);
		LoginWizardVerification wizard = startWizard(chain, LoginWizardVerification.class);
		// Each tap requests a new code through a service, so after two runs the server has sent
		// two SMS.
		wizard.findViewById(R.id.getNewCode).performClick();
		runStartedServices();
		wizard.findViewById(R.id.getNewCode).performClick();
		runStartedServices();
		assertEquals(2, server.getSentSms().size());

		// The second SMS holds the latest code, the one lastCode returns.
		ServiceStandIn.Sms sms = server.getSentSms().get(1);
		// Rebuilds that SMS as a 3gpp PDU on the app's special SMS broadcast, sent with the
		// permission the app's constants give for broadcasts.
		Intent special = new Intent(ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast())
				.putExtra("pdus", new Object[] { SmsPdu.deliver(sms.from, sms.text, System.currentTimeMillis()) })
				.putExtra("format", "3gpp");
		app.sendBroadcast(special, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
		shadowOf(Looper.getMainLooper()).idle();
		// The wizard has copied the code from the SMS text into the code field without any typing.
		assertEquals(server.lastCode(NUMBER), ((EditText) wizard.findViewById(R.id.verificationCode_input)).getText().toString());
		// Runs the services the filled-in code started; the verified-number checks below depend on
		// them.
		runStartedServices();

		assertEquals(NUMBER, PreferencesHelper.getDefault(app).getString("senderNumber", null));
		assertTrue(NumberVerificationServiceHelper.hasVerifiedSenderNumber(app));
		finishWizard(chain, wizard);
		assertTrue(chain.isFinishing());
		// With the finish-at-end flag the chain ends without starting another screen.
		assertNull(shadowOf(chain).getNextStartedActivity());
	}
}
