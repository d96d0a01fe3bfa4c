/*
 * Enumerates the four free-message actions, each holding an unprefixed name. toString prepends the
 * application's intent action base to build the intent action string, and create maps such a
 * string back to its constant.
 */
package de.sydevia.mobile.android.smslib.services.freemessage;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

/**
 * FreemessageService action names, without the intent action prefix.
 * 
 */
public enum FreeMessageServiceAction implements IServiceAction {
	FETCH_MESSAGE("FreeMessageService.FETCH_MESSAGE"),
	CONFIRM_MESSAGE_RETRIEVAL("FreeMessageService.CONFIRM_MESSAGE_RETRIEVAL"),
	CREATE_MESSAGE("FreeMessageService.CREATE_MESSAGE"),
	FETCH_NEW_MESSAGES("FreeMessageService.FETCH_NEW_MESSAGES");

	private String action;

	FreeMessageServiceAction(String action) {
		this.action = action;
	}

	/**
	 * @return prefixed action. Android intents.
	 */
	@Override
	public String toString() {
		// The prefixed string is computed on every call, so it follows the current
		// ApplicationConstants base rather than a cached value.
		return ApplicationConstants.getInstance().getIntentActionBase() + this.action;
	}

	@Override
	public IServiceAction fromString(String serviceAction) {
		return FreeMessageServiceAction.create(serviceAction);
	}

	/**
	 * @param enumString
	 * @return Enum or null, if none is mathing.
	 */
	public static FreeMessageServiceAction create(String enumString) {
		// Linear scan against the prefixed strings, so a bare name such as
		// "FreeMessageService.FETCH_MESSAGE" does not match. A null argument also returns null.
		for (FreeMessageServiceAction n : FreeMessageServiceAction.values()) {
			if (n.toString().equals(enumString)) {
				return n;
			}
		}
		return null;
	}

}
