/*
 * Builds, once per process, the table from actions to service classes that ServiceImplRouter uses
 * to turn an intent naming only an action into an explicit one. The private constructor registers
 * each service with the action strings it answers, taken from enum names or from constants of the
 * service classes. The app's own classes for statistics, SMS sending and push callbacks are
 * registered for those actions instead of the library's classes. Only INSTANCE is ever created, so
 * registration runs a single time.
 */
package de.melvovel.mobile.android.sms.services;

import com.google.android.gcm.GCMConstants;

import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistServiceAction;
import de.sydevia.mobile.android.smslib.services.blacklist.BlacklistService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationServiceAction;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.services.statistic.StatisticService;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.melvovel.mobile.android.sms.GCMIntentService;

/**
 * Registers every service of this app with the actions it handles, so that intents naming only an
 * action are started on the right class.
 */
public class WebdeServiceImplRouter extends ServiceImplRouter {

	/**
	 * Created on first use, after the application has set up its constants.
	 */
	public static final WebdeServiceImplRouter INSTANCE = new WebdeServiceImplRouter();

	private WebdeServiceImplRouter() {
		// The background service answers only the open-popup action, which GCMLibIntentService
		// sends for a pushed free message.
		registerServiceClass(BackgroundActivityService.class, BackgroundActivityService.ACTION_OPEN_POPUP_FOR_FM);
		// Enum actions are registered by toString, so an intent must carry exactly that string as
		// its action to be routed.
		registerServiceClass(FreeMessageService.class,
				FreeMessageServiceAction.FETCH_MESSAGE.toString(),
				FreeMessageServiceAction.CONFIRM_MESSAGE_RETRIEVAL.toString(),
				FreeMessageServiceAction.CREATE_MESSAGE.toString(),
				FreeMessageServiceAction.FETCH_NEW_MESSAGES.toString());
		registerServiceClass(NumberVerificationService2.class,
				NumberVerificationService2.ACTION_SUBMIT_NUMBER,
				NumberVerificationService2.ACTION_VERIFY_NUMBER,
				NumberVerificationService2.ACTION_DELETE_NUMBER,
				NumberVerificationService2.ACTION_GET_NUMBERS,
				NumberVerificationService2.ACTION_CHECK_NUMBER,
				NumberVerificationService2.ACTION_SET_DEFAULT_NUMBER);
		registerServiceClass(RegistrationService.class,
				RegistrationServiceAction.CHECK_REGISTRATION.toString(),
				RegistrationServiceAction.REGISTER_DEVICE.toString(),
				RegistrationServiceAction.UNREGISTER_DEVICE.toString());
		registerServiceClass(BlacklistService.class,
				BlacklistServiceAction.ADD_ENTRY.toString(),
				BlacklistServiceAction.REMOVE_ENTRY.toString(),
				BlacklistServiceAction.FETCH_LIST.toString());
		// initConstants is called before ACTION_STATISTICS is read on the next line, in the same
		// way GCMLibIntentService calls RegistrationService.initConstants before reading its
		// actions.
		StatisticService.initConstants();
		// The app's WebDeStatisticService, not the library class, receives the statistics action.
		registerServiceClass(WebDeStatisticService.class, StatisticService.ACTION_STATISTICS);
		registerServiceClass(ApplicationUpdateService.class,
				ApplicationUpdateService.ACTION_PULL_UDPATE,
				ApplicationUpdateService.ACTION_PUSH_UDPATE);
		registerServiceClass(WebDeSMSSendService.class, SMSSendService.ACTION_SEND_SMS);
		// The push library's registration callback and message intents are routed to the app's
		// GCMIntentService.
		registerServiceClass(GCMIntentService.class, GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK,
				GCMConstants.INTENT_FROM_GCM_MESSAGE);
	}
}
