package de.sydevia.mobile.android.smslib.services;

/**
 * An action a service handles. Implementations are enums whose toString() is the intent action.
 */
public interface IServiceAction {

	/**
	 * @return the action of the same type whose intent action is the given string, or null.
	 */
	IServiceAction fromString(String serviceAction);
}
