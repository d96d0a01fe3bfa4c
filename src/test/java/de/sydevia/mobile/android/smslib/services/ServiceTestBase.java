package de.sydevia.mobile.android.smslib.services;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.server.ServiceStandIn;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signed in at the service stand-in; runs services as Android does and awaits their answer. */
public abstract class ServiceTestBase {

	/**
	 * Owner number, stored in preferences and sent with each request; the second number is in
	 * E.164 form, which the services' results are compared against.
	 */
	protected static final String OWNER = "+491709999999";
	protected static final String ANNA = "+491701234567";

	protected Application app;
	protected ServiceStandIn server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DeviceStandIns.register();
		server = ServiceStandIn.start(0, "user@example.org", "secret");
		PreferencesHelper.putIntoDefault(app, "serviceHost", server.getHostAndPort());
		PreferencesHelper.putIntoDefault(app, "ownerPhone", OWNER);
		signIn("secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Tests may call this with another password to change the stored credentials.
	 */
	protected void signIn(String password) {
		CredentialLocker.store(app, "user@example.org", password);
	}

	/** Runs the service; returns the response it broadcasts. */
	protected Parcelable broadcast(Class<? extends Service> service, Intent intent, String action) throws Exception {
		final AtomicReference<Parcelable> result = new AtomicReference<Parcelable>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				result.set(i.getParcelableExtra(AbstractService.EXTRA_SERVICE_RESPONSE));
			}
		};
		// Registered before the service starts so a response sent at once is not missed, and
		// unregistered after the wait.
		app.registerReceiver(receiver, new IntentFilter(action));
		start(service, intent);
		await(result);
		app.unregisterReceiver(receiver);
		return result.get();
	}

	/** Runs the service; returns the response it sends to the intent's Messenger. */
	protected Parcelable reply(Class<? extends Service> service, Intent intent) throws Exception {
		final AtomicReference<Parcelable> result = new AtomicReference<Parcelable>();
		// The Messenger's handler runs on the main looper, which await idles, and keeps only
		// response messages.
		intent.putExtra(AbstractService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AbstractService.MSG_SERVICE_RESPONSE) {
					result.set(msg.getData().getParcelable(AbstractService.EXTRA_SERVICE_RESPONSE));
				}
			}
		}));
		start(service, intent);
		await(result);
		return result.get();
	}

	protected static void start(Class<? extends Service> service, Intent intent) {
		// Creates the service and delivers one start command with flags 0 and start id 1, the
		// order Android follows.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	private static void await(AtomicReference<?> result) throws InterruptedException {
		// Up to 1500 rounds of 20 ms, about 30 seconds; each round idles the main looper so
		// broadcasts and messages posted there are delivered.
		for (int i = 0; i < 1500 && result.get() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A result still null after the wait fails the test.
		assertNotNull("no answer", result.get());
	}
}
