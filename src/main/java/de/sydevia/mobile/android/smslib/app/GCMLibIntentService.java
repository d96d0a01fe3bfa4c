/*
 * Turns the push library's callbacks into explicit service starts. On registration it sends the
 * owner's phone number and the push token to the registration service; on unregistration it sends
 * only the number. A push message is dispatched on its "type" extra to either the background
 * service or the update service. Every intent goes through startExplicit, which lets
 * ServiceImplRouter set the target class and drops the intent with a warning when no class is
 * registered for its action.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;

import com.google.android.gcm.GCMBaseIntentService;

import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

/**
 * Handles the push service's callbacks: registers and unregisters the device for free messages
 * and hands push messages on to the app's services. A push message carries its data as string
 * extras: "type" ("freemessage" or "update"); a free message also "sender" and "unfetched" (count
 * of messages waiting at the service); an update the keys the update service reads.
 */
public class GCMLibIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMLibIntentService";

	/** The app's background service handles this action; see its ACTION_OPEN_POPUP_FOR_FM. */
	private static final String BACKGROUND_SERVICE = "BackgroundActivityService.";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "registered");
		// Called before any of RegistrationService's action or extra constants are read.
		RegistrationService.initConstants();
		Intent intent = new Intent(RegistrationService.ACTION_REGISTER_DEVICE);
		// When no ownerPhone is stored, this extra is null.
		intent.putExtra(RegistrationService.EXTRA_PHONE_NUMBER, getOwnerPhone(context));
		intent.putExtra(RegistrationService.EXTRA_GCM_TOKEN, registrationId);
		startExplicit(context, intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "unregistered");
		RegistrationService.initConstants();
		Intent intent = new Intent(RegistrationService.ACTION_UNREGISTER_DEVICE);
		intent.putExtra(RegistrationService.EXTRA_PHONE_NUMBER, getOwnerPhone(context));
		startExplicit(context, intent);
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		String type = message.getStringExtra("type");
		Log.d(TAG, "push message: " + type);
		// Only "freemessage" and "update" are acted on; any other type is only logged.
		if ("freemessage".equals(type)) {
			ApplicationConstants constants = ApplicationConstants.getInstance();
			// The action is the intent base plus
			// "action.BackgroundActivityService.OPEN_POPUP_FOR_FM", and the extras below follow
			// the same pattern with "extra.".
			Intent intent = new Intent(constants.getIntentAction(BACKGROUND_SERVICE + "OPEN_POPUP_FOR_FM"));
			String sender = message.getStringExtra("sender");
			// The sender's conversation; the thread screen joins its free messages to it.
			intent.putExtra(constants.getIntentExtra(BACKGROUND_SERVICE + "THREAD_URI"),
					MessageSender.getThreadUri(Telephony.Threads.getOrCreateThreadId(context, sender)));
			intent.putExtra(constants.getIntentExtra(BACKGROUND_SERVICE + "SENDER_NUMBER"), sender);
			// The pushed count arrives as a string and is passed on as an int.
			intent.putExtra(constants.getIntentExtra(BACKGROUND_SERVICE + "UNFETCHED_MESSAGES"),
					Integer.parseInt(message.getStringExtra("unfetched")));
			startExplicit(context, intent);
		} else if ("update".equals(type)) {
			// The update service receives a copy of all push extras without "type", so it gets
			// only its own keys.
			Bundle data = new Bundle(message.getExtras());
			data.remove("type");
			Intent intent = new Intent(ApplicationUpdateService.ACTION_PUSH_UDPATE);
			intent.putExtra(ApplicationUpdateService.EXTRA_PUSH_DATA, data);
			startExplicit(context, intent);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		// The failure is only logged; no retry is started here.
		Log.w(TAG, "push registration failed: " + errorId);
	}

	private static String getOwnerPhone(Context context) {
		return PreferencesHelper.getDefault(context).getString("ownerPhone", null);
	}

	private static void startExplicit(Context context, Intent intent) {
		// makeServiceStartExplicit returns false when no class is registered for the action, and
		// startService is then skipped.
		if (ServiceImplRouter.makeServiceStartExplicit(context, intent)) {
			context.startService(intent);
		} else {
			Log.w(TAG, "no service for " + intent.getAction());
		}
	}
}
