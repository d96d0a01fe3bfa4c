/*
 * Submits one outgoing message as a JSON POST to the submission service and schedules it when its
 * send time lies in the future. After the request, both the success hook and the exception hook
 * pass the response and the message on to the response's proceedSending, but only when the message
 * is a FreeMessage.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.model.AbstractMessage;
import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.model.XMS;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

public class ActionCreateMessage extends AbstractFreemessageServiceAction {
	private static final String TAG = "ActionCreateMessage";

	private final AbstractMessage message;

	public ActionCreateMessage(final AbstractService owner, final AbstractMessage message) {
		super(owner);
		this.message = message;
	}

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.CREATE_MESSAGE;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		FreemessageServiceResponse response = new FreemessageServiceResponse(getActionType());

		try {
			final HttpPost req;

			Uri.Builder uriBuilder = getBaseUri(ServiceName.SMS_SUBMISSION_SERVICE).buildUpon();
			uriBuilder.appendEncodedPath(FreeMessageService.ENDPOINT_SEND);

			// A timestamp later than now adds a sendDate query parameter in milliseconds. A
			// timestamp at or before now, including zero, sends without that parameter, so the
			// message goes out immediately.
			if (message.getSendTimestamp() > System.currentTimeMillis()) {
				uriBuilder.appendQueryParameter("sendDate", Long.toString(message.getSendTimestamp()));
				req = new HttpPost(uriBuilder.build().toString());
			} else {
				req = new HttpPost(uriBuilder.build().toString());
			}
			req.setHeader("Accept", "application/json");

			// The body is the message's JSON text encoded as UTF-8; the Content-Type header is
			// then set separately to the XMS JSON MIME type.
			StringEntity entity = new StringEntity(message.toJson().toString(), "UTF-8");

			req.setEntity(entity);
			req.setHeader(HTTP.CONTENT_TYPE, XMS.MIME_JSON);

			executeHttpRequest(req, response);
		} catch (JSONException e) {
			Log.w(TAG, e);
		}

		return response;
	}

	/**
	 * Messages of other AbstractMessage types are skipped, so proceedSending runs only for
	 * FreeMessage instances.
	 */
	private void proceedSendingMessage(FreemessageServiceResponse response) {
		if (this.message instanceof FreeMessage) {
			response.proceedSending(getServiceOwner(), (FreeMessage) this.message);
		}
	}

	@Override
	protected void onSuccessfullRequest(FreemessageServiceResponse response) {
		super.onSuccessfullRequest(response);
		proceedSendingMessage(response);
	}

	/**
	 * proceedSending also runs here, so the follow-up step happens whether the request succeeded
	 * or failed.
	 */
	@Override
	protected void onExceptionalRequest(FreemessageServiceResponse response) {
		super.onExceptionalRequest(response);
		proceedSendingMessage(response);
	}
}
