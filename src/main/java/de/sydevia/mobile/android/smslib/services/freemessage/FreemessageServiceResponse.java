/*
 * Response of the free-message service that, beyond parsing, does the local bookkeeping. onProcess
 * stores fetched messages through the FreeMessageProvider, broadcasts that they arrived, and
 * starts their confirmation and, in auto-fetch mode, the next page. proceedSending stores a
 * message the user sent, with one delivery state per accepted recipient. Paging data set with
 * rememberPaging and setAutoFetchAll travels in the parcel bundle, so it survives the trip to
 * receivers. Both paths share storeMessage, which inserts the message row first and then the state
 * rows under its id.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.model.DeliveryStateType;
import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.util.ImmutableEntry;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of the free-message service. Messages are JSON objects
 * {"xmsURI":"&lt;id&gt;/&lt;n&gt;","sender":..,"receiver":..,"body":..,"sendDate":ms,"deliveryState":..};
 * FETCH_MESSAGE answers one, FETCH_NEW_MESSAGES a page {"messages":[...]}. Fetched messages are
 * stored in the {@link FreeMessageProvider} (thread id = the SMS thread of the sender, mapped to
 * itself), then {@link FreeMessageService#BROADCAST_NEW_MESSAGES_FETCHED} is sent, their retrieval
 * is confirmed and, with auto-fetch-all, a full page makes the next page be fetched.
 * CREATE_MESSAGE answers
 * {"recipients":[{"phoneNumber":..,"xmsURI":..} or {"phoneNumber":..,"error":"&lt;error name&gt;"}]}.
 */
public class FreemessageServiceResponse extends AbstractServiceResponse<FreeMessageServiceAction> {

	private static final String TAG = "FreemessageServiceResponse";

	/**
	 * Stored as message and delivery states, as the enum names.
	 */
	private static final String STATE_SENT = DeliveryStateType.SENT.name();
	private static final String STATE_FAILED = DeliveryStateType.FAILED.name();

	/**
	 * Bundle keys shared by save and restore; both must use the same names.
	 */
	private static final String PARCEL_OFFSET = "offset";
	private static final String PARCEL_AMOUNT = "amount";
	private static final String PARCEL_AUTOFETCH = "autoFetchAll";

	/** Paging of a FETCH_NEW_MESSAGES request; restored from parcels, so no initializers. */
	private int offset;
	/**
	 * Zero, also the value restored from a bundle without it, turns auto-fetch off.
	 */
	private int amount;
	private boolean autoFetchAll;

	public FreemessageServiceResponse(FreeMessageServiceAction action) {
		super(action);
	}

	/**
	 * The super constructor calls restoreAddtionalParcelData, so the paging fields hold the
	 * restored values once this returns.
	 */
	public FreemessageServiceResponse(Parcelable source) {
		super(source);
	}

	@Override
	protected FreeMessageServiceAction getAction(String value) {
		return FreeMessageServiceAction.create(value);
	}

	public void rememberPaging(int offset, int amount) {
		this.offset = offset;
		this.amount = amount;
	}

	public void setAutoFetchAll(boolean autoFetchAll) {
		this.autoFetchAll = autoFetchAll;
	}

	@Override
	public void saveAdditionalParcelData(Bundle bundle) {
		bundle.putInt(PARCEL_OFFSET, offset);
		bundle.putInt(PARCEL_AMOUNT, amount);
		bundle.putBoolean(PARCEL_AUTOFETCH, autoFetchAll);
	}

	@Override
	public void restoreAddtionalParcelData(Bundle bundle) {
		offset = bundle.getInt(PARCEL_OFFSET);
		amount = bundle.getInt(PARCEL_AMOUNT);
		autoFetchAll = bundle.getBoolean(PARCEL_AUTOFETCH);
	}

	/**
	 * @return the fetched messages' JSON; empty when the answer has none.
	 */
	private List<JSONObject> getMessagesJson() {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		// A failed answer yields no messages, so onProcess stores nothing for it.
		if (!isSuccess || TextUtils.isEmpty(responseBody)) {
			return result;
		}
		try {
			JSONObject json = new JSONObject(responseBody);
			JSONArray messages = json.optJSONArray("messages");
			// Without a messages array the body itself is one message, as FETCH_MESSAGE answers.
			if (messages == null) {
				result.add(json);
			} else {
				for (int i = 0; i < messages.length(); i++) {
					// A non-object entry throws, and the entries read before it stay in the list.
					// Example: three entries whose third is a number give two messages.
					result.add(messages.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
		return result;
	}

	/**
	 * @return the first fetched message, or null.
	 */
	public FreeMessage getFirstMessage() {
		List<JSONObject> messages = getMessagesJson();
		if (messages.isEmpty()) {
			return null;
		}
		JSONObject m = messages.get(0);
		// Missing fields become empty strings or 0; the single receiver becomes a one-element
		// recipient array.
		return new FreeMessage(m.optString(FreeMessage.Node.sender.name()), new String[] { m.optString("receiver") }, m.optString(FreeMessage.Node.body.name()),
				m.optLong(FreeMessage.Node.sendDate.name()));
	}

	/**
	 * @return the recipients the submission refused, with their error.
	 */
	public List<ImmutableEntry<String, ServiceError>> getSubmissionErrors() {
		ArrayList<ImmutableEntry<String, ServiceError>> errors = new ArrayList<ImmutableEntry<String, ServiceError>>();
		// An answer without a recipients list gives no errors.
		JSONArray recipients = getRecipientsJson();
		for (int i = 0; i < recipients.length(); i++) {
			JSONObject r = recipients.optJSONObject(i);
			// Recipients without an error field were accepted and are skipped.
			if (r != null && r.has("error")) {
				errors.add(new ImmutableEntry<String, ServiceError>(r.optString("phoneNumber"),
						ServiceErrorFactory.fromString(r.optString("error"), action.toString())));
			}
		}
		return errors;
	}

	private JSONArray getRecipientsJson() {
		try {
			return new JSONObject(responseBody).getJSONArray("recipients");
		} catch (JSONException e) {
			// An empty array for any body without a recipients list, so callers just loop zero
			// times.
			return new JSONArray();
		}
	}

	@Override
	protected void onProcess(AbstractService<?, ?> service) {
		// Only the two fetch actions store anything; every other action does nothing here.
		if (action != FreeMessageServiceAction.FETCH_NEW_MESSAGES && action != FreeMessageServiceAction.FETCH_MESSAGE) {
			return;
		}
		List<JSONObject> messages = getMessagesJson();
		for (JSONObject m : messages) {
			String sender = m.optString(FreeMessage.Node.sender.name());
			// The thread id is the SMS thread of the sender, and both thread columns get it.
			long threadId = Telephony.Threads.getOrCreateThreadId(service, sender);
			ContentValues values = new ContentValues();
			values.put("thread_id", threadId);
			values.put("sms_thread_id", threadId);
			values.put("sender", sender);
			values.put("receiver", m.optString("receiver"));
			values.put("body", m.optString(FreeMessage.Node.body.name()));
			values.put("send_timestamp", m.optLong(FreeMessage.Node.sendDate.name()));
			values.put("message_state", m.optString("deliveryState"));
			// One state row per fetched message: its receiver, xmsURI and delivery state.
			storeMessage(service, values, Collections.singletonList(new String[] { m.optString("receiver"),
					m.optString(FreeMessage.Node.xmsURI.name()), m.optString("deliveryState") }));
		}
		Log.d(TAG, "stored " + messages.size() + " messages");
		// A failed answer has no messages, so this stops the broadcast and the confirmation.
		if (!isSuccess) {
			return;
		}
		// Sent even when the page was empty.
		service.sendBroadcast(new Intent(FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED));
		if (messages.isEmpty()) {
			return;
		}
		// The receiver of the first message is the owner number for the follow-up requests.
		String owner = messages.get(0).optString("receiver");
		// the stored messages are confirmed as retrieved, their URIs in one batch
		String[] uris = new String[messages.size()];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = messages.get(i).optString(FreeMessage.Node.xmsURI.name());
		}
		Intent confirm = new Intent(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL);
		// Explicit to the service's own class, so the same service handles it.
		confirm.setClass(service, service.getClass());
		confirm.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, owner);
		confirm.putExtra(FreeMessageService.EXTRA_DELIVERY_STATE, DeliveryStateType.RETRIEVED.name());
		confirm.putExtra(FreeMessageService.EXTRA_MESSAGE_URIS, uris);
		service.startService(confirm);
		// Example: amount 20 with 20 messages starts the next page; 19 messages mean the last
		// page, and amount 0 never continues.
		if (action == FreeMessageServiceAction.FETCH_NEW_MESSAGES && autoFetchAll && amount > 0 && messages.size() >= amount) {
			// confirmed messages are new no more: the next page, fetched after the confirmation,
			// starts at the same offset
			Intent next = new Intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
			next.setClass(service, service.getClass());
			next.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, owner);
			next.putExtra(FreeMessageService.EXTRA_PAGING_OFFSET, offset);
			next.putExtra(FreeMessageService.EXTRA_PAGING_AMOUNT, amount);
			next.putExtra(FreeMessageService.EXTRA_AUTOFETCH_ALL, true);
			service.startService(next);
		}
	}

	/**
	 * Stores a message, found again by the uri of its first state, and its delivery states.
	 * @param states per receiver its xmsURI and state.
	 */
	private static void storeMessage(Context context, ContentValues values, List<String[]> states) {
		ContentResolver resolver = context.getContentResolver();
		if (!states.isEmpty()) {
			// The message row gets the uri of its first state so it can be found by it; with no
			// states it has none.
			values.put("uri", states.get(0)[1]);
		}
		Uri message = resolver.insert(FreeMessageProvider.CONTENT_URI, values);
		// State rows go under the id of the new message, which is the last segment of the inserted
		// uri.
		Uri stateUri = Uri.withAppendedPath(FreeMessageProvider.CONTENT_URI_MESSAGESTATES, message.getLastPathSegment());
		for (String[] state : states) {
			ContentValues stateValues = new ContentValues();
			stateValues.put("receiver", state[0]);
			stateValues.put("uri", state[1]);
			stateValues.put("delivery_state", state[2]);
			// The time of storing, not of sending.
			stateValues.put("timestamp", System.currentTimeMillis());
			resolver.insert(stateUri, stateValues);
		}
	}

	/**
	 * Stores a message the user created in its thread after its submission: sent with a state per
	 * accepted recipient, or failed when none was accepted.
	 */
	public void proceedSending(AbstractService<?, ?> owner, FreeMessage message) {
		String[] recipients = message.getRecipients();
		// The thread is keyed by the set of recipients, so a repeated number counts once.
		long threadId = Telephony.Threads.getOrCreateThreadId(owner, new HashSet<String>(Arrays.asList(recipients)));
		ArrayList<String[]> states = new ArrayList<String[]>();
		JSONArray answer = getRecipientsJson();
		// Testing isSuccess in the condition leaves the states empty for a failed request, which
		// stores the message as failed.
		for (int i = 0; isSuccess && i < answer.length(); i++) {
			JSONObject r = answer.optJSONObject(i);
			if (r != null && !r.has("error")) {
				states.add(new String[] { r.optString("phoneNumber"), r.optString(FreeMessage.Node.xmsURI.name()), STATE_SENT });
			}
		}
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("sms_thread_id", threadId);
		values.put("sender", message.getSender());
		values.put("receiver", TextUtils.join(",", recipients));
		values.put("body", message.getBody());
		// A timestamp of 0 or less is replaced by the current time.
		values.put("send_timestamp", message.getSendTimestamp() > 0 ? message.getSendTimestamp() : System.currentTimeMillis());
		values.put("message_state", states.isEmpty() ? STATE_FAILED : STATE_SENT);
		// With no states the row has no uri and no state rows are written.
		storeMessage(owner, values, states);
	}
}
