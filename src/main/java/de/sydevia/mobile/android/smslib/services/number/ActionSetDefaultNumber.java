/*
 * Marks one number as the account default with a PUT that carries a single form field, sent
 * through the base class's execute.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;

/**
 * Makes a verified number the account's default: PUT .../NumberVerified/&lt;number&gt; with
 * defaultNumber=true.
 */
public class ActionSetDefaultNumber extends AbstractNVSAction {

	public ActionSetDefaultNumber(AbstractService<?, ?> serviceOwner, String number) {
		super(serviceOwner, number);
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.SET_DEFAULT_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		HttpPut req = new HttpPut(getEndpointUri(NumberVerificationService2.ENDPOINT_NUMBER_VERIFIED));
		// The body is form-encoded as UTF-8, giving defaultNumber=true. UrlEncodedFormEntity
		// carries the form content type, while execute only adds the Accept header.
		req.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("defaultNumber", "true")), "UTF-8"));
		return execute(req);
	}
}
