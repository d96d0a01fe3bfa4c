/*
 * Deprecated Android service that turns incoming intents into free-message HTTP actions.
 * onHandleNewIntent maps the intent action string back to the enum and reads the extras each case
 * needs. It normalises and checks the owner number, builds one or more action objects, and passes
 * them as a list to executeServiceActions. The public static action and extra names start as null
 * and are filled in by initConstants, which the constructor calls. Code that builds intents before
 * any service instance exists must therefore call initConstants itself.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.model.DeliveryStateType;
import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import java.util.ArrayList;

@Deprecated
public class FreeMessageService extends AbstractService<FreeMessageServiceAction, FreemessageServiceResponse> {
	private static final String TAG = "FreeMessageService";

	public static final String ENDPOINT = "";
	public static final String ENDOINT_MESSAGEFETCH = "MessageFetch";
	public static final String ENDPOINT_MESSAGECONFIRM_BATCH = "MessageConfirmation";
	public static final String ENDPOINT_SEND = "rest/xms/1.0/XmsSubmission";

	/**
	 * These defaults apply when the intent omits the paging or auto-fetch extras: a first page of
	 * 50 messages with auto-fetch on.
	 */
	private static final int DEFAULT_PAGING_OFFSET = 0;
	private static final boolean DEFAULT_AUTOFETCH = true;
	private static final int DEFAULT_PAGING_AMOUNT = 50;

	/** extras */
	public static String EXTRA_MESSAGE_IDS;
	public static String EXTRA_DELIVERY_STATE;
	public static String EXTRA_MESSAGE_DATA;
	public static String EXTRA_PAGING_OFFSET;
	public static String EXTRA_PAGING_AMOUNT;
	/** service actions */
	public static String ACTION_FETCH_MESSAGE;
	public static String ACTION_CONFIRM_MESSAGE_RETRIEVAL;
	public static String ACTION_CREATE_MESSAGE;
	public static String ACTION_FETCH_NEW_MESSAGES;
	/** intent broadcasted actions */
	public static String BROADCAST_NEW_MESSAGES_FETCHED;
	/** 
	 * Automatically fetch all new messages.
	 */
	public static String EXTRA_AUTOFETCH_ALL;
	public static String EXTRA_MESSAGE_URIS;

	public FreeMessageService() {
		initConstants();
	}

	/**
	 * Each call recomputes all of the names. Action names come from the enum's prefixed toString,
	 * and extra names come from the ApplicationConstants intent extra base.
	 */
	public static void initConstants() {
		ACTION_FETCH_MESSAGE = FreeMessageServiceAction.FETCH_MESSAGE.toString();
		ACTION_CONFIRM_MESSAGE_RETRIEVAL = FreeMessageServiceAction.CONFIRM_MESSAGE_RETRIEVAL.toString();
		ACTION_CREATE_MESSAGE = FreeMessageServiceAction.CREATE_MESSAGE.toString();
		ACTION_FETCH_NEW_MESSAGES = FreeMessageServiceAction.FETCH_NEW_MESSAGES.toString();

		ApplicationConstants appConst = ApplicationConstants.getInstance();
		EXTRA_MESSAGE_IDS = appConst.getIntentExtraBase() + "MESSAGE_IDS";
		EXTRA_MESSAGE_DATA = appConst.getIntentExtraBase() + "MESSAGE_DATA";
		EXTRA_DELIVERY_STATE = appConst.getIntentExtraBase() + "DELIVERY_STATE";
		EXTRA_PAGING_OFFSET = appConst.getIntentExtraBase() + "EXTRA_PAGING_OFFSET";
		EXTRA_PAGING_AMOUNT = appConst.getIntentExtraBase() + "EXTRA_PAGING_AMOUNT";
		EXTRA_AUTOFETCH_ALL = appConst.getIntentExtraBase() + "AUTOFETCH_ALL";
		EXTRA_MESSAGE_URIS = appConst.getIntentExtraBase() + "MESSAGE_URIS";
		BROADCAST_NEW_MESSAGES_FETCHED = appConst.getIntentAction("BROADCAST_NEW_MESSAGES_FETCHED");
	}

	@Override
	protected void onHandleNewIntent(final Intent intent) {
		Log.d(TAG, intent.toString());

		// An unrecognised action string yields null; the log line tolerates null, but switching on
		// a null enum then throws a NullPointerException.
		final FreeMessageServiceAction action = FreeMessageServiceAction.create(intent.getAction());
		final Bundle extras = intent.getExtras();
		long[] messageIds;
		String owner;

		ArrayList<AbstractFreemessageServiceAction> callers = new ArrayList<AbstractFreemessageServiceAction>();

		Log.d(TAG, "command " + ((action != null) ? action.toString() : "<null action>"));

		switch (action) {
		case FETCH_MESSAGE:
			// Only the first ID is fetched; an empty array throws ArrayIndexOutOfBoundsException,
			// and a missing extra gives null and a NullPointerException.
			messageIds = extras.getLongArray(EXTRA_MESSAGE_IDS);
			owner = extras.getString(EXTRA_OWNER_PHONE_NUMBER);

			// The emptiness check runs on the normalised value, not on the raw extra.
			owner = NumberUtil.normalizeNumber(owner);
			ownerIsEmptyThrow(owner);

			callers.add(new ActionFetchMessage(this, owner, messageIds[0]));
			break;

		case CREATE_MESSAGE:
			// This case neither reads nor checks an owner number.
			FreeMessage message = extras.getParcelable(EXTRA_MESSAGE_DATA);

			callers.add(new ActionCreateMessage(this, message));
			break;

		case FETCH_NEW_MESSAGES:
			owner = extras.getString(EXTRA_OWNER_PHONE_NUMBER);
			owner = NumberUtil.normalizeNumber(owner);
			ownerIsEmptyThrow(owner);

			int offset = extras.getInt(EXTRA_PAGING_OFFSET, DEFAULT_PAGING_OFFSET);
			int amount = extras.getInt(EXTRA_PAGING_AMOUNT, DEFAULT_PAGING_AMOUNT);
			boolean autoFetchAll = extras.getBoolean(EXTRA_AUTOFETCH_ALL, DEFAULT_AUTOFETCH);
			callers.add(new ActionFetchNewMessages(this, owner, offset, amount, autoFetchAll));
			break;

		case CONFIRM_MESSAGE_RETRIEVAL:
			owner = extras.getString(EXTRA_OWNER_PHONE_NUMBER);

			owner = NumberUtil.normalizeNumber(owner);
			ownerIsEmptyThrow(owner);

			String state = extras.getString(EXTRA_DELIVERY_STATE);
			// The state is validated against DeliveryStateType but passed on unchanged as the
			// deliveryState form value.
			if (DeliveryStateType.fromString(state) == null) {
				throw new IllegalArgumentException("The supplied value for EXTRA_DELIVERY_STATE is not an available Enum type in DeliveryStateType.");
			}

			// IDs take precedence: if both extras are present, only EXTRA_MESSAGE_IDS is used.
			// Each ID gets its own single-message action, so three IDs produce three separate
			// POSTs.
			if (extras.containsKey(EXTRA_MESSAGE_IDS)) {
				messageIds = extras.getLongArray(EXTRA_MESSAGE_IDS);

				for (int i = 0; i < messageIds.length; i++) {
					callers.add(new ActionConfirmMessageRetrieval(this, owner, messageIds[i], state));
				}
				break;
			} else if (extras.containsKey(EXTRA_MESSAGE_URIS)) {
				// All URIs go into one batch action, whose constructor rejects an empty array.
				callers.add(new ActionConfirmMessageRetrieval(this, owner, extras.getStringArray(EXTRA_MESSAGE_URIS),
						state));
				break;
			}

			// Reached only when neither extra is present, since both branches above break.
			throw new IllegalArgumentException("Either of EXTRA_MESSAGE_IDS or EXTRA_MESSAGE_URIS is required.");

		// All four enum values are handled above; if this default were ever taken, an empty list
		// would be passed to executeServiceActions.
		default:
			break;
		}

		executeServiceActions(callers);

		Log.d(TAG, "finished");
	}

	/**
	 * An empty or null owner is reported as a NullPointerException whose message names the extra.
	 */
	private void ownerIsEmptyThrow(final String owner) throws NullPointerException {
		if (TextUtils.isEmpty(owner)) {
			throw new NullPointerException("EXTRA_OWNER_PHONE_NUMBER is empty");
		}
	}
}
