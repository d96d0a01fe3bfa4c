/*
 * Builds and starts the fetch intent of the free-message service. It reads the own number from the
 * given preferences and passes paging, auto-fetch and an optional Messenger as extras.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Messenger;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;

/**
 * Starts the requests of the {@link FreeMessageService} for the own number ("ownerPhone").
 */
public final class FreeMessageServiceHelper {

	private FreeMessageServiceHelper() {
	}

	/**
	 * Fetches new messages, which are stored in the FreeMessageProvider.
	 * @param messenger gets the response (Message what 257, parcel "serviceResponse"), or null.
	 * @param autoFetchAll true to fetch the following pages as well.
	 */
	public static void fetchNewMessages(Context context, SharedPreferences preferences, Messenger messenger, int amount,
			int offset, boolean autoFetchAll) {
		// Runs before the action and extra constants of FreeMessageService are read below.
		FreeMessageService.initConstants();
		Intent intent = new Intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
		// Null when no own number is stored in the preferences.
		intent.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, preferences.getString("ownerPhone", null));
		intent.putExtra(FreeMessageService.EXTRA_PAGING_AMOUNT, amount);
		intent.putExtra(FreeMessageService.EXTRA_PAGING_OFFSET, offset);
		intent.putExtra(FreeMessageService.EXTRA_AUTOFETCH_ALL, autoFetchAll);
		// The extra is left out rather than set to null when no reply is wanted.
		if (messenger != null) {
			intent.putExtra(AbstractService.EXTRA_MESSENGER, messenger);
		}
		// Made explicit before startService, since the intent only names an action.
		ServiceImplRouter.makeServiceStartExplicit(context, intent);
		context.startService(intent);
	}
}
