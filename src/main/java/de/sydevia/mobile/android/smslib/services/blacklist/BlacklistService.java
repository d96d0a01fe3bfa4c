/*
 * A deprecated Android service that turns incoming intents into blacklist requests. The intent
 * action selects add, remove or fetch; the owner number and the other extras become one action
 * object, which AbstractService runs, and the response is broadcast under
 * BROADCAST_SERVICE_RESPONSE. The public action and extra names are static fields that stay null
 * until initConstants has run. The constructor runs it, so code that builds intents before any
 * instance exists must call initConstants itself.
 */
package de.sydevia.mobile.android.smslib.services.blacklist;

import android.content.Intent;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import java.util.ArrayList;

/**
 * Service class for retrieving, storing and modifying blacklist information for
 * an account.
 */
@SuppressWarnings("unused")
@Deprecated
public class BlacklistService extends
		AbstractService<BlacklistServiceAction, BlacklistServiceResponse> {

	private static final String TAG = "BlacklistService";

	public static final String ENDPOINT = "";
	public static final String ENDPOINT_SEGMENT = "Blacklist";

	public static String ACTION_ADD_ENTRY;
	public static String ACTION_REMOVE_ENTRY;
	public static String ACTION_FETCH_LIST;

	/**
	 * Intent Action key for broadcasting the blacklist service's response.
	 * 
	 * @see BlacklistServiceResponse
	 * @see #getBroadcastServiceResponseAction()
	 */
	public static String BROADCAST_SERVICE_RESPONSE;

	/**
	 * Intent extra for identifying entries in the blacklist which should be
	 * deleted.
	 * <p>
	 * Content-Type: int
	 * <p>
	 * Used by intent actions:
	 * <ul>
	 * <li>{@link #ACTION_REMOVE_ENTRY}</li>
	 * </ul>
	 */
	public static String EXTRA_BLACKLIST_ENTRY_ID;

	/**
	 * Intent extra for identifying the phone numbers which should be added to
	 * the blacklist.
	 * <p>
	 * Content-Type: String[]
	 * <p>
	 * Used by intent actions:
	 * <ul>
	 * <li>{@link #ACTION_ADD_ENTRY}</li>
	 * </ul>
	 */
	public static String EXTRA_PHONE_NUMBERS;

	public BlacklistService() {
		initConstants();
	}

	/**
	 * All names are built from ApplicationConstants' prefixes, so ApplicationConstants must be
	 * ready before this runs; calling it again recomputes every value.
	 */
	public static void initConstants() {
	    ACTION_ADD_ENTRY = BlacklistServiceAction.ADD_ENTRY.toString();
        ACTION_REMOVE_ENTRY = BlacklistServiceAction.REMOVE_ENTRY.toString();
        ACTION_FETCH_LIST = BlacklistServiceAction.FETCH_LIST.toString();

        EXTRA_PHONE_NUMBERS = ApplicationConstants.getInstance()
                .getIntentExtraBase() + "PHONE_NUMBER";
        EXTRA_BLACKLIST_ENTRY_ID = ApplicationConstants.getInstance()
                .getIntentExtraBase() + "BLACKLIST_ENTRY_ID";

        BROADCAST_SERVICE_RESPONSE = ApplicationConstants.getInstance()
                .getIntentAction("BlacklistService.BROADCAST_SERVICE_RESPONSE");
    }

	@Override
	protected void onHandleNewIntent(Intent intent) {
		Log.d(TAG, intent.toString());
		// create returns null for an action string that matches no BlacklistServiceAction.
		BlacklistServiceAction action = BlacklistServiceAction.create(intent
				.getAction());
		Bundle extras = intent.getExtras();
		String ownerPhone = extras
				.getString(AbstractService.EXTRA_OWNER_PHONE_NUMBER);
		// The owner number is normalized first; if that fails, the intent is dropped without
		// running any action.
		try {
			ownerPhone = NumberUtil.normalizeNumber(ownerPhone);
		} catch (NumberFormatException e) {
			Log.e(TAG, "not starting!", e);
			return;
		}
		ArrayList<AbstractBlacklistServiceAction> callers = new ArrayList<AbstractBlacklistServiceAction>();
		switch (action) {
		case ADD_ENTRY:
			String[] numbers = extras.getStringArray(EXTRA_PHONE_NUMBERS);
			// allow only normalized numbers
			numbers = NumberUtil.normalizeNumber(numbers);
			callers.add(new ActionAddEntry(this, ownerPhone, numbers));
			break;
		case REMOVE_ENTRY:
			// getInt returns 0 when the extra is missing, so a missing id is sent as entry 0.
			int id = extras.getInt(EXTRA_BLACKLIST_ENTRY_ID);
			callers.add(new ActionRemoveEntry(this, ownerPhone, id));
			break;
		case FETCH_LIST:
			callers.add(new ActionFetchList(this, ownerPhone));
			break;
		}
		// Each intent yields at most one action; the list matches the parameter of
		// executeServiceActions.
		this.executeServiceActions(callers);
	}

	@Override
	protected boolean isBroadcastServiceResponse() {
		// Marks responses of this service for broadcasting, under the action string returned
		// below.
		return true;
	}

	@Override
	protected String getBroadcastServiceResponseAction() {
		return BROADCAST_SERVICE_RESPONSE;
	}

}
