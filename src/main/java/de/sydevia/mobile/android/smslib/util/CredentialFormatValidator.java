/*
 * Holds one process-wide validator that a subclass installs through the protected setter and any
 * code reads back; subclasses supply the actual check.
 */
package de.sydevia.mobile.android.smslib.util;

/**
 * Checks the format of sign-in credentials before anything is sent. The app registers its own
 * validator at start; the login wizard asks {@link #getInstance()}.
 */
public abstract class CredentialFormatValidator {

	private static CredentialFormatValidator instance;

	protected static void setInstance(CredentialFormatValidator validator) {
		instance = validator;
	}

	/**
	 * Returns null until some subclass has called setInstance.
	 */
	public static CredentialFormatValidator getInstance() {
		return instance;
	}

	/**
	 * @return 0 when both are acceptable, else the string resource id of the message to show.
	 */
	public abstract int validate(String username, String password);
}
