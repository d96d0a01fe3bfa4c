/*
 * Runs RegistrationService through its action intents and checks both the broadcast answers and
 * the registered flags kept by RegistrationProvider. The first test registers OWNER, checks a
 * single-number and a multi-number request, then unregisters; each step builds on the previous
 * server state. The second test builds a RegistrationServiceResponse straight from a canned HTTP
 * reply, with no service involved.
 */
package de.sydevia.mobile.android.smslib.services.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceTestBase;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device registered and unregistered, numbers checked into the RegistrationProvider. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceTest extends ServiceTestBase {

	private RegistrationServiceResponse run(Intent intent) throws Exception {
		return new RegistrationServiceResponse(broadcast(RegistrationService.class, intent,
				RegistrationService.BROADCAST_SERVICE_RESPONSE));
	}

	/**
	 * Every single-number action also carries EXTRA_GCM_TOKEN, here the fixed string "token".
	 */
	private RegistrationServiceResponse run(String action, String number) throws Exception {
		Intent intent = new Intent(action);
		intent.putExtra(RegistrationService.EXTRA_PHONE_NUMBER, number);
		intent.putExtra(RegistrationService.EXTRA_GCM_TOKEN, "token");
		return run(intent);
	}

	@Test
	public void registeredNumbersAreCheckedIntoTheProvider() throws Exception {
		RegistrationService.initConstants();
		assertTrue(run(RegistrationService.ACTION_REGISTER_DEVICE, OWNER).isSuccess());
		assertTrue(run(RegistrationService.ACTION_CHECK_REGISTRATION, OWNER).getRegistrations().get(0).isRegistered());
		// A successful register also marks the number registered in the provider.
		assertTrue(RegistrationProvider.isNumberRegistered(app.getContentResolver(), OWNER));

		Intent many = new Intent(RegistrationService.ACTION_CHECK_REGISTRATION);
		many.putExtra(RegistrationService.EXTRA_PHONE_NUMBERS, new String[] { OWNER, ANNA });
		many.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, OWNER);
		// ANNA gets a provider row before the check. The false result below is therefore the
		// check's verdict on a number the server never registered.
		RegistrationProvider.insertNewNumber(app.getContentResolver(), ANNA);
		assertTrue(run(many).isSuccess());
		assertTrue(RegistrationProvider.isNumberRegistered(app.getContentResolver(), OWNER));
		assertFalse(RegistrationProvider.isNumberRegistered(app.getContentResolver(), ANNA));

		assertTrue(run(RegistrationService.ACTION_UNREGISTER_DEVICE, OWNER).isSuccess());
		assertFalse(run(RegistrationService.ACTION_CHECK_REGISTRATION, OWNER).getRegistrations().get(0).isRegistered());
		// Unregistering clears the provider flag for OWNER as well as changing the server's
		// answer.
		assertFalse(RegistrationProvider.isNumberRegistered(app.getContentResolver(), OWNER));
	}

	@Test
	public void aFilteredReplyWithoutEntriesReportsEveryNumberUnregistered() throws Exception {
		BasicHttpResponse reply = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		reply.setEntity(new StringEntity("{}", "UTF-8"));
		// The reply is a 200 whose body is the empty object "{}", so it lists no number. Both
		// setters run before getRegistrations() is called.
		RegistrationServiceResponse response = new RegistrationServiceResponse(RegistrationServiceAction.CHECK_REGISTRATION, reply);
		response.setNumberToCheck(new String[] { OWNER, ANNA });
		response.setResultSetType(RegistrationServiceResponse.RESULTS_UNREGISTERED);
		// With RESULTS_UNREGISTERED, every asked number yields an entry even though the reply
		// names none: two numbers in, two registrations out, with ANNA's at index 1 unregistered.
		assertEquals(2, response.getRegistrations().size());
		assertFalse(response.getRegistrations().get(1).isRegistered());
	}
}
