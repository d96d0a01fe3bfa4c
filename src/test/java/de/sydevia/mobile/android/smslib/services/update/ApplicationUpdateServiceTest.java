package de.sydevia.mobile.android.smslib.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.ServiceTestBase;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: update info pulled (HEAD, then GET) or pushed into the update preferences. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdateServiceTest extends ServiceTestBase {

	private SharedPreferences prefs() {
		return PreferencesHelper.get(app, ApplicationUpdateService.PREFERENCES);
	}

	private void awaitStatus(int status) throws InterruptedException {
		for (int i = 0; i < 1500 && prefs().getInt("appUpdateStatus", 0) != status; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status, prefs().getInt("appUpdateStatus", 0));
	}

	@Test
	public void pullAsksHeadThenBodyAndStoresTheUpdate() throws Exception {
		Intent head = new Intent(ApplicationUpdateService.ACTION_PULL_UDPATE);
		head.putExtra(ApplicationUpdateService.EXTRA_UPDATE_URI, "http://" + server.getHostAndPort() + "/update/android.json");
		start(ApplicationUpdateService.class, head);
		Intent body = null;
		for (int i = 0; i < 1500 && body == null; i++) {
			Thread.sleep(20);
			body = shadowOf(app).getNextStartedService();
		}
		assertTrue(body.getBooleanExtra(ApplicationUpdateService.EXTRA_IS_BODY_REQUEST, false));

		start(ApplicationUpdateService.class, body);
		for (int i = 0; i < 1500 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast(),
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals(1, prefs().getInt("appUpdateStatus", 0));
		assertEquals("Update", prefs().getString("appUpdateTitle", null));
	}

	@Test
	public void pushStoresAForcedUpdate() throws Exception {
		Bundle data = new Bundle();
		data.putString("blacklistVersionLT", "1000");
		data.putString("title", "Please update");
		data.putString("text", "This version stops working.");
		Intent push = new Intent(ApplicationUpdateService.ACTION_PUSH_UDPATE);
		push.putExtra(ApplicationUpdateService.EXTRA_PUSH_DATA, data);
		start(ApplicationUpdateService.class, push);
		awaitStatus(2);
		assertEquals("This version stops working.", prefs().getString("appUpdateMessage", null));
		for (int i = 0; i < 1500 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast(),
				shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
