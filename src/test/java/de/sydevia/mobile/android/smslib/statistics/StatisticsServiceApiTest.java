/*
 * Follows one statistics page from the app's statistics API, through the started
 * WebDeStatisticService, to the hits recorded by a ServiceStandIn server. The serviceHost
 * preference points the app at that server. The stored credentials and user type supply the hashed
 * user and the level in the hit. The finally block stops the server whatever the asserts do.
 */
package de.sydevia.mobile.android.smslib.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.melvovel.mobile.android.sms.services.WebDeStatisticService;
import de.melvovel.stubs.server.ServiceStandIn;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.statistic.StatisticService;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A statistics page goes as an action-only intent, made explicit by the app's service
 * router, to the app's statistics service, which reports it to the statistics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsServiceApiTest {

	@Test
	public void pageReachesTheStatisticsServerWithHashedUserAndLevel() throws Exception {
		ServiceStandIn server = ServiceStandIn.start(0, "anna@example.de", "secret");
		try {
			Application app = RuntimeEnvironment.getApplication();
			PreferencesHelper.putIntoDefault(app, "serviceHost", server.getHostAndPort());
			// Stored with capitals, yet the test expects the MD5 of the lower-case address in the
			// hit.
			CredentialLocker.store(app, "Anna@Example.de", "secret");
			SmsLibApplication.getInstance().getCapabilitiesInfo().setUserType(app, 1);

			SmsLibApplication.getInstance().getStatisticsServiceApi().sendPage(StatisticService.Page_startup);

			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(WebDeStatisticService.class.getName(), started.getComponent().getClassName());
			// Robolectric does not run a started service, so the test creates it and delivers the
			// intent itself. The report is then awaited for up to 30 s.
			Robolectric.buildService(WebDeStatisticService.class, started).create().startCommand(0, 1);
			long end = System.currentTimeMillis() + 30000;
			while (server.getStatisticHits().isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			List<String> hits = server.getStatisticHits();
			assertEquals(1, hits.size());
			String hit = hits.get(0);
			assertTrue(hit, hit.startsWith("/webde/webde-messenger-ds/s?mobile.smsappa.pi.startup&"));
			assertTrue(hit, hit.contains("m_hs=" + md5("anna@example.de")));
			assertTrue(hit, hit.contains("smsapp_ul=1"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Gives MD5 as 32 lower-case hex digits. BigInteger with signum 1 keeps a leading byte such as
	 * 0x8f positive, and %032x pads, so a digest starting with 0x0a gives "0a…" rather than "a…".
	 */
	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
