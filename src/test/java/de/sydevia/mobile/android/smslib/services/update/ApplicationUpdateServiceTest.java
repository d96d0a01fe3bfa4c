/*
 * Checks ApplicationUpdateService in its pull path, started by HomeOverview, and in its push path,
 * fed a Bundle of push data. Robolectric only records started services, so the tests take each
 * recorded intent and run it with start(). The pull path sends HEAD first, then a second service
 * intent for the body. The result arrives as a force-update broadcast, which awaitBroadcast waits
 * for before the stored preferences and the home screen views are checked.
 */
package de.sydevia.mobile.android.smslib.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.HomeOverview;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.ServiceTestBase;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Update info pulled by the home screen (HEAD, then GET) or pushed, and shown. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUpdateServiceTest extends ServiceTestBase {

	private SharedPreferences prefs() {
		return PreferencesHelper.get(app, ApplicationUpdateService.PREFERENCES);
	}

	/** Waits for the update broadcast after the given number of broadcasts; delivers it. */
	private void awaitBroadcast(int before) throws InterruptedException {
		// Polls up to 1500 times at 20 ms, 30 s in all, until the list grows past before. It then
		// idles the main looper so receivers such as the home screen react; the new broadcast is
		// the one at index before.
		for (int i = 0; i < 1500 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast(),
				shadowOf(app).getBroadcastIntents().get(before).getAction());
	}

	/** Waits for the next service the app starts. */
	private Intent nextStartedService() throws InterruptedException {
		// Uses the same 30 s limit. Idling each round lets work posted to the main looper start
		// the service; returns null when none came.
		Intent next = null;
		for (int i = 0; i < 1500 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedService();
		}
		return next;
	}

	@Test
	public void homeOverviewPullsTheUpdateFromTheServiceHostAndShowsIt() throws Exception {
		PreferencesHelper.putIntoDefault(app, "senderNumber", OWNER);
		server.setUpdateInfo(1000, "Version 2.0", "Sends faster.", false);
		HomeOverview home = Robolectric.buildActivity(HomeOverview.class).setup().get();
		Intent head = shadowOf(app).getNextStartedService();
		assertEquals(ApplicationUpdateService.ACTION_PULL_UDPATE, head.getAction());
		assertFalse(head.hasExtra(ApplicationUpdateService.EXTRA_UPDATE_URI));

		start(ApplicationUpdateService.class, head);
		Intent body = nextStartedService();
		// The HEAD run starts the body request itself, flagged with EXTRA_IS_BODY_REQUEST.
		assertTrue(body.getBooleanExtra(ApplicationUpdateService.EXTRA_IS_BODY_REQUEST, false));
		start(ApplicationUpdateService.class, body);
		awaitBroadcast(0);
		// Status 1 is what a pulled, unforced update leaves; the push test expects 2 for a forced
		// one.
		assertEquals(1, prefs().getInt("appUpdateStatus", 0));
		assertEquals(View.VISIBLE, home.findViewById(R.id.updateNotice).getVisibility());
		assertEquals("Version 2.0", ((TextView) home.findViewById(R.id.updateNoticeTitle)).getText().toString());

		// the info unchanged: the next check asks HEAD only
		start(ApplicationUpdateService.class, head);
		awaitBroadcast(1);
		// No body request followed, so the unchanged info was not fetched again.
		assertNull(shadowOf(app).getNextStartedService());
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
		awaitBroadcast(0);
		assertEquals(2, prefs().getInt("appUpdateStatus", 0));
		assertEquals("This version stops working.", prefs().getString("appUpdateMessage", null));
	}
}
