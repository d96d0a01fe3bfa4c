/*
 * Maps each update action to a full intent action string by putting the app's intent action base
 * in front, and maps such strings back.
 */
package de.sydevia.mobile.android.smslib.services.update;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.IServiceAction;

/**
 * The actions of {@link ApplicationUpdateService}: PULL asks the update info, PUSH takes it from a
 * push message.
 */
public enum ApplicationUpdateAction implements IServiceAction {
	PULL("ApplicationUpdateService.PULL"),
	PUSH("ApplicationUpdateService.PUSH");

	private final String action;

	ApplicationUpdateAction(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		// Built on every call from ApplicationConstants, so that singleton must be usable whenever
		// an action is turned into a string.
		return ApplicationConstants.getInstance().getIntentActionBase() + action;
	}

	@Override
	public IServiceAction fromString(String serviceAction) {
		return create(serviceAction);
	}

	/**
	 * @return the action whose intent action is the given string, or null.
	 */
	public static ApplicationUpdateAction create(String action) {
		// A linear match on the full prefixed string. Any other string yields null.
		for (ApplicationUpdateAction a : values()) {
			if (a.toString().equals(action)) {
				return a;
			}
		}
		return null;
	}
}
