/*
 * Immutable pair of a number and its registered flag; one element of the service's registration
 * array.
 */
package de.sydevia.mobile.android.smslib.model;

/**
 * Whether a number can get free messages (its owner registered a device).
 */
public class Registration {

	/**
	 * The keys of the service's JSON: {"registration":[{"phoneNumber":..,"registered":..}]}.
	 */
	public static enum Node {
		registration, phoneNumber, registered
	}

	/**
	 * Stored exactly as passed in, without normalization, so comparisons against it are plain
	 * string matches.
	 */
	private final String number;
	private final boolean registered;

	public Registration(String number, boolean registered) {
		this.number = number;
		this.registered = registered;
	}

	public String getNumber() {
		return number;
	}

	public boolean isRegistered() {
		return registered;
	}
}
