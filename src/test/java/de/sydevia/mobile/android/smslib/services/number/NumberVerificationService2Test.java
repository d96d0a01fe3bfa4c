/*
 * Drives NumberVerificationService2 with action intents and reads each outcome from the broadcast
 * it answers with, against the server held by ServiceTestBase. The one test runs in a fixed order:
 * two numbers are verified directly on the server, listed, ANNA made default, OWNER deleted, then
 * a delete with an unreadable number is tried. Each step therefore relies on the server state the
 * earlier ones left.
 */
package de.sydevia.mobile.android.smslib.services.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sender numbers at the number verification service, results broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NumberVerificationService2Test extends ServiceTestBase {

	/**
	 * Sets EXTRA_NUMBER even when number is null, as for ACTION_GET_NUMBERS. It then parses the
	 * intent that broadcast() returns for BROADCAST_SERVICE_RESPONSE into a response.
	 */
	private NumberVerificationServiceResponse run(String action, String number) throws Exception {
		Intent intent = new Intent(action);
		intent.putExtra(NumberVerificationService2.EXTRA_NUMBER, number);
		return new NumberVerificationServiceResponse(broadcast(NumberVerificationService2.class, intent,
				NumberVerificationService2.BROADCAST_SERVICE_RESPONSE));
	}

	@Test
	public void numbersAreListedCheckedMadeDefaultAndDeleted() throws Exception {
		server.verifyNumberDirectly(OWNER);
		server.verifyNumberDirectly(ANNA);
		VerifiedNumberList numbers = run(NumberVerificationService2.ACTION_GET_NUMBERS, null).getVerifiedNumbers();
		assertEquals(2, numbers.size());
		// OWNER, verified first, is expected to be the default before any change.
		assertTrue(numbers.get(OWNER).isDefault());

		assertTrue(run(NumberVerificationService2.ACTION_SET_DEFAULT_NUMBER, ANNA).isSuccess());
		NumberVerificationServiceResponse check = run(NumberVerificationService2.ACTION_CHECK_NUMBER, ANNA);
		assertTrue(check.getVerifiedNumber().isVerified());
		assertTrue(check.getVerifiedNumber().isDefault());

		assertTrue(run(NumberVerificationService2.ACTION_DELETE_NUMBER, OWNER).isSuccess());
		check = run(NumberVerificationService2.ACTION_CHECK_NUMBER, OWNER);
		assertFalse(check.isSuccess());
		assertEquals(BaseServiceError.PHONE_NUMBER_NOT_FOUND, check.getErrorType());

		// a number-bound action without a (readable) number sends nothing and fails
		NumberVerificationServiceResponse delete = run(NumberVerificationService2.ACTION_DELETE_NUMBER, "call me");
		assertFalse(delete.isSuccess());
		// The failure carries an empty explanation, not null.
		assertEquals("", delete.getErrorExplaination());
		// One number remains: OWNER was deleted, and the rejected delete removed nothing else.
		assertEquals(1, run(NumberVerificationService2.ACTION_GET_NUMBERS, null).getVerifiedNumbers().size());
	}
}
