/*
 * Confirms a number by POSTing the code it received to the NumberVerification endpoint under that
 * number, sent through the base class's execute.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;

import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Verifies a number with the code the SMS brought: POST .../NumberVerification/&lt;number&gt; with
 * verifyCode. The answer {"verification":true|false,...} tells the result.
 */
public class ActionVerifyNumber extends AbstractNVSAction {

	/**
	 * The code as supplied by the caller, sent unchanged as the only form field.
	 */
	private final String code;

	public ActionVerifyNumber(AbstractService<?, ?> serviceOwner, String number, String code) {
		super(serviceOwner, number);
		this.code = code;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.VERIFY_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		HttpPost req = new HttpPost(getEndpointUri(NumberVerificationService2.ENDPOINT_NUMBER_VERIFICATION));
		// The body is verifyCode=<code>, form-encoded as UTF-8.
		req.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("verifyCode", code)), "UTF-8"));
		return execute(req);
	}
}
