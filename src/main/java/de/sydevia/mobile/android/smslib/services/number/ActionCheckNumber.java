/*
 * Reads the state of one number with a GET to the NumberVerified endpoint. The base class appends
 * the number and sends the request with a JSON Accept header.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpGet;

/**
 * Reads one number's state: GET .../NumberVerified/&lt;number&gt;, answered with
 * {"number":..,"numberVerifyState":..,"defaultNumber":..}, or 404 PHONE_NUMBER_NOT_FOUND.
 */
public class ActionCheckNumber extends AbstractNVSAction {

	public ActionCheckNumber(AbstractService<?, ?> serviceOwner, String number) {
		super(serviceOwner, number);
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.CHECK_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		// A null number makes execute return without sending.
		return execute(new HttpGet(getEndpointUri(NumberVerificationService2.ENDPOINT_NUMBER_VERIFIED)));
	}
}
