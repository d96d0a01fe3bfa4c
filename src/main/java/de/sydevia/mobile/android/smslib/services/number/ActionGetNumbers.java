/*
 * Fetches the account's whole number list with a GET to the NumberVerified endpoint itself.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpGet;

/**
 * Lists the account's numbers: GET .../NumberVerified, answered with
 * {"numberList":[{"number":..,"numberVerifyState":"VERIFIED","defaultNumber":true},...]}.
 */
public class ActionGetNumbers extends AbstractNVSAction {

	public ActionGetNumbers(AbstractService<?, ?> serviceOwner) {
		// A null number keeps getEndpointUri from appending a segment, and execute lets
		// GET_NUMBERS through without one.
		super(serviceOwner, null);
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.GET_NUMBERS;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		return execute(new HttpGet(getEndpointUri(NumberVerificationService2.ENDPOINT_NUMBER_VERIFIED)));
	}
}
