/*
 * Base for IntentService web services that run typed actions and deliver their responses.
 * onHandleIntent keeps the intent's Messenger for the length of one onHandleNewIntent call. The
 * subclass runs actions through executeServiceActions, which calls each one and lets a successful
 * response process itself via onProcess. Either outcome is then wrapped in a parcel by
 * sendServiceResponse. Broadcasting is off unless a subclass overrides isBroadcastServiceResponse
 * and supplies an action.
 */
package de.sydevia.mobile.android.smslib.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.Collection;
import java.util.Collections;

/**
 * Base of the web services: each intent is handled on the worker thread by
 * {@link #onHandleNewIntent(Intent)}, which runs service actions. Every response is broadcast
 * (when {@link #isBroadcastServiceResponse()}) with the {@link ServiceResponseParcelWrapper} under
 * {@link #EXTRA_SERVICE_RESPONSE}, and sent to the intent's {@link #EXTRA_MESSENGER}, if any, as a
 * Message with what {@link #MSG_SERVICE_RESPONSE} and the same parcel in its data.
 */
public abstract class AbstractService<A extends IServiceAction, R extends AbstractServiceResponse<A>> extends IntentService {

	private static final String TAG = "AbstractService";

	/** Message.what of a response sent to a Messenger. */
	public static final int MSG_SERVICE_RESPONSE = 257;

	/** Key of the response parcel in a broadcast's extras and in a Message's data. */
	public static final String EXTRA_SERVICE_RESPONSE = "serviceResponse";

	/** Extra: the phone number (String) of the account's owner the request is made for. */
	public static final String EXTRA_OWNER_PHONE_NUMBER = ApplicationConstants.getInstance().getIntentExtra("OWNER_PHONE_NUMBER");

	/** Extra: a {@link Messenger} that gets the responses to this intent. */
	public static final String EXTRA_MESSENGER = ApplicationConstants.getInstance().getIntentExtra("MESSENGER");

	/** The Messenger of the intent being handled. */
	private Messenger messenger;

	public AbstractService() {
		// The name given here names the worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and the messenger field is left as it is.
		if (intent == null) {
			return;
		}
		messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
		try {
			onHandleNewIntent(intent);
		} finally {
			// Cleared in finally, even when the handler throws, so a later intent without a
			// Messenger never sends to this one's.
			messenger = null;
		}
	}

	/**
	 * Handles one intent on the worker thread.
	 */
	protected abstract void onHandleNewIntent(Intent intent);

	protected void executeServiceAction(AbstractServiceAction<A, R> action) {
		executeServiceActions(Collections.singletonList(action));
	}

	/**
	 * Runs the actions one after the other and hands each response on.
	 */
	protected void executeServiceActions(Collection<? extends AbstractServiceAction<A, R>> actions) {
		for (AbstractServiceAction<A, R> action : actions) {
			R response;
			try {
				// An exception in one action does not stop the rest: it becomes an
				// ExceptionalServiceResponse, and the loop goes on with the next action.
				response = action.call();
			} catch (Exception e) {
				Log.w(TAG, "action failed: " + action.getActionType(), e);
				onServiceResponseException(new ExceptionalServiceResponse(action.getActionType(), e));
				continue;
			}
			onServiceResponse(response);
		}
	}

	/**
	 * Processes the response and sends it to the receivers.
	 */
	protected void onServiceResponse(R response) {
		Log.d(TAG, "response " + response);
		// onProcess runs on the worker thread before the response is sent.
		response.onProcess(this);
		sendServiceResponse(response);
	}

	/**
	 * An action threw: the exception is sent to the receivers as a failed response.
	 */
	protected void onServiceResponseException(ExceptionalServiceResponse response) {
		sendServiceResponse(response);
	}

	private void sendServiceResponse(AbstractServiceResponse<?> response) {
		ServiceResponseParcelWrapper parcel = new ServiceResponseParcelWrapper(response);
		if (isBroadcastServiceResponse()) {
			Intent broadcast = new Intent(getBroadcastServiceResponseAction());
			broadcast.putExtra(EXTRA_SERVICE_RESPONSE, parcel);
			sendBroadcast(broadcast);
		}
		if (messenger != null) {
			// No target handler is needed here; the Messenger delivers the message to its own
			// handler.
			Message msg = Message.obtain(null, MSG_SERVICE_RESPONSE);
			Bundle data = new Bundle();
			data.putParcelable(EXTRA_SERVICE_RESPONSE, parcel);
			msg.setData(data);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				// A receiver that is gone only causes a warning; any broadcast was already sent
				// above.
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * @return true when responses are broadcast with {@link #getBroadcastServiceResponseAction()}.
	 */
	protected boolean isBroadcastServiceResponse() {
		return false;
	}

	/**
	 * @return the action of the response broadcast, when {@link #isBroadcastServiceResponse()}.
	 */
	protected String getBroadcastServiceResponseAction() {
		return null;
	}

	/**
	 * Starts services through the application, which makes intents naming only an action explicit.
	 */
	@Override
	public ComponentName startService(Intent service) {
		return getApplication().startService(service);
	}
}
