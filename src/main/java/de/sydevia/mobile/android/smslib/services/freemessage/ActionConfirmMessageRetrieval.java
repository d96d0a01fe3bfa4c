/*
 * Reports a delivery state for received messages with an HTTP POST. It works in one of two modes.
 * In single mode, one message is addressed by its numeric ID in the URL path. In batch mode, a set
 * of message URIs is posted as repeated form fields to the confirmation endpoint. The constructor
 * used fixes the mode: the single-message constructor leaves messageURIs null, and call() uses
 * that null as its switch.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceName;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ActionConfirmMessageRetrieval extends AbstractFreemessageServiceAction {
	private static final String TAG = "ActionConfirmMessageRetrieval";

	/**
	 * Used only when messageURIs is null; the batch constructor sets it to 0.
	 */
	private final long messageId;
	/**
	 * Null marks single-message mode; otherwise the array is non-empty, as the batch constructor
	 * checks.
	 */
	private final String[] messageURIs;
	private final String state;
	private final String ownerPhone;

	/**
	 * Confirm retrieval of only this single message.
	 * 
	 * @param owner
	 * @param ownerPhone
	 * @param messageID
	 * @param state
	 */
	public ActionConfirmMessageRetrieval(AbstractService owner, final String ownerPhone, final long messageID, final String state) {
		super(owner);
		this.ownerPhone = ownerPhone;
		this.messageId = messageID;
		this.messageURIs = null;
		this.state = state;
	}

	/**
	 * Confirm retrieval of all messages given in this batch of URIs.
	 * 
	 * @param owner
	 * @param ownerPhone
	 * @param messageURIs
	 * @param state
	 */
	public ActionConfirmMessageRetrieval(AbstractService owner, final String ownerPhone, final String[] messageURIs, final String state) {
		super(owner);

		// An empty array is rejected here; a null array throws a NullPointerException at this
		// length read instead.
		if (messageURIs.length < 1) {
			throw new IllegalArgumentException("At least one message URI is required.");
		}

		this.ownerPhone = ownerPhone;
		this.messageId = 0;
		this.messageURIs = messageURIs;
		this.state = state;
	}

	@Override
	public FreeMessageServiceAction getActionType() {
		return FreeMessageServiceAction.CONFIRM_MESSAGE_RETRIEVAL;
	}

	@Override
	public FreemessageServiceResponse call() throws Exception {
		final FreemessageServiceResponse response;

		// Single mode posts to base/ownerPhone/id, so ID 42 adds the segments ownerPhone and "42".
		// deliveryState is the only form field. appendEncodedPath does not escape, so ownerPhone
		// must already be URL-safe.
		if (messageURIs == null) {
			final String msgIdStr = Long.toString(messageId);

			response = new FreemessageServiceResponse(getActionType());

			Uri.Builder uri = getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
			uri.appendEncodedPath(ownerPhone);
			uri.appendEncodedPath(msgIdStr);

			final HttpPost req = new HttpPost(uri.build().toString());

			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("deliveryState", state));
			req.setEntity(new UrlEncodedFormEntity(postParams));

			Log.d(TAG, "ID=" + msgIdStr + " STATE=" + state);
			executeHttpRequest(req, response);
		} else {
			response = new FreemessageServiceResponse(getActionType());

			Uri.Builder uri = getBaseUri(ServiceName.FREEMESSAGE_SERVICE).buildUpon();
			// The batch mode posts to base/ownerPhone/MessageConfirmation instead of putting an ID
			// in the path.
			uri.appendEncodedPath(ownerPhone);
			uri.appendEncodedPath(FreeMessageService.ENDPOINT_MESSAGECONFIRM_BATCH);

			final HttpPost req = new HttpPost(uri.build().toString());

			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("deliveryState", state));
			// Each URI becomes its own form field named after the xmsURI node, so two URIs produce
			// one deliveryState pair and two xmsURI pairs in the body.
			for (String msgUri : messageURIs) {
				postParams.add(new BasicNameValuePair(FreeMessage.Node.xmsURI.name(), msgUri));
			}

			Log.d(TAG, "batch: STATE=" + state + " URIs=" + Arrays.toString(messageURIs));
			req.setEntity(new UrlEncodedFormEntity(postParams));

			executeHttpRequest(req, response);
		}
		return response;
	}
}
