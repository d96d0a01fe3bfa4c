/*
 * Builds the number verification service's request URIs and sends the requests for the concrete
 * actions. Each subclass picks an HTTP method and an endpoint through getEndpointUri, may add a
 * form body, and hands the request to execute. execute sends it through the inherited
 * executeHttpRequest and returns the filled response. The number given at construction feeds both
 * steps, so a null number shortens the URI and stops the request from being sent.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base of the number verification actions. Their URIs are
 * &lt;service base&gt;{@link NumberVerificationService2#ACCOUNT_IDENTIFIER}/&lt;endpoint&gt;[/&lt;number&gt;];
 * the signed-in account is the one of the credentials.
 */
public abstract class AbstractNVSAction extends AbstractServiceAction<INumberServiceAction, NumberVerificationServiceResponse> {

	/**
	 * Null only for the list action. It becomes the last path segment exactly as given.
	 */
	protected final String number;

	public AbstractNVSAction(AbstractService<?, ?> serviceOwner, String number) {
		super(serviceOwner);
		this.number = number;
	}

	/**
	 * @return the URI of the endpoint, with the action's number appended when it has one.
	 */
	protected String getEndpointUri(String endpoint) {
		return getBaseUri(ServiceName.NUMBER_VERIFICATION_SERVICE) + NumberVerificationService2.ACCOUNT_IDENTIFIER + "/"
				+ endpoint + (number != null ? "/" + number : "");
	}

	/**
	 * Sends the request and returns the response of this action. Every action but GET_NUMBERS is
	 * bound to a number: without one nothing is sent and the response is a failure.
	 */
	protected NumberVerificationServiceResponse execute(HttpUriRequest request) {
		NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(getActionType());
		// With a null number the URI would name the whole collection, so a number-bound action
		// returns its fresh response without sending anything.
		if (number == null && getActionType() != NumberVerificationServiceAction.GET_NUMBERS) {
			return response;
		}
		request.setHeader("Accept", "application/json");
		executeHttpRequest(request, response);
		return response;
	}
}
