package de.sydevia.mobile.android.smslib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Number formats the services and stores rely on, and the service URLs with and without the
 * serviceHost setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberAndUrlRulesTest {

	@Test
	public void numbersAreReadAsGermanAndNormalizedWithoutPlus() {
		assertEquals("491701234567", NumberUtil.normalizeNumber("0170 1234567"));
		assertEquals("+491701234567", NumberUtil.getNumberAsE164("0049 170/1234567"));
		assertEquals("+4312345678", NumberUtil.getNumberAsE164("+43 1 2345678"));
		assertArrayEquals(new String[] { "+491701234567", "WEBDE" },
				NumberUtil.normalizeNumberE164(new String[] { "01701234567", "WEBDE" }));
		try {
			NumberUtil.normalizeNumber("no number");
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			NumberUtil.getNumberAsE164("WEBDE");
			fail();
		} catch (NumberParseException expected) {
		}
	}

	@Test
	public void baseUrisFollowTheServiceHostSettingAndCarryTheStoredCredentials() {
		Application app = RuntimeEnvironment.getApplication();
		ISmsUrlBuilder builder = Data.getInstance().getUrlBuilder();
		assertEquals("https://sms-submission-service.mailhost.example/sms-submission-service/webde/sms/2.0/"
				+ "FreeMessageService/", builder.getBaseUri(ServiceName.FREEMESSAGE_SERVICE).toString());

		PreferencesHelper.putIntoDefault(app, "serviceHost", "127.0.0.1:8089");
		assertEquals("http://127.0.0.1:8089/sms-submission-service/webde/sms/2.0/SmsSubmissionService/",
				builder.getBaseUri(ServiceName.SMS_SUBMISSION_SERVICE).toString());

		CredentialLocker.store(app, "anna@example.de", "secret");
		assertEquals("anna@example.de:secret",
				new String(Base64.decode(URLBuilder.getEncodedCredentialsFromData(), Base64.DEFAULT)));
	}
}
