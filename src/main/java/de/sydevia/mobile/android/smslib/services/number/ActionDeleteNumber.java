/*
 * Deletes one verified number by sending a DELETE to the NumberVerified endpoint with the number
 * as last path segment, through the base class's execute.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import org.apache.http.client.methods.HttpDelete;

/**
 * Removes a verified number: DELETE .../NumberVerified/&lt;number&gt;.
 */
public class ActionDeleteNumber extends AbstractNVSAction {

	public ActionDeleteNumber(AbstractService<?, ?> serviceOwner, String number) {
		super(serviceOwner, number);
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.DELETE_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		// Same URI as the check action; only the HTTP method differs.
		return execute(new HttpDelete(getEndpointUri(NumberVerificationService2.ENDPOINT_NUMBER_VERIFIED)));
	}
}
