/*
 * Retrieves one message by its numeric ID with a GET to base + ownerPhone + "/" + id +
 * "?!filter=complete". The request asks for JSON and returns the response that executeHttpRequest
 * was given.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;

import org.apache.http.client.methods.HttpGet;

public class ActionFetchMessage extends AbstractFreemessageServiceAction {
	private static final String TAG = "ActionFetchMessage";

	private final long messageId;
	private final String ownerPhone;

	public ActionFetchMessage(AbstractService owner, String ownerPhone, final long messageId) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.messageId = messageId;
	}

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.FETCH_MESSAGE;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		FreemessageServiceResponse response = new FreemessageServiceResponse(getActionType());

		final String msgId = String.valueOf(messageId);
		// The URL is built by plain string concatenation, so ownerPhone is inserted unencoded. The
		// path only splits correctly if the base URI's string form ends in a slash. For example,
		// ID 42 yields base + owner + "/42?!filter=complete".
		String path = getBaseUri(ServiceName.FREEMESSAGE_SERVICE) + this.ownerPhone + "/" + msgId
				+ "?!filter=complete";

		final HttpGet req = new HttpGet(path);
		req.setHeader("Accept", "application/json");

		executeHttpRequest(req, response);

		return response;
	}
}
