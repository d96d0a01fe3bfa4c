/*
 * Starts verification of a number by POSTing a form to the NumberSubmission endpoint, with the
 * response filled by the base class's execute. The three ServiceError constants pair the
 * submission's known error codes with their HTTP statuses, all bound to SUBMIT_NUMBER, so they can
 * be compared with what a response reports.
 */
package de.sydevia.mobile.android.smslib.services.number;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.util.Data;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Submits a number for verification: POST .../NumberSubmission/&lt;number&gt; with the form fields
 * notificationType=SMS, clientType and resend. The service then sends a code by SMS.
 */
public class ActionSubmitNumber extends AbstractNVSAction {

	/** The number was ported and can no longer be verified. */
	public static final ServiceError ERROR_MNP_PHONE_NUMBER_DEPRECATED = ServiceError.create("MNP_PHONE_NUMBER_DEPRECATED", 409,
			NumberVerificationServiceAction.SUBMIT_NUMBER);
	/** The account has as many numbers as it may have. */
	public static final ServiceError ERROR_PHONE_NUMBER_LIMIT = ServiceError.create("PHONE_NUMBER_LIMIT", 403,
			NumberVerificationServiceAction.SUBMIT_NUMBER);
	/** The number is blocked for verification. */
	public static final ServiceError ERROR_PHONE_NUMBER_BLOCKED = ServiceError.create("PHONE_NUMBER_BLOCKED", 403,
			NumberVerificationServiceAction.SUBMIT_NUMBER);

	/**
	 * Passed on unchanged as the resend form field, written "true" or "false" by Boolean.toString.
	 */
	private final boolean resend;

	public ActionSubmitNumber(AbstractService<?, ?> serviceOwner, String number, boolean resend) {
		super(serviceOwner, number);
		this.resend = resend;
	}

	@Override
	public INumberServiceAction getActionType() {
		return NumberVerificationServiceAction.SUBMIT_NUMBER;
	}

	@Override
	public NumberVerificationServiceResponse call() throws Exception {
		HttpPost req = new HttpPost(getEndpointUri(NumberVerificationService2.ENDPOINT_NUMBER_SUBMISSION));
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("notificationType", "SMS"));
		// The client type is read on every call from the URL builder held by Data, using
		// getNsClientType rather than getClientType.
		form.add(new BasicNameValuePair("clientType", Data.getInstance().getUrlBuilder().getNsClientType()));
		form.add(new BasicNameValuePair("resend", Boolean.toString(resend)));
		// All three fields are encoded as UTF-8 in the order added, e.g.
		// notificationType=SMS&clientType=...&resend=false.
		req.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return execute(req);
	}
}
